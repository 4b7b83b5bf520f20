package org.jalvirix.updatesys.client;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicLong;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.PackageInstallationHistory;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.PackageJsonResponse;
import org.jalvirix.updatesys.transport.exchange.track.TrafficLog;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.NonInterruptibleRunnable;
import org.jalvirix.utils.NonInterruptibleRunnableReturn;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.Time;

public abstract class UpdateClient {
    public static enum Module {
        CREATE_PACKAGE,
        CREATE_PACKAGE_BUILDING,
        CREATE_PACKAGE_WAITING,
        INSTALLING,
        PREPARE_INSTALL,
        DOWNLOAD,
        REVERT,
        CLEANUP,
        EXTRACTION,
        UNINSTALL_EXECUTE,
        UNINSTALL,
        CLIENT_OPTIONS
    }

    public final static Charset                        UTF8 = Charset.forName("UTF-8");
    private final UpdateClientSetupInterface           setup;

    /**
     * SHA-256 over the UTF-8 bytes of the public signature key always gives 32 bytes.
     */
    private byte[] createKey() throws NoSuchAlgorithmException {
        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(setup.getPublicSignatureKey().getBytes(UpdateClient.UTF8));
    }

    public void runDiskspaceCheck(Map<String, DiskSpaceChanges> map) throws InstallException {
        if (map == null) {
            return;
        }
        getLogger().info("Run Diskspace Check: " + map);
        // Folders are grouped by their guessed filesystem root, so requirements on the same volume
        // add up instead of each being checked alone. If guessRoot fails or returns null, the
        // folder itself is the key.
        final Map<File, DiskSpaceChanges> commonRootMap = new HashMap<File, DiskSpaceChanges>();
        for (final Entry<String, DiskSpaceChanges> es : map.entrySet()) {
            File root;
            File folder = convertRelPath(es.getKey());
            try {
                root = getFileSystem().guessRoot(folder);
                if (root != null) {
                    folder = root;
                }
            } catch (final ExtIOException e) {
                getLogger().log(e);
            }
            DiskSpaceChanges diskSpaceChanges = commonRootMap.get(folder);
            if (diskSpaceChanges == null) {
                diskSpaceChanges = new DiskSpaceChanges();
                commonRootMap.put(folder, diskSpaceChanges);
            }
            diskSpaceChanges.addChanged(es.getValue().getChanged());
            diskSpaceChanges.addRequired(es.getValue().getRequired());
        }
        final Map<File, DiskSpaceChanges> badMap = new HashMap<File, DiskSpaceChanges>();
        // All roots are checked before throwing, so the exception lists every volume that is
        // short, not just the first.
        for (final Entry<File, DiskSpaceChanges> ese : commonRootMap.entrySet()) {
            try {
                checkFreeDiskSpace(ese.getKey(), ese.getValue().getRequired());
            } catch (final InstallException e) {
                getLogger().log(e);
                badMap.put(ese.getKey(), ese.getValue());
            }
        }
        if (badMap.size() > 0) {
            throw new DiskSpaceException(this, badMap);
        }

    }

    protected void checkFreeDiskSpace(File path, long spaceCheck) throws InstallException {
        // Stays 0 when getUsableSpace throws, so the check below then always fails.
        long freeSpace = 0;
        try {
            freeSpace = getFileSystem().getUsableSpace(path);
        } catch (final ExtIOException e) {
            getLogger().log(e);
        }
        // A negative result is treated as unlimited space and skips the check.
        if (freeSpace < 0) {
            getLogger().info("Unlimited DiskSpace on '" + path.getAbsolutePath() + "'?");
        } else {
            // keep an extra 50 MB free
            final long needed = spaceCheck + 52428800L;
            // Equality counts as too little. For example, 100 MB required needs more than 150 MB
            // usable.
            if (freeSpace <= needed) {
                throw new DiskSpaceException(this, path, needed);
            }
        }
    }

