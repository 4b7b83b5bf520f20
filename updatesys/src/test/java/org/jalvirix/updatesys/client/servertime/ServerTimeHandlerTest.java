/*
 * Tests ServerTimeHandler offsets. After sync, the handler reports local time shifted by the given
 * offset and marks it synced. validateSync compares a server time with that value and requests a
 * resync when the time lies outside the request window; the next sync clears the request. Without
 * a sync, a server time passed to validateSync is adopted as unsynced time.
 */
package org.jalvirix.updatesys.client.servertime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.jalvirix.updatesys.client.TestClient;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.utils.Time;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ServerTimeHandlerTest {
    @TempDir
    File tmp;

    private ServerTimeHandler createHandler() throws Exception {
        // Each handler comes from a fresh client.
        return TestClient.create(tmp, null).getServerTime();
    }

    @Test
    public void syncedOffsetAndResync() throws Exception {
        final ServerTimeHandler handler = createHandler();
        // local clock 5 s ahead of the server
        handler.sync(Time.timestamp(), Time.getNanoSeconds(), 5000);
        SyncedTime now = handler.now();
        assertTrue(now.isSynced());
        // The 200 ms delta absorbs the time that passes between the calls.
        assertEquals(Time.timestamp() - 5000, now.getTimestamp(), 200);

        // a server time taken during a 100 ms request fits: no resync
        handler.validateSync(Time.timestamp() - 5000 - 50, 100);
        assertFalse(handler.isResyncRequested());
        // a server time a minute off does not
        handler.validateSync(Time.timestamp() - 5000 + 60000, 100);
        assertTrue(handler.isResyncRequested());
        // A negative offset means the local clock is behind, so now() reads 3 s later than the
        // local clock.
        handler.sync(Time.timestamp(), Time.getNanoSeconds(), -3000);
        assertFalse(handler.isResyncRequested());
        assertEquals(Time.timestamp() + 3000, handler.now().getTimestamp(), 200);
    }

    @Test
    public void unsyncedTakesServerTime() throws Exception {
        final ServerTimeHandler handler = createHandler();
        assertEquals(Time.timestamp(), handler.now().getTimestamp(), 200);
        // e.g. the Date header of a server without time sync: 30 s behind
        handler.validateSync(Time.timestamp() - 30000, 0);
        final SyncedTime now = handler.now();
        assertFalse(now.isSynced());
        assertEquals(Time.timestamp() - 30000, now.getTimestamp(), 200);
        // Adopting an unsynced server time does not request a resync.
        assertFalse(handler.isResyncRequested());
    }
}
