package org.jalvirix.updatesys.transport;

/**
 * A failed exchange with the update server or a mirror. The cause chain keeps the original
 * failure, for example an IOException or a ProxySelectorException.
 */
public class TransportException extends Exception {

    public TransportException(final String message) {
        super(message);
    }

    public TransportException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public TransportException(final Throwable cause) {
        super(cause);
    }
}
