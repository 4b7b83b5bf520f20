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

/**
 * Restores a jar from "backup" on revert. It also removes the "restore.updJarDiff" file that is
 * present after a merge.
 */
public class MergeJarFilesAction extends InstallerAction {

    public static final String ID = "JARMERGE";
    protected final String     backup;
    protected final String     restore;

    public MergeJarFilesAction(String backup, String restore) {
        this.backup = backup;
        this.restore = restore;
    }

    public static MergeJarFilesAction read(BufferedReader reader) throws IOException {
        return new MergeJarFilesAction(reader.readLine(), reader.readLine());
    }

    public String getBackup() {
        return backup;
    }

    protected String getDiff() {
        // Derived from the restore path rather than persisted; for example, "lib/a.jar" gives
        // "lib/a.jar.updJarDiff".
        return restore + ".updJarDiff";
    }

    public String getRestore() {
        return restore;
    }

    @Override
    public List<File> getAffectedFiles(UpdateClient client) {
        List<File> ret = new ArrayList<File>();

        ret.add(fromRelPath(client, getRestore()));
        ret.add(fromRelPath(client, getDiff()));
        ret.add(fromRelPath(client, getBackup()));
        return ret;
    }

    @Override
    public void revert(UpdateClient client) throws RevertException, InterruptedException {
        final AbsoluteFile src = fromRelPath(client, getBackup());
        // The diffile only exists, if the jars were successfully merged. no
        // revert step was performed yet.
        final AbsoluteFile diff = fromRelPath(client, getDiff());

        final AbsoluteFile dst = fromRelPath(client, getRestore());
        logger.info("Revert|Backup:" + src + "|Destination:" + dst);
        FileAccessHandler fileSystem = client.getFileSystem();
        try {
            // A failure to delete the diff is only logged; the revert still restores the backup.
            delete(diff, client);
        } catch (ExtIOException e1) {
            // If we skip this error, nothing changes, as long as we cleanup the
            // proper files anyway.
            // But if we revert manually, we can still copy the backuped file
            // over the new one. worst case, we restore the same file.
            // if we throw an exception we will stop the process if no client
            // wins.
            logger.log(new Exception("Swallow", e1));
        }

        // A missing backup with an existing destination counts as reverted. Only when both are
        // missing does revert fail.
        if (!src.exists()) {
            if (!dst.exists()) {
                // neither the backup nor the destination exists, nothing can be restored
                throw new RevertException(UpdTrans.I().getErrorCouldNotRestoreFILEAbecauseFILEBdoesNotExist(dst, src));
            }
            logger.info("Reverted?|" + dst);
        } else {
            try {
                if (dst.exists()) {
                    delete(dst, client);
                    logger.info("Deleted|Destination:" + dst);
                }
            } catch (ExtIOException e) {
                throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(dst));
            } catch (RuntimeException e) {
                throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(dst));
            }
            try {
                fileSystem.mkdirs(dst.getParentFile());
                fileSystem.moveFile(src, dst, false);
                logger.info("Reverted|" + dst);
            } catch (ExtIOException e) {
                throw new RevertException(e, UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dst));
            } catch (RuntimeException e) {
                throw new RevertException(e, UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dst));
            }
        }

    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String[] getParameters() {
        return new String[] { getBackup(), getRestore() };
    }

    @Override
    public void cleanup(UpdateClient client, FileList fileList) throws CleanupException, InterruptedException {
        // Cleanup deletes only the backup; the diff file is not touched here.
        final File toDelete = fromRelPath(client, getBackup());
        try {
            client.getFileSystem().deleteFileIfExists(toDelete);
        } catch (ExtIOException e) {
            throw new CleanupException("Could not cleanup backup files: " + toDelete, e);

        }

        // Files are only added, never removed, because a jar merge replaces the restore path and
        // never deletes it.
        if (fileList == null) {
            // no updatelist exists yet.
        } else {
            // We do not remove any files from the filelist, even if we remove
            // them.
            // We do not even need to care about DIFF lists, since the diff lists
            // will never remove files, it will only copy files over existing
            // published files.
            try {
                final AbsoluteFile file = fromRelPath(client, getRestore());

                if (file.exists()) {

                    fileList.addFile(file);
                }
            } catch (ClosedByInterruptException e1) {
                throw DefaultFileAccessHandler.wrapClosedByInterruptException(e1);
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
