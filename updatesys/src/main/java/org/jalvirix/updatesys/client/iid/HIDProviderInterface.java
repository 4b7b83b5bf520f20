package org.jalvirix.updatesys.client.iid;

import org.jalvirix.utils.ExtIOException;

/**
 * Hardware id of this installation.
 */
public interface HIDProviderInterface {
    boolean isSupported();

    boolean hasValidID();

    /**
     * The server accepted id as this installation's hardware id (batch API job ACK_HID).
     */
    void onServerSentAcceptedID(String id) throws ExtIOException, InterruptedException;
}
