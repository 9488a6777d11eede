/*
 * Accepts CIM-XML requests over HTTP and hands each one to a stream parser that answers on the
 * same connection. The HttpExchange entry point rejects any method other than POST or M-POST with
 * a 405 and a plain text body. Otherwise it wraps the exchange in an HttpConnectionImpl, adds the
 * server header and calls the connection entry point with no subject. That entry point builds a
 * WBEMServerAuthentication from the subject, the locales and both endpoint addresses, then runs
 * the parser. It logs any failure and closes the connection whatever the outcome.
 */
package com.ws.wbem.server.adapters.coma.cimxml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;
import com.ws.wbem.jserver.embed.HttpConnection;
import com.ws.wbem.jserver.embed.RequestHandler;
import com.ws.wbem.server.adapters.coma.common.CommonHTTPHandler;
import com.ws.wbem.server.adapters.coma.common.HttpConnectionImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.logging.Level;

import javax.security.auth.Subject;

/**
 * This is the implementation of CIM-XML.
 */
public class CIMXMLHandler extends CommonHTTPHandler implements HttpHandler, RequestHandler
{
    /**
     * Constructor.
     *
     * @param server The server instance this RequestHandler is attached to.
     */
    public CIMXMLHandler(WBEMServer server)
    {
        super(server);
    }

    /* (non-Javadoc)
     * @see com.ws.wbem.jserver.embed.RequestHandler#getHandlerName()
     */
    public String getHandlerName()
    {
        return "CIM-XML";
    }

    /* (non-Javadoc)
     * @see com.ws.wbem.jserver.embed.RequestHandler#handle(com.ws.wbem.jserver.embed.HttpConnection, javax.security.auth.Subject)
     */
    public void handle(HttpConnection httpConnection, Subject serverSubject)
    {
        try
        {
            String protocol = httpConnection.getProtocol();
            // Keeps only the text before the first slash, so "HTTP/1.1" becomes "HTTP"; a protocol
            // string without a slash makes indexOf return -1 and substring throw, which the catch
            // below logs.
            protocol = protocol.substring(0,protocol.indexOf('/'));
            Locale[] locales = getLocales(httpConnection.getRequestHeaders());
            
            // Try to get the subject we have as a result of basic HTTP authentication, the 
            // authentication object will take this into account.
            Subject subject;
            // A subject passed in by the caller wins; only when it is null is one read from the
            // request headers, as happens on the HttpExchange path, which always passes null.
            if(null == serverSubject)
            {
                subject = getSubject(httpConnection.getRequestHeaders());
            }
            else
                subject = serverSubject;
            
            // The protocol goes in lowercased, for example "http", and the local port is passed as
            // a decimal string.
            WBEMServerAuthentication auth = new WBEMServerAuthentication(subject,
                    locales,
                    httpConnection.getRemoteAddress().getHostString(),
                    protocol.toLowerCase(), 
                    httpConnection.getLocalAddress().getHostString(),
                    Integer.toString(httpConnection.getLocalAddress().getPort()));
            CIMXMLRequestStreamParser parser = new CIMXMLRequestStreamParser(wbemServer);
            parser.parseSimpleRequest(httpConnection, auth);
        }
        catch(Throwable t)
        {
            // Catching Throwable keeps every failure, including OutOfMemoryError, inside this
            // method so the finally block can still close the connection.
            if(t instanceof OutOfMemoryError)
            {
                // Log only a plain message, without the stack trace.
                mLogger.warning("The server ran out of memory parsing response document.");
            }
            else
                mLogger.log(Level.WARNING, "Caught exception parsing response document: ",t);
        }
        finally
        {
            try
            {
                // The connection is closed after every request.
                httpConnection.close();
            }
            catch (Throwable t)
            {
                // The stack trace is attached only when FINE logging is enabled; otherwise just
                // the exception text is logged.
                mLogger.log(Level.INFO, "Exception closing connection from client, non-fatal - "+t, mLogger.isLoggable(Level.FINE)?t:null);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.sun.net.httpserver.HttpHandler#handle(com.sun.net.httpserver.HttpExchange)
     */
    @Override
    public void handle(HttpExchange httpExchange) throws IOException
    {
        // The thread name shows the client host while a request runs and is reset to idle in the
        // finally block, including after the early 405 return.
        Thread.currentThread().setName(getClass().getSimpleName()+" - "+httpExchange.getRemoteAddress().getHostString());
        try
        {
            if(false == httpExchange.getRequestMethod().equals("M-POST") && false == httpExchange.getRequestMethod().equals("POST"))
            {
                String errMsg = "Only HTTP 'POST' is supported.";
                // The declared length is the byte count of the message, which must match the
                // number of bytes written to the body below.
                httpExchange.sendResponseHeaders(405, errMsg.getBytes().length);
                try
                {
                    OutputStream out = httpExchange.getResponseBody();
                    out.write(errMsg.getBytes());
                    out.close();
                }
                catch (IOException ioX)
                {
                    // This is probably a broken pipe from a client disconnecting. Not much we can do about that.
                    mLogger.log(Level.FINEST, "Exception writing error response (expected)", ioX);
                }
                return;
            }

            HttpConnectionImpl hci = new HttpConnectionImpl(httpExchange);
            // The server header is added before the parser runs, so it is already in place when
            // the response is written.
            addServerHeader(hci.getResponseHeaders());

            // Passing null makes the connection-level handler take the subject from the request
            // headers.
            handle(hci,null);
        }
        finally
        {
            Thread.currentThread().setName(getClass().getSimpleName()+" - idle");
        }
    }
}
