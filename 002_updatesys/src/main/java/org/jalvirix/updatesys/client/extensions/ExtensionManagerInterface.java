package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.io.IOException;

import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;

public interface ExtensionManagerInterface {
    /**
     * Applies the compiled server options to the paths this update touched. Every move is
     * appended to the backup list in backupFile, so it can be reverted.
     */
    void runInstallation(ServerOptionsManager serverOptionsManager, File backupFile) throws InstallException;

    /**
     * Called after a successful installation: the requested extension changes are now installed.
     */
    void setRequestsDone() throws IOException, InterruptedException;
}
