package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.io.IOException;
import java.util.List;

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

    /**
     * Installed extensions, sent with a package request ("eid").
     */
    List<String> getInstalled();

    /**
     * Extensions requested for installation ("eip").
     */
    List<String> getRequestedInstalls();

    /**
     * Extensions requested for removal ("eir").
     */
    List<String> getRequestedUninstalls();
}
