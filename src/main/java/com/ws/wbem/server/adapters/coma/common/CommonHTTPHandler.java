/*
 * Base class for the server's HTTP request handlers. It holds the WBEMServer and adds a Server
 * header to responses. It also turns request headers into the client's preferred locales and into
 * a JAAS Subject built from Basic credentials. Subclasses share one logger, named after the
 * package of CIMXMLHandler.
 */
package com.ws.wbem.server.adapters.coma.common;

import com.ws.utilities.Base64;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.embed.Headers;
import com.ws.wbem.server.adapters.coma.cimxml.CIMXMLHandler;

import java.util.Locale;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

public class CommonHTTPHandler
{
    protected static final Logger   mLogger = Logger.getLogger( CIMXMLHandler.class.getPackage().getName() );

    protected final WBEMServer      wbemServer;

    public CommonHTTPHandler( WBEMServer server )
    {
        wbemServer = server;
    }

    protected void addServerHeader( Headers httpHeaders )
    {
        String version = JServerSettings.getVersion();
        // The value is the title, a space, then the version. When the version is null, the value
        // ends in a trailing space, such as "Title ".
        httpHeaders.addHeader( "Server", JServerSettings.getImplementationTitle() + " "
                + (null == version ? "" : version) );

    }

    /**
     * Returns null when there is no Accept-Language header. Otherwise it returns one Locale per
     * comma-separated entry, kept in header order, with ";q=" weights dropped rather than used for
     * sorting. For example, "en-US;q=0.8, fr" gives [en_US, fr], and a third subtag, as in
     * "zh-Hant-TW", is ignored.
     */
    protected Locale[] getLocales( Headers requestHeaders )
    {
        Locale[] locales = null;
        String acceptLang = requestHeaders.getFirstHeaderValue( "Accept-Language" );
        if ( acceptLang != null )
        {
            String[] locStrs = acceptLang.split( "," );
            locales = new Locale[locStrs.length];
            for ( int i = 0; i < locStrs.length; i++ )
            {
                String[] locStr = locStrs[i].split( ";" )[0].trim().split( "-" );
                if ( locStr.length == 1 )
                {
                    locales[i] = new Locale( locStr[0] );
                }
                else
                {
                    locales[i] = new Locale( locStr[0], locStr[1] );
                }
            }
        }

        return locales;
    }

    /* Get a Subject that contains the user's Principal and credential */
    protected Subject getSubject( Headers requestHeaders )
    {
        // A Subject is always returned; it stays empty when the header is absent or uses another
        // scheme.
        Subject subject = new Subject();

        // get the Authorization header if it exists
        String authString = requestHeaders.getFirstHeaderValue( "Authorization" );
        if ( null != authString )
        {
            // user/password will be Base64 encoded
            int index = authString.indexOf( ' ' );
            // The scheme must be exactly "Basic", matched with case, and followed by a space.
            if ( -1 != index && authString.substring( 0, index ).equals( "Basic" ) )
            {
                byte[] decodedBytes = Base64.decode( authString.substring( index + 1 ) );
                // The decoded bytes are turned into text with the platform default charset.
                String userPassword = new String( decodedBytes );

                // The split happens at the first colon, so the password may itself contain colons:
                // "bob:a:b" gives user "bob" and password "a:b".
                index = userPassword.indexOf( ':' );
                String user = userPassword.substring( 0, index );
                String password = userPassword.substring( index + 1 );

                subject.getPrincipals().add( new UserPrincipal( user ) );
                subject.getPrivateCredentials().add( new PasswordCredential( password ) );
            }

        }

        return subject;
    }
}
