/*
 * Raised when the service output lacks the success pattern; message reads "Installation failed:
 * name".
 */
package org.jalvirix.updatesys.service;

public final class ServiceMissingSuccessMarkerException extends ServiceExecutionExeption {
    public ServiceMissingSuccessMarkerException(String name) {
        super("Installation failed", name);
    }
}
