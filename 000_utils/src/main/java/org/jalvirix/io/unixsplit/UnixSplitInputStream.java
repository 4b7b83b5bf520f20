package org.jalvirix.io.unixsplit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the parts written by the Unix split tool as one stream. The File given is the common
 * prefix that was passed to split ("pkg.part" for pkg.partaa, pkg.partab, ...). Parts carry
 * alphabetic suffixes starting at "aa" (split's default), or numeric ones starting at "00" or "01"
 * (split -d); the suffix width is that of the first part found, 2 by default (split -a N for
 * more). Parts are read in suffix order until the next one does not exist.
 */
public class UnixSplitInputStream extends InputStream {
    private File        next;
    private int         width;
    private InputStream current;

    public UnixSplitInputStream(final File prefix) throws IOException {
        for (int w = 2; w < 10 && next == null; w++) {
            for (final char first : new char[] { 'a', '0', '1' }) {
                final StringBuilder suffix = new StringBuilder();
                for (int i = 0; i < w; i++) {
                    suffix.append(i == w - 1 ? first : (first == '1' ? '0' : first));
                }
                final File part = new File(prefix.getPath() + suffix);
                if (part.isFile()) {
                    next = part;
                    width = w;
                    break;
                }
            }
        }
        if (next == null) {
            throw new FileNotFoundException("no split parts for " + prefix);
        }
    }

    /**
     * Opens one part. Overridden to read the parts through another file layer.
     */
    protected InputStream openInputStream(final File part) throws IOException {
        return new FileInputStream(part);
    }

    /**
     * The part after this one, whose suffix is counted up like an odometer; null after the last
     * suffix of this width.
     */
    private static File nextPart(final File part, final int width) {
        final char[] name = part.getName().toCharArray();
        for (int i = name.length - 1; i >= name.length - width; i--) {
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
        final File following = nextPart(next, width);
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
