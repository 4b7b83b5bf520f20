/*
 * Writes four entries into an in-memory AWFC container and reads them back, checking the leading
 * bytes, that reads stop at each entry's end and that a partly read entry is skipped; a second
 * test expects IOException when an entry gets more or fewer bytes than its declared size.
 */
package org.jalvirix.utils.awfc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.jalvirix.utils.IO;
import org.junit.jupiter.api.Test;

public class AWFCStreamTest {
    /**
     * Declares content.length() as the entry size, which equals the UTF-8 byte count only because
     * every content used here is ASCII.
     */
    private static void put(final AWFCOutputStream os, final String path, final String content) throws IOException {
        os.putNextEntry(new AWFCEntry(path, content.length(), null));
        os.write(content.getBytes("UTF-8"));
    }

    @Test
    public void entriesReadBackWithinTheirBoundaries() throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final AWFCOutputStream os = new AWFCOutputStream(bos, null);
        put(os, "a.txt", "abc");
        put(os, "dir/", "");
        put(os, "skipped.bin", "12345");
        put(os, "b.txt", "xy");
        os.close();
        final byte[] container = bos.toByteArray();
        // The 5 and the 3 equal the lengths of "a.txt" and "abc", each placed right before the
        // bytes it counts.
        assertArrayEquals(new byte[] { 'A', 'W', 'F', 'C', 1, 5, 'a', '.', 't', 'x', 't', 3, 'a', 'b', 'c' }, Arrays.copyOf(container, 15));
        assertEquals(0, container[container.length - 1]);

        // no readAWFCHeader call: getNextEntry reads the header itself
        final AWFCInputStream is = new AWFCInputStream(new ByteArrayInputStream(container));
        AWFCEntry entry = is.getNextEntry();
        assertEquals("a.txt", entry.getPath());
        assertTrue(entry.isFile());
        assertEquals("abc", new String(IO.readStream(-1, is), "UTF-8"));
        // Gives -1 rather than the first byte of the next entry, since reads are bounded by the
        // entry size.
        assertEquals(-1, is.read());

        entry = is.getNextEntry();
        assertEquals("dir/", entry.getPath());
        assertFalse(entry.isFile());
        assertEquals(-1, is.read());

        assertEquals("skipped.bin", is.getNextEntry().getPath());
        // Only one of five bytes is read, so the next getNextEntry call must skip the other four
        // to reach b.txt.
        assertEquals('1', is.read());

        entry = is.getNextEntry();
        assertEquals("b.txt", entry.getPath());
        assertEquals(2, entry.getSize());
        assertEquals("xy", new String(IO.readStream(-1, is), "UTF-8"));
        assertNull(is.getNextEntry());
        assertNull(is.getNextEntry());
        // Called after the end has been reported twice, it must not throw.
        is.readAWFCHeader();
    }

    @Test
    public void overAndUnderWrittenEntriesAreRejected() throws IOException {
        final AWFCOutputStream over = new AWFCOutputStream(new ByteArrayOutputStream(), null);
        over.putNextEntry(new AWFCEntry("a", 2, null));
        assertThrows(IOException.class, () -> over.write(new byte[3]));

        final AWFCOutputStream under = new AWFCOutputStream(new ByteArrayOutputStream(), null);
        under.putNextEntry(new AWFCEntry("a", 2, null));
        under.write(1);
        // Starting a new entry after one of two declared bytes fails, and closing fails for the
        // same reason.
        assertThrows(IOException.class, () -> under.putNextEntry(new AWFCEntry("b", 0, null)));
        assertThrows(IOException.class, under::close);
    }
}
