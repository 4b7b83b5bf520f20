/*
 * Round-trips a list of entry names through CompressedEntriesIndex and expects the exact same list
 * back.
 */
package org.jalvirix.utils.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class CompressedEntriesIndexTest {
    @Test
    public void namesRoundTripInOrderWithDuplicates() throws IOException {
        // Mixes duplicates, unsorted order, a name with and without a trailing slash, non-ASCII
        // and surrogate-pair characters, and an empty string, all of which must survive with order
        // kept.
        final List<String> names = Arrays.asList("lib/", "lib/b.jar", "lib/a.jar", "lib/a.jar", "lib", "z\u00e4\u00df/\ud83d\ude00x", "z\u00e4\u00df/\ud83d\ude01y", "");
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new CompressedEntriesIndex().compress(names, bos);
        assertEquals(names, new CompressedEntriesIndex().uncompress(new ByteArrayInputStream(bos.toByteArray())));
    }
}
