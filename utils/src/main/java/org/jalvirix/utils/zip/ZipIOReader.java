/*
 * Opens the zip archive once in the constructor and keeps it open, so entries can be looked up by
 * name until close. extractTo walks all entries, recreating folders and copying file contents
 * below the target folder. It closes the archive whether or not it succeeds, so the reader is
 * unusable afterwards.
 */
package org.jalvirix.utils.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a zip file: single entries by name, or everything extracted into a folder.
 */
public class ZipIOReader {
    private final ZipFile zipFile;

    public ZipIOReader(final File file) throws IOException {
        zipFile = new ZipFile(file);
    }

    /**
     * Returns the entry, or null if the zip has none of that name.
     */
    public ZipEntry getZipEntry(final String entryName) {
        return zipFile.getEntry(entryName);
    }

    /**
     * Extracts every entry below dir, creating folders as needed, and closes the zip.
     */
    public void extractTo(final File dir) throws IOException {
        try {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                // The entry name is resolved against dir as written, so names with folder parts
                // land in matching subfolders.
                final File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    mkdirs(target);
                    continue;
                }
                // The parent is created here too, because an archive need not list a folder entry
                // before the files inside it.
                mkdirs(target.getParentFile());
                final InputStream is = zipFile.getInputStream(entry);
                try {
                    // An existing file at the target is truncated and overwritten.
                    final OutputStream os = new FileOutputStream(target);
                    try {
                        final byte[] buffer = new byte[32768];
                        int read;
                        while ((read = is.read(buffer)) != -1) {
                            os.write(buffer, 0, read);
                        }
                    } finally {
                        os.close();
                    }
                } finally {
                    is.close();
                }
            }
        } finally {
            // Runs on failure as well, so a failed extraction still releases the archive.
            close();
        }
    }

    private static void mkdirs(final File dir) throws IOException {
        // A folder that already exists passes. Otherwise a false result from mkdirs, e.g. when a
        // plain file has that name, becomes an IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("could not create " + dir);
        }
    }

    public void close() throws IOException {
        zipFile.close();
    }
}
