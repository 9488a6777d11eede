// Stands in for the JSR-48 class javax.wbem.client.PasswordCredential: only what this adapter calls.
package javax.wbem.client;

public class PasswordCredential
{
    private final char[] mPassword;

    public PasswordCredential( String password )
    {
        this( password.toCharArray() );
    }

    public PasswordCredential( char[] password )
    {
        mPassword = password;
    }

    public char[] getUserPassword()
    {
        return mPassword;
    }
}