    /**
     * Every branch stores the latest response with setUpdate before it returns or throws, so
     * callers see the final server answer even on failure. A cached update from getUpdate skips
     * the first download.
     */
    public Pkg createPackage() throws TransportException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, InterruptedException, InstallException {
        this.moduleProgress.setStepVolume(0.05);
        this.moduleProgress.setStepID(Module.CREATE_PACKAGE);
        try {
            Pkg update = getUpdate();
            if (update == null) {
                update = downloadPackage();
                runChangelogDownload(update);
            }
            long started = Time.systemIndependentCurrentJVMTimeMillis();
            long delta = -1;
            boolean building = false;
            boolean buildQueue = false;
            while (true) {
                switch (update.getResponseStatus()) {
                case LASTCHANCE:
                    setUpdate(update);
                    throw new LastChanceException(this, update);
                case EMPTY:
                    setUpdate(update);
                    onEmptyPackageResponse();
                    return update;
                case ERROR:
                    setUpdate(update);
                    checkLocked(update);
                    throw new PackageCreateException(this, update);
                case FILE:
                case URL:
                    setUpdate(update);
                    return update;
                case WAIT:
                    setUpdate(update);
                    // A negative ETA means the job is still queued. Progress is indeterminate
                    // until a positive ETA arrives.
                    if (!buildQueue && update.getWaitResponse().getEta() < 0) {
                        buildQueue = true;
                        this.moduleProgress.setIndeterminated(true);
                        this.moduleProgress.setStepID(Module.CREATE_PACKAGE_WAITING);
                        // queued
                    }
                    // Runs at most once. The first positive ETA closes the queue step and opens a
                    // larger building step, which is 0.25 of the module progress.
                    if (!building && update.getWaitResponse().getEta() > 0) {
                        building = true;
                        buildQueue = false;
                        this.moduleProgress.fillStep();
                        this.moduleProgress.setStepID(Module.CREATE_PACKAGE_BUILDING);
                        this.moduleProgress.setStepVolume(0.25);
                    }
                    if (building && update.getWaitResponse().getEta() >= 0) {
                        // Progress is elapsed/(elapsed+eta). For example, 20 s since the first
                        // response with 60 s ETA left gives 20000 of 80000, which is 25%. An ETA
                        // of 0 fills the step.
                        delta = Time.systemIndependentCurrentJVMTimeMillis() - started;
                        this.moduleProgress.setStepValue(delta, update.getWaitResponse().getEta() + delta);
                    }
                    packageWait(update.getWaitResponse());
                    update = downloadPackage();
                    runChangelogDownload(update);
                    continue;

                case OK:
                    setUpdate(update);
                    onUp2DateResponse();
                    return update;
                default:
                    throw new TransportException("Unexpected Repsonse:" + update.getResponseStatus());
                }
            }

        } finally {
            // Runs on every exit, including exceptions and the LASTCHANCE/ERROR throws, so the
            // step never stays half-filled.
            this.moduleProgress.fillStep();
        }
    }

    protected Pkg createPkgRequest() throws ExtIOException {
        return new Pkg(this);
    }

    protected ServerOptionsManager createServerOptionsManager() {
        return new ServerOptionsManager(this);
    }

    /**
     * Each call removes the mirror it returns from downloadUrlList, so repeated calls drain the
     * list. An empty list returns null.
     */
    private DownloadMirror getNextMirror(DownloadUrlList downloadUrlList, DownloadMirror tryFirst) {
        int total = 0;
        DownloadMirror ret = null;
        // tryFirst is compared by URL on every call. Once it has been removed, later calls fall
        // through to the weighted pick.
        if (tryFirst != null) {
            // prefer the given mirror if it is still in the list
            final Iterator<DownloadMirror> it = downloadUrlList.iterator();
            while (it.hasNext()) {
                ret = it.next();
                if (ret.getUrl().equals(tryFirst.getUrl())) {
                    // remove to prevent the mirror is used more than once
                    it.remove();
                    lastUsedDownloadMirror = ret;
                    return ret;
                }
            }
        }
        // Weighted random choice by priority, with negative priorities counted as 0. For example,
        // with priorities 3 and 1 the total is 4: random 0..2 picks the first mirror and 3 picks
        // the second. If all weights are 0, random is 0 and the first mirror wins.
        for (final DownloadMirror m : downloadUrlList) {
            total += Math.max(m.getPriority(), 0);
        }
        int random = (int) (Math.random() * total);
        final Iterator<DownloadMirror> it = downloadUrlList.iterator();
        while (it.hasNext()) {
            ret = it.next();
            random -= Math.max(ret.getPriority(), 0);
            if (random <= 0) {
                it.remove();
                lastUsedDownloadMirror = ret;
                return ret;
            }
        }
        if (downloadUrlList.size() == 0) {
            return null;
        }
        lastUsedDownloadMirror = downloadUrlList.remove(downloadUrlList.size() - 1);
        return lastUsedDownloadMirror;
    }

