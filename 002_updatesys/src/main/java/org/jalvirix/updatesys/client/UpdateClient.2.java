package org.jalvirix.updatesys.client;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.extensions.ExtensionManager;
import org.jalvirix.updatesys.client.extensions.ExtensionManagerInterface;
import org.jalvirix.updatesys.client.install.AbstractBackupFileWriter;
import org.jalvirix.updatesys.client.install.BackupFileReader;
import org.jalvirix.updatesys.client.install.BackupFileWriterImpl;
import org.jalvirix.updatesys.client.install.CleanupException;
import org.jalvirix.updatesys.client.install.InstallerAction;
import org.jalvirix.updatesys.service.ServiceExecuter;
import org.jalvirix.updatesys.service.ServiceInstallation;
import org.jalvirix.updatesys.service.ServiceUtils;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.exchange.BooleanTristate;
import org.jalvirix.updatesys.transport.exchange.ClientOptions;
import org.jalvirix.updatesys.transport.exchange.ErrorCode;
import org.jalvirix.updatesys.transport.exchange.FailedAction;
import org.jalvirix.updatesys.transport.exchange.interfaces.ErrorResponseInterface;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.Time;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.os.NotSupportedException;
import org.jalvirix.utils.processes.ContinuesFileLineReader;
import org.jalvirix.utils.processes.LineHandler;
import org.jalvirix.utils.processes.ProcessBuilderFactory;
import org.jalvirix.utils.processes.command.AbstractLineHandler;
import org.jalvirix.utils.processes.command.Command;
import org.jalvirix.utils.zip.ZipIOReader;

public abstract class UpdateClient {

    private FileList                                                filelist;
    private final File                                              backupFile;
    protected ModuleProgress                                        moduleProgress;
    private final File                                              failedCleanupsFile;

    public static enum Module {
        CREATE_PACKAGE, CREATE_PACKAGE_BUILDING, CREATE_PACKAGE_WAITING, INSTALLING, PREPARE_INSTALL, DOWNLOAD, REVERT, CLEANUP, EXTRACTION, UNINSTALL_EXECUTE, UNINSTALL, CLIENT_OPTIONS;
    }

    private Map<String, ClientOptionsTask> clientOptionsTasks               = null;
    private ServiceInstallation                                    service                     = null;

    private FileAccessHandler                                fileSystem;

    /**
     * Static, so one setting applies to every client in the JVM.
     */
    public static boolean PROCESS_IS_SELFTEST = false;

    public static enum ClientOptionActionType {
        CONNECT_SERVICE_ELEVATION, EXECUTE;
    }

    public static class ClientOptionAction {
        public final ClientOptions          clientOption;
        public final File                   file;
        public final ClientOptionActionType type;

        public ClientOptionAction(ClientOptions co, File file, ClientOptionActionType type) {
            this.clientOption = co;
            this.file = file;
            this.type = type;
        }

        /**
         * Falls back to the file name without its extension when the option has no name.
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
            // A missing signature file is raised inside the try, so it is handled like a connect
            // failure and may still lead to the fallback.
            if (!new File(file.getAbsolutePath() + ".signature").exists()) {
                throw new ConnectException("No Signature");
            }

            getModuleProgress().addData(data);
            getModuleProgress().setStepVolume(0.2);

            Throwable lastException = null;
            getLogger().info("Try to execute " + file + " elevated.");
            // The installation that last succeeded is tried first; any failure falls through to
            // scanning all installations.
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
            java.util.List<ServiceInstallation> servicesPrimary = ServiceUtils.getInstallations();

            // allServices is a separate copy taken before the cached service is removed below, so
            // the cached installation still counts as known when looking for new ones.
            final ArrayList<ServiceInstallation> allServices = servicesPrimary == null ? new ArrayList<ServiceInstallation>() : new ArrayList<ServiceInstallation>(servicesPrimary);
            if (servicesPrimary != null) {

                if (service != null) {
                    // The cached installation was already tried above and is skipped in the scan.
                    servicesPrimary.remove(service);
                }

                for (final ServiceInstallation service1st : servicesPrimary) {
                    try {
                        try {
                            getLogger().info("Try Service " + service1st);
                            createServiceExecuter(service1st, data).execute(co.getName(), file, co.getExecutionSuccessRegex());
                            // Remember the working installation so the next call tries it first.
                            this.service = service1st;
                            return;
                        } catch (ConnectException e) {
                            lastException = e;
                            getLogger().log(e);
                        } catch (SocketException e) {
                            getLogger().log(e);
                            getLogger().warning("Socket Exception during Service package execution. Probably a Service selfupdate");
                            java.util.List<ServiceInstallation> servicesNew = null;
                            long started = Time.systemIndependentCurrentJVMTimeMillis();
                            // A SocketException is read as the service possibly replacing itself.
                            // This polls every 2 s for up to 5 minutes (5 * 60 * 1000 = 300000 ms)
                            // for an installation that was not in allServices.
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

                            if (servicesNew.size() == 0) {

                                getLogger().warning("No Service Installation left");
                                servicesNew = ServiceUtils.getInstallations();
                                // Rethrowing here lands in the outer catch, which records the
                                // error and moves on to the next primary installation.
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
            // Rethrow the last recorded failure; if no installation was tried at all, report the
            // service as missing.
            if (lastException != null) {
                throw lastException;
            }
            throw new ConnectServiceMissingException(this, data);

        } catch (Throwable e) {
            // Any failure, including a missing signature or no installation, goes to the fallback
            // when it is allowed. Only if the fallback also fails is the original error wrapped
            // and thrown.
            if (fallback && executeViaConnectServiceFallback(data, file)) {
                return;
            }
            throw ConnectServiceExecutionException.wrap(this, e, data);
        } finally {
            // Progress data is removed on every exit path, including success and fallback.
            getModuleProgress().removeData(data);
        }
    }

    /**
     * Overridable so a subclass can supply its own executer for each installation.
     */
    protected ServiceExecuter createServiceExecuter(ServiceInstallation service, ClientOptionAction data) {
        return new ClientServiceExecuter(this, service, data);
    }

