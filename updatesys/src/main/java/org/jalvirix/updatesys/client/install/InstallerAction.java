package org.jalvirix.updatesys.client.install;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.logging2.ConsoleLogImpl;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * One update consists of multiple installer steps.
 * 
 * The most important functions:
 * 
 * 1. Revert(): Undo all changes to the filesystem 2. Cleanup(): delete all
 * backuped files
 * 
 * 
 * 
 * 
 */
public abstract class InstallerAction {

    
    /**
     * One shared console logger is used by every action until setLogger replaces it.
     */
    private static final LogInterface DEFAULT_LOGGER=new ConsoleLogImpl();
    protected LogInterface logger;
     
    
    
    public void setLogger(LogInterface logger) {
        this.logger = logger;
    }



    public InstallerAction() {
        logger=DEFAULT_LOGGER;
    }

    @Override
    public int hashCode() {
        // Identity is the ID plus all parameters joined with "\r\n". Actions of different classes
        // with the same ID and parameters therefore hash and compare alike.
        StringBuilder sb = new StringBuilder();
        sb.append(getID());
        for (String s : getParameters()) {
            sb.append("\r\n");
            sb.append(s);
        }
        return sb.toString().hashCode();
    }

    protected AbsoluteFile fromRelPath(UpdateClient updateSystem, String relPath) {
        return updateSystem.convertRelPath(relPath);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when ID and parameters are equal.
        if (obj instanceof InstallerAction) { return Objects.equals(getID(), ((InstallerAction) obj).getID()) && Arrays.equals(getParameters(), ((InstallerAction) obj).getParameters()); }
        return false;
    }

    protected void delete(AbsoluteFile toDelete, UpdateClient client) throws ExtIOException, InterruptedException {
        delete(toDelete, client, null);
    }

    protected void delete(AbsoluteFile toDelete, UpdateClient client, DeleteCallback callback) throws ExtIOException, InterruptedException {
        client.deleteFileOrFolderRecursive(toDelete, callback, true);
    }

    /**
     * Revert all changes to the filesystem.
     * 
     * @throws InterruptedException
     */
    public abstract void revert(UpdateClient client) throws RevertException, InterruptedException;

    public abstract String getID();

    public abstract String[] getParameters();

    /**
     * Cleanup all backups and fill the given updatelist
     * 
     * @throws InterruptedException
     */
    public abstract void cleanup(UpdateClient client, FileList fileList) throws CleanupException, InterruptedException;

    /**
     * By default an action has no unique ID.
     */
    public String createUniqueID() {
        return null;
    }

    /**
     * A retry simply repeats cleanup with the same arguments.
     */
    public void retryFailedcleanup(UpdateClient client, FileList filelist) throws CleanupException, InterruptedException {
        cleanup(client, filelist);
    }

    /**
     * Returns a list of all affected files.
     * 
     * @param client
     * @return
     */
    public abstract List<File> getAffectedFiles(UpdateClient client);
}
