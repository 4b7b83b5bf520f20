package org.jalvirix.updatesys.client;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.jalvirix.io.unixsplit.UnixSplitInputStream;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.PackageInstallationHistory;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.json.LocalPackageJsonResponse;
import org.jalvirix.utils.DebugMode;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.Time;
import org.jalvirix.utils.extioexceptions.FileNotFoundExtIOException;
import org.jalvirix.utils.formatter.HexFormatter;
import org.jalvirix.utils.net.InterruptibleInputStream;
import org.jalvirix.utils.speedmeter.AverageSpeedMeter;
import org.jalvirix.utils.speedmeter.SpeedMeterInterface;

public abstract class UpdateClient {

    protected ModuleProgress  moduleProgress;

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

    private volatile DownloadProgress downloadProgress = new DownloadProgress();

    public static class UninstallResult {

        public HashMap<String, HashSet<File>> failedToRemove;

        public HashMap<String, HashSet<File>> getFailedToRemove() {
            return failedToRemove;
        }

        private final List<Throwable> exceptions = new ArrayList<Throwable>();
        public long                   deleted;
        public long                   ignored;
        public long                   blocked;

        public List<Throwable> getExceptions() {
            return exceptions;
        }

        public void addException(Throwable e) {
            exceptions.add(e);
        }

        /**
         * Merges another result into this one. Failed paths are added under the same reason keys,
         * and the counters are summed.
         */
        public void add(UninstallResult add) {
            if (add.countFailedPaths() > 0) {
                for (final Map.Entry<String, HashSet<File>> es : add.failedToRemove.entrySet()) {
                    ensureList(es.getKey()).addAll(es.getValue());
                }
            }
            deleted += add.deleted;
            ignored += add.ignored;
            blocked += add.blocked;
        }

        /**
         * Creates the reason map lazily, since setFailedToRemove may have set it to null.
         */
        protected HashSet<File> ensureList(String key) {
            if (failedToRemove == null) {
                failedToRemove = new HashMap<String, HashSet<File>>();
            }
            HashSet<File> lst = failedToRemove.get(key);
            if (lst == null) {
                failedToRemove.put(key, lst = new HashSet<File>());
            }
            return lst;
        }

        public void addFailed(String reason, File file) {
            ensureList(reason).add(file);
        }

        public void incDeleted(int i) {
            deleted += i;

        }

        /**
         * @param failedToRemove
         *            the failedToRemove to set
         */
        public void setFailedToRemove(HashMap<String, HashSet<File>> failedToRemove) {
            this.failedToRemove = failedToRemove;
        }

        /**
         * @return the deleted
         */
        public long getDeleted() {
            return deleted;
        }

        /**
         * @param deleted
         *            the deleted to set
         */
        public void setDeleted(long deleted) {
            this.deleted = deleted;
        }

        /**
         * @return the ignored
         */
        public long getIgnored() {
            return ignored;
        }

        /**
         * @param ignored
         *            the ignored to set
         */
        public void setIgnored(long ignored) {
            this.ignored = ignored;
        }

        /**
         * @return the blocked
         */
        public long getBlocked() {
            return blocked;
        }

        /**
         * @param blocked
         *            the blocked to set
         */
        public void setBlocked(long blocked) {
            this.blocked = blocked;
        }

        /**
         * ignored keeps its default of 0.
         */
        public UninstallResult() {
            failedToRemove = new HashMap<String, HashSet<File>>();
            deleted = 0;
            blocked = 0;
        }

        private UninstallResult(HashMap<String, HashSet<File>> failedToRemove, long deleted, long ignored, long blocked) {
            super();
            this.failedToRemove = failedToRemove;
            this.deleted = deleted;
            this.ignored = ignored;
            this.blocked = blocked;
        }

        /**
         * Counts one entry per file and reason, so a file filed under two reasons counts twice
         * here, while listFailedToRemove returns it once.
         */
        public int countFailedPaths() {
            if (failedToRemove == null) {
                return 0;
            }
            int ret = 0;
            for (final Map.Entry<String, HashSet<File>> es : failedToRemove.entrySet()) {
                ret += es.getValue().size();
            }
            return ret;
        }

