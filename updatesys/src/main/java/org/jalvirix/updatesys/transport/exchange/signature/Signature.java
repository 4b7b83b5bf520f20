package org.jalvirix.updatesys.transport.exchange.signature;

import org.jalvirix.storage.Storable;

/**
 * Signature of a dynamic repository or dialog definition. Reserved: nothing reads it yet, it only
 * keeps its place in the stored JSON.
 */
public class Signature implements Storable {

    public Signature() {
    }
}
