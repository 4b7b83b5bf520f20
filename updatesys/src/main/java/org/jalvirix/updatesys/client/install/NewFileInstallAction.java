/*
 * Records a file that the update created where none was expected to remain, identified only by its
 * relative path. revert deletes that file, and cleanup keeps it by adding it to the file list when
 * it exists. The single path is the only parameter, so read() takes one line, and the inherited
 * equals and hashCode compare the "NEW" ID plus that path.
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
import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;

public class NewFileInstallAction extends InstallerAction {

    public static final String ID = "NEW";
    protected final String     file;

    /**
     * Only the relative path is kept; it is resolved against the client again on each revert or
     * cleanup.
     */
    public NewFileInstallAction(AbsoluteFile file) {
        this(file.getRelative());
    }

    public NewFileInstallAction(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    public static InstallerAction read(BufferedReader reader) throws IOException {
        return new NewFileInstallAction(reader.readLine());

    }

    @Override
    public List<File> getAffectedFiles(UpdateClient client) {
        List<File> ret = new ArrayList<File>();

        ret.add(fromRelPath(client, getFile()));

        return ret;
    }

    @Override
    public void revert(UpdateClient client) throws RevertException, InterruptedException {
        final AbsoluteFile toDelete = fromRelPath(client, getFile());

        logger.info("Revert|" + toDelete);
        try {
            // A file that is already gone counts as reverted, so the "Reverted" line is logged in
            // both cases.
            if (toDelete.exists()) {

                delete(toDelete, client);
                logger.info("Deleted|" + toDelete);
            }

            logger.info("Reverted|" + toDelete);
        } catch (ExtIOException e) {
            // Delete failures and runtime errors both become a RevertException carrying the
            // localized "could not delete" message for this file.
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(toDelete));
        } catch (RuntimeException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(toDelete));
        }
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String[] getParameters() {
        return new String[] { getFile() };
    }

    @Override
    public void cleanup(UpdateClient client, FileList fileList) throws CleanupException, InterruptedException {

        // Without a list there is nothing to record, and nothing is deleted on cleanup either, so
        // the file stays.
        if (fileList == null) {
            // no updatelist exists yet.
        } else {
            try {
                final AbsoluteFile file = fromRelPath(client, getFile());
                // Only a file that still exists is added; a missing one is skipped without error.
                if (file.exists()) {
                    fileList.addFile(file);
                }
            } catch (ClosedByInterruptException e) {
                // Caught ahead of IOException because ClosedByInterruptException extends it, so an
                // interrupt is wrapped on its own path.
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