        public Collection<File> listFailedToRemove() {

            final HashSet<File> ret = new HashSet<File>();
            if (failedToRemove != null) {
                for (final Map.Entry<String, HashSet<File>> es : failedToRemove.entrySet()) {
                    ret.addAll(es.getValue());
                }
            }
            return ret;
        }

    }

    /**
     * override this event to add custom preuninstall code
     *
     * @throws InstallException
     */
    protected void onPreUninstallEntry(String relPath, File file) throws InstallException {

    }

    /**
     * override this event to add custom postuninstall code
     *
     * @throws InstallException
     */
    protected void onPostUninstallEntry(String relPath, File file, boolean deleted) throws InstallException {

    }

    /**
     * @throws InterruptedException
     */
    protected UninstallResult processUninstallRules(final AbsoluteFile base, final List<Matcher> includes, final List<Matcher> excludes)
            throws InterruptedException {

        final HashMap<String, HashSet<File>> failedToRemove = new HashMap<String, HashSet<File>>();
        // Counters are AtomicLong so the anonymous handler can update them through final
        // references.
        final AtomicLong deleted = new AtomicLong(0);
        final AtomicLong ignored = new AtomicLong(0);
        final AtomicLong blocked = new AtomicLong(0);

        // A missing base directory or an empty include list yields an empty result with all
        // counters at zero.
        if (base.exists() && includes != null && includes.size() > 0) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Process Rule(s)|Directory:" + base + "\r\n");
            if (excludes != null && excludes.size() > 0) {
                for (final Matcher matcher : excludes) {

                    sb.append("Exclude-Patterns:" + matcher.pattern().pattern() + "\r\n");
                }
            } else {
                sb.append("No Exclude-Patterns:" + "\r\n");
            }
            for (final Matcher matcher : includes) {

                sb.append("Include-Patterns:" + matcher.pattern().pattern() + "\r\n");
            }
            getLogger().info(sb.toString());
            try {
                Files.walkThroughStructureReverse(new Files.Handler<RuntimeException>() {
                    private final HashSet<String> blockedPaths = new HashSet<String>();

                    private final String getRelativePath(File base, File f) {
                        String pathBase = base.getAbsolutePath();
                        String pathSub = f.getAbsolutePath();

                        if (base instanceof AbsoluteFile) {
                            pathBase = ((AbsoluteFile) base).getRelative();
                        }

                        if (f instanceof AbsoluteFile) {
                            pathSub = ((AbsoluteFile) f).getRelative();
                        }

                        final String relPath = Files.getRelativePath(pathBase, pathSub);
                        // use "/" as path separator and strip the suffixes of
                        // removed files and revert backups
                        final String ret = relPath.replaceAll("\\\\", "/").replaceFirst("(\\.\\d+\\.updRemoved)$", "").replaceFirst("(\\.updRevertBackup\\d+)$", "");
                        if (f.isDirectory()) {
                            return ret + "/";
                        } else {
                            return ret;
                        }
                    }

                    @Override
                    public void intro(File f) throws RuntimeException {

                    }

                    @Override
                    public void onFile(File f) throws RuntimeException {

                        // The handler may only throw RuntimeException, so an interrupt is wrapped
                        // here and unwrapped again after the walk. Thread.interrupted() also
                        // clears the flag.
                        if (Thread.interrupted()) {
                            throw new RuntimeException(new InterruptedException());
                        }
                        final String matcherRelPath = getRelativePath(base, f);

                        // Blocked directories are counted but never reach the exclude or include
                        // rules.
                        if (isBlocked(matcherRelPath)) {
                            blocked.incrementAndGet();
                            return;
                        }
                        // Excludes are checked before includes, so a path matching both is kept
                        // and counted as ignored.
                        if (excludes != null) {
                            for (final Matcher matcher : excludes) {
                                // The same Matcher instances are reset for every path, so the
                                // include and exclude lists must not be used by two walks at once.
                                if (matcher.reset(matcherRelPath).matches()) {
                                    ignored.incrementAndGet();
                                    if (matcherRelPath.endsWith("/")) {
                                        blockedPaths.add(matcherRelPath);
                                    } else {
                                        // For a file, record its parent directory including the
                                        // trailing slash, e.g. "a/b/c.txt" records "a/b/"; a
                                        // top-level file records "".
                                        blockedPaths.add(matcherRelPath.substring(0, matcherRelPath.lastIndexOf("/") + 1));
                                    }
                                    return;
                                }
                            }
                        }
                        // Only the first matching include acts on a path; the method returns right
                        // after it.
                        for (final Matcher matcher : includes) {

                            if (matcher.reset(matcherRelPath).matches()) {
                                // If onPreUninstallEntry throws, no delete is tried,
                                // onPostUninstallEntry is not called, and the file is recorded as
                                // failed under a null reason.
                                boolean result = false;
                                String reason = null;
                                try {
                                    onPreUninstallEntry(matcherRelPath, f);
                                    try {
                                        try {
                                            getFileSystem().deleteFileIfExists(f);
                                            result = true;
                                        } catch (final Throwable e) {
                                            getLogger().log(e);
                                            reason = deleteExceptionToReasonText(f, e);
                                            result = false;
                                        }
                                        // Only directories get a second attempt, one second later.
                                        // The recorded reason stays that of the first failure.
                                        if (!result && f.isDirectory()) {
                                            // retry directories once after a
                                            // second
                                            try {
                                                Thread.sleep(1000);
                                            } catch (final InterruptedException e) {
                                                throw new RuntimeException(e);
                                            }
                                            try {
                                                getFileSystem().deleteFileIfExists(f);
                                                result = true;
                                            } catch (final Throwable e) {
                                                getLogger().log(e);
                                                result = false;
                                            }
                                        }
                                    } finally {
                                        // Runs after a successful or failed delete, but only when
                                        // the pre hook did not throw.
                                        onPostUninstallEntry(matcherRelPath, f, result);
                                    }
                                } catch (final InstallException e) {
                                    getLogger().log(e);
                                }
                                if (!result) {
                                    HashSet<File> lst = failedToRemove.get(reason);
                                    if (lst == null) {
                                        failedToRemove.put(reason, lst = new HashSet<File>());
                                    }
                                    lst.add(f);
                                } else {
                                    deleted.incrementAndGet();
                                }
                                getLogger().info("Uninstall: " + f + " \t(" + base + "/" + matcher.pattern().pattern() + ") Success: " + result);
                                return;
                            }
                        }
                    }

                    // Only directory paths (ending in "/") can be blocked, and a directory is
                    // blocked when it is a prefix of a path recorded after an exclude match. This
                    // protects a directory only if its excluded children are visited before the
                    // directory itself, which the reverse walk relies on. Example: excluding
                    // "a/b.txt" records "a/", so the later visit of "a/" is blocked and not
                    // deleted.
                    private final boolean isBlocked(String relPath) {

                        if (relPath.endsWith("/")) {
                            for (final String blockedPath : blockedPaths) {
                                if (blockedPath.startsWith(relPath)) {

                                    return true;
                                }
                            }
                        }
                        // An excluded file at the top level records "", which no directory path
                        // starts with, so the root "/" needs this separate check to stay in place.
                        if ("/".equals(relPath) && blockedPaths.size() > 0) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void outro(File f) throws RuntimeException {

                    }
                }, base);
            } catch (final RuntimeException e) {
                // unwrap InterruptedException
                if (e.getCause() != null && e.getCause() instanceof InterruptedException) {

                    throw (InterruptedException) e.getCause();
                } else {
                    throw e;
                }
            }
        }

        // The map built during the walk is handed to the result as is.
        return new UninstallResult(failedToRemove, deleted.get(), ignored.get(), blocked.get());

    }

