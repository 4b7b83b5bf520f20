package org.jalvirix.updatesys.client;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.extensions.CompiledServerOptions;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.install.CleanupException;
import org.jalvirix.updatesys.client.install.RevertException;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.batch.JobRequest;
import org.jalvirix.updatesys.transport.exchange.interfaces.DiskSpaceChangesInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.LocalPackageJsonResponse;
import org.jalvirix.utils.CompareUtils;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.UniqueAlltimeID;
import org.jalvirix.utils.logging2.LogInterface;
import org.tukaani.xz.XZInputStream;

public abstract class UpdateClient {
    public final static Charset                  UTF8              = Charset.forName("UTF-8");

    protected LogInterface                       logger;

    protected Pkg                                update;

    private final String[]                       updateServers;
    private byte[]                               buffer;

    protected ModuleProgress                     moduleProgress;

    /**
     * Step IDs reported to ModuleProgress.
     */
    public enum Module {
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

    private Map<String, ClientOptionsTask>       clientOptionsTasks;
    private String                               currentUpdateServer;
    private InstallationResult                   installPackageResult;
    private FileAccessHandler                    fileSystem;

    /**
     * Decrypts the package if it is encrypted, decompresses it into a sibling file with the .awf
     * suffix and returns that file.
     */
    @Deprecated
    public File runPackageExtraction(final File file) throws InterruptedException, InstallException {
        try {
            moduleProgress.setStepID(Module.EXTRACTION);
            moduleProgress.setStepVolume(0.3);
            checkInterruption();
            final PackageResponseInterface pkg = getUpdate().getInterface(PackageResponseInterface.class);
            final long contentSize = pkg.getContentSize();
            // A size of zero or less is treated as unknown, and the free space check is skipped.
            if (contentSize > 0) {
                // check for free disk space before extracting.
                checkFreeDiskSpace(file.getParentFile(), contentSize);
            }
            InputStream fis = null;
            boolean deleteFile = false;
            final FileAccessHandler fileSystem = getFileSystem();
            try {
                fileSystem.mkdirs(getWorkingDirectory());

                fis = fileSystem.openFileInputStream(file);
                InputStream xzInput;
                if (pkg.isEncrypted()) {
                    final byte[] encryptWith = createKey();
                    // The key material from createKey is split: bytes 0 to 15 become the CBC IV
                    // and bytes 16 to 31 the AES key, so createKey must yield at least 32 bytes.
                    // The file is decrypted first and the plaintext is then XZ-decompressed.
                    final IvParameterSpec ivSpec = new IvParameterSpec(Arrays.copyOfRange(encryptWith, 0, 16));
                    final SecretKeySpec skeySpec = new SecretKeySpec(Arrays.copyOfRange(encryptWith, 16, 32), "AES");
                    final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
                    xzInput = new XZInputStream(new CipherInputStream(fis, cipher));
                } else {
                    xzInput = new XZInputStream(fis);
                }
                getLogger().info("Start Extracting:" + file);
                final byte[] buffer = new byte[65536];
                final File preExtractZip = new File(file.getAbsolutePath() + ".awf");
                getLogger().info("Extracting to:" + preExtractZip + " exists " + preExtractZip.exists());
                getLogger().info("Free Space: " + preExtractZip.getUsableSpace());
                getLogger().info("Pre Extract ");

                // Output left over from an earlier extraction is removed before writing starts.
                fileSystem.deleteFileIfExists(preExtractZip);
                fileSystem.mkdirs(preExtractZip.getParentFile());
                int len;
                long total = 0;

                final OutputStream out = fileSystem.openFileOutputStream(preExtractZip, false);

                try {
                    while ((len = xzInput.read(buffer)) >= 0) {
                        checkInterruption();
                        if (len > 0) {
                            out.write(buffer, 0, len);
                            total += len;
                            // The value is clamped to the content size, so progress never exceeds
                            // the step maximum when more data comes out than announced.
                            moduleProgress.setStepValue(Math.min(pkg.getContentSize(), total), pkg.getContentSize());
                        }
                    }
                } finally {
                    try {
                        out.close();
                    } catch (final Exception e) {
                    }
                    try {
                        xzInput.close();
                    } catch (final Exception e) {
                    }
                }
                getLogger().info("End Extracting " + total);
                // This is set only after the whole stream was read and both streams were closed.
                // The source file is therefore deleted only after a successful extraction and is
                // kept when anything above throws.
                deleteFile = true;
                return preExtractZip;
            } catch (final MalformedURLException e) {
                throw new InstallException(this, e);
            } catch (final IOException e) {
                throw InstallException.wrap(this, e);
            } catch (final NoSuchAlgorithmException e) {
                throw new InstallException(this, e);
            } catch (final NoSuchPaddingException e) {
                throw new InstallException(this, e);
            } catch (final InvalidKeyException e) {
                throw new InstallException(this, e);
            } catch (final InvalidAlgorithmParameterException e) {
                throw new InstallException(this, e);
            } finally {
                try {
                    fis.close();
                } catch (final Throwable e) {
                }
                if (deleteFile) {
                    try {
                        fileSystem.deleteFileIfExists(file);
                    } catch (final ExtIOException e) {
                        LogAndIgnoreException.logTo(e, getLogger());
                    }
                }
            }
        } catch (final InterruptedException e) {
            getLogger().log(e);
            throw e;
        } catch (final RuntimeException e) {
            getLogger().log(e);
            throw e;
        } finally {
            moduleProgress.fillStep();
        }

    }

