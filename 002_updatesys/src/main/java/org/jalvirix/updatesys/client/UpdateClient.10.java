package org.jalvirix.updatesys.client;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.POSTProgressAdapter;
import org.jalvirix.updatesys.client.iid.HIDProviderInterface;
import org.jalvirix.updatesys.client.iid.UIDProviderInterface;
import org.jalvirix.updatesys.client.install.DeleteCallback;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;
import org.jalvirix.updatesys.transport.exchange.SessionInitData;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;
import org.jalvirix.updatesys.transport.exchange.batch.BatchRequest;
import org.jalvirix.updatesys.transport.exchange.batch.BatchResponse;
import org.jalvirix.updatesys.transport.exchange.batch.JobRequest;
import org.jalvirix.updatesys.transport.exchange.batch.JobResponse;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.BinaryUtils;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.Time;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.os.CrossSystem;

public abstract class UpdateClient {
    private final AtomicBoolean sessionInitInProgress = new AtomicBoolean(false);
    protected LogInterface logger;
    private SyncedTime initDoneTime;
    protected HIDProviderInterface hidProvider;

    /**
     * Combine the additional diskspace required byte the package with the required diskspace consumed by the operations of the package manager
     */
    public Map<String, DiskSpaceChanges> computeChangesMap(final Pkg pkg, final CalculationOptions options) {
        if (pkg != null) {
            final PackageResponseInterface pr = pkg.getPackageResponse();
            final Map<String, DiskSpaceChanges> changes = getDiskSpaceChanges(pkg);
            Map<String, DiskSpaceChanges> ret;
            if (changes == null || changes.size() == 0) {
                ret = new HashMap<String, DiskSpaceChanges>();
            } else {
                // The JSON round trip builds new DiskSpaceChanges objects, so the setRequired
                // calls below never change the entries held by getDiskSpaceChanges.
                ret = JSonStorage.restoreFromString(JSonStorage.serializeToJson(changes), new TypeRef<HashMap<String, DiskSpaceChanges>>() {
                });
            }
            // no space changes by package manger, the update just adds content
            if (ret.size() == 0 && pr != null) {
                final long cs = pr.getContentSize();
                if (cs > 0) {
                    // the disk space the update content needs.
                    // the amount of diskspace the updater itself requires needs to be set by the updater itself
                    ret.put("", new DiskSpaceChanges().addRequired(cs * 2));
                }
            }
            if (pr != null) {
                if (options.isRemainingDownloadBytes()) {
                    // add required space by the package
                    DiskSpaceChanges e = ret.get("");
                    if (e == null) {
                        ret.put("", e = new DiskSpaceChanges());
                    }
                    /* depends on how much we want to make sure... we can increase the value a little to ensure that the hdd is not on it`s limits */
                    final File localFile = getPackageFile();
                    // A package of 1000 bytes with 400 already stored locally leaves 600 to
                    // download. A missing local file has length 0, so the whole size counts.
                    final long remainingBytesToDownload = pr.getSize() - localFile.length();
                    if (options.isPreExtractionBytes()) {
                        // while preextraction is running both will be stored on the hdd = remaningdownload+contentsize
                        final long whilePreExtracting = remainingBytesToDownload + pr.getContentSize();
                        // while installing, the required disk space of the content is consumed, but the compressed file wasn't deleted
                        // in case the caller already has a pkgmanager instance with consumed/released diskbytes, we take it intpo account
                        long whileInstalling = e.getRequired() + pr.getContentSize() - localFile.length();
                        if (options.isDeleteCompressedFileAfterPreExtraction() == false) {
                            whileInstalling = whileInstalling + pr.getSize();
                        }
                        // require whichever phase needs more space
                        e.setRequired(Math.max(whilePreExtracting, whileInstalling));
                    } else {
                        // preextraction is not active, just download first and than install. 2 steps after the download.
                        final long whileInstalling = e.getRequired() + remainingBytesToDownload;
                        e.setRequired(whileInstalling);
                    }
                } else {
                    // nothing left for download
                    /*
                     * there is no new package downloaded, we check just how much space is left. also it could be that we have nothing to preadd here..
                     */
                    if (options.isPreExtractionBytes()) {
                        // add a little required space to extract this update
                        DiskSpaceChanges e = ret.get("");
                        if (e == null) {
                            ret.put("", e = new DiskSpaceChanges());
                        }
                        final long whilePreExtracting = pr.getContentSize();
                        // in case the caller already has a pkgmanager instance with consumed/released diskbytes, we take it intpo account
                        long whileInstalling = pr.getContentSize() + e.getRequired() - pr.getSize();
                        // .. and we still hold its content on the file system after the preextraction
                        if (options.isDeleteCompressedFileAfterPreExtraction() == false) {
                            whileInstalling = whileInstalling + pr.getSize();
                        }
                        // require whichever phase needs more space
                        e.setRequired(Math.max(whilePreExtracting, whileInstalling));
                    }
                }
            }
            return ret;
        }
        // A null package yields null, not an empty map.
        return null;
    }

