package org.jalvirix.updatesys.client.jardelta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCInputStream;

/**
 * Builds a new jar from the old jar and a jar delta.
 *
 * <pre>
 * Delta format: an uncompressed AWFC v1 stream
 *   "AWFC" 0x01, entry*, uleb128(0)
 *   entry := uleb128(n) path[n] (UTF-8) uleb128(size) data[size]
 * with one entry per entry of the new jar, in the new jar's order. The path is an operation
 * prefix followed by the exact zip entry name (directories keep their trailing "/"):
 *   "C:" + name   size 0: copy the uncompressed content of entry name from the old jar
 *   "N:" + name   data = the uncompressed content of the new entry (empty for directories)
 * Example: "C:META-INF/MANIFEST.MF"|0, "N:a/B.class"|123 bytes.
 * </pre>
 *
 * The merged jar has the new jar's entry names, order and contents (compression and timestamps may
 * differ), which is all its JarSignature covers.
 */
public class JarDeltaMerge {
    private static final String         COPY    = "C:";
    private static final String         NEW     = "N:";
    private final File                  deltaFile;
    private final File                  oldJar;
    private final File                  newJar;
    private final UpdateNotifyInterface notify;
    private boolean                     logUpdates;

    public JarDeltaMerge(File deltaFile, File oldJar, File newJar, UpdateNotifyInterface notify) {
        this.deltaFile = deltaFile;
        this.oldJar = oldJar;
        this.newJar = newJar;
        this.notify = notify;
    }

    public void setLogUpdates(boolean logUpdates) {
        this.logUpdates = logUpdates;
    }

    /**
     * Writes the new jar, then deletes the delta file; after a failed merge the delta stays for the
     * revert to remove.
     */
    public void mergeJarDelta(UpdateClient client) throws JarMergeException, IOException, InterruptedException {
        final byte[] buffer = new byte[65536];
        final ZipFile old = new ZipFile(oldJar);
        try {
            final AWFCInputStream delta = new AWFCInputStream(client.getFileSystem().openFileInputStream(deltaFile));
            try {
                final ZipOutputStream out = new ZipOutputStream(client.getFileSystem().openFileOutputStream(newJar, false));
                try {
                    AWFCEntry entry;
                    while ((entry = delta.getNextEntry()) != null) {
                        final String path = entry.getPath();
                        final String name = path.substring(Math.min(2, path.length()));
                        if (path.startsWith(COPY)) {
                            final ZipEntry oldEntry = old.getEntry(name);
                            if (oldEntry == null) {
                                throw new JarMergeException("Cannot merge. " + name + " is missing in " + oldJar);
                            }
                            out.putNextEntry(new ZipEntry(name));
                            final InputStream is = old.getInputStream(oldEntry);
                            try {
                                copy(is, out, buffer);
                            } finally {
                                is.close();
                            }
                        } else if (path.startsWith(NEW)) {
                            out.putNextEntry(new ZipEntry(name));
                            copy(delta, out, buffer);
                            if (logUpdates) {
                                client.getLogger().info("Jar entry updated: " + name);
                            }
                            notify.onUpdatedJarDiff(name);
                        } else {
                            throw new JarMergeException("Cannot merge. Unknown jar delta entry: " + path);
                        }
                        out.closeEntry();
                    }
                } finally {
                    out.close();
                }
            } finally {
                delta.close();
            }
        } finally {
            old.close();
        }
        client.getFileSystem().deleteFileIfExists(deltaFile);
    }

    private static void copy(InputStream is, OutputStream out, byte[] buffer) throws IOException {
        int len;
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
