/*
 * Adapts the JDK server's HttpExchange to HttpConnection by forwarding each call to the exchange.
 */
package com.ws.wbem.server.adapters.coma.common;

import com.sun.net.httpserver.HttpExchange;
import com.ws.wbem.jserver.embed.Headers;
import com.ws.wbem.jserver.embed.HttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class HttpConnectionImpl implements HttpConnection
{
    private final HttpExchange mExchange;

    public HttpConnectionImpl( HttpExchange exchange )
    {
        mExchange = exchange;
    }

    public String getProtocol()
    {
        return mExchange.getProtocol();
    }

    /**
     * A new wrapper is made per call, but it wraps the exchange's own live map. Headers added
     * through it therefore reach the response.
     */
    public Headers getRequestHeaders()
    {
        return new Headers( mExchange.getRequestHeaders() );
    }

    public Headers getResponseHeaders()
    {
        return new Headers( mExchange.getResponseHeaders() );
    }

    public InetSocketAddress getRemoteAddress()
    {
        return mExchange.getRemoteAddress();
    }

    public InetSocketAddress getLocalAddress()
    {
        return mExchange.getLocalAddress();
    }

    public InputStream getRequestBody()
    {
        return mExchange.getRequestBody();
    }

    /**
     * As with HttpExchange, a length of 0 means a chunked body of any length and -1 means no body.
     */
    public void sendResponseHeaders( int code, long length ) throws IOException
    {
        mExchange.sendResponseHeaders( code, length );
    }

    public OutputStream getResponseBody()
    {
        return mExchange.getResponseBody();
    }

    public void close()
    {
        mExchange.close();
    }
}