    public List<DownloadMirror> getDownloadMirrors(DownloadUrlList mirrors, DownloadMirror tryFirst) {
        final ArrayList<DownloadMirror> ret = new ArrayList<DownloadMirror>();
        int maxMirrorRetry = getMaxRetriesPerMirror();
        // Works on clones, so the caller's list is never drained.
        DownloadUrlList downloadUrlList = mirrors.clone();
        while (true) {
            final DownloadMirror next = getNextMirror(downloadUrlList, tryFirst);
            if (next != null) {
                ret.add(next);
            } else {
                // After a pass runs empty, the list is refilled while retries remain. With the
                // default of 2, every mirror can appear three times. Values of 10 or more allow no
                // refill, so there is a single pass. Because each refill contains tryFirst again,
                // it heads every pass, e.g. A,B,A,B,A,B with A as tryFirst. Empty mirrors give an
                // empty result.
                if (!(maxMirrorRetry > 0) || maxMirrorRetry >= 10) {
                    break;
                }
                maxMirrorRetry--;
                downloadUrlList = mirrors.clone();
            }
        }
        return ret;
    }

    /**
     * Overrides above 9 disable refilling in getDownloadMirrors.
     */
    protected int getMaxRetriesPerMirror() {
        return 2;
    }

    protected String convertTrafficLogStatus(TrafficLog trafficLog, TrafficLog.STATUS status, Throwable throwable) {
        if (throwable != null) {
            final StringBuilder sb = new StringBuilder();
            Throwable origin = throwable;
            // Joins the class names of the whole cause chain. For example, status HASH with an
            // IOException caused by EOFException gives "HASH.IOException.EOFException".
            while (true) {
                if (origin != null) {
                    if (sb.length() > 0) {
                        sb.append(".");
                    }
                    sb.append(origin.getClass().getSimpleName());
                } else {
                    break;
                }
                origin = origin.getCause();
            }
            // A throwable without a status is reported as UNKNOWN.
            if (status == null) {
                status = TrafficLog.STATUS.UNKNOWN;
            }
            switch (status) {
            case OK:
            // OK and INTERRUPTED drop the cause chain.
            case INTERRUPTED:
                return status.name();
            default:
                return status.name() + "." + sb.toString();
            }
        } else {
            if (status != null) {
                return status.name();
            }
        }
        // No throwable and no status gives null.
        return null;
    }

    protected void trackDownloadTraffic(TrafficLog trafficLog, TrafficLog.STATUS status, Throwable throwable) {
    }

    protected File download(DownloadMirror mirrorToUseFirst) throws TransportException, InterruptedException, IOException, URISyntaxException, InstallException, ProxySelectorException {
        return download(getPackageFile(), mirrorToUseFirst);
    }

    protected boolean continueDownload(File localFile, long lastFileSizeOnDisk, DownloadResultMap map, PackageResponseInterface response, long round) throws InterruptedException {
        // Thread.interrupted clears the flag, so the interruption survives only as the thrown
        // exception.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        // From the second round on, a download that added no bytes is not retried.
        if (round > 1 && lastFileSizeOnDisk == localFile.length()) {
            getLogger().info("abort download in round " + round + " because file size hasn't changed");
            return false;
        }
        if (map != null) {
            // A third hash failure or a third size mismatch ends the retries.
            if (map.get(org.jalvirix.updatesys.transport.exchange.track.TrafficLog.STATUS.HASH) > 2) {
                getLogger().info("abort download in round " + round + " because of " + map.get(TrafficLog.STATUS.HASH) + " failed hash checks");
                return false;
            }
            if (map.get(org.jalvirix.updatesys.transport.exchange.track.TrafficLog.STATUS.MISSMATCH) > 2) {
                getLogger().info("abort download in round " + round + " because of " + map.get(TrafficLog.STATUS.MISSMATCH) + " size missmatches");
                return false;
            }
        }
        // The pause applies only between rounds, never before the first.
        if (round > 1) {
            getLogger().info("retry download in 5 seconds");
            Thread.sleep(5000);
        }
        return true;
    }

