package org.jalvirix.updatesys.client.install;

/**
 * An InstallerAction could not undo its change.
 */
public class RevertException extends Exception {

    public RevertException(String message) {
        super(message);
    }

    public RevertException(Throwable cause) {
        super(cause);
    }

    /**
     * Note the order: cause first, then the message.
     */
    public RevertException(Throwable cause, String message) {
        super(message, cause);
    }
}
