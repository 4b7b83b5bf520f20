/*
 * Checked exception tied to the UpdateClient whose action failed; wrap passes a
 * FailedActionException through as it is and otherwise keeps the given Throwable as the cause, so
 * repeated wrapping adds no layers.
 */
package org.jalvirix.updatesys.client;

public class FailedActionException extends Exception {

    protected final UpdateClient updateClient;

    public UpdateClient getUpdateClient() {
        return this.updateClient;
    }

    public FailedActionException(UpdateClient updateClient, Throwable e) {
        super(e);
        this.updateClient = updateClient;
    }

    public FailedActionException(UpdateClient updateClient, String message) {
        super(message);
        this.updateClient = updateClient;
    }

    public static FailedActionException wrap(UpdateClient updateClient, Throwable e) {
        if (e instanceof FailedActionException) return (FailedActionException) e;
        return new FailedActionException(updateClient, e);
    }

}
