/*
 * Checks the revert-list round trip. BackupFileWriterImpl writes installer actions one record at a
 * time and skips an action equal to one already written. BackupFileReader returns them newest
 * first, then reports progress 1.0 and null. The append flag decides whether a new writer keeps or
 * truncates the existing records.
 */
package org.jalvirix.updatesys.client.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.jalvirix.updatesys.client.TestClient;
import org.jalvirix.updatesys.client.UpdateClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BackupFileTest {
    @TempDir
    File tmp;

    @Test
    public void writtenActionsAreReadBackLastFirst() throws Exception {
        final UpdateClient client = TestClient.create(tmp, null);
        // One action of each kind, including a path behind the .%repoconfig key; the order matters
        // because the reader gives them back reversed.
        final List<InstallerAction> actions = Arrays.<InstallerAction> asList(new NewFileInstallAction("lib"), new NewFileInstallAction("lib/a.jar"), new ReplaceExistingFileInstallAction("b.txt.updRevertBackup1", "b.txt"), new MergeJarFilesAction("c.jar.updRevertBackup1", "c.jar"), new DeleteFileOrFolderV2(".%repoconfig/d.0.updRemoved", ".%repoconfig/d"));
        final File file = new File(tmp, "revertlistV2.txt");
        final BackupFileWriterImpl writer = new BackupFileWriterImpl(client, file, false);
        for (final InstallerAction action : actions) {
            // write returns true when it adds the record.
            assertTrue(writer.write(action));
        }
        // an equal action is not written twice
        assertFalse(writer.write(new NewFileInstallAction("lib/a.jar")));
        writer.close();

        final BackupFileReader reader = new BackupFileReader(client, file);
        // Reading from the last index down matches newest-first: the first read yields the
        // DeleteFileOrFolderV2 action.
        for (int i = actions.size() - 1; i >= 0; i--) {
            final InstallerAction read = reader.read();
            assertSame(actions.get(i).getClass(), read.getClass());
            assertEquals(actions.get(i), read);
            assertEquals(Arrays.asList(actions.get(i).getParameters()), Arrays.asList(read.getParameters()));
        }
        assertEquals(1.0, reader.getProgress());
        assertNull(reader.read());
        reader.close();

        // appending keeps the earlier records, a new list starts empty
        final BackupFileWriterImpl appender = new BackupFileWriterImpl(client, file, true);
        appender.write(new NewFileInstallAction("e.txt"));
        appender.close();
        // After the append, the newest record, e.txt, is the first one read.
        assertEquals(new NewFileInstallAction("e.txt"), new BackupFileReader(client, file).read());
        // A non-appending writer that is closed at once leaves an empty list.
        new BackupFileWriterImpl(client, file, false).close();
        assertNull(new BackupFileReader(client, file).read());
    }
}
