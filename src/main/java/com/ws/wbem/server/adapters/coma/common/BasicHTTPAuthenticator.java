/*
 * Decides which requests must pass HTTP Basic authentication: only a POST or M-POST to the /cimom
 * URI, when the configured protocol is "CIM-XML", goes to the superclass's Basic check. Every
 * other request is returned as a success that carries whatever principal the exchange already
 * holds.
 */
package com.ws.wbem.server.adapters.coma.common;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

public class BasicHTTPAuthenticator extends BasicAuthenticator
{
    private String                  mProtocol;

    private static final String     URI_CIMOM   = "/cimom";

    public BasicHTTPAuthenticator( String protocol )
    {
        // The string passed to the superclass is the realm named in the Basic challenge sent to
        // clients.
        super( "wbem@" );
        mProtocol = protocol;
    }

    public boolean checkCredentials( String username, String password )
    {
        return true;
    }

    public Result authenticate( HttpExchange exchange )
    {
        Result result;
        // Each of these early branches skips the Basic check. For example, a protocol of "WS-Man"
        // or a GET to /cimom both end in a SuccessResult.
        if ( !"CIM-XML".equals( mProtocol ) )
        {
            result = new SuccessResult( exchange.getPrincipal() );
        }
        else if ( !URI_CIMOM.equalsIgnoreCase( exchange.getRequestURI()
                .toString() ) )
        {
            result = new SuccessResult( exchange.getPrincipal() );
        }
        else if ( exchange.getRequestMethod().equals( "M-POST" ) || exchange.getRequestMethod().equals( "POST" ) )
        {
            result = super.authenticate( exchange );
        }
        else
        {
            result = new SuccessResult( exchange.getPrincipal() );
        }

        return result;
    }

    /**
     * Wraps a principal in an Authenticator.Success for the branches that bypass the Basic check.
     */
    private class SuccessResult extends Authenticator.Success
    {
        public SuccessResult( HttpPrincipal principal )
        {
            super( principal );
        }
    }

}
