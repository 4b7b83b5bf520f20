/*
 * An install action with ID "MODIFY" that holds two relative paths, a backup and a restore target,
 * and resolves both against the client with fromRelPath. revert undoes the change: it deletes
 * whatever sits at the restore path and moves the backup there. cleanup commits the change
 * instead: it deletes the backup and, when a FileList is given, removes each deleted file from the
 * list and adds the restore file. read and getParameters use the same order, backup first and then
 * restore, so an action written out as its parameters can be read back.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.updatesys.client.DefaultFileAccessHandler;
import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;

public class ReplaceExistingFileInstallAction extends InstallerAction {
    public static final String ID = "MODIFY";
    protected final String backup;
    protected final String restore;

    public ReplaceExistingFileInstallAction(String backup, String restore) {
        this.backup = backup;
        this.restore = restore;
    }

    /**
     * Consumes exactly two lines, backup then restore. readLine returns null at end of stream, and
     * that null is stored as is.
     */
    public static ReplaceExistingFileInstallAction read(BufferedReader br) throws IOException {
        return new ReplaceExistingFileInstallAction(br.readLine(), br.readLine());
    }

    public String getBackup() {
        return this.backup;
    }

    public String getRestore() {
        return this.restore;
    }

    @Override
    public List<File> getAffectedFiles(UpdateClient client) {
        ArrayList<File> ret = new ArrayList<File>();
        // The list always has two entries in the same order as the fields, even when both resolve
        // to the same file.
        ret.add(fromRelPath(client, this.getBackup()));
        ret.add(fromRelPath(client, this.getRestore()));
        return ret;
    }

    @Override
    public void revert(UpdateClient client) throws RevertException, InterruptedException {
        AbsoluteFile src = fromRelPath(client, this.getBackup());
        AbsoluteFile dst = fromRelPath(client, this.getRestore());
        logger.info("Revert|Backup:" + src + "|Destination:" + dst);
        // Checked before anything is deleted, so a missing backup leaves the current destination
        // file in place.
        if (!src.exists()) {
            throw new RevertException(UpdTrans.I().getErrorCouldNotRestoreFILEAbecauseFILEBdoesNotExist(dst, src));
        }
        try {
            // The old file is removed before the move. Any failure here, runtime exceptions
            // included, ends the revert before the backup is touched.
            if (dst.exists()) {
                delete(dst, client);
                logger.info("Deleted|Destination:" + dst);
            }
        } catch (ExtIOException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(dst));
        } catch (RuntimeException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(dst));
        }
        FileAccessHandler fileSystem = client.getFileSystem();
        try {
            // The destination's parent directories are created first so that the move has a
            // directory to land in.
            fileSystem.mkdirs(dst.getParentFile());
            fileSystem.moveFile(src, dst, false);
            logger.info("Reverted|" + dst);
        } catch (ExtIOException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dst));
        } catch (RuntimeException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dst));
        }
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String[] getParameters() {
        // Same order that read consumes, so the two values round-trip.
        return new String[]{this.getBackup(), this.getRestore()};
    }

    @Override
    public void cleanup(final UpdateClient client, final FileList fileList) throws CleanupException, InterruptedException {
        final AbsoluteFile toDelete = fromRelPath(client, this.getBackup());
        try {
            if (toDelete.exists()) {
                DeleteCallback callback;
                // Without a file list there is nothing to update, so delete gets a null callback.
                if (fileList == null) {
                    callback = null;
                } else {
                    callback = new DeleteCallback(){

                        @Override
                        public void onDeleted(File file) throws ExtIOException, InterruptedException {
                            try {
                                // Maps each deleted plain File back to an AbsoluteFile below the
                                // backup path so that the list entry can be found and removed.
                                AbsoluteFile child = toDelete.deriveFromChild(file);
                                fileList.removeFile(child);
                            } catch (ClosedByInterruptException e) {
                                throw DefaultFileAccessHandler.wrapClosedByInterruptException(e);
                            } catch (IOException e) {
                                throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
                            }
                        }
                    };
                }
                delete(toDelete, client, callback);
            }
        } catch (ExtIOException e) {
            throw new CleanupException(e);
        }
        // The list is updated only after the backup is gone, and a restore path that does not
        // exist is skipped without error.
        if (fileList != null) {
            try {
                AbsoluteFile newFile = fromRelPath(client, this.getRestore());
                if (newFile.exists()) {
                    fileList.addFile(newFile);
                }
            } catch (ClosedByInterruptException e) {
                throw DefaultFileAccessHandler.wrapClosedByInterruptException(e);
            } catch (IOException e) {
                throw new CleanupException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new CleanupException(e);
            } catch (RuntimeException e) {
                throw new CleanupException(e);
            }
        }
    }
}
