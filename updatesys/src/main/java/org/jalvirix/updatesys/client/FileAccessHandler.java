package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jalvirix.utils.ExtIOException;

/**
 * All file system access of the client and its install actions goes through this, so it can be
 * replaced per JVM and OS.
 */
public interface FileAccessHandler {

    /**
     * Deletes a single file or an empty folder. Returns false if nothing existed, and throws if
     * it exists but could not be deleted.
     */
    boolean deleteFileIfExists(File file) throws ExtIOException, InterruptedException;

    /**
     * Creates the folder and its missing parents. An existing folder is fine.
     */
    void mkdirs(File dir) throws ExtIOException, InterruptedException;

    /**
     * Moves or renames src to dst. An existing dst is replaced only if overwrite is true.
     */
    void moveFile(File src, File dst, boolean overwrite) throws ExtIOException, InterruptedException;

    FileInputStream openFileInputStream(File file) throws IOException;

    FileOutputStream openFileOutputStream(File file, boolean append) throws IOException;

    /**
     * Reads a whole small file as UTF-8.
     */
    String secureReadFileToString(File file) throws ExtIOException, InterruptedException;

    /**
     * Replaces the file as a whole: the data goes to a temporary sibling first, which then takes
     * the file's place, so readers never see a half written file. With sync the data is forced to
     * disk before that.
     */
    void secureWrite(File file, byte[] data, boolean sync) throws ExtIOException;

    /**
     * Returns the root of the volume the file is on, or null if it cannot be told.
     */
    File guessRoot(File file) throws ExtIOException;

    /**
     * Usable bytes on the volume of path; the path itself need not exist yet. Negative means
     * unknown.
     */
    long getUsableSpace(File path) throws ExtIOException;

    /**
     * Creates newLink as a hard link to existing. Throws if the handler or file system cannot.
     */
    void createHardlink(File existing, File newLink) throws IOException;
}
