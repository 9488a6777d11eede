// Stands in for the JSR-48 class javax.wbem.client.UserPrincipal: only what this adapter calls.
package javax.wbem.client;

import java.security.Principal;

public class UserPrincipal implements Principal
{
    private final String mName;

    public UserPrincipal( String name )
    {
        mName = name;
    }

    public String getName()
    {
        return mName;
    }
}
