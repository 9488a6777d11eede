/*
 * A named handler that serves one HTTP exchange for a given subject.
 */
package com.ws.wbem.jserver.embed;

import javax.security.auth.Subject;

public interface RequestHandler
{
    String getHandlerName();

    void handle( HttpConnection connection, Subject subject );
}