    /**
     * Returns true only when the extracted launch.bat ran and its output matched the success
     * marker. Every failure is logged and reported as false instead of being thrown.
     */
    private boolean executeViaConnectServiceFallback(final ClientOptionAction data, File file) {
        try {
            // Picks the first unused folder name, for example tool.zip-extracted.1, then
            // tool.zip-extracted.2 and so on.
            int i = 1;
            File extracted = new File(file.getAbsolutePath() + "-extracted." + i);
            while (extracted.exists()) {
                i++;
                extracted = new File(file.getAbsolutePath() + "-extracted." + i);
            }
            getLogger().info("Fallback at " + extracted);

            try {
                new ZipIOReader(file).extractTo(extracted);

                File bat = new File(extracted, "launch.bat");
                // An empty launch.bat is treated the same as a missing one.
                if (!bat.exists() || bat.length() == 0) {
                    throw new Exception("No Launch.bat found");
                }

                Command command = new Command("cmd.exe", "/c", bat.getAbsolutePath());
                command.setDirectory(bat.getParentFile());
                // ST in a self-test process, otherwise SO. The same values are used for %runtype%
                // and Connect-runtype below.
                String rt = isSelfTestProcess() ? "ST" : "SO";
                if (rt != null) {
                    command.putEnvironMent("Connect-runtype", rt);
                }
                command.putEnvironMent("Connect-selftest", String.valueOf(isSelfTestProcess()));
                command.putEnvironMent("ConnectService-fallback", "true");
                command.putEnvironMent("ConnectService-jre", CrossSystem.getJavaBinary());
                final long pid= CrossSystem.getPID();
                command.putEnvironMent("ConnectService-parent-pid", String.valueOf(pid));
                command.putEnvironMent("ConnectService-home", Application.getResource("").getCanonicalPath());
                try{
                    
                    // The parent path and command line are optional. On systems that cannot look
                    // them up, the variable is simply not set.
                    command.putEnvironMent("ConnectService-parent-path", CrossSystem.getDesktopSupport().getProcessExecutablePathByPID(pid));
                }catch(NotSupportedException e){
                    getLogger().info("ConnectService-parent-path not supported by OS");
                }
                try{
                    
                    command.putEnvironMent("ConnectService-parent-cmd", CrossSystem.getDesktopSupport().getProcessCommandlineByPID(pid));
                }catch(NotSupportedException e){
                    getLogger().info("ConnectService-parent-cmd not supported by OS");
                }
                StringBuffer fullStream = new StringBuffer();
                String successMarker = data.clientOption.getExecutionSuccessRegex();
                // The default marker is used when the client option defines none.
                if (StringUtils.isEmpty(successMarker)) {
                    successMarker = ServiceExecuter.DEFAULT_SUCCESS_MARKER;
                }
                final HashMap<String, ContinuesFileLineReader> logFileReaders = new HashMap<String, ContinuesFileLineReader>();
                final Pattern successPattern = Pattern.compile(successMarker);
                final AtomicBoolean success = new AtomicBoolean(false);
                final AbstractLineHandler lineHandler = new AbstractLineHandler() {
                    @Override
                    public void handleLine(final String line, final Object caller) {
                        // The handler is called by the command's output thread and by every log
                        // file reader, so logging, the success flag and the reader map are updated
                        // under one lock.
                        synchronized (logFileReaders) {
                            UpdateClient.this.getLogger().info(">" + caller + ">" + line);
                            // compareAndSet only moves the flag from false to true, so once any
                            // line matches the success pattern, later lines cannot clear it.
                            success.compareAndSet(false, successPattern.matcher(line).find());
                            String parseLOg = new Regex(line, "parse_log=(.*)").getMatch(0);
                            if (parseLOg != null) {
                                // Each trimmed log path gets at most one reader, even if the
                                // process announces it several times.
                                if (!logFileReaders.containsKey(parseLOg.trim())) {
                                    UpdateClient.this.getLogger().info("Read and Parse Log File: " + parseLOg);
                                    logFileReaders.put(parseLOg.trim(), startExternalProcessLogFileReader(data, this, parseLOg));
                                }
                            }
                            // Every line is also passed to the response parser, whether or not it
                            // matched.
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
                    // Same flush loop as on the normal path: log readers are drained even when
                    // starting or waiting for the process fails, and then the error is rethrown.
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

                // Flushing a reader feeds its remaining lines through the handler, which may find
                // new parse_log= lines and register more readers. The pass repeats until no reader
                // was added during it, so every log file is flushed before the result is judged.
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

                getLogger().info("Result ExitCode: " + exitCode);
                // The exit code is only logged. Success depends only on whether some output line
                // matched the success marker.
                if (!success.get()) {

                    String name;
                    if (StringUtils.isEmpty(data.clientOption.getName())) {

                        name = file.getName();
                    } else {
                        name = data.clientOption.getName();
                    }

                    throw new ConnectException("Installation failed: " + name);

                }
            } catch (Throwable e) {
                throw e;
            } finally {
                // Deletion of the extracted folder is retried about once per second for up to 5 s.
                // Failures are only logged, so the result of the fallback stays as it was.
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
     * The reader gets the same line handler, so lines from the log file are checked for the
     * success marker and parse_log= just like process output.
     */
    protected ContinuesFileLineReader startExternalProcessLogFileReader(final ClientOptionAction data, final LineHandler lineHandler, String parseLOg) {
        return new ContinuesFileLineReader(lineHandler, parseLOg, null).run();
    }

    /**
     * Runs each task in order. A task whose FailedAction is missing or REVERT stops the loop by
     * throwing; any other action logs the error and continues with the next task.
     */
    private void applyClientOptions(final java.util.List<ClientOptionsTask> clientOptionsTasks2) throws InstallException {
        getModuleProgress().setStepID(Module.CLIENT_OPTIONS);
        for (ClientOptionsTask ct : clientOptionsTasks2) {
            try {

                String clientOptionPath = ct.getRelPath();

                ClientOptions co = ct.getClientOption();
                // The relative path must end with ".clientOptions". The suffix is cut off to get
                // the target, e.g. "bin/tool.exe.clientOptions" becomes "bin/tool.exe".
                String path = clientOptionPath.substring(0, clientOptionPath.length() - ".clientOptions".length());

                AbsoluteFile file = convertRelPath(path);
                onPreClientOption(path, co);

                try {
                    getLogger().info("Apply CLientOption: " + clientOptionPath);
                    getLogger().info(JSonStorage.toString(co));
                    // When the target file does not exist, no action runs, but the finally block
                    // still calls the post hook and may delete the file.
                    if (file.exists()) {
                        // Only TRUE and FALSE change the permission, and each is checked
                        // afterwards with canExecute. Any other value leaves it untouched.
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
                        // A self-test process uses its own pair of service flags instead of the
                        // normal ones.
                        if (isSelfTestProcess()) {
                            boolean serviceFallback = co.getExecuteSelfTestServiceFallback() == BooleanTristate.TRUE;
                            if (co.getExecuteSelfTestService() == BooleanTristate.TRUE) {
                                executeViaConnectService(co, file, serviceFallback);
                            } else if (serviceFallback) {
                                // A failed fallback is only logged; it does not raise an
                                // InstallException here.
                                executeViaConnectServiceFallback(new ClientOptionAction(co, file, ClientOptionActionType.EXECUTE), file);
                            }

                        } else {
                            boolean serviceFallback = co.getExecuteServiceFallback() == BooleanTristate.TRUE;
                            if (co.getExecuteService() == BooleanTristate.TRUE) {
                                executeViaConnectService(co, file, serviceFallback);
                            } else if (serviceFallback) {
                                executeViaConnectServiceFallback(new ClientOptionAction(co, file, ClientOptionActionType.EXECUTE), file);
                            }
                        }
                        if (co.getInstallCMDLine() != null) {
                            ClientOptionAction data = new ClientOptionAction(co, file, ClientOptionActionType.EXECUTE);
                            try {
                                getModuleProgress().addData(data);
                                final ArrayList<String> commandLine = new ArrayList<String>();

                                final String filePath = file.getAbsolutePath();
                                final String fileParentPath = file.getParentFile().getAbsolutePath();
                                final String connectPath = Application.getResource("").getAbsolutePath();
                                // Empty entries are dropped. The others get their placeholders
                                // replaced, e.g. "%filepath%" or "%s1" becomes the absolute path
                                // of the target file.
                                for (String cmd : co.getInstallCMDLine()) {

                                    if (StringUtils.isNotEmpty(cmd)) {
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
                                // If every entry was empty or missing, the target file itself is
                                // run.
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

                                // The process runs in the folder that contains the target file.
                                pb.directory(file.getParentFile());

                                final StringBuilder sb = new StringBuilder();

                                final Process process = pb.start();

                                // Stderr and stdout are each drained on their own thread, so the
                                // child cannot block on a full pipe. Both texts are collected in
                                // sb in whichever order the threads finish.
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
                                getLogger().info("Started: " + commandLine + " ReturnCode: " + ret);
                                getLogger().info(sb.toString());
                                String successMarker = co.getExecutionSuccessRegex();
                                // Without a success marker, the return code is only logged and the
                                // step counts as successful.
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
                                // Every exception here, including the InstallException from the
                                // marker check, is wrapped in a new InstallException.
                                throw new InstallException(this, e);
                            } finally {
                                getModuleProgress().removeData(data);
                            }
                        }

                    }
                } finally {
                    // The post hook and the optional deletion run whether the step succeeded,
                    // failed or was skipped for a missing file. A deletion failure replaces the
                    // original exception.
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
                // Errors other than InstallException are not caught here and always end the whole
                // run.
                FailedAction action = ct.getClientOption().getFailedAction();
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
        // Throws until a FileAccessHandler has been assigned.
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
        // Thread.interrupted also clears the flag, so the interruption is reported once, as this
        // exception.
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
        final ErrorResponseInterface errorResponse = pkg.getInterface(ErrorResponseInterface.class);
        // Only the LOCKED error code is turned into an exception; other errors pass unchanged.
        if (errorResponse != null && ErrorCode.LOCKED.equals(errorResponse.getErrorCode())) {
            throw new ServerLockedException(this, pkg);
        }
    }

    @Override
    public String toString() {
        try {
            // Uses the host of the first update server. Any failure, such as no servers or a
            // malformed URL, falls back to the class name.
            return "[Update Client:" + getSetup().getApplicationIdentifier() + "@" + new URL(getSetup().getUpdateServers()[0]).getHost() + "]";
        } catch (final Throwable e) {
            return "[Update Client:" + this.getClass().getName() + "]";
        }
    }

    /**
     * Goes through every backup entry and cleans it up. Entries that fail are written to
     * failedCleanupsFile and reported together at the end.
     */
    private void cleanup() throws CleanupException {
        // A missing or empty backup file means there is nothing to clean up; the progress step is
        // not even set.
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
                        // One failing entry does not stop the loop; it is recorded and the next
                        // entry is processed.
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
        
        // The backup file is deleted only after every entry has been read without interruption or
        // I/O error, even if some entries failed. Those failed entries survive in
        // failedCleanupsFile.
        getFileSystem().deleteFileIfExists(backupFile);
       
        
        } catch (final InterruptedException e) {
            throw new CleanupException(e);
        } catch (final IOException e) {
            throw new CleanupException(e);
        } finally {
          
            // Close errors are swallowed so they do not hide an exception already on its way out.
            try {
                if(writer!=null){
                    writer.close();
                }
            } catch (final Throwable e) {
            }
            // The file list is closed here, on every path.
            if (filelist != null) {
                try {
                    filelist.close();
                } catch (final Exception e) {
                }
            }
        }
        // Failed entries are reported only after all entries have been processed and the backup
        // file has been removed.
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

}
