/*
 * Raised on a non-200 reply: message is the error body and name; responseCode keeps the status.
 */
package org.jalvirix.updatesys.service;

public final class ServiceUnexpectedResponseCodeException extends ServiceExecutionExeption {
    public final int responseCode;

    public ServiceUnexpectedResponseCodeException(int responseCode, String error, String name) {
        super(error, name);
        this.responseCode = responseCode;
    }
}
