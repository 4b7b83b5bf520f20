package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.storage.Storable;

/**
 * One ".%" Dynamic Path Link of a repository setup, e.g. a link to the installation directory.
 * Its properties are not used by the update client.
 */
public class DynLink implements Storable {

    public DynLink() {
    }
}
