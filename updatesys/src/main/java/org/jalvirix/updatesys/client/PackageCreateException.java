package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.Pkg;

/**
 * The server could not create the package (an ERROR answer other than LOCKED).
 */
public class PackageCreateException extends Exception {
    public PackageCreateException(UpdateClient updateClient, Pkg pkg) {
        super("Package creation failed: " + pkg);
    }
}
