package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.Pkg;

/**
 * The server answered LASTCHANCE: this client must be replaced before it can update again.
 */
public class LastChanceException extends Exception {
    protected final Pkg pkg;

    public LastChanceException(UpdateClient updateClient, Pkg pkg) {
        super("Last chance answer: " + pkg);
        this.pkg = pkg;
    }

    /**
     * The server's answer.
     */
    public Pkg getPkg() {
        return pkg;
    }
}
