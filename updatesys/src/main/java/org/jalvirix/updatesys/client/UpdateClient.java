/*
 * Drives one application's update cycle against an update server: asking for a package
 * description, downloading or copying the package, unpacking its signed entries into the install
 * tree, and undoing or confirming those changes. Every server call goes through get or
 * batchRequest, which first run ensureSessionInit (clock sync plus a one-time session job) and
 * then retry with growing pauses until getMaxRequestTimeout runs out. runUpdateCheck or
 * createPackage, then runPackageDownload, then runPackageInstallation are meant to run in that
 * order, and they share state through the update field, the package file with its .id and .history
 * sidecars, and the ModuleProgress. installPackage writes every file change to a backup journal so
 * revert can restore the old tree, while cleanup drops the kept copies after success and leaves
 * failures for retryFailedCleanups. Subclasses shape the flow through many protected hooks, many
 * of which do nothing here.
 */
package org.jalvirix.updatesys.client;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.Charset;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.jalvirix.exceptions.WTFException;
import org.jalvirix.io.unixsplit.UnixSplitInputStream;
import org.jalvirix.net.protocol.http.HTTPConstants;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.extensions.CompiledServerOptions;
import org.jalvirix.updatesys.client.extensions.ExtensionManager;
import org.jalvirix.updatesys.client.extensions.ExtensionManagerInterface;
import org.jalvirix.updatesys.client.http.DownloadHooksInterface;
import org.jalvirix.updatesys.client.http.GETProgressAdapter;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.POSTProgressAdapter;
import org.jalvirix.updatesys.client.http.ProgressCallback;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.iid.HIDProviderInterface;
import org.jalvirix.updatesys.client.iid.LegacyUIDprovider;
import org.jalvirix.updatesys.client.iid.UIDProviderInterface;
import org.jalvirix.updatesys.client.install.AbstractBackupFileWriter;
import org.jalvirix.updatesys.client.install.BackupFileReader;
import org.jalvirix.updatesys.client.install.BackupFileWriterImpl;
import org.jalvirix.updatesys.client.install.CleanupException;
import org.jalvirix.updatesys.client.install.DeleteCallback;
import org.jalvirix.updatesys.client.install.DeleteFileOrFolderV2;
import org.jalvirix.updatesys.client.install.InstallerAction;
import org.jalvirix.updatesys.client.install.MergeJarFilesAction;
import org.jalvirix.updatesys.client.install.NewFileInstallAction;
import org.jalvirix.updatesys.client.install.ReplaceExistingFileInstallAction;
import org.jalvirix.updatesys.client.install.RevertException;
import org.jalvirix.updatesys.client.jardelta.JarDeltaMerge;
import org.jalvirix.updatesys.client.jardelta.JarMergeException;
import org.jalvirix.updatesys.client.jardelta.UpdateNotifyInterface;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.client.servertime.ServerTimeHandler;
import org.jalvirix.updatesys.client.uninstall.UninstallOptions;
import org.jalvirix.updatesys.service.ServiceExecuter;
import org.jalvirix.updatesys.service.ServiceExecutionExeption;
import org.jalvirix.updatesys.service.ServiceInstallation;
import org.jalvirix.updatesys.service.ServiceUtils;
import org.jalvirix.updatesys.transport.DataExchange;
import org.jalvirix.updatesys.transport.Ids;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.updatesys.transport.exchange.BooleanTristate;
import org.jalvirix.updatesys.transport.exchange.ClientOptions;
import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.DeduplicationSignature;
import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.ErrorCode;
import org.jalvirix.updatesys.transport.exchange.FailedAction;
import org.jalvirix.updatesys.transport.exchange.JarSignature;
import org.jalvirix.updatesys.transport.exchange.PackageInstallationHistory;
import org.jalvirix.updatesys.transport.exchange.ProtocolVersions;
import org.jalvirix.updatesys.transport.exchange.RemovedFile;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.SessionInitData;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.updatesys.transport.exchange.TimeSyncResponse;
import org.jalvirix.updatesys.transport.exchange.UninstallInfo;
import org.jalvirix.updatesys.transport.exchange.UpdateOptions;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;
import org.jalvirix.updatesys.transport.exchange.batch.BatchRequest;
import org.jalvirix.updatesys.transport.exchange.batch.BatchResponse;
import org.jalvirix.updatesys.transport.exchange.batch.JobRequest;
import org.jalvirix.updatesys.transport.exchange.batch.JobResponse;
import org.jalvirix.updatesys.transport.exchange.dialog.Execute;
import org.jalvirix.updatesys.transport.exchange.interfaces.ChangeLogResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.DiskSpaceChangesInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.ErrorResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.WaitResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.LocalPackageJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.PackageJsonResponse;
import org.jalvirix.updatesys.transport.exchange.setup.UninstallRule;
import org.jalvirix.updatesys.transport.exchange.setup.UninstallRuleSet;
import org.jalvirix.updatesys.transport.exchange.track.DiscardReason;
import org.jalvirix.updatesys.transport.exchange.track.TrafficLog;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.BinaryUtils;
import org.jalvirix.utils.CompareUtils;
import org.jalvirix.utils.DebugMode;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.JVMVersion;
import org.jalvirix.utils.NonInterruptibleRunnable;
import org.jalvirix.utils.NonInterruptibleRunnableException;
import org.jalvirix.utils.NonInterruptibleRunnableReturn;
import org.jalvirix.utils.NonInterruptibleRunnableSimple;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.Time;
import org.jalvirix.utils.UniqueAlltimeID;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCInputStream;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.encoding.URLEncode;
import org.jalvirix.utils.extioexceptions.FileNotFoundExtIOException;
import org.jalvirix.utils.formatter.HexFormatter;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.BasicHTTP.BadRangeResponse;
import org.jalvirix.utils.net.BasicHTTP.BadResponseLengthException;
import org.jalvirix.utils.net.BasicHTTP.BasicHTTPException;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseCode;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseException;
import org.jalvirix.utils.net.InterruptibleInputStream;
import org.jalvirix.utils.net.NullOutputStream;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPConnectionImpl;
import org.jalvirix.utils.net.httpconnection.HTTPConnectionProfiler;
import org.jalvirix.utils.net.httpconnection.HTTPConnectionUtils;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.os.NotSupportedException;
import org.jalvirix.utils.processes.ContinuesFileLineReader;
import org.jalvirix.utils.processes.LineHandler;
import org.jalvirix.utils.processes.ProcessBuilderFactory;
import org.jalvirix.utils.processes.ProcessOutput;
import org.jalvirix.utils.processes.command.AbstractLineHandler;
import org.jalvirix.utils.processes.command.Command;
import org.jalvirix.utils.speedmeter.AverageSpeedMeter;
import org.jalvirix.utils.speedmeter.SpeedMeterInterface;
import org.jalvirix.utils.zip.ZipIOReader;
import org.tukaani.xz.XZFormatException;
import org.tukaani.xz.XZInputStream;

/**
 * Base update client: sends requests to the update server with retries and a global timeout, syncs
 * time against the server, checks package downloads and loads changelogs from mirrors.
 *
 * Applies update packages while recording each change in a backup list, so a failed install can be
 * reverted. It also retries failed cleanups and runs uninstallation.
 */
public abstract class UpdateClient {
    /**
     * The ordinal of PV_12, so this number changes if the ProtocolVersions constants are ever
     * reordered.
     */
    public static final int                       PROTOCOL_VERSION      = ProtocolVersions.PV_12.ordinal();

    public static final Charset                   UTF8                  = Charset.forName("UTF-8");

    public static final long                      CLIENT_VERSION        = 20210716001l;

    /**
     * Suffix for the kept copy of a replaced file or merged jar, followed by a counter that starts
     * at 1 and skips names already taken; processUninstallRules strips it again so uninstall rules
     * match the copy by its original name.
     */
    public static final String                    UPD_REVERT_BACKUP     = ".updRevertBackup";

    protected final HttpClientInterface           httpClient;

    private UrlFactoryInterface                   urlBuilder;

    private final UpdateClientSetupInterface      setup;

    /**
     * Checks every file, folder, jar, removal and server-option signature in a package; it is null
     * when the setup supplies no key.
     */
    private final PublicKey                       publicKey;

    private final ExtensionManagerInterface       extensionManager;

    protected final ServerOptionsManager          serverOptionsManager;

    protected LogInterface                        logger;

    /**
     * Created in the constructor and again at the start of installPackage when file list support
     * is on; cleanup closes it and revertOnException reverts it. It stays null while
     * isFileListSupportEnabled returns false, and every user checks for that.
     */
    private FileList                              filelist;

    /**
     * The last package response from the server or from a local package registration. download,
     * the signature checks and installation all read it, so createPackage, runUpdateCheck or
     * setUpdate must have set it first.
     */
    protected Pkg                                 update;

    /**
     * Every configured server URL; runPackageRequestAndServerSelection walks them in this order
     * when the current server fails.
     */
    private final String[]                        updateServers;

    /**
     * Journal of the InstallerActions written during installPackage. revert replays it after a
     * failure and cleanup consumes and deletes it after success; a missing or empty file means
     * there is nothing to undo.
     */
    private final File                            backupFile;

    protected File                                workingDirectory;

    /**
     * Copy buffer for jar deltas, allocated at the start of installPackage and dropped in its
     * finally block, so installJar is only usable while installPackage is running.
     */
    private byte[]                                buffer;

    private final File                            revisionFile;

    protected final File                          updateOptionsFile;

    protected ModuleProgress                      moduleProgress;

    /**
     * Step identifiers handed to ModuleProgress.setStepID so a user interface can label the phase
     * that is running; each phase method sets its own step before doing work.
     */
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

    /**
     * Runs a client-option program through an installed service and routes each response line back
     * into the client, so parseExternalProcessResponseLine sees the line together with the option
     * it belongs to.
     */
    public static class ClientServiceExecuter extends ServiceExecuter {
        private final ClientOptionAction packageData;
        private final UpdateClient       client;

        public ClientServiceExecuter(UpdateClient client, final ServiceInstallation service, ClientOptionAction data) {
            super(service);
            this.client = client;
            this.packageData = data;
        }

        public LogInterface getLogger() {
            return client.getLogger();
        }

        /**
         * Adds the self-test flag and a run type of ST for self-test processes or SO otherwise,
         * the same values the fallback path puts into the environment.
         */
        protected String createUrlString(File file) {
            String ret = super.createUrlString(file);
            final boolean isSelfTest = client.isSelfTestProcess();

            ret = ret + "&selftest=" + URLEncode.encodeRFC2396(String.valueOf(isSelfTest));

            ret += "&runtype=" + URLEncode.encodeRFC2396(isSelfTest ? "ST" : "SO");
            return ret;
        }

        @Override
        protected void parseResponseLine(String line) {
            super.parseResponseLine(line);
            client.parseExternalProcessResponseLine(this, line, packageData);
        }

        /**
         * The service run reports no measurable progress, so the bar is switched to indeterminate
         * before it starts.
         */
        @Override
        public void execute(final String cmd, final File logFile, String matches) throws ServiceExecutionExeption, IOException, InterruptedException {
            client.getModuleProgress().setIndeterminated(true);
            super.execute(cmd, logFile, matches);

        }
    }

    /**
     * Counts download outcomes per TrafficLog status for one download call; continueDownload stops
     * the retries once HASH or MISSMATCH exceeds 2. Both methods are synchronized, and get returns
     * 0 for a status that was never put.
     */
    public static class DownloadResultMap {
        private final Map<TrafficLog.STATUS, AtomicLong> map = new HashMap<TrafficLog.STATUS, AtomicLong>();

        public DownloadResultMap() {
        }

        public synchronized long get(TrafficLog.STATUS status) {
            final AtomicLong ret = map.get(status);
            return ret != null ? ret.get() : 0;
        }

        /**
         * A null status is ignored rather than counted.
         */
        public synchronized void put(TrafficLog.STATUS status) {
            if (status != null) {
                AtomicLong counter = map.get(status);

                if (counter == null) {
                    counter = new AtomicLong(0);
                    map.put(status, counter);
                }
                counter.incrementAndGet();
            }
        }
    }

    /**
     * Reads the rest of the current archive entry as a string. The wrapper's empty close keeps the
     * shared archive stream open even if the reader closes what it is given, because
     * installPackage goes on reading later entries from the same stream after signature and
     * removal entries are read this way.
     */
    public static String readEntry(InputStream input) throws IOException {
        return IO.readInputStreamToString(new FilterInputStream(input) {
            @Override
            public void close() throws IOException {
            }
        });

    }

    /**
     * Hook for each output line of an externally run client option; executer is null when the line
     * comes from the fallback launcher. Does nothing here.
     */
    public void parseExternalProcessResponseLine(Object executer, String line, ClientOptionAction packageData) {

    }

    public void setUrlBuilder(UrlFactoryInterface urlBuilder) {
        this.urlBuilder = urlBuilder;
    }

    /**
     * should pkg file get checked after downloading the file.
     */
    private boolean                                    validatePackageDownloadConnection = true;

    private final ImplBuilder                          builder;

    /**
     * @return the validatePackageDownloadConnection
     */
    public boolean isValidatePackageDownloadConnection() {
        return validatePackageDownloadConnection;
    }

    /**
     * @param validatePackageDownloadConnection
     *            the validatePackageDownloadConnection to set
     */
    public void setValidatePackageDownloadConnection(boolean validatePackageDownloadConnection) {
        this.validatePackageDownloadConnection = validatePackageDownloadConnection;
    }

    /**
     * @return the serverOptionsManager
     */
    protected ServerOptionsManager getServerOptionsManager() {
        return serverOptionsManager;
    }

    /**
     * if the last install/update attempt failed, the updateClient can try to fix those exceptions by changing the updateOptions.
     *
     * returns new UpdateOptions to retry with, or null if the exception cannot be handled this way.
     *
     * @param e
     * @return
     */
    public UpdateOptions retry(Throwable e) {
        // Only jar-merge and deduplication failures get new options; anything else gives null. The
        // options are taken from the client carried by the InstallException when there is one,
        // because that client ran the failed install, and a copy gets the full stack trace
        // appended to its retry causes.
        if (Exceptions.containsInstanceOf(e, JarMergeException.class, DeduplicationException.class)) {
            final InstallException installException = Exceptions.getInstanceof(e, InstallException.class);
            final UpdateClient updateClient;
            if (installException == null || installException.getUpdateClient() == null) {
                updateClient = this;
                getLogger().warning("retry for unknown update client instance!");
            } else if (installException.getUpdateClient() != this) {

                updateClient = installException.getUpdateClient();
                getLogger().warning("retry for different update client instance:" + installException.getUpdateClient() + "!=" + this);
            } else {
                updateClient = this;
            }
            // A copy is changed and returned, so the stored options stay as they are until the
            // caller decides to apply the retry options.
            final UpdateOptions updateOptions = updateClient.getUpdateOptions();
            final UpdateOptions retryUpdateOptions = new UpdateOptions(updateOptions);
            List<String> causes = retryUpdateOptions.getRetryCauses();
            if (causes == null) {
                causes = new ArrayList<String>();
                retryUpdateOptions.setRetryCauses(causes);
            }
            causes.add(Exceptions.getStackTrace(e));

            // Each failure steps down one level: a jar-merge failure turns jar diff off. When jar
            // diff is already off, the failure falls through and is only retried if it also
            // carries a deduplication failure.
            if (Exceptions.containsInstanceOf(e, JarMergeException.class) && (updateOptions == null || updateOptions.isJarDiffEnabled())) {
                retryUpdateOptions.setJarDiffEnabled(false);

                return retryUpdateOptions;
            } else if (Exceptions.containsInstanceOf(e, DeduplicationException.class)) {
                final DeduplicationException deduplicationException = Exceptions.getInstanceof(e, DeduplicationException.class);
                // The current deduplication mode is looked up in this order: the exception's own
                // mode, the stored options, then a freshly built package request; a failing
                // request is only logged and leaves the mode null.
                DeduplicationMode mode = deduplicationException.getMode();
                if (mode == null && updateOptions != null) {
                    mode = updateOptions.getDeduplicationMode();
                }
                if (mode == null) {
                    try {
                        mode = updateClient.createPkgRequest().getDeduplicationMode();
                    } catch (IOException ignore) {
                        getLogger().log(ignore);
                    }
                }

                // Clamped to what this client supports, which for a null mode is the maximum. The
                // switch then lowers INTER to INTRA and INTRA to NONE; at NONE there is nothing
                // left to lower and null ends the retries.
                mode = updateClient.getSupportedDeduplicationMode(mode);
                switch (mode) {
                case INTER:

                    retryUpdateOptions.setDeduplicationMode(DeduplicationMode.INTRA);
                    return retryUpdateOptions;
                case INTRA:
                    retryUpdateOptions.setDeduplicationMode(DeduplicationMode.NONE);
                    return retryUpdateOptions;
                case NONE:
                default:
                    return null;
                }
            }

        }
        return null;
    }

    /**
     * Returns the current UpdateOptions. This method restores UpdateOptions from file, if them were not set before. If restoring is
     * not possible (file does not exist), use {@link #getDefaultUpdateOptions()}
     *
     * @return
     */
    public UpdateOptions getUpdateOptions() {
        // Loads lazily: the cached field first, then the options file, then the defaults; a read
        // error is logged and falls back to defaults. The result is cached, so later changes to
        // the file are not seen until setUpdateOptions or resetUpdateOptions runs.
        UpdateOptions ret = this.updateOptions;
        if (ret == null) {
            try {
                final File file = getUpdateOptionsFile();
                if (file.isFile()) {
                    ret = readUpdateOptions(file);
                }

            } catch (Throwable e) {
                this.getLogger().log(e);
            }
            if (ret == null) {
                ret = getDefaultUpdateOptions();
                if (ret == null) {
                    // A subclass must return options from getDefaultUpdateOptions; null is treated
                    // as a programming error rather than silently tolerated.
                    throw new NullPointerException("getDefaultUpdateOptions returns null");
                } else {
                    getLogger().info(this.getClass().getName() + ":getDefaultUpdateOptions:" + JSonStorage.toString(ret));
                }
            }
            this.updateOptions = ret;
        } else {
            getLogger().info(this.getClass().getName() + ":getUpdateOptions:" + JSonStorage.toString(ret));
        }
        return ret;
    }

    protected File getUpdateOptionsFile() {
        return this.updateOptionsFile;
    }

    /**
     * This method will be called before a new installation attempt will be started. It may be usefull to re/set the updateoptions in
     * this case.
     *
     * @param file
     * @param ret
     */
    protected void resetUpdateOptions(File file, PackageResponseInterface ret) {
        // Clearing to null also deletes the options file, so the next getUpdateOptions starts
        // again from the defaults; installPackage calls this after a finished install, which drops
        // any settings lowered by retry.
        setUpdateOptions(null);

    }

    /**
     * sets the updateOptions.
     *
     * @param updateOptions
     */
    public void setUpdateOptions(final UpdateOptions updateOptions) {
        // The cache changes at once, then the value is persisted: null deletes the file and
        // anything else is written with secureWrite. Write errors are logged, not thrown, so cache
        // and file can disagree after a failure.
        this.updateOptions = updateOptions;

        getLogger().info(this + ":setUpdateOptions:" + JSonStorage.toString(updateOptions));

        new NonInterruptibleRunnableSimple() {

            @Override
            protected void execute() throws InterruptedException {
                try {

                    final File file = getUpdateOptionsFile();
                    if (updateOptions == null) {
                        getFileSystem().deleteFileIfExists(file);
                    } else {
                        writeUpdateOptions(file, updateOptions);
                    }
                } catch (ExtIOException e) {
                    getLogger().log(e);
                }
            }
        }.startAndWait();
    }

    /**
     * write the updateOptions to file
     */
    protected void writeUpdateOptions(File updateOptionsFile, UpdateOptions updateOptions) throws ExtIOException {
        // Stored as JSON; readUpdateOptions reads it back with UpdateOptions.TYPE_REF.
        getFileSystem().secureWrite(updateOptionsFile, JSonStorage.serializeToJsonByteArray(updateOptions), true);

    }

    /**
     * returns the updateOptions from file
     *
     * @return
     * @throws InterruptedException
     * @throws ExtIOException
     */
    protected UpdateOptions readUpdateOptions(File updateOptionsFile) throws InterruptedException, ExtIOException {
        // A null or missing file gives null, which lets getUpdateOptions move on to the defaults.
        if (updateOptionsFile != null && updateOptionsFile.isFile()) {

            return JSonStorage.restoreFromString(getFileSystem().secureReadFileToString(updateOptionsFile), UpdateOptions.TYPE_REF);
        }
        return null;
    }

    /**
     * returns a new instance of default UpdateOptions
     *
     * @return
     */
    protected UpdateOptions getDefaultUpdateOptions() {
        // Defaults start at the most demanding settings, jar diff on and the highest deduplication
        // mode; retry lowers them one step per failure.
        final UpdateOptions ret = new UpdateOptions();

        ret.setJarDiffEnabled(true);
        ret.setDeduplicationMode(getMaxSupportedDeduplicationMode());
        return ret;
    }

    /**
     * Replaced by a fresh instance at the start of each download or local copy; volatile so
     * threads polling getDownloadProgress see the new object.
     */
    private volatile DownloadProgress downloadProgress = new DownloadProgress();

    /**
     * Figures written by the download and copy code and read by progress displays. Speed and ETA
     * are -1 while unknown; hashing totals add up over every hash pass of one download call.
     */
    public static class DownloadProgress {
        private boolean hashing = false;
        private long    downloadSpeedBps;
        private long    eta;
        private long    hashedBytes;
        private long    hashedMS;
        private long    downloadStart;
        private File    file;
        private long    sizeAfter;
        private long    sizeBefore;
        private long    downloadEnd;

        public long getDownloadSpeedBps() {
            return downloadSpeedBps;
        }

        public long getEta() {
            return eta;
        }

