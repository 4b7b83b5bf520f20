package org.jalvirix.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unsigned LEB128 varints: 7 bits per byte, lowest group first, bit 7 set on every byte but the
 * last. Values are read byte by byte, so exactly the varint's bytes are taken from the stream.
 */
public class LEB128 {
    /**
     * The value is written as unsigned, so a negative value takes ten bytes and reads back as the
     * same long.
     */
    public static void write(final OutputStream os, long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            os.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        os.write((int) value);
    }

    /**
     * With failOnEOF, an end of stream before the first byte throws EOFException, otherwise it
     * gives -1. An end of stream inside a varint always throws.
     */
    public static long readLong(final InputStream is, final boolean failOnEOF) throws IOException {
        long ret = 0;
        int shift = 0;
        while (true) {
            final int b = is.read();
            if (b == -1) {
                if (shift == 0 && !failOnEOF) {
                    return -1;
                }
                throw new EOFException();
            }
            if (shift > 63) {
                throw new IOException("LEB128 value too long");
            }
            ret |= ((long) (b & 0x7F)) << shift;
            if ((b & 0x80) == 0) {
                return ret;
            }
            shift += 7;
        }
    }

    public static int readInt(final InputStream is, final boolean failOnEOF) throws IOException {
        final long ret = readLong(is, failOnEOF);
        if (ret > Integer.MAX_VALUE || ret < -1) {
            throw new IOException("LEB128 value exceeds int: " + ret);
        }
        return (int) ret;
    }
}
