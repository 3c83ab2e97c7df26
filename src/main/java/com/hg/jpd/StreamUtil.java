/*
 * Copies one stream into another in 8192-byte blocks until read returns -1, and decodes Base64
 * text with the MIME decoder, which skips line breaks and other characters outside the Base64
 * alphabet.
 */
package com.hg.jpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

public class StreamUtil
{
    /** copies in to out; closes neither */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[8192];
        int n;

        while((n = in.read(buf)) != -1)
        {
            out.write(buf, 0, n);
        }
    }

    public static byte[] decodeBase64(String s)
    {
        return Base64.getMimeDecoder().decode(s);
    }
}
