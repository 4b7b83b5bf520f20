package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.install.AbstractBackupFileWriter;
import org.jalvirix.updatesys.client.install.BackupFileWriterImpl;
import org.jalvirix.updatesys.client.install.DeleteFileOrFolderV2;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.transport.exchange.BooleanTristate;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.os.CrossSystem;

/**
 * Applies server options to installed paths. Entries that do not fit this system or parentID
 * filter are moved aside to a numbered ".updRemoved" name rather than deleted. Each move is
 * recorded as a DeleteFileOrFolderV2 step so a revert can move it back.
 */
public abstract class AbstractExtensionManager implements ExtensionManagerInterface {
    /**
     * normalizes a String to lowercase
     *
     * @param s
     * @return
     */
    private final String toLowerCase(String s) {

        if (s == null) {

            return null;
        }
        // Locale.ENGLISH keeps the result independent of the default locale, so e.g. a Turkish
        // locale cannot change how "I" lowercases. A null input gives null, so keepFile can
        // receive null.
        return s.toLowerCase(Locale.ENGLISH);
    }

    public UpdateClient getUpdateClient() {
        return updateClient;
    }

  

    public AbstractExtensionManager(UpdateClient updateClient) {
        this(updateClient, null);
    }

    /**
     * The logger may be null; getLogger then falls back to the client's logger or the default one.
     */
    public AbstractExtensionManager(UpdateClient updateClient, LogInterface logger) {
        this.updateClient = updateClient;
        this.logger = logger;
    }

    protected final LogInterface logger;
    protected final UpdateClient updateClient;

    /**
     * Remove a file or folder, if parentID does not match the filter If it is
     * a folder, installServerOptionUpdate() is triggered on the subfiles
     * 
     * @throws IOException
     * @throws InstallException
     * @throws InterruptedException
     * @throws ExtIOException
     * 
     */
    protected void uninstallFileOrFolder(CompiledServerOptions cso, AbstractBackupFileWriter backupFileWriter, String path, AbsoluteFile file) throws IOException, InstallException, ExtIOException, InterruptedException {
            // This check runs before recursing, so when a directory may not be deleted, its
            // children are left untouched as well.
            if (!getUpdateClient().isAllowedToDelete(file.getRelative(), path)) {
                // Delete in general disabled.
                getLogger().info("Skip Deletion:" + file);
                return;

            }
            // file ist not needed to update.
            // this path is not supported(Folder for other os, or other variant)
            // and here could exist a file created by update

            if (file.isDirectory()) {
                // Children are processed against their own server options first, so they may be
                // moved to their own removed names before the directory itself is moved. Entries
                // already ending in UPD_REMOVED are skipped so earlier removals are not handled
                // again.
                for (AbsoluteFile f : file.listFiles()) {
                    // name filter here is important, because we call
                    // installServerOptionUpdate for all files below
                    // but we only process aso for directories.
                    if (!f.getName().endsWith(DeleteFileOrFolderV2.UPD_REMOVED)) {
                        installServerOptionUpdate(cso, backupFileWriter, f.getRelative());
                    }
                }
            }

            AbsoluteFile removed;
            getLogger().info("Remove " + file);
            // Picks the first free numbered name so an earlier removal is never overwritten. For
            // example, "lib/a.jar" becomes "lib/a.jar.0.updRemoved", or "lib/a.jar.1.updRemoved"
            // if index 0 already exists.
            int i = 0;
            removed = getUpdateClient().convertRelPath(path + "." + (i++) + DeleteFileOrFolderV2.UPD_REMOVED);
            while (removed.exists()) {
                removed = getUpdateClient().convertRelPath(path + "." + (i++) + DeleteFileOrFolderV2.UPD_REMOVED);
            }
            // The revert step is written before the move, so a failure after the move still leaves
            // a record. With a null writer the move happens without any revert record.
            if (backupFileWriter != null) {
                backupFileWriter.write(new DeleteFileOrFolderV2(removed.getRelative(), path));
            }
            this.getUpdateClient().getFileSystem().moveFile(file, removed,false);
    }

    /**
     * Updates the files in Set according to the serveroption
     * 
     * @param cso
     * @param backup
     * @param path
     * @throws IOException
     * @throws InstallException
     * @throws InterruptedException
     */
    private void installServerOptionUpdate(CompiledServerOptions cso, AbstractBackupFileWriter backup, String path) throws IOException, InstallException, InterruptedException {
        // onPostServerOptionInstall runs in the finally block, so every pre call is paired with a
        // post call, including on early return or exception.
        getUpdateClient().onPreServerOptionInstall(path, cso);
        try {
            final ServerOptions so = cso.getServerOption(path);
            // Paths without a server option are always kept.
            if (so == null) {
                // The file is not part of the serveroptions, keep it.
                return;

            }

            final AbsoluteFile file = getUpdateClient().convertRelPath(path);
            // Uses a case-sensitive existence check; subclasses may override it.
            if (!doesAffectedFileExist(file, so)) {
                // no file or folder is found, so we do not modify the files
                // located here.
                return;
            }
            if (!keepFileAccordingToServerOption(so)) {
                uninstallFileOrFolder(cso, backup, path, file);
            }

        } finally {
            getUpdateClient().onPostServerOptionInstall(path, cso);
        }
      
        // If we can not find a file or folder, which is incompatible to
        // install, we do not need to do anything.
        // since we do not write it down on step_backupremovals
    }

