package org.jalvirix.updatesys.client;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.http.DownloadHooksInterface;
import org.jalvirix.updatesys.client.http.ProgressCallback;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.PackageInstallationHistory;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.PackageJsonResponse;
import org.jalvirix.updatesys.transport.exchange.track.DiscardReason;
import org.jalvirix.updatesys.transport.exchange.track.TrafficLog;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.Time;
import org.jalvirix.utils.UniqueAlltimeID;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.speedmeter.AverageSpeedMeter;
import org.jalvirix.utils.speedmeter.SpeedMeterInterface;

public abstract class UpdateClient {

    protected ModuleProgress moduleProgress;

    /**
     * Counts how often each traffic status ended an attempt during one download call. Null
     * statuses are ignored, and statuses never seen count as 0.
     */
    public static class DownloadResultMap {
        private final Map<TrafficLog.STATUS, AtomicLong> map = new HashMap<TrafficLog.STATUS, AtomicLong>();

        public synchronized long get(TrafficLog.STATUS fail_incomplete) {
            final AtomicLong ret = map.get(fail_incomplete);
            return ret != null ? ret.get() : 0;
        }

        public synchronized void put(TrafficLog.STATUS fail_incomplete) {
            if (fail_incomplete != null) {
                AtomicLong n = map.get(fail_incomplete);
                if (n == null) {
                    n = new AtomicLong(0);
                    map.put(fail_incomplete, n);
                }
                n.incrementAndGet();
            }
        }
    }

    private boolean validatePackageDownloadConnection = true;
    private final ImplBuilder                                  builder;

    /**
     * Replaced at the start of every download call, never reset in place.
     */
    private volatile DownloadProgress downloadProgress = new DownloadProgress();

    private DownloadMirror            lastUsedDownloadMirror;

