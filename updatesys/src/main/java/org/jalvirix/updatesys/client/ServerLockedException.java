package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.Pkg;

/**
 * The update server is locked (LOCKED error) or busy (BUSY job); pkg is null for BUSY.
 */
public class ServerLockedException extends Exception {
    public ServerLockedException(UpdateClient updateClient, Pkg pkg) {
        super("Update server locked or busy: " + pkg);
    }
}