    public DownloadPackageInfo readDownloadPackageInfo(File file) throws ExtIOException, InterruptedException {
        final File packageResponseFile = getDownloadPackageInfoFile(file);
        if (packageResponseFile == null || !packageResponseFile.isFile()) {
            return null;
        }
        final String readRevisionString = getFileSystem().secureReadFileToString(packageResponseFile).trim();
        String[] old;
        try {
            // plain format: src_dest_hash, otherwise json
            old = new Regex(readRevisionString, "^(-?\\d+)_(-?\\d+)_([a-fA-F0-9]{64})").getRow(0);
            if (old != null) {
                final DownloadPackageInfo ret = new DownloadPackageInfo();
                ret.setSrc(Integer.parseInt(old[0]));
                ret.setDest(Integer.parseInt(old[1]));
                ret.setHash(old[2]);
                return ret;
            }
            return JSonStorage.restoreFromString(readRevisionString, DownloadPackageInfo.TYPEREF);
        } catch (final Throwable e) {
            getLogger().log(e);
        }
        return null;
    }

    public File getDownloadPackageInfoFile(File file) {
        // Sidecar next to the package, e.g. pkg.zip gives pkg.zip.id. deletePackage removes it
        // together with the package.
        return new File(file.getParentFile(), file.getName() + ".id");
    }

    public File getPackageInstallationHistoryFile(File file) {
        return new File(file.getParentFile(), file.getName() + ".history");
    }

    public String getPackageInstallationHistory(final File packageFile) {
        final Map<PackageInstallationHistory, Long> history = new NonInterruptibleRunnableReturn<Map<PackageInstallationHistory, Long>>() {
            @Override
            protected Map<PackageInstallationHistory, Long> execute() throws InterruptedException {
                final FileAccessHandler fileSystem = getFileSystem();
                final File historyFile = getPackageInstallationHistoryFile(packageFile);
                if (historyFile.isFile()) {
                    try {
                        final FileInputStream fis = fileSystem.openFileInputStream(historyFile);
                        try {
                            return PackageInstallationHistory.read(getLogger(), false, fis);
                        } finally {
                            fis.close();
                        }
                    } catch (final ExtIOException e) {
                        getLogger().log(e);
                    } catch (final ClosedByInterruptException e) {
                        throw DefaultFileAccessHandler.wrapClosedByInterruptException(e);
                    } catch (final IOException e) {
                        getLogger().log(e);
                    }
                }
                return null;
            }
        }.startAndWait();
        return PackageInstallationHistory.convert(history);
    }

    protected void addPackageInstallationHistory(final File packageFile, final PackageInstallationHistory marker) {
        new NonInterruptibleRunnable<Void, RuntimeException>() {
            @Override
            public Void run() throws InterruptedException {
                final FileAccessHandler fileSystem = getFileSystem();
                try {
                    final File historyFile = getPackageInstallationHistoryFile(packageFile);
                    fileSystem.mkdirs(historyFile.getParentFile());
                    // Opened in append mode, so markers accumulate across installations.
                    final FileOutputStream fos = fileSystem.openFileOutputStream(historyFile, true);
                    try {
                        marker.write(fos);
                    } finally {
                        fos.close();
                    }
                } catch (final ExtIOException e) {
                    getLogger().log(e);
                } catch (final ClosedByInterruptException e) {
                    throw DefaultFileAccessHandler.wrapClosedByInterruptException(e);
                } catch (final IOException e) {
                    getLogger().log(e);
                }
                return null;
            }
        }.startAndWait();
    }

    protected void writeDownloadPackageInfo(Revision currentRevision, Pkg pkg, File file) throws ExtIOException {
        final File packageInfoFile = getDownloadPackageInfoFile(file);
        final FileAccessHandler fileSystem = getFileSystem();
        final DownloadPackageInfo packageInfo = new DownloadPackageInfo();
        final PackageResponseInterface packageResponse = pkg.getInterface(PackageResponseInterface.class);
        packageInfo.setSrc(currentRevision.getId());
        packageInfo.setDest(packageResponse.getDestRevision());
        packageInfo.setSize(packageResponse.getSize());
        packageInfo.setHash(packageResponse.getHash());
        packageInfo.setPath(file.getAbsolutePath());
        final List<String> extensions = pkg.getEidList();
        // Null lists are stored as empty sets, so the written info never holds null extensions.
        if (extensions != null) {
            packageInfo.setExtensions(new HashSet<String>(extensions));
        } else {
            packageInfo.setExtensions(new HashSet<String>(0));
        }
        final List<String> extensionsInstall = pkg.getEipList();
        if (extensionsInstall != null) {
            packageInfo.setExtensionsInstall(new HashSet<String>(extensionsInstall));
        } else {
            packageInfo.setExtensionsInstall(new HashSet<String>(0));
        }
        final List<String> extensionsUninstall = pkg.getEirList();
        if (extensionsUninstall != null) {
            packageInfo.setExtensionsUninstall(new HashSet<String>(extensionsUninstall));
        } else {
            packageInfo.setExtensionsUninstall(new HashSet<String>(0));
        }
        if (packageResponse instanceof PackageJsonResponse) {
            packageInfo.setPkg((PackageJsonResponse) packageResponse);
        } else {
            packageInfo.setPkg(new PackageJsonResponse(packageResponse));
        }
        packageInfo.setDeduplicationMode(pkg.getDeduplicationMode());
        packageInfo.setJarDiff(pkg.isJarDiffEnabled());
        fileSystem.secureWrite(packageInfoFile, JSonStorage.serializeToJsonByteArray(packageInfo), true);
    }