    protected boolean doesAffectedFileExist(AbsoluteFile file, ServerOptions so) {

        return CrossSystem.caseSensitiveFileExists(file);
      
    }

    /**
     * Returns true, if we should keep the file According to the provided
     * ServerOptions. False otherweise
     * 
     * 
     * @param so
     * @return
     */
    public boolean keepFileAccordingToServerOption(ServerOptions so) {
        // Only BooleanTristate.FALSE excludes a system; any other value does not. The arch is
        // compared case-insensitively with the name of the ARCH family.
        final boolean is64BitJvm = Application.is64BitJvm();
        final boolean is64BitOS = CrossSystem.is64BitOperatingSystem();
        final String arch = so.getArch();

        // *******************************************************************************************************
        // 1. Check if the file/folder is incompatible to this system and
        // installation
        if ((so.getJvm32Bit() == BooleanTristate.FALSE) && !is64BitJvm) {
            return false;
        }
        if ((so.getJvm64Bit() == BooleanTristate.FALSE) && is64BitJvm) {
            return false;
        }
        if ((so.getLinux() == BooleanTristate.FALSE) && CrossSystem.isLinux()) {

            return false;
        }
        if ((so.getWindows() == BooleanTristate.FALSE) && CrossSystem.isWindows()) {
            return false;

        }
        if ((so.getMac() == BooleanTristate.FALSE) && CrossSystem.isMac()) {
            return false;

        }

        if ((so.getBsd() == BooleanTristate.FALSE) && CrossSystem.isBSD()) {
            return false;

        }
        if ((so.getOs32Bit() == BooleanTristate.FALSE) && !is64BitOS) {
            return false;

        }
        if ((so.getOs64Bit() == BooleanTristate.FALSE) && is64BitOS) {
            return false;

        }
        if ((arch != null) && !arch.equalsIgnoreCase(CrossSystem.getARCHFamily().name())) {
            return false;
        }

        // *******************************************************************************************************
        // 2. compare parentIDs.
        // If no restrictions are made, keep.
        if (so.getParentIDList() != null) {
            // special parent ids restrictions. Install only, if one of the
            // parentIDs matches
            for (String s : so.getParentIDList()) {
                // IDs are lowercased, so keepFile only sees lowercase strings, or null.
                s = toLowerCase(s);
                if (keepFile(s)) { return true; }
            }
            // None of the IDs matches.
            return false;
        }

        // No incompatibility detected, so keep it
        return true;
    }

    /**
     * Returns true, if we need to keep the file.
     * 
     * @param lowerCase
     */
    protected abstract boolean keepFile(String lowerCase);

    /**
     * 
     * @param serverOptionsManager
     * @param backupFile
     * @throws InstallException
     */
    @Override
    public void runInstallation(ServerOptionsManager serverOptionsManager, File backupFile) throws InstallException {

   
            AbstractBackupFileWriter backup = null;
          
            // Options are compiled and logged before the backup writer is opened.
            final CompiledServerOptions cso = serverOptionsManager.compile();
            getLogger().info(cso.toString());
            getLogger().info("New Entries: \r\n" + serverOptionsManager.getNewEntries());
            getLogger().info("Removed Entries: \r\n" + serverOptionsManager.getRemovedEntries());

            try {
                backup = new BackupFileWriterImpl(getUpdateClient(), backupFile, true);
                getLogger().info(cso.toString());
                // We have to roll back only newly installed files!
                // The installation of these files does not replace any existing
                // local files.
                // All files that are not included in newEntries do not get any
                // data from this update, so we do not need to revert anything
                // anyway. they will stay the same
                for (Map.Entry<String, String> e : serverOptionsManager.getNewEntries().entrySet()) {

                    // New entries are processed before removed entries. Every moved file is
                    // written to the same backup writer.
                    installServerOptionUpdate(cso, backup, e.getKey());
                }

                // If files are moved, self unzipping archives usually make
                // sense.
                // We can not move an extracted folder etc. Same goes for
                // removed ones.
                // Newly installed and removed serveroptions may or may not
                // exist already.
                // if we *only remove* the new ones on revert, we could destroy
                // existing files.
                // of we keep it, garbage could be left on the system.
                //
                // possible solutions:
                // a) create backup of all removed entries as well.
                // b) replace the else(do nothing) to the opposite of
                // keepFileAccordingToServerOption
                // aka: remove new entries on local system which are not
                // installed.
                // Although this is not logical, it provides a minimum
                // functionality for recovery. (Might
                // be useful for beta/stable channel changes)
                for (Map.Entry<String, String> e : serverOptionsManager.getRemovedEntries().entrySet()) {
                    installServerOptionUpdate(cso, backup, e.getKey());
                }

              

            } catch (Exception e) {
                // Any failure, including from the writer constructor, surfaces as an
                // InstallException.
                throw InstallException.wrap(getUpdateClient(), e);
            } finally {
                // Close failures are ignored so they cannot replace the exception being thrown. If
                // the writer was never created, the failing close is swallowed here too.
                try {
                    backup.close();
                } catch (Throwable e) {
                }
              
            }

        

    }

    /**
     * @return the logger
     */
    public LogInterface getLogger() {
        // Fallback order: own logger, then the client's logger, then the LogV3 default.
        if (this.logger != null) {
            return this.logger;
        }
        if (this.updateClient != null) {
            return this.updateClient.getLogger();
        }
        return LogV3.I().getDefaultLogger();
    }

}
