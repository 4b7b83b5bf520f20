package org.jalvirix.updatesys.client;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.PublicKey;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.net.protocol.http.HTTPConstants;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.extensions.ExtensionManagerInterface;
import org.jalvirix.updatesys.client.http.GETProgressAdapter;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.iid.HIDProviderInterface;
import org.jalvirix.updatesys.client.servertime.ServerTimeHandler;
import org.jalvirix.updatesys.transport.DataExchange;
import org.jalvirix.updatesys.transport.Ids;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.ClientOptions;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.TimeSyncResponse;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;
import org.jalvirix.updatesys.transport.exchange.batch.BatchRequest;
import org.jalvirix.updatesys.transport.exchange.batch.BatchResponse;
import org.jalvirix.updatesys.transport.exchange.batch.JobRequest;
import org.jalvirix.updatesys.transport.exchange.batch.JobResponse;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.track.DiscardReason;
import org.jalvirix.utils.BinaryUtils;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.NonInterruptibleRunnableSimple;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.Time;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.BasicHTTP.BadRangeResponse;
import org.jalvirix.utils.net.BasicHTTP.BadResponseLengthException;
import org.jalvirix.utils.net.BasicHTTP.BasicHTTPException;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseCode;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseException;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPConnectionImpl;
import org.jalvirix.utils.net.httpconnection.HTTPConnectionProfiler;
import org.jalvirix.utils.net.httpconnection.HTTPConnectionUtils;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * Base update client: sends requests to the update server with retries and a global timeout, syncs
 * time against the server, checks package downloads and loads changelogs from mirrors.
 */
public abstract class UpdateClient {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    protected final HttpClientInterface           httpClient;
    private UrlFactoryInterface                   urlBuilder;
    private final UpdateClientSetupInterface      setup;
    private final PublicKey                       publicKey;
    private final ExtensionManagerInterface       extensionManager;
    protected LogInterface                        logger;

    protected Pkg                                 update;

    protected File                                workingDirectory;

    private final File                            revisionFile;

    protected ModuleProgress                      moduleProgress;

    private boolean                               validatePackageDownloadConnection = true;

    private final ImplBuilder                     builder;

    private volatile DownloadProgress             downloadProgress                  = new DownloadProgress();

    private final PathBuilder                     pathBuilder;

    private DownloadMirror                        lastUsedDownloadMirror;

    protected HIDProviderInterface                hidProvider;

    protected final ServerTimeHandler             serverTime;

    /**
     * No-op hook; subclasses may override it to record a discarded package with its size and
     * reason.
     */
    protected void trackDiscardedPackage(final PackageResponseInterface pkg, final long fileSize, final DiscardReason reason) {
    }

    /**
     * Accepts a package download answer only if it is the full file for a plain request, or a part
     * starting where requested; throws otherwise. Redirect codes pass unchecked.
     */
    protected void validatePackageDownloadConnection(final String mirrorURL, final HTTPConnection connection, final PackageResponseInterface pkgResponse) throws IOException {
        final long[] requestRange = HTTPConnectionUtils.parseRequestRange(connection);

        switch (connection.getResponseCode()) {
        case 200:
            /* we initiate no rangerequest */
            if (requestRange[0] > 0) {
                if (StringUtils.contains(connection.getContentType(), "html")) {
                    throw new InvalidResponseException(connection);
                }
                throw new BadRangeResponse(connection);
            }
            final long completeContentLength = connection.getCompleteContentLength();

            // A negative length means the server sent none, so only a known, differing size fails.
            if (completeContentLength >= 0 && completeContentLength != pkgResponse.getSize()) {
                /* not the full file */
                if (StringUtils.contains(connection.getContentType(), "html")) {
                    throw new InvalidResponseException(connection);
                }
                throw new BadResponseLengthException(connection, pkgResponse.getSize());
            }

            break;
        case 206:
            /*
             * 206 Partial content
             *
             * A server sends this response to a range GET request
             */
            final long[] responseRange = connection.getRange();
            if (responseRange != null) {
                // Index 2 holds the total size from the range answer; negative means unknown.
                if (responseRange[2] >= 0 && responseRange[2] != pkgResponse.getSize()) {
                    /* not the full file */
                    if (StringUtils.contains(connection.getContentType(), "html")) {
                        throw new InvalidResponseException(connection);
                    }
                    throw new BadResponseLengthException(connection, pkgResponse.getSize());
                }
                // A request start of -1 means no range was asked for, so the part must start at
                // byte 0.
                if (requestRange[0] == -1 && responseRange[0] != 0) {
                    throw new BadRangeResponse(connection);
                }
                if (requestRange[0] >= 0 && requestRange[0] != responseRange[0]) {
                    throw new BadRangeResponse(connection);
                } else {
                    break;
                }
            } else {
                // A 206 without a range cannot be checked and is rejected.
                throw new BadRangeResponse(connection);
            }
        case 301:
        case 302:
        case 303:
        case 307:
            /*
             * redirect of server to other domain, maybe a redirect to a
             * html error page
             */
            break;
        case 416:
            throw new BadRangeResponse(connection);
        default:
            throw new InvalidResponseCode(connection);
        }
    }

