/*
 * One HTTP exchange as request handlers see it. Through the HttpExchange implementation, response
 * headers and sendResponseHeaders must come before any write to the response body.
 */
package com.ws.wbem.jserver.embed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public interface HttpConnection
{
    String getProtocol();

    Headers getRequestHeaders();

    Headers getResponseHeaders();

    InetSocketAddress getRemoteAddress();

    InetSocketAddress getLocalAddress();

    InputStream getRequestBody();

    void sendResponseHeaders( int code, long length ) throws IOException;

    OutputStream getResponseBody();

    void close();
}
