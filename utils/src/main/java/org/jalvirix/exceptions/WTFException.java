package org.jalvirix.exceptions;

/**
 * Signals a state that should be impossible.
 */
public class WTFException extends RuntimeException {
    public WTFException(final String message) {
        super(message);
    }

    public WTFException(final Throwable cause) {
        super(cause);
    }
}