    /**
     * Deletes a file or a folder recursively. Failed deletions are retried once after a short wait.
     */

    public void deleteFileOrFolderRecursive(final File toDelete, final DeleteCallback callback, boolean exceptionOnError) throws ExtIOException, InterruptedException {
        // This is the pause in milliseconds before the single retry.
        final int waitRetry = 5000;
        if (!toDelete.exists()) {
            return;
        }
        final DeleteCallback finalCallback;
        if (callback != null) {
            finalCallback = callback;
        } else {
            finalCallback = new DeleteCallback() {
                @Override
                public void onDeleted(File file) throws ExtIOException {
                }
            };
        }
        final FileAccessHandler fileSystem = getFileSystem();
        if (toDelete.isFile()) {
            try {
                fileSystem.deleteFileIfExists(toDelete);
                finalCallback.onDeleted(toDelete);
            } catch (ExtIOException e) {
                try {
                    // If the wait is interrupted, the InterruptedException is thrown with the
                    // delete failure attached as suppressed.
                    Thread.sleep(waitRetry);
                } catch (InterruptedException ie) {
                    throw Exceptions.addSuppressed(ie, e);
                }
                try {
                    fileSystem.deleteFileIfExists(toDelete);
                    finalCallback.onDeleted(toDelete);
                } catch (ExtIOException e2) {
                    if (exceptionOnError) {
                        throw e;
                    } else {
                        // With exceptionOnError false, a second failure is only logged and the
                        // method returns normally.
                        getLogger().log(new Exception("Swallow", e2));
                    }
                }
            }
        } else {
            try {
                // The first walk never throws on a failed delete. It only marks that a second full
                // walk is needed after the wait.
                final AtomicBoolean retryFlag = new AtomicBoolean(false);
                Files.internalWalkThroughStructureReverse(new Files.AbstractHandler<IOException>() {
                    @Override
                    public final void onFile(final File file) throws IOException {
                        try {
                            fileSystem.deleteFileIfExists(file);
                            finalCallback.onDeleted(toDelete);
                        } catch (InterruptedException e) {
                            // Interruption is wrapped because onFile may only throw IOException.
                            throw DefaultFileAccessHandler.wrapInterruptedException(e);
                        } catch (ExtIOException e) {
                            // retry and retry.. and then swallow - we will only swallow on the last try
                            retryFlag.set(true);
                        }
                    }
                }, toDelete);
                if (retryFlag.get()) {
                    Thread.sleep(waitRetry);
                    Files.internalWalkThroughStructureReverse(new Files.AbstractHandler<IOException>() {
                        @Override
                        public final void onFile(final File file) throws IOException {
                            try {
                                fileSystem.deleteFileIfExists(file);
                                finalCallback.onDeleted(toDelete);
                            } catch (InterruptedException e) {
                                throw DefaultFileAccessHandler.wrapInterruptedException(e);
                            } catch (ExtIOException e) {
                                // Only this second walk throws or logs failed deletions.
                                if (exceptionOnError) {
                                    throw e;
                                } else {
                                    // retry and retry.. and then swallow - we will only swallow on the last try
                                    UpdateClient.this.getLogger().log(new Exception("Swallow", e));
                                }
                            }
                        }
                    }, toDelete);
                }
            } catch (ClosedByInterruptException e) {
                throw DefaultFileAccessHandler.wrapClosedByInterruptException(e);
            } catch (IOException e) {
                // Other I/O errors leave as a LOCAL ExtIOException.
                throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
            }
        }
    }

