/*
 * Checked exception that carries the UpdateClient it arose for; wrap returns an existing
 * ExecuteException unchanged and wraps any other Throwable as the cause, so nested handlers never
 * wrap twice.
 */
package org.jalvirix.updatesys.client;

public class ExecuteException extends Exception {

    protected final UpdateClient updateClient;

    public UpdateClient getUpdateClient() {
        return this.updateClient;
    }

    public ExecuteException(UpdateClient updateClient, String message) {
        super(message);
        this.updateClient = updateClient;
    }

    public ExecuteException(UpdateClient updateClient, Throwable e) {
        super(e);
        this.updateClient = updateClient;
    }

    public static ExecuteException wrap(UpdateClient updateClient, Throwable e) {
        if (e instanceof ExecuteException) return (ExecuteException) e;
        return new ExecuteException(updateClient, e);
    }

}