    /**
     * fetches the new update package
     *
     * @throws InterruptedException
     * @throws ServerLockedException
     * @throws LastChanceException
     * @throws ProxySelectorException
     *
     */
    public File runPackageDownload() throws InterruptedException, TransportException, PackageCreateException, InstallException, IOException, URISyntaxException, ServerLockedException, LastChanceException, ProxySelectorException {
        return runPackageDownload(null);

    }

    /**
     * fetches the new update package
     *
     * @throws InterruptedException
     */
    public File runPackageDownload(DownloadMirror downloadMirror) throws InterruptedException, TransportException, PackageCreateException, InstallException, IOException, URISyntaxException, ServerLockedException, LastChanceException, ProxySelectorException {
        moduleProgress.setStepVolume(0.15d);
        // The first step weight is 0.15. An EMPTY response fills the whole step and returns null
        // instead of a file.
        switch (getUpdate().getResponseStatus()) {
        case EMPTY:
            moduleProgress.setStepVolume(1.0d);
            moduleProgress.fillStep();
            onEmptyPackageResponse();

            return null;
        case URL:
            final Revision source = getCurrentRevision();

            final Revision dest = this.getUpdate().getDestRevision();
            // An update is only taken when the destination revision is newer than the installed
            // one. Otherwise InstallException is thrown before anything is fetched.
            if (!dest._isNewerThan(source)) {
                throw new InstallException(UpdateClient.this, "The new Revision " + dest._getNameAndID() + " is not newer than local rev: " + source._getNameAndID());
            }
            // download the package
            moduleProgress.setStepVolume(0.35d);
            moduleProgress.setStepID(Module.DOWNLOAD);
            return download(downloadMirror);
        case FILE:
            // FILE responses are only served when local package support is enabled; otherwise they
            // are rejected like an unknown status.
            if (isLocalPackageSupportEnabled()) {

                final Revision sourceRev = getCurrentRevision();
                final Revision nextRev = this.getUpdate().getDestRevision();
                if (!nextRev._isNewerThan(sourceRev)) {
                    throw new InstallException(UpdateClient.this, "The new Revision " + nextRev._getNameAndID() + " is not newer than local rev: " + sourceRev._getNameAndID());
                }
                // copy the local package
                moduleProgress.setStepVolume(0.35d);
                moduleProgress.setStepID(Module.DOWNLOAD);
                return prepareLocalPackage(getPackageFile());
            } else {
                throw new IllegalStateException("Unsupported Response: " + getUpdate().getResponseStatus());

            }
        }
        // Reached for any status not handled by a case above.
        throw new IllegalStateException("Ilegal Response: " + getUpdate().getResponseStatus());

    }

