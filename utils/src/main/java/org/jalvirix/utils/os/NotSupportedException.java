package org.jalvirix.utils.os;

/**
 * The running system cannot give the requested information.
 */
public class NotSupportedException extends Exception {
    public NotSupportedException(final String message) {
        super(message);
    }

    public NotSupportedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