    public void runPackageInstallation(final File file) throws InterruptedException, InstallException {
        runPackageInstallation(file, false);
    }

    /**
     * Creates the installation result on first use and returns the same instance afterwards.
     */
    protected InstallationResult getOrSetInstallPackageResult() {
        InstallationResult ret = getInstallPackageResult();
        if (ret != null) {
            return ret;
        }
        ret = new InstallationResult();
        setInstallPackageResult(ret);
        return ret;
    }

    public void runPackageInstallation(final File file, final boolean awfFormat) throws InterruptedException, InstallException {
        getLogger().info("run Package Installation " + file + " is awf: " + awfFormat);
        // An existing result object is reused, so the timestamps of a repeated call are recorded
        // into the same result.
        final InstallationResult installationResult = getOrSetInstallPackageResult();
        try {
            installationResult.reachedStartTime();
            checkInterruption();
            getModuleProgress().setStepID(Module.PREPARE_INSTALL);
            getModuleProgress().setStepVolume(0.2);
            try {
                // Revert runs before every installation. A failed revert is only logged, and
                // installation continues unless the thread was interrupted.
                revert();
            } catch (final RevertException e) {
                getLogger().log(e);
                checkInterruption();
            }
            installationResult.reachedInitRevertTime();
            getModuleProgress().setStepVolume(0.55);
            installPackage(file, awfFormat);
            installationResult.reachedInstalledPackageTime();

            getModuleProgress().setStepVolume(0.5);
            getExtensionManager().runInstallation(getServerOptionsManager(), getBackupFile());
            installationResult.reachedInstalledExtensionsTime();
            getModuleProgress().setStepVolume(1.0);
            try {
                final ArrayList<ClientOptionsTask> lst = new ArrayList<ClientOptionsTask>(clientOptionsTasks.values());
                // Client options are applied in relPath order, so the sequence does not depend on
                // the map's iteration order.
                java.util.Collections.sort(lst, new Comparator<ClientOptionsTask>() {

                    @Override
                    public int compare(final ClientOptionsTask o1, final ClientOptionsTask o2) {
                        return CompareUtils.compare(o1.getRelPath(), o2.getRelPath());
                    }
                });
                applyClientOptions(lst);
                try {
                    getExtensionManager().setRequestsDone();
                    getServerOptionsManager().save();
                } catch (final ExtIOException e) {
                    throw InstallException.wrap(this, e);
                } catch (final IOException e) {
                    throw InstallException.wrap(this, e);
                }
                // Cleanup runs only after the client options were applied and the server options
                // were saved. A CleanupException is logged and does not fail the installation.
                cleanup();
            } catch (final CleanupException e) {
                getLogger().log(e);
            }
            installationResult.reachedInstalledClientOptionsTime();
            getModuleProgress().fillStep();
            installationResult.reachedStopTime();
        } catch (final InterruptedException e) {
            getLogger().log(e);
            // Setting the volume to 1.0 lets the fillStep in the finally block complete all
            // remaining progress before the exception leaves.
            getModuleProgress().setStepVolume(1.0);
            revertOnException(e);
            throw e;
        } catch (final RuntimeException e) {
            getLogger().log(e);
            getModuleProgress().setStepVolume(1.0);
            revertOnException(e);
            throw e;
        } catch (final InstallException e) {
            getLogger().log(e);
            getModuleProgress().setStepVolume(1.0);
            revertOnException(e);
            throw e;
        } finally {
            getModuleProgress().fillStep();
        }
    }

