package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.track.TrafficLog;
import org.jalvirix.utils.Hash;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Package download: runPackageDownload() of a package whose download is cut short once.
 */
public class DownloadTest {
    @TempDir
    File tmp;

    @Test
    public void cutDownloadIsResumed() throws Exception {
        final ClientFixture f = new ClientFixture(tmp);
        try {
            // hex of random bytes, so the package stays some 100 KiB large
            final StringBuilder big = new StringBuilder();
            final Random random = new Random(1);
            while (big.length() < 200000) {
                big.append(Integer.toHexString(random.nextInt()));
            }
            final File revision = f.revision(1, "a.txt", "one", "lib/big.txt", big.toString());
            final List<String> attempts = new ArrayList<String>();
            final UpdateClient client = new UpdateClient(f.setup(), f.builder()) {
                @Override
                protected void trackDownloadTraffic(final TrafficLog log, final TrafficLog.STATUS status, final Throwable throwable) {
                    if (log.isFinalized()) {
                        attempts.add(status + " from " + log.getResumeFrom());
                    }
                }
            };
            client.runUpdateCheck();
            final PackageResponseInterface pkg = client.getUpdate().getPackageResponse();
            final long cut = pkg.getSize() / 2;
            f.server.cutDownloadAfter = cut;
            final File file = client.runPackageDownload();
            // the second attempt goes on from the partial file of the first
            assertEquals("[INCOMPLETE from 0, OK from " + cut + "]", attempts.toString());
            assertEquals(pkg.getSize(), file.length());
            assertEquals(pkg.getHash(), Hash.getHash(new FileInputStream(file), "SHA-256", -1, true));
            client.runPackageInstallation(client.runPackageExtraction(file), true);
            client.writeRevisionFile();
            assertEquals(ClientFixture.tree(revision), ClientFixture.tree(f.app));
            assertEquals(1, client.getCurrentRevision().getId());
        } finally {
            f.stop();
        }
    }
}
