package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jalvirix.utils.IO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Installation and revert: a package from one revision to the next installed, and a package failing part-way
 * rolled back.
 */
public class InstallTest {
    @TempDir
    File                  tmp;
    private ClientFixture f;

    @BeforeEach
    public void start() throws Exception {
        f = new ClientFixture(tmp);
        jar(f.revision(1, "a.txt", "A", "b.txt", "B", "old.txt", "gone", "olddir/o.txt", "O", "sub/keep.txt", "K"), "X", "x1", "Y", "y1");
    }

    @AfterEach
    public void stop() {
        f.stop();
    }

    @Test
    public void installsNewChangedRemovedFilesFolderJarDeltaAndDuplicate() throws Exception {
        final List<String> jarEntries = new ArrayList<String>();
        final UpdateClient client = new UpdateClient(f.setup(), f.builder()) {
            @Override
            protected void installJarDif(final String relPath, final String filename) {
                jarEntries.add(relPath + "!" + filename);
            }
        };
        ClientFixture.update(client);
        assertEquals(tree(f.data, "demo/1"), tree(f.app, ""));
        // b changed, old.txt and olddir removed, new file and folder, the jar changed (a delta), copy/a2.txt has a.txt's content
        jar(f.revision(2, "a.txt", "A", "b.txt", "B2", "new.txt", "N", "empty/", "", "sub/keep.txt", "K", "copy/a2.txt", "A"), "X", "x1", "Y", "y2", "Z", "z");
        ClientFixture.update(client);
        assertEquals(tree(f.data, "demo/2"), tree(f.app, ""));
        // the caller hears of each jar entry the delta brought new
        assertEquals(Arrays.asList("lib/x.jar!Y", "lib/x.jar!Z"), jarEntries);
        assertEquals(2, client.getCurrentRevision().getId());
        assertFalse(client.isAtHead());
        client.runUpdateCheck();
        assertTrue(client.isAtHead());
        // the package file read as it is downloaded (XZ, here encrypted too), without extraction
        f.server.encrypted = true;
        f.revision(3, "a.txt", "A3", "b.txt", "B2", "new.txt", "N", "empty/", "", "sub/keep.txt", "K", "copy/a2.txt", "A");
        new File(f.data, "demo/3/lib").mkdirs();
        java.nio.file.Files.copy(new File(f.data, "demo/2/lib/x.jar").toPath(), new File(f.data, "demo/3/lib/x.jar").toPath());
        client.runUpdateCheck();
        client.runPackageInstallation(client.runPackageDownload());
        client.writeRevisionFile();
        assertEquals(tree(f.data, "demo/3"), tree(f.app, ""));
        assertEquals(3, f.client().getCurrentRevision().getId());
    }

    @Test
    public void revertsAFailedInstallation() throws Exception {
        ClientFixture.update(f.client());
        final TreeMap<String, String> old = tree(f.app, "");
        jar(f.revision(2, "a.txt", "A", "b.txt", "B2", "new.txt", "N", "newdir/n.txt", "N", "empty/", "", "sub/keep.txt", "K2", "zz.txt", "late"), "X", "x1", "Y", "y2");
        f.server.corruptSignature = "zz.txt";
        assertThrows(InstallException.class, () -> ClientFixture.update(f.client()));
        assertEquals(old, tree(f.app, ""));
        assertEquals(1, f.client().getCurrentRevision().getId());
        // a run that ended without its revert (e.g. a crash) leaves the backup list to the next installation
        assertThrows(InstallException.class, () -> ClientFixture.update(new UpdateClient(f.setup(), f.builder()) {
            @Override
            protected void revertOnException(final Throwable throwable) {
            }
        }));
        assertTrue(new File(f.app, "new.txt").isFile());
        f.server.corruptSignature = null;
        ClientFixture.update(f.client());
        assertEquals(tree(f.data, "demo/2"), tree(f.app, ""));
    }

    /**
     * Writes lib/x.jar into a revision folder from name/content pairs.
     */
    private static void jar(final File revision, final String... namesAndContents) throws Exception {
        ClientFixture.zip(new File(revision, "lib/x.jar"), namesAndContents);
    }

    /**
     * The tree of a folder with a jar's entries in place of its bytes (a merged jar differs in
     * compression and timestamps only).
     */
    private static TreeMap<String, String> tree(final File root, final String folder) throws Exception {
        final TreeMap<String, String> ret = ClientFixture.tree(new File(root, folder));
        for (final String path : ret.keySet()) {
            if (path.endsWith(".jar")) {
                final StringBuilder sb = new StringBuilder();
                final ZipFile zip = new ZipFile(new File(new File(root, folder), path));
                try {
                    final Enumeration<? extends ZipEntry> it = zip.entries();
                    while (it.hasMoreElements()) {
                        final ZipEntry e = it.nextElement();
                        sb.append(e.getName()).append('=').append(new String(IO.readStream(-1, zip.getInputStream(e)), ClientFixture.UTF8)).append(';');
                    }
                } finally {
                    zip.close();
                }
                ret.put(path, sb.toString());
            }
        }
        return ret;
    }
}
