/*
 * Tests walkThroughStructureReverse on a three-level tree in a temporary folder. The handler
 * records and deletes each entry it is given. A folder that arrives before its children cannot be
 * deleted, which makes the handler throw and fail the walk.
 */
package org.jalvirix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FilesTest {
    @TempDir
    File dir;

    /**
     * Every file and folder, root included, reaches onFile after all of its children, so a
     * handler can delete the whole tree as it goes.
     */
    @Test
    public void reverseWalkVisitsChildrenBeforeTheirFolder() throws IOException {
        final File root = new File(dir, "root");
        final File sub = new File(root, "sub");
        final File deep = new File(sub, "deep");
        assertTrue(deep.mkdirs());
        // One file per level, so six entries in all: three folders and three files.
        final File[] files = { new File(root, "a.txt"), new File(sub, "b.txt"), new File(deep, "c.txt") };
        for (final File file : files) {
            assertTrue(file.createNewFile());
        }
        final List<File> visited = new ArrayList<File>();
        Files.walkThroughStructureReverse(new Files.AbstractHandler<IOException>() {
            @Override
            public void onFile(final File file) throws IOException {
                visited.add(file);
                if (!file.delete()) {
                    throw new IOException("not deleted, children left? " + file);
                }
            }
        }, root);

        // Six visits mean nothing was skipped or repeated, and the root comes last at index 5.
        assertEquals(6, visited.size());
        assertEquals(root, visited.get(5));
        assertTrue(visited.indexOf(deep) < visited.indexOf(sub));
        for (final File file : files) {
            // Each file is visited before the folder that holds it.
            assertTrue(visited.indexOf(file) < visited.indexOf(file.getParentFile()));
        }
        // The tree is gone, so every delete succeeded in child-first order.
        assertFalse(root.exists());
    }
}
