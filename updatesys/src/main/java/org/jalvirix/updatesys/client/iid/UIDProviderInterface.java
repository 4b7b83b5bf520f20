package org.jalvirix.updatesys.client.iid;

import org.jalvirix.utils.ExtIOException;

/**
 * User id the update server assigned to this installation.
 */
public interface UIDProviderInterface {
    /**
     * The server sent uid (batch API job UID).
     */
    void onServerSentAcceptedID(String uid) throws ExtIOException, InterruptedException;

    /**
     * The stored uid, sent with every request; null before the server sent one.
     */
    String getUID();
}
