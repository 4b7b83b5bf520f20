package org.jalvirix.updatesys.client;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * The files the update system installed, keyed by relative path ("/" separators), each with the
 * SHA-256 hex of its content ("-" for a folder). filelist.txt holds one UTF-8 line per change,
 * "A &lt;hash&gt; &lt;path&gt;" to add or update and "R &lt;path&gt;" to remove, later lines
 * winning. Each change is appended at once, so it is kept even by an instance that is never closed
 * again; close() rewrites the file with only the current entries. revert() goes back to the
 * entries of the last open or close.
 */
public class FileList {
    private static final String           FOLDER  = "-";
    private final UpdateClient            client;
    private final File                    file;
    private final LogInterface            logger;
    private final TreeMap<String, String> entries = new TreeMap<String, String>();
    private TreeMap<String, String>       saved;

    public FileList(UpdateClient client, File file, LogInterface logger) throws IOException {
        this.client = client;
        this.file = file;
        this.logger = logger;
        if (file.isFile()) {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(client.getFileSystem().openFileInputStream(file), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    final int split = line.indexOf(' ', 2);
                    if (line.startsWith("A ") && split > 0) {
                        entries.put(line.substring(split + 1), line.substring(2, split));
                    } else if (line.startsWith("R ")) {
                        entries.remove(line.substring(2));
                    }
                    // anything else is a line cut short by a crash while appending
                }
            } finally {
                reader.close();
            }
        }
        saved = new TreeMap<String, String>(entries);
    }

    private static String toKey(String relPath) {
        return relPath.replace('\\', '/');
    }

    /**
     * NoSuchAlgorithmException stays declared for the install actions that catch it.
     */
    public synchronized void addFile(AbsoluteFile file) throws IOException, NoSuchAlgorithmException {
        String hash = FOLDER;
        if (!file.isDirectory()) {
            hash = Hash.getHash(client.getFileSystem().openFileInputStream(file), "SHA-256", -1, true);
        }
        final String path = toKey(file.getRelative());
        entries.put(path, hash);
        append("A " + hash + " " + path);
    }

    public synchronized void removeFile(String relPath) throws IOException {
        final String path = toKey(relPath);
        if (entries.remove(path) != null) {
            append("R " + path);
        }
    }

    public void removeFile(AbsoluteFile file) throws IOException {
        removeFile(file.getRelative());
    }

    private void append(String line) throws IOException {
        final FileOutputStream fos = client.getFileSystem().openFileOutputStream(file, true);
        try {
            fos.write((line + "\r\n").getBytes(UpdateClient.UTF8));
        } finally {
            fos.close();
        }
    }

    private void save() throws ExtIOException {
        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<String, String> entry : entries.entrySet()) {
            sb.append("A ").append(entry.getValue()).append(' ').append(entry.getKey()).append("\r\n");
        }
        client.getFileSystem().secureWrite(file, sb.toString().getBytes(UpdateClient.UTF8), true);
        saved = new TreeMap<String, String>(entries);
    }

    public synchronized void revert() throws ExtIOException {
        logger.info("Revert file list " + file);
        entries.clear();
        entries.putAll(saved);
        save();
    }

    public synchronized void close() throws ExtIOException {
        save();
    }
}
