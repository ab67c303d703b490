package com.torrazo.ibolt.commons.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding.
 */
public class IBBase64 {

    /**
     * @return the UTF-8 bytes of the string in Base64, without line breaks
     */
    public static String encodeString(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A stream that writes what it is given, Base64-encoded, to another stream; close() writes the padding.
     */
    public static class OutputStream extends java.io.OutputStream {
        private final java.io.OutputStream mEncoded;

        public OutputStream(java.io.OutputStream out) {
            mEncoded = Base64.getEncoder().wrap(out);
        }

        @Override
        public void write(int b) throws IOException {
            mEncoded.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            mEncoded.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            mEncoded.close();
        }
    }
}
