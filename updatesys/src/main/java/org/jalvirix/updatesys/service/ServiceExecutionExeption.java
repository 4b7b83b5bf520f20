/*
 * Base checked exception whose message joins error and name; the name is kept as moduleName.
 */
package org.jalvirix.updatesys.service;

public class ServiceExecutionExeption extends Exception {
    public final String moduleName;

    public ServiceExecutionExeption(String error, String name) {
        super(error + ": " + name);
        moduleName = name;
    }
}