    public DownloadProgress getDownloadProgress() {
        return this.downloadProgress;
    }

    /**
     * Tries mirrors in order and returns the first body that loads. Returns null when there are no
     * mirrors; if all fail, the first failure is thrown and later ones are only logged.
     */
    private String downloadChangelog(final String changeLogHash, final long changeLogSize, final DownloadUrlList changeLogUrls) throws TransportException {
        Exception firstException = null;
        final List<DownloadMirror> mirrors = changeLogUrls == null ? null : this.getDownloadMirrors(changeLogUrls, null);
        if (mirrors != null) {
            for (final DownloadMirror mirror : mirrors) {
                try {
                    final byte[] bytes = this.getHttpClientInterface().get(this, new URL(mirror.getUrl()));
                    if (bytes == null) {
                        throw new TransportException("No Bytes loaded");
                    }
                    // The hash is checked only when it is exactly 64 hex digits, the length of a
                    // SHA-256 hex string; otherwise the bytes are taken unchecked.
                    if (changeLogHash != null && changeLogHash.matches("^[a-fA-F0-9]{64}$")) {
                        // "sha-256"
                        final String hash = Hash.getBytesHash(bytes, "SHA-256");
                        if (!StringUtils.equalsIgnoreCase(hash, changeLogHash)) {
                            throw new TransportException("Hash Mismatch: " + changeLogHash + "!=" + hash);
                        }

                    }
                    return new String(bytes, UTF8);
                } catch (final Exception e) {
                    this.getLogger().log(e);
                    // Only the first failure is kept for rethrow.
                    if (firstException == null) {
                        firstException = e;
                    }
                }
            }
        }
        if (firstException != null) {
            if (firstException instanceof TransportException) {
                throw (TransportException) firstException;
            }
            throw new TransportException(firstException);
        }

        return null;
    }

    public String[] downloadOptionalsList() throws TransportException, InterruptedException, ExtIOException, ServerLockedException, InstallException {
        final Ids ids = this.get(this.createIDsRequest());
        return ids.list();
    }

    protected Ids createIDsRequest() throws ExtIOException {
        return new Ids(this);
    }

    /**
     * Stays -1 until forceDestRevision is called.
     */
    private int forcedDestRevision = -1;

    public void forceDestRevision(final int destRevision) {
        this.forcedDestRevision = destRevision;
    }