    /**
     * @throws IOException
     * @throws ProxySelectorException
     * @throws InstallException
     * @throws URISyntaxException
     * @throws InterruptedException
     * @throws TransportException
     */
    protected File prepareLocalPackage(File localFile) throws TransportException, InterruptedException, IOException, URISyntaxException, InstallException, ProxySelectorException {
        // Thread.interrupted() clears the interrupt flag before InterruptedException is thrown.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        if (localFile == null) {
            throw new IllegalArgumentException("localFile is null");
        }
        // Every call starts with a fresh progress object. The field is volatile so that readers on
        // other threads see the replacement.
        downloadProgress = new DownloadProgress();
        final Pkg pkg = getUpdate();
        final LocalPackageJsonResponse response = pkg.getInterface(LocalPackageJsonResponse.class);
        getLogger().info("Prepare UpdatePackage ");
        final FileAccessHandler fileSystem = getFileSystem();
        try {
            this.downloadProgress.setFile(localFile);
            getLogger().info("Local File: " + localFile + " (FileSize: " + localFile.length() + "|PackageSize:" + response.getSize() + ")");
            fileSystem.mkdirs(localFile.getParentFile());

            final DownloadPackageInfo downloadPackageInfo = readDownloadPackageInfo(localFile);
            // A package file recorded for another revision or package is deleted before the new
            // description is written.
            if (downloadPackageInfo != null && !matches(downloadPackageInfo, getCurrentRevision(), pkg, localFile)) {
                // wrong package offline file. delete

                if (deletePackage(localFile)) {
                    getLogger().info("Delete local File|Reason: outdated package:" + JSonStorage.toString(downloadPackageInfo));
                }
            }
            writeDownloadPackageInfo(getCurrentRevision(), pkg, localFile);
            if (response.getSize() < localFile.length()) {
                final long fileSize = localFile.length();
                if (deletePackage(localFile)) {
                    getLogger().info("Delete local File|Reason: package is smaller than file  (FileSize: " + fileSize + "|PackageSize:" + response.getSize() + ")");

                }

            } else if (localFile.length() > response.getSize()) {
                final long fileSize = localFile.length();
                if (deletePackage(localFile)) {
                    getLogger().info("Delete local File|Reason: file is bigger than package (FileSize: " + fileSize + "|PackageSize:" + response.getSize() + ")");

                }

            } else if (localFile.length() == response.getSize() && !DebugMode.TRUE_IN_IDE_ELSE_FALSE) {
                // hash check
                getLogger().info("local file seems to be finished (size check ok)");

                downloadProgress.setHashing(true);
                getModuleProgress().setIndeterminated(true);

                try {
                    fileSystem.mkdirs(localFile.getParentFile());
                    final long start = Time.systemIndependentCurrentJVMTimeMillis();
                    getLogger().info("Start hashing...");
                    final FileInputStream fis = fileSystem.openFileInputStream(localFile);
                    String sha256;
                    try {
                        sha256 = Hash.getHash(fis, "SHA-256", -1, true);
                    } finally {
                        fis.close();
                    }

                    downloadProgress.addHashedBytes(localFile.length(), Time.systemIndependentCurrentJVMTimeMillis() - start);
                    // Hashes are compared ignoring case, so upper- and lower-case hex digests are
                    // equal.
                    if (!StringUtils.equalsIgnoreCase(response.getHash(), sha256)) {
                        getLogger().info("... but hashcheck failed. delete file");

                        deletePackage(localFile);
                    } else {
                        addPackageInstallationHistory(localFile, PackageInstallationHistory.PACKAGE_FINISH);
                        getLogger().info("... and hash is ok as well. perfect!");
                        moduleProgress.fillStep();
                        return localFile;
                    }
                } finally {
                    getModuleProgress().setIndeterminated(false);
                    downloadProgress.setHashing(false);
                }
            }
            // Any file not accepted above is deleted, so the copy always starts from an empty
            // file. The output stream is also opened without append.
            deletePackage(localFile);
            // we open the zip stream from the package file and check if
            // we can open the pkg.data.
            downloadProgress.setDownloadStart(Time.systemIndependentCurrentJVMTimeMillis());
            downloadProgress.setSizeBefore(localFile.length());

            downloadProgress.setEta(-1);
            downloadProgress.setDownloadSpeedBps(-1);
            try {
                final String localFileLocation = response.getLocalFileLocation();
                MessageDigest sha256Digest = null;
                final InputStream is = openLocalPackageFile(new File(localFileLocation));
                try {
                    final ZipInputStream zipInputStream = new ZipInputStream(new InterruptibleInputStream(new BufferedInputStream(is, 1269760)));
                    try {
                        ZipEntry entry = null;
                        while ((entry = zipInputStream.getNextEntry()) != null) {
                            // Only the first non-directory entry named "pkg.data" is copied; the
                            // loop stops after it.
                            if ("pkg.data".equals(entry.getName()) && !entry.isDirectory()) {

                                final OutputStream os = getFileSystem().openFileOutputStream(localFile, false);
                                try {
                                    sha256Digest = MessageDigest.getInstance("SHA-256");
                                    // The digest is computed over the bytes as they are written,
                                    // so the copy is not read again for the hash check.
                                    final DigestOutputStream dos = new DigestOutputStream(os, sha256Digest);
                                    final byte[] buf = new byte[1024 * 512];
                                    int read = 0;
                                    final AverageSpeedMeter speedMeterInNS = new AverageSpeedMeter(20000, SpeedMeterInterface.Resolution.NANO_SECONDS);
                                    long written = 0;
                                    final InputStream buff = new BufferedInputStream(zipInputStream, buf.length);
                                    long before = Time.getNanoSeconds();
                                    while ((read = buff.read(buf)) != -1) {
                                        if (read > 0) {
                                            dos.write(buf, 0, read);
                                            final long now = Time.getNanoSeconds();
                                            speedMeterInNS.putBytes(read, now - before);
                                            before = now;

                                            written += read;
                                            UpdateClient.this.moduleProgress.setStepValue(written, response.getSize());
                                            final long bytesPerSecondAA = speedMeterInNS.getValue(SpeedMeterInterface.Resolution.SECONDS);

                                            // Until the meter reports a positive rate, speed and
                                            // ETA are reported as -1.
                                            if (bytesPerSecondAA > 0) {
                                                this.downloadProgress.setDownloadSpeedBps(bytesPerSecondAA);
                                                // ETA in seconds is the remaining bytes divided by
                                                // the current rate, e.g. 100,000,000 bytes left at
                                                // 10,000,000 B/s gives 10.
                                                this.downloadProgress.setEta((response.getSize() - written) / bytesPerSecondAA);

                                            } else {
                                                this.downloadProgress.setDownloadSpeedBps(-1);
                                                this.downloadProgress.setEta(-1);

                                            }
                                        }
                                    }
                                } catch (NoSuchAlgorithmException e) {
                                    throw new TransportException(e);
                                } finally {
                                    os.close();
                                }
                                break;

                            }
                        }
                        zipInputStream.close();

                    } catch (final IOException e1) {
                        // An IOException that carries an InterruptedIOException from the
                        // interruptible stream is rethrown as InterruptedException, keeping the
                        // IOException as its cause.
                        if (Exceptions.containsInstanceOf(e1, InterruptedIOException.class)) {
                            throw (InterruptedException) new InterruptedException().initCause(e1);
                        } else {
                            throw e1;
                        }
                    }
                } finally {
                    is.close();
                }

                // The digest is only created once the pkg.data entry is found, so null here means
                // the archive has no such entry.
                if (sha256Digest == null) {
                    throw new FileNotFoundExtIOException(null, new FileNotFoundException("pkg.data missing"), new File(localFileLocation));
                }
                // The size is checked before the hash; a copy of the wrong length is deleted and
                // reported as incomplete.
                if (localFile.length() != response.getSize()) {
                    final long fileSize = localFile.length();
                    if (deletePackage(localFile)) {

                        getLogger().info("Delete local File|Reason: file size doesn't match package (FileSize: " + fileSize + "|PackageSize:" + response.getSize() + ")");

                    }
                    throw new TransportException("Incomplete Offline Package");
                } else {
                    // hash check
                    getLogger().info("local file seems to be finished (size check ok)");

                    final String sha256 = HexFormatter.byteArrayToHex(sha256Digest.digest());
                    if (!StringUtils.equalsIgnoreCase(response.getHash(), sha256)) {
                        getLogger().info("... but hashcheck failed. delete file");

                        deletePackage(localFile);
                        throw new TransportException("Copying Offline Package failed");

                    } else {
                        addPackageInstallationHistory(localFile, PackageInstallationHistory.PACKAGE_FINISH);
                        getLogger().info("... and hash is ok as well. perfect!");
                        moduleProgress.fillStep();
                        return localFile;
                    }

                }
            } finally {
                // Records the end time and final size even when the copy fails.
                this.downloadProgress.setDownloadEnd(Time.systemIndependentCurrentJVMTimeMillis());
                this.downloadProgress.setSizeAfter(localFile.length());
            }

        } catch (InterruptedException e) {
            getLogger().info("Copy interrupted; keep local file " + localFile + " (FileSize: " + localFile.length() + "|PackageSize:" + response.getSize() + ")");
            throw e;
        }
    }

    /**
     * Names ending in .zip or .cop, in any case, are opened as a single file. Any other name is
     * read as a split set through UnixSplitInputStream, with each part opened through the file
     * system handler.
     */
    public InputStream openLocalPackageFile(final File file) throws ExtIOException {
        try {
            InputStream is;
            if (file.getName().matches("(?i).+\\.(zip|cop)$")) {
                is = getFileSystem().openFileInputStream(file);
            } else {
                is = new UnixSplitInputStream(file) {
                    @Override
                    protected InputStream openInputStream(File file) throws IOException {
                        return getFileSystem().openFileInputStream(file);
                    }
                };
            }
            return is;
        } catch (IOException e) {
            // IOExceptions raised while opening are rethrown as ExtIOException of type LOCAL.
            throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
        }
    }

}
