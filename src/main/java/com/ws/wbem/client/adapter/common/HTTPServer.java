/*
 * Wraps the JDK's built-in HTTP server. The constructor creates an unbound plain server, or an
 * HTTPS one when TLS settings are given. setURLHandler then registers path handlers, start binds
 * the address and serves on a cached thread pool, and stop shuts both down. start must run before
 * stop, because the executor only exists after start.
 */
package com.ws.wbem.client.adapter.common;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * An HTTP server, or an HTTPS server when TLS settings are given.
 */
public class HTTPServer
{
    private final HttpServer mServer;
    /**
     * Created by start and shut down by stop.
     */
    private ExecutorService mExecutor;

    public HTTPServer( final TLSInfo tlsInfo ) throws Exception
    {
        if ( null == tlsInfo )
        {
            // create() with no arguments leaves the server unbound until start binds it.
            mServer = HttpServer.create();
            return;
        }
        HttpsServer server = HttpsServer.create();
        SSLContext context = TLSInfo.createSSLContext( tlsInfo.getKeystoreFile(), tlsInfo.getKeystorePassword(),
                tlsInfo.getTruststoreFile() );
        server.setHttpsConfigurator( new HttpsConfigurator( context )
        {
            // The HTTPS server calls this for each new connection. It starts from the context's
            // defaults, optionally limits the cipher suites, and sets whether a client certificate
            // is required.
            public void configure( HttpsParameters params )
            {
                SSLParameters sslParams = getSSLContext().getDefaultSSLParameters();
                if ( null != tlsInfo.getCiphers() )
                {
                    sslParams.setCipherSuites( tlsInfo.getCiphers() );
                }
                sslParams.setNeedClientAuth( tlsInfo.isAuthRequired() );
                params.setSSLParameters( sslParams );
            }
        } );
        mServer = server;
    }

    public void setURLHandler( String path, HttpHandler handler, Authenticator authenticator )
    {
        // The handler serves every request whose path begins with the given path.
        mServer.createContext( path, handler ).setAuthenticator( authenticator );
    }

    /* Binds to the host, or to all interfaces when it is null, and serves */
    public void start( String host, int port ) throws IOException
    {
        // A backlog of 0 asks for the system default queue length.
        mServer.bind( null == host ? new InetSocketAddress( port ) : new InetSocketAddress( host, port ), 0 );
        // A cached pool grows a thread for each concurrent exchange and reuses idle ones.
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor( mExecutor );
        mServer.start();
    }

    public void stop()
    {
        // A delay of 0 stops accepting and closes without waiting for exchanges in progress. The
        // executor is then shut down and lets running tasks finish.
        mServer.stop( 0 );
        mExecutor.shutdown();
    }
}