    protected UIDProviderInterface uidProvider;

    public UIDProviderInterface getUIDProvider() {
        return uidProvider;
    }

    public HIDProviderInterface getHIDProvider() {
        // A missing provider is replaced by a DisabledHIDProvider on first use, so this getter
        // does not return null.
        if (hidProvider == null) {
            hidProvider = new DisabledHIDProvider(this);
        }
        return hidProvider;
    }

    public void trackException(Throwable e) {
        getLogger().log(e);
    }

    protected long getMaxRequestTimeout(Object request) {
        // This default of 120 s bounds both the whole retry loop and each HID wait.
        return 120 * 1000l;
    }

    public BatchResponse batchRequest(UpdateClientBatchRequest br) throws InterruptedException, TransportException {
        for (JobRequest job : br.getJobs()) {
            // This job MUST be alone in one batchjob
            if (BatchJobType.TIME_SYNC.name().equals(job.getName()) && br.getJobs().size() > 1) {
                throw new WTFException("Ensure that the TIME_SYNC request only contains a single JOB!");
            }
        }

        // This call runs batchRequest again for SESSION_INIT from inside ensureSessionInit. The
        // nested call re-enters the same monitor on the same thread, finds the in-progress flag
        // set and returns, so the recursion ends after one level.
        ensureSessionInit();
        int wait = 0;
        long startedGlobal = Time.systemIndependentCurrentJVMTimeMillis();
        retry: while (true) {
            final AtomicReference<String> encoding = new AtomicReference<String>();
            final AtomicReference<Boolean> requestReachedUpdateServer = new AtomicReference<Boolean>();
            try {
                // The budget runs from the first attempt and includes all sleeps and HID waits.
                // With the default of 120 s, the next attempt after that point fails with a
                // timeout.
                if (Time.systemIndependentCurrentJVMTimeMillis() > startedGlobal + getMaxRequestTimeout(br)) {
                    // Waited too long
                    throw new TransportException("Timeout calling:" + br);
                }
                // The first attempt is sent without delay and later attempts sleep at least 2000
                // ms. ASYNC answers raise the wait by 2000 each time while it is below 15000, so
                // it tops out at 16000 ms.
                if (wait > 0) {
                    Thread.sleep(wait);
                } else {
                    wait = 2000;
                }
                // This runs before every attempt, so data added by subclasses is refreshed on each
                // retry.
                fillBatchRequest(br);

                final URL url = getUrlBuilder().createUrl(new Batch(br));
                byte[] bytes;
                try {
                    // The body is gzipped in memory, matching the Content-Encoding header set in
                    // onBeforeConnect.
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(output);
                    gzip.write(br.toByteArray());
                    gzip.close();
                    bytes = output.toByteArray();
                } catch (ClosedByInterruptException e) {
                    throw DefaultFileAccessHandler.wrapClosedByInterruptException(e);
                } catch (IOException e) {
                    // should not happen
                    throw new WTFException(e);
                }
                logger.info(this + " Batch Request ( " + bytes.length + " bytes):\r\n" + JSonStorage.serializeToJson(br));
                HttpClientInterface httpCLient = null;
                if (br instanceof HTTPClientProvider) {
                    httpCLient = ((HTTPClientProvider) br)._getHTTPClient(this);
                }
                if (httpCLient == null) {
                    httpCLient = getHttpClientInterface();
                }
                final HttpClientInterface fHttpClient = httpCLient;
                final UpdateClientBatchRequest.ConnectionHook connectionHook = br._getConnectionHook();
                if (connectionHook != null) {
                    connectionHook.onBeforePost(httpCLient);
                }
                long beforeRequest = Time.systemIndependentCurrentJVMTimeMillis();
                byte[] responseBytes = httpCLient.post(this, url, bytes, true, new POSTProgressAdapter() {
                    @Override
                    public void onBeforeConnect(HTTPProxy proxy, HTTPConnection connection) {
                        connection.getRequestProperties().put("Accept-Encoding", "gzip");
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        connection.setRequestProperty("Content-Encoding", "gzip");
                        if (connectionHook != null) {
                            connectionHook.onBeforeConnect(fHttpClient, proxy, connection);
                        }
                    }

                    @Override
                    public void onConnected(HTTPProxy proxy, HTTPConnection connection) throws IOException {
                        super.onConnected(proxy, connection);
                        if (connectionHook != null) {
                            connectionHook.onConnected(fHttpClient, proxy, connection);
                        }
                        if (connection.getHeaderField("JCGI") != null) {
                            // the JCGI header is only present if the request reached the update server
                            requestReachedUpdateServer.set(true);
                        }
                        encoding.set(connection.getHeaderField("Content-Encoding"));
                    };

                });
                if (connectionHook != null) {
                    connectionHook.onResponseBytes(fHttpClient, responseBytes);

                }
                try {
                    InputStream ungipped = null;
                    // Only bytes starting with BatchResponse.PREFIX are parsed, and the prefix is
                    // skipped before JSON decoding. Any other reply ends this request with its
                    // full text in the exception.
                    if (!BinaryUtils.matches(BatchResponse.PREFIX, responseBytes, 0, 0, BatchResponse.PREFIX.length)) {
                        throw new TransportException("No BatchResponse: " + new String(responseBytes));
                    }
                    ungipped = new ByteArrayInputStream(responseBytes, BatchResponse.PREFIX.length, responseBytes.length - BatchResponse.PREFIX.length);
                    logger.info("Batch Response (" + responseBytes.length + " bytes):\r\n" + new String(responseBytes));
                    BatchResponse batchResponse = JSonStorage.restoreFromInputStream(ungipped, BatchResponse.TYPE, null);
                    logger.info("Batch Response pretty(" + responseBytes.length + " bytes):\r\n" + JSonStorage.serializeToJson(batchResponse));
                    long afterRequest = Time.systemIndependentCurrentJVMTimeMillis();
                    // The server time is checked only when the server sent one. The round-trip
                    // duration is passed along with it.
                    if (batchResponse.getSrvTime() > 0) {
                        getServerTime().validateSync(batchResponse.getSrvTime(), afterRequest - beforeRequest);
                    }

                    // Job responses are dispatched before the control jobs below are inspected, so
                    // IDs and job callbacks are applied even when the request is then retried.
                    onBatchResponse(br, batchResponse);

                    for (JobResponse jobResp : batchResponse.getJobs()) {
                        // If HID is unsupported, the request is retried at once. Otherwise the HID
                        // is polled every second up to the request timeout, and the request is
                        // retried either way.
                        if ("WAIT_HID".equalsIgnoreCase(jobResp.getName())) {
                            HIDProviderInterface hidProvider = getHIDProvider();
                            if (!hidProvider.isSupported()) {
                                logger.info("HID not supported. Retry");
                                continue retry;
                            }
                            logger.info("Wait until HID is available");
                            long started = Time.systemIndependentCurrentJVMTimeMillis();
                            while (hidProvider.hasValidID() == false) {
                                Thread.sleep(1000);
                                if (Time.systemIndependentCurrentJVMTimeMillis() - started > getMaxRequestTimeout(br)) {
                                    logger.info("Wait until HID is available: Timeout -> continue");
                                    continue retry;
                                }
                            }
                            logger.info("HID available. Retry");
                            continue retry;
                        } else if ("ASYNC".equalsIgnoreCase(jobResp.getName())) {
                            if (wait < 15000) {
                                wait += 2000;
                            }
                            logger.info("Wait shortly to give the server time for db sync");
                            continue retry;
                        } else if ("BUSY".equalsIgnoreCase(jobResp.getName())) {
                            // BUSY aborts the whole request instead of retrying.
                            throw new ServerLockedException(this, null);
                        }
                    }
                    return batchResponse;
                } catch (IOException e) {
                    throw new TransportException(e);
                }
            } catch (final InterruptedException newE) {
                throw newE;
            } catch (TransportException e) {
                throw e;
            } catch (final Exception newE) {
                throw new TransportException(newE);
            }
        }
    }

