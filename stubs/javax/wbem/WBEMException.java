// Stands in for the JSR-48 class javax.wbem.WBEMException: only what this adapter calls.
package javax.wbem;

public class WBEMException extends Exception
{
    public static final int CIM_ERR_FAILED = 1;
    public static final int CIM_ERR_ACCESS_DENIED = 2;
    public static final int CIM_ERR_NOT_SUPPORTED = 7;
    public static final int CIM_ERR_ALREADY_EXISTS = 11;

    private final int mID;

    public WBEMException( int id, String message )
    {
        super( message );
        mID = id;
    }

    public int getID()
    {
        return mID;
    }
}
