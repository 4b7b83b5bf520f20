package org.jalvirix.utils.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Checks the thread's interrupt flag before every read and throws InterruptedIOException (clearing
 * the flag, like an InterruptedException) when it is set, so long copies can be cancelled.
 */
public class InterruptibleInputStream extends FilterInputStream {
    public InterruptibleInputStream(final InputStream in) {
        super(in);
    }

    private static void checkInterrupted() throws InterruptedIOException {
        if (Thread.interrupted()) {
            throw new InterruptedIOException("interrupted");
        }
    }

    @Override
    public int read() throws IOException {
        checkInterrupted();
        return in.read();
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        checkInterrupted();
        return in.read(b, off, len);
    }

    @Override
    public long skip(final long n) throws IOException {
        checkInterrupted();
        return in.skip(n);
    }
}
