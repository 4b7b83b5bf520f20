/*
 * Converts bytes to hex by looking up each nibble in DIGITS.
 */
package org.jalvirix.utils.formatter;

/**
 * Lowercase hex, two digits per byte.
 */
public class HexFormatter {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String byteArrayToHex(final byte[] bytes) {
        final char[] ret = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits of the shifted byte: (byte) 0xAB is -85, >> 4 gives -6,
            // and & 0x0F gives 10, 'a'.
            ret[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
            ret[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(ret);
    }
}
