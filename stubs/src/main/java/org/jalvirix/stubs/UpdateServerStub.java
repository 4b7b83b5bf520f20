package org.jalvirix.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.Constants;
import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.ErrorCode;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.TimeSyncResponse;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;
import org.jalvirix.updatesys.transport.exchange.batch.BatchRequest;
import org.jalvirix.updatesys.transport.exchange.batch.BatchResponse;
import org.jalvirix.updatesys.transport.exchange.batch.JobRequest;
import org.jalvirix.updatesys.transport.exchange.batch.JobResponse;
import org.jalvirix.updatesys.transport.exchange.json.LastChanceJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.PackageJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.ServerJsonResponse;
import org.jalvirix.updatesys.transport.exchange.setup.RepoStorable;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the update server: answers the client's pkg, ids
 * and batch requests below getBaseUrl() on 127.0.0.1, builds real signed packages from revision
 * folders and serves them (with Range) and the changelogs.
 * <p>
 * Data folder: &lt;data&gt;/&lt;app&gt;/&lt;rev&gt;/... holds the files of revision rev (an int) of
 * application app, optionally with &lt;rev&gt;.name (revision name) and &lt;rev&gt;.changelog.txt beside
 * it. A file x.clientOptions in a revision folder is sent as the client options of x. The key pair
 * is kept in &lt;data&gt;/private.key (PKCS#8) and &lt;data&gt;/public.key (X.509), both Base64 text,
 * and created on first start; built packages go to &lt;data&gt;/.packages/.
 * <p>
 * Start: UpdateServerStub &lt;port&gt; &lt;data folder&gt;; it prints the base URL and the public key
 * for the client setup. The public fields switch on the cases the client handles.
 */
public class UpdateServerStub {
    private static final Charset UTF8              = Charset.forName("UTF-8");

    /** the next n package answers are WAIT */
    public volatile int          waitCount;
    /** while set, package requests are answered ERROR with this code */
    public volatile ErrorCode    errorCode;
    /** while set, package requests are answered LASTCHANCE with the full package of the newest revision */
    public volatile boolean      lastChance;
    /** ASYNC, BUSY or WAIT_HID: sent once, as the whole answer to the next pkg, ids or batch request */
    public volatile String       controlJob;
    /** if 0 or more, the next package download ends after that many bytes */
    public volatile long         cutDownloadAfter  = -1;
    /** relative path whose signature is wrong in packages built from now on */
    public volatile String       corruptSignature;
    public volatile boolean      encrypted;
    /** if set, batch answers carry this UID for the client to keep */
    public volatile String       uid;
    /** answer to the ids request */
    public volatile List<String> optionals         = new ArrayList<String>();

    private final File           dataFolder;
    private final File           packageFolder;
    private final PrivateKey     privateKey;
    private final String         publicKey;
    private final HttpServer     server;
    private final ExecutorService executor         = Executors.newCachedThreadPool();
    /** built packages by file name, so a package keeps its hash across requests (resume) */
    private final Map<String, PackageJsonResponse> packages = new HashMap<String, PackageJsonResponse>();

    /**
     * @param port
     *            0 for a free port
     */
    public UpdateServerStub(final File dataFolder, final int port) throws Exception {
        this.dataFolder = dataFolder;
        this.packageFolder = new File(dataFolder, ".packages");
        final File privateFile = new File(dataFolder, "private.key");
        final File publicFile = new File(dataFolder, "public.key");
        if (!privateFile.isFile() || !publicFile.isFile()) {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            final KeyPair pair = generator.generateKeyPair();
            dataFolder.mkdirs();
            write(privateFile, Base64.getEncoder().encode(pair.getPrivate().getEncoded()));
            write(publicFile, Base64.getEncoder().encode(pair.getPublic().getEncoded()));
        }
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(new String(IO.readFile(privateFile), UTF8).trim())));
        publicKey = new String(IO.readFile(publicFile), UTF8).trim();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upd/", this::handle);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The update server URL for the client setup.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/upd";
    }

    /**
     * Base64 of the X.509 encoded public key, the client setup's public signature key.
     */
    public String getPublicKey() {
        return publicKey;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final long connectTime = System.currentTimeMillis();
        final long connectNanos = System.nanoTime();
        try {
            exchange.getResponseHeaders().add(Constants.HTTP_HEADER_FCGI, "1");
            final String[] path = exchange.getRequestURI().getPath().substring("/upd/".length()).split("/");
            final Map<String, String> query = query(exchange);
            if (path.length == 1 && (Constants.NAMESPACE_PKG.equals(path[0]) || Constants.NAMESPACE_IDS.equals(path[0]) || Constants.NAMESPACE_BATCH.equals(path[0]))) {
                final byte[] body = readBody(exchange);
                final long readNanos = System.nanoTime();
                final String control = takeControlJob();
                if (control != null) {
                    final BatchResponse response = new BatchResponse();
                    response.getJobs().add(new JobResponse(control));
                    sendBatch(exchange, response);
                } else if (Constants.NAMESPACE_PKG.equals(path[0])) {
                    send(exchange, 200, "application/json; charset=utf-8", JSonStorage.serializeToJsonByteArray(pkg(query)));
                } else if (Constants.NAMESPACE_IDS.equals(path[0])) {
                    send(exchange, 200, "application/json; charset=utf-8", JSonStorage.serializeToJsonByteArray(optionals));
                } else {
                    final BatchRequest request = JSonStorage.restoreFromString(new String(body, UTF8), BatchRequest.TYPE);
                    final BatchResponse response = new BatchResponse();
                    for (final JobRequest job : request.getJobs()) {
                        final JobResponse answer;
                        if (BatchJobType.TIME_SYNC.name().equals(job.getName())) {
                            final TimeSyncResponse sync = new TimeSyncResponse();
                            sync.setConnectTime(connectTime);
                            sync.setPayloadReadOffset(readNanos - connectNanos);
                            sync.setSendOffset(System.nanoTime() - connectNanos);
                            answer = new JobResponse(job.getName(), sync);
                        } else if (BatchJobType.REQUEST_REPO.name().equals(job.getName())) {
                            answer = new JobResponse(job.getName(), repo(JSonStorage.restoreFromString(job.getJson(), TypeRef.STRING)));
                        } else {
                            answer = new JobResponse(job.getName(), isJobType(job.getName()));
                        }
                        response.getJobs().add(answer.id(job.getId()));
                    }
                    if (uid != null) {
                        response.getJobs().add(new JobResponse(Constants.JOB_RESPONSE_NEW_UID, uid));
                    }
                    sendBatch(exchange, response);
                }
            } else if (path.length == 2 && "dl".equals(path[0])) {
                download(exchange, path[1]);
            } else if (path.length == 3 && Constants.NAMESPACE_CHLG.equals(path[0]) && changelog(path[1], toInt(path[2])).isFile()) {
                send(exchange, 200, "text/plain; charset=UTF-8", IO.readFile(changelog(path[1], toInt(path[2]))));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(UTF8));
            }
        } catch (final Throwable e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
        } finally {
            exchange.close();
        }
    }

    /**
     * The answer to a package request: the step from the client's revision (srev) to the newest
     * one (or the one named by dst).
     */
    private synchronized ServerJsonResponse pkg(final Map<String, String> query) throws Exception {
        final String app = query.get(Constants.REPO_NAME);
        final int head = app == null || app.startsWith(".") ? -1 : newest(new File(dataFolder, app));
        final int srev = toInt(query.get(Constants.REPO_INSTALLED_REVISION));
        int dst = toInt(query.get(Constants.REQUESTED_DEST_REVISION));
        if (dst < 0 || !new File(dataFolder, app + "/" + dst).isDirectory()) {
            dst = head;
        }
        ServerJsonResponse ret = new ServerJsonResponse();
        if (head < 0) {
            ret.setStatus(ResponseStatus.ERROR);
            ret.setErrorCode(ErrorCode.PACKAGE_FAILED);
        } else if (errorCode != null) {
            ret.setStatus(ResponseStatus.ERROR);
            ret.setErrorCode(errorCode);
            ret.setDestRevision(head);
        } else if (lastChance) {
            final PackageJsonResponse full = buildPackage(app, -1, head, false, DeduplicationMode.NONE);
            final LastChanceJsonResponse last = new LastChanceJsonResponse();
            last.setStatus(ResponseStatus.LASTCHANCE);
            last.setDestRevision(head);
            last.setLastChanceURL(full.getUrls().get(0).getUrl());
            last.setHash(full.getHash());
            last.setSize(full.getSize());
            last.setUrls(full.getUrls());
            ret = last;
        } else if (srev >= dst) {
            ret.setStatus(ResponseStatus.OK);
            ret.setDestRevision(srev);
        } else if (waitCount > 0) {
            waitCount--;
            ret.setStatus(ResponseStatus.WAIT);
            ret.setEta(waitCount * 1000L);
            ret.setCheckInterval(1000);
        } else {
            DeduplicationMode dedup = DeduplicationMode.NONE;
            if (query.get(Constants.DEDUPE_MODE) != null) {
                dedup = DeduplicationMode.valueOf(query.get(Constants.DEDUPE_MODE));
            }
            ret = buildPackage(app, srev, dst, "true".equals(query.get(Constants.JAR_DIFF_ENABLED)), dedup);
            if (ret == null) {
                ret = new ServerJsonResponse();
                ret.setStatus(ResponseStatus.EMPTY);
                ret.setDestRevision(dst);
            }
        }
        if (ret.getDestRevision() > 0) {
            final File name = new File(dataFolder, app + "/" + ret.getDestRevision() + ".name");
            if (name.isFile()) {
                ret.setDestRevisionName(new String(IO.readFile(name), UTF8).trim());
            }
            final File changelog = changelog(app, ret.getDestRevision());
            if ("true".equals(query.get(Constants.CHANGELOG_REQUESTED)) && changelog.isFile()) {
                final byte[] text = IO.readFile(changelog);
                ret.setChangeLogUrls(urls(getBaseUrl() + "/" + Constants.NAMESPACE_CHLG + "/" + app + "/" + ret.getDestRevision()));
                ret.setChangeLogHash(Hash.getSHA256(text));
                ret.setChangeLogSize(text.length);
            }
        }
        ret.setSrvTime(System.currentTimeMillis());
        return ret;
    }

    /**
     * @return the URL answer for the package, null if the step has no entries
     */
    private PackageJsonResponse buildPackage(final String app, final int srev, final int dst, final boolean jarDiff, final DeduplicationMode dedup) throws Exception {
        final boolean encrypt = encrypted;
        final String corrupt = corruptSignature;
        final String name = app + "_" + srev + "_" + dst + "_" + jarDiff + "_" + dedup + "_" + encrypt + (corrupt == null ? "" : "_" + Hash.getMD5(corrupt)) + ".pkg";
        if (!packages.containsKey(name)) {
            final File src = new File(dataFolder, app + "/" + srev);
            final File file = new File(packageFolder, name);
            packageFolder.mkdirs();
            final PackageBuilder builder = new PackageBuilder(privateKey, dst, corrupt);
            PackageJsonResponse ret = null;
            if (builder.build(src.isDirectory() ? src : null, new File(dataFolder, app + "/" + dst), jarDiff, dedup, encrypt ? publicKey : null, file)) {
                ret = new PackageJsonResponse();
                ret.setStatus(ResponseStatus.URL);
                ret.setDestRevision(dst);
                ret.setSize(file.length());
                ret.setHash(Hash.getHash(new FileInputStream(file), "SHA-256", -1, true));
                ret.setUrls(urls(getBaseUrl() + "/dl/" + name));
                ret.setDownloadID(name);
                ret.setEncrypted(encrypt);
                ret.setContentSize(builder.getContentSize());
                ret.setDiskSpaceChanges(builder.getDiskSpaceChanges());
            }
            packages.put(name, ret);
        }
        return packages.get(name) == null ? null : new PackageJsonResponse(packages.get(name));
    }

    /**
     * Sends a built package, from the start of a "Range: bytes=N-" request on.
     */
    private void download(final HttpExchange exchange, final String name) throws IOException {
        final File file = new File(packageFolder, name);
        synchronized (this) {
            if (packages.get(name) == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(UTF8));
                return;
            }
        }
        final long size = file.length();
        final String range = exchange.getRequestHeaders().getFirst("Range");
        final long start = range == null ? 0 : Long.parseLong(range.replaceAll("^bytes=(\\d+)-.*$", "$1"));
        final String challenge = exchange.getRequestHeaders().getFirst("X-CDN-SIGNATURE-CHALLENGE");
        if (challenge != null) {
            exchange.getResponseHeaders().add("X-CDN-SIGNATURE", challenge + ".Nanachi." + challenge);
        }
        if (start >= size && range != null) {
            exchange.getResponseHeaders().add("Content-Range", "bytes */" + size);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        long left = size - start;
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        if (range != null) {
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, left);
        synchronized (this) {
            if (cutDownloadAfter >= 0) {
                left = Math.min(left, cutDownloadAfter);
                cutDownloadAfter = -1;
            }
        }
        final InputStream is = new FileInputStream(file);
        try {
            is.skip(start);
            final OutputStream os = exchange.getResponseBody();
            final byte[] buffer = new byte[65536];
            int read;
            while (left > 0 && (read = is.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                os.write(buffer, 0, read);
                left -= read;
            }
            // closing a body shorter than announced drops the connection: the client sees a cut download
            os.flush();
        } finally {
            is.close();
        }
    }

    private synchronized String takeControlJob() {
        final String ret = controlJob;
        controlJob = null;
        return ret;
    }

    /**
     * Tracking jobs are acknowledged, unknown jobs are not.
     */
    private static boolean isJobType(final String name) {
        for (final BatchJobType type : BatchJobType.values()) {
            if (type.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The client setup of an application served here, null for an unknown one.
     */
    private RepoStorable repo(final String app) {
        if (app == null || newest(new File(dataFolder, app)) < 0) {
            return null;
        }
        final RepoStorable ret = new RepoStorable();
        ret.setRepoName(app);
        ret.setNamespace(app);
        ret.setUpdateServers(new String[] { getBaseUrl() });
        ret.setPublicSignatureKey(publicKey);
        return ret;
    }

    private File changelog(final String app, final int rev) {
        return new File(dataFolder, app + "/" + rev + ".changelog.txt");
    }

    /**
     * The highest revision folder of an application, -1 if none.
     */
    private static int newest(final File appFolder) {
        int ret = -1;
        final File[] files = appFolder.listFiles();
        if (files != null) {
            for (final File f : files) {
                if (f.isDirectory() && f.getName().matches("\\d+")) {
                    ret = Math.max(ret, Integer.parseInt(f.getName()));
                }
            }
        }
        return ret;
    }

    private static DownloadUrlList urls(final String url) {
        final DownloadMirror mirror = new DownloadMirror();
        mirror.setUrl(url);
        final DownloadUrlList ret = new DownloadUrlList();
        ret.add(mirror);
        return ret;
    }

    private static int toInt(final String value) {
        return value == null || !value.matches("-?\\d+") ? -1 : Integer.parseInt(value);
    }

    private static byte[] readBody(final HttpExchange exchange) throws IOException {
        InputStream is = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            is = new GZIPInputStream(is);
        }
        try {
            return IO.readStream(-1, is);
        } finally {
            is.close();
        }
    }

    static Map<String, String> query(final HttpExchange exchange) throws UnsupportedEncodingException {
        final Map<String, String> ret = new HashMap<String, String>();
        final String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (final String pair : query.split("&")) {
                final int index = pair.indexOf('=');
                if (index > 0) {
                    ret.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
                }
            }
        }
        return ret;
    }

    private static void sendBatch(final HttpExchange exchange, final BatchResponse response) throws IOException {
        response.setSrvTime(System.currentTimeMillis());
        send(exchange, 200, "application/json; charset=utf-8", ("BATCH:" + BatchResponse.MAPPER.objectToString(response)).getBytes(UTF8));
    }

    static void send(final HttpExchange exchange, final int code, final String contentType, final byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private static void write(final File file, final byte[] content) throws IOException {
        final OutputStream os = new FileOutputStream(file);
        try {
            os.write(content);
        } finally {
            os.close();
        }
    }

    public static void main(final String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("Usage: UpdateServerStub <port> <data folder>");
            System.exit(1);
        }
        final UpdateServerStub stub = new UpdateServerStub(new File(args[1]), Integer.parseInt(args[0]));
        stub.start();
        System.out.println("Update server: " + stub.getBaseUrl());
        System.out.println("Public key: " + stub.getPublicKey());
    }
}