    public <T extends DataExchange<E>, E> E get(final T comWrapper) throws TransportException, InterruptedException, ServerLockedException, InstallException {

        this.ensureSessionInit();
        // Zero on the first pass so the first request goes out at once; set to 2000 ms after it.
        int wait = 0;

        final long startedGlobal = Time.systemIndependentCurrentJVMTimeMillis();
        l1: while (true) {
            final AtomicReference<Boolean> requestReachedUpdateServer = new AtomicReference<Boolean>();
            try {
                // The limit covers every retry, HID wait and sleep since the call started; once
                // exceeded the call fails with a TransportException.
                if (Time.systemIndependentCurrentJVMTimeMillis() > startedGlobal + this.getMaxRequestTimeout(comWrapper)) {
                    throw new TransportException("Timeout calling:" + comWrapper.getClass());
                }
                if (wait > 0) {
                    Thread.sleep(wait);
                } else {
                    wait = 2000;
                }

                final URL url = this.getUrlBuilder().createUrl(comWrapper);
                final long beforeRequest = Time.systemIndependentCurrentJVMTimeMillis();
                final byte[] responseBytes = this.getHttpClientInterface().get(this, url, new GETProgressAdapter() {
                    @Override
                    public void onConnected(final HTTPConnection connection) throws IOException {
                        super.onConnected(connection);
                        if (connection.getHeaderField("JCGI") != null) {
                            requestReachedUpdateServer.set(true);
                        }
                    }

                    @Override
                    public void onConnect(final HTTPConnection connection) throws IOException {
                        super.onConnect(connection);

                        // Set in onConnect so the gzip request header is in place before each
                        // attempt is sent.
                        connection.getRequestProperties().put("Accept-Encoding", "gzip");
                    }

                }, true);
                // A body starting with the batch prefix is a JSON batch response; anything else
                // goes to the wrapper as raw bytes.
                if (BinaryUtils.matches(org.jalvirix.updatesys.transport.exchange.batch.BatchResponse.PREFIX, responseBytes, 0, 0, org.jalvirix.updatesys.transport.exchange.batch.BatchResponse.PREFIX.length)) {
                    final ByteArrayInputStream is = new ByteArrayInputStream(responseBytes, org.jalvirix.updatesys.transport.exchange.batch.BatchResponse.PREFIX.length, responseBytes.length - org.jalvirix.updatesys.transport.exchange.batch.BatchResponse.PREFIX.length);
                    final BatchResponse batchResponse = JSonStorage.restoreFromInputStream(is, BatchResponse.TYPE, null);

                    this.logger.info("Batch Response (" + responseBytes.length + " bytes):\r\n" + JSonStorage.serializeToJson(batchResponse));

                    if (batchResponse.getSrvTime() > 0) {

                        // The server timestamp is passed with the round-trip time of this request.
                        this.getServerTime().validateSync(batchResponse.getSrvTime(), Time.systemIndependentCurrentJVMTimeMillis() - beforeRequest);

                    }

                    this.onBatchResponse((BatchRequest) null, batchResponse);

                    for (final JobResponse jobResp : batchResponse.getJobs()) {

                        // Control jobs are handled before any job is parsed; any one of them ends
                        // this pass.
                        if ("WAIT_HID".equalsIgnoreCase(jobResp.getName())) {

                            final HIDProviderInterface hidProvider = this.getHIDProvider();
                            // Without HID support the request is simply repeated after the usual
                            // wait.
                            if (!hidProvider.isSupported()) {
                                // just retry
                                this.logger.info("HID not supported. Retry");

                                continue l1;
                            }
                            this.logger.info("Wait until HID is available");
                            final long started = Time.systemIndependentCurrentJVMTimeMillis();
                            // Polls once per second; on timeout it still retries, and the timeout
                            // check at the loop head then ends the call.
                            while (!hidProvider.hasValidID()) {
                                Thread.sleep(1000);
                                if (Time.systemIndependentCurrentJVMTimeMillis() - started > this.getMaxRequestTimeout(comWrapper)) {
                                    this.logger.info("Wait until HID is available: Timeout -> continue");
                                    continue l1;
                                }
                            }

                            this.logger.info("HID available. Retry");

                            continue l1;

                        } else if ("ASYNC".equalsIgnoreCase(jobResp.getName())) {
                            // Backs off while the server syncs its database: 2000, 4000, ... up to
                            // 16000 ms, since the step is skipped only once wait reaches 15000.
                            if (wait < 15000) {
                                wait += 2000;
                            }
                            this.logger.info("Wait shortly to give the server time for db sync");
                            continue l1;
                        } else if ("BUSY".equalsIgnoreCase(jobResp.getName())) {
                            // BUSY aborts at once without retrying.
                            throw new ServerLockedException(this, null);
                        }
                    }
                    // The first job the wrapper accepts supplies the result; later jobs are
                    // ignored.
                    for (final JobResponse response : batchResponse.getJobs()) {
                        if (comWrapper.parseJobResponse(response)) {
                            return comWrapper.getResponseObject();
                        }
                    }
                    // Reached only when no job in the batch was accepted by the wrapper.
                    throw new WTFException("Should not happen");
                }
                comWrapper.parseServerResponse(responseBytes);
                // A plain Pkg response carries its own server timestamp; zero or negative means
                // none was sent.
                if (comWrapper instanceof Pkg) {
                    final long serverTime = ((Pkg) comWrapper).getServerTimeStamp();
                    if (serverTime > 0) {
                        this.getServerTime().validateSync(serverTime, Time.systemIndependentCurrentJVMTimeMillis() - beforeRequest);
                    }
                }
            } catch (final IOException e) {
                // IO and proxy selection failures are not retried; they end the call as a
                // TransportException.
                throw new TransportException(e);
            } catch (final ProxySelectorException e) {
                throw new TransportException(e);
            }

            return comWrapper.getResponseObject();
        }

    }

