package org.jalvirix.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jalvirix.utils.formatter.HexFormatter;

/**
 * Digests as lowercase hex strings. Signed texts embed these strings, so the case must not change.
 */
public class Hash {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String getSHA256(final byte[] data) {
        return getBytesHash(data, "SHA-256");
    }

    /**
     * MD5 of the UTF-8 bytes of the string.
     */
    public static String getMD5(final String text) {
        return getBytesHash(text.getBytes(UTF8), "MD5");
    }

    public static String getBytesHash(final byte[] data, final String algorithm) {
        return HexFormatter.byteArrayToHex(getDigest(algorithm).digest(data));
    }

    /**
     * Reads at most maxBytes, or up to the end of the stream when maxBytes is negative, and closes
     * the stream afterwards if closeStream is set.
     */
    public static String getHash(final InputStream is, final String algorithm, final long maxBytes, final boolean closeStream) throws IOException {
        try {
            final MessageDigest md = getDigest(algorithm);
            final byte[] buffer = new byte[32768];
            long left = maxBytes < 0 ? Long.MAX_VALUE : maxBytes;
            while (left > 0) {
                final int read = is.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read == -1) {
                    break;
                }
                md.update(buffer, 0, read);
                left -= read;
            }
            return HexFormatter.byteArrayToHex(md.digest());
        } finally {
            if (closeStream) {
                is.close();
            }
        }
    }

    private static MessageDigest getDigest(final String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
