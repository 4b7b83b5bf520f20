/*
 * Checked exception raised for an UpdateClient's installation; wrap hands back an InstallException
 * unchanged and wraps any other Throwable as its cause, so rethrowing through several layers keeps
 * a single wrapper.
 */
package org.jalvirix.updatesys.client;

public class InstallException extends Exception {

    protected final UpdateClient updateClient;

    public UpdateClient getUpdateClient() {
        return this.updateClient;
    }

    public InstallException(UpdateClient updateClient, String message) {
        super(message);
        this.updateClient = updateClient;
    }

    public InstallException(UpdateClient updateClient, Throwable e) {
        super(e);
        this.updateClient = updateClient;
    }

    public static InstallException wrap(UpdateClient updateClient, Throwable e) {
        if (e instanceof InstallException) return (InstallException) e;
        return new InstallException(updateClient, e);
    }

}
