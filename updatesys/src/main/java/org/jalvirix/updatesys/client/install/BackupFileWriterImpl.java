package org.jalvirix.updatesys.client.install;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashSet;

import org.jalvirix.updatesys.client.UpdateClient;

/**
 * Writes the revert list in the format BackupFileReader reads: per action its getID() line, then
 * one line per getParameters() entry, UTF-8 with "\r\n".
 */
public class BackupFileWriterImpl extends AbstractBackupFileWriter {
    private final Writer                   writer;
    private final HashSet<InstallerAction> written = new HashSet<InstallerAction>();

    /**
     * The file is created, and truncated unless append is set.
     */
    public BackupFileWriterImpl(UpdateClient client, File file, boolean append) throws IOException {
        writer = new OutputStreamWriter(client.getFileSystem().openFileOutputStream(file, append), UpdateClient.UTF8);
    }

    @Override
    public synchronized boolean write(InstallerAction action) throws IOException {
        if (!written.add(action)) {
            return false;
        }
        final StringBuilder sb = new StringBuilder(action.getID()).append("\r\n");
        for (final String parameter : action.getParameters()) {
            sb.append(parameter).append("\r\n");
        }
        writer.write(sb.toString());
        // The record must be in the file before the change it describes is made.
        writer.flush();
        return true;
    }

    @Override
    public synchronized void close() throws IOException {
        writer.close();
    }
}
