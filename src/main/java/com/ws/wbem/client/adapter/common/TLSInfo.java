/*
 * Holds the TLS settings for one listening port or client connection: key store, its password,
 * trust store, cipher suites and whether clients must authenticate. createSSLContext turns the
 * store paths into an SSLContext. A store left null means the provider's default managers are used
 * for that side.
 */
package com.ws.wbem.client.adapter.common;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class TLSInfo
{
    private final String mKeystoreFile;
    private final String mKeystorePassword;
    private final String mTruststoreFile;
    private final String[] mCiphers;
    private final boolean mAuthRequired;

    public TLSInfo( String keystoreFile, String keystorePassword, String truststoreFile, String[] ciphers,
            boolean authRequired )
    {
        mKeystoreFile = keystoreFile;
        mKeystorePassword = keystorePassword;
        mTruststoreFile = truststoreFile;
        // The array is kept by reference, and getCiphers returns that same array.
        mCiphers = ciphers;
        mAuthRequired = authRequired;
    }

    public String getKeystoreFile()
    {
        return mKeystoreFile;
    }

    public String getKeystorePassword()
    {
        return mKeystorePassword;
    }

    public String getTruststoreFile()
    {
        return mTruststoreFile;
    }

    public String[] getCiphers()
    {
        return mCiphers;
    }

    public boolean isAuthRequired()
    {
        return mAuthRequired;
    }

    /* An SSLContext from the given stores; a store left null is the runtime's default */
    public static SSLContext createSSLContext( String keystoreFile, String keystorePassword, String truststoreFile )
            throws Exception
    {
        KeyManagerFactory kmf = null;
        if ( null != keystoreFile )
        {
            // The one password both opens the key store and unlocks its keys. A null password is
            // passed on as null.
            char[] password = null == keystorePassword ? null : keystorePassword.toCharArray();
            kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
            // KeyStore.getInstance(File, char[]) detects the store's type from the file's
            // contents.
            kmf.init( KeyStore.getInstance( new File( keystoreFile ), password ), password );
        }
        TrustManagerFactory tmf = null;
        if ( null != truststoreFile )
        {
            tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
            // The trust store is opened without a password, so its integrity is not checked.
            tmf.init( KeyStore.getInstance( new File( truststoreFile ), (char[]) null ) );
        }
        SSLContext context = SSLContext.getInstance( "TLS" );
        // A null manager array makes the context use the provider's default for that side. For
        // example, with only a trust store, the runtime's default key managers are used.
        context.init( null == kmf ? null : kmf.getKeyManagers(), null == tmf ? null : tmf.getTrustManagers(), null );
        return context;
    }
}
