package org.jalvirix.utils.net;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A view of a stream whose close() leaves the wrapped stream open.
 */
public class NoClosingInputStream extends FilterInputStream {
    public NoClosingInputStream(final InputStream in) {
        super(in);
    }

    @Override
    public void close() {
    }
}
