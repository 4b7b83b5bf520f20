package org.jalvirix.updatesys.client;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.extensions.ExtensionManagerInterface;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.iid.HIDProviderInterface;
import org.jalvirix.updatesys.client.iid.LegacyUIDprovider;
import org.jalvirix.updatesys.client.iid.UIDProviderInterface;
import org.jalvirix.updatesys.client.jardelta.JarMergeException;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.client.servertime.ServerTimeHandler;
import org.jalvirix.updatesys.service.ServiceExecuter;
import org.jalvirix.updatesys.service.ServiceExecutionExeption;
import org.jalvirix.updatesys.service.ServiceInstallation;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.exchange.ClientOptions;
import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.ProtocolVersions;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.updatesys.transport.exchange.UpdateOptions;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.track.TrafficLog;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.JVMVersion;
import org.jalvirix.utils.NonInterruptibleRunnableException;
import org.jalvirix.utils.NonInterruptibleRunnableSimple;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.encoding.URLEncode;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.os.CrossSystem;

public abstract class UpdateClient {
    /**
     * This is an enum ordinal, so reordering or inserting constants in ProtocolVersions changes
     * the version sent.
     */
    public static final int                       PROTOCOL_VERSION      = ProtocolVersions.PV_12.ordinal();

    public static final Charset                   UTF8                  = Charset.forName("UTF-8");

    public static final long                      CLIENT_VERSION        = 20210716001l;

    public static final String                    UPD_REVERT_BACKUP     = ".updRevertBackup";

    protected final HttpClientInterface           httpClient;

    private UrlFactoryInterface                   urlBuilder;

    private final UpdateClientSetupInterface      setup;

    private final PublicKey                       publicKey;

    private final ExtensionManagerInterface       extensionManager;

    protected final ServerOptionsManager          serverOptionsManager;

    protected LogInterface                        logger;

    private FileList                              filelist;

    protected Pkg                                 update;

    private final String[]                        updateServers;

    private final File                            backupFile;

    protected File                                workingDirectory;

    private byte[]                                buffer;

    private final File                            revisionFile;

    protected final File                          updateOptionsFile;

    protected ModuleProgress                      moduleProgress;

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

        protected String createUrlString(File file) {
            String ret = super.createUrlString(file);
            // The self-test flag of the client process is appended to every service URL, whatever
            // the base URL already contains.
            final boolean isSelfTest = client.isSelfTestProcess();

            ret = ret + "&selftest=" + URLEncode.encodeRFC2396(String.valueOf(isSelfTest));

            if ("rt" != null) {
                ret += "&runtype=" + URLEncode.encodeRFC2396(isSelfTest ? "ST" : "SO");
            }
            return ret;
        }

        @Override
        protected void parseResponseLine(String line) {
            // The base class handles the line first, and then the client hook sees it together
            // with the action that started the process.
            super.parseResponseLine(line);
            client.parseExternalProcessResponseLine(this, line, packageData);
        }

