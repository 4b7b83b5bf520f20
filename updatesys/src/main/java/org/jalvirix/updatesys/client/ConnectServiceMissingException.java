/*
 * Uses the action's label as the exception message and keeps the action as data.
 */
package org.jalvirix.updatesys.client;

public class ConnectServiceMissingException extends ConnectServiceExecutionException {

    public ConnectServiceMissingException(UpdateClient updateClient, UpdateClient.ClientOptionAction data) {
        super(updateClient, data.getLabel(), data);
    }

}