    public InstallationResult getInstallPackageResult() {
        return installPackageResult;
    }

    public void setInstallPackageResult(final InstallationResult installPackageResult) {
        this.installPackageResult = installPackageResult;
    }

    public void runUpdateCheck(final String updateServer) throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, InstallException {
        final String before = getUpdateServer();
        try {
            // The given server is active only for this download. The previous value is restored
            // even on success, so a caller that wants to keep this server must set it again
            // afterwards.
            currentUpdateServer = updateServer;
            setUpdate(downloadPackage());
        } finally {
            this.currentUpdateServer = before;
        }
    }

    public String getKeyHash() {
        final String publicSignatureKey = getSetup().getPublicSignatureKey();
        // null when no public signature key is configured.
        return publicSignatureKey != null ? Hash.getMD5(publicSignatureKey) : null;
    }

    public String getAppID() {
        return getSetup().getApplicationIdentifier();
    }

    protected File getLocalPackageMetaFile() {
        return getPathBuilder().getRepoStorageResource(this, "pkg.local.json");
    }

    public void writeLocalPackage(final File localPackageFile, final LocalPackageJsonResponse pkg) throws InstallException, ExtIOException {
        if (!isLocalPackageSupportEnabled()) {
            throw new InstallException(this, "Unsupported feature!");
        }
        // 20210716001 is the highest required client version this client accepts. loadLocalPackage
        // uses the same limit, so both places must change together.
        if (pkg.getRequiredClientVersion() > 20210716001l) {
            throw new InstallException(this, "Unsupported client version:" + 20210716001l + "<" + pkg.getRequiredClientVersion());
        }
        if (!ResponseStatus.FILE.equals(pkg.getStatus())) {
            throw new InstallException(this, "Invalid status:" + pkg.getStatus());
        }
        if (!StringUtils.equalsIgnoreCase(getAppID(), pkg.getAppID())) {
            throw new InstallException(this, "AppID missmatch?:" + getAppID() + "!=" + pkg.getStatus());
        }
        // This binds the local package to the application's public signature key. getKeyHash is
        // the MD5 of that key, or null when none is configured.
        if (!StringUtils.equalsIgnoreCase(getKeyHash(), pkg.getPubKeyHash())) {
            throw new InstallException(this, "PubKeyHash missmatch?:" + getKeyHash() + "!=" + pkg.getPubKeyHash());
        }
        if (localPackageFile == null || !localPackageFile.isFile()) {
            throw new InstallException(this, "Missing file:" + (localPackageFile == null ? null : localPackageFile.getAbsoluteFile()));
        }
        pkg.setLocalFileLocation(localPackageFile.getAbsolutePath());
        // The tag is the MD5 of the package JSON, which already contains the local file path set
        // above, plus a unique ID. Every written package gets a distinct tag, even for identical
        // content.
        pkg.setTag(Hash.getMD5(JSonStorage.toString(pkg)) + "_" + UniqueAlltimeID.create());
        getFileSystem().secureWrite(getLocalPackageMetaFile(), JSonStorage.serializeToJsonByteArray(pkg), true);
    }

