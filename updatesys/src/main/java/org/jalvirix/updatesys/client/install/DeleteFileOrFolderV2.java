/*
 * Records one removal done by moving a file or folder to a backup path, so that the removal can be
 * undone or made final. The backup path and the original (restore) path are the only state. They
 * are returned by getParameters in that order, and read() consumes them from two lines in the same
 * order, so the inherited equals and hashCode compare actions by ID plus both paths. revert moves
 * the backup back over the original path. cleanup deletes the backup and, when a file list is
 * given, removes each deleted entry's original path from that list.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.updatesys.client.DefaultFileAccessHandler;
import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;

public class DeleteFileOrFolderV2 extends InstallerAction {

    /**
     * Identifier returned by getID; the inherited hashCode and equals combine it with the
     * parameters.
     */
    public static final String ID = "DELETE_V2";
    protected final String     restore;
    public String getBackup() {
        return backup;
    }

    public String getRestore() {
        return restore;
    }

    protected final String     backup;
    /**
     * Suffix of backup names, written as "<path>.<n>.updRemoved"; cleanup's path rewrite depends
     * on that exact shape.
     */
    public static final String UPD_REMOVED = ".updRemoved";

    public DeleteFileOrFolderV2(String backup, String restore) {
        this.backup = backup;
        this.restore = restore;
    }

    @Override
    public List<File> getAffectedFiles(UpdateClient client) {
        // Backup first, then the restore target, both resolved against the client's install root.
        List<File> ret = new ArrayList<File>();
        ret.add(fromRelPath(client, getBackup()));
        ret.add(fromRelPath(client, getRestore()));
        return ret;
    }

    @Override
    public void revert(UpdateClient client) throws RevertException, InterruptedException {
        final AbsoluteFile src = fromRelPath(client, getBackup());
        final AbsoluteFile dst = fromRelPath(client, getRestore());
        logger.info("Revert|Backup:" + src + "|Destination:" + dst);
        // Checked before the destination is touched, so a missing backup never leaves the original
        // path emptied with nothing to put back.
        if (!src.exists()) {
            throw new RevertException(UpdTrans.I().getErrorCouldNotRestoreFILEAbecauseFILEBdoesNotExist(dst, src));
        }
        try {
            if (dst.exists()) {

                // Whatever now sits at the original path is removed first so the backup can be
                // moved into its place.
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
            // The parent folder may itself have been moved away, so it is recreated before the
            // move.
            fileSystem.mkdirs(dst.getParentFile());

            fileSystem.moveFile(src, dst, false);
            logger.info("Reverted|" + dst);
            return;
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
        return new String[] { getBackup(), getRestore() };
    }

    @Override
    public void cleanup(UpdateClient client, final FileList fileList) throws CleanupException, InterruptedException {

        final AbsoluteFile toDelete = fromRelPath(client, getBackup());
        try {
            if (toDelete.exists()) {
                DeleteCallback callback;
               
                // With no list, the callback is null and the backup is deleted without reporting
                // single files.
                if (fileList == null) {
                    // no updatelist exists yet.
                    callback = null;
                } else {
                    callback = new DeleteCallback() {

                        @Override
                        public void onDeleted(File file) throws ExtIOException, InterruptedException {
                            try {
                                // Maps a deleted entry back to its original relative path by
                                // cutting ".<digits>.updRemoved", e.g.
                                // "plugins.0.updRemoved/x.jar" becomes "plugins/x.jar".
                                String relPath = toDelete.deriveFromChild(file).getRelative().replaceAll("(\\.\\d+)" + Pattern.quote(UPD_REMOVED), "");
                                fileList.removeFile(relPath);
                            } catch (ClosedByInterruptException e1) {
                                // Caught before IOException because ClosedByInterruptException is
                                // a subclass, so an interrupt is not reported as a plain local I/O
                                // failure.
                                throw DefaultFileAccessHandler.wrapClosedByInterruptException(e1);
                            } catch (IOException e) {
                                throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
                            }
                        }

                    };
                }
                delete(toDelete, client, callback);

            }
        } catch (ExtIOException e1) {
            throw new CleanupException(e1);
        } catch (RuntimeException e1) {
            throw new CleanupException(e1);
        }
    }

    /**
     * The backup line comes first and the restore line second, matching getParameters.
     */
    public static DeleteFileOrFolderV2 read(BufferedReader reader) throws IOException {
        return new DeleteFileOrFolderV2(reader.readLine(), reader.readLine());
    }

}
