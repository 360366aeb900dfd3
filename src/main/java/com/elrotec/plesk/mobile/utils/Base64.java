/*
 * Keeps the app's own encode and decode names on top of java.util.Base64.
 */
package com.elrotec.plesk.mobile.utils;

import java.io.IOException;

/**
 * Standard Base64 with '=' padding and no line breaks.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String s) throws IOException {
        try {
            return java.util.Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            // The decoder throws IllegalArgumentException on input that is not valid Base64; it is
            // passed on as an IOException so callers handle it like a read failure.
            throw new IOException(e);
        }
    }
}
