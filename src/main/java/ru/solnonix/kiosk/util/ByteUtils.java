/*
 * Converts between strings and UTF-8 bytes through one shared Charset, so no unsupported-encoding
 * exception needs handling.
 */
package ru.solnonix.kiosk.util;

import java.nio.charset.Charset;

public class ByteUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static byte[] stringToUtf8Bytes(String s) {
        return s.getBytes(UTF8);
    }

    public static String utf8BytesToString(byte[] bytes) {
        return new String(bytes, UTF8);
    }
}
