// Stands in for the JSR-48 class javax.cim.CIMInstance: only what this adapter calls.
package javax.cim;

public class CIMInstance
{
    private final CIMObjectPath mPath;
    private final CIMProperty<?>[] mProperties;

    public CIMInstance( CIMObjectPath path, CIMProperty<?>[] properties )
    {
        mPath = path;
        mProperties = properties;
    }

    public CIMObjectPath getObjectPath()
    {
        return mPath;
    }

    public String getClassName()
    {
        return mPath.getObjectName();
    }

    public CIMProperty<?>[] getProperties()
    {
        return mProperties;
    }

    public Object getPropertyValue( String name )
    {
        for ( CIMProperty<?> property : mProperties )
        {
            if ( property.getName().equalsIgnoreCase( name ) )
            {
                return property.getValue();
            }
        }
        return null;
    }
}