        protected void setDownloadSpeedBps(long downloadSpeedBps) {
            this.downloadSpeedBps = downloadSpeedBps;

        }

        protected void setEta(long eta) {
            this.eta = eta;
        }

        public boolean isHashing() {
            return hashing;
        }

        protected void setHashing(boolean b) {
            this.hashing = b;
        }

        /**
         * Both totals accumulate across calls: length is the byte count and durationMS the elapsed
         * milliseconds.
         */
        public void addHashedBytes(long length, long durationMS) {
            hashedBytes += length;
            hashedMS += durationMS;

        }

        public long getHashingDuration() {
            return hashedMS;
        }

        /**
         * Bytes per second over all hashing so far, or -1 before any time was recorded; for
         * example 200,000,000 bytes hashed in 4,000 ms give 50,000,000.
         */
        public long getHashingBps() {
            if (hashedMS <= 0) {
                return -1;
            }
            return (hashedBytes * 1000) / hashedMS;
        }

        public long getHashedBytes() {
            return hashedBytes;
        }

        public long getDownloadStart() {
            return downloadStart;
        }

        public void setDownloadStart(long downloadStart) {
            this.downloadStart = downloadStart;
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public long getSizeAfter() {
            return sizeAfter;
        }

        public void setSizeAfter(long sizeAfter) {
            this.sizeAfter = sizeAfter;
        }

        public long getSizeBefore() {
            return sizeBefore;
        }

        public void setSizeBefore(long sizeBefore) {
            this.sizeBefore = sizeBefore;
        }

        /**
         * Meaningful once download or prepareLocalPackage has stamped sizeAfter in its finally
         * block; for a resumed file it counts only the bytes added by this call.
         */
        public long getDownloadedBytes() {
            return sizeAfter - sizeBefore;
        }

        public long getDownloadEnd() {
            return downloadEnd;
        }

        public void setDownloadEnd(long downloadEnd) {
            this.downloadEnd = downloadEnd;
        }

        public long getDownloadDuration() {
            return downloadEnd - downloadStart;
        }
    }

    /**
     * True only while revert is replaying the journal; isReverting exposes it to other code.
     */
    private boolean                   reverting;

    private final PathBuilder         pathBuilder;
    private final File                failedCleanupsFile;

    /**
     * Filled by installPackage from .clientOptions entries, keyed by the entry's relative path,
     * and run by runPackageInstallation after the package and extensions are installed.
     */
    private Map<String, ClientOptionsTask> clientOptionsTasks;

    /**
     * -1 stands for no forced target revision.
     */
    private int forcedDestRevision = -1;

    private DownloadMirror lastUsedDownloadMirror;

    private String                      currentUpdateServer;

    private InstallationResult          installPackageResult;

    /**
     * The service installation that last ran a client option; executeViaConnectService tries it
     * first next time.
     */
    private ServiceInstallation         service                = null;

    protected UpdateOptions             updateOptions          = null;

    private FileAccessHandler           fileSystem;

    protected HIDProviderInterface      hidProvider;

    protected UIDProviderInterface      uidProvider;

    protected final ServerTimeHandler   serverTime;

    /**
     * Serves both as the lock of ensureSessionInit and as the flag that lets the nested call from
     * batchRequest return at once.
     */
    private final AtomicBoolean         sessionInitInProgress  = new AtomicBoolean(false);

    /**
     * Set once the session-init job succeeded or the server rejected it as unsupported; while it
     * is set, later calls skip the job.
     */
    private SyncedTime                  initDoneTime;

    public ServerTimeHandler getServerTime() {
        return serverTime;
    }

    /**
     * Process-wide switch read by isSelfTestProcess; it picks the self-test flags of client
     * options and the ST run type.
     */
    public static boolean PROCESS_IS_SELFTEST = false;

