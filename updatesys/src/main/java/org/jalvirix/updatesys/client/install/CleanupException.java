package org.jalvirix.updatesys.client.install;

/**
 * An InstallerAction could not discard its backups after a successful update.
 */
public class CleanupException extends Exception {

    public CleanupException(Throwable cause) {
        super(cause);
    }

    public CleanupException(String message) {
        super(message);
    }

    public CleanupException(String message, Throwable cause) {
        super(message, cause);
    }
}
