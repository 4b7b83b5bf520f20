/*
 * Signals that the service version stayed at or below zero after loading.
 */
package org.jalvirix.updatesys.service;

public class ServiceCouldNotLoadVersionException extends ServiceExecutionExeption {
    public ServiceCouldNotLoadVersionException(String name) {
        super("Could not ping Version", name);
    }
}
