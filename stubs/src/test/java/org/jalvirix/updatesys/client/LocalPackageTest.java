package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.LocalPackageJsonResponse;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Local packages: a package handed over as a zip (entry pkg.data) is installed without an update server.
 */
public class LocalPackageTest {
    @TempDir
    File tmp;

    @Test
    public void installsFromALocalPackage() throws Exception {
        installFromLocalPackage(false);
    }

    /**
     * The same package cut into parts as the split tool writes them, handed over as its first part.
     */
    @Test
    public void installsFromALocalPackageInSplitParts() throws Exception {
        installFromLocalPackage(true);
    }

    private void installFromLocalPackage(final boolean split) throws Exception {
        final ClientFixture f = new ClientFixture(tmp);
        try {
            f.revision(1, "a.txt", "A", "sub/b.txt", "B", "empty/", "");
            // a package as the server offers it, fetched by a client with its own storage
            final UpdateClient fetcher = new UpdateClient(f.setup(), new DefaultImplBuilder(null, new File(tmp, "fetcher"))) {
            };
            fetcher.runUpdateCheck();
            final File pkgFile = fetcher.runPackageDownload();
            final PackageResponseInterface offered = fetcher.getUpdate().getPackageResponse();
            final File zip = new File(tmp, "offline.zip");
            final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
            zos.putNextEntry(new ZipEntry("pkg.data"));
            zos.write(IO.readFile(pkgFile));
            zos.close();
            final File handedOver = split ? new File(tmp, "offline.partaa") : zip;
            if (split) {
                final byte[] bytes = IO.readFile(zip);
                Files.write(handedOver.toPath(), Arrays.copyOfRange(bytes, 0, bytes.length / 2));
                Files.write(new File(tmp, "offline.partab").toPath(), Arrays.copyOfRange(bytes, bytes.length / 2, bytes.length));
            }
            final LocalPackageJsonResponse local = new LocalPackageJsonResponse();
            local.setDestRevision(offered.getDestRevision());
            local.setSize(offered.getSize());
            local.setHash(offered.getHash());
            local.setEncrypted(offered.isEncrypted());
            local.setContentSize(offered.getContentSize());
            local.setAppID(ClientFixture.APP);
            local.setPubKeyHash(Hash.getMD5("another key"));
            // no update server reachable: everything comes from the zip
            final UpdateClient client = new UpdateClient(f.setup("http://127.0.0.1:1/upd"), f.builder()) {
                @Override
                protected boolean isLocalPackageSupportEnabled() {
                    return true;
                }
            };
            assertThrows(InstallException.class, () -> client.writeLocalPackage(handedOver, local));
            local.setPubKeyHash(Hash.getMD5(f.server.getPublicKey()));
            client.writeLocalPackage(handedOver, local);
            client.runUpdateCheck();
            assertEquals(ResponseStatus.FILE, client.getUpdate().getResponseStatus());
            client.runPackageInstallation(client.runPackageExtraction(client.runPackageDownload()), true);
            client.writeRevisionFile();
            assertEquals(ClientFixture.tree(new File(f.data, "demo/1")), ClientFixture.tree(f.app));
            assertEquals(1, client.getCurrentRevision().getId());
            // once installed, the local package is dropped
            assertNull(client.loadLocalPackage());
        } finally {
            f.stop();
        }
    }
}
