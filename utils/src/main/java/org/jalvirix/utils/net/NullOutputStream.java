/*
 * Accepts writes of any length and drops them, so nothing is buffered or kept.
 */
package org.jalvirix.utils.net;

import java.io.OutputStream;

/**
 * Discards everything written to it.
 */
public class NullOutputStream extends OutputStream {
    @Override
    public void write(final int b) {
    }

    @Override
    public void write(final byte[] b, final int off, final int len) {
    }
}
