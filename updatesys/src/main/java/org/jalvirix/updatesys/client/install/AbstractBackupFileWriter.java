package org.jalvirix.updatesys.client.install;

import java.io.Closeable;
import java.io.IOException;

/**
 * Records InstallerActions in a revert list before the changes they describe are made.
 */
public abstract class AbstractBackupFileWriter implements Closeable {

    /**
     * Returns false, writing nothing, if an equal action was already written by this writer.
     */
    public abstract boolean write(InstallerAction action) throws IOException;

    @Override
    public abstract void close() throws IOException;
}
