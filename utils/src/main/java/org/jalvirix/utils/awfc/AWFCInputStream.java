package org.jalvirix.utils.awfc;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.jalvirix.utils.LEB128;

/**
 * Reads the format of {@link AWFCOutputStream}. The read methods are bounded to the current entry
 * and return -1 at its end.
 */
public class AWFCInputStream extends InputStream {
    private final DataInputStream in;
    private boolean               headerRead;
    private boolean               end;
    private long                  left;

    public AWFCInputStream(final InputStream in) {
        this.in = new DataInputStream(in);
    }

    /**
     * Reads and checks magic and version. Later calls do nothing, and getNextEntry calls it
     * itself, so callers may leave it out.
     */
    public void readAWFCHeader() throws IOException {
        if (headerRead) {
            return;
        }
        final byte[] magic = new byte[AWFCOutputStream.MAGIC.length];
        in.readFully(magic);
        if (!Arrays.equals(magic, AWFCOutputStream.MAGIC)) {
            throw new IOException("no AWFC stream");
        }
        final int version = in.read();
        if (version != AWFCOutputStream.VERSION) {
            throw new IOException("unsupported AWFC version: " + version);
        }
        headerRead = true;
    }

    /**
     * Skips what is left of the current entry. Returns null at the terminator.
     */
    public AWFCEntry getNextEntry() throws IOException {
        readAWFCHeader();
        while (left > 0) {
            if (skip(left) <= 0) {
                // skip may stall; a read moves on, or throws at a truncated end
                read();
            }
        }
        if (end) {
            return null;
        }
        final int pathLength = LEB128.readInt(in, true);
        if (pathLength == 0) {
            end = true;
            return null;
        }
        final byte[] path = new byte[pathLength];
        in.readFully(path);
        final long size = LEB128.readLong(in, true);
        left = size;
        return new AWFCEntry(new String(path, AWFCOutputStream.UTF8), size, null);
    }

    @Override
    public int read() throws IOException {
        if (left <= 0) {
            return -1;
        }
        final int ret = in.read();
        if (ret == -1) {
            throw new EOFException("AWFC entry truncated");
        }
        left--;
        return ret;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (left <= 0) {
            return -1;
        }
        if (len == 0) {
            return 0;
        }
        final int ret = in.read(b, off, (int) Math.min(len, left));
        if (ret == -1) {
            throw new EOFException("AWFC entry truncated");
        }
        left -= ret;
        return ret;
    }

    @Override
    public long skip(final long n) throws IOException {
        final long ret = in.skip(Math.min(Math.max(n, 0), left));
        left -= ret;
        return ret;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(in.available(), left);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
