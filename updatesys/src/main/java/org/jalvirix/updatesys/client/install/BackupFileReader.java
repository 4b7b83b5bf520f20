package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.jalvirix.updatesys.client.UpdateClient;

/**
 * Reads a revert list written by BackupFileWriterImpl, each record through its action's static
 * read(BufferedReader). The actions come back last written first, the order revert() needs: a
 * folder moved aside after its children is moved back before them, a file is deleted before the
 * new folder it lies in, and a file replaced twice gets its oldest backup back last.
 */
public class BackupFileReader {
    private final ArrayList<InstallerAction> actions = new ArrayList<InstallerAction>();
    private final int                        count;

    public BackupFileReader(UpdateClient client, File file) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(client.getFileSystem().openFileInputStream(file), UpdateClient.UTF8));
        try {
            String id;
            while ((id = reader.readLine()) != null) {
                actions.add(read(id, reader));
            }
        } finally {
            reader.close();
        }
        count = actions.size();
    }

    private static InstallerAction read(String id, BufferedReader reader) throws IOException {
        if (NewFileInstallAction.ID.equals(id)) {
            return NewFileInstallAction.read(reader);
        } else if (ReplaceExistingFileInstallAction.ID.equals(id)) {
            return ReplaceExistingFileInstallAction.read(reader);
        } else if (MergeJarFilesAction.ID.equals(id)) {
            return MergeJarFilesAction.read(reader);
        } else if (DeleteFileOrFolderV2.ID.equals(id)) {
            return DeleteFileOrFolderV2.read(reader);
        }
        throw new IOException("Unknown revert list entry: " + id);
    }

    /**
     * Returns null when all actions were read.
     */
    public InstallerAction read() {
        return actions.isEmpty() ? null : actions.remove(actions.size() - 1);
    }

    /**
     * The share of actions read so far, 0 to 1.
     */
    public double getProgress() {
        return count == 0 ? 1 : (count - actions.size()) / (double) count;
    }

    /**
     * The file was read and closed in the constructor; this drops the actions not yet read.
     */
    public void close() {
        actions.clear();
    }
}
