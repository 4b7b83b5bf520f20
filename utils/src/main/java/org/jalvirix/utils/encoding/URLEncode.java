package org.jalvirix.utils.encoding;

import java.nio.charset.Charset;

/**
 * Percent-encodes the UTF-8 bytes of a string, leaving only the RFC 2396 unreserved characters
 * (letters, digits and -_.!~*'()) as they are. A space becomes %20, not "+".
 */
public class URLEncode {
    private static final String UNRESERVED = "-_.!~*'()";

    public static String encodeRFC2396(final String text) {
        final StringBuilder ret = new StringBuilder();
        for (final byte b : text.getBytes(Charset.forName("UTF-8"))) {
            final char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || UNRESERVED.indexOf(c) >= 0) {
                ret.append(c);
            } else {
                ret.append('%').append(Character.toUpperCase(Character.forDigit((c >> 4) & 0x0F, 16))).append(Character.toUpperCase(Character.forDigit(c & 0x0F, 16)));
            }
        }
        return ret.toString();
    }
}
