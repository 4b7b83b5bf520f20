/*
 * Holds the uid in memory, loaded once from its file at construction and rewritten only when the
 * server sends a different non-empty value; getUID never touches the file.
 */
package org.jalvirix.updatesys.client.iid;

import java.io.File;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.NonInterruptibleRunnableException;
import org.jalvirix.utils.StringUtils;

/**
 * Keeps the uid as plain text in the path builder's uid file.
 */
public class LegacyUIDprovider implements UIDProviderInterface {
    private final UpdateClient client;
    private final File         file;
    private volatile String    uid;

    public LegacyUIDprovider(final UpdateClient client) throws ExtIOException {
        this.client = client;
        this.file = client.getPathBuilder().getUIDFile(client);
        if (file.isFile()) {
            new NonInterruptibleRunnableException<ExtIOException>() {
                @Override
                protected void execute() throws ExtIOException, InterruptedException {
                    final String stored = client.getFileSystem().secureReadFileToString(file).trim();
                    // Whitespace is trimmed, and a blank file yields null, the same as no file.
                    uid = StringUtils.isEmpty(stored) ? null : stored;
                }
            }.startAndWait();
        }
    }

    @Override
    public void onServerSentAcceptedID(String uid) throws ExtIOException, InterruptedException {
        // Empty or unchanged values return without writing, so a repeated server answer costs no
        // disk write.
        if (StringUtils.isEmpty(uid) || uid.equals(this.uid)) {
            return;
        }
        client.getFileSystem().mkdirs(file.getParentFile());
        client.getFileSystem().secureWrite(file, uid.getBytes(UpdateClient.UTF8), true);
        // Set only after the write succeeded, so a failed write keeps the previous uid.
        this.uid = uid;
    }

    @Override
    public String getUID() {
        return uid;
    }
}
