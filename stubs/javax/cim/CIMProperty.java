// Stands in for the JSR-48 class javax.cim.CIMProperty: only what this adapter calls.
package javax.cim;

public class CIMProperty<E>
{
    private final String mName;
    private final CIMDataType mType;
    private final E mValue;
    private final boolean mKey;

    public CIMProperty( String name, CIMDataType type, E value, boolean key )
    {
        mName = name;
        mType = type;
        mValue = value;
        mKey = key;
    }

    public String getName()
    {
        return mName;
    }

    public CIMDataType getDataType()
    {
        return mType;
    }

    public E getValue()
    {
        return mValue;
    }

    public boolean isKey()
    {
        return mKey;
    }
}