    /**
     * Download the current update pkg.
     * 
     * @param file
     *            destination file
     * @param firstMirror
     *            mirror to try first
     * @return the downloaded file
     * @throws TransportException
     * @throws InterruptedException
     * @throws IOException
     * @throws URISyntaxException
     * @throws InstallException
     * @throws ProxySelectorException 
     */
    protected File download(final File file, DownloadMirror firstMirror) throws TransportException, InterruptedException, IOException, URISyntaxException, InstallException, ProxySelectorException {
        // Thread.interrupted() clears the flag, and this check runs before any file is touched.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        if (file == null) {
            throw new IllegalArgumentException("localFile is null");
        }
        // Every call starts with a fresh progress object. The field is volatile, so other threads
        // reading progress see the new instance.
        this.downloadProgress = new DownloadProgress();// reset download progress
        final Pkg update = this.getUpdate();
        final PackageResponseInterface pkg = update.getInterface(PackageResponseInterface.class);
        getLogger().info("Download UpdatePackage ");
        TransportException latestTransportIOException = null;
        final FileAccessHandler fs = this.getFileSystem();
        try {
            this.downloadProgress.setFile(file);
            getLogger().info("Local File: " + file + " (FileSize: " + file.length() + "|PackageSize:" + pkg.getSize() + ")");
            fs.mkdirs(file.getParentFile());
            // Stored info from an earlier run that no longer matches the current revision and
            // update means the partial file belongs to another package, so it is deleted before
            // resuming.
            final DownloadPackageInfo downloadPackageInfo = this.readDownloadPackageInfo(file);
            if (downloadPackageInfo != null) {
                if (!this.matches(downloadPackageInfo, this.getCurrentRevision(), update, file)) {
                    final long oldSize = file.length();
                    if (this.deletePackage(file)) {
                        getLogger().info("Delete local File|Reason: outdated:" + JSonStorage.toString(downloadPackageInfo));
                        try {
                            final PackageJsonResponse pkg2 = downloadPackageInfo.getPkg();
                            // A discard is reported only when the stored info names a package and
                            // the deleted file had data.
                            if (pkg2 != null && oldSize > 0) {
                                this.trackDiscardedPackage(pkg2, oldSize, DiscardReason.OUTDATED);
                            }
                        } catch (final Throwable e) {
                            this.trackException(e);
                        }
                    }

                }
            }
            // write new package information
            this.writeDownloadPackageInfo(this.getCurrentRevision(), update, file);
            // A local file longer than the package cannot be a partial download of it.
            if (pkg.getSize() < file.length()) {
                // file bigger than package
                final long oldSize = file.length();
                if (this.deletePackage(file)) {
                    getLogger().info("Delete local File|Reason: package is smaller than file  (FileSize: " + oldSize + "|PackageSize:" + pkg.getSize() + ")");
                    try {
                        this.trackDiscardedPackage(pkg, oldSize, DiscardReason.MISSMATCH);
                    } catch (final Throwable e) {
                        this.trackException(e);
                    }
                }

            } else if (file.length() > pkg.getSize()) {

                // file bigger than package
                final long oldSize = file.length();
                if (this.deletePackage(file)) {
                    getLogger().info("Delete local File|Reason: file is bigger than package (FileSize: " + oldSize + "|PackageSize:" + pkg.getSize() + ")");
                    try {
                        this.trackDiscardedPackage(pkg, oldSize, DiscardReason.MISSMATCH);
                    } catch (final Throwable e) {
                        this.trackException(e);
                    }
                }
            } else if (file.length() == pkg.getSize()) {

                getLogger().info("local file seems to be finished (size check ok)");
                final String hash;
                this.downloadProgress.setHashing(true);
                this.getModuleProgress().setIndeterminated(true);
                try {
                    fs.mkdirs(file.getParentFile());
                    final long start = Time.systemIndependentCurrentJVMTimeMillis();
                    getLogger().info("Start hashing...");
                    final FileInputStream fis = fs.openFileInputStream(file);
                    try {
                        hash = Hash.getHash(fis, "SHA-256", -1, true);
                    } finally {
                        fis.close();
                    }
                    downloadProgress.addHashedBytes(file.length(), Time.systemIndependentCurrentJVMTimeMillis() - start);
                    // The hash comparison ignores case.
                    if (StringUtils.equalsIgnoreCase(pkg.getHash(), hash)) {
                        this.addPackageInstallationHistory(file, PackageInstallationHistory.PACKAGE_FINISH);
                        getLogger().info("... and hash is ok as well. perfect!");
                        this.moduleProgress.fillStep();
                        return file;
                    } else {
                        getLogger().info("... but hashcheck failed. delete file");
                        if (this.deletePackage(file)) {
                            try {
                                this.trackDiscardedPackage(pkg, pkg.getSize(), DiscardReason.HASH);
                            } catch (final Throwable e) {
                                this.trackException(e);
                            }
                        }
                    }
                } finally {
                    this.downloadProgress.setHashing(false);
                    this.getModuleProgress().setIndeterminated(false);
                }

            }
            this.downloadProgress.setDownloadStart(Time.systemIndependentCurrentJVMTimeMillis());
            try {
                long attempts = 0;
                long lastFileSize = file.length();
                this.downloadProgress.setSizeBefore(lastFileSize);
                final DownloadResultMap statusMap = new DownloadResultMap();
                while (true) {

                    // attempts is post-incremented, so continueDownload sees 0 on the first round
                    // while the log line below shows 1. lastFileSize is the length from the
                    // previous round, which lets continueDownload compare progress between rounds.
                    if (!this.continueDownload(file, lastFileSize, statusMap, pkg, attempts++)) {
                        break;
                    }

                    lastFileSize = file.length();
                    final List<DownloadMirror> mirrors = this.getDownloadMirrors(pkg.getUrls(), firstMirror);

                    // An empty mirror list fails at once instead of looping through empty rounds.
                    if (mirrors.size() == 0) {
                        throw new TransportException("No mirrors available");
                    }
                    for (int index = 0; index < mirrors.size(); index++) {

                        TransportException latestMirrorTransportIOException = null;
                        final DownloadMirror m = mirrors.get(index);
                        // Set before the attempt, so it names the mirror in use even when that
                        // attempt fails.
                        this.lastUsedDownloadMirror = m;
                        this.checkInterruption();

                        getLogger().info("Download Round:" + attempts + "|Try:" + index + "/" + (mirrors.size() - 1) + "|Mirror:" + m.getUrl() + "|Priority:" + m.getPriority());

                        if (file.length() > 0) {
                            getLogger().info("Try to resume download at " + file.length() + "/" + pkg.getSize());
                        } else {
                            getLogger().info("Size is 0. Full Download.");
                        }
                        // Only the missing part must fit on disk. For example, a 100 MB package
                        // with 40 MB already present checks for 60 MB.
                        long freeSpace = pkg.getSize() - file.length();
                        this.checkFreeDiskSpace(file.getParentFile(), freeSpace);
                        String sha256 = null;

                        final String mirrorURL = m.getUrl();
                        final long bytesTotal = pkg.getSize();
                        // Each traffic log is handed between the callback and this method through
                        // this reference, and every path that reports a final status takes it with
                        // getAndSet(null). Whichever path finalizes a log first is the only one
                        // that reports it, and the outer finally then sees null and reports
                        // nothing more.
                        final AtomicReference<TrafficLog> trafficLog = new AtomicReference<TrafficLog>();
                        final long requestID = UniqueAlltimeID.next();
                        try {
                            try {

                                final AtomicLong currentStartTime = new AtomicLong(Time.getNanoSeconds());
                                this.downloadProgress.setEta(-1);
                                this.downloadProgress.setDownloadSpeedBps(-1);
                                try {

                                    sha256 = this.getHttpClientInterface().download(this, new URL(mirrorURL), file, new ProgressCallback() {
                                        private long                                            total             = pkg.getSize();
                                        private long                                            firstTimeInNS     = -1;
                                        private long                                            lastTimeInNS      = -1;
                                        private long                                            loaded            = 0;
                                        private final AverageSpeedMeter                         speedMeterInNS    = new AverageSpeedMeter(20 * 1000, SpeedMeterInterface.Resolution.NANO_SECONDS);
                                        private final AtomicReference<Throwable>                throwable         = new AtomicReference<Throwable>();

                                        private TrafficLog.STATUS getStatus(final TrafficLog trafficLog, TrafficLog.STATUS def) {
                                            if (trafficLog == null || trafficLog.getStatus() == null) {
                                                return def;
                                            } else {
                                                try {
                                                    // valueOf throws for a status name that is not a
                                                    // constant of the enum. That failure is tracked and
                                                    // the default status is used instead.
                                                    return TrafficLog.STATUS.valueOf(trafficLog.getStatus());
                                                } catch (final Throwable e) {
                                                    UpdateClient.this.trackException(e);
                                                    return def;
                                                }
                                            }

                                        }

                                        // Called on every connect. If the client connects again
                                        // within the same download call, the previous log for this
                                        // mirror is finalized with its own last status and with
                                        // any exception recorded by onException. Only then does a
                                        // fresh log replace it.
                                        private TrafficLog newTrafficLog() {

                                            final TrafficLog currentLog = trafficLog.get();
                                            // The exception is taken and cleared here, so it is
                                            // reported only with the log that was active when it
                                            // happened and never with a later connection's log.
                                            final Throwable ee = this.throwable.getAndSet(null);
                                            if (currentLog != null) {
                                                // ns to ms: 2,500,000,000 ns / 1,000,000 = 2,500 ms.
                                                currentLog.setDuration((Time.getNanoSeconds() - currentStartTime.get()) / (1000 * 1000));
                                                currentLog.setFinalized(true);
                                                UpdateClient.this.trackDownloadTraffic(currentLog, this.getStatus(currentLog, TrafficLog.STATUS.UNKNOWN), ee);
                                            }
                                            final TrafficLog ret = new TrafficLog(mirrorURL, pkg.getDownloadID());
                                            ret.setBytesTotal(bytesTotal);
                                            trafficLog.set(ret);
                                            return ret;
                                        }

                                        private String appworkcdnSignatureChallenge = null;
                                        private final String cdnSignatureSecret = ".Nanachi.";

                                        public void onConnect(final HTTPConnection connection) throws IOException {
                                            // These throttle values are reset per connection, so
                                            // each new connection writes its first DOWNLOADING log
                                            // at once.
                                            this.lastTrafficLogWrite = -1;
                                            this.lastTrafficLogTime = 0;
                                            currentStartTime.set(Time.getNanoSeconds());
                                            // A new challenge is built on every connect from the
                                            // request id and a fresh unique id, so each connection
                                            // attempt expects a different response header.
                                            appworkcdnSignatureChallenge = Hash.getMD5(requestID + Hash.getMD5(UniqueAlltimeID.next() + ""));
                                            connection.setRequestProperty("X-CDN-SIGNATURE-CHALLENGE", this.appworkcdnSignatureChallenge);
                                            // Requests the raw bytes, so that resume offsets, byte
                                            // counts and the final length compare directly with
                                            // the package size and with the SHA-256 of the
                                            // package.
                                            connection.setRequestProperty("Accept-Encoding", "identity");
                                            try {
                                                final TrafficLog trafficLog = this.newTrafficLog();
                                                trafficLog.setConnectDate(UpdateClient.this.getServerTime().now());
                                                UpdateClient.this.trackDownloadTraffic(trafficLog, TrafficLog.STATUS.CONNECTING, null);
                                            } catch (final Throwable e) {
                                                UpdateClient.this.trackException(e);
                                            }
                                        }

                                        public void onDisconnected(final HTTPConnection connection) {

                                        }

                                        public void onConnected(final HTTPConnection connection) throws IOException {
                                            UpdateClient.this.addPackageInstallationHistory(file, PackageInstallationHistory.PACKAGE_DOWNLOAD);

                                            final TrafficLog log = trafficLog.get();
                                            if (log != null) {
                                                final List<String> cdnSignatureResponseHeader = connection.getHeaderFields("X-CDN-SIGNATURE");
                                                if (cdnSignatureResponseHeader != null) {
                                                    log.setCdnSignature(TrafficLog.CDNSIGNATURE.INVALID.name());
                                                    for (final String v : cdnSignatureResponseHeader) {

                                                        // Classification of the response header. VALID is
                                                        // set only when a value equals the per-connection
                                                        // challenge on both sides of the constant, and that
                                                        // match ends the scan. FILTERED means a value equals
                                                        // the bare constant. OUTDATED means a value contains
                                                        // the constant in some other form. A later value can
                                                        // overwrite FILTERED or OUTDATED, but not VALID. If
                                                        // the header is present and nothing matches, it
                                                        // stays INVALID.
                                                        if (StringUtils.equals(v, appworkcdnSignatureChallenge + cdnSignatureSecret + appworkcdnSignatureChallenge)) {
                                                            log.setCdnSignature(TrafficLog.CDNSIGNATURE.VALID.name());
                                                            break;
                                                        } else if (StringUtils.equals(v, cdnSignatureSecret)) {
                                                            log.setCdnSignature(TrafficLog.CDNSIGNATURE.FILTERED.name());

                                                        } else if (StringUtils.contains(v, cdnSignatureSecret)) {
                                                            log.setCdnSignature(TrafficLog.CDNSIGNATURE.OUTDATED.name());

                                                        }
                                                    }
                                                    UpdateClient.this.getLogger().info("CDNSignature:" + log.getCdnSignature() + " (" + connection.getURL() + ")");
                                                } else {
                                                    log.setCdnSignature(TrafficLog.CDNSIGNATURE.MISSING.name());
                                                }
                                                log.setHost(connection.getURL().getHost());
                                                log.setResponseCode(connection.getResponseCode());
                                                log.setContentType(connection.getContentType());
                                                log.setServerTag(connection.getHeaderField("Server"));
                                                log.setDuration((Time.getNanoSeconds() - currentStartTime.get()) / (1000 * 1000));
                                                log.setResponseBytes(connection.getCompleteContentLength());

                                                log.setConnectedDate(UpdateClient.this.getServerTime().now());

                                                UpdateClient.this.trackDownloadTraffic(log, TrafficLog.STATUS.CONNECTED, null);
                                            }
                                            // The validation hook runs after the log is filled in,
                                            // so a connection it rejects is still recorded as
                                            // CONNECTED first.
                                            if (UpdateClient.this.isValidatePackageDownloadConnection()) {
                                                UpdateClient.this.validatePackageDownloadConnection(mirrorURL, connection, pkg);
                                            }

                                        }

                                        @Override
                                        public void onException(final HTTPConnection connection, final Throwable throwable) {
                                            if (throwable instanceof InterruptedException) {

                                                UpdateClient.this.addPackageInstallationHistory(file, PackageInstallationHistory.PACKAGE_INTERRUPTED);
                                            } else {
                                                UpdateClient.this.addPackageInstallationHistory(file, PackageInstallationHistory.PACKAGE_EXCEPTION);
                                            }
                                            this.throwable.set(throwable);
                                        }

                                        // Receives the number of bytes already present before this
                                        // transfer, which is the resume offset. The resume flag is
                                        // true only when that offset is above 0. Resetting loaded
                                        // and both timestamps here keeps the existing bytes out of
                                        // the speed measurement.
                                        public synchronized void setLoadedBytes(final long loaded) {

                                            final TrafficLog log = trafficLog.get();
                                            if (log != null) {

                                                log.setResume(loaded > 0);
                                                log.setResumeFrom(loaded);

                                                UpdateClient.this.trackDownloadTraffic(log, TrafficLog.STATUS.CONNECTED, null);
                                            }
                                            final long now = Time.getNanoSeconds();
                                            this.loaded = loaded;
                                            this.firstTimeInNS = now;
                                            this.lastTimeInNS = now;
                                            this.updateProgress();
                                        }

                                        protected void updateProgress() {

                                            final long speed = this.speedMeterInNS.getValue(SpeedMeterInterface.Resolution.SECONDS);
                                            if (speed > 0) {

                                                UpdateClient.this.downloadProgress.setDownloadSpeedBps(speed);
                                                // ETA is in seconds because speed is per second. For
                                                // example, 50 MB remaining at 5 MB/s gives 10.
                                                // Without a positive speed, both values are set to
                                                // -1 instead of dividing.
                                                UpdateClient.this.downloadProgress.setEta((this.total - this.loaded) / speed);
                                            } else {
                                                UpdateClient.this.downloadProgress.setDownloadSpeedBps(-1);
                                                UpdateClient.this.downloadProgress.setEta(-1);
                                            }

                                        }

                                        private long lastTrafficLogWrite = -1;
                                        private long lastTrafficLogTime = 0;
                                        private final long trafficLogDelta = 5 * 1024 * 1024;
                                        private final long trafficLogTimeout = 30000;

                                        @Override
                                        public synchronized void updateLoadedBytes(final long loaded) {

                                            final long now = Time.getNanoSeconds();
                                            final TrafficLog log = trafficLog.get();
                                            if (log != null) {

                                                log.setBytesLoaded(loaded);
                                                // A log is written on the first update of a
                                                // connection, when more than 5 MiB have arrived
                                                // since the last write, or when more than 30,000 ms
                                                // have passed since the last write. Time is
                                                // converted from ns to ms, so 45,000,000,000 ns
                                                // counts as 45,000 ms.
                                                if (this.lastTrafficLogWrite == -1 || (loaded - this.lastTrafficLogWrite > this.trafficLogDelta) || ((now - this.lastTrafficLogTime) / (1000 * 1000)) > this.trafficLogTimeout) {
                                                    // update every 5mb or after the timeout

                                                    log.setDuration((now - currentStartTime.get()) / (1000 * 1000));
                                                    UpdateClient.this.trackDownloadTraffic(log, TrafficLog.STATUS.DOWNLOADING, null);
                                                    this.lastTrafficLogWrite = loaded;
                                                    this.lastTrafficLogTime = now;
                                                }

                                            }
                                            // The first update only sets a baseline. From then on,
                                            // each call feeds the meter with the bytes and time
                                            // since the previous call. For example, going from 10
                                            // MB to 12 MB in 0.5 s adds 2 MB over 500,000,000 ns.
                                            if (this.firstTimeInNS < 0) {
                                                this.loaded = loaded;
                                                this.firstTimeInNS = now;
                                                this.lastTimeInNS = now;

                                            } else {
                                                final long durationInNS = now - this.lastTimeInNS;
                                                this.lastTimeInNS = now;

                                                this.speedMeterInNS.putBytes(loaded - this.loaded, durationInNS);

                                                this.loaded = loaded;
                                                UpdateClient.this.moduleProgress.setStepValue(loaded, this.total);

                                            }
                                            this.updateProgress();

                                        }

                                        public synchronized void updateTotalBytes(final long total) {
                                            this.total = total;

                                            this.updateProgress();

                                        }

                                    }, new DownloadHooksInterface() {

                                        // The HTTP client hashes an existing partial file before
                                        // resuming. Progress shows indeterminate hashing for that
                                        // time.
                                        @Override
                                        public void onBeforePreHashing(File file) {
                                            UpdateClient.this.downloadProgress.setHashing(true);
                                            UpdateClient.this.getModuleProgress().setIndeterminated(true);

                                        }

                                        @Override
                                        public FileInputStream openInputStream(File file) throws IOException, InterruptedException {
                                            return fs.openFileInputStream(file);
                                        }

                                        @Override
                                        public FileOutputStream openOutputStream(File file, boolean append) throws IOException, InterruptedException {
                                            return fs.openFileOutputStream(file, append);
                                        }

                                        @Override
                                        public boolean deleteFileIfExists(File file) throws IOException {
                                            return UpdateClient.this.deletePackage(file);
                                        }

                                        // Hashed bytes are counted only when pre-hashing
                                        // succeeded, but the hashing flags are cleared either way.
                                        @Override
                                        public void onAfterPreHashing(long preHashTime, File preHashFile, Throwable throwable) {
                                            if (throwable == null) {
                                                UpdateClient.this.downloadProgress.addHashedBytes(preHashFile.length(), preHashTime);
                                            }
                                            UpdateClient.this.downloadProgress.setHashing(false);
                                            UpdateClient.this.getModuleProgress().setIndeterminated(false);

                                        }

                                    });
                                    // Reset on success, so the OK or HASH report below carries no
                                    // stale failure.
                                    latestMirrorTransportIOException = null;
                                } finally {
                                    // Duration is set whether the download call returned or threw.
                                    final TrafficLog trafficLog2 = trafficLog.get();
                                    if (trafficLog2 != null) {
                                        trafficLog2.setDuration((Time.getNanoSeconds() - currentStartTime.get()) / (1000 * 1000));
                                    }
                                }
                            } catch (final TransportException e) {
                                // A transport failure does not end the mirror loop. The file
                                // length decides what happens next, and the last failure from any
                                // mirror is kept for the final exception.
                                latestMirrorTransportIOException = e;
                                latestTransportIOException = e;

                            } catch (final InterruptedException e) {
                                try {
                                    final TrafficLog trafficLog2 = trafficLog.getAndSet(null);
                                    if (trafficLog2 != null) {
                                        trafficLog2.setFinalized(true);
                                        this.trackDownloadTraffic(trafficLog2, TrafficLog.STATUS.INTERRUPTED, e);
                                    }
                                } catch (final Throwable ee) {
                                    this.trackException(ee);
                                }
                                throw e;
                            }

                            // A short file is kept, so the next mirror resumes from its current
                            // length. This continue moves on to the next mirror, not to a new
                            // round.
                            if (file.length() < pkg.getSize()) {
                                // file smaller than package
                                final TrafficLog.STATUS status = TrafficLog.STATUS.INCOMPLETE;
                                final TrafficLog trafficLog2 = trafficLog.getAndSet(null);
                                if (trafficLog2 != null) {
                                    try {
                                        trafficLog2.setFinalized(true);
                                        this.trackDownloadTraffic(trafficLog2, status, latestMirrorTransportIOException);

                                    } catch (final Throwable e) {
                                        this.trackException(e);
                                    }
                                }

                                statusMap.put(status);
                                getLogger().info("Keep local File (FileSize: " + file.length() + "|PackageSize:" + pkg.getSize() + ")");
                                continue;
                            }
                            // A file longer than the package cannot be resumed. It is deleted so
                            // that the next mirror starts from 0.
                            if (pkg.getSize() < file.length()) {

                                // file bigger than package
                                final TrafficLog.STATUS status = TrafficLog.STATUS.MISSMATCH;
                                final TrafficLog trafficLog2 = trafficLog.getAndSet(null);
                                if (trafficLog2 != null) {
                                    try {
                                        trafficLog2.setFinalized(true);
                                        this.trackDownloadTraffic(trafficLog2, status, latestMirrorTransportIOException);
                                    } catch (final Throwable e) {
                                        this.trackException(e);
                                    }
                                }

                                statusMap.put(status);
                                getLogger().info("Delete local File|Reason: package is smaller than file  (FileSize: " + file.length() + "|PackageSize:" + pkg.getSize() + ")");
                                this.deletePackage(file);
                                continue;
                            } else {
                                getLogger().info("local file seems to be finished (size check ok)");
                                // sha256 is only assigned when the client's download call returns
                                // normally. A full-size file left by a transfer that threw is
                                // therefore checked against no hash.
                                if (!StringUtils.equalsIgnoreCase(pkg.getHash(), sha256)) {
                                    // corrupt file
                                    final TrafficLog.STATUS status = TrafficLog.STATUS.HASH;
                                    final TrafficLog trafficLog2 = trafficLog.getAndSet(null);
                                    if (trafficLog2 != null) {
                                        trafficLog2.setFinalized(true);
                                        try {
                                            this.trackDownloadTraffic(trafficLog2, status, latestMirrorTransportIOException);
                                        } catch (final Throwable e) {
                                            this.trackException(e);
                                        }
                                    }

                                    statusMap.put(status);
                                    getLogger().info("... but hashcheck failed. delete file");
                                    this.deletePackage(file);
                                    continue;
                                } else {
                                    // The history entry is written before the log is finalized and
                                    // the file is returned.
                                    this.addPackageInstallationHistory(file, PackageInstallationHistory.PACKAGE_FINISH);
                                    final TrafficLog trafficLog2 = trafficLog.getAndSet(null);
                                    if (trafficLog2 != null) {
                                        try {
                                            trafficLog2.setFinalized(true);
                                            this.trackDownloadTraffic(trafficLog2, TrafficLog.STATUS.OK, latestMirrorTransportIOException);
                                        } catch (final Throwable e) {
                                            this.trackException(e);
                                        }
                                    }

                                    getLogger().info("... and hash is ok as well. perfect!");
                                    this.moduleProgress.fillStep();
                                    return file;
                                }

                            }

                        } finally {
                            // Reached for logs that no status branch took, for example when an
                            // IOException, URISyntaxException or ProxySelectorException leaves the
                            // attempt. Those logs are reported once as UNKNOWN.
                            final TrafficLog trafficLog2 = trafficLog.getAndSet(null);
                            if (trafficLog2 != null) {
                                try {
                                    trafficLog2.setFinalized(true);
                                    this.trackDownloadTraffic(trafficLog2, TrafficLog.STATUS.UNKNOWN, null);
                                } catch (final Throwable e) {
                                    this.trackException(e);
                                }
                            }

                        }
                    }

                }
                // Reached only when continueDownload ends the loop. Every other exit either
                // returns or throws from inside the loop.
                if (latestTransportIOException == null) {
                    throw new TransportException("All mirrors failed");
                } else {
                    throw new TransportException("All mirrors failed!Latest TransportException", latestTransportIOException);
                }

            } finally {

                // The end time and final size are recorded on every exit, including return,
                // failure and interruption.
                this.downloadProgress.setDownloadEnd(Time.systemIndependentCurrentJVMTimeMillis());
                this.downloadProgress.setSizeAfter(file.length());
            }

        } catch (final InterruptedException e) {
            getLogger().info("Download interrupted; keep local file " + file + " (FileSize: " + file.length() + "|PackageSize:" + pkg.getSize() + ")");
            throw e;

        }

    }

}
