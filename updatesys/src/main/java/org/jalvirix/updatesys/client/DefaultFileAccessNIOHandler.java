/*
 * Replaces deleting, moving, finding the volume root and creating hard links of
 * DefaultFileAccessHandler with java.nio.file calls, still wrapping their IOExceptions as LOCAL
 * ExtIOException. The other methods are inherited, and the inherited secureWrite now ends with
 * this class's Files.move.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.jalvirix.utils.ExtIOException;

/**
 * java.nio.file access: hard links, and deletes and moves that report why they failed.
 */
public class DefaultFileAccessNIOHandler extends DefaultFileAccessHandler {

    public DefaultFileAccessNIOHandler(UpdateClient client) {
        super(client);
    }

    @Override
    public boolean deleteFileIfExists(File file) throws ExtIOException {
        try {
            // Files.deleteIfExists gives false when nothing was there. Unlike File.delete, it
            // throws with a reason, for example for a non-empty folder.
            return Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            throw toExtIOException(e);
        }
    }

    @Override
    public void moveFile(File src, File dst, boolean overwrite) throws ExtIOException {
        try {
            if (overwrite) {
                // REPLACE_EXISTING replaces the target in one call. Without it, an existing dst
                // throws FileAlreadyExistsException.
                Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(src.toPath(), dst.toPath());
            }
        } catch (IOException e) {
            throw toExtIOException(e);
        }
    }

    /**
     * The top folder of the volume (file store) that holds the file or its nearest existing parent.
     */
    @Override
    public File guessRoot(File file) throws ExtIOException {
        File root = nearestExisting(file);
        try {
            final FileStore store = Files.getFileStore(root.toPath());
            // The walk goes up while the parent is on the same file store. For example,
            // /mnt/usb/dir on its own mount gives /mnt/usb, and a path on the system volume gives
            // /.
            while (root.getParentFile() != null && store.equals(Files.getFileStore(root.getParentFile().toPath()))) {
                root = root.getParentFile();
            }
            return root;
        } catch (IOException e) {
            throw toExtIOException(e);
        }
    }

    @Override
    public void createHardlink(File existing, File newLink) throws IOException {
        // Files.createLink takes the new link first and the existing file second, the reverse of
        // this method's parameters.
        Files.createLink(newLink.toPath(), existing.toPath());
    }
}
