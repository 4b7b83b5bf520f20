package org.jalvirix.updatesys.client.install;

import java.io.File;

import org.jalvirix.utils.ExtIOException;

/**
 * Told of every file and folder a recursive delete removes.
 */
public interface DeleteCallback {
    void onDeleted(File file) throws ExtIOException, InterruptedException;
}
