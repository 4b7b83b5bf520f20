package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.Pkg;

/**
 * The server could not create the package (an ERROR answer other than LOCKED).
 */
public class PackageCreateException extends Exception {
    protected final Pkg pkg;

    public PackageCreateException(UpdateClient updateClient, Pkg pkg) {
        super("Package creation failed: " + pkg);
        this.pkg = pkg;
    }

    /**
     * The server's answer.
     */
    public Pkg getPkg() {
        return pkg;
    }
}