    protected boolean ensureTimeSync() throws InterruptedException, TransportException {

        // Taken once, before the lock and the loop, so every round and the final sync share the
        // same reference pair.
        final long nanos = Time.getNanoSeconds();
        final long timestamp = Time.timestamp();
        long total = 0;

        // Concurrent callers run their rounds one at a time, and a later caller re-checks the
        // state left by an earlier one.
        synchronized (this) {
            if (this.getServerTime().isUnsupportedServer()) {
                return false;
            }
            if (this.getServerTime().isSynced()) {
                if (!this.getServerTime().isResyncRequested()) {
                    return false;
                }
            }
            /* average over 5 values */
            for (int i = 0; i < 5; i++) {
                final JobRequest job = new JobRequest(BatchJobType.TIME_SYNC.name());
                final UpdateClientBatchRequest br = this.createBatchRequest(job.withID());
                final AtomicLong nanosAtBeforeConnect = new AtomicLong();

                final AtomicLong payloadFullyReadNanos = new AtomicLong();
                final HTTPConnectionProfiler profiler = new HTTPConnectionProfiler();
                final AtomicReference<HTTPConnection> connectionRef = new AtomicReference<HTTPConnection>();
                br._setConnectionHook(new UpdateClientBatchRequest.ConnectionHook() {

                    @Override
                    public void onBeforePost(final HttpClientInterface httpClient) {

                    }

                    @Override
                    public void onConnected(final HttpClientInterface httpClient, final HTTPProxy proxy, final HTTPConnection connection) {

                    }

                    @Override
                    public void onResponseBytes(final HttpClientInterface httpClient, final byte[] responseBytes) {
                        payloadFullyReadNanos.set(Time.getNanoSeconds());
                    }

                    @Override
                    public void onBeforeConnect(final HttpClientInterface fHttpClient, final HTTPProxy proxy, final HTTPConnection connection) {
                        connectionRef.set(connection);
                        nanosAtBeforeConnect.set(Time.getNanoSeconds());
                        if (connection instanceof HTTPConnectionImpl) {
                            ((HTTPConnectionImpl) connection).setProfiler(profiler);
                        }
                    }
                });
                try {
                    this.batchRequest(br);
                    final HTTPConnection connection = connectionRef.get();
                    final TimeSyncResponse syncData = job._getResponse().restoreParameter(TimeSyncResponse.TYPE);

                    // No time sync payload means the server lacks the feature; it is marked
                    // unsupported so later calls return false at once.
                    if (syncData == null) {
                        this.getServerTime().setUnsupportedServer(true);
                        /* server without time sync support */
                        if (connection != null && connection.getHeaderField("JCGI") != null) {
                            /* called a server response, then we try to get date of it */
                            final String dateString = connection.getHeaderField("Date");
                            if (dateString != null) {
                                // The shared date format is locked because DateFormat instances
                                // are not thread-safe.
                                synchronized (HTTPConstants.DATE_FORMAT_HTTP_DATE_RFC1123) {
                                    try {
                                        final Date date = HTTPConstants.DATE_FORMAT_HTTP_DATE_RFC1123.parse(dateString);
                                        // The time elapsed since the profiler start is passed as
                                        // the request duration for this header-based sync.
                                        this.getServerTime().validateSync(date.getTime(), TimeUnit.NANOSECONDS.toMillis(Time.getNanoSeconds() - profiler.getStart()));
                                    } catch (final ParseException e) {
                                        this.getLogger().log(e);
                                    } catch (final RuntimeException e) {
                                        this.trackException(e);
                                    }
                                }

                            }
                        }
                        // Returns false even when the Date header fallback ran, since no averaged
                        // sync took place.
                        return false;

                    }
                    /*
                     * We use this offsets to get an estimated start time and
                     * end time from the client perspective for the server's
                     * "send response" time and the payload read time.
                     *
                     * We also have the server's perspectives for the same. but
                     * network delay makes this Values completely different from
                     * what we have from the client
                     *
                     * so we use the offset from the averaged data points: -
                     * time since http client starts connecting till RESPONSE
                     * headers get read - time since http client starts
                     * connecting till REQUEST and POST data got send.
                     *
                     * This offsets gives a good aproximation of server to
                     * client offset
                     */
                    boolean allRequiredProfilerDataAvailable = true;
                    // A round adds to the total only when both profiler markers were recorded.
                    allRequiredProfilerDataAvailable &= profiler.getFirstHeaderByteReadNanos() != null;
                    allRequiredProfilerDataAvailable &= profiler.getRequestSentInclPostNanos() != null;
                    if (allRequiredProfilerDataAvailable) {
                        // Client wall times are rebuilt from the one timestamp taken before the
                        // loop plus nanosecond elapsed time, so a wall clock jump during the
                        // rounds does not skew them. With timestamp 1000000 and the request sent
                        // 250 ms of nanos later, the result is 1000250.
                        final long clientTimestampAtSendPost = timestamp + TimeUnit.NANOSECONDS.toMillis(profiler.getRequestSentInclPostNanos() - nanos);
                        final long clientTimestampAtDataReceice = timestamp + TimeUnit.NANOSECONDS.toMillis(profiler.getFirstHeaderByteReadNanos() - nanos);

                        // Server times are the server's connect time plus its nanosecond offsets
                        // in milliseconds; connect time 5000 and a send offset of 12000000 ns give
                        // 5012.
                        final long serverDataSentTime = syncData.getConnectTime() + TimeUnit.NANOSECONDS.toMillis(syncData.getSendOffset());
                        final long serverReadRequestTimestamp = syncData.getConnectTime() + TimeUnit.NANOSECONDS.toMillis(syncData.getPayloadReadOffset());

                        // Each offset pairs the client and server view of the same moment: request
                        // fully sent against request payload read, and first response header byte
                        // against response sent.
                        final long offsetPostSent = clientTimestampAtSendPost - serverReadRequestTimestamp;
                        final long offsetSend = clientTimestampAtDataReceice - serverDataSentTime;

                        // Weighted 3:1 toward the response-side offset, so despite its name it is
                        // a weighted mean, not a median. For offsetSend 100 ms and offsetPostSent
                        // 60 ms this gives (300 + 60) / 4 = 90 ms.
                        final long medianOffset = (3 * offsetSend + offsetPostSent) / 4;
                        total += medianOffset;

                    }

                } catch (final TransportException e) {

                    // Only an update server answer of 400 counts as lacking time sync; any other
                    // transport failure propagates.
                    final HTTPConnection unsupportedServer = this.isUnsupportedServer(br, e);
                    if (unsupportedServer != null) {
                        this.getLogger().info("Time Sync: Unsupported Server:" + unsupportedServer.getURL().getHost());
                        this.getServerTime().setUnsupportedServer(true);
                        return false;
                    } else {
                        throw e;
                    }

                }
            }
            // The summed round offsets are divided by the fixed round count of 5, e.g. 450 / 5 =
            // 90 ms.
            System.out.println("Offset done " + total / 5);
            this.getServerTime().setUnsupportedServer(false);
            this.getServerTime().sync(timestamp, nanos, total / 5);
            return true;

        }
    }

