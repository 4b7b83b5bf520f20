/*
 * Implements FileAccessHandler with plain java.io calls, and reports every failure as an
 * ExtIOException of type LOCAL through toExtIOException. secureWrite writes to a sibling ".tmp"
 * file first and then moves it over the target, so the target is replaced only once all the data
 * is written. getUsableSpace climbs to the nearest existing parent before asking for space, while
 * guessRoot climbs path names up to the file system root. Hard links always fail here. The two
 * static wrap methods convert between InterruptedException and ClosedByInterruptException, so an
 * interrupt can cross code that may only throw IOException and be recovered afterwards.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;

import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.IO;

/**
 * Plain java.io file access, for JVMs without java.nio.file. It cannot create hard links.
 */
public class DefaultFileAccessHandler implements FileAccessHandler {
    protected final UpdateClient client;

    public DefaultFileAccessHandler(UpdateClient client) {
        this.client = client;
    }

    /**
     * An interrupted NIO channel reports ClosedByInterruptException. It is passed on as an
     * InterruptedException; one put in by wrapInterruptedException comes back unchanged.
     */
    public static InterruptedException wrapClosedByInterruptException(ClosedByInterruptException e) {
        if (e.getCause() instanceof InterruptedException) {
            return (InterruptedException) e.getCause();
        }
        // Any other interrupted channel gets a new InterruptedException with the same message, and
        // the channel exception is kept as its cause.
        final InterruptedException ret = new InterruptedException(e.getMessage());
        ret.initCause(e);
        return ret;
    }

    /**
     * Carries an InterruptedException through code that may only throw IOException.
     */
    public static ClosedByInterruptException wrapInterruptedException(InterruptedException e) {
        final ClosedByInterruptException ret = new ClosedByInterruptException();
        ret.initCause(e);
        return ret;
    }

    /**
     * Every failure of this handler, and of the NIO subclass, is tagged LOCAL through this helper.
     */
    protected static ExtIOException toExtIOException(IOException e) {
        return ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
    }

    @Override
    public boolean deleteFileIfExists(File file) throws ExtIOException {
        // A missing path gives false without touching anything. True means the path was there and
        // is now gone.
        if (!file.exists()) {
            return false;
        }
        // A false result from delete() is only an error if the path still exists. A file removed
        // by someone else between the check and the delete therefore still counts as deleted. A
        // non-empty folder stays and throws.
        if (!file.delete() && file.exists()) {
            throw toExtIOException(new IOException("Could not delete " + file));
        }
        return true;
    }

    @Override
    public void mkdirs(File dir) throws ExtIOException {
        // isDirectory is checked again after mkdirs fails, so a folder created concurrently in
        // between is not an error. A regular file at that path fails all three tests and throws.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw toExtIOException(new IOException("Could not create folder " + dir));
        }
    }

    @Override
    public void moveFile(File src, File dst, boolean overwrite) throws ExtIOException {
        // With overwrite, the target is removed before renaming, because renameTo's handling of an
        // existing target depends on the platform. These are two separate steps, not one replace.
        if (dst.exists()) {
            if (!overwrite) {
                throw toExtIOException(new IOException("Could not move " + src + " to " + dst + ": destination exists"));
            }
            deleteFileIfExists(dst);
        }
        // renameTo only reports false and gives no reason, so the exception carries just the two
        // paths. Per its documentation, a rename can fail, for example across volumes.
        if (!src.renameTo(dst)) {
            throw toExtIOException(new IOException("Could not move " + src + " to " + dst));
        }
    }

    @Override
    public FileInputStream openFileInputStream(File file) throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public FileOutputStream openFileOutputStream(File file, boolean append) throws IOException {
        return new FileOutputStream(file, append);
    }

    @Override
    public String secureReadFileToString(File file) throws ExtIOException {
        try {
            // Any IOException, including a missing file raised by the overridable
            // openFileInputStream, comes out as a LOCAL ExtIOException.
            return IO.readInputStreamToString(openFileInputStream(file));
        } catch (IOException e) {
            throw toExtIOException(e);
        }
    }

    @Override
    public void secureWrite(File file, byte[] data, boolean sync) throws ExtIOException {
        // The temp file sits next to the target, so the final move stays in the same folder.
        // append=false truncates a stale .tmp left by an earlier interrupted write.
        final File tmp = new File(file.getAbsolutePath() + ".tmp");
        try {
            final FileOutputStream fos = openFileOutputStream(tmp, false);
            try {
                fos.write(data);
                if (sync) {
                    // The sync forces the bytes to the device before the rename makes them visible
                    // under the real name.
                    fos.getFD().sync();
                }
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            throw toExtIOException(e);
        }
        // In this class the move is a delete followed by renameTo. In DefaultFileAccessNIOHandler
        // it is Files.move with REPLACE_EXISTING.
        moveFile(tmp, file, true);
    }

    /**
     * java.io cannot tell volumes apart, so this is the file system root of the path (a drive on
     * Windows, "/" elsewhere).
     */
    @Override
    public File guessRoot(File file) throws ExtIOException {
        // Only names are walked, so the path need not exist. For example, C:\a\b.txt gives C:\ and
        // /home/x/f gives /.
        File root = file.getAbsoluteFile();
        while (root.getParentFile() != null) {
            root = root.getParentFile();
        }
        return root;
    }

    @Override
    public long getUsableSpace(File path) throws ExtIOException {
        // File.getUsableSpace gives 0 for a path that names no existing partition, so the nearest
        // existing parent is asked instead.
        return nearestExisting(path).getUsableSpace();
    }

    /**
     * The path if it exists, else its nearest existing parent: a folder that is still to be
     * created is on the volume of that parent.
     */
    protected static File nearestExisting(File path) throws ExtIOException {
        File existing = path.getAbsoluteFile();
        // For example, for /data/app/new/sub where only /data/app exists, the loop stops at
        // /data/app. It reaches null only if not even the top of the path exists.
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        if (existing == null) {
            throw toExtIOException(new IOException("No existing parent of " + path));
        }
        return existing;
    }

    @Override
    public void createHardlink(File existing, File newLink) throws IOException {
        // Callers always get this IOException here. DefaultFileAccessNIOHandler overrides this
        // method with Files.createLink.
        throw new IOException("Hard links need java.nio.file: " + existing + " -> " + newLink);
    }
}
