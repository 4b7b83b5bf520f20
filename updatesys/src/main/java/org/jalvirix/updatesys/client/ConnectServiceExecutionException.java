/*
 * Signals a failure while running a client option action of an UpdateClient, carrying that action
 * in data. wrap returns an existing ConnectServiceExecutionException unchanged, keeping its own
 * data, and wraps any other Throwable with the given action.
 */
package org.jalvirix.updatesys.client;

public class ConnectServiceExecutionException extends InstallException {

    public final UpdateClient.ClientOptionAction data;

    public ConnectServiceExecutionException(UpdateClient updateClient, String message, final UpdateClient.ClientOptionAction data) {
        super(updateClient, message);
        this.data = data;
    }

    public ConnectServiceExecutionException(final UpdateClient updateClient, final Throwable e, final UpdateClient.ClientOptionAction data) {
        super(updateClient, e);
        this.data = data;
    }

    public static ConnectServiceExecutionException wrap(final UpdateClient updateClient, final Throwable e, UpdateClient.ClientOptionAction data) {
        if (e instanceof ConnectServiceExecutionException) {
            return (ConnectServiceExecutionException) e;
        } else {
            return new ConnectServiceExecutionException(updateClient, e, data);
        }
    }
}
