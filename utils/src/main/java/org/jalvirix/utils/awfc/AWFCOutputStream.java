package org.jalvirix.utils.awfc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.jalvirix.utils.LEB128;

/**
 * Writes an AWFC v1 container: "AWFC", version byte 0x01, then per entry uleb128(path length),
 * the UTF-8 path, uleb128(size) and exactly size data bytes, and uleb128(0) as terminator on
 * close. The header goes out with the first entry or on close.
 */
public class AWFCOutputStream extends OutputStream {
    static final byte[]          MAGIC   = new byte[] { 'A', 'W', 'F', 'C' };
    static final int             VERSION = 1;
    static final Charset         UTF8    = Charset.forName("UTF-8");

    private final OutputStream   out;
    private boolean              headerWritten;
    private boolean              closed;
    private AWFCEntry            entry;
    private long                 left;

    /**
     * The reserved argument has no place in format version 1 and must be null.
     */
    public AWFCOutputStream(final OutputStream out, final byte[] reserved) {
        this.out = out;
    }

    private void writeHeader() throws IOException {
        if (!headerWritten) {
            out.write(MAGIC);
            out.write(VERSION);
            headerWritten = true;
        }
    }

    private void ensureEntryComplete() throws IOException {
        if (left != 0) {
            throw new IOException("entry " + entry.getPath() + " is missing " + left + " bytes");
        }
    }

    public void putNextEntry(final AWFCEntry next) throws IOException {
        ensureEntryComplete();
        final byte[] path = next.getPath().getBytes(UTF8);
        if (path.length == 0) {
            // a zero length is the terminator
            throw new IOException("empty entry path");
        }
        if (next.getSize() < 0) {
            throw new IOException("negative entry size: " + next);
        }
        writeHeader();
        LEB128.write(out, path.length);
        out.write(path);
        LEB128.write(out, next.getSize());
        entry = next;
        left = next.getSize();
    }

    @Override
    public void write(final int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        if (entry == null || len > left) {
            throw new IOException("write exceeds the size of entry " + entry);
        }
        out.write(b, off, len);
        left -= len;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Writes the terminator and closes the underlying stream.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        ensureEntryComplete();
        writeHeader();
        LEB128.write(out, 0);
        closed = true;
        out.close();
    }
}
