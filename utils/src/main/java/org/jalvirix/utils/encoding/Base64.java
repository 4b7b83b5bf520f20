package org.jalvirix.utils.encoding;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding).
 */
public class Base64 {
    public static byte[] decode(final String base64) {
        return java.util.Base64.getDecoder().decode(base64);
    }
}