    public Pkg loadLocalPackage() throws ExtIOException, InstallException {
        if (isLocalPackageSupportEnabled() == false) {
            return null;
        }
        final File pkgFile = getLocalPackageMetaFile();
        if (pkgFile.isFile()) {
            try {
                final String json = getFileSystem().secureReadFileToString(pkgFile);
                final Pkg pkg = new Pkg(this, null);
                pkg.parseServerResponse(json.getBytes(UTF8));
                final Revision currentRevision = getCurrentRevision();
                // A package whose destination revision is not newer than the current one is
                // removed. A matching tag means it is the one already installed; otherwise it is
                // outdated.
                if (pkg.getLocalPackageResponse() == null || !pkg.getDestRevision()._isNewerThan(currentRevision)) {
                    if (StringUtils.equals(pkg.getDestRevision().getTag(), currentRevision.getTag())) {
                        logger.info("Delete installed local package:" + pkgFile);
                    } else {
                        logger.info("Delete outdated local package:" + pkgFile);
                    }
                    getFileSystem().deleteFileIfExists(pkgFile);
                    return null;
                }
                final LocalPackageJsonResponse localePackageResponse = pkg.getLocalPackageResponse();
                if (localePackageResponse == null || !ResponseStatus.FILE.equals(pkg.getResponseStatus())) {
                    logger.info("Delete invalid local package:" + pkgFile);
                    getFileSystem().deleteFileIfExists(pkgFile);
                    return null;
                }
                if (localePackageResponse.getRequiredClientVersion() <= 20210716001l) {
                    return pkg;
                }
                logger.info("Delete unsupported local package:" + pkgFile);
                getFileSystem().deleteFileIfExists(pkgFile);
                return null;
            } catch (final Exception e) {
                getLogger().log(e);
                return null;
            }
        }
        return null;
    }

    protected Pkg downloadPackage() throws TransportException, InterruptedException, ExtIOException, ServerLockedException, InstallException {
        // A pending local package takes precedence over asking the update server.
        final Pkg localPackage = loadLocalPackage();
        if (localPackage != null) {
            return localPackage;
        }
        final Pkg pkg = createPkgRequest();
        return this.<Pkg, Pkg> get(pkg);
    }

    public DownloadPackageInfo readDownloadPackageInfo(final Pkg pkg) {
        final File packageFile = getPackageFile();
        // A missing or empty package file leaves nothing to resume.
        if (packageFile.isFile() && packageFile.length() > 0) {
            try {
                final DownloadPackageInfo info = readDownloadPackageInfo(packageFile);
                if (info == null) {
                    return null;
                }
                if (StringUtils.equals(packageFile.getAbsolutePath(), info.getPath()) == false) {
                    getLogger().info("don't resume:path missmatch!(" + info.getPath() + "|" + packageFile.getAbsolutePath() + ")");
                    return null;
                }
                if (info.getSrc() != getCurrentRevision().getId()) {
                    getLogger().info("don't resume:src revision missmatch!(" + info.getSrc() + "|" + getCurrentRevision().getId() + ")");
                    return null;
                }

                // A file shorter than the recorded size is a partial download that can be resumed.
                // A longer one cannot belong to this package.
                if (packageFile.length() > info.getSize()) {
                    getLogger().info("don't resume:size missmatch!(" + info.getSize() + "|" + packageFile.length() + ")");
                    return null;
                }
                {
                    final Set<String> extensions = info.getExtensions();

                    // The lists are compared as sets, so order and duplicates in the package's
                    // list do not matter. A null recorded set skips the check.
                    if (extensions != null && !extensions.equals(new HashSet<String>(pkg.getEidList()))) {
                        getLogger().info("don't resume:extensions missmatch!(" + extensions + "|" + pkg.getEidList() + ")");
                        return null;
                    }
                }
                {
                    final Set<String> extensionsInstall = info.getExtensionsInstall();
                    if (extensionsInstall != null && !extensionsInstall.equals(new HashSet<String>(pkg.getEipList()))) {
                        getLogger().info("don't resume:extensionsInstall missmatch!(" + extensionsInstall + "|" + pkg.getEipList() + ")");
                        return null;
                    }
                }
                {
                    final Set<String> extensionsUninstall = info.getExtensionsUninstall();
                    if (extensionsUninstall != null && !extensionsUninstall.equals(new HashSet<String>(pkg.getEirList()))) {
                        getLogger().info("don't resume:extensionsUninstall missmatch!(" + extensionsUninstall + "|" + pkg.getEirList() + ")");
                        return null;
                    }
                }
                // The recorded mode is first mapped to a mode this client supports, so it is
                // compared the way this client would use it.
                if (getSupportedDeduplicationMode(info.getDeduplicationMode()) != pkg.getDeduplicationMode()) {
                    getLogger().info("don't resume:DeduplicationMode missmatch!(" + info.getDeduplicationMode() + "|" + pkg.getDeduplicationMode() + ")");
                    return null;
                }
                if (info.isJarDiff() != pkg.isJarDiffEnabled()) {
                    getLogger().info("don't resume:JarDiff missmatch!(" + info.isJarDiff() + "|" + pkg.isJarDiffEnabled() + ")");
                    return null;
                }
                return info;
            } catch (final Throwable e) {
                getLogger().log(e);
                return null;
            }
        }
        return null;

    }

