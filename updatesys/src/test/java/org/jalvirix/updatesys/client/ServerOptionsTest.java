/*
 * Tests how server options decide whether a file is kept on this machine and how signed options
 * are installed. keepFileAccordingToServerOption is checked against OS, JVM bitness, architecture
 * and parent extension IDs, and installed extensions persist across client instances.
 * runInstallation moves folders whose options reject this machine into ".0.updRemoved" siblings,
 * and revertOnException puts them back. The install helper builds the signed text and RSA
 * signature that installServerOption receives.
 */
package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.extensions.ExtensionManager;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.transport.exchange.BooleanTristate;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.os.CrossSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerOptionsTest {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    @TempDir
    File                         root;

    /**
     * Options that name extension IDs as parents; the assertions below show such a file is dropped
     * while none of those extensions is installed.
     */
    private static ServerOptions parents(String... ids) {
        final ServerOptions so = new ServerOptions();
        so.setParentIDList(new HashSet<String>(Arrays.asList(ids)));
        return so;
    }

    /**
     * Options that exclude the system this test runs on.
     */
    private static ServerOptions notThisSystem() {
        final ServerOptions so = new ServerOptions();
        if (CrossSystem.isWindows()) {
            so.setWindows(BooleanTristate.FALSE);
        } else if (CrossSystem.isMac()) {
            so.setMac(BooleanTristate.FALSE);
        } else {
            so.setLinux(BooleanTristate.FALSE);
        }
        return so;
    }

    @Test
    void keepFileAccordingToServerOption() throws Exception {
        final ExtensionManager em = (ExtensionManager) TestClient.create(root, null).getExtensionManager();
        // Empty options restrict nothing, so the file is kept.
        assertTrue(em.keepFileAccordingToServerOption(new ServerOptions()));
        assertFalse(em.keepFileAccordingToServerOption(notThisSystem()));
        ServerOptions so = new ServerOptions();
        so.setJvm64Bit(BooleanTristate.FALSE);
        // Excluding 64-bit JVMs keeps the file exactly when this JVM is not 64-bit.
        assertEquals(!Application.is64BitJvm(), em.keepFileAccordingToServerOption(so));
        so = new ServerOptions();
        // The lower-cased name of this machine's architecture family matches; the unknown name set
        // next does not.
        so.setArch(CrossSystem.getARCHFamily().name().toLowerCase(Locale.ENGLISH));
        assertTrue(em.keepFileAccordingToServerOption(so));
        so.setArch("no-such-arch");
        assertFalse(em.keepFileAccordingToServerOption(so));

        so = parents("Ext1", "ext2");
        assertFalse(em.keepFileAccordingToServerOption(so));
        // Parent IDs match install requests without regard to case: "EXT2" satisfies the parent
        // "ext2".
        em.requestInstall("EXT2");
        assertTrue(em.keepFileAccordingToServerOption(so));
        em.setRequestsDone();
        // installed extensions are kept across client instances
        final ExtensionManager reloaded = (ExtensionManager) TestClient.create(root, null).getExtensionManager();
        assertTrue(reloaded.keepFileAccordingToServerOption(so));
        final ServerOptions otherSystem = notThisSystem();
        otherSystem.write(so);
        assertFalse(reloaded.keepFileAccordingToServerOption(otherSystem));
        // The uninstall uses yet another casing, "ext2", and still removes the extension, so the
        // parent rule fails again.
        reloaded.requestUninstall("ext2");
        assertFalse(reloaded.keepFileAccordingToServerOption(so));
    }

    @Test
    void runInstallationMovesAsideRevertibly() throws Exception {
        final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        final KeyPair keys = kpg.generateKeyPair();
        // The client gets the Base64 X.509 encoding of the RSA public key, matching the private
        // key that install signs with.
        final UpdateClient client = TestClient.create(root, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        final File app = client.getWorkingDirectory();
        for (final String path : new String[] { "sys/a.txt", "ext/one/b.txt", "ext/two/c.txt", "kept.txt" }) {
            final File f = new File(app, path);
            f.getParentFile().mkdirs();
            java.nio.file.Files.write(f.toPath(), path.getBytes(UTF8));
        }
        ((ExtensionManager) client.getExtensionManager()).requestInstall("two");
        final ServerOptionsManager som = client.getServerOptionsManager();
        som.init();
        final int rev = 3;
        // Options for a folder are installed under "<folder>.serverOptions"; the sys folder's
        // options exclude this system.
        install(som, keys, rev, "sys", notThisSystem());
        install(som, keys, rev, "ext/one", parents("one"));
        install(som, keys, rev, "ext/two", parents("two"));

        // Rejected folders are moved aside, not deleted: sys becomes sys.0.updRemoved, ext/one is
        // gone, and kept.txt, which has no options, stays in place.
        client.getExtensionManager().runInstallation(som, client.getBackupFile());
        assertFalse(new File(app, "sys").exists());
        assertTrue(new File(app, "sys.0.updRemoved").isDirectory());
        assertFalse(new File(app, "ext/one").exists());
        assertTrue(new File(app, "ext/two/c.txt").isFile());
        assertTrue(new File(app, "kept.txt").isFile());
        som.save();
        // a new client reads the saved options and applies the folder's options to its children
        assertEquals(new HashSet<String>(Arrays.asList("one")), TestClient.create(root, null).getServerOptionsManager().compile().getServerOption("ext/one/b.txt").getParentIDList());

        // The moves were recorded in the client's backup file given to runInstallation, so the
        // revert restores both folders and removes the aside copy.
        client.revertOnException(new Exception("test"));
        assertTrue(new File(app, "sys/a.txt").isFile());
        assertTrue(new File(app, "ext/one/b.txt").isFile());
        assertFalse(new File(app, "sys.0.updRemoved").exists());
    }

    private static void install(ServerOptionsManager som, KeyPair keys, int rev, String path, ServerOptions so) throws Exception {
        final byte[] json = JSonStorage.serializeToJson(so).getBytes(UTF8);
        final String relPath = path + ".serverOptions";
        // The signed text holds, one per line with CRLF, the revision, the options path, the
        // SHA-256 of the JSON and the JSON's length in bytes.
        final String signed = rev + "\r\n" + relPath + "\r\n" + Hash.getSHA256(json) + "\r\n" + json.length;
        final String signature = Base64.getEncoder().encodeToString(AWSign.createSign(signed.getBytes(UTF8), keys.getPrivate(), true));
        som.installServerOption(new ByteArrayInputStream(json), relPath, signature, rev);
    }
}
