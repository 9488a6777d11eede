// Stands in for the JSR-48 class javax.cim.CIMObjectPath: only what this adapter calls.
package javax.cim;

public class CIMObjectPath
{
    private final String mObjectName;
    private final String mNamespace;
    private final CIMProperty<?>[] mKeys;

    public CIMObjectPath( String objectName, String namespace, CIMProperty<?>[] keys )
    {
        mObjectName = objectName;
        mNamespace = namespace;
        mKeys = keys;
    }

    public String getObjectName()
    {
        return mObjectName;
    }

    public String getNamespace()
    {
        return mNamespace;
    }

    public CIMProperty<?>[] getKeys()
    {
        return mKeys;
    }

    /* namespace:class.key="value",... with strings quoted */
    public String toString()
    {
        StringBuilder path = new StringBuilder( mNamespace + ":" + mObjectName );
        for ( int i = 0; i < mKeys.length; i++ )
        {
            // Unlike the real class, quotes or backslashes inside a value are not escaped.
            String quote = "string".equals( mKeys[i].getDataType().toString() ) ? "\"" : "";
            path.append( i == 0 ? "." : "," ).append( mKeys[i].getName() ).append( '=' )
                    .append( quote ).append( mKeys[i].getValue() ).append( quote );
        }
        return path.toString();
    }
}
