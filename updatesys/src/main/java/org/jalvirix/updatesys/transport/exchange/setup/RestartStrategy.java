/*
 * Holds the settings for restarting a process: a command array, a Condition, an Execute, a working
 * directory and a useOldCmd flag. Each field has a getter, a setter and a fluent variant that
 * returns this for chaining. Reference fields stay null and useOldCmd stays false until they are
 * set.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.moncompare.Condition;
import org.jalvirix.storage.Storable;
import org.jalvirix.updatesys.transport.exchange.dialog.Execute;

public class RestartStrategy implements Storable {
    private String[] cmd;
    private Condition condition;
    private Execute execute;
    private String runInDir;
    private boolean useOldCmd;

    public String[] getCmd() {
        return cmd;
    }

    public Condition getCondition() {
        return condition;
    }

    public Execute getExecute() {
        return execute;
    }

    public String getRunInDir() {
        return runInDir;
    }

    public boolean isUseOldCmd() {
        return useOldCmd;
    }

    /**
     * Fluent calls go through the setters, so both ways of setting a field behave the same.
     */
    public RestartStrategy cmd(String[] cmd) {
        this.setCmd(cmd);
        return this;
    }

    /**
     * The caller's array itself is stored, not a copy, so later changes to that array show through
     * getCmd.
     */
    public void setCmd(String[] cmd) {
        this.cmd = cmd;
    }

    public RestartStrategy condition(Condition condition) {
        this.setCondition(condition);
        return this;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public RestartStrategy execute(Execute execute) {
        this.setExecute(execute);
        return this;
    }

    public void setExecute(Execute execute) {
        this.execute = execute;
    }

    public RestartStrategy runInDir(String runInDir) {
        this.setRunInDir(runInDir);
        return this;
    }

    public void setRunInDir(String runInDir) {
        this.runInDir = runInDir;
    }

    public RestartStrategy useOldCmd(boolean useOldCmd) {
        this.setUseOldCmd(useOldCmd);
        return this;
    }

    public void setUseOldCmd(boolean useOldCmd) {
        this.useOldCmd = useOldCmd;
    }
}
