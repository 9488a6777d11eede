/*
 * A view over the JDK server's header map. Names match regardless of case, getFirstHeaderValue
 * gives null when the header is absent, and addHeader appends rather than replaces.
 */
package com.ws.wbem.jserver.embed;

/**
 * HTTP headers, names in any case.
 */
public class Headers
{
    private final com.sun.net.httpserver.Headers mHeaders;

    public Headers( com.sun.net.httpserver.Headers headers )
    {
        mHeaders = headers;
    }

    public String getFirstHeaderValue( String name )
    {
        return mHeaders.getFirst( name );
    }

    public void addHeader( String name, String value )
    {
        mHeaders.add( name, value );
    }
}