    /**
     * Returns the rejecting connection, or null when the failure has another cause.
     */
    protected HTTPConnection isUnsupportedServer(final BatchRequest batchRequest, final TransportException e) {
        final BasicHTTPException http = Exceptions.getInstanceof(e, BasicHTTPException.class);
        if (http != null && http.getConnection() != null) {
            final HTTPConnection connection = http.getConnection();
            // The JCGI header is what the client takes as a response from the update server
            // itself.
            if (connection.getHeaderField("JCGI") != null && connection.getResponseCode() == HTTPConstants.ResponseCode.ERROR_BAD_REQUEST.getCode()) {

                /* update server that rejects the request as bad request */
                return connection;
            }
        }
        return null;
    }

    public ImplBuilder getBuilder() {
        return this.builder;
    }

    public Revision getCurrentRevision() {
        return this.readRevision();
    }

    public Revision getDestRevision() {
        final Pkg pkg = this.getUpdate();
        return pkg.getDestRevision();
    }

    /**
     * @return estimated eta
     */
    @Deprecated
    public long getDownloadETA() {
        return this.downloadProgress.getEta();
    }

    /**
     * @return bytes per second
     */
    @Deprecated
    public long getDownloadSpeedBps() {
        return this.downloadProgress.getDownloadSpeedBps();
    }

