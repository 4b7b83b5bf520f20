package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.jalvirix.updatesys.transport.exchange.ErrorCode;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Update check: runUpdateCheck() and createPackage() against the update-server stand-in, one answer of
 * the server after the other.
 */
public class UpdateCheckTest {
    @TempDir
    File                  tmp;
    private ClientFixture f;

    @BeforeEach
    public void start() throws Exception {
        f = new ClientFixture(tmp);
        f.revision(1, "a.txt", "one");
        Files.write(new File(f.data, "demo/1.name").toPath(), "First".getBytes(ClientFixture.UTF8));
        Files.write(new File(f.data, "demo/1.changelog.txt").toPath(), "what is new".getBytes(ClientFixture.UTF8));
    }

    @AfterEach
    public void stop() {
        f.stop();
    }

    @Test
    public void packageUpToDateAndEmpty() throws Exception {
        final UpdateClient client = new UpdateClient(f.setup(), f.builder()) {
            @Override
            public boolean isChangeLogEnabled() {
                return true;
            }
        };
        client.runUpdateCheck();
        assertEquals(ResponseStatus.URL, client.getUpdate().getResponseStatus());
        assertEquals(1, client.getUpdate().getPackageResponse().getDestRevision());
        assertNotNull(client.getUpdate().getPackageResponse().getUrls().get(0).getUrl());
        // the changelog offered by URL is fetched with the answer
        assertEquals("what is new", client.getUpdate().getDestRevision().getChangelog());
        // a revision file without a name (as an older client wrote it): OK keeps the server's name
        Files.write(client.getRevisionFile().toPath(), "1".getBytes(ClientFixture.UTF8));
        client.runUpdateCheck();
        assertEquals(ResponseStatus.OK, client.getUpdate().getResponseStatus());
        assertEquals(1, client.getCurrentRevision().getId());
        assertEquals("First", client.getCurrentRevision().getName());
        // an answer without a name keeps the stored one
        new File(f.data, "demo/1.name").delete();
        client.runUpdateCheck();
        assertEquals("First", client.getCurrentRevision().getName());
        // revision 2 has the same files: EMPTY, the client is at 2 without a package
        f.revision(2, "a.txt", "one");
        client.runUpdateCheck();
        assertEquals(ResponseStatus.EMPTY, client.getUpdate().getResponseStatus());
        assertEquals(2, client.getCurrentRevision().getId());
    }

    @Test
    public void waitThenPackage() throws Exception {
        f.server.waitCount = 1;
        final UpdateClient client = f.client();
        client.runUpdateCheck();
        assertEquals(ResponseStatus.WAIT, client.getUpdate().getResponseStatus());
        // createPackage waits the check interval and asks again
        assertEquals(ResponseStatus.URL, client.createPackage().getResponseStatus());
        assertEquals(ResponseStatus.URL, client.getUpdate().getResponseStatus());
    }

    @Test
    public void errorsAndLastChance() throws Exception {
        final UpdateClient client = f.client();
        f.server.errorCode = ErrorCode.LOCKED;
        assertThrows(ServerLockedException.class, () -> client.runUpdateCheck());
        f.server.errorCode = ErrorCode.PACKAGE_FAILED;
        assertThrows(PackageCreateException.class, () -> client.runUpdateCheck());
        f.server.errorCode = null;
        f.server.lastChance = true;
        assertThrows(LastChanceException.class, () -> client.runUpdateCheck());
        assertEquals(ResponseStatus.LASTCHANCE, client.getUpdate().getResponseStatus());
    }

    @Test
    public void deadFirstServer() throws Exception {
        final ServerSocket socket = new ServerSocket(0);
        final String dead = "http://127.0.0.1:" + socket.getLocalPort() + "/upd";
        socket.close();
        final UpdateClient client = new UpdateClient(f.setup(dead, f.server.getBaseUrl()), f.builder()) {
        };
        client.runUpdateCheck();
        assertEquals(ResponseStatus.URL, client.getUpdate().getResponseStatus());
        // the server that answered is asked first next time
        assertEquals(f.server.getBaseUrl(), client.getUpdateServer());
    }
}