    public boolean matches(DownloadPackageInfo info, Revision currentRevision, Pkg pkg, File file) {
        final PackageResponseInterface packageResponse = pkg.getInterface(PackageResponseInterface.class);
        // A stored null path skips the path check.
        if (info.getPath() != null && !StringUtils.equals(info.getPath(), file.getAbsolutePath())) {
            getLogger().info("don't resume:path missmatch!(" + info.getPath() + "|" + file.getAbsolutePath() + ")");
            return false;
        }
        if (info.getSrc() != currentRevision.getId()) {
            getLogger().info("don't resume:src revision missmatch!(" + info.getSrc() + "|" + currentRevision.getId() + ")");
            return false;
        }
        if (info.getDest() != packageResponse.getDestRevision()) {
            getLogger().info("don't resume:dst revision missmatch!(" + info.getDest() + "|" + packageResponse.getDestRevision() + ")");
            return false;
        }
        // Hash case is ignored.
        if (!StringUtils.equalsIgnoreCase(info.getHash(), packageResponse.getHash())) {
            getLogger().info("don't resume:hash missmatch!(" + info.getHash() + "|" + packageResponse.getHash() + ")");
            return false;
        }
        // A negative stored size means unknown and skips the size check.
        if (info.getSize() >= 0 && info.getSize() != packageResponse.getSize()) {
            getLogger().info("don't resume:size missmatch!(" + info.getSize() + "|" + packageResponse.getSize() + ")");
            return false;
        }
        return true;
    }

    protected boolean deletePackage(File file) throws ExtIOException {
        final FileAccessHandler fileSystem = getFileSystem();
        boolean deleted = false;
        // Each deletion has its own try, so a failure on one file still lets the sidecars be
        // removed. The result reflects only the package file.
        try {
            getLogger().info("runPackageInstallation " + file + " errorFree, delete!");
            deleted = fileSystem.deleteFileIfExists(file);
        } catch (final Throwable e) {
            LogAndIgnoreException.logTo(e, getLogger());
        }
        try {
            final File packageInfoFile = getDownloadPackageInfoFile(file);
            fileSystem.deleteFileIfExists(packageInfoFile);
        } catch (final Throwable e) {
            LogAndIgnoreException.logTo(e, getLogger());
        }
        try {
            final File packageMarkFile = getPackageInstallationHistoryFile(file);
            fileSystem.deleteFileIfExists(packageMarkFile);
        } catch (final Throwable e) {
            LogAndIgnoreException.logTo(e, getLogger());
        }
        return deleted;
    }

    /**
     * Per-status counters used by continueDownload. Unseen statuses read as 0, and a null status
     * is ignored.
     */
    public static class DownloadResultMap {
        private final Map<TrafficLog.STATUS, AtomicLong> map = new HashMap<TrafficLog.STATUS, AtomicLong>();

        public synchronized long get(TrafficLog.STATUS status) {
            final AtomicLong value = map.get(status);
            return value != null ? value.get() : 0;
        }

        public synchronized void put(TrafficLog.STATUS status) {
            if (status != null) {
                AtomicLong value = map.get(status);
                if (value == null) {
                    value = new AtomicLong(0);
                    map.put(status, value);
                }
                value.incrementAndGet();
            }
        }
    }

    protected Pkg                         update;
    protected ModuleProgress              moduleProgress;

    private DownloadMirror lastUsedDownloadMirror;
    private FileAccessHandler fileSystem;
}
