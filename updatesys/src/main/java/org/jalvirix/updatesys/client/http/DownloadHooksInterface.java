package org.jalvirix.updatesys.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File access of a download, so the caller can route it through its own file system layer, and
 * notification around hashing an existing partial file before resuming it.
 */
public interface DownloadHooksInterface {
    void onBeforePreHashing(File file);

    /**
     * throwable is null when the partial file was hashed successfully.
     */
    void onAfterPreHashing(long preHashTime, File preHashFile, Throwable throwable);

    FileInputStream openInputStream(File file) throws IOException, InterruptedException;

    FileOutputStream openOutputStream(File file, boolean append) throws IOException, InterruptedException;

    boolean deleteFileIfExists(File file) throws IOException;
}
