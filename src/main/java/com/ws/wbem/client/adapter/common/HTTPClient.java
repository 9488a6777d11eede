/*
 * Sends one CIM request at a time as an HTTP/1.1 POST. The subclass supplies the path suffix and
 * the default ports. Call initializeClient once to fix the target URI, the TLS setup and the Basic
 * authorization. For each request, call connect, then optionally addHeader, then write the body to
 * getOutputStream. getInputStream then sends the buffered body and returns the response, and
 * connectionDone drops the request state. The request builder and body buffer are shared across
 * these calls, so connect must come before the other per-request methods.
 */
package com.ws.wbem.client.adapter.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLParameters;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

/**
 * Posts one request over HTTP or HTTPS and reads its response.
 */
public abstract class HTTPClient
{
    /**
     * Built once by initializeClient and reused for every request.
     */
    private HttpClient mClient;
    private URI mURI;
    /**
     * Complete Authorization header value, or null when the subject gave no user with a password.
     */
    private String mAuthorization;
    /**
     * Set by connect and cleared by connectionDone. The POST itself is only attached in
     * getInputStream.
     */
    private HttpRequest.Builder mRequest;
    /**
     * Collects the whole request body so it can be sent as one byte array.
     */
    private ByteArrayOutputStream mBody;

    /**
     * Appended to the URL's path to form the request path.
     */
    protected abstract String getProtocolPath();

    protected abstract String getDefaultHTTPPort();

    protected abstract String getDefaultHTTPSPort();

    public void initializeClient( URL url, Subject subject, String keystoreFile, String keystorePassword,
            String truststoreFile, String[] ciphers ) throws WBEMException
    {
        try
        {
            boolean https = "https".equalsIgnoreCase( url.getProtocol() );
            // getPort returns -1 when the URL names no port. The subclass's default, parsed as an
            // integer, is used in that case.
            int port = url.getPort();
            if ( -1 == port )
            {
                port = Integer.parseInt( https ? getDefaultHTTPSPort() : getDefaultHTTPPort() );
            }
            // Port 0 becomes -1 so the URI carries no port. For example, an http URL with no port
            // and a default of "5988" gives host:5988 followed by the URL path plus
            // getProtocolPath().
            mURI = new URI( url.getProtocol(), null, url.getHost(), 0 == port ? -1 : port,
                    url.getPath() + getProtocolPath(), null, null );
            HttpClient.Builder builder = HttpClient.newBuilder().version( HttpClient.Version.HTTP_1_1 );
            if ( https )
            {
                // TLS stores left null fall back to the runtime's default managers.
                builder.sslContext( TLSInfo.createSSLContext( keystoreFile, keystorePassword, truststoreFile ) );
                if ( null != ciphers )
                {
                    // Limits the handshake to the given cipher suites only.
                    builder.sslParameters( new SSLParameters( ciphers ) );
                }
            }
            mClient = builder.build();
        }
        catch ( Exception e )
        {
            // Any setup failure becomes CIM_ERR_FAILED. This includes an unparsable default port,
            // a bad URI or a keystore that cannot be loaded.
            throw new WBEMException( WBEMException.CIM_ERR_FAILED, "Cannot reach " + url + ": " + e );
        }
        if ( null != subject )
        {
            // Every principal is paired with every password credential and each pair overwrites
            // the header, so the last pair wins.
            for ( UserPrincipal user : subject.getPrincipals( UserPrincipal.class ) )
            {
                for ( PasswordCredential password : subject.getPrivateCredentials( PasswordCredential.class ) )
                {
                    // Basic credentials are "name:password", encoded as UTF-8 and then Base64.
                    String credentials = user.getName() + ":" + new String( password.getUserPassword() );
                    mAuthorization = "Basic "
                            + Base64.getEncoder().encodeToString( credentials.getBytes( StandardCharsets.UTF_8 ) );
                }
            }
        }
    }

    public void connect( String contentType, String charset )
    {
        // With a charset the header reads, for example, "application/xml; charset=utf-8". Without
        // one it is the bare content type.
        mRequest = HttpRequest.newBuilder( mURI ).header( "Content-Type",
                null == charset ? contentType : contentType + "; charset=" + charset );
        if ( null != mAuthorization )
        {
            mRequest.header( "Authorization", mAuthorization );
        }
        // A fresh buffer per request, so no bytes from an earlier request are resent.
        mBody = new ByteArrayOutputStream();
    }

    public void addHeader( String name, String value )
    {
        mRequest.header( name, value );
    }

    public OutputStream getOutputStream()
    {
        return mBody;
    }

    /* Posts what was written; the response body, unless the status is not 200 */
    public InputStream getInputStream() throws IOException
    {
        HttpResponse<byte[]> response;
        try
        {
            // The network exchange happens only here, synchronously. The buffered bytes are posted
            // and the whole response body is read into memory.
            response = mClient.send( mRequest.POST( HttpRequest.BodyPublishers.ofByteArray( mBody.toByteArray() ) )
                    .build(), HttpResponse.BodyHandlers.ofByteArray() );
        }
        catch ( InterruptedException e )
        {
            // Restores the interrupt flag before turning the interruption into an IOException for
            // the caller.
            Thread.currentThread().interrupt();
            throw new IOException( e );
        }
        // Any status other than 200, including other 2xx codes, is reported as an IOException
        // naming the status and URI.
        if ( 200 != response.statusCode() )
        {
            throw new IOException( "HTTP status " + response.statusCode() + " from " + mURI );
        }
        return new ByteArrayInputStream( response.body() );
    }

    /**
     * The client, URI and authorization stay set, so a later connect can start the next request.
     */
    public void connectionDone()
    {
        mRequest = null;
        mBody = null;
    }
}
