package org.jalvirix.updatesys.client;

import java.io.File;

import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.DeduplicationSignature;

/**
 * A file could not be created from its deduplication source.
 */
public class DeduplicationException extends Exception {

    public DeduplicationException(DeduplicationSignature signature, File dest, Throwable cause) {
        super("Deduplication failed: " + dest + (signature == null ? "" : " from " + signature.getRel()), cause);
    }

    /**
     * Neither the signature nor the target tell the mode the package was built with, so this is
     * null and retry() steps down from the mode of the update options or request.
     */
    public DeduplicationMode getMode() {
        return null;
    }
}
