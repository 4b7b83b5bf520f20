package org.jalvirix.utils.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A view of a stream whose close() only flushes and leaves the wrapped stream open.
 */
public class NoClosingOutputStream extends FilterOutputStream {
    public NoClosingOutputStream(final OutputStream out) {
        super(out);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        // FilterOutputStream would write byte by byte
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        flush();
    }
}
