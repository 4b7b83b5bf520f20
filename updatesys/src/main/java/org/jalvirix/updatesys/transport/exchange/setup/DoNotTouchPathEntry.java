package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.storage.Storable;

/**
 * A path rule of a repository setup the updater must never modify, even if the server asks so
 * (".%" links allowed). Its properties are not used by the update client.
 */
public class DoNotTouchPathEntry implements Storable {

    public DoNotTouchPathEntry() {
    }
}
