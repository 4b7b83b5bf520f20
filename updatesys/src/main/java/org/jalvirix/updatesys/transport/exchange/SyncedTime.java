package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableAllowPrivateAccessModifier;

/**
 * A point in time on the server clock: the local clock corrected by the offset of the last time
 * sync. synced is false while no sync was done, the timestamp is then the plain local time.
 */
public class SyncedTime implements Storable {
    private long    timestamp;
    private boolean synced;

    @StorableAllowPrivateAccessModifier
    private SyncedTime() {
    }

    public SyncedTime(final long timestamp, final boolean synced) {
        this.timestamp = timestamp;
        this.synced = synced;
    }

    /**
     * Milliseconds since the epoch, server clock.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(final boolean synced) {
        this.synced = synced;
    }
}
