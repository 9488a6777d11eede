/*
 * Decodes standard Base64 text through the JDK decoder.
 */
package com.ws.utilities;

public class Base64
{
    public static byte[] decode( String encoded )
    {
        return java.util.Base64.getDecoder().decode( encoded );
    }
}
