package com.ws.wbem.jserver;

import com.ws.wbem.client.adapter.common.TLSInfo;

/**
 * The server's settings: its jar manifest and system properties.
 */
public class JServerSettings
{
    public static String getVersion()
    {
        // Null unless the class is loaded from a jar whose manifest gives a version.
        return JServerSettings.class.getPackage().getImplementationVersion();
    }

    public static String getImplementationTitle()
    {
        String title = JServerSettings.class.getPackage().getImplementationTitle();
        return null == title ? "JServer" : title;
    }

    /* TLS settings from the javax.net.ssl properties, or null when no key store is set */
    public static TLSInfo getTLSInfo()
    {
        String keystore = System.getProperty( "javax.net.ssl.keyStore" );
        if ( null == keystore )
        {
            return null;
        }
        // Comma-separated and not trimmed: "A,B" gives A and B, but "A, B" keeps a leading space
        // on B.
        String ciphers = System.getProperty( "https.cipherSuites" );
        return new TLSInfo( keystore, System.getProperty( "javax.net.ssl.keyStorePassword" ),
                System.getProperty( "javax.net.ssl.trustStore" ), null == ciphers ? null : ciphers.split( "," ),
                Boolean.getBoolean( "jserver.tls.authRequired" ) );
    }
}
