package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.jalvirix.updatesys.client.jardelta.JarMergeException;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;
import org.jalvirix.updatesys.transport.exchange.UpdateOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Update options and disk space: retry(e) stepping down after a failed jar merge or deduplication, the update
 * options kept in updateOptions.json for the next client and used in its package request; the disk
 * space estimate of a package and the check against the volumes.
 */
class UpdateOptionsTest {
    private static final long MB = 1024 * 1024;
    @TempDir
    File                      root;

    @Test
    void retryStepsDownAndTheOptionsAreKeptForTheNextClient() throws Exception {
        final UpdateClient client = TestClient.create(root, null);
        final Exception jarFailure = new FailedActionException(client, new JarMergeException("lib/a.jar", new IOException("broken delta")));
        UpdateOptions retry = client.retry(jarFailure);
        assertFalse(retry.isJarDiffEnabled());
        client.setUpdateOptions(retry);
        final UpdateClient next = TestClient.create(root, null);
        assertFalse(next.getUpdateOptions().isJarDiffEnabled());
        assertEquals(1, next.getUpdateOptions().getRetryCauses().size());
        assertFalse(next.createPkgRequest().isJarDiffEnabled());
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
        assertEquals(DeduplicationMode.NONE, TestClient.create(root, null).createPkgRequest().getDeduplicationMode());
        // null drops them: the defaults again
        client.setUpdateOptions(null);
        assertTrue(TestClient.create(root, null).getUpdateOptions().isJarDiffEnabled());
        assertEquals(DeduplicationMode.INTER, TestClient.create(root, null).createPkgRequest().getDeduplicationMode());
    }

    @Test
    void diskSpaceCheckFailsWhenTheVolumeIsTooSmall() throws Exception {
        final UpdateClient client = TestClient.create(root, null);
        // a volume with 100 MiB usable; the client keeps 50 MiB of it free
        client.setFileSystem(new DefaultFileAccessHandler(client) {
            @Override
            public long getUsableSpace(final File path) {
                return 100 * MB;
            }
        });
        final Pkg pkg = new Pkg(client);
        pkg.parseServerResponse(("{\"status\":\"URL\",\"size\":1000,\"contentSize\":4000,\"diskSpaceChanges\":{\"lib\":{\"required\":" + 30 * MB + ",\"changed\":10}}}").getBytes("UTF-8"));
        final Map<String, DiskSpaceChanges> map = client.computeChangesMap(pkg, new CalculationOptions(true, false, false));
        assertEquals(30 * MB, map.get("lib").getRequired());
        // the package still to be downloaded goes to the install root
        assertEquals(1000, map.get("").getRequired());
        client.runDiskspaceCheck(map);
        // both folders are on the same volume, so their needs add up: 60 MiB + 50 MiB > 100 MiB
        map.get("").setRequired(30 * MB);
        assertThrows(DiskSpaceException.class, () -> client.runDiskspaceCheck(map));

        // without the server's changes the content counts twice
        final Pkg plain = new Pkg(client);
        plain.parseServerResponse("{\"status\":\"URL\",\"size\":1000,\"contentSize\":4000}".getBytes("UTF-8"));
        assertEquals(8000, client.computeChangesMap(plain, new CalculationOptions(false, false, false)).get("").getRequired());
    }
}
