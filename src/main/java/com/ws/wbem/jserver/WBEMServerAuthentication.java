package com.ws.wbem.jserver;

import java.util.Locale;

import javax.security.auth.Subject;

/**
 * The caller's identity for one request.
 */
public class WBEMServerAuthentication
{
    private final Subject mSubject;
    /**
     * Package-private, so only classes in this package can read the host.
     */
    final String mClientHost;

    public WBEMServerAuthentication( Subject subject, Locale[] locales, String clientHost, String protocol,
            String localHost, String localPort )
    {
        // the core reads only the subject, and the client host for its log
        mSubject = subject;
        mClientHost = clientHost;
    }

    public Subject getSubject()
    {
        return mSubject;
    }
}