    public void ensureSessionInit() throws InterruptedException, TransportException {
        // Other threads block here until the running init finishes. The same thread passes
        // straight through because Java monitors are reentrant.
        synchronized (sessionInitInProgress) {
            if (sessionInitInProgress.get()) {
                return;
            }
            sessionInitInProgress.set(true);
            UpdateClientBatchRequest br = null;
            try {
                ensureTimeSync();
                // The session init job is sent only once per client, because initDoneTime stays
                // set after the first success.
                if (initDoneTime == null) {
                    JobRequest initJob = new JobRequest(BatchJobType.SESSION_INIT.name(), createSessionInitData());
                    br = createBatchRequest(initJob.withID());
                    batchRequest(br);
                    Object ret = initJob._getResponse().restoreParameter(TypeRef.OBJECT);
                    if (ret == null) {
                    }
                    initDoneTime = getServerTime().now();
                }
            } catch (TransportException e) {
                HTTPConnection unsupportedServer = isUnsupportedServer(br, e);
                if (unsupportedServer != null) {
                    getLogger().info("Session Init: Unsupported Server:" + unsupportedServer.getURL().getHost());
                    // An unsupported server also counts as initialized, so the init is not retried
                    // against it on every request.
                    initDoneTime = getServerTime().now();
                } else {
                    throw e;
                }
            } finally {
                // The flag is cleared even when init fails, so a later request will try the
                // session init again.
                sessionInitInProgress.set(false);
            }
        }
    }

