package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.jalvirix.stubs.ConnectServiceStub;
import org.jalvirix.updatesys.service.ConnectServiceWindowsImpl;
import org.jalvirix.updatesys.service.ServiceExecuter;
import org.jalvirix.updatesys.service.ServiceInstallation;
import org.jalvirix.updatesys.service.ServiceMissingSuccessMarkerException;
import org.jalvirix.updatesys.service.ServiceUnexpectedResponseCodeException;
import org.jalvirix.updatesys.service.ServiceUtils;
import org.jalvirix.updatesys.service.ServiceUtils.CSValidationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connect service utilities against the running stand-in, found the way the client
 * finds it (PROGRAMDATA and CONNECT_SERVICE_CLASS are set by the surefire configuration).
 */
class ConnectServiceTest {
    @TempDir
    File root;

    @Test
    void installationsAreFoundAndOnlyAnsweringOnesCountAsRunning() throws Exception {
        // a service.json whose service is gone
        final File dead = new File(System.getenv("PROGRAMDATA"), ConnectServiceWindowsImpl.FOLDER + "/dead-" + root.getName());
        final ServerSocket socket = new ServerSocket(0);
        final int closedPort = socket.getLocalPort();
        socket.close();
        dead.mkdirs();
        Files.write(new File(dead, ConnectServiceWindowsImpl.INFO_FILE).toPath(), ("{\"port\":" + closedPort + ",\"accessToken\":\"x\"}").getBytes(ClientFixture.UTF8));
        final ConnectServiceStub stub = new ConnectServiceStub(null, 0);
        stub.start();
        try {
            final ServiceInstallation running = new ServiceInstallation(stub.getPort(), stub.getAccessToken());
            assertTrue(ServiceUtils.getInstallations().contains(running));
            assertTrue(ServiceUtils.getInstallations().contains(new ServiceInstallation(closedPort, "x")));
            final ServiceInstallation found = ServiceUtils.getRunningServiceInstallation();
            assertEquals(running, found);
            assertEquals(1, found.getVersion());
        } finally {
            stub.stop();
            new File(dead, ConnectServiceWindowsImpl.INFO_FILE).delete();
            dead.delete();
        }
        assertFalse(ServiceUtils.getInstallations().contains(new ServiceInstallation(stub.getPort(), stub.getAccessToken())));
    }

    @Test
    void connectServicePackageNeedsSignatureAndLaunchBat() throws Exception {
        ServiceUtils.validateConnectServicePackage(signed(ClientFixture.zip(new File(root, "good.zip"), "launch.bat", "echo hi")));
        // no signature beside it
        final File unsigned = ClientFixture.zip(new File(root, "unsigned.zip"), "launch.bat", "echo hi");
        assertThrows(CSValidationException.class, () -> ServiceUtils.validateConnectServicePackage(unsigned));
        final File noBat = signed(ClientFixture.zip(new File(root, "nobat.zip"), "other.bat", "echo hi"));
        assertThrows(CSValidationException.class, () -> ServiceUtils.validateConnectServicePackage(noBat));
        final File emptyBat = signed(ClientFixture.zip(new File(root, "empty.zip"), "launch.bat", ""));
        assertThrows(CSValidationException.class, () -> ServiceUtils.validateConnectServicePackage(emptyBat));
    }

    @Test
    void executerRunsFileAndChecksSuccessMarker() throws Exception {
        final ConnectServiceStub stub = new ConnectServiceStub(null, 0);
        stub.start();
        try {
            final ServiceExecuter executer = new ServiceExecuter(new ServiceInstallation(stub.getPort(), stub.getAccessToken()));
            final File ok = script("ok.sh", "echo elevated > ran.txt\necho step 7\n");
            executer.execute("ok", ok, null);
            assertEquals("elevated\n", new String(Files.readAllBytes(new File(root, "ran.txt").toPath()), ClientFixture.UTF8));
            // an own success regex replaces the default marker
            executer.execute("ok", ok, "step \\d");
            assertThrows(ServiceMissingSuccessMarkerException.class, () -> executer.execute("ok", ok, "step 8"));
            // exit code 1: the service leaves out the marker
            assertThrows(ServiceMissingSuccessMarkerException.class, () -> executer.execute("fail", script("fail.sh", "exit 1\n"), null));
            final File unsigned = new File(root, "unsigned.sh");
            Files.write(unsigned.toPath(), "exit 0\n".getBytes(ClientFixture.UTF8));
            assertEquals(404, assertThrows(ServiceUnexpectedResponseCodeException.class, () -> executer.execute("unsigned", unsigned, null)).responseCode);
        } finally {
            stub.stop();
        }
    }

    private File script(final String name, final String content) throws Exception {
        final File file = new File(root, name);
        Files.write(file.toPath(), content.getBytes(ClientFixture.UTF8));
        return signed(file);
    }

    /**
     * Puts the .signature the connect service asks for beside the file.
     */
    private static File signed(final File file) throws Exception {
        Files.write(new File(file.getAbsolutePath() + ".signature").toPath(), new byte[] { 1 });
        return file;
    }
}
