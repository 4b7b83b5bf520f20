package org.jalvirix.io.unixsplit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the parts written by the Unix split tool as one stream. The File given is the first part
 * ("pkg.partaa", or "pkg.part00" for split -d); each following part is found by counting up the
 * last two characters of its name (split's default suffix width), until the next one does not
 * exist.
 */
public class UnixSplitInputStream extends InputStream {
    private File        next;
    private InputStream current;

    public UnixSplitInputStream(final File firstPart) throws IOException {
        if (!firstPart.isFile()) {
            throw new FileNotFoundException("no split part " + firstPart);
        }
        next = firstPart;
    }

    /**
     * Opens one part. Overridden to read the parts through another file layer.
     */
    protected InputStream openInputStream(final File part) throws IOException {
        return new FileInputStream(part);
    }

    /**
     * The part after this one, whose two last characters are counted up like an odometer; null
     * after the last suffix.
     */
    private static File nextPart(final File part) {
        final char[] name = part.getName().toCharArray();
        for (int i = name.length - 1; i >= name.length - 2; i--) {
            if (name[i] == 'z' || name[i] == '9') {
                name[i] = name[i] == 'z' ? 'a' : '0';
            } else {
                name[i]++;
                return new File(part.getParentFile(), new String(name));
            }
        }
        return null;
    }

    /**
     * False once every part was read.
     */
    private boolean ensureCurrent() throws IOException {
        if (current == null && next != null) {
            current = openInputStream(next);
        }
        return current != null;
    }

    private void advance() throws IOException {
        current.close();
        current = null;
        final File following = nextPart(next);
        next = following != null && following.isFile() ? following : null;
    }

    @Override
    public int read() throws IOException {
        while (ensureCurrent()) {
            final int ret = current.read();
            if (ret != -1) {
                return ret;
            }
            advance();
        }
        return -1;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (ensureCurrent()) {
            final int ret = current.read(b, off, len);
            if (ret != -1) {
                return ret;
            }
            advance();
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        next = null;
        if (current != null) {
            current.close();
            current = null;
        }
    }
}
