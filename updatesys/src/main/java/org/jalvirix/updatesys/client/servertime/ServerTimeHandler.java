package org.jalvirix.updatesys.client.servertime;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.utils.Time;

/**
 * Keeps the offset between the local clock and the update server's clock (offset = local - server,
 * in ms). After sync(), server time is derived from the reference pair taken at the sync plus the
 * elapsed nanoseconds, so later changes of the local wall clock do not matter. Before a sync (and
 * for servers without time sync support) each server time seen sets a coarse offset.
 */
public class ServerTimeHandler {
    /**
     * Allowed deviation of a server time beyond the request duration before a resync is requested.
     * Server times from a Date header have a resolution of one second.
     */
    public static final long    MAX_DEVIATION = 2000;

    private final UpdateClient  client;
    private long                offset;
    private long                syncTimestamp;
    private long                syncNanos;
    private boolean             synced;
    private boolean             unsupportedServer;
    private boolean             resyncRequested;

    public ServerTimeHandler(UpdateClient client) {
        this.client = client;
    }

    /**
     * @param clientTimestamp
     *            local wall clock (ms) taken together with clientNanos before the sync rounds
     * @param offset
     *            local minus server time in ms
     */
    public synchronized void sync(long clientTimestamp, long clientNanos, long offset) {
        this.syncTimestamp = clientTimestamp;
        this.syncNanos = clientNanos;
        this.offset = offset;
        this.synced = true;
        this.resyncRequested = false;
    }

    /**
     * Checks a server time seen in a response against the synced clock. The server took it at some
     * moment of the request, so it must lie between the estimated server time at the request start
     * and now (plus MAX_DEVIATION); otherwise a resync is requested.
     */
    public synchronized void validateSync(long serverTime, long requestDuration) {
        if (!synced) {
            offset = Time.timestamp() - requestDuration / 2 - serverTime;
            return;
        }
        final long serverNow = localNow() - offset;
        if (serverTime > serverNow + MAX_DEVIATION || serverTime < serverNow - requestDuration - MAX_DEVIATION) {
            client.getLogger().info("Server time " + serverTime + " deviates from synced time " + serverNow + " (request took " + requestDuration + " ms): resync");
            resyncRequested = true;
        }
    }

    public synchronized SyncedTime now() {
        return new SyncedTime(localNow() - offset, synced);
    }

    private long localNow() {
        if (synced) {
            return syncTimestamp + (Time.getNanoSeconds() - syncNanos) / (1000 * 1000);
        }
        return Time.timestamp();
    }

    public synchronized boolean isSynced() {
        return synced;
    }

    public synchronized boolean isResyncRequested() {
        return resyncRequested;
    }

    public synchronized boolean isUnsupportedServer() {
        return unsupportedServer;
    }

    public synchronized void setUnsupportedServer(boolean unsupportedServer) {
        this.unsupportedServer = unsupportedServer;
    }
}
