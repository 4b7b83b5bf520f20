package org.jalvirix.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small stream helpers.
 */
public class IO {
    /**
     * Reads the stream to its end as UTF-8 and closes it. A null stream (for example a missing
     * HttpURLConnection error stream) gives null.
     */
    public static String readInputStreamToString(final InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        try {
            return new String(readStream(-1, is), "UTF-8");
        } finally {
            is.close();
        }
    }

    public static byte[] readFile(final File file) throws IOException {
        final FileInputStream fis = new FileInputStream(file);
        try {
            return readStream(-1, fis);
        } finally {
            fis.close();
        }
    }

    /**
     * Reads until maxBytes were read (no limit if negative) or the stream ends, so the result may
     * be shorter. The stream is not closed.
     */
    public static byte[] readStream(final int maxBytes, final InputStream is) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final byte[] buffer = new byte[32768];
        int left = maxBytes < 0 ? Integer.MAX_VALUE : maxBytes;
        while (left > 0) {
            final int read = is.read(buffer, 0, Math.min(buffer.length, left));
            if (read == -1) {
                break;
            }
            bos.write(buffer, 0, read);
            left -= read;
        }
        return bos.toByteArray();
    }
}
