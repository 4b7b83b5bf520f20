/*
 * Round-trips values through LEB128, from 0 up to Long.MAX_VALUE, and checks that each read stops
 * exactly at the end of its own bytes.
 */
package org.jalvirix.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

public class LEB128Test {
    @Test
    public void roundTripConsumesExactlyTheVarint() throws IOException {
        final long[] values = { 0, 1, 127, 128, 300, 16384, Integer.MAX_VALUE, Long.MAX_VALUE };
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (final long value : values) {
            LEB128.write(bos, value);
            // A 0x55 marker after each value exposes a read that takes too few or too many bytes.
            bos.write(0x55);
        }
        final ByteArrayInputStream is = new ByteArrayInputStream(bos.toByteArray());
        for (final long value : values) {
            assertEquals(value, LEB128.readLong(is, true));
            assertEquals(0x55, is.read());
        }
        // Reading past the last value with false gives -1 here.
        assertEquals(-1, LEB128.readInt(is, false));

        final ByteArrayOutputStream three = new ByteArrayOutputStream();
        LEB128.write(three, 300);
        // 300 is 256 + 44. Its low seven bits, 0x2C, with the continuation bit set make 0xAC, and
        // 300 >> 7 = 2 follows.
        assertArrayEquals(new byte[] { (byte) 0xAC, 0x02 }, three.toByteArray());
        assertEquals(300, LEB128.readInt(new ByteArrayInputStream(three.toByteArray()), true));
    }
}
