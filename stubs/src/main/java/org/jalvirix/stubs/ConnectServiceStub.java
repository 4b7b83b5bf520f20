package org.jalvirix.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.service.ConnectServiceWindowsImpl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the connect service, the local service that runs a client option's file for the
 * update client (ServiceInstallation, ServiceExecuter). Listens on 127.0.0.1 and answers
 * /version?accessToken=.. with {"version":1} and /elevate?accessToken=..&amp;path=.. by running the
 * file (directly if executable, else with /bin/sh) once the token matches and path and
 * path.signature exist; the output lines are streamed, followed by Connect-Service-Result:Success
 * if the file exits with 0.
 * <p>
 * While running it keeps &lt;ProgramData&gt;/ConnectService/stub-&lt;port&gt;/service.json with its port
 * and access token, where ConnectServiceWindowsImpl finds it (on other systems the client uses
 * that class with -DCONNECT_SERVICE_CLASS=org.jalvirix.updatesys.service.ConnectServiceWindowsImpl
 * and the environment variable PROGRAMDATA).
 * <p>
 * Start: ConnectServiceStub &lt;port&gt; [ProgramData folder, default: environment PROGRAMDATA].
 */
public class ConnectServiceStub {
    private static final Charset  UTF8        = Charset.forName("UTF-8");
    private final String          accessToken = UUID.randomUUID().toString();
    private final File            infoFile;
    private final HttpServer      server;
    private final ExecutorService executor    = Executors.newCachedThreadPool();

    /**
     * @param programData
     *            null for the environment variable PROGRAMDATA
     * @param port
     *            0 for a free port
     */
    public ConnectServiceStub(File programData, final int port) throws IOException {
        if (programData == null) {
            if (System.getenv("PROGRAMDATA") == null) {
                throw new IllegalArgumentException("PROGRAMDATA is not set");
            }
            programData = new File(System.getenv("PROGRAMDATA"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        infoFile = new File(programData, ConnectServiceWindowsImpl.FOLDER + "/stub-" + getPort() + "/" + ConnectServiceWindowsImpl.INFO_FILE);
    }

    public void start() throws IOException {
        server.start();
        final Map<String, Object> info = new HashMap<String, Object>();
        info.put("port", getPort());
        info.put("accessToken", accessToken);
        infoFile.getParentFile().mkdirs();
        final OutputStream os = new FileOutputStream(infoFile);
        try {
            os.write(JSonStorage.serializeToJsonByteArray(info));
        } finally {
            os.close();
        }
    }

    public void stop() {
        infoFile.delete();
        infoFile.getParentFile().delete();
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getAccessToken() {
        return accessToken;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final Map<String, String> query = UpdateServerStub.query(exchange);
            final String path = exchange.getRequestURI().getPath();
            final File file = query.get("path") == null ? null : new File(query.get("path"));
            if (!accessToken.equals(query.get("accessToken"))) {
                UpdateServerStub.send(exchange, 403, "text/plain", "Invalid access token".getBytes(UTF8));
            } else if ("/version".equals(path)) {
                UpdateServerStub.send(exchange, 200, "application/json", "{\"version\":1}".getBytes(UTF8));
            } else if (!"/elevate".equals(path)) {
                UpdateServerStub.send(exchange, 404, "text/plain", "Not found".getBytes(UTF8));
            } else if (file == null || !file.isFile() || !new File(file.getAbsolutePath() + ".signature").exists()) {
                UpdateServerStub.send(exchange, 404, "text/plain", ("Missing file or signature: " + file).getBytes(UTF8));
            } else {
                final ProcessBuilder pb = new ProcessBuilder(file.canExecute() ? Arrays.asList(file.getAbsolutePath()) : Arrays.asList("/bin/sh", file.getAbsolutePath()));
                pb.directory(file.getParentFile());
                pb.redirectErrorStream(true);
                final Process process = pb.start();
                process.getOutputStream().close();
                exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
                // chunked, so every line reaches the client as it comes
                exchange.sendResponseHeaders(200, 0);
                final OutputStream os = exchange.getResponseBody();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF8));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        os.write((line + "\n").getBytes(UTF8));
                        os.flush();
                    }
                } finally {
                    reader.close();
                }
                if (process.waitFor() == 0) {
                    os.write("Connect-Service-Result:Success\n".getBytes(UTF8));
                }
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.out.println("Usage: ConnectServiceStub <port> [ProgramData folder]");
            System.exit(1);
        }
        final ConnectServiceStub stub = new ConnectServiceStub(args.length > 1 ? new File(args[1]) : null, Integer.parseInt(args[0]));
        stub.start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("Connect service: port " + stub.getPort() + ", " + stub.infoFile);
    }
}
