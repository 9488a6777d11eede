// Stands in for the JSR-48 class javax.cim.CIMDataType: a type known by its CIM-XML name.
package javax.cim;

public class CIMDataType
{
    public static final CIMDataType STRING_T = new CIMDataType( "string" );

    private final String mName;

    /**
     * Unlike JSR-48, where this constructor builds a reference type to the named class, here the
     * name is the type itself.
     */
    public CIMDataType( String name )
    {
        mName = name;
    }

    public String toString()
    {
        return mName;
    }
}
