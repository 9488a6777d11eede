package com.ws.utilities;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLServerSocketFactory;

public class CipherUtilities
{
    /* The ciphers this runtime does not support, or null when none are given or all are supported */
    public static String validateCiphers( String[] ciphers )
    {
        if ( null == ciphers )
        {
            return null;
        }
        // The default server socket factory lists the suites this runtime can offer. Names must
        // match an entry exactly, case included.
        List<String> supported = Arrays.asList( ( (SSLServerSocketFactory) SSLServerSocketFactory.getDefault() )
                .getSupportedCipherSuites() );
        String bad = Arrays.stream( ciphers ).filter( cipher -> !supported.contains( cipher ) )
                .collect( Collectors.joining( ", " ) );
        // An empty array gives null, as does an array of only supported names.
        return bad.isEmpty() ? null : bad;
    }
}
