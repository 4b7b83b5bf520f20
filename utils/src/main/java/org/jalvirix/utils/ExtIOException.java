package org.jalvirix.utils;

import java.io.IOException;

/**
 * An IOException classified by where it came from.
 */
public class ExtIOException extends IOException {
    public static enum IOExceptionType {
        /**
         * The local file system.
         */
        LOCAL
    }

    public ExtIOException(final String message, final Throwable cause, final IOExceptionType type) {
        super(type + (message == null ? "" : ": " + message), cause);
    }

    /**
     * e itself if it already is an ExtIOException, else e wrapped with the given type.
     */
    public static ExtIOException getInstance(final IOException e, final IOExceptionType type) {
        if (e instanceof ExtIOException) {
            return (ExtIOException) e;
        }
        return new ExtIOException(e.getMessage(), e, type);
    }
}