    /**
     * @return the extensionManager
     */
    public ExtensionManagerInterface getExtensionManager() {
        return this.extensionManager;
    }

    /**
     * @return the forcedDestRevision
     */
    public int getForcedDestRevision() {
        return this.forcedDestRevision;
    }

    public HttpClientInterface getHttpClientInterface() {
        return this.httpClient;
    }

    public DownloadMirror getLastUsedDownloadMirror() {
        return this.lastUsedDownloadMirror;
    }

    public LogInterface getLogger() {
        return this.logger;
    }

    public ModuleProgress getModuleProgress() {
        return this.moduleProgress;
    }

    public double getModuleProgressValue() {
        // Scales the progress value by 100, e.g. 0.25 gives 25.0.
        return this.moduleProgress.getValue() * 100.0;
    }

    protected boolean isLocalPackageSupportEnabled() {
        return false;
    };

    public File getPackageFile() {
        final File oldFolder = new File(this.getPathBuilder().getTmpFolder(this), this.getSetup().getApplicationIdentifier());
        final File folder = new File(this.getPathBuilder().getTmpFolder(this), this.getSetup().getNamespace());
        // Moves the folder named by the application identifier to the namespace folder; skipped if
        // the namespace folder already exists. A failed move is only logged, and the path inside
        // the namespace folder is returned anyway.
        if (oldFolder.isDirectory()) {
            /* move the old application identifier folder to the namespace folder */
            synchronized (this) {
                // Checked again under the lock so two callers do not both start the move.
                if (!folder.isDirectory()) {
                    new NonInterruptibleRunnableSimple() {
                        @Override
                        protected void execute() throws InterruptedException {
                            try {
                                UpdateClient.this.getLogger().info("Migrate from '" + oldFolder + "' to '" + folder + "' started");
                                UpdateClient.this.getFileSystem().moveFile(oldFolder, folder, false);
                                UpdateClient.this.getLogger().info("Migrate from '" + oldFolder + "' to '" + folder + "' successful");
                            } catch (final ExtIOException e) {
                                UpdateClient.this.getLogger().exception("Migration failed", e);
                            }
                        }
                    }.startAndWait();
                }
            }
        }
        return new File(folder, "updatePackage");
    }

    public PathBuilder getPathBuilder() {
        return this.pathBuilder;
    }

    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    public File getRevisionFile() {
        return this.revisionFile;
    }

    public UpdateClientSetupInterface getSetup() {
        return this.setup;
    }

    public Pkg getUpdate() {
        return this.update;
    }

    private String currentUpdateServer;

    public String getUpdateServer() {
        // Defaults lazily to the first configured server; an empty server list throws
        // ArrayIndexOutOfBoundsException here.
        if (this.currentUpdateServer == null) {
            this.currentUpdateServer = this.getSetup().getUpdateServers()[0];
        }
        return this.currentUpdateServer;

    }

    public UrlFactoryInterface getUrlBuilder() {
        return this.urlBuilder;
    }

    public File getWorkingDirectory() {
        return this.workingDirectory;
    }

    /**
     * The stream passes through signature verification into memory and only then is parsed as
     * UTF-8 JSON. Interruption is rethrown as is; every other failure is wrapped in a
     * FailedActionException.
     */
    private ClientOptions installClientOption(final InputStream input, final String relPath, final String signature) throws FailedActionException, InterruptedException {
        try {
            final ByteArrayOutputStream clientOption = new ByteArrayOutputStream();
            this.verifyFileSignature(input, clientOption, relPath, signature);
            return JSonStorage.restoreFromString(new String(clientOption.toByteArray(), UTF8), ClientOptions.TYPE);
        } catch (final InterruptedException e) {
            throw e;
        } catch (final Throwable e) {
            throw FailedActionException.wrap(this, e);
        }
    }

}
