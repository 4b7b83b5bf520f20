package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.jalvirix.stubs.ConnectServiceStub;
import org.jalvirix.updatesys.service.ServiceMissingSuccessMarkerException;
import org.jalvirix.utils.Exceptions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Client options: a package entry x.clientOptions makes the client run x once the package is installed,
 * through the connect service or by its command line; a failure reverts the installation unless
 * the options say IGNORE.
 */
class ClientOptionsTest {
    @TempDir
    File                  root;
    private ClientFixture fixture;

    @BeforeEach
    void start() throws Exception {
        fixture = new ClientFixture(root);
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void runThroughConnectService() throws Exception {
        final String options = "{\"executeService\":\"TRUE\"}";
        fixture.revision(1, "run.sh", "echo elevated > ran.txt\n", "run.sh.signature", "sig", "run.sh.clientOptions", options);
        final ConnectServiceStub service = new ConnectServiceStub(null, 0);
        service.start();
        try {
            final UpdateClient client = fixture.client();
            ClientFixture.update(client);
            assertEquals("elevated\n", ClientFixture.tree(fixture.app).get("ran.txt"));
            // the script fails, so the service sends no success marker
            fixture.revision(2, "run.sh", "exit 1\n", "run.sh.signature", "sig", "run.sh.clientOptions", options);
            final InstallException e = assertThrows(InstallException.class, () -> ClientFixture.update(client));
            assertTrue(Exceptions.containsInstanceOf(e, ServiceMissingSuccessMarkerException.class));
            assertEquals("echo elevated > ran.txt\n", ClientFixture.tree(fixture.app).get("run.sh"));
        } finally {
            service.stop();
        }
    }

    @Test
    void failedFallbackRevertsTheInstallation() throws Exception {
        fixture.revision(1, "a.txt", "a");
        final UpdateClient client = fixture.client();
        ClientFixture.update(client);
        // run.sh is no zip with a launch.bat, so the fallback fails
        fixture.revision(2, "a.txt", "a", "run.sh", "echo x\n", "run.sh.clientOptions", "{\"executeServiceFallback\":\"TRUE\"}");
        assertThrows(ConnectServiceExecutionException.class, () -> ClientFixture.update(client));
        assertFalse(new File(fixture.app, "run.sh").exists());
        assertEquals(1, client.getCurrentRevision().getId());
    }

    @Test
    void runByCommandLineWithSuccessRegexAndFailedAction() throws Exception {
        final String ok = "{\"installCMDLine\":[\"/bin/sh\",\"%filepath%\",\"%fileparentpath%\"],\"executionSuccessRegex\":\"INSTALLED-\\\\d+\"";
        fixture.revision(1, "run.sh", "echo INSTALLED-42 > \"$1/ran.txt\"; cat \"$1/ran.txt\"\n", "run.sh.clientOptions", ok + "}");
        final UpdateClient client = fixture.client();
        ClientFixture.update(client);
        assertEquals("INSTALLED-42\n", ClientFixture.tree(fixture.app).get("ran.txt"));
        assertEquals(1, client.getCurrentRevision().getId());
        // the regex does not match: IGNORE keeps the installation
        fixture.revision(2, "run.sh", "echo failed\n", "run.sh.clientOptions", ok + ",\"failedAction\":\"IGNORE\"}", "b.txt", "b");
        ClientFixture.update(client);
        assertEquals("b", ClientFixture.tree(fixture.app).get("b.txt"));
        assertEquals(2, client.getCurrentRevision().getId());
        // REVERT (the default) restores revision 2
        fixture.revision(3, "run.sh", "echo failed again\n", "run.sh.clientOptions", ok + "}", "b.txt", "b", "c.txt", "c");
        assertThrows(InstallException.class, () -> ClientFixture.update(client));
        assertFalse(new File(fixture.app, "c.txt").exists());
        assertEquals("echo failed\n", ClientFixture.tree(fixture.app).get("run.sh"));
        assertEquals(2, client.getCurrentRevision().getId());
    }
}