        @Override
        public void execute(final String cmd, final File logFile, String matches) throws ServiceExecutionExeption, IOException, InterruptedException {
            // Progress is marked indeterminate before the external command starts, since its
            // duration is not known here.
            client.getModuleProgress().setIndeterminated(true);
            super.execute(cmd, logFile, matches);

        }
    }

    public static class DownloadResultMap {
        private final Map<TrafficLog.STATUS, AtomicLong> map = new HashMap<TrafficLog.STATUS, AtomicLong>();

        public DownloadResultMap() {
        }

        /**
         * Statuses that were never counted read as 0.
         */
        public synchronized long get(TrafficLog.STATUS status) {
            final AtomicLong ret = map.get(status);
            return ret != null ? ret.get() : 0;
        }

        /**
         * A null status is ignored. The first put for a status creates its counter, so every
         * stored counter is at least 1.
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

    public static String readEntry(InputStream input) throws IOException {
        // The wrapper ignores close, so a close done while reading stops here. The caller's stream
        // stays open, for example to read further entries from it.
        return IO.readInputStreamToString(new FilterInputStream(input) {
            @Override
            public void close() throws IOException {
            }
        });

    }

    /**
     * This default ignores every line, so subclasses override it to react to output from the
     * external process.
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
        // Only jar-merge and deduplication failures can be retried; any other throwable returns
        // null at the end. The retry options are a copy of the current options, with this
        // failure's stack trace added to the retry causes.
        if (Exceptions.containsInstanceOf(e, JarMergeException.class, DeduplicationException.class)) {
            final InstallException installException = Exceptions.getInstanceof(e, InstallException.class);
            final UpdateClient updateClient;
            // The exception may have been raised by another client instance. Its options are used
            // as the base so the step-down continues from that instance's state.
            if (installException == null || installException.getUpdateClient() == null) {
                updateClient = this;
                getLogger().warning("retry for unknown update client instance!");
            } else if (installException.getUpdateClient() != this) {

                updateClient = installException.getUpdateClient();
                getLogger().warning("retry for different update client instance:" + installException.getUpdateClient() + "!=" + this);
            } else {
                updateClient = this;
            }
            final UpdateOptions updateOptions = updateClient.getUpdateOptions();
            final UpdateOptions retryUpdateOptions = new UpdateOptions(updateOptions);
            List<String> causes = retryUpdateOptions.getRetryCauses();
            if (causes == null) {
                causes = new ArrayList<String>();
                retryUpdateOptions.setRetryCauses(causes);
            }
            causes.add(Exceptions.getStackTrace(e));

            // A jar-merge failure is retried at most once with jar diff turned off. If jar diff is
            // already off, control falls to the deduplication branch, so the same throwable may
            // still be retried if it also contains a DeduplicationException.
            if (Exceptions.containsInstanceOf(e, JarMergeException.class) && (updateOptions == null || updateOptions.isJarDiffEnabled())) {
                retryUpdateOptions.setJarDiffEnabled(false);

                return retryUpdateOptions;
            } else if (Exceptions.containsInstanceOf(e, DeduplicationException.class)) {
                final DeduplicationException deduplicationException = Exceptions.getInstanceof(e, DeduplicationException.class);
                DeduplicationMode mode = deduplicationException.getMode();
                if (mode == null && updateOptions != null) {
                    mode = updateOptions.getDeduplicationMode();
                }
                if (mode == null) {
                    // If the request cannot be built, the error is only logged and the mode stays
                    // null. getSupportedDeduplicationMode then returns the maximum mode, so the
                    // step-down starts from the top.
                    try {
                        mode = updateClient.createPkgRequest().getDeduplicationMode();
                    } catch (IOException ignore) {
                        getLogger().log(ignore);
                    }
                }

                // Each retry steps deduplication down one level: INTER to INTRA, INTRA to NONE,
                // and NONE gives null. At most two deduplication retries can follow each other
                // before the caller gets null.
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
        // The options are loaded lazily and cached. Read or parse errors are only logged and fall
        // back to the defaults. The defaults are cached in memory but not written to the file
        // until setUpdateOptions is called.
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
                    // Callers rely on this method never returning null.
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
        // Clears both the cached value and the file. The next attempt starts from the file-less
        // defaults.
        setUpdateOptions(null);

    }

    /**
     * sets the updateOptions.
     *
     * @param updateOptions
     */
    public void setUpdateOptions(final UpdateOptions updateOptions) {
        // The field is set before the file is touched, so if the write fails (that error is only
        // logged) memory and disk can differ until the next set.
        this.updateOptions = updateOptions;

        getLogger().info(this + ":setUpdateOptions:" + JSonStorage.toString(updateOptions));

        // The caller blocks until the file has been written or deleted.
        new NonInterruptibleRunnableSimple() {

            @Override
            protected void execute() throws InterruptedException {
                try {

                    final File file = getUpdateOptionsFile();
                    // Null deletes the stored file, so the next getUpdateOptions falls back to the
                    // defaults.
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
        final FileAccessHandler fileSystem = getFileSystem();
        fileSystem.secureWrite(updateOptionsFile, JSonStorage.serializeToJsonByteArray(updateOptions), true);

    }

    /**
     * returns the updateOptions from file
     *
     * @return
     * @throws InterruptedException
     * @throws ExtIOException
     */
    protected UpdateOptions readUpdateOptions(File updateOptionsFile) throws InterruptedException, ExtIOException {
        // A null or missing file yields null, and the caller then uses the defaults.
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
        final UpdateOptions ret = new UpdateOptions();

        ret.setJarDiffEnabled(true);
        ret.setDeduplicationMode(getMaxSupportedDeduplicationMode());
        return ret;
    }

    private volatile DownloadProgress downloadProgress = new DownloadProgress();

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
         * Both totals accumulate across calls: length is the byte count and l the elapsed
         * milliseconds.
         */
        public void addHashedBytes(long length, long l) {
            hashedBytes += length;
            hashedMS += l;

        }

        public long getHashingDuration() {
            return hashedMS;
        }

        public long getHashingBps() {
            // Returns -1 when no hashing time has been recorded, which avoids a division by zero.
            // For example, 5,000,000 bytes in 2,000 ms gives 2,500,000 bytes per second. The
            // product overflows once more than about 9.2e15 bytes have been hashed.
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
         * Counts only bytes added during this download. For example, a file that grows from 1,000
         * to 5,000 bytes gives 4,000. The result is meaningful only after both sizes are set.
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

        /**
         * Meaningful only after both timestamps are set, and in whatever unit the caller used for
         * them.
         */
        public long getDownloadDuration() {
            return downloadEnd - downloadStart;
        }
    }

    private boolean                   reverting;

    private final PathBuilder         pathBuilder;
    private final File                failedCleanupsFile;

    private Map<String, ClientOptionsTask> clientOptionsTasks;

    private int forcedDestRevision = -1;

    private DownloadMirror lastUsedDownloadMirror;

    private String                      currentUpdateServer;

    private InstallationResult          installPackageResult;

    private ServiceInstallation         service                = null;

    protected UpdateOptions             updateOptions          = null;

    private FileAccessHandler           fileSystem;

    protected HIDProviderInterface      hidProvider;

    protected UIDProviderInterface      uidProvider;

    protected final ServerTimeHandler   serverTime;

    private final AtomicBoolean         sessionInitInProgress  = new AtomicBoolean(false);

    private SyncedTime                  initDoneTime;

    public ServerTimeHandler getServerTime() {
        return serverTime;
    }

    public static boolean PROCESS_IS_SELFTEST = false;

    public UpdateClient(final UpdateClientSetupInterface setup, final ImplBuilder builder) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        // The order matters. The logger comes first because later steps may log, and the path
        // builder and file system must exist before any path is derived or created. These init
        // methods are called from the constructor, so an override runs before the subclass's own
        // fields are initialized.
        logger = builder.createLogger(this);
        this.setup = setup;
        pathBuilder = initPathBuilder(builder);
        this.builder = builder;
        httpClient = initHTTPClient(builder);
        urlBuilder = initURLBuilder(builder);
        setFileSystem(initFileAccessHandler(builder));
        // Runs before the backup, revision, option and file-list paths are derived below, so those
        // paths see the adjusted setup.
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
        final String path = setup.getWorkingDirectory();
        // A relative path is resolved through Application.getResource. An empty or null path uses
        // the parent of the application's temp directory.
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
        if (isFileListSupportEnabled()) {
            filelist = new FileList(this, getPathBuilder().getFilelist(this), getLogger());
        }
        // Runs last, once every field it might read through this client has been set.
        serverOptionsManager.init();
    }

    protected ServerTimeHandler initServerTimeHandler() {
        final ServerTimeHandler ret = new ServerTimeHandler(this);
        return ret;
    }

    /**
     * Calculates the max supported deduplication mode. @see {@link DeduplicationMode}
     *
     * @return
     */
    protected DeduplicationMode getMaxSupportedDeduplicationMode() {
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
        // Null means "no preference" and yields the maximum mode this client supports.
        if (mode == null) {
            return getMaxSupportedDeduplicationMode();
        } else {
            return getMaxSupportedDeduplicationMode().get(mode);
        }

    }

    protected File getBackupFile() {
        return backupFile;
    }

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
        // The file system is used throughout construction and updates, so null is rejected right
        // away rather than failing later.
        if (fileSystem == null) {
            throw new NullPointerException();
        }
        this.fileSystem = fileSystem;
    }

    protected FileAccessHandler initFileAccessHandler(final ImplBuilder builder) {
        // The handler depends on both the running JVM and the OS. Older JVMs always get the
        // default handler, whatever the OS.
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

    public static class ClientOptionAction {
        final public ClientOptions           clientOption;

        final public File                    file;
        final public ClientOptionActionType  type;

        public ClientOptionAction(ClientOptions co, File file, ClientOptionActionType connectServiceElevation) {
            this.clientOption = co;
            this.file = file;
            this.type = connectServiceElevation;

        }

        public String getLabel() {
            // Falls back to the file name without its extension when the option has no name. In
            // that case file must be non-null.
            String label = clientOption.getName();
            if (StringUtils.isEmpty(label)) {
                label = Files.getFileNameWithoutExtension(file.getName());
            }
            return label;
        }

    }

}
