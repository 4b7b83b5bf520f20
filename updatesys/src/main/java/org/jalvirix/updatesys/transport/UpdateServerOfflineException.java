package org.jalvirix.updatesys.transport;

/**
 * This update server cannot be reached, so the client goes on with the next one of its setup.
 */
public class UpdateServerOfflineException extends TransportException {

    public UpdateServerOfflineException(final String message) {
        super(message);
    }
}
