package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;

import org.jalvirix.updatesys.client.jardelta.JarMergeException;
import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.UpdateOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateClientRetryTest {
    @TempDir
    File root;

    @Test
    void retryStepsJarDiffOffThenDeduplicationDown() throws Exception {
        final UpdateClient client = TestClient.create(root, null);
        final Exception jarFailure = new FailedActionException(client, new JarMergeException("lib/a.jar", new IOException("broken delta")));
        UpdateOptions retry = client.retry(jarFailure);
        assertFalse(retry.isJarDiffEnabled());
        client.setUpdateOptions(retry);
        // jar diff is off already, so the same failure cannot be retried again
        assertNull(client.retry(jarFailure));

        final Exception dedupFailure = new FailedActionException(client, new DeduplicationException(null, new File(root, "x"), new IOException("no link")));
        retry = client.retry(dedupFailure);
        assertEquals(DeduplicationMode.INTRA, retry.getDeduplicationMode());
        client.setUpdateOptions(retry);
        retry = client.retry(dedupFailure);
        assertEquals(DeduplicationMode.NONE, retry.getDeduplicationMode());
        assertFalse(retry.isJarDiffEnabled());
        assertEquals(3, retry.getRetryCauses().size());
        client.setUpdateOptions(retry);
        assertNull(client.retry(dedupFailure));
    }
}