    public void runUpdateCheck() throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, ProxySelectorException, InstallException {

        final HttpClientInterface client = getHttpClientInterface();
        // The first attempt runs with the proxy authentication and no-connection dialogs disabled
        // for this thread. Only when it fails with something other than an install error or an
        // interruption is the request repeated once, with the dialogs allowed.
        client.getProxySelector().setDialogAskAuthRequiredAllowedForCurrentThread(false);
        client.getProxySelector().setDialogAskNoConnectionAllowedForCurrentThread(false);
        try {
            runPackageRequestAndServerSelection();
        } catch (final InstallException e) {
            throw e;
        } catch (final InterruptedException e) {
            throw e;
        } catch (final Throwable e) {
            client.getProxySelector().setDialogAskAuthRequiredAllowedForCurrentThread(true);
            client.getProxySelector().setDialogAskNoConnectionAllowedForCurrentThread(true);
            runPackageRequestAndServerSelection();
            client.getProxySelector().setDialogAskAuthRequiredAllowedForCurrentThread(false);
            client.getProxySelector().setDialogAskNoConnectionAllowedForCurrentThread(false);
        }
        final Pkg pkg = getUpdate();
        runChangelogDownload(pkg);
        switch (pkg.getResponseStatus()) {
        case LASTCHANCE:
            throw new LastChanceException(this, pkg);
        case ERROR:
            checkLocked(pkg);
            throw new PackageCreateException(this, pkg);
        case OK:
            onUp2DateResponse();
            return;
        case EMPTY:
            onEmptyPackageResponse();
            return;
        // Any other status returns without writing a revision, leaving the package in getUpdate().
        default:
            return;

        }

    }

    /**
     * An empty package response still records the current revision.
     */
    protected void onEmptyPackageResponse() throws ExtIOException {

        internalWriteRevision();
    }

    protected void onUp2DateResponse() throws ExtIOException {
        final Revision rev = getUpdate().getDestRevision();
        if (rev != null) {
            final Revision stored = readRevision();
            // A reply without a changelog keeps the stored one. The revision file is rewritten
            // only when none is stored or the name changed; a changed changelog alone does not
            // cause a write.
            if (stored != null && rev.getChangelog() == null) {
                rev.setChangelog(stored.getChangelog());
            }
            boolean write = stored == null;
            if (stored != null && rev.getName() != null) {
                write |= !StringUtils.equals(stored.getName(), rev.getName());
            }
            if (write) {
                internalWriteRevision();
            }
        }
    }

