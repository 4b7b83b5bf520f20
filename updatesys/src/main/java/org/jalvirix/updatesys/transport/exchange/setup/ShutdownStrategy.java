/*
 * Holds the settings for shutting a process down: two boolean permissions and an Execute. Each can
 * be set with a setter or a fluent method that returns this. Both flags are false and execute is
 * null until set.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.storage.Storable;
import org.jalvirix.updatesys.transport.exchange.dialog.Execute;

public class ShutdownStrategy implements Storable {
    private boolean connectMayKillProcess;
    private Execute execute;
    private boolean userCanKillProcess;

    /**
     * Delegates to the setter and returns this, so several settings can be chained in one
     * expression.
     */
    public ShutdownStrategy connectMayKillProcess(boolean connectMayKillProcess) {
        this.setConnectMayKillProcess(connectMayKillProcess);
        return this;
    }

    public ShutdownStrategy execute(Execute execute) {
        this.setExecute(execute);
        return this;
    }

    public Execute getExecute() {
        return execute;
    }

    public boolean isConnectMayKillProcess() {
        return connectMayKillProcess;
    }

    public boolean isUserCanKillProcess() {
        return userCanKillProcess;
    }

    public void setConnectMayKillProcess(boolean connectMayKillProcess) {
        this.connectMayKillProcess = connectMayKillProcess;
    }

    public void setExecute(Execute execute) {
        this.execute = execute;
    }

    public void setUserCanKillProcess(boolean userCanKillProcess) {
        this.userCanKillProcess = userCanKillProcess;
    }

    public ShutdownStrategy userCanKillProcess(boolean userCanKillProcess) {
        this.setUserCanKillProcess(userCanKillProcess);
        return this;
    }
}
