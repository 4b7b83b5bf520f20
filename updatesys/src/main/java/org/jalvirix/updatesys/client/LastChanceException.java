package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.Pkg;

/**
 * The server answered LASTCHANCE: this client must be replaced before it can update again.
 */
public class LastChanceException extends Exception {
    public LastChanceException(UpdateClient updateClient, Pkg pkg) {
        super("Last chance answer: " + pkg);
    }
}