    protected SessionInitData createSessionInitData() {
        SessionInitData ret = new SessionInitData();

        ret.setSyncedDate(getServerTime().now());
        ret.setOperatingSystem(CrossSystem.OS.name());

        ret.setJvmVersion(Application.getJavaVersion());
        ret.setJvmVersionString(Application.getJVMVersion());
        return ret;

    }

    protected void onBatchResponse(BatchRequest request, BatchResponse response) throws ExtIOException, InterruptedException, InstallException {
        for (final JobResponse es : response.getJobs()) {
            // Responses with no positive ID, or with an ID no job in the request carries, go to
            // onBatchAPIResponse.
            if (es.getId() <= 0) {
                onBatchAPIResponse(request, es);
            } else {
                boolean found = false;
                for (JobRequest job : request.getJobs()) {
                    // Only the first job with a matching ID receives the response.
                    if (job.getId() == es.getId()) {
                        job.onResponse(es);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    onBatchAPIResponse(request, es);
                }
            }
        }
    }

    protected void onBatchAPIResponse(BatchRequest request, JobResponse response) throws ExtIOException, InterruptedException, InstallException {
        if ("ACK_HID".equals(response.getName())) {
            HIDProviderInterface hid = getHIDProvider();
            if (hid != null) {

                hid.onServerSentAcceptedID(response.restoreParameter(TypeRef.STRING));
            }
        } else if ("UID".equals(response.getName())) {
            UIDProviderInterface uid = getUIDProvider();
            if (uid != null) {
                uid.onServerSentAcceptedID(response.restoreParameter(TypeRef.STRING));
            }
        }

    }

    protected void fillBatchRequest(BatchRequest br) throws InterruptedException {
    }

    public UpdateClientBatchRequest createBatchRequest(JobRequest... jobRequests) {
        final UpdateClientBatchRequest ret = new UpdateClientBatchRequest(this);
        // A null array yields an empty batch request.
        if (jobRequests != null) {
            for (JobRequest job : jobRequests) {
                ret.add(job);
            }
        }
        return ret;
    }
}