    protected void runPackageRequestAndServerSelection() throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, UpdateServerOfflineException, ProxySelectorException, InstallException {

        Exception exception = null;
        // The last working server is tried first, then the remaining servers in list order,
        // skipping it. Only the first failure is kept, and it is rethrown when every server fails.
        final String latestActive = getUpdateServer();
        try {

            if (latestActive != null) {

                runUpdateCheck(latestActive);
                return;
            }

        } catch (final UpdateServerOfflineException e) {

            getLogger().log(e);
            if (exception == null) {
                exception = e;
            }
        } catch (final TransportException e) {

            getLogger().log(e);
            if (exception == null) {
                exception = e;
            }
        }
        for (final String s : updateServers) {
            if (StringUtils.equals(latestActive, s)) {
                continue;
            }
            try {

                runUpdateCheck(s);
                // After runUpdateCheck restored the old value, this makes the working server the
                // one tried first on the next check.
                this.currentUpdateServer = s;
                return;

            } catch (final UpdateServerOfflineException e) {

                if (exception == null) {
                    exception = e;
                }
            } catch (final TransportException e) {

                getLogger().log(e);
                if (exception == null) {
                    exception = e;
                }
                // A proxy selection problem or an interruption anywhere in the cause chain stops
                // the search at once instead of moving on to the next server.
                final ProxySelectorException proxyException = Exceptions.getInstanceof(e, ProxySelectorException.class);
                if (proxyException != null) {
                    throw proxyException;
                }
                final InterruptedException interruptedException = Exceptions.getInstanceof(e, InterruptedException.class);
                if (interruptedException != null) {
                    throw interruptedException;
                }
            }
        }
        if (exception != null) {
            if (exception instanceof UpdateServerOfflineException) {
                throw (UpdateServerOfflineException) exception;
            } else if (exception instanceof TransportException) {
                throw (TransportException) exception;
            }
            throw new WTFException(exception);
        }
        // Reached only when there is no last active server and no server in the list could be
        // tried.
        throw new WTFException("Could not Reach UpdateServer");
    }

    public void setLogger(final LogInterface logger) {
        this.logger = logger;
    }

    public void setModuleProgress(final ModuleProgress moduleProgress) {
        this.moduleProgress = moduleProgress;
    }

    public void setUpdate(final Pkg update) {
        this.update = update;
    }

    public <T> T batchRequest(final JobRequest job, final TypeRef<T> type) throws InterruptedException, TransportException {
        batchRequest(createBatchRequest(job.withID()));
        // The result is read back from the job object itself, not from a return value of the batch
        // call.
        return job.<T> _getResponse().<T> restoreParameter(type);
    }

    public void writeRevisionFile() throws ExtIOException {
        internalWriteRevision();

    }

    public boolean isUninstallSupported() {
        // Uninstall support depends only on whether uninstall.json exists in the repo config
        // folder.
        return convertRelPath(".%repoconfig/uninstall.json").exists();
    }

    public void onPreServerOptionInstall(final String rel, final CompiledServerOptions cso) throws InstallException {

    }

    public void onPostServerOptionInstall(final String rel, final CompiledServerOptions cso) throws InstallException {
    }

    /**
     * The reason is taken in this order: the cause's message, then the cause's class name, then
     * the exception's class name. The file's canonical path is then stripped along with an
     * optional colon and whitespace, so "/opt/app/a.jar: Permission denied" becomes "Permission
     * denied".
     */
    protected String deleteExceptionToReasonText(final File f, final Throwable e) {
        // try to handle all possible cases
        String reason = null;
        if (StringUtils.isEmpty(reason)) {
            if (e.getCause() != null) {
                reason = e.getCause().getMessage();
            }
        }
        if (StringUtils.isEmpty(reason)) {
            if (e.getCause() != null) {
                reason = e.getCause().getClass().getSimpleName();
            }
        }
        if (StringUtils.isEmpty(reason)) {
            reason = e.getClass().getSimpleName();
        }
        if (reason != null) {

            try {
                // Pattern.quote keeps dots and backslashes in the path from acting as regex
                // syntax.
                reason = reason.replaceAll(Pattern.quote(f.getCanonicalPath()) + ":?\\s*", "");
            } catch (final IOException e1) {
                getLogger().log(e1);
            }
            reason = reason.trim();
        }
        return reason;
    }

    /**
     * Returns null rather than an empty map when the package has no disk space changes.
     */
    protected Map<String, DiskSpaceChanges> getDiskSpaceChanges(final Pkg pkg) {
        if (pkg != null) {
            final DiskSpaceChangesInterface diskSpaceChanges = pkg.getInterface(DiskSpaceChangesInterface.class);
            if (diskSpaceChanges != null) {
                final Map<String, DiskSpaceChanges> changes = diskSpaceChanges.getDiskSpaceChanges();
                if (changes != null && changes.size() > 0) {
                    return changes;
                }
            }
        }
        return null;
    }
}