    /**
     * The order matters: the logger and the builder-made helpers come first, and the file access
     * handler is installed before any folder is created, since getFileSystem throws until
     * setFileSystem has run. The PathBuilder is built before the backup, revision and options
     * files are resolved from it.
     */
    public UpdateClient(final UpdateClientSetupInterface setup, final ImplBuilder builder) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        logger = builder.createLogger(this);
        this.setup = setup;
        pathBuilder = initPathBuilder(builder);
        this.builder = builder;
        httpClient = initHTTPClient(builder);
        urlBuilder = initURLBuilder(builder);
        setFileSystem(initFileAccessHandler(builder));
        // The path hook runs before any storage path below is resolved, so a subclass can move old
        // files into place first.
        new NonInterruptibleRunnableSimple() {

            @Override
            protected void execute() throws InterruptedException {
                fixPathesToToUniqueSetupIDChange(setup);
            }
        }.startAndWait();
        serverTime = initServerTimeHandler();
        moduleProgress = new ModuleProgress();
        backupFile = getPathBuilder().getBackupFile(this);
        new NonInterruptibleRunnableException<IOException>() {

            @Override
            protected void execute() throws IOException, InterruptedException {
                getFileSystem().mkdirs(getBackupFile().getParentFile());
            }
        }.startAndWait();
        failedCleanupsFile = getPathBuilder().getFailedCleanupsFile(this);
        uidProvider = initUIDProvider();
        // the public signature key is a base64 encoded X.509 RSA key
        publicKey = setup.getPublicSignatureKey() != null ? KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(setup.getPublicSignatureKey()))) : null;
        revisionFile = getPathBuilder().getRevisionFile(this);
        updateOptionsFile = getPathBuilder().getRepoStorageResource(this, "updateOptions.json");
        updateServers = setup.getUpdateServers();
        // A relative working directory is resolved through Application.getResource; an empty one
        // falls back to the parent of the application temp folder.
        final String path = setup.getWorkingDirectory();
        if (!StringUtils.isEmpty(path)) {
            workingDirectory = new File(path);
            if (!workingDirectory.isAbsolute()) {
                workingDirectory = Application.getResource(path);
            }
        } else {
            workingDirectory = Application.getTemp().getParentFile();
        }
        serverOptionsManager = createServerOptionsManager();
        extensionManager = createExtensionManager();
        new NonInterruptibleRunnableException<IOException>() {

            @Override
            protected void execute() throws IOException, InterruptedException {
                getFileSystem().mkdirs(getWorkingDirectory());
            }
        }.startAndWait();
        // The file list is opened here and opened again for each install, so it reflects the
        // current file on disk.
        if (isFileListSupportEnabled()) {
            filelist = new FileList(this, getPathBuilder().getFilelist(this), getLogger());
        }
        serverOptionsManager.init();
    }

    protected ServerTimeHandler initServerTimeHandler() {
        return new ServerTimeHandler(this);
    }

    /**
     * Calculates the max supported deduplication mode. @see {@link DeduplicationMode}
     *
     * @return
     */
    protected DeduplicationMode getMaxSupportedDeduplicationMode() {
        // INTER is the ceiling here; getDefaultUpdateOptions and getSupportedDeduplicationMode
        // both use whatever a subclass returns as the upper limit.
        return DeduplicationMode.INTER;
    }

    /**
     * Get the system supported DedplicationMode for the requested one (depending on JVM, FileSystemAccessHandler etc). if null, the
     * maximum possible deduplicationMode will be returned
     *
     * @param mode
     * @return
     */
    public DeduplicationMode getSupportedDeduplicationMode(DeduplicationMode mode) {
        // A null mode gives the maximum; any other mode is passed to the maximum's get, which
        // picks the supported one.
        if (mode == null) {
            return getMaxSupportedDeduplicationMode();
        } else {
            return getMaxSupportedDeduplicationMode().get(mode);
        }

    }

    protected File getBackupFile() {
        return backupFile;
    }

    /**
     * Constructor hook that runs before paths are resolved; does nothing here.
     */
    protected void fixPathesToToUniqueSetupIDChange(UpdateClientSetupInterface setup) throws InterruptedException {

    }

    protected UIDProviderInterface initUIDProvider() throws ExtIOException {
        return new LegacyUIDprovider(this);
    }

    /**
     * @param fileSystem
     *            the fileSystem to set
     */
    public void setFileSystem(FileAccessHandler fileSystem) {
        // Null is refused, so once the constructor has set a handler getFileSystem keeps working.
        if (fileSystem == null) {
            throw new NullPointerException();
        }
        this.fileSystem = fileSystem;
    }

    protected FileAccessHandler initFileAccessHandler(final ImplBuilder builder) {
        // Picks the file access handler by JVM version threshold and operating system: the JNA
        // handler from Windows Vista on, the NIO handler on other systems, and the plain handler
        // below the threshold.
        if (JVMVersion.isMinimum(17000000L)) {
            if (CrossSystem.getOS().isMinimum(CrossSystem.OperatingSystem.WINDOWS_VISTA)) {
                return new WindowsFileAccessJNAHandler(this);
            } else {
                return new DefaultFileAccessNIOHandler(this);
            }
        } else {
            return new DefaultFileAccessHandler(this);
        }

    }

    protected UrlFactoryInterface initURLBuilder(final ImplBuilder builder) {
        return builder.createUrlBuilder(this);
    }

    protected HttpClientInterface initHTTPClient(final ImplBuilder builder) {

        return builder.createHTTPClient(this);
    }

    protected PathBuilder initPathBuilder(final ImplBuilder builder) {
        return builder.createPathbuilder(this);
    }

    /**
     * @param workingDirectory
     *            the workingDirectory to set
     */
    public void setWorkingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public static enum ClientOptionActionType {

        CONNECT_SERVICE_ELEVATION,
        EXECUTE
    }

    /**
     * Ties a client option to its unpacked file and to the way it is being run; progress data and
     * exceptions carry it so the user interface can name the step.
     */
    public static class ClientOptionAction {
        final public ClientOptions           clientOption;

        final public File                    file;
        final public ClientOptionActionType  type;

        public ClientOptionAction(ClientOptions co, File file, ClientOptionActionType connectServiceElevation) {
            this.clientOption = co;
            this.file = file;
            this.type = connectServiceElevation;

        }

        /**
         * Uses the option's name, or the file name without its extension when the name is empty.
         */
        public String getLabel() {
            String label = clientOption.getName();
            if (StringUtils.isEmpty(label)) {
                label = Files.getFileNameWithoutExtension(file.getName());
            }
            return label;
        }

    }


    public void executeViaConnectService(final ClientOptions co, final File file, boolean fallback) throws ConnectServiceExecutionException {
        ClientOptionAction data = new ClientOptionAction(co, file, ClientOptionActionType.CONNECT_SERVICE_ELEVATION);
        try {
            if (!new File(file.getAbsolutePath() + ".signature").exists()) {
                throw new ConnectException("No Signature");
            }

            getModuleProgress().addData(data);
            getModuleProgress().setStepVolume(0.2);

            Throwable lastException = null;
            getLogger().info("Try to execute " + file + " elevated.");
            // The service that worked last time is tried first; any failure there is remembered
            // and the full list is tried next.
            if (service != null) {
                getLogger().info("Try cached data: " + service);
                try {
                    createServiceExecuter(service, data).execute(co.getName(), file, co.getExecutionSuccessRegex());
                    return;
                } catch (ConnectException e) {
                    lastException = e;
                    getLogger().log(e);
                } catch (SocketException e) {
                    lastException = e;
                    getLogger().log(e);
                } catch (Throwable e) {
                    lastException = e;
                    getLogger().log(e);
                }
            }
            // allServices is copied before the cached service is removed from the primary list, so
            // a later search for new services ignores every installation known at this point.
            List<ServiceInstallation> servicesPrimary = ServiceUtils.getInstallations();

            final ArrayList<ServiceInstallation> allServices = servicesPrimary == null ? new ArrayList<ServiceInstallation>() : new ArrayList<ServiceInstallation>(servicesPrimary);
            if (servicesPrimary != null) {

                if (service != null) {
                    servicesPrimary.remove(service);
                }

                for (final ServiceInstallation service1st : servicesPrimary) {
                    try {
                        try {
                            getLogger().info("Try Service " + service1st);
                            createServiceExecuter(service1st, data).execute(co.getName(), file, co.getExecutionSuccessRegex());
                            this.service = service1st;
                            return;
                        } catch (ConnectException e) {
                            lastException = e;
                            getLogger().log(e);
                        } catch (SocketException e) {
                            // A dropped socket is taken as a possible service self-update: poll
                            // every 2 seconds for up to 5 minutes for an installation not seen
                            // before, then try each new one.
                            getLogger().log(e);
                            getLogger().warning("Socket Exception during Service package execution. Probably a Service selfupdate");
                            List<ServiceInstallation> servicesNew = null;
                            long started = Time.systemIndependentCurrentJVMTimeMillis();
                            while (Time.systemIndependentCurrentJVMTimeMillis() - started < 5 * 60 * 1000) {
                                servicesNew = ServiceUtils.getInstallations();
                                if (servicesNew != null) {
                                    servicesNew.removeAll(allServices);
                                    if (servicesNew.size() > 0) {
                                        break;
                                    }
                                }
                                Thread.sleep(2000);
                            }

                            // Without new installations the socket error is rethrown; the outer
                            // catch logs it and the loop moves on to the next primary service.
                            if (servicesNew == null || servicesNew.size() == 0) {

                                getLogger().warning("No Service Installation left");
                                servicesNew = ServiceUtils.getInstallations();
                                throw e;
                            }
                            getLogger().warning("New Services: " + servicesNew);
                            for (final ServiceInstallation service2nd : servicesNew) {
                                try {

                                    createServiceExecuter(service2nd, data).execute(co.getName(), file, co.getExecutionSuccessRegex());
                                    this.service = service2nd;
                                    return;

                                } catch (Throwable e2) {
                                    lastException = e2;
                                    getLogger().log(e2);

                                }

                            }

                        }
                    } catch (Throwable e) {
                        lastException = e;
                        getLogger().log(e);

                    }
                }

            }
            // Surfaces the last recorded failure; with no service tried at all a
            // ConnectServiceMissingException is raised instead.
            if (lastException != null) {
                throw lastException;
            }
            throw new ConnectServiceMissingException(this, data);

        } catch (Throwable e) {
            // Any failure, including a missing service, gets one fallback attempt when fallback is
            // allowed; otherwise it is wrapped as a ConnectServiceExecutionException.
            if (fallback && executeViaConnectServiceFallback(data, file)) {
                return;
            }
            throw ConnectServiceExecutionException.wrap(this, e, data);
        } finally {
            // The progress data is removed on every exit path, success or failure.
            getModuleProgress().removeData(data);
        }
    }

    protected ServiceExecuter createServiceExecuter(ServiceInstallation service, ClientOptionAction data) {
        return new ClientServiceExecuter(this, service, data);
    }

    /**
     * Unpacks the file as a zip into a fresh sibling folder, runs its launch.bat through cmd.exe
     * and judges success from the output, not from the exit code. It returns false on any failure
     * instead of throwing, so each caller decides what a failed fallback means.
     */
    private boolean executeViaConnectServiceFallback(final ClientOptionAction data, File file) {
        try {
            int i = 1;
            File extracted = new File(file.getAbsolutePath() + "-extracted." + i);
            while (extracted.exists()) {
                i++;
                extracted = new File(file.getAbsolutePath() + "-extracted." + i);
            }
            getLogger().info("Fallback at " + extracted);

            try {
                new ZipIOReader(file).extractTo(extracted);

                // A missing or empty launch.bat counts as a failure.
                File bat = new File(extracted, "launch.bat");
                if (!bat.exists() || bat.length() == 0) {
                    throw new Exception("No Launch.bat found");
                }

                Command command = new Command("cmd.exe", "/c", bat.getAbsolutePath());
                command.setDirectory(bat.getParentFile());
                String rt = isSelfTestProcess() ? "ST" : "SO";
                if (rt != null) {
                    command.putEnvironment("Connect-runtype", rt);
                }
                command.putEnvironment("Connect-selftest", String.valueOf(isSelfTestProcess()));
                // These values tell the script that it runs as a fallback and where the Java
                // binary, the parent process and the application home are.
                command.putEnvironment("ConnectService-fallback", "true");
                command.putEnvironment("ConnectService-jre", CrossSystem.getJavaBinary());
                final long pid= CrossSystem.getPID();
                command.putEnvironment("ConnectService-parent-pid", String.valueOf(pid));
                command.putEnvironment("ConnectService-home", Application.getResource("").getCanonicalPath());
                // The parent path and command line are optional; on systems without support they
                // are left out and the run goes on.
                try{
                    
                    command.putEnvironment("ConnectService-parent-path", CrossSystem.getDesktopSupport().getProcessExecutablePathByPID(pid));
                }catch(NotSupportedException e){
                    getLogger().info("ConnectService-parent-path not supported by OS");
                }
                try{
                    
                    command.putEnvironment("ConnectService-parent-cmd", CrossSystem.getDesktopSupport().getProcessCommandlineByPID(pid));
                }catch(NotSupportedException e){
                    getLogger().info("ConnectService-parent-cmd not supported by OS");
                }
                StringBuffer fullStream = new StringBuffer();
                // An empty success regex falls back to ServiceExecuter.DEFAULT_SUCCESS_MARKER.
                String successMarker = data.clientOption.getExecutionSuccessRegex();
                if (StringUtils.isEmpty(successMarker)) {
                    successMarker = ServiceExecuter.DEFAULT_SUCCESS_MARKER;
                }
                final HashMap<String, ContinuesFileLineReader> logFileReaders = new HashMap<String, ContinuesFileLineReader>();
                final Pattern successPattern = Pattern.compile(successMarker);
                final AtomicBoolean success = new AtomicBoolean(false);
                // Each line can mark success, start a reader for a log file announced as
                // parse_log=<path>, and is passed to the response hook. Lines come from the
                // process and from log readers, so the lock on logFileReaders keeps them one at a
                // time.
                final AbstractLineHandler lineHandler = new AbstractLineHandler() {
                    @Override
                    public void handleLine(final String line, final Object caller) {
                        synchronized (logFileReaders) {
                            UpdateClient.this.getLogger().info(">" + caller + ">" + line);
                            // compareAndSet from false makes success sticky: once any line
                            // matches, later lines cannot clear it.
                            success.compareAndSet(false, successPattern.matcher(line).find());
                            String logPath = new Regex(line, "parse_log=(.*)").getMatch(0);
                            if (logPath != null) {
                                // Each announced log path is followed once, even if it is
                                // announced again.
                                if (!logFileReaders.containsKey(logPath.trim())) {
                                    UpdateClient.this.getLogger().info("Read and Parse Log File: " + logPath);
                                    logFileReaders.put(logPath.trim(), startExternalProcessLogFileReader(data, this, logPath));
                                }
                            }
                            parseExternalProcessResponseLine(null, line, data);
                        }
                    }

                };
                command.setOutputHandler(lineHandler);

                int exitCode;
                try {
                    Process process = command.start(true);

                    exitCode = process.waitFor();
                } catch (Throwable e) {
                    // Even when starting or waiting fails, every log reader is flushed and closed
                    // before the error is rethrown.
                    while (true) {
                        final ArrayList<ContinuesFileLineReader> readers;
                        synchronized (logFileReaders) {
                            readers = new ArrayList<ContinuesFileLineReader>(logFileReaders.values());
                        }
                        for (ContinuesFileLineReader reader : readers) {
                            try {
                                reader.closeAndFlush();
                            } catch (Throwable e1) {
                                getLogger().exception("Error during ContinuesFileLineReader", e1);
                            }
                        }
                        synchronized (logFileReaders) {
                            if (readers.size() == logFileReaders.size()) {
                                break;
                            }
                        }
                    }
                    throw e;
                }

                // Readers are flushed until no new reader appeared meanwhile: a flushed log can
                // itself hold parse_log= lines that add readers, so the loop ends only when the
                // snapshot size equals the map size.
                while (true) {
                    final ArrayList<ContinuesFileLineReader> readers;
                    synchronized (logFileReaders) {
                        readers = new ArrayList<ContinuesFileLineReader>(logFileReaders.values());
                    }
                    for (ContinuesFileLineReader reader : readers) {
                        try {
                            reader.closeAndFlush();
                        } catch (Throwable e) {
                            getLogger().exception("Error during ContinuesFileLineReader", e);
                        }
                    }
                    synchronized (logFileReaders) {
                        if (readers.size() == logFileReaders.size()) {
                            break;
                        }
                    }
                }

                // The exit code is only logged; the result rests on a matching output line alone.
                getLogger().info("Result ExitCode: " + exitCode);
                if (!success.get()) {

                    String name;
                    if (StringUtils.isEmpty(data.clientOption.getName())) {

                        name = file.getName();
                    } else {
                        name = data.clientOption.getName();
                    }

                    throw new ConnectException("Installation failed: " + name);

                }
            } finally {
                // The extracted folder is removed with a retry every second for about 5 seconds;
                // anything still locked after that stays on disk.
                long start = Time.systemIndependentCurrentJVMTimeMillis();
                while (extracted.exists() && Time.systemIndependentCurrentJVMTimeMillis() - start < 5000) {
                    try {
                        deleteFileOrFolderRecursive(extracted, null, true);
                        // deleted, stop retrying
                        break;
                    } catch (Throwable e) {
                        getLogger().log(e);
                        Thread.sleep(1000);
                    }
                }

            }

        } catch (Throwable e) {
            getLogger().log(e);

            return false;
        }
        return true;
    }

    /**
     * Starts following the given log file and feeds its lines to the same handler; subclasses can
     * supply another reader.
     */
    protected ContinuesFileLineReader startExternalProcessLogFileReader(final ClientOptionAction data, final LineHandler lineHandler, String logPath) {
        return new ContinuesFileLineReader(lineHandler, logPath, null).run();
    }

    /**
     * Runs each task in list order against the file named by its path minus .clientOptions. A
     * failure ends the install only when the option has no failed action or REVERT; any other
     * failed action is logged and the next task runs.
     */
    private void applyClientOptions(final List<ClientOptionsTask> tasks) throws InstallException {
        getModuleProgress().setStepID(Module.CLIENT_OPTIONS);
        for (ClientOptionsTask ct : tasks) {
            try {

                String clientOptionPath = ct.getRelPath();

                ClientOptions co = ct.getClientOption();
                // For example bin/tool.exe.clientOptions applies to bin/tool.exe.
                String path = clientOptionPath.substring(0, clientOptionPath.length() - ".clientOptions".length());

                AbsoluteFile file = convertRelPath(path);
                onPreClientOption(path, co);

                try {
                    getLogger().info("Apply CLientOption: " + clientOptionPath);
                    getLogger().info(JSonStorage.toString(co));
                    // Nothing is run for a file that does not exist, but the post hook and
                    // optional deletion below still happen.
                    if (file.exists()) {
                        // TRUE and FALSE set the executable bit and then check that it took
                        // effect; any other tristate value leaves it alone.
                        if (co.getExecutable() == BooleanTristate.TRUE) {

                            getLogger().info("Set Executable to " + co.getExecutable() + ": " + file);
                            file.setExecutable(true);
                            if (!file.canExecute()) {
                                throw new InstallException(this, "Could not set " + file + " executable to" + co.getExecutable());
                            }
                        } else if (co.getExecutable() == BooleanTristate.FALSE) {
                            getLogger().info("Set Executable to " + co.getExecutable() + ": " + file);
                            file.setExecutable(false);
                            if (file.canExecute()) {
                                throw new InstallException(this, "Could not set " + file + " executable to" + co.getExecutable());
                            }
                        }
                        // Self-test processes use the self-test flags and other processes the
                        // normal ones; a service run may fall back, and fallback alone runs the
                        // launcher directly and fails the step if it does not succeed.
                        if (isSelfTestProcess()) {
                            boolean serviceFallback = co.getExecuteSelfTestServiceFallback() == BooleanTristate.TRUE;
                            if (co.getExecuteSelfTestService() == BooleanTristate.TRUE) {
                                executeViaConnectService(co, file, serviceFallback);
                            } else if (serviceFallback) {
                                // A failed fallback fails the step like a failed service run.
                                final ClientOptionAction fallbackData = new ClientOptionAction(co, file, ClientOptionActionType.EXECUTE);
                                if (!executeViaConnectServiceFallback(fallbackData, file)) {
                                    throw new ConnectServiceExecutionException(this, "Fallback failed: " + file, fallbackData);
                                }
                            }

                        } else {
                            boolean serviceFallback = co.getExecuteServiceFallback() == BooleanTristate.TRUE;
                            if (co.getExecuteService() == BooleanTristate.TRUE) {
                                executeViaConnectService(co, file, serviceFallback);
                            } else if (serviceFallback) {
                                final ClientOptionAction fallbackData = new ClientOptionAction(co, file, ClientOptionActionType.EXECUTE);
                                if (!executeViaConnectServiceFallback(fallbackData, file)) {
                                    throw new ConnectServiceExecutionException(this, "Fallback failed: " + file, fallbackData);
                                }
                            }
                        }
                        // A command line runs the program directly. Placeholders are replaced in
                        // each argument, empty arguments are dropped, and an empty result runs the
                        // file itself.
                        if (co.getInstallCMDLine() != null) {
                            ClientOptionAction data = new ClientOptionAction(co, file, ClientOptionActionType.EXECUTE);
                            try {
                                getModuleProgress().addData(data);
                                final ArrayList<String> commandLine = new ArrayList<String>();

                                final String filePath = file.getAbsolutePath();
                                final String fileParentPath = file.getParentFile().getAbsolutePath();
                                final String connectPath = Application.getResource("").getAbsolutePath();
                                for (String cmd : co.getInstallCMDLine()) {

                                    if (StringUtils.isNotEmpty(cmd)) {
                                        // For example %s1 and %filepath% both become the file's
                                        // absolute path, %fileparentpath% its folder and
                                        // %connectpath% the application home.
                                        cmd = cmd.replace("%s1", filePath);
                                        cmd = cmd.replace("%filepath%", filePath);
                                        cmd = cmd.replace("%fileparentpath%", fileParentPath);
                                        cmd = cmd.replace("%connectpath%", connectPath);
                                        cmd = cmd.replace("%selftest%", String.valueOf(isSelfTestProcess()));
                                        String rt = isSelfTestProcess() ? "ST" : "SO";
                                        if (rt != null) {
                                            cmd = cmd.replace("%runtype%", rt);
                                        }
                                        cmd = cmd.replace("%javabinary%", CrossSystem.getJavaBinary());
                                        commandLine.add(cmd);
                                    }
                                }
                                if (commandLine.size() == 0) {
                                    commandLine.add(filePath);
                                }

                                final ProcessBuilder pb = ProcessBuilderFactory.create(commandLine);

                                String rt = isSelfTestProcess() ? "ST" : "SO";
                                if (rt != null) {
                                    pb.environment().put("Connect-runtype", rt);
                                }
                                pb.environment().put("Connect-selftest", String.valueOf(isSelfTestProcess()));
                                pb.environment().put("Connect-java", CrossSystem.getJavaBinary());
                                pb.environment().put("Connect-path", connectPath);
                                getLogger().info("Start Process: " + commandLine);

                                pb.directory(file.getParentFile());

                                final StringBuilder sb = new StringBuilder();

                                final Process process = pb.start();

                                // Both output streams are drained on their own threads while the
                                // main thread waits, so the process cannot stall on a full pipe.
                                Thread t1 = new Thread("ErrorStreamReader") {
                                    public void run() {

                                        try {
                                            String ret = readInputStreamToString(process, process.getErrorStream());
                                            synchronized (sb) {
                                                sb.append(commandLine + " ErrorStream: \r\n");
                                                sb.append(ret);
                                            }
                                        } catch (Exception e) {
                                            getLogger().log(e);
                                        }

                                    }
                                };
                                t1.start();
                                Thread t2 = new Thread("InputStreamReader") {
                                    public void run() {

                                        try {
                                            String ret = readInputStreamToString(process, process.getInputStream());
                                            synchronized (sb) {
                                                sb.append(commandLine + " InputStream: \r\n");
                                                sb.append(ret);
                                            }
                                        } catch (Exception e) {
                                            getLogger().log(e);
                                        }

                                    }
                                };
                                t2.start();

                                getLogger().info("Wait For Process");
                                int ret = process.waitFor();
                                // both outputs must be complete before the success marker is looked for
                                t1.join();
                                t2.join();
                                getLogger().info("Started: " + commandLine + " ReturnCode: " + ret);
                                getLogger().info(sb.toString());
                                // A null success regex accepts any result; otherwise the combined
                                // output of both streams must contain a match, and the exit code
                                // is only logged.
                                String successMarker = co.getExecutionSuccessRegex();
                                if (successMarker != null) {
                                    if (!Pattern.compile(successMarker).matcher(sb.toString()).find()) {
                                        String name;
                                        if (StringUtils.isEmpty(co.getName())) {

                                            name = file.getName();
                                        } else {
                                            name = co.getName();
                                        }

                                        throw new InstallException(this, "Installation failed: " + name);

                                    }

                                }

                            } catch (Exception e) {
                                // Every failure, including a missing success marker, leaves as
                                // InstallException, which the outer catch then maps through the
                                // option's failed action.
                                throw new InstallException(this, e);
                            } finally {
                                getModuleProgress().removeData(data);
                            }
                        }

                    }
                } finally {
                    // The post hook and optional deletion run whether or not the option succeeded;
                    // a failed delete becomes an InstallException.
                    onPostClientOption(path, co);

                    if (co.getDeleteAfterClientOptions() == BooleanTristate.TRUE) {
                        try {
                            getFileSystem().deleteFileIfExists(file);
                        } catch (Throwable e) {
                            throw InstallException.wrap(this, e);
                        }

                    }

                }

                getLogger().info("Done");
            } catch (InstallException e) {
                FailedAction action = ct.getClientOption().getFailedAction();
                // A missing failed action is treated like REVERT and ends the install.
                if (action == null) {
                    throw e;
                }
                switch (action) {
                case REVERT:
                    throw e;
                default:
                    getLogger().exception("FailedAction:" + action.name(), e);
                    break;
                }

            }

        }

    }

    public boolean isSelfTestProcess() {
        return PROCESS_IS_SELFTEST;
    }

    public FileAccessHandler getFileSystem() {
        if (fileSystem != null) {
            return fileSystem;
        }
        throw new IllegalStateException("FileAccessHandler not yet initialized!");
    }

    protected void onPostClientOption(String path, ClientOptions co) throws InstallException {

    }

    protected void onPreClientOption(String path, ClientOptions co) throws InstallException {

    }

    /**
     * Aborts an already running update
     */
    public void cancel() {
      
        this.getHttpClientInterface().cancel();
    }

    /**
     * @throws InterruptedException
     *
     */
    private void checkInterruption() throws InterruptedException {
        // Thread.interrupted clears the flag while testing it, and the interrupt is turned into an
        // InterruptedException; called between entries so long loops stop at a clean point.
        if (Thread.interrupted()) {
            getLogger().info("Thread was interrupted: " + Thread.currentThread());
            throw new InterruptedException("Updater has been interruped");
        }

    }

    /**
     * @param pkg
     * @throws ServerLockedException
     */
    private void checkLocked(final Pkg pkg) throws ServerLockedException {
        // A LOCKED error code becomes ServerLockedException; any other error passes through.
        final ErrorResponseInterface errorResponse = pkg.getInterface(ErrorResponseInterface.class);
        if (errorResponse != null && ErrorCode.LOCKED.equals(errorResponse.getErrorCode())) {
            throw new ServerLockedException(this, pkg);
        }
    }

    @Override
    public String toString() {
        // Falls back to the class name when the setup, the server list or the first URL cannot be
        // read.
        try {
            return "[Update Client:" + getSetup().getApplicationIdentifier() + "@" + new URL(getSetup().getUpdateServers()[0]).getHost() + "]";
        } catch (final Throwable e) {
            return "[Update Client:" + this.getClass().getName() + "]";
        }
    }

    /**
     * Runs after a successful install and lets each journal entry delete its kept copy. Entries
     * that fail are appended to the failed-cleanups file for retryFailedCleanups, and the journal
     * is then deleted, so revert can no longer undo this install.
     */
    private void cleanup() throws CleanupException {
        if(!backupFile.exists()||backupFile.length()==0){
            //nothing to cleanup
            return;
        }
        moduleProgress.setStepID(Module.CLEANUP);
        boolean errors = false;

        AbstractBackupFileWriter writer = null;
        try {
            writer=new BackupFileWriterImpl(this , failedCleanupsFile, true);
            final BackupFileReader reader = new BackupFileReader(this, backupFile);
            try {
                InstallerAction entry;
                while ((entry = reader.read()) != null) {
                    entry.setLogger(getLogger());
                    checkInterruption();
                    try {
                        entry.cleanup(this,filelist);
                    } catch (final CleanupException e) {
                        writer.write(entry);
                        getLogger().log(e);
                        getLogger().info("Could not clean up " + entry);
                        errors = true;
                    }
                    moduleProgress.setStepValue(reader.getProgress());
                }
            } finally {
                reader.close();
            }
        
        // Reached only when every entry was read; an interrupt or I/O error leaves the journal in
        // place.
        getFileSystem().deleteFileIfExists(backupFile);
       
        
        } catch (final InterruptedException e) {
            throw new CleanupException(e);
        } catch (final IOException e) {
            throw new CleanupException(e);
        } finally {
          
            try {
                if(writer!=null){
                    writer.close();
                }
            } catch (final Throwable e) {
            }
            // The file list is closed here whether or not the cleanup succeeded.
            if (filelist != null) {
                try {
                    filelist.close();
                } catch (final Exception e) {
                }
            }
        }
        // The journal is already gone, so errors at this point mean leftover files, not a broken
        // install.
        if (errors) {
            throw new CleanupException("Cleanup errors occured.check Log");
        }
    }

    public AbsoluteFile convertRelPath(String relPath) {
        return getPathBuilder().fromRelPath(this, relPath);
    }

    protected ExtensionManagerInterface createExtensionManager() throws IOException {
        return new ExtensionManager(this);
    }

    /**
     * 32-byte SHA-256 of the public key string; the decrypting code splits it into a 16-byte IV
     * and a 16-byte AES key.
     */
    private byte[] createKey() throws NoSuchAlgorithmException {
        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(setup.getPublicSignatureKey().getBytes(UpdateClient.UTF8));
    }

    /**
     * Groups the per-folder needs by the root the file system guesses for each folder, sums the
     * required bytes per root, and checks each root. Every failing root is collected, and all of
     * them are reported together in one DiskSpaceException.
     */
    public void runDiskspaceCheck(Map<String, DiskSpaceChanges> map) throws InstallException {
        if (map == null) {
            return;
        }
        getLogger().info("Run Diskspace Check: " + map);
        final Map<File, DiskSpaceChanges> commonRootMap = new HashMap<File, DiskSpaceChanges>();
        for (final Entry<String, DiskSpaceChanges> es : map.entrySet()) {
            File root;
            File folder = convertRelPath(es.getKey());
            try {
                // Without a guessed root, or when guessing fails, the folder itself is the key.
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

    /**
     * A negative usable space is taken as unlimited. A read error leaves freeSpace at 0, which
     * then fails the check.
     */
    protected void checkFreeDiskSpace(File path, long spaceCheck) throws InstallException {
        long freeSpace = 0;
        try {
            freeSpace = getFileSystem().getUsableSpace(path);
        } catch (final ExtIOException e) {
            getLogger().log(e);
        }
        if (freeSpace < 0) {
            getLogger().info("Unlimited DiskSpace on '" + path.getAbsolutePath() + "'?");
        } else {
            // keep an extra 50 MB free
            final long needed = spaceCheck + 52428800L;
            // For example 100 MiB required needs more than 150 MiB free; exactly 150 MiB fails
            // too.
            if (freeSpace <= needed) {
                throw new DiskSpaceException(this, path, needed);
            }
        }
    }

    /**
     * Polls until the server gives a final answer. It reuses the stored update when present,
     * otherwise asks the server; WAIT answers sleep for the check interval and ask again, while
     * every other status stores the package and returns or throws.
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
                    // A negative ETA means queued, a positive one means building. The building
                    // step is entered once and then shows elapsed time against elapsed plus ETA,
                    // for example 10 s elapsed with 30 s left shows 10 of 40.
                    if (!buildQueue && update.getWaitResponse().getEta() < 0) {
                        buildQueue = true;
                        this.moduleProgress.setIndeterminated(true);
                        this.moduleProgress.setStepID(Module.CREATE_PACKAGE_WAITING);
                        // queued
                    }
                    if (!building && update.getWaitResponse().getEta() > 0) {
                        building = true;
                        buildQueue = false;
                        this.moduleProgress.fillStep();
                        this.moduleProgress.setStepID(Module.CREATE_PACKAGE_BUILDING);
                        this.moduleProgress.setStepVolume(0.25);
                    }
                    if (building && update.getWaitResponse().getEta() >= 0) {
                        delta = Time.systemIndependentCurrentJVMTimeMillis() - started;
                        this.moduleProgress.setStepValue(delta, update.getWaitResponse().getEta() + delta);
                    }
                    // Each poll also fetches the changelog of the new answer.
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
            // The step is filled on every exit so the overall bar moves on.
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
     * Removes and returns one mirror from the working list, so a pass uses each mirror once; it
     * gives null once the list is empty.
     */
    private DownloadMirror getNextMirror(DownloadUrlList downloadUrlList, DownloadMirror tryFirst) {
        int total = 0;
        DownloadMirror ret = null;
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
        // the second. If all weights are 0, the first mirror wins.
        for (final DownloadMirror m : downloadUrlList) {
            total += Math.max(m.getPriority(), 0);
        }
        int random = (int) (Math.random() * total);
        final Iterator<DownloadMirror> it = downloadUrlList.iterator();
        while (it.hasNext()) {
            ret = it.next();
            random -= Math.max(ret.getPriority(), 0);
            if (random < 0 || total == 0) {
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

    /**
     * Builds the ordered attempt list: each pass drains a fresh copy of the mirror list, with
     * tryFirst leading when it is listed. With the default of 2 there are three passes, so two
     * mirrors give six attempts; a value of 0, below 0 or at least 10 gives a single pass.
     */
    public List<DownloadMirror> getDownloadMirrors(DownloadUrlList mirrors, DownloadMirror tryFirst) {
        final ArrayList<DownloadMirror> ret = new ArrayList<DownloadMirror>();
        int maxMirrorRetry = getMaxRetriesPerMirror();
        DownloadUrlList downloadUrlList = mirrors.clone();
        while (true) {
            final DownloadMirror next = getNextMirror(downloadUrlList, tryFirst);
            if (next != null) {
                ret.add(next);
            } else {
                if (!(maxMirrorRetry > 0) || maxMirrorRetry >= 10) {
                    break;
                }
                maxMirrorRetry--;
                downloadUrlList = mirrors.clone();
            }
        }
        return ret;
    }

    protected int getMaxRetriesPerMirror() {
        return 2;
    }

    /**
     * Builds a short status text. With a throwable, its class and each cause class are joined by
     * dots, for example MISSMATCH.TransportException.IOException, while OK and INTERRUPTED keep
     * only the name; a null status counts as UNKNOWN. Without throwable or status the result is
     * null.
     */
    protected String convertTrafficLogStatus(TrafficLog trafficLog, TrafficLog.STATUS status, Throwable throwable) {
        if (throwable != null) {
            final StringBuilder sb = new StringBuilder();
            Throwable origin = throwable;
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
            if (status == null) {
                status = TrafficLog.STATUS.UNKNOWN;
            }
            switch (status) {
            case OK:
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
        return null;
    }

    /**
     * Hook for each traffic log update during a download; does nothing here.
     */
    protected void trackDownloadTraffic(TrafficLog trafficLog, TrafficLog.STATUS status, Throwable throwable) {
    }

    protected File download(DownloadMirror mirrorToUseFirst) throws TransportException, InterruptedException, IOException, URISyntaxException, InstallException, ProxySelectorException {
        return download(getPackageFile(), mirrorToUseFirst);
    }

    /**
     * Decides whether another round over the mirrors starts. Rounds count from 0: from round 2 on
     * the file must have grown since the last round, and a 5 second pause precedes the round.
     * Three or more HASH or MISSMATCH results stop it earlier.
     */
    protected boolean continueDownload(File localFile, long lastFileSizeOnDisk, DownloadResultMap map, PackageResponseInterface response, long round) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        if (round > 1 && lastFileSizeOnDisk == localFile.length()) {
            getLogger().info("abort download in round " + round + " because file size hasn't changed");
            return false;
        }
        if (map != null) {
            if (map.get(TrafficLog.STATUS.HASH) > 2) {
                getLogger().info("abort download in round " + round + " because of " + map.get(TrafficLog.STATUS.HASH) + " failed hash checks");
                return false;
            }
            if (map.get(TrafficLog.STATUS.MISSMATCH) > 2) {
                getLogger().info("abort download in round " + round + " because of " + map.get(TrafficLog.STATUS.MISSMATCH) + " size missmatches");
                return false;
            }
        }
        if (round > 1) {
            getLogger().info("retry download in 5 seconds");
            Thread.sleep(5000);
        }
        return true;
    }

    /**
     * Reads the .id file next to the package in one of two formats: a plain src_dest_hash line
     * with a 64-digit hex SHA-256, for example 12_15_ followed by the hash, or JSON. Unreadable
     * content is logged and gives null.
     */
    public DownloadPackageInfo readDownloadPackageInfo(File file) throws ExtIOException, InterruptedException {
        final File packageInfoFile = getDownloadPackageInfoFile(file);
        if (packageInfoFile == null || !packageInfoFile.isFile()) {
            return null;
        }
        final String packageInfoString = getFileSystem().secureReadFileToString(packageInfoFile).trim();
        String[] old;
        try {
            // plain format: src_dest_hash, otherwise json
            old = new Regex(packageInfoString, "^(-?\\d+)_(-?\\d+)_([a-fA-F0-9]{64})").getRow(0);
            if (old != null) {
                final DownloadPackageInfo ret = new DownloadPackageInfo();
                ret.setSrc(Integer.parseInt(old[0]));
                ret.setDest(Integer.parseInt(old[1]));
                ret.setHash(old[2]);
                return ret;
            }
            return JSonStorage.restoreFromString(packageInfoString, DownloadPackageInfo.TYPEREF);
        } catch (final Throwable e) {
            getLogger().log(e);
        }
        return null;
    }

    /**
     * The .id sidecar that records what the package file belongs to.
     */
    public File getDownloadPackageInfoFile(File file) {
        return new File(file.getParentFile(), file.getName() + ".id");
    }

    /**
     * The .history sidecar to which download and install markers are appended.
     */
    public File getPackageInstallationHistoryFile(File file) {
        return new File(file.getParentFile(), file.getName() + ".history");
    }

    /**
     * Reads the markers with their counts and converts them to text; a missing or unreadable file
     * passes null to the converter.
     */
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

    /**
     * Appends one marker; failures are only logged, so history keeping cannot break a download or
     * install.
     */
    protected void addPackageInstallationHistory(final File packageFile, final PackageInstallationHistory marker) {
        new NonInterruptibleRunnable<Void, RuntimeException>() {
            @Override
            public Void run() throws InterruptedException {
                final FileAccessHandler fileSystem = getFileSystem();
                try {
                    final File historyFile = getPackageInstallationHistoryFile(packageFile);
                    fileSystem.mkdirs(historyFile.getParentFile());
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

    /**
     * Records what the package file on disk belongs to: source and target revision, size, hash,
     * path, the three extension lists, deduplication mode and jar diff flag. matches and
     * readDownloadPackageInfo(Pkg) compare these fields to decide whether a partial file can be
     * resumed.
     */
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
        // Null extension lists are stored as empty sets so later comparisons have a set to
        // compare.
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

    /**
     * A stored path, when present, must equal the file's absolute path; source, target and hash
     * must match, the hash ignoring case, and the size only when the stored size is not negative.
     */
    public boolean matches(DownloadPackageInfo info, Revision currentRevision, Pkg pkg, File file) {
        final PackageResponseInterface packageResponse = pkg.getInterface(PackageResponseInterface.class);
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
        if (!StringUtils.equalsIgnoreCase(info.getHash(), packageResponse.getHash())) {
            getLogger().info("don't resume:hash missmatch!(" + info.getHash() + "|" + packageResponse.getHash() + ")");
            return false;
        }
        if (info.getSize() >= 0 && info.getSize() != packageResponse.getSize()) {
            getLogger().info("don't resume:size missmatch!(" + info.getSize() + "|" + packageResponse.getSize() + ")");
            return false;
        }
        return true;
    }

    /**
     * Deletes the package and its .id and .history sidecars one by one, each failure only logged.
     * The result is true only when the package file itself was deleted, which callers use to
     * decide whether to report a discarded package.
     */
    protected boolean deletePackage(File file) throws ExtIOException {
        final FileAccessHandler fileSystem = getFileSystem();
        boolean deleted = false;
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
        // Makes sure file holds the current package with the right SHA-256. A leftover file is
        // checked first: one that is outdated or too long is deleted, and one of full size is
        // hashed and kept when it matches. Then rounds over the mirrors resume the download, each
        // attempt checked by size and hash, until one succeeds or continueDownload says stop.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        if (file == null) {
            throw new IllegalArgumentException("localFile is null");
        }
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
            final DownloadPackageInfo downloadPackageInfo = this.readDownloadPackageInfo(file);
            // The sidecar from an earlier attempt decides whether the bytes on disk belong to this
            // package; a mismatch deletes them and reports an OUTDATED discard if they held data.
            if (downloadPackageInfo != null) {
                if (!this.matches(downloadPackageInfo, this.getCurrentRevision(), update, file)) {
                    final long oldSize = file.length();
                    if (this.deletePackage(file)) {
                        getLogger().info("Delete local File|Reason: outdated:" + JSonStorage.toString(downloadPackageInfo));
                        try {
                            final PackageJsonResponse storedPkg = downloadPackageInfo.getPkg();
                            if (storedPkg != null && oldSize > 0) {
                                this.trackDiscardedPackage(storedPkg, oldSize, DiscardReason.OUTDATED);
                            }
                        } catch (final Throwable e) {
                            this.trackException(e);
                        }
                    }

                }
            }
            // write new package information
            this.writeDownloadPackageInfo(this.getCurrentRevision(), update, file);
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

                // A file of full size is hashed before any network use: a match returns at once, a
                // mismatch deletes it and reports a HASH discard so the rounds below start from
                // zero.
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
            // Download timing starts here, so the local hashing above does not count towards it.
            this.downloadProgress.setDownloadStart(Time.systemIndependentCurrentJVMTimeMillis());
            try {
                long attempts = 0;
                long lastFileSize = file.length();
                this.downloadProgress.setSizeBefore(lastFileSize);
                final DownloadResultMap statusMap = new DownloadResultMap();
                while (true) {

                    // attempts is the round number handed to continueDownload, 0 for the first
                    // round.
                    if (!this.continueDownload(file, lastFileSize, statusMap, pkg, attempts++)) {
                        break;
                    }

                    lastFileSize = file.length();
                    // A fresh attempt list is built each round, with firstMirror leading when it
                    // is listed.
                    final List<DownloadMirror> mirrors = this.getDownloadMirrors(pkg.getUrls(), firstMirror);

                    if (mirrors.size() == 0) {
                        throw new TransportException("No mirrors available");
                    }
                    for (int index = 0; index < mirrors.size(); index++) {

                        TransportException latestMirrorTransportIOException = null;
                        final DownloadMirror m = mirrors.get(index);
                        this.lastUsedDownloadMirror = m;
                        this.checkInterruption();

                        getLogger().info("Download Round:" + attempts + "|Try:" + index + "/" + (mirrors.size() - 1) + "|Mirror:" + m.getUrl() + "|Priority:" + m.getPriority());

                        if (file.length() > 0) {
                            getLogger().info("Try to resume download at " + file.length() + "/" + pkg.getSize());
                        } else {
                            getLogger().info("Size is 0. Full Download.");
                        }
                        // Free space is checked for the missing bytes only, plus the fixed reserve
                        // inside checkFreeDiskSpace.
                        long missingBytes = pkg.getSize() - file.length();
                        this.checkFreeDiskSpace(file.getParentFile(), missingBytes);
                        String sha256 = null;

                        final String mirrorURL = m.getUrl();
                        final long bytesTotal = pkg.getSize();
                        // Holds the log of the current connection; every path below takes it with
                        // getAndSet(null), so each log is finalized and tracked once.
                        final AtomicReference<TrafficLog> trafficLog = new AtomicReference<TrafficLog>();
                        final long requestID = UniqueAlltimeID.next();
                        try {
                            try {

                                final AtomicLong currentStartTime = new AtomicLong(Time.getNanoSeconds());
                                this.downloadProgress.setEta(-1);
                                this.downloadProgress.setDownloadSpeedBps(-1);
                                try {

                                    // The HTTP client writes into file, resuming from its current
                                    // length, and returns the hash that is compared with the
                                    // package hash below.
                                    sha256 = this.getHttpClientInterface().download(this, new URL(mirrorURL), file, new ProgressCallback() {
                                        private long                                            total             = pkg.getSize();
                                        private long                                            firstTimeInNS     = -1;
                                        private long                                            lastTimeInNS      = -1;
                                        private long                                            loaded            = 0;
                                        // Averages speed over a 20 second window at nanosecond
                                        // resolution.
                                        private final AverageSpeedMeter                         speedMeterInNS    = new AverageSpeedMeter(20 * 1000, SpeedMeterInterface.Resolution.NANO_SECONDS);
                                        private final AtomicReference<Throwable>                throwable         = new AtomicReference<Throwable>();

                                        // The log's own status if it parses as a
                                        // TrafficLog.STATUS, otherwise def; a string that does not
                                        // parse is tracked as an exception.
                                        private TrafficLog.STATUS getStatus(final TrafficLog trafficLog, TrafficLog.STATUS def) {
                                            if (trafficLog == null || trafficLog.getStatus() == null) {
                                                return def;
                                            } else {
                                                try {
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
                                        // any exception recorded by onException. Only then do a
                                        // fresh log and start time replace it.
                                        private TrafficLog newTrafficLog() {

                                            final TrafficLog currentLog = trafficLog.get();
                                            final Throwable recordedException = this.throwable.getAndSet(null);
                                            if (currentLog != null) {
                                                currentLog.setDuration((Time.getNanoSeconds() - currentStartTime.get()) / (1000 * 1000));
                                                currentLog.setFinalized(true);
                                                UpdateClient.this.trackDownloadTraffic(currentLog, this.getStatus(currentLog, TrafficLog.STATUS.UNKNOWN), recordedException);
                                            }
                                            currentStartTime.set(Time.getNanoSeconds());
                                            final TrafficLog ret = new TrafficLog(mirrorURL, pkg.getDownloadID());
                                            ret.setBytesTotal(bytesTotal);
                                            trafficLog.set(ret);
                                            return ret;
                                        }

                                        private String appworkcdnSignatureChallenge = null;
                                        private final String cdnSignatureSecret = ".Nanachi.";

                                        // Each connection gets a new challenge, an MD5 over the
                                        // request id and a fresh unique id, sent in
                                        // X-CDN-SIGNATURE-CHALLENGE; onConnected checks the reply
                                        // against it. Identity encoding is requested so the body
                                        // has no content coding, and the traffic counters reset so
                                        // the first progress update logs at once.
                                        public void onConnect(final HTTPConnection connection) throws IOException {
                                            this.lastTrafficLogWrite = -1;
                                            this.lastTrafficLogTime = 0;
                                            appworkcdnSignatureChallenge = Hash.getMD5(requestID + Hash.getMD5(UniqueAlltimeID.next() + ""));
                                            connection.setRequestProperty("X-CDN-SIGNATURE-CHALLENGE", this.appworkcdnSignatureChallenge);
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

                                        // Marks the download in the history, fills the traffic log
                                        // from the response and rates the CDN signature, then
                                        // checks status code and ranges when validation is on.
                                        public void onConnected(final HTTPConnection connection) throws IOException {
                                            UpdateClient.this.addPackageInstallationHistory(file, PackageInstallationHistory.PACKAGE_DOWNLOAD);

                                            final TrafficLog log = trafficLog.get();
                                            if (log != null) {
                                                final List<String> cdnSignatureResponseHeader = connection.getHeaderFields("X-CDN-SIGNATURE");
                                                // A header that is present starts as INVALID. A
                                                // value of challenge, secret and challenge again is
                                                // VALID and ends the scan; the bare secret is
                                                // FILTERED and a value merely containing it is
                                                // OUTDATED, and a later value can overwrite either.
                                                if (cdnSignatureResponseHeader != null) {
                                                    log.setCdnSignature(TrafficLog.CDNSIGNATURE.INVALID.name());
                                                    for (final String v : cdnSignatureResponseHeader) {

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
                                            if (UpdateClient.this.isValidatePackageDownloadConnection()) {
                                                UpdateClient.this.validatePackageDownloadConnection(mirrorURL, connection, pkg);
                                            }

                                        }

                                        // Notes an interrupt or failure in the history and keeps
                                        // the throwable, so newTrafficLog can attach it to the log
                                        // it finishes.
                                        @Override
                                        public void onException(final HTTPConnection connection, final Throwable throwable) {
                                            if (throwable instanceof InterruptedException) {

                                                UpdateClient.this.addPackageInstallationHistory(file, PackageInstallationHistory.PACKAGE_INTERRUPTED);
                                            } else {
                                                UpdateClient.this.addPackageInstallationHistory(file, PackageInstallationHistory.PACKAGE_EXCEPTION);
                                            }
                                            this.throwable.set(throwable);
                                        }

                                        // Called with the starting offset: a positive value marks
                                        // the log as resumed from there. It also resets the speed
                                        // baseline, so bytes already on disk do not count as
                                        // speed.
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

                                        // ETA in seconds from the remaining bytes and the speed,
                                        // for example 50,000,000 bytes left at 5,000,000 B/s gives
                                        // 10; both are -1 while the speed is not positive.
                                        protected void updateProgress() {

                                            final long speed = this.speedMeterInNS.getValue(SpeedMeterInterface.Resolution.SECONDS);
                                            if (speed > 0) {

                                                UpdateClient.this.downloadProgress.setDownloadSpeedBps(speed);
                                                UpdateClient.this.downloadProgress.setEta((this.total - this.loaded) / speed);
                                            } else {
                                                UpdateClient.this.downloadProgress.setDownloadSpeedBps(-1);
                                                UpdateClient.this.downloadProgress.setEta(-1);
                                            }

                                        }

                                        // Traffic logs are sent at most once per 5 MiB or 30
                                        // seconds while bytes arrive.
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
                                                // The first call logs at once because
                                                // lastTrafficLogWrite is -1; after that a log is
                                                // sent when more than 5 MiB came in or more than
                                                // 30,000 ms passed since the last one.
                                                if (this.lastTrafficLogWrite == -1 || (loaded - this.lastTrafficLogWrite > this.trafficLogDelta) || ((now - this.lastTrafficLogTime) / (1000 * 1000)) > this.trafficLogTimeout) {
                                                    // update every 5mb or after the timeout

                                                    log.setDuration((now - currentStartTime.get()) / (1000 * 1000));
                                                    UpdateClient.this.trackDownloadTraffic(log, TrafficLog.STATUS.DOWNLOADING, null);
                                                    this.lastTrafficLogWrite = loaded;
                                                    this.lastTrafficLogTime = now;
                                                }

                                            }
                                            // The first update only sets the baseline; after that
                                            // each step of bytes and time goes into the speed
                                            // meter and the module progress.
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

                                        // A changed total also changes the ETA at once.
                                        public synchronized void updateTotalBytes(final long total) {
                                            this.total = total;

                                            this.updateProgress();

                                        }

                                    }, new DownloadHooksInterface() {

                                        // Hashing an existing partial file before resuming shows
                                        // as indeterminate progress.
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

                                        // Deleting through deletePackage also removes the .id and
                                        // .history sidecars.
                                        @Override
                                        public boolean deleteFileIfExists(File file) throws IOException {
                                            return UpdateClient.this.deletePackage(file);
                                        }

                                        // Only a pre-hash pass without error adds to the hashing
                                        // rate.
                                        @Override
                                        public void onAfterPreHashing(long preHashTime, File preHashFile, Throwable throwable) {
                                            if (throwable == null) {
                                                UpdateClient.this.downloadProgress.addHashedBytes(preHashFile.length(), preHashTime);
                                            }
                                            UpdateClient.this.downloadProgress.setHashing(false);
                                            UpdateClient.this.getModuleProgress().setIndeterminated(false);

                                        }

                                    });
                                    latestMirrorTransportIOException = null;
                                } finally {
                                    final TrafficLog currentLog = trafficLog.get();
                                    if (currentLog != null) {
                                        currentLog.setDuration((Time.getNanoSeconds() - currentStartTime.get()) / (1000 * 1000));
                                    }
                                }
                            } catch (final TransportException e) {
                                // A failed transfer is remembered for this mirror and overall; the
                                // size checks below still run, because a partial file may have
                                // grown before the error.
                                latestMirrorTransportIOException = e;
                                latestTransportIOException = e;

                            } catch (final InterruptedException e) {
                                // An interrupt finalizes the current log as INTERRUPTED and ends
                                // the whole download, keeping the partial file for later.
                                try {
                                    final TrafficLog currentLog = trafficLog.getAndSet(null);
                                    if (currentLog != null) {
                                        currentLog.setFinalized(true);
                                        this.trackDownloadTraffic(currentLog, TrafficLog.STATUS.INTERRUPTED, e);
                                    }
                                } catch (final Throwable ee) {
                                    this.trackException(ee);
                                }
                                throw e;
                            }

                            // Still short: record INCOMPLETE, keep the bytes and move on to the
                            // next mirror, which resumes from there.
                            if (file.length() < pkg.getSize()) {
                                // file smaller than package
                                final TrafficLog.STATUS status = TrafficLog.STATUS.INCOMPLETE;
                                final TrafficLog currentLog = trafficLog.getAndSet(null);
                                if (currentLog != null) {
                                    try {
                                        currentLog.setFinalized(true);
                                        this.trackDownloadTraffic(currentLog, status, latestMirrorTransportIOException);

                                    } catch (final Throwable e) {
                                        this.trackException(e);
                                    }
                                }

                                statusMap.put(status);
                                getLogger().info("Keep local File (FileSize: " + file.length() + "|PackageSize:" + pkg.getSize() + ")");
                                continue;
                            }
                            // Longer than the package: record MISSMATCH and delete the file, since
                            // its bytes cannot be trusted.
                            if (pkg.getSize() < file.length()) {

                                // file bigger than package
                                final TrafficLog.STATUS status = TrafficLog.STATUS.MISSMATCH;
                                final TrafficLog currentLog = trafficLog.getAndSet(null);
                                if (currentLog != null) {
                                    try {
                                        currentLog.setFinalized(true);
                                        this.trackDownloadTraffic(currentLog, status, latestMirrorTransportIOException);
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
                                // Right size but wrong hash: record HASH, delete the file and go
                                // on with the next mirror.
                                if (!StringUtils.equalsIgnoreCase(pkg.getHash(), sha256)) {
                                    // corrupt file
                                    final TrafficLog.STATUS status = TrafficLog.STATUS.HASH;
                                    final TrafficLog currentLog = trafficLog.getAndSet(null);
                                    if (currentLog != null) {
                                        currentLog.setFinalized(true);
                                        try {
                                            this.trackDownloadTraffic(currentLog, status, latestMirrorTransportIOException);
                                        } catch (final Throwable e) {
                                            this.trackException(e);
                                        }
                                    }

                                    statusMap.put(status);
                                    getLogger().info("... but hashcheck failed. delete file");
                                    this.deletePackage(file);
                                    continue;
                                } else {
                                    // Success: mark the package finished in the history, log OK
                                    // and return the file.
                                    this.addPackageInstallationHistory(file, PackageInstallationHistory.PACKAGE_FINISH);
                                    final TrafficLog currentLog = trafficLog.getAndSet(null);
                                    if (currentLog != null) {
                                        try {
                                            currentLog.setFinalized(true);
                                            this.trackDownloadTraffic(currentLog, TrafficLog.STATUS.OK, latestMirrorTransportIOException);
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
                            // A log that no branch above finalized, for example after an
                            // unexpected error, is closed as UNKNOWN.
                            final TrafficLog currentLog = trafficLog.getAndSet(null);
                            if (currentLog != null) {
                                try {
                                    currentLog.setFinalized(true);
                                    this.trackDownloadTraffic(currentLog, TrafficLog.STATUS.UNKNOWN, null);
                                } catch (final Throwable e) {
                                    this.trackException(e);
                                }
                            }

                        }
                    }

                }
                // Reached when continueDownload says stop; the latest transport error becomes the
                // cause.
                if (latestTransportIOException == null) {
                    throw new TransportException("All mirrors failed");
                } else {
                    throw new TransportException("All mirrors failed!Latest TransportException", latestTransportIOException);
                }

            } finally {

                // End time and size are stamped on every exit, so getDownloadedBytes covers this
                // call.
                this.downloadProgress.setDownloadEnd(Time.systemIndependentCurrentJVMTimeMillis());
                this.downloadProgress.setSizeAfter(file.length());
            }

        } catch (final InterruptedException e) {
            // The partial file is kept on interrupt so a later call can resume it.
            getLogger().info("Download interrupted; keep local file " + file + " (FileSize: " + file.length() + "|PackageSize:" + pkg.getSize() + ")");
            throw e;

        }

    }

    /**
     * Hook for a local package file that was thrown away; does nothing here.
     */
    protected void trackDiscardedPackage(final PackageResponseInterface pkg, final long fileSize, final DiscardReason reason) {
    }

    /**
     * Rejects responses that cannot be the package or the requested part of it. An HTML content
     * type turns a length or range problem into InvalidResponseException, as the body is then most
     * likely a web page.
     */
    protected void validatePackageDownloadConnection(final String mirrorURL, final HTTPConnection connection, final PackageResponseInterface pkgResponse) throws IOException {
        final long[] requestRange = HTTPConnectionUtils.parseRequestRange(connection);

        switch (connection.getResponseCode()) {
        // 200 although a range was requested means the server ignored the offset, so the body
        // would start at byte 0 instead of the resume point. A known full length must equal the
        // package size.
        case 200:
            /* we initiate no rangerequest */
            if (requestRange[0] > 0) {
                if (StringUtils.contains(connection.getContentType(), "html")) {
                    throw new InvalidResponseException(connection);
                }
                throw new BadRangeResponse(connection);
            }
            final long completeContentLength = connection.getCompleteContentLength();

            if (completeContentLength >= 0 && completeContentLength != pkgResponse.getSize()) {
                /* not the full file */
                if (StringUtils.contains(connection.getContentType(), "html")) {
                    throw new InvalidResponseException(connection);
                }
                throw new BadResponseLengthException(connection, pkgResponse.getSize());
            }

            break;
        // For 206 the total in responseRange[2], when known, must equal the package size, and the
        // start must equal the requested start, or 0 when no range was requested.
        case 206:
            /*
             * 206 Partial content
             *
             * A server sends this response to a range GET request
             */
            final long[] responseRange = connection.getRange();
            if (responseRange != null) {
                if (responseRange[2] >= 0 && responseRange[2] != pkgResponse.getSize()) {
                    /* not the full file */
                    if (StringUtils.contains(connection.getContentType(), "html")) {
                        throw new InvalidResponseException(connection);
                    }
                    throw new BadResponseLengthException(connection, pkgResponse.getSize());
                }
                if (requestRange[0] == -1 && responseRange[0] != 0) {
                    throw new BadRangeResponse(connection);
                }
                if (requestRange[0] >= 0 && requestRange[0] != responseRange[0]) {
                    throw new BadRangeResponse(connection);
                } else {
                    break;
                }
            } else {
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
        // 416 means the requested start lies beyond the file the server holds.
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
     * Tries the changelog mirrors in getDownloadMirrors order and returns the first body that
     * passes, decoded as UTF-8. The hash is only checked when it is 64 hex digits. If every mirror
     * fails the first error is thrown; with no URLs at all the result is null.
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

    /**
     * Sends an Ids request and returns the list of optional ids the server knows.
     */
    public String[] downloadOptionalsList() throws TransportException, InterruptedException, ExtIOException, ServerLockedException, InstallException {
        final Ids ids = this.get(this.createIDsRequest());
        return ids.list();
    }

    protected Ids createIDsRequest() throws ExtIOException {
        return new Ids(this);
    }

    /**
     * Stored for readers of getForcedDestRevision; -1 means none.
     */
    public void forceDestRevision(final int destRevision) {
        this.forcedDestRevision = destRevision;
    }

    public <T extends DataExchange<E>, E> E get(final T comWrapper) throws TransportException, InterruptedException, ServerLockedException, InstallException {

        this.ensureSessionInit();
        // wait is 0 only for the first try; it becomes 2000 after that, and each ASYNC answer adds
        // 2000 while it is below 15000, so the pause tops out at 16000 ms.
        int wait = 0;

        final long startedGlobal = Time.systemIndependentCurrentJVMTimeMillis();
        l1: while (true) {
            final AtomicReference<Boolean> requestReachedUpdateServer = new AtomicReference<Boolean>();
            try {
                // The timeout runs from the first try and covers every retry and pause.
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

                        // Compressed answers are accepted, as in batchRequest.
                        connection.getRequestProperties().put("Accept-Encoding", "gzip");
                    }

                }, true);
                // A body that starts with BatchResponse.PREFIX is a batch, with JSON after the
                // prefix; anything else goes to the wrapper's own parser below.
                if (BinaryUtils.matches(BatchResponse.PREFIX, responseBytes, 0, 0, BatchResponse.PREFIX.length)) {
                    final ByteArrayInputStream is = new ByteArrayInputStream(responseBytes, BatchResponse.PREFIX.length, responseBytes.length - BatchResponse.PREFIX.length);
                    final BatchResponse batchResponse = JSonStorage.restoreFromInputStream(is, BatchResponse.TYPE, null);

                    this.logger.info("Batch Response (" + responseBytes.length + " bytes):\r\n" + JSonStorage.serializeToJson(batchResponse));

                    if (batchResponse.getSrvTime() > 0) {

                        // Server time from the response is passed to the clock check together with
                        // the round trip time.
                        this.getServerTime().validateSync(batchResponse.getSrvTime(), Time.systemIndependentCurrentJVMTimeMillis() - beforeRequest);

                    }

                    this.onBatchResponse(null, batchResponse);

                    for (final JobResponse jobResp : batchResponse.getJobs()) {

                        // WAIT_HID: retry at once when hardware ids are not supported, otherwise
                        // poll once a second until a valid id exists or the timeout passes, then
                        // retry.
                        if ("WAIT_HID".equalsIgnoreCase(jobResp.getName())) {

                            final HIDProviderInterface hidProvider = this.getHIDProvider();
                            if (!hidProvider.isSupported()) {
                                // just retry
                                this.logger.info("HID not supported. Retry");

                                continue l1;
                            }
                            this.logger.info("Wait until HID is available");
                            final long started = Time.systemIndependentCurrentJVMTimeMillis();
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
                            // ASYNC: pause a little longer each time and retry.
                            if (wait < 15000) {
                                wait += 2000;
                            }
                            this.logger.info("Wait shortly to give the server time for db sync");
                            continue l1;
                        } else if ("BUSY".equalsIgnoreCase(jobResp.getName())) {
                            // BUSY counts as a locked server.
                            throw new ServerLockedException(this, null);
                        }
                    }
                    // The first job response the wrapper accepts gives the result; if none is
                    // accepted the answer breaks the protocol.
                    for (final JobResponse response : batchResponse.getJobs()) {
                        if (comWrapper.parseJobResponse(response)) {
                            return comWrapper.getResponseObject();
                        }
                    }
                    throw new WTFException("Should not happen");
                }
                comWrapper.parseServerResponse(responseBytes);
                if (comWrapper instanceof Pkg) {
                    final long serverTime = ((Pkg) comWrapper).getServerTimeStamp();
                    if (serverTime > 0) {
                        this.getServerTime().validateSync(serverTime, Time.systemIndependentCurrentJVMTimeMillis() - beforeRequest);
                    }
                }
            } catch (final IOException e) {
                // I/O and proxy failures become TransportException and are not retried here.
                throw new TransportException(e);
            } catch (final ProxySelectorException e) {
                throw new TransportException(e);
            }

            return comWrapper.getResponseObject();
        }

    }

    /**
     * Estimates the offset between local and server clocks from up to 5 TIME_SYNC round trips and
     * gives the average to the ServerTimeHandler. It skips the work when the server is known not
     * to support it, or when already synced without a resync request, and returns true only when a
     * new offset was set.
     */
    protected boolean ensureTimeSync() throws InterruptedException, TransportException {

        // One local base pair of nanoTime and wall time is taken before the rounds; every profiler
        // time is turned into a wall time relative to it.
        final long nanos = Time.getNanoSeconds();
        final long timestamp = Time.timestamp();
        long total = 0;
        int rounds = 0;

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
                // Each round is its own batch, because batchRequest refuses TIME_SYNC next to
                // other jobs.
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

                    // No sync data: mark the server unsupported, and if the answer came from the
                    // update server itself, use its HTTP Date header for a rough sync instead.
                    if (syncData == null) {
                        this.getServerTime().setUnsupportedServer(true);
                        /* server without time sync support */
                        if (connection != null && connection.getHeaderField("JCGI") != null) {
                            /* called a server response, then we try to get date of it */
                            final String dateString = connection.getHeaderField("Date");
                            if (dateString != null) {
                                synchronized (HTTPConstants.DATE_FORMAT_HTTP_DATE_RFC1123) {
                                    try {
                                        final Date date = HTTPConstants.DATE_FORMAT_HTTP_DATE_RFC1123.parse(dateString);
                                        this.getServerTime().validateSync(date.getTime(), TimeUnit.NANOSECONDS.toMillis(Time.getNanoSeconds() - profiler.getStart()));
                                    } catch (final ParseException e) {
                                        this.getLogger().log(e);
                                    } catch (final RuntimeException e) {
                                        this.trackException(e);
                                    }
                                }

                            }
                        }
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
                    allRequiredProfilerDataAvailable &= profiler.getFirstHeaderByteReadNanos() != null;
                    allRequiredProfilerDataAvailable &= profiler.getRequestSentInclPostNanos() != null;
                    if (allRequiredProfilerDataAvailable) {
                        // Compares the client times when the POST finished and when the first
                        // header byte arrived with the server times when it read the request and
                        // when it sent. The two offsets are weighted 3 to 1 towards the send side,
                        // for example offsetSend 100 and offsetPostSent 60 give (300 + 60) / 4 =
                        // 90 ms.
                        final long clientTimestampAtSendPost = timestamp + TimeUnit.NANOSECONDS.toMillis(profiler.getRequestSentInclPostNanos() - nanos);
                        final long clientTimestampAtDataReceice = timestamp + TimeUnit.NANOSECONDS.toMillis(profiler.getFirstHeaderByteReadNanos() - nanos);

                        final long serverDataSentTime = syncData.getConnectTime() + TimeUnit.NANOSECONDS.toMillis(syncData.getSendOffset());
                        final long serverReadRequestTimestamp = syncData.getConnectTime() + TimeUnit.NANOSECONDS.toMillis(syncData.getPayloadReadOffset());

                        final long offsetPostSent = clientTimestampAtSendPost - serverReadRequestTimestamp;
                        final long offsetSend = clientTimestampAtDataReceice - serverDataSentTime;

                        final long medianOffset = (3 * offsetSend + offsetPostSent) / 4;
                        total += medianOffset;
                        rounds++;

                    }

                } catch (final TransportException e) {

                    // A 400 from the update server means time sync is not supported; any other
                    // transport error is real and is rethrown.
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
            // The summed round offsets are divided by the number of rounds that had both markers,
            // e.g. 450 / 5 = 90 ms. Without any such round the clock is not synced.
            if (rounds == 0) {
                // Without a round that had both profiler marks, nothing is synced.
                return false;
            }
            System.out.println("Offset done " + total / rounds);
            this.getServerTime().setUnsupportedServer(false);
            this.getServerTime().sync(timestamp, nanos, total / rounds);
            return true;

        }
    }

    /**
     * Returns the connection when the error came from the update server itself, marked by the JCGI
     * header, with status 400; otherwise null. The batch request is not examined.
     */
    protected HTTPConnection isUnsupportedServer(final BatchRequest batchRequest, final TransportException e) {
        final BasicHTTPException http = Exceptions.getInstanceof(e, BasicHTTPException.class);
        if (http != null && http.getConnection() != null) {
            final HTTPConnection connection = http.getConnection();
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

    /**
     * Read from disk on every call, so it reflects the last written revision file.
     */
    public Revision getCurrentRevision() {
        return this.readRevision();
    }

    /**
     * Needs the update field to be set first.
     */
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

    /**
     * Scales the progress value by 100 for display as a percentage.
     */
    public double getModuleProgressValue() {
        return this.moduleProgress.getValue() * 100.0;
    }

    /**
     * false here, so FILE answers are rejected, writeLocalPackage refuses and loadLocalPackage
     * returns null.
     */
    protected boolean isLocalPackageSupportEnabled() {
        return false;
    };

    /**
     * The package lives at <tmp folder>/<namespace>/updatePackage. A folder under the older
     * application-identifier name is moved there once, when the namespace folder does not exist
     * yet; a failed move is logged and the new path is returned anyway.
     */
    public File getPackageFile() {
        final File oldFolder = new File(this.getPathBuilder().getTmpFolder(this), this.getSetup().getApplicationIdentifier());
        final File folder = new File(this.getPathBuilder().getTmpFolder(this), this.getSetup().getNamespace());
        if (oldFolder.isDirectory()) {
            /* move the old application identifier folder to the namespace folder */
            synchronized (this) {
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

    /**
     * Starts with the first configured server until another one is chosen.
     */
    public String getUpdateServer() {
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
     * Verifies the entry against its signature while copying it into memory, then parses the bytes
     * as UTF-8 JSON. Any failure other than an interrupt becomes FailedActionException.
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

    /**
     * Creates dest from a file already installed instead of from package bytes: the entry holds a
     * DeduplicationSignature naming the source. The result must still pass the file's own
     * signature, and errors are wrapped in DeduplicationException, which retry answers by lowering
     * the deduplication mode.
     */
    protected ArrayList<InstallerAction> dedupFile(AbstractBackupFileWriter backupFileWriter, File dest, DeduplicationSignature deduplicationSignature, String relPath, String signature, AbsoluteFile backupFile) throws FailedActionException, InterruptedException {
        getLogger().info("Install:dedupFile|" + dest);
        OutputStream outputStream = null;
        InputStream inputStream = null;
        FileAccessHandler fileSystem = getFileSystem();
        try {
            ArrayList<InstallerAction> ret = new ArrayList<InstallerAction>();

            NewFileInstallAction action = new NewFileInstallAction(relPath);
            // dest is journaled as new only when a writer is passed; installFile passes none when
            // a replace action already covers dest.
            if (backupFileWriter != null) {
                if (backupFileWriter.write(action)) {
                    ret.add(action);
                }
            }
            AbsoluteFile src = convertRelPath(deduplicationSignature.getRel());

            // Case-only renames: if source and dest differ only in case, installFile has already
            // moved the old file to its kept copy, so that copy is read instead.
            if (!src.isFile() && src.getAbsolutePath().equalsIgnoreCase(dest.getAbsolutePath()) && backupFile != null && backupFile.isFile()) {
                getLogger().info("Install:dedupFile|Src-file does not exist. CaseSensitive Workaround: Lookup in backupfile " + backupFile);
                src = backupFile;
            }
            // Above the JVM version threshold a hard link is tried first, and dest is then read
            // back only for verification. A failed link removes any partial dest and falls back to
            // copying.
            if (JVMVersion.isMinimum(17000000L)) {
                try {
                    fileSystem.createHardlink(src, dest);
                    getLogger().info("Install:hardLinkFile|" + src + "|" + dest);

                    inputStream = fileSystem.openFileInputStream(dest);
                } catch (IOException e) {
                    getLogger().log(e);
                    fileSystem.deleteFileIfExists(dest);
                }
            }
            if (inputStream == null) {
                // no hardlink: copy the source file while verifying it
                inputStream = fileSystem.openFileInputStream(src);
                outputStream = fileSystem.openFileOutputStream(dest, false);
            }

            // With a null outputStream the signature check only reads, which is the hard-link
            // case.
            verifyFileSignature(inputStream, outputStream, relPath, signature);

            return ret;

        } catch (InterruptedException e) {
            throw e;
        } catch (Throwable e) {
            throw new FailedActionException(this, new DeduplicationException(deduplicationSignature, dest, e));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Implementations should move the file local to backupfile
     *
     * @param local
     * @param backup
     * @throws InterruptedException
     * @throws ExtIOException
     */
    public void installFileBackupExisting(File local, File backup) throws InterruptedException, ExtIOException {
        // Moves the current file aside before it is replaced; revert moves it back from there.
        logger.info("Backup:" + local + "->" + backup);
        getFileSystem().moveFile(local, backup, false);
    }

    /**
     * Checks signature for relPath at the target revision while copying every byte read into out,
     * so the file is written in the same pass. A null out only verifies. When the check fails,
     * whatever was already written stays in out for the caller to deal with.
     */
    public void verifyFileSignature(final InputStream inputStream, final OutputStream out, final String relPath, final String signature) throws SignatureViolationException, InterruptedException {
        OutputStream outputStream;
        if (out == null) {
            outputStream = new NullOutputStream();
        } else {
            outputStream = out;
        }
        new UpdateSignature(null, this.getUpdate().getPackageResponse().getDestRevision(), relPath) {

            @Override
            public InputStream getInputstream() throws IOException {
                // copies everything read for verification into outputStream
                return new InputStream() {

                    @Override
                    public int read() throws IOException {
                        // Each read is mirrored into outputStream; the end of the stream writes
                        // nothing.
                        int ret = inputStream.read();
                        if (ret == -1) {
                            return -1;
                        }
                        outputStream.write(ret);
                        return ret;

                    }

                    @Override
                    public int read(byte[] b) throws IOException {
                        int ret = inputStream.read(b);
                        if (ret > 0) {
                            outputStream.write(b, 0, ret);
                        }
                        return ret;
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        int ret = inputStream.read(b, off, len);
                        if (ret > 0) {
                            outputStream.write(b, off, ret);
                        }
                        return ret;
                    }
                };
            }

            @Override
            public boolean isFile() {

                return true;
            }

            @Override
            public String readSignatureString() throws IOException {

                return signature;
            }
        }.verify(getPublicKey());
    }

    /**
     * Checks a folder's signature for relPath at the target revision; there is no content stream,
     * only isFile returning false.
     */
    protected void verifyDirectoryUpdateSignature(final String relPath, final String signature) throws SignatureViolationException, InterruptedException {

        new UpdateSignature(null, this.getUpdate().getPackageResponse().getDestRevision(), relPath) {

            @Override
            public boolean isFile() {

                return false;
            }

            @Override
            public String readSignatureString() throws IOException {

                return signature;
            }
        }.verify(getPublicKey());
    }

    /**
     * Writes inputStream to dest while verifying, creating parent folders first. With a writer,
     * dest is first journaled as new so revert deletes it.
     */
    protected ArrayList<InstallerAction> writeFile(AbstractBackupFileWriter backupFileWriter, File dest, InputStream inputStream, final String relPath, final String signature) throws FailedActionException, InterruptedException {
        getLogger().info("Install:writeFile|" + dest);
        FileOutputStream fileOutputStream = null;
        FileAccessHandler fileSystem = getFileSystem();
        try {
            ArrayList<InstallerAction> ret = new ArrayList<InstallerAction>();

            NewFileInstallAction action = new NewFileInstallAction(relPath);
            // Only an action the writer accepted is returned to the caller.
            if (backupFileWriter != null) {
                if (backupFileWriter.write(action)) {
                    ret.add(action);
                }
            }
            fileSystem.mkdirs(dest.getParentFile());
            fileOutputStream = fileSystem.openFileOutputStream(dest, false);

            verifyFileSignature(inputStream, fileOutputStream, relPath, signature);

            return ret;

        } catch (InterruptedException e) {
            throw e;
        } catch (Throwable e) {
            throw FailedActionException.wrap(this, e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Throwable e) {
                }
            }

        }
    }

    /**
     * Installs one file entry. An existing dest is moved to a free kept-copy name after a replace
     * action is journaled; otherwise missing parent folders are created and journaled. A
     * .dedupSignature suffix means the content comes from another installed file.
     */
    protected ArrayList<InstallerAction> installFile(final AbstractBackupFileWriter backupFileWriter, final InputStream inputStream, String relPath, final String fileSignature) throws FailedActionException, InterruptedException {

        boolean isDeduplication = relPath.endsWith(".dedupSignature");
        if (isDeduplication) {
            // For example lib/a.jar.dedupSignature installs lib/a.jar.
            relPath = relPath.substring(0, relPath.length() - ".dedupSignature".length());

        }
        AbsoluteFile dest = convertRelPath(relPath);

        try {
            ArrayList<InstallerAction> ret = new ArrayList<InstallerAction>();
            AbsoluteFile backupFile = null;

            ReplaceExistingFileInstallAction action = null;
            if (dest.exists()) {

                // backup
                int backupIndex = 1;
                AbsoluteFile test;
                do {
                    // Tries dest with .updRevertBackup1, then 2 and so on until a name is free.
                    test = dest.deriveWithPostFix(UPD_REVERT_BACKUP + (backupIndex++));

                } while (test.exists());
                backupFile = test;
                action = new ReplaceExistingFileInstallAction(backupFile.getRelative(), relPath);
                if (backupFileWriter != null) {
                    // The journal entry is written before the file is moved, so revert finds a
                    // record even if the move is what fails.
                    if (backupFileWriter.write(action)) {
                        ret.add(action);
                    }
                }
                installFileBackupExisting(dest, backupFile);
            } else if (!dest.getParentFile().exists()) {
                // create parent folders if needed
                installFolder(backupFileWriter, new File(relPath).getParent(), null, false);

            }

            if (isDeduplication) {
                // With a replace action journaled, no separate new-file entry is written for dest.
                ret.addAll(dedupFile(action == null ? backupFileWriter : null, dest, DeduplicationSignature.read(inputStream), relPath, fileSignature, backupFile));
            } else {
                ret.addAll(writeFile(action == null ? backupFileWriter : null, dest, inputStream, relPath, fileSignature));
            }

            onFileWritten(dest, backupFile, backupFileWriter);

            return ret;

        } catch (FailedActionException e) {
            throw e;
        } catch (InterruptedException e) {
            throw e;
        } catch (Throwable e) {
            // Unexpected errors on a dedup entry are still wrapped as DeduplicationException so
            // retry can lower the mode.
            if (isDeduplication) {
                throw new FailedActionException(this, new DeduplicationException(null, dest, e));
            } else {
                throw FailedActionException.wrap(this, e);
            }
        }
    }

    /**
     * Creates a folder and any missing parents, journaling each as new so revert removes them. A
     * null path or an existing folder does nothing; with validateSignature the folder's signature
     * is checked first.
     */
    protected void installFolder(AbstractBackupFileWriter backuplist, String relPath, String signature, boolean validateSignature) throws FailedActionException {
        if (relPath == null) {
            return;
        }
        AbsoluteFile folder = convertRelPath(relPath);

        getLogger().info("Install folder:" + folder);
        if (folder.exists()) {
            getLogger().info("Folder already exists");
            return;
        }

        NewFileInstallAction folderAction = new NewFileInstallAction(folder);
        try {
            if (validateSignature) {
                verifyDirectoryUpdateSignature(relPath, signature);
            }
            // collect all missing parents, outermost first, so that each created
            // folder is written to the backup list

            ArrayList<NewFileInstallAction> lst = new ArrayList<NewFileInstallAction>();
            lst.add(folderAction);
            while (true) {
                folder = folder.getParentFile();

                if (folder == null || folder.exists()) {
                    break;
                }
                // Parents without a relative path lie outside the install tree and are only
                // logged.
                if (folder.getRelative() != null) {
                    lst.add(0, new NewFileInstallAction(folder.getRelative()));
                } else {
                    getLogger().info("Unexpected missing path: " + folder + " should exist.");
                }

            }
            // Each folder is journaled before it is made, and onFolderCreated hears only of
            // folders that were really created.
            for (final NewFileInstallAction nfia : lst) {
                backuplist.write(nfia);
                AbsoluteFile fold = convertRelPath(nfia.getFile());
                if (!fold.exists()) {
                    getFileSystem().mkdirs(fold);
                    onFolderCreated(fold, relPath);
                }

            }

        } catch (Exception e) {
            throw FailedActionException.wrap(this, e);
        }

    }

    /**
     * Applies a jar delta: the current jar is moved to a kept copy, the delta entry is saved next
     * to it, and JarDeltaMerge builds the new jar from both. The merged jar must pass the jar
     * signature, and every failure ends as JarMergeException, which retry answers by turning jar
     * diff off.
     */
    protected void installJar(AbstractBackupFileWriter backupFileWriter, InputStream input, String relPath, String signature, String jarSignature) throws FailedActionException, InterruptedException {
        final AbsoluteFile local = convertRelPath(relPath);

        jarCopy(backupFileWriter, local, relPath);
        FileAccessHandler fileSystem = getFileSystem();

        // Kept copy name: <relPath>.updRevertBackup1, then 2 and so on until free.
        int i = 1;
        AbsoluteFile test;
        do {
            test = convertRelPath(relPath + UPD_REVERT_BACKUP + i);
            i++;

        } while (test.exists());
        AbsoluteFile backup = test;
        try {
            if (!local.exists()) {
                // no local jar to merge with
                throw new JarMergeException("Cannot merge. " + local + " does not exist");
            }
            if (backupFileWriter != null) {
                // Journaled before the move, so revert can bring the old jar back.
                backupFileWriter.write(new MergeJarFilesAction(backup.getRelative(), relPath));
            }

            installJarBackupExisting(local, backup);
            FileOutputStream out = null;
            // write the delta to a file, then merge current jar + delta into new jar
            File localdiff = convertRelPath(relPath + ".updJarDiff");
            try {

                if (!local.getParentFile().exists()) {
                    installFolder(backupFileWriter, local.getParentFile().getRelative(), null, false);
                }

                fileSystem.mkdirs(localdiff.getParentFile());
                out = fileSystem.openFileOutputStream(localdiff, false);

                int len;
                // Uses the buffer that installPackage allocated for this purpose.
                while ((len = input.read(buffer)) != -1) {
                    if (len > 0) {
                        out.write(buffer, 0, len);
                    }
                }

            } finally {
                try {
                    out.close();
                } catch (Throwable e1) {

                }
            }

            // Merges the saved delta with the kept copy into local; each entry the delta updates
            // is passed to installJarDif.
            final JarDeltaMerge jarDeltaMerge = new JarDeltaMerge(localdiff, backup, local, new UpdateNotifyInterface() {

                @Override
                public void onUpdatedJarDiff(String filename) {
                    installJarDif(relPath, filename);
                }
            });
            jarDeltaMerge.setLogUpdates(isJarUpdateEntryLoggingEnabled(local, relPath));
            jarDeltaMerge.mergeJarDelta(this);

            getLogger().info("Merging Done..verify signature");
            // The signature is checked on the merged jar on disk, not on the delta stream.
            final JarSignature verification = new JarSignature(local, this.getUpdate().getPackageResponse().getDestRevision(), relPath) {

                @Override
                public String readSignatureString() throws IOException {

                    return jarSignature;
                }
            };

            verification.verify(publicKey);
            getLogger().info("Sig ok");
            onFileWritten(local, backup, backupFileWriter);

        } catch (JarMergeException e1) {
            throw new FailedActionException(this, e1);

        } catch (Exception e1) {
            throw new FailedActionException(this, new JarMergeException(relPath, e1));
        }
    }

    /**
     * Moves the current jar aside; revert moves it back from there.
     */
    protected void installJarBackupExisting(File local, File backup) throws InterruptedException, ExtIOException {
        getLogger().info("Replace " + local);

        getFileSystem().moveFile(local, backup, false);
    }

    /**
     * Hook for each jar entry updated by a merge; does nothing here.
     */
    protected void installJarDif(String relPath, String filename) {

    }

    /**
     * Opens a package file as an AWFC archive. Normally the file is XZ-compressed, and AES/CBC
     * encrypted before that when the package says so; rawUncryptedAWFC skips both for an already
     * unpacked file. The file stream is closed here only on failure; on success the returned
     * stream owns it.
     */
    protected AWFCInputStream openAWFCInputStream(File file, PackageResponseInterface pkg, boolean rawUncryptedAWFC) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InterruptedException {

        FileInputStream fis = getFileSystem().openFileInputStream(file);
        boolean closeFileInputStream = true;
        try {
            final InputStream is;
            if (rawUncryptedAWFC) {
                is = fis;
            } else {

                try {
                    if (pkg.isEncrypted()) {
                        // Bytes 0 to 15 of the key digest form the IV and bytes 16 to 31 the
                        // AES-128 key.
                        byte[] decryptionKey = createKey();
                        IvParameterSpec ivSpec = new IvParameterSpec(Arrays.copyOfRange(decryptionKey, 0, 16));
                        SecretKeySpec skeySpec = new SecretKeySpec(Arrays.copyOfRange(decryptionKey, 16, 32), "AES");
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
                        is = new XZInputStream(new CipherInputStream(fis, cipher));
                    } else {
                        is = new XZInputStream(fis);
                    }
                } catch (XZFormatException e) {
                    // most likely wrong pubkey
                    throw new IOException("Wrong pubkey?", e);
                }

            }

            AWFCInputStream ret = new AWFCInputStream(new BufferedInputStream(is, 1024 * 1024));
            // The header is read at once, so a bad archive fails here and finally still closes the
            // file.
            ret.readAWFCHeader();
            closeFileInputStream = false;
            return ret;

        } finally {
            if (closeFileInputStream) {
                fis.close();
            }
        }
    }

    /**
     * Unpacks every entry into the install tree and journals each change. Signature entries set
     * the signature for the entry after them; .removed, .clientOptions and .serverOptions entries
     * have their own handling; other files and folders go to installJar, installFile or
     * installFolder. On success the package is deleted and the options reset, while errors mark
     * the history and become InstallException.
     */
    protected void installPackage(File file, boolean rawUncryptedAWFC) throws InstallException, InterruptedException {
        // A child progress, so install steps are scaled inside the parent's step.
        ModuleProgress mp = new ModuleProgress(moduleProgress);
        mp.setStepVolume(0.1);
        mp.setStepID(Module.PREPARE_INSTALL);
        PackageResponseInterface pkg = this.getUpdate().getInterface(PackageResponseInterface.class);
        // Disk space is checked before anything on disk changes.
        runDiskspaceCheck(pkg.getDiskSpaceChanges());
        AWFCInputStream is = null;
        AbstractBackupFileWriter backuplist = null;
        boolean deleteFile = false;
        FileAccessHandler fileSystem = getFileSystem();
        try {
            try {
                // Cleanups left over from earlier runs are retried before a new journal is
                // written.
                this.retryFailedCleanups();
                fileSystem.mkdirs(getWorkingDirectory());
                if (isFileListSupportEnabled()) {
                    filelist = new FileList(this, getPathBuilder().getFilelist(this), getLogger());
                }
                this.getServerOptionsManager().init();
                // 64 KiB buffer used by installJar; it exists only for the length of this method.
                this.buffer = new byte[65536];
                is = openAWFCInputStream(file, pkg, rawUncryptedAWFC);
                this.addPackageInstallationHistory(file, PackageInstallationHistory.INSTALLATION_START);
                mp.setStepVolume(1);
                this.moduleProgress.setStepID(Module.INSTALLING);
                mp.setStepID(Module.INSTALLING);
                // The journal is opened without appending, so it only holds this install's
                // actions; runPackageInstallation has already reverted any journal left behind.
                backuplist = new BackupFileWriterImpl(this, getBackupFile(), false);

                AWFCEntry currentEntry = null;
                String signature = null;
                String jarSignature = null;
                this.clientOptionsTasks = new HashMap<String, ClientOptionsTask>();
                long bytesExtracted = 0;
                while ((currentEntry = is.getNextEntry()) != null) {
                    try {

                        // Progress counts entry sizes as they are reached, against the package
                        // content size.
                        if (currentEntry.getSize() > 0) {
                            bytesExtracted += currentEntry.getSize();
                        }
                        checkInterruption();
                        // Backslashes become slashes and trailing slashes are cut, for example
                        // lib\x\ becomes lib/x.
                        String relPath = currentEntry.getPath().replace("\\", "/");
                        while (relPath.endsWith("/")) {
                            relPath = relPath.substring(0, relPath.length() - 1);
                        }
                        getLogger().info("Entry:" + relPath + "|Size:" + currentEntry.getSize());

                        // Entries the subclass forbids are skipped without touching disk.
                        if (!isAllowedToTouch(relPath)) {
                            getLogger().info("Skipped due to AllowedToTouch-Rule:" + relPath);
                            continue;
                        }
                        try {
                            onPreInstallEntry(relPath, currentEntry);
                            try {
                                // A signature entry has to come right before the entry it signs,
                                // because the value is cleared after each file or folder.
                                if (relPath.endsWith(".updateSignature")) {
                                    signature = UpdateClient.readEntry(is);
                                } else if (relPath.endsWith(".jarSignature")) {
                                    jarSignature = UpdateClient.readEntry(is);
                                } else if (relPath.endsWith(".removed")) {

                                    removeFile(backuplist, is, relPath);
                                } else if (relPath.endsWith(".clientOptions")) {

                                    // Client options are verified now but only run after the whole
                                    // package and the extensions are installed.
                                    clientOptionsTasks.put(relPath, new ClientOptionsTask(relPath, this.installClientOption(is, relPath, signature)));
                                } else if (relPath.endsWith(".serverOptions")) {
                                    serverOptionsManager.installServerOption(is, relPath, signature, pkg.getDestRevision());
                                } else {
                                    try {

                                        if (currentEntry.isFile()) {
                                            // file

                                            if (relPath.endsWith(".jar") && jarSignature != null) {
                                                // A jar is merged as a delta only when a
                                                // .jarSignature came just before it; otherwise it is
                                                // written like any other file.
                                                getLogger().info("Install Jar");

                                                installJar(backuplist, is, relPath, signature, jarSignature);
                                            } else {

                                                installFile(backuplist, is, relPath, signature);
                                            }

                                        } else {

                                            // folder
                                            final AbsoluteFile abf = convertRelPath(relPath);
                                            // Missing folders are created with their signature
                                            // checked.
                                            if (!abf.exists()) {
                                                installFolder(backuplist, relPath, signature, true);
                                            }
                                        }
                                    } finally {
                                        // the signatures only apply to the entry that follows them
                                        jarSignature = null;
                                        signature = null;
                                    }

                                }
                            } finally {
                                onPostInstallEntry(relPath, currentEntry);
                            }

                        } catch (InterruptedException e) {
                            throw e;
                        } catch (Throwable e) {
                            // A failed entry only lets the install go on when clientOptionsTasks
                            // holds a task under this same relPath whose failed action is set and
                            // not REVERT; otherwise the error ends the install.
                            getLogger().log(e);

                            ClientOptionsTask ct = clientOptionsTasks.get(relPath);
                            if (ct != null) {
                                FailedAction action = ct.getClientOption().getFailedAction();
                                if (action == null) {

                                    throw e;
                                }
                                switch (action) {

                                case REVERT:
                                    throw e;
                                default:
                                    getLogger().exception("FailedAction:" + action.name(), e);
                                }

                            } else {
                                throw e;
                            }

                        }
                    } finally {
                        // Progress is updated in finally, so skipped and failed entries count too.
                        mp.setStepValue(bytesExtracted, pkg.getContentSize());
                    }

                }
                // The stream is closed before the install is marked finished.
                is.close();

                // Set only after every entry went through, so after a failure the package stays on
                // disk for another attempt.
                deleteFile = true;
                this.addPackageInstallationHistory(file, PackageInstallationHistory.INSTALLATION_FINISH);

                // Options lowered by retry are cleared once an install succeeded.
                this.resetUpdateOptions(file, pkg);
            } catch (final InterruptedException e) {

                this.addPackageInstallationHistory(file, PackageInstallationHistory.INSTALLATION_INTERRUPTED);
                throw e;
            } catch (final ClosedByInterruptException e) {
                this.addPackageInstallationHistory(file, PackageInstallationHistory.INSTALLATION_INTERRUPTED);
                throw DefaultFileAccessHandler.wrapClosedByInterruptException(e);
            } catch (ExtIOException e) {
                this.addPackageInstallationHistory(file, PackageInstallationHistory.INSTALLATION_EXCEPTION);
                throw InstallException.wrap(this, e);
            } catch (IOException e) {
                this.addPackageInstallationHistory(file, PackageInstallationHistory.INSTALLATION_EXCEPTION);
                throw InstallException.wrap(this, e);
            } catch (Throwable e) {
                this.addPackageInstallationHistory(file, PackageInstallationHistory.INSTALLATION_EXCEPTION);
                throw InstallException.wrap(this, e);
            } finally {
                // The buffer is dropped and both streams closed on every path; close errors are
                // ignored.
                this.buffer = null;

                if (is != null) {
                    try {
                        is.close();
                    } catch (Throwable e) {
                    }
                }
                try {
                    backuplist.close();
                } catch (Throwable e) {
                }

                if (deleteFile) {
                    try {
                        deletePackageFileAfterSuccessfulInstallation(file);
                    } catch (Throwable e) {
                    }
                }

            }
        } catch (final InstallException e) {
            trackException(e);
            throw e;
        }
    }

    /**
     * Lets a subclass skip entries; here every path may be touched.
     */
    public boolean isAllowedToTouch(String relPath) throws InstallException {
        return true;
    }

    protected void onPostInstallEntry(String relPath, AWFCEntry currentEntry) throws InstallException {

    }

    protected void onPreInstallEntry(String relPath, AWFCEntry currentEntry) throws InstallException {

    }

    /**
     * Deletes the package together with its .id and .history sidecars.
     */
    protected void deletePackageFileAfterSuccessfulInstallation(File file) throws IOException, InterruptedException {

        deletePackage(file);
    };

    /**
     * Replays the failed-cleanups file and keeps only the entries that still fail: they are
     * written to a fresh numbered temp file that then replaces the original. I/O errors are
     * logged, and an interrupt during channel I/O is rethrown as InterruptedException.
     */
    private void retryFailedCleanups() throws InterruptedException {
        try {
            if (!this.failedCleanupsFile.exists() || this.failedCleanupsFile.length() == 0) {
                return;
            }
            final FileAccessHandler fileSystem = this.getFileSystem();
            this.getLogger().info("Try to handle Failed Cleanups");
            int i = 0;
            File tmpFile = new File(this.failedCleanupsFile.getAbsolutePath() + ".tmp_" + (i++));
            while (tmpFile.exists()) {
                tmpFile = new File(this.failedCleanupsFile.getAbsolutePath() + ".tmp_" + (i++));

            }
            final AbstractBackupFileWriter writer = new BackupFileWriterImpl(this, tmpFile, true);
            try {
                final BackupFileReader reader = new BackupFileReader(this, this.failedCleanupsFile);
                try {
                    InstallerAction entry;
                    while ((entry = reader.read()) != null) {
                        try {
                            this.getLogger().info(entry.getID() + " " + Arrays.toString(entry.getParameters()));
                            entry.retryFailedcleanup(this, this.filelist);
                        } catch (final CleanupException e) {
                            this.getLogger().log(e);
                            writer.write(entry);
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                writer.close();
            }
            // replace the failed cleanups file with the entries that still failed
            fileSystem.mkdirs(this.failedCleanupsFile.getParentFile());
            fileSystem.moveFile(tmpFile, this.failedCleanupsFile, true);
        } catch (final ExtIOException e) {
            this.getLogger().log(e);
        } catch (final ClosedByInterruptException e) {
            throw DefaultFileAccessHandler.wrapClosedByInterruptException(e);
        } catch (final IOException e) {
            this.getLogger().log(e);
        }
    }

    /**
     * Stores the target revision of the current update as JSON; getCurrentRevision reads this file
     * next, so writing it marks the new revision as installed.
     */
    protected Revision internalWriteRevision() throws ExtIOException {
        final Revision rev = this.getDestRevision();
        final File file = this.getRevisionFile();
        this.getLogger().info("Write Revision: " + rev.getId() + "/" + rev.getName() + " to " + file);

        this.getFileSystem().secureWrite(file, JSonStorage.serializeToJsonByteArray(rev), true);
        return rev;
    }

    /**
     * @return true if the client has reached HEAD
     *
     */
    @Deprecated
    public boolean isAtHead() {
        // Needs the update field; no package counts as a caller error.
        final Pkg pkg = this.getUpdate();
        if (pkg == null) {
            throw new IllegalStateException("Call runUpdateCheck() first");
        }
        final int currentRevision = this.getCurrentRevision().getId();
        switch (pkg.getResponseStatus()) {
        case EMPTY:
            return true;
        case ERROR:
            final ErrorResponseInterface errorResponse = pkg.getInterface(ErrorResponseInterface.class);
            switch (errorResponse.getErrorCode()) {
            case OUTDATED_REVISION:
                return false;
            case LOCKED:
                // A locked server still counts as at head when the local revision is at least the
                // locked target.
                return currentRevision >= errorResponse.getDestRevision();
            case PACKAGE_FAILED:
                return false;
            default:
                return false;

            }
        case URL:
        case FILE:
            // Package available must mean, that client is not at HEAD
            return false;
        case WAIT:
            return false;
        case OK:
            return true;
        default:
            break;

        }
        return false;
    }

    public boolean isChangeLogEnabled() {
        return false;
    }

    protected boolean isFileListSupportEnabled() {
        return true;
    }

    /**
     * @return true if jar update entries should be logged
     */
    protected boolean isJarUpdateEntryLoggingEnabled(final AbsoluteFile local, final String relPath) {

        return false;
    }

    public boolean isReverting() {
        return this.reverting;
    }

    /**
     * Hook for copying jar entries. Does nothing by default.
     */
    protected void jarCopy(final AbstractBackupFileWriter backuplist, final AbsoluteFile local, final String relPath) throws FailedActionException, InterruptedException {

    }

    protected void onFileOrFolderRemoved(final File absoluteFile, final File backup, final String relPath) throws Exception {
    }

    protected void onFileWritten(final AbsoluteFile local, final File backup, final AbstractBackupFileWriter backuplist) throws Exception {
    }

    protected void onFolderCreated(final File absoluteFile, final String relPath) throws Exception {

    }

    /**
     * Sleeps the server's check interval, at least 1 s, so 250 becomes 1000.
     */
    protected void packageWait(final WaitResponseInterface waitResponse) throws InterruptedException {
        Thread.sleep(Math.max(1000L, waitResponse.getCheckInterval()));
    }

    /**
     * Reads the stream fully into a string; the wrapper keeps close from reaching the process
     * stream.
     */
    public String readInputStreamToString(final Process process, final InputStream fis) throws UnsupportedEncodingException, IOException, InterruptedException {
        return IO.readInputStreamToString(new FilterInputStream(fis) {

            @Override
            public void close() throws IOException {
                // do not close the fis
            }
        });
    }

    /**
     * Does not throw: a missing or unreadable file gives Revision.NO_REVISION.
     */
    public Revision readRevision() {
        final File revisionFile = this.getRevisionFile();
        try {
            if (revisionFile.isFile()) {
                return this.readRevision(revisionFile);
            }
            return Revision.NO_REVISION;
        } catch (final Throwable e) {
            this.getLogger().log(e);
            return Revision.NO_REVISION;
        }

    }

    /**
     * Accepts a bare integer with optional spaces, for example " 1234 ", or JSON; anything that
     * does not restore gives NO_REVISION.
     */
    public Revision readRevision(final File revisionFile) throws IOException, InterruptedException {
        final String string = (revisionFile != null && revisionFile.isFile()) ? this.getFileSystem().secureReadFileToString(revisionFile) : null;
        if (string != null && string.matches("^\\s*-?\\d+\\s*$")) {
            final int revision = Integer.parseInt(string.trim());
            return new Revision(revision);
        }
        final Revision ret = JSonStorage.restoreFromString(string, Revision.TYPE);
        if (ret != null) {
            return ret;
        }
        return Revision.NO_REVISION;

    }

    /**
     * Handles a .removed entry whose content is the signature of the removal. A server option is
     * verified and dropped through the manager; a file is verified, checked with isAllowedToDelete
     * and moved to a numbered kept name, with a journal entry so revert can put it back. A file
     * that is already missing is skipped without a signature check.
     */
    protected void removeFile(final AbstractBackupFileWriter backupFileWriter, final InputStream input, final String relPath) throws FailedActionException {
        try {
            final String signature = UpdateClient.readEntry(input);
            final String filePath = relPath.substring(0, relPath.length() - ".removed".length());
            if (filePath.endsWith(".serverOptions")) {
                new RemovedFile(signature).verify(this.getUpdate().getPackageResponse().getDestRevision(), filePath, this.publicKey);
                this.getServerOptionsManager().removeServerOption(filePath.substring(0, filePath.length() - ".serverOptions".length()));
            } else {
                final AbsoluteFile file = this.convertRelPath(filePath);
                this.getLogger().info("Remove Abs.File: " + file);
                // The case-sensitive test treats a file that exists only under another letter case
                // as missing.
                if (!CrossSystem.caseSensitiveFileExists(file)) {
                    // already deleted
                    this.getLogger().info("File does not exist: " + file);
                } else {
                    this.getLogger().info("Verify Signature");
                    new RemovedFile(signature).verify(this.getUpdate().getPackageResponse().getDestRevision(), filePath, this.publicKey);
                    if (!this.isAllowedToDelete(relPath, filePath)) {
                        this.getLogger().info("Skip Deletion:" + file);
                        return;
                    }
                    // Tries index 0, then 1 and so on before the DeleteFileOrFolderV2.UPD_REMOVED
                    // suffix until a name is free.
                    int i = 0;
                    AbsoluteFile test;
                    test = file.deriveWithPostFix("." + (i++) + DeleteFileOrFolderV2.UPD_REMOVED);
                    while (test.exists()) {
                        test = file.deriveWithPostFix("." + (i++) + DeleteFileOrFolderV2.UPD_REMOVED);
                    }
                    final AbsoluteFile backup = test;
                    this.getLogger().info("Backup: " + backup);
                    if (backupFileWriter != null) {
                        backupFileWriter.write(new DeleteFileOrFolderV2(backup.getRelative(), filePath));
                    }
                    this.removeFileBackupExisting(file, backup);
                    this.onFileOrFolderRemoved(file, backup, relPath);
                }

            }
        } catch (final Exception e) {
            throw FailedActionException.wrap(this, e);
        }

    }

    /**
     * The .%repoconfig path itself can never be removed by a package.
     */
    public boolean isAllowedToDelete(final String relPath, final String filePath) {

        if (".%repoconfig".equals(filePath)) {
            return false;
        }
        return true;
    }

    protected void removeFileBackupExisting(final File file, final File removed) throws InterruptedException, ExtIOException {
        this.getLogger().info("Rename file to " + removed);
        this.getFileSystem().moveFile(file, removed, false);
    }

    /**
     * Replays the last install's journal and undoes each action in the order read. Single failures
     * are logged and noted so the rest still runs; afterwards the journal is deleted in any case
     * and one RevertException reports the errors. Without a non-empty journal nothing happens.
     */
    private void revert() throws RevertException, InterruptedException {
        final File backupFile = this.getBackupFile();
        if (!backupFile.isFile() || backupFile.length() == 0) {
            return;
        }
        this.reverting = true;
        this.moduleProgress.setStepID(Module.REVERT);
        BackupFileReader reader = null;
        boolean errors = false;
        try {
            reader = new BackupFileReader(this, backupFile);
            InstallerAction entry;
            while ((entry = reader.read()) != null) {
                entry.setLogger(this.getLogger());
                this.checkInterruption();
                RevertException revertException = null;
                try {
                    this.onPreRevertEntry(entry);
                    entry.revert(this);
                } catch (final RevertException e) {
                    revertException = e;
                    this.getLogger().exception("Could not revert:" + entry, e);
                    errors = true;
                } finally {
                    // The post hook sees each entry's outcome, whether or not its revert failed.
                    this.onPostRevertEntry(entry, revertException);
                }
                this.moduleProgress.setStepValue(reader.getProgress());
            }
        } catch (final InterruptedException e) {
            throw e;
        } catch (Throwable e) {
            throw new RevertException(e);
        } finally {
            this.reverting = false;
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable e) {
            }
            try {
                this.getFileSystem().deleteFileIfExists(backupFile);
            } catch (ExtIOException e) {
                LogAndIgnoreException.logTo(e, this.getLogger());
            }
        }
        if (errors) {
            throw new RevertException("Reverting errors occured.check Log");
        }
    }

    protected void onPostRevertEntry(InstallerAction entry, RevertException revertException) throws RevertException {
    }

    protected void onPreRevertEntry(InstallerAction entry) throws RevertException {
    }

    /**
     * Best-effort undo after a failed install: reverts the journal and the file list and stamps
     * the revert time. Its own errors are only logged, so the exception that caused the revert
     * stays the one the caller sees.
     */
    protected void revertOnException(final Throwable throwable) {
        try {
            try {
                this.getLogger().info("Revert Update");
                this.revert();
                final FileList fileList = this.filelist;
                if (fileList != null) {
                    fileList.revert();
                }
            } finally {
                final InstallationResult installPackageResult = this.getInstallPackageResult();
                if (installPackageResult != null) {
                    installPackageResult.reachedRevertedOnExceptionTime();
                }
            }
        } catch (final Throwable ignore) {
            this.getLogger().log(ignore);
        }

    }

    /**
     * @param update
     * @throws TransportException
     */
    private void runChangelogDownload(final Pkg update) throws TransportException {
        // Fills in the changelog text only when the answer has URLs but no text yet.
        if (update == null) {
            return;
        }
        final ChangeLogResponseInterface changeLogResponse = update.getInterface(ChangeLogResponseInterface.class);
        if ((changeLogResponse != null) && (changeLogResponse.getChangeLogText() == null) && (changeLogResponse.getChangeLogUrls() != null && changeLogResponse.getChangeLogUrls().size() > 0)) {
            final String txt = this.downloadChangelog(changeLogResponse.getChangeLogHash(), changeLogResponse.getChangeLogSize(), changeLogResponse.getChangeLogUrls());
            changeLogResponse.setChangeLogText(txt);
        }
    }

    /**
     * Collects uninstall rules from the setup and from .%repoconfig/uninstall.json; a repo config
     * written for another application identifier is dropped and tracked as an exception.
     */
    public UninstallResult runUninstallation(UninstallOptions options, UninstallStatusInterface status) throws InterruptedException, InstallException {

        UninstallRuleSet uninstallRulesFromSetup = this.getSetup().getUninstall();
        UninstallInfo uninstallFromRepoConfig = null;
        try {
            File file = this.convertRelPath(".%repoconfig/uninstall.json");
            if (file.isFile()) {
                String json = this.getFileSystem().secureReadFileToString(file);
                uninstallFromRepoConfig = JSonStorage.restoreFromString(json, UninstallInfo.TYPE);
            }
        } catch (IOException e1) {
            this.trackException(e1);
        }
        if (uninstallFromRepoConfig != null && (!StringUtils.equals(uninstallFromRepoConfig.getRepo(), this.getSetup().getApplicationIdentifier()))) {
            this.trackException(new Exception("Rep Mismatch: " + uninstallFromRepoConfig.getRepo() + "!=" + this.getSetup().getApplicationIdentifier()));
            uninstallFromRepoConfig = null;
        }
        return this.runUninstallation(options, uninstallRulesFromSetup, uninstallFromRepoConfig);
    }

    protected UninstallResult runUninstallation(UninstallOptions options, UninstallRuleSet uninstallRulesFromSetup, UninstallInfo uninstallFromRepoConfig) throws InterruptedException {

        // Two progress phases: the configured commands, weighted 0.3 when there are any, then the
        // deletions. Errors are collected in the result, so the uninstall keeps going.
        this.moduleProgress.setStepID(Module.UNINSTALL_EXECUTE);
        final UninstallResult ret = new UninstallResult();

        this.moduleProgress.reset();
        List<UninstallInfo.ExecuteRule> execute = uninstallFromRepoConfig == null ? null : uninstallFromRepoConfig.getExecute();
        this.moduleProgress.setStepVolume((execute != null && execute.size() > 0) ? (0.3) : (0.0));
        this.moduleProgress.setIndeterminated(true);

        {
            // Delete Tmp directory
            File tmp = new File(this.getPathBuilder().getTmpFolder(this), setup.getNamespace());
            // Files in the temp folder are deleted with their parents where possible.
            if (tmp.exists()) {
                Files.internalWalkThroughStructureReverse(new Files.Handler<InterruptedException>() {

                    @Override
                    public void intro(final File f) throws RuntimeException {
                    }

                    @Override
                    public void onFile(final File f) throws InterruptedException {

                        ret.add(UpdateClient.this.deleteFileAndParentFolderIfEmpty(f));
                    }

                    @Override
                    public void outro(final File f) throws RuntimeException {
                    }
                }, tmp);
            }
        }
        if (options.isExtensions()) {
            // Delete Optional .json .hashes.json
            String extensions = this.getPathBuilder().getOptionalConfigPath(this);
            // Matches the optional config name followed by optional dotted parts and .json,
            // ignoring case, for example <name>.json or <name>.hashes.json.
            final Pattern startPattern = Pattern.compile("^" + Pattern.quote(new File(extensions).getName()) + "(\\..+)?\\.json$", Pattern.CASE_INSENSITIVE);

            final File[] deletFiles = Application.getResource(extensions).getParentFile().listFiles(new FilenameFilter() {

                @Override
                public boolean accept(final File dir, final String name) {
                    return startPattern.matcher(name).matches();
                }

            });
            if (deletFiles != null) {
                for (final File f : deletFiles) {
                    ret.add(this.deleteFileAndParentFolderIfEmpty(f));
                }
            }

        }
        if (execute != null) {
            int count = 0;
            for (final UninstallInfo.ExecuteRule er : execute) {

                // Only rules for the current OS family run; arguments starting with .% are
                // rewritten in place to absolute paths.
                if (CrossSystem.getOSFamily() == er.getOs()) {
                    try {
                        for (int i = 0; i < er.getCmd().length; i++) {
                            final String cm = er.getCmd()[i];
                            if (cm.startsWith(".%")) {
                                try {
                                    er.getCmd()[i] = this.convertRelPath(cm).getAbsolutePath();
                                } catch (Throwable e) {
                                    ret.addException(e);
                                    this.getLogger().log(e);
                                }
                            }
                        }

                        this.getLogger().info("Execute " + Arrays.toString(er.getCmd()));

                        final ProcessBuilder pb = ProcessBuilderFactory.create(er.getCmd());
                        if (er.getDir() != null) {
                            final String dir = this.getPathBuilder().fromRelPath(this, er.getDir()).getAbsolutePath();
                            this.getLogger().info("Run in " + dir);
                            pb.directory(new File(dir));
                        }

                        final ProcessOutput results = ProcessBuilderFactory.runCommand(pb);

                        this.getLogger().info("StdOut " + results.getStdOutString());
                        this.getLogger().info("ErrOut " + results.getErrOutString());
                    } catch (Throwable e) {
                        ret.addException(e);
                        this.getLogger().log(e);
                    }

                }

                // Every rule advances the progress, skipped ones included.
                this.moduleProgress.setStepValue(count++, execute.size());
            }

        }

        // Setup execute rules go through execute, which throws here, so they only add an exception
        // to the result unless a subclass implements them.
        if (uninstallRulesFromSetup != null && uninstallRulesFromSetup.getExecute() != null) {
            HashMap<String, Object> matcher = new HashMap<String, Object>();
            matcher.put("client", this);
            try {
                execute(uninstallRulesFromSetup.getExecute(), matcher);
            } catch (ExecuteException e) {
                ret.addException(e);
            }
        }

        this.moduleProgress.fillStep();
        this.moduleProgress.setStepID(Module.UNINSTALL);
        this.moduleProgress.setStepVolume(1.0);

        // The revision file goes first, then the repo config rules and the setup rules.
        if (options.isRules()) {
            // Revision File
            ret.add(deleteFileAndParentFolderIfEmpty(this.getPathBuilder().getRevisionFile(this)));

            if (uninstallFromRepoConfig != null) {
                for (UninstallResult ur : this.applyUninstallRules(uninstallFromRepoConfig.getRules())) {
                    ret.add(ur);
                }
            }
            if (uninstallRulesFromSetup != null && uninstallRulesFromSetup.getRules() != null) {
                for (UninstallResult ur : this.applyUninstallRules(uninstallRulesFromSetup.getRules())) {
                    ret.add(ur);
                }
            }
        }
        // Meta removes the client's own bookkeeping files and the repo storage folder.
        if (options.isMeta()) {

            // Failed Cleanups
            ret.add(deleteFileAndParentFolderIfEmpty(this.getPathBuilder().getFailedCleanupsFile(this)));
            // File List
            ret.add(deleteFileAndParentFolderIfEmpty(this.getPathBuilder().getFilelist(this)));

            // Delete ServerOptions
            ret.add(deleteFileAndParentFolderIfEmpty(this.getPathBuilder().getServerOptionsFilePath(this)));

            // Delete repo storage
            Files.internalWalkThroughStructureReverse(new Files.Handler<InterruptedException>() {

                @Override
                public void intro(final File f) throws RuntimeException {

                }

                @Override
                public void onFile(final File f) throws InterruptedException {

                    ret.add(UpdateClient.this.deleteFileAndParentFolderIfEmpty(f));
                }

                @Override
                public void outro(final File f) throws RuntimeException {
                }
            }, this.getPathBuilder().getRepoStorageResource(this, ""));

        }
        this.moduleProgress.fillStep();

        return ret;

    }

    /**
     * Throws here; subclasses that support execute rules override it.
     */
    protected Map<String, Object> execute(Execute execute, Map<String, Object> matchConditionsAgainst) throws InterruptedException, ExecuteException {

        throw new ExecuteException(this, "Execute not implemented");
    }

    /**
     * Deletes the file, then tries its parent once. Only a failure on the file itself is recorded
     * with a reason; a parent that cannot be deleted is left as it is. Each deleted item adds one
     * to the count.
     */
    protected UninstallResult deleteFileAndParentFolderIfEmpty(File file) throws InterruptedException {
        UninstallResult ret = new UninstallResult();
        for (int i = 0; i < 2; i++) {
            if (!file.exists()) {
                return ret;
            }
            try {
                this.getFileSystem().deleteFileIfExists(file);
                ret.incDeleted(1);
            } catch (ExtIOException e) {
                if (i == 0) {
                    String reason = this.deleteExceptionToReasonText(file, e);
                    ret.addFailed(reason, file);
                }
                return ret;
            }
            file = file.getParentFile();

        }
        return ret;
    }

    /**
     * Merges the rules per directory into one include and one exclude list, dropping patterns
     * whose text is already present, then processes the directories in first-seen order. Sibling
     * folders named <dir>.<digits>.updRemoved, left by package removals, get the same rules.
     */
    protected List<UninstallResult> applyUninstallRules(List<UninstallRule> uninstallRules) throws InterruptedException {
        List<UninstallResult> results = new ArrayList<UninstallResult>();
        if (uninstallRules != null) {
            // Delete configured Directories
            // maybe multiple rules defined for the same entry. try to make
            // them one rule
            final List<String> directories = new ArrayList<String>();
            final HashMap<String, List<Matcher>> includes = new HashMap<String, List<Matcher>>();
            final HashMap<String, List<Matcher>> excludes = new HashMap<String, List<Matcher>>();
            for (final UninstallRule uninstallRule : uninstallRules) {
                String directory = uninstallRule.getDir();
                if (directory == null) {
                    continue;
                }
                getLogger().info("Parse Rule|Directory:" + directory + "\r\n" + JSonStorage.serializeToJson(uninstallRule));

                if (!directories.contains(directory)) {
                    directories.add(directory);

                }
                String[] includePatterns = uninstallRule.getInclude();
                if (includePatterns != null) {
                    List<Matcher> list = includes.get(directory);
                    if (list == null) {
                        list = new ArrayList<Matcher>();
                    }
                    for (String includePattern : includePatterns) {
                        if (StringUtils.isNotEmpty(includePattern)) {
                            boolean added = false;
                            for (Matcher match : list) {
                                if (match.pattern().pattern().equals(includePattern)) {
                                    // already there, ignore
                                    added = true;
                                    break;
                                }
                            }
                            if (!added) {
                                // One Matcher is kept per pattern and reset for each path, so
                                // these lists belong to a single walk at a time.
                                list.add(Pattern.compile(includePattern).matcher(""));

                            }
                        }
                    }
                    if (list.size() > 0) {
                        includes.put(directory, list);
                    }
                }
                String[] excludePatterns = uninstallRule.getExclude();
                if (excludePatterns != null) {
                    List<Matcher> list = excludes.get(directory);
                    if (list == null) {
                        list = new ArrayList<Matcher>();
                    }
                    for (String excludePattern : excludePatterns) {
                        if (StringUtils.isNotEmpty(excludePattern)) {
                            boolean added = false;
                            for (Matcher match : list) {
                                if (match.pattern().pattern().equals(excludePattern)) {
                                    // already there, ignore
                                    added = true;
                                    break;
                                }
                            }
                            if (!added) {
                                list.add(Pattern.compile(excludePattern).matcher(""));

                            }
                        }
                    }
                    if (list.size() > 0) {
                        excludes.put(directory, list);
                    }
                }

            }
            int extra = 0;
            for (int index = 0; index < directories.size(); index++) {
                String directory = directories.get(index);

                AbsoluteFile base = this.convertRelPath(directory);
                results.add(processUninstallRules(base, includes.get(directory), excludes.get(directory)));

                // delete updateRemoved
                if (base.getParentFile().exists()) {
                    // For lib this matches folders like lib.0.updRemoved or lib.12.UPDREMOVED;
                    // (?i) makes the suffix case-insensitive.
                    final Pattern parent = Pattern.compile(Pattern.quote(base.getName()) + "(?i)\\.\\d+\\.updRemoved$");

                    final AbsoluteFile[] list = base.getParentFile().listFiles(new FilenameFilter() {

                        @Override
                        public boolean accept(final File dir, final String name) {
                            if (new File(dir, name).isDirectory()) {
                                return parent.matcher(name).matches();

                            }
                            return false;
                        }
                    });
                    for (AbsoluteFile updRemoved : list) {
                        extra++;
                        results.add(processUninstallRules(updRemoved, includes.get(directory), excludes.get(directory)));
                        // The total grows with each extra folder, for example the second directory
                        // of 3 with 2 extras shows 3 of 5.
                        this.moduleProgress.setStepValue(index + extra, directories.size() + extra);
                    }
                }

            }
        }
        return results;
    }

    /**
     * Result of an uninstall step: counts of deleted, ignored (excluded) and blocked entries,
     * failed paths grouped by reason text, and collected exceptions.
     */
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
         * Failed paths are merged under the same reason keys and the counters are summed.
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
         * Creates the map and the set for a reason on first use.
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
         * Total number of failed files over all reasons.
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

        /**
         * Each failed file once, whatever the reasons it appears under.
         */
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

        // Deletes entries below base whose relative path matches an include pattern and no exclude
        // pattern; excluded entries protect the folders that hold them. Work is done only when
        // base exists and includes is not empty, otherwise the result is empty.
        final HashMap<String, HashSet<File>> failedToRemove = new HashMap<String, HashSet<File>>();
        final AtomicLong deleted = new AtomicLong(0);
        final AtomicLong ignored = new AtomicLong(0);
        final AtomicLong blocked = new AtomicLong(0);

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

                    // Relative path from base, using the relative paths of AbsoluteFile where
                    // available, with slashes and without kept-copy suffixes; folders end in a
                    // slash. For example lib/a.jar.updRevertBackup2 becomes lib/a.jar and the
                    // folder x.3.updRemoved becomes x.3.updRemoved stripped to x/.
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

                        // The handler cannot throw checked exceptions, so an interrupt is wrapped
                        // in a RuntimeException and unwrapped by the outer catch.
                        if (Thread.interrupted()) {
                            throw new RuntimeException(new InterruptedException());
                        }
                        final String matcherRelPath = getRelativePath(base, f);

                        if (isBlocked(matcherRelPath)) {
                            blocked.incrementAndGet();
                            return;
                        }
                        if (excludes != null) {
                            for (final Matcher matcher : excludes) {
                                // An excluded file blocks its folder path and an excluded folder
                                // blocks itself, for example excluding cfg/a.ini blocks cfg/.
                                if (matcher.reset(matcherRelPath).matches()) {
                                    ignored.incrementAndGet();
                                    if (matcherRelPath.endsWith("/")) {
                                        blockedPaths.add(matcherRelPath);
                                    } else {
                                        blockedPaths.add(matcherRelPath.substring(0, matcherRelPath.lastIndexOf("/") + 1));
                                    }
                                    return;
                                }
                            }
                        }
                        // The first matching include decides; later patterns are not tried for
                        // this entry.
                        for (final Matcher matcher : includes) {

                            if (matcher.reset(matcherRelPath).matches()) {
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
                                        // A folder that failed to delete is tried once more after
                                        // a second, as its content may still be going away.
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
                                        onPostUninstallEntry(matcherRelPath, f, result);
                                    }
                                } catch (final InstallException e) {
                                    getLogger().log(e);
                                }
                                // Failures are grouped by the reason from the first attempt.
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

                    // A folder is blocked when a blocked path begins with its path, so folders
                    // holding excluded entries survive. The path / is blocked as soon as anything
                    // was excluded.
                    private final boolean isBlocked(String relPath) {

                        if (relPath.endsWith("/")) {
                            for (final String blockedPath : blockedPaths) {
                                if (blockedPath.startsWith(relPath)) {

                                    return true;
                                }
                            }
                        }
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

                    // An interrupt that was wrapped inside the walk surfaces again as
                    // InterruptedException.
                    throw (InterruptedException) e.getCause();
                } else {
                    throw e;
                }
            }
        }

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
        // Acts on the stored update: EMPTY writes the revision and returns null; URL downloads
        // after checking the target is newer; FILE copies a local package when support is on. Any
        // other status is illegal at this point.
        moduleProgress.setStepVolume(0.15d);
        switch (getUpdate().getResponseStatus()) {
        case EMPTY:
            moduleProgress.setStepVolume(1.0d);
            moduleProgress.fillStep();
            onEmptyPackageResponse();

            return null;
        case URL:
            final Revision source = getCurrentRevision();

            final Revision dest = this.getUpdate().getDestRevision();
            // A target that is not newer than the installed revision is refused before any bytes
            // move.
            if (!dest._isNewerThan(source)) {
                throw new InstallException(UpdateClient.this, "The new Revision " + dest._getNameAndID() + " is not newer than local rev: " + source._getNameAndID());
            }
            // download the package
            moduleProgress.setStepVolume(0.35d);
            moduleProgress.setStepID(Module.DOWNLOAD);
            return download(downloadMirror);
        case FILE:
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
        // Copies the pkg.data entry of a local zip or split package into localFile while hashing
        // it, with the same checks as download: a complete matching file is kept, anything else is
        // deleted and copied again. The copy must match the package size and SHA-256.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        if (localFile == null) {
            throw new IllegalArgumentException("localFile is null");
        }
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

                // An existing file of full size is hashed; in the IDE debug mode this check is
                // skipped, so the file is copied again.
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
            // A file that reaches this point is not usable and is deleted before copying from
            // scratch.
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
                            // Only the first pkg.data file entry is copied; the loop ends after
                            // it.
                            if ("pkg.data".equals(entry.getName()) && !entry.isDirectory()) {

                                final OutputStream os = getFileSystem().openFileOutputStream(localFile, false);
                                try {
                                    sha256Digest = MessageDigest.getInstance("SHA-256");
                                    final DigestOutputStream dos = new DigestOutputStream(os, sha256Digest);
                                    final byte[] buf = new byte[1024 * 512];
                                    int read = 0;
                                    final AverageSpeedMeter speedMeterInNS = new AverageSpeedMeter(20000, SpeedMeterInterface.Resolution.NANO_SECONDS);
                                    long written = 0;
                                    final InputStream buff = new BufferedInputStream(zipInputStream, buf.length);
                                    long before = Time.getNanoSeconds();
                                    // Progress, speed and ETA follow the same rules as in
                                    // download.
                                    while ((read = buff.read(buf)) != -1) {
                                        if (read > 0) {
                                            dos.write(buf, 0, read);
                                            final long now = Time.getNanoSeconds();
                                            speedMeterInNS.putBytes(read, now - before);
                                            before = now;

                                            written += read;
                                            UpdateClient.this.moduleProgress.setStepValue(written, response.getSize());
                                            final long bytesPerSecond = speedMeterInNS.getValue(SpeedMeterInterface.Resolution.SECONDS);

                                            if (bytesPerSecond > 0) {
                                                this.downloadProgress.setDownloadSpeedBps(bytesPerSecond);
                                                this.downloadProgress.setEta((response.getSize() - written) / bytesPerSecond);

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
                        // An interrupted read inside the zip stream is turned into
                        // InterruptedException.
                        if (Exceptions.containsInstanceOf(e1, InterruptedIOException.class)) {
                            throw (InterruptedException) new InterruptedException().initCause(e1);
                        } else {
                            throw e1;
                        }
                    }
                } finally {
                    is.close();
                }

                // No digest means the archive had no pkg.data file entry.
                if (sha256Digest == null) {
                    throw new FileNotFoundExtIOException(null, new FileNotFoundException("pkg.data missing"), new File(localFileLocation));
                }
                // A wrong size deletes the copy and fails; a right size still needs a matching
                // hash.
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
                this.downloadProgress.setDownloadEnd(Time.systemIndependentCurrentJVMTimeMillis());
                this.downloadProgress.setSizeAfter(localFile.length());
            }

        } catch (InterruptedException e) {
            getLogger().info("Copy interrupted; keep local file " + localFile + " (FileSize: " + localFile.length() + "|PackageSize:" + response.getSize() + ")");
            throw e;
        }
    }

    /**
     * .zip and .cop files are read directly; any other name is read as a split package whose parts
     * open through the file access handler.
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
            throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
        }
    }

    @Deprecated
    public File runPackageExtraction(final File file) throws InterruptedException, InstallException {
        try {
            moduleProgress.setStepID(Module.EXTRACTION);
            moduleProgress.setStepVolume(0.3);
            checkInterruption();
            final PackageResponseInterface pkg = getUpdate().getInterface(PackageResponseInterface.class);
            final long contentSize = pkg.getContentSize();
            // Free space is checked against the content size before anything is written.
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
                    final byte[] decryptionKey = createKey();
                    final IvParameterSpec ivSpec = new IvParameterSpec(Arrays.copyOfRange(decryptionKey, 0, 16));
                    final SecretKeySpec skeySpec = new SecretKeySpec(Arrays.copyOfRange(decryptionKey, 16, 32), "AES");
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
                            // Progress is capped at the content size.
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

    protected InstallationResult getOrSetInstallPackageResult() {
        InstallationResult ret = getInstallPackageResult();
        if (ret != null) {
            return ret;
        }
        ret = new InstallationResult();
        setInstallPackageResult(ret);
        return ret;
    }

    /**
     * Full install sequence: undo a journal left by a broken earlier run, install the package,
     * install extensions, run client options sorted by path, save extension and server option
     * state, and clean up kept copies. Each stage stamps its time in the InstallationResult.
     * Interrupts, runtime errors and InstallException run revertOnException before being rethrown;
     * cleanup errors are only logged.
     */
    public void runPackageInstallation(final File file, final boolean awfFormat) throws InterruptedException, InstallException {
        getLogger().info("run Package Installation " + file + " is awf: " + awfFormat);
        final InstallationResult installationResult = getOrSetInstallPackageResult();
        try {
            installationResult.reachedStartTime();
            checkInterruption();
            getModuleProgress().setStepID(Module.PREPARE_INSTALL);
            getModuleProgress().setStepVolume(0.2);
            try {
                // Errors while reverting an old journal are logged and the install goes on.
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
                // Client options run in path order, not in archive order.
                final ArrayList<ClientOptionsTask> lst = new ArrayList<ClientOptionsTask>(clientOptionsTasks.values());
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
                // Cleanup comes last, after all state is saved, because it deletes the journal
                // that revert depends on.
                cleanup();
            } catch (final CleanupException e) {
                getLogger().log(e);
            }
            installationResult.reachedInstalledClientOptionsTime();
            getModuleProgress().fillStep();
            installationResult.reachedStopTime();
        } catch (final InterruptedException e) {
            getLogger().log(e);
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

    /**
     * Asks one given server for a package and stores it. currentUpdateServer is switched only for
     * this call and restored in finally, so a caller that wants to keep the server has to set it
     * again.
     */
    public void runUpdateCheck(final String updateServer) throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, InstallException {
        final String before = getUpdateServer();
        try {
            currentUpdateServer = updateServer;
            setUpdate(downloadPackage());
        } finally {
            this.currentUpdateServer = before;
        }
    }

    /**
     * MD5 of the public key string; writeLocalPackage compares it with the package's key hash.
     */
    public String getKeyHash() {
        final String publicSignatureKey = getSetup().getPublicSignatureKey();
        return publicSignatureKey != null ? Hash.getMD5(publicSignatureKey) : null;
    }

    public String getAppID() {
        return getSetup().getApplicationIdentifier();
    }

    protected File getLocalPackageMetaFile() {
        return getPathBuilder().getRepoStorageResource(this, "pkg.local.json");
    }

    /**
     * Registers a local package file for later update checks after checking support, client
     * version, FILE status, application id and key hash. The tag gets a hash of the content plus a
     * unique id, so two registrations never share a tag.
     */
    public void writeLocalPackage(final File localPackageFile, final LocalPackageJsonResponse pkg) throws InstallException, ExtIOException {
        if (!isLocalPackageSupportEnabled()) {
            throw new InstallException(this, "Unsupported feature!");
        }
        // CLIENT_VERSION is the highest required client version this client accepts; loadLocalPackage
        // uses the same limit.
        if (pkg.getRequiredClientVersion() > CLIENT_VERSION) {
            throw new InstallException(this, "Unsupported client version:" + CLIENT_VERSION + "<" + pkg.getRequiredClientVersion());
        }
        if (!ResponseStatus.FILE.equals(pkg.getStatus())) {
            throw new InstallException(this, "Invalid status:" + pkg.getStatus());
        }
        if (!StringUtils.equalsIgnoreCase(getAppID(), pkg.getAppID())) {
            throw new InstallException(this, "AppID missmatch?:" + getAppID() + "!=" + pkg.getAppID());
        }
        if (!StringUtils.equalsIgnoreCase(getKeyHash(), pkg.getPubKeyHash())) {
            throw new InstallException(this, "PubKeyHash missmatch?:" + getKeyHash() + "!=" + pkg.getPubKeyHash());
        }
        if (localPackageFile == null || !localPackageFile.isFile()) {
            throw new InstallException(this, "Missing file:" + (localPackageFile == null ? null : localPackageFile.getAbsoluteFile()));
        }
        pkg.setLocalFileLocation(localPackageFile.getAbsolutePath());
        pkg.setTag(Hash.getMD5(JSonStorage.toString(pkg)) + "_" + UniqueAlltimeID.create());
        getFileSystem().secureWrite(getLocalPackageMetaFile(), JSonStorage.serializeToJsonByteArray(pkg), true);
    }

    /**
     * Returns the registered local package if it still fits this install; outdated, installed,
     * malformed or too new registrations are deleted. Any error is logged and gives null, so the
     * server is asked instead.
     */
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
                if (pkg.getLocalPackageResponse() == null || !pkg.getDestRevision()._isNewerThan(currentRevision)) {
                    // The same tag as the current revision means this package is the one already
                    // installed.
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
                if (localePackageResponse.getRequiredClientVersion() <= CLIENT_VERSION) {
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

    /**
     * A valid local package registration comes before asking the server.
     */
    protected Pkg downloadPackage() throws TransportException, InterruptedException, ExtIOException, ServerLockedException, InstallException {
        final Pkg localPackage = loadLocalPackage();
        if (localPackage != null) {
            return localPackage;
        }
        final Pkg pkg = createPkgRequest();
        return this.<Pkg, Pkg> get(pkg);
    }

    /**
     * Tells before a download whether the package file on disk can be resumed for pkg: path,
     * source revision, a size no larger than recorded, the three extension sets, deduplication
     * mode and jar diff flag must all match. Target revision and hash are not compared here. null
     * means not resumable.
     */
    public DownloadPackageInfo readDownloadPackageInfo(final Pkg pkg) {
        final File packageFile = getPackageFile();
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

                if (packageFile.length() > info.getSize()) {
                    getLogger().info("don't resume:size missmatch!(" + info.getSize() + "|" + packageFile.length() + ")");
                    return null;
                }
                {
                    final Set<String> extensions = info.getExtensions();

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
                // The recorded mode is clamped to what this client supports before comparing.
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

    /**
     * The first attempt runs with proxy dialogs off for this thread; on any failure other than
     * install or interrupt, one more attempt runs with the dialogs allowed, and they are turned
     * off again afterwards. Then the changelog is fetched and the status is mapped to exceptions
     * or callbacks.
     */
    public void runUpdateCheck() throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, ProxySelectorException, InstallException {

        final HttpClientInterface client = getHttpClientInterface();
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
            try {
                runPackageRequestAndServerSelection();
            } finally {
                client.getProxySelector().setDialogAskAuthRequiredAllowedForCurrentThread(false);
                client.getProxySelector().setDialogAskNoConnectionAllowedForCurrentThread(false);
            }
        }
        final Pkg pkg = getUpdate();
        runChangelogDownload(pkg);
        // URL, FILE and WAIT return normally, leaving the next step to the caller.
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
        default:
            return;

        }

    }

    /**
     * Nothing to install, so the target revision is written as the current one.
     */
    protected void onEmptyPackageResponse() throws ExtIOException {

        internalWriteRevision();
    }

    /**
     * Keeps the stored changelog when the server sent none, and rewrites the revision file when
     * the name changed.
     */
    protected void onUp2DateResponse() throws ExtIOException {
        final Revision rev = getUpdate().getDestRevision();
        if (rev != null) {
            final Revision stored = readRevision();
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

    /**
     * Tries the current server first, then every other configured server in order; a server that
     * answers becomes the current one. The first error is kept and rethrown when none answers,
     * while proxy and interrupt causes end the search at once.
     */
    protected void runPackageRequestAndServerSelection() throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, UpdateServerOfflineException, ProxySelectorException, InstallException {

        Exception exception = null;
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
                // Set after the call because runUpdateCheck(String) restores the previous server
                // in its finally block.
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

    /**
     * Sends the job in its own batch and restores its response parameter as type.
     */
    public <T> T batchRequest(final JobRequest job, final TypeRef<T> type) throws InterruptedException, TransportException {
        batchRequest(createBatchRequest(job.withID()));
        return job.<T> _getResponse().<T> restoreParameter(type);
    }

    public void writeRevisionFile() throws ExtIOException {
        internalWriteRevision();

    }

    /**
     * Uninstall is offered only when the repo config ships an uninstall.json.
     */
    public boolean isUninstallSupported() {
        return convertRelPath(".%repoconfig/uninstall.json").exists();
    }

    public void onPreServerOptionInstall(final String rel, final CompiledServerOptions cso) throws InstallException {

    }

    public void onPostServerOptionInstall(final String rel, final CompiledServerOptions cso) throws InstallException {
    }

    /**
     * Short reason text for a failed delete: the cause's message, else the cause's class name,
     * else the exception's class name. The file's canonical path and a colon and spaces after it
     * are cut out, for example "/opt/app/x.so: Permission denied" becomes "Permission denied".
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
                reason = reason.replaceAll(Pattern.quote(f.getCanonicalPath()) + ":?\\s*", "");
            } catch (final IOException e1) {
                getLogger().log(e1);
            }
            reason = reason.trim();
        }
        return reason;
    }

    /**
     * The server's per-folder disk changes, or null when there are none.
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

    /**
     * Combine the additional diskspace required byte the package with the required diskspace consumed by the operations of the package manager
     */
    public Map<String, DiskSpaceChanges> computeChangesMap(final Pkg pkg, final CalculationOptions options) {
        // Estimates the peak disk need per folder. The server's map is deep-copied through JSON so
        // edits do not touch the package; without server entries, twice the content size is
        // required under the empty key. The options then raise that entry to the worst phase of
        // download, extraction and install.
        if (pkg != null) {
            final PackageResponseInterface packageResponse = pkg.getPackageResponse();
            final Map<String, DiskSpaceChanges> changes = getDiskSpaceChanges(pkg);
            Map<String, DiskSpaceChanges> ret;
            if (changes == null || changes.size() == 0) {
                ret = new HashMap<String, DiskSpaceChanges>();
            } else {
                ret = JSonStorage.restoreFromString(JSonStorage.serializeToJson(changes), new TypeRef<HashMap<String, DiskSpaceChanges>>() {
                });
            }
            // no space changes by package manger, the update just adds content
            if (ret.size() == 0 && packageResponse != null) {
                final long contentSize = packageResponse.getContentSize();
                if (contentSize > 0) {
                    // the disk space the update content needs.
                    // the amount of diskspace the updater itself requires needs to be set by the updater itself
                    ret.put("", new DiskSpaceChanges().addRequired(contentSize * 2));
                }
            }
            if (packageResponse != null) {
                if (options.isRemainingDownloadBytes()) {
                    // add required space by the package
                    DiskSpaceChanges rootChanges = ret.get("");
                    if (rootChanges == null) {
                        ret.put("", rootChanges = new DiskSpaceChanges());
                    }
                    /* depends on how much we want to make sure... we can increase the value a little to ensure that the hdd is not on it`s limits */
                    final File localFile = getPackageFile();
                    final long remainingBytesToDownload = packageResponse.getSize() - localFile.length();
                    // For example package 100 MB, content 300 MB, 40 MB on disk, compressed file
                    // kept: remaining 60, pre-extracting 60 + 300 = 360, installing 600 + 300 - 40
                    // + 100 = 960, so 960 MB are required.
                    if (options.isPreExtractionBytes()) {
                        // while preextraction is running both will be stored on the hdd = remaningdownload+contentsize
                        final long whilePreExtracting = remainingBytesToDownload + packageResponse.getContentSize();
                        // while installing, the required disk space of the content is consumed, but the compressed file wasn't deleted
                        // in case the caller already has a pkgmanager instance with consumed/released diskbytes, we take it intpo account
                        long whileInstalling = rootChanges.getRequired() + packageResponse.getContentSize() - localFile.length();
                        if (options.isDeleteCompressedFileAfterPreExtraction() == false) {
                            whileInstalling = whileInstalling + packageResponse.getSize();
                        }
                        // require whichever phase needs more space
                        rootChanges.setRequired(Math.max(whilePreExtracting, whileInstalling));
                    } else {
                        // preextraction is not active, just download first and than install. 2 steps after the download.
                        final long whileInstalling = rootChanges.getRequired() + remainingBytesToDownload;
                        rootChanges.setRequired(whileInstalling);
                    }
                } else {
                    // nothing left for download
                    /*
                     * there is no new package downloaded, we check just how much space is left. also it could be that we have nothing to preadd here..
                     */
                    if (options.isPreExtractionBytes()) {
                        // add a little required space to extract this update
                        DiskSpaceChanges rootChanges = ret.get("");
                        if (rootChanges == null) {
                            ret.put("", rootChanges = new DiskSpaceChanges());
                        }
                        final long whilePreExtracting = packageResponse.getContentSize();
                        // in case the caller already has a pkgmanager instance with consumed/released diskbytes, we take it intpo account
                        long whileInstalling = packageResponse.getContentSize() + rootChanges.getRequired() - packageResponse.getSize();
                        // .. and we still hold its content on the file system after the preextraction
                        if (options.isDeleteCompressedFileAfterPreExtraction() == false) {
                            whileInstalling = whileInstalling + packageResponse.getSize();
                        }
                        // require whichever phase needs more space
                        rootChanges.setRequired(Math.max(whilePreExtracting, whileInstalling));
                    }
                }
            }
            return ret;
        }
        return null;
    }

    /**
     * Deletes a file or a folder recursively. Failed deletions are retried once after a short wait.
     */

    public void deleteFileOrFolderRecursive(final File toDelete, final DeleteCallback callback, boolean exceptionOnError) throws ExtIOException, InterruptedException {
        // Deletes a file or a folder tree, waiting 5 s and trying once more after failures. With
        // exceptionOnError a second failure throws, for a single file the first error; without it
        // the failure is logged. The callback hears of every item deleted.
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
                        getLogger().log(new Exception("Swallow", e2));
                    }
                }
            }
        } else {
            try {
                final AtomicBoolean retryFlag = new AtomicBoolean(false);
                // The first pass only notes failures and carries on; only when something failed
                // does the whole tree get a second pass.
                Files.internalWalkThroughStructureReverse(new Files.AbstractHandler<IOException>() {
                    @Override
                    public final void onFile(final File file) throws IOException {
                        try {
                            fileSystem.deleteFileIfExists(file);
                            finalCallback.onDeleted(file);
                        } catch (InterruptedException e) {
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
                                finalCallback.onDeleted(file);
                            } catch (InterruptedException e) {
                                throw DefaultFileAccessHandler.wrapInterruptedException(e);
                            } catch (ExtIOException e) {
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
                throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
            }
        }
    }

    public UIDProviderInterface getUIDProvider() {
        return uidProvider;
    }

    /**
     * Falls back to a disabled provider when none was set.
     */
    public HIDProviderInterface getHIDProvider() {
        if (hidProvider == null) {
            hidProvider = new DisabledHIDProvider(this);
        }
        return hidProvider;
    }

    /**
     * Only logs here; subclasses can report the exception elsewhere.
     */
    public void trackException(Throwable e) {
        getLogger().log(e);
    }

    /**
     * 120 s per request, counting every retry and pause.
     */
    protected long getMaxRequestTimeout(Object request) {
        return 120 * 1000l;
    }

    /**
     * Posts a gzip-compressed JSON batch and returns the parsed answer, retrying like get. Session
     * init runs first, and TIME_SYNC must be the only job in its batch. A request may bring its
     * own HTTP client and a connection hook; ensureTimeSync uses the hook to time the exchange.
     */
    public BatchResponse batchRequest(UpdateClientBatchRequest br) throws InterruptedException, TransportException {
        for (JobRequest job : br.getJobs()) {
            // This job MUST be alone in one batchjob
            if (BatchJobType.TIME_SYNC.name().equals(job.getName()) && br.getJobs().size() > 1) {
                throw new WTFException("Ensure that the TIME_SYNC request only contains a single JOB!");
            }
        }

        ensureSessionInit();
        int wait = 0;
        long startedGlobal = Time.systemIndependentCurrentJVMTimeMillis();
        retry: while (true) {
            final AtomicReference<String> encoding = new AtomicReference<String>();
            final AtomicReference<Boolean> requestReachedUpdateServer = new AtomicReference<Boolean>();
            try {
                if (Time.systemIndependentCurrentJVMTimeMillis() > startedGlobal + getMaxRequestTimeout(br)) {
                    // Waited too long
                    throw new TransportException("Timeout calling:" + br);
                }
                if (wait > 0) {
                    Thread.sleep(wait);
                } else {
                    wait = 2000;
                }
                // The fill hook runs before each attempt, so retries send fresh data.
                fillBatchRequest(br);

                final URL url = getUrlBuilder().createUrl(new Batch(br));
                byte[] bytes;
                try {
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
                // A request that provides its own HTTP client uses it; otherwise the client's
                // shared one is used.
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
                    // A body without the batch prefix is an error and is not retried.
                    if (!BinaryUtils.matches(BatchResponse.PREFIX, responseBytes, 0, 0, BatchResponse.PREFIX.length)) {
                        throw new TransportException("No BatchResponse: " + new String(responseBytes));
                    }
                    ungipped = new ByteArrayInputStream(responseBytes, BatchResponse.PREFIX.length, responseBytes.length - BatchResponse.PREFIX.length);
                    logger.info("Batch Response (" + responseBytes.length + " bytes):\r\n" + new String(responseBytes));
                    BatchResponse batchResponse = JSonStorage.restoreFromInputStream(ungipped, BatchResponse.TYPE, null);
                    logger.info("Batch Response pretty(" + responseBytes.length + " bytes):\r\n" + JSonStorage.serializeToJson(batchResponse));
                    long afterRequest = Time.systemIndependentCurrentJVMTimeMillis();
                    if (batchResponse.getSrvTime() > 0) {
                        getServerTime().validateSync(batchResponse.getSrvTime(), afterRequest - beforeRequest);
                    }

                    // Job responses are routed to their requests before the control jobs below are
                    // looked at.
                    onBatchResponse(br, batchResponse);

                    for (JobResponse jobResp : batchResponse.getJobs()) {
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
                            throw new ServerLockedException(this, null);
                        }
                    }
                    return batchResponse;
                } catch (IOException e) {
                    throw new TransportException(e);
                }
            } catch (final InterruptedException newE) {
                // Interrupts and transport errors pass through unchanged; anything else is
                // wrapped.
                throw newE;
            } catch (TransportException e) {
                throw e;
            } catch (final Exception newE) {
                throw new TransportException(newE);
            }
        }
    }

    /**
     * Runs time sync and, once per client, a SESSION_INIT batch. That batch goes through
     * batchRequest, which calls back here; the flag makes the nested call return at once, while
     * other threads wait on the lock until the first call finishes. A 400 from the update server
     * counts as done.
     */
    public void ensureSessionInit() throws InterruptedException, TransportException {
        synchronized (sessionInitInProgress) {
            if (sessionInitInProgress.get()) {
                return;
            }
            sessionInitInProgress.set(true);
            UpdateClientBatchRequest br = null;
            try {
                ensureTimeSync();
                if (initDoneTime == null) {
                    JobRequest initJob = new JobRequest(BatchJobType.SESSION_INIT.name(), createSessionInitData());
                    br = createBatchRequest(initJob.withID());
                    batchRequest(br);
                    initJob._getResponse().restoreParameter(TypeRef.OBJECT);
                    initDoneTime = getServerTime().now();
                }
            } catch (TransportException e) {
                HTTPConnection unsupportedServer = isUnsupportedServer(br, e);
                if (unsupportedServer != null) {
                    getLogger().info("Session Init: Unsupported Server:" + unsupportedServer.getURL().getHost());
                    initDoneTime = getServerTime().now();
                } else {
                    throw e;
                }
            } finally {
                sessionInitInProgress.set(false);
            }
        }
    }

    /**
     * Tells the server the synced time, the OS and the JVM version.
     */
    protected SessionInitData createSessionInitData() {
        SessionInitData ret = new SessionInitData();

        ret.setSyncedDate(getServerTime().now());
        ret.setOperatingSystem(CrossSystem.OS.name());

        ret.setJvmVersion(Application.getJavaVersion());
        ret.setJvmVersionString(Application.getJVMVersion());
        return ret;

    }

    /**
     * Hands each job response to the request job with the same id; responses with an id of 0 or
     * below, or without a matching job, go to onBatchAPIResponse.
     */
    protected void onBatchResponse(BatchRequest request, BatchResponse response) throws ExtIOException, InterruptedException, InstallException {
        for (final JobResponse es : response.getJobs()) {
            if (es.getId() <= 0) {
                onBatchAPIResponse(request, es);
            } else {
                boolean found = false;
                for (JobRequest job : request.getJobs()) {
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

    /**
     * Passes server-confirmed hardware and user ids to their providers; other names are ignored
     * here.
     */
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

    /**
     * Builds a batch bound to this client and adds the given jobs in order.
     */
    public UpdateClientBatchRequest createBatchRequest(JobRequest... jobRequests) {
        final UpdateClientBatchRequest ret = new UpdateClientBatchRequest(this);
        if (jobRequests != null) {
            for (JobRequest job : jobRequests) {
                ret.add(job);
            }
        }
        return ret;
    }
}
