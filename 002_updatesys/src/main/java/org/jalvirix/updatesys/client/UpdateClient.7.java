package org.jalvirix.updatesys.client;
import java.io.File;
import java.io.FilenameFilter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.ClosedByInterruptException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.install.AbstractBackupFileWriter;
import org.jalvirix.updatesys.client.install.BackupFileReader;
import org.jalvirix.updatesys.client.install.BackupFileWriterImpl;
import org.jalvirix.updatesys.client.install.CleanupException;
import org.jalvirix.updatesys.client.install.DeleteFileOrFolderV2;
import org.jalvirix.updatesys.client.install.InstallerAction;
import org.jalvirix.updatesys.client.install.RevertException;
import org.jalvirix.updatesys.client.uninstall.UninstallOptions;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.RemovedFile;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.UninstallInfo;
import org.jalvirix.updatesys.transport.exchange.dialog.Execute;
import org.jalvirix.updatesys.transport.exchange.interfaces.ChangeLogResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.ErrorResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.WaitResponseInterface;
import org.jalvirix.updatesys.transport.exchange.setup.UninstallRule;
import org.jalvirix.updatesys.transport.exchange.setup.UninstallRuleSet;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.processes.ProcessBuilderFactory;
import org.jalvirix.utils.processes.ProcessOutput;

/**
 * Applies update packages while recording each change in a backup list, so a failed install can be
 * reverted. It also retries failed cleanups and runs uninstallation.
 */
public abstract class UpdateClient {
    private final UpdateClientSetupInterface setup;
    private final PublicKey                  publicKey;
    private FileList                         filelist;
    protected ModuleProgress                 moduleProgress;
    private final File                       failedCleanupsFile;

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

    /**
     * True only while revert() runs.
     */
    private boolean             reverting;
    private InstallationResult  installPackageResult;
    private FileAccessHandler   fileSystem;

    private void retryFailedCleanups() throws InterruptedException {
        try {
            if (!this.failedCleanupsFile.exists() || this.failedCleanupsFile.length() == 0) {
                return;
            }
            final FileAccessHandler fileSystem = this.getFileSystem();
            this.getLogger().info("Try to handle Failed Cleanups");
            int i = 0;
            // Uses the first unused name, "<list>.tmp_0", then "<list>.tmp_1" and so on.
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
            // The temp file replaces the old list, after both reader and writer are closed. When
            // every entry succeeded it is empty, and the length check at the top returns early
            // next time.
            fileSystem.moveFile(tmpFile, this.failedCleanupsFile, true);
        } catch (final ExtIOException e) {
            this.getLogger().log(e);
        } catch (final ClosedByInterruptException e) {
            throw DefaultFileAccessHandler.wrapClosedByInterruptException(e);
        } catch (final IOException e) {
            this.getLogger().log(e);
        }
    }

    protected Revision internalWriteRevision() throws ExtIOException {
        final Revision rev = this.getDestRevision();
        final File file = this.getRevisionFile();
        this.getLogger().info("Write Revision: " + rev.getId() + "/" + rev.getName() + " to " + file);

        // Written as JSON. readRevision accepts this as well as a bare integer.
        this.getFileSystem().secureWrite(file, JSonStorage.serializeToJsonByteArray(rev), true);
        return rev;
    }

    /**
     * @return true if the client has reached HEAD
     *
     */
    @Deprecated
    public boolean isAtHead() {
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
                // A locked server still counts as HEAD when the client is already at or past the
                // lock's destination revision.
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

    protected void packageWait(final WaitResponseInterface waitResponse) throws InterruptedException {
        // Waits at least one second, even when the interval is smaller, zero or negative. An
        // interval of 200 still sleeps 1000 ms.
        Thread.sleep(Math.max(1000L, waitResponse.getCheckInterval()));
    }

    public String readInputStreamToString(final Process process, final InputStream fis) throws UnsupportedEncodingException, IOException, InterruptedException {
        // close() does nothing here, so reading to the end leaves fis open and the caller still
        // owns it.
        return IO.readInputStreamToString(new FilterInputStream(fis) {

            @Override
            public void close() throws IOException {
                // do not close the fis
            }
        });
    }

    /**
     * Never throws. A missing file, an unreadable file or unparsable content all yield
     * Revision.NO_REVISION.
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

    public Revision readRevision(final File revisionFile) throws IOException, InterruptedException {
        final String string = (revisionFile != null && revisionFile.isFile()) ? this.getFileSystem().secureReadFileToString(revisionFile) : null;
        // A bare integer with optional sign and surrounding whitespace, e.g. " 42\n", becomes
        // Revision(42). Anything else is parsed as JSON. Digits beyond int range make parseInt
        // throw NumberFormatException.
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

    protected void removeFile(final AbstractBackupFileWriter backupFileWriter, final InputStream input, final String relPath) throws FailedActionException {
        try {
            final String signature = UpdateClient.readEntry(input);
            // relPath must end in ".removed", so "lib/a.jar.removed" gives "lib/a.jar". A shorter
            // path throws StringIndexOutOfBoundsException, which is wrapped like any other failure
            // below.
            final String filePath = relPath.substring(0, relPath.length() - ".removed".length());
            if (filePath.endsWith(".serverOptions")) {
                new RemovedFile(signature).verify(this.getUpdate().getPackageResponse().getDestRevision(), filePath, this.publicKey);
                // The signature is checked first. "x.serverOptions" then removes the server option
                // "x".
                this.getServerOptionsManager().removeServerOption(filePath.substring(0, filePath.length() - ".serverOptions".length()));
            } else {
                final AbsoluteFile file = this.convertRelPath(filePath);
                this.getLogger().info("Remove Abs.File: " + file);
                // A file that is already gone is only logged. It gets no signature check, no
                // backup entry and no onFileOrFolderRemoved call.
                if (!CrossSystem.caseSensitiveFileExists(file)) {
                    // already deleted
                    this.getLogger().info("File does not exist: " + file);
                } else {
                    this.getLogger().info("Verify Signature");
                    // Deletion goes on only if verify returns normally for the destination
                    // revision and the client's public key. After that, isAllowedToDelete still
                    // decides.
                    new RemovedFile(signature).verify(this.getUpdate().getPackageResponse().getDestRevision(), filePath, this.publicKey);
                    if (!this.isAllowedToDelete(relPath, filePath)) {
                        this.getLogger().info("Skip Deletion:" + file);
                        return;
                    }
                    // Picks the first free backup name, e.g. "a.jar.0.updRemoved", then
                    // "a.jar.1.updRemoved" if that one exists. applyUninstallRules later finds
                    // backed-up directories by this suffix.
                    int i = 0;
                    AbsoluteFile test;
                    test = file.deriveWithPostFix("." + (i++) + ".updRemoved");
                    while (test.exists()) {
                        test = file.deriveWithPostFix("." + (i++) + ".updRemoved");
                    }
                    final AbsoluteFile backup = test;
                    this.getLogger().info("Backup: " + backup);
                    if (backupFileWriter != null) {
                        // The delete is recorded in the backup list before the file is moved, so
                        // the list already names the backup path when the move happens. With a
                        // null writer no record is kept.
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

    public boolean isAllowedToDelete(final String relPath, final String filePath) {

        // In this implementation the repo config path itself is never deleted by a ".removed"
        // entry.
        if (".%repoconfig".equals(filePath)) {
            return false;
        }
        return true;
    }

    protected void removeFileBackupExisting(final File file, final File removed) throws InterruptedException, ExtIOException {
        this.getLogger().info("Rename file to " + removed);
        // The file is renamed rather than deleted, without overwriting, so its content stays at
        // the backup path.
        this.getFileSystem().moveFile(file, removed, false);
    }

    private void revert() throws RevertException, InterruptedException {
        final File backupFile = this.getBackupFile();
        // An empty or missing backup file means nothing to revert; reverting stays false.
        if (!backupFile.isFile() || backupFile.length() == 0) {
            return;
        }
        this.reverting = true;
        this.moduleProgress.setStepID(Module.REVERT);
        BackupFileReader f = null;
        boolean errors = false;
        try {
            f = new BackupFileReader(this, backupFile);
            InstallerAction entry;
            while ((entry = f.read()) != null) {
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
                    // Called for every entry, with null when the entry reverted without error.
                    this.onPostRevertEntry(entry, revertException);
                }
                this.moduleProgress.setStepValue(f.getProgress());
            }
        } catch (final InterruptedException e) {
            // An InterruptedException from checkInterruption or an entry leaves unwrapped; every
            // other failure is wrapped in RevertException.
            throw e;
        } catch (Throwable e) {
            // A RevertException thrown by onPostRevertEntry ends up here and stops the loop. One
            // thrown by onPreRevertEntry or by the entry's own revert is logged, and the loop
            // moves on to the next entry.
            throw new RevertException(e);
        } finally {
            // reverting is cleared and the backup file is deleted even when entries failed, so the
            // same backup list is never replayed. The collected errors surface only after that, as
            // one RevertException.
            this.reverting = false;
            try {
                if (f != null) {
                    f.close();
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

    protected void revertOnException(final Throwable throwable) {
        try {
            try {
                this.getLogger().info("Revert Update");
                // If revert() throws, the file list is not reverted.
                // reachedRevertedOnExceptionTime is still called.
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
            // Every failure, InterruptedException included, is logged here and not rethrown.
            this.getLogger().log(ignore);
        }

    }

    /**
     * @param update
     * @throws TransportException
     */
    private void runChangelogDownload(final Pkg update) throws TransportException {
        if (update == null) {
            return;
        }
        final ChangeLogResponseInterface changeLogResponse = update.getInterface(ChangeLogResponseInterface.class);
        // Downloads only when the response carries no text yet but lists at least one URL.
        if ((changeLogResponse != null) && (changeLogResponse.getChangeLogText() == null) && (changeLogResponse.getChangeLogUrls() != null && changeLogResponse.getChangeLogUrls().size() > 0)) {
            final String txt = this.downloadChangelog(changeLogResponse.getChangeLogHash(), changeLogResponse.getChangeLogSize(), changeLogResponse.getChangeLogUrls());
            changeLogResponse.setChangeLogText(txt);
        }
    }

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
            // An unreadable uninstall.json is reported, and uninstall goes on without it.
            this.trackException(e1);
        }
        // An uninstall.json written for another application identifier is reported and dropped, so
        // only the setup's rules apply.
        if (uninstallFromRepoConfig != null && (!StringUtils.equals(uninstallFromRepoConfig.getRepo(), this.getSetup().getApplicationIdentifier()))) {
            this.trackException(new Exception("Rep Mismatch: " + uninstallFromRepoConfig.getRepo() + "!=" + this.getSetup().getApplicationIdentifier()));
            uninstallFromRepoConfig = null;
        }
        return this.runUninstallation(options, uninstallRulesFromSetup, uninstallFromRepoConfig);
    }

    protected UninstallResult runUninstallation(UninstallOptions options, UninstallRuleSet uninstallRulesFromSetup, UninstallInfo uninstallFromRepoConfig) throws InterruptedException {

        this.moduleProgress.setStepID(Module.UNINSTALL_EXECUTE);
        final UninstallResult ret = new UninstallResult();

        this.moduleProgress.reset();
        List<UninstallInfo.ExecuteRule> execute = uninstallFromRepoConfig == null ? null : uninstallFromRepoConfig.getExecute();
        // The execute phase weighs 0.3 only when the repo config lists execute rules; otherwise it
        // has no weight.
        this.moduleProgress.setStepVolume((execute != null && execute.size() > 0) ? (0.3) : (0.0));
        this.moduleProgress.setIndeterminated(true);

        {
            // Delete Tmp directory
            File tmp = new File(this.getPathBuilder().getTmpFolder(this), setup.getNamespace());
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
            // Matches the config file's own name, then optional extra dot parts, then ".json",
            // ignoring case. For a name "opt" this takes "opt.json" and "opt.x.hashes.json".
            final Pattern startPattern = Pattern.compile("^" + Pattern.quote(new File(extensions).getName()) + "(\\..+)?\\.json$", Pattern.CASE_INSENSITIVE);

            final File[] deletFiles = Application.getResource(extensions).getParentFile().listFiles(new FilenameFilter() {

                @Override
                public boolean accept(final File dir, final String name) {
                    return startPattern.matcher(name).matches();
                }

            });
            // listFiles gives null when the folder is missing or cannot be listed.
            if (deletFiles != null) {
                for (final File f : deletFiles) {
                    ret.add(this.deleteFileAndParentFolderIfEmpty(f));
                }
            }

        }
        if (execute != null) {
            int count = 0;
            for (final UninstallInfo.ExecuteRule er : execute) {

                // Rules for another OS family are skipped but still advance the progress count.
                if (CrossSystem.getOSFamily() == er.getOs()) {
                    try {
                        for (int i = 0; i < er.getCmd().length; i++) {
                            final String cm = er.getCmd()[i];
                            // Arguments starting with ".%" are replaced in place in the rule's cmd
                            // array by absolute paths. If one conversion fails, the error is
                            // recorded and the command runs with that argument unchanged.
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

                // The count is reported before it is incremented, so the last rule shows
                // (size-1)/size. fillStep below completes the step.
                this.moduleProgress.setStepValue(count++, execute.size());
            }

        }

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

        if (options.isRules()) {
            // Revision File
            deleteFileAndParentFolderIfEmpty(this.getPathBuilder().getRevisionFile(this));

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

    protected Map<String, Object> execute(Execute execute, Map<String, Object> matchConditionsAgainst) throws InterruptedException, ExecuteException {

        throw new ExecuteException(this, "Execute not implemented");
    }

    protected UninstallResult deleteFileAndParentFolderIfEmpty(File file) throws InterruptedException {
        UninstallResult ret = new UninstallResult();
        // Two passes: the file itself, then its parent folder. Only a failure on the file is
        // reported; a failure on the parent just ends the loop. ret counts at most 2 deletions.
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

    protected List<UninstallResult> applyUninstallRules(List<UninstallRule> uninstallRules) throws InterruptedException {
        List<UninstallResult> results = new ArrayList<UninstallResult>();
        if (uninstallRules != null) {
            // Delete configured Directories
            // maybe multiple rules defined for the same entry. try to make
            // them one rule
            final List<String> directories = new ArrayList<String>();
            // Rules for the same directory are merged. Directories keep their first-seen order,
            // and patterns are deduplicated by exact pattern text. Empty patterns are ignored.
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
                                // An invalid pattern throws PatternSyntaxException out of this
                                // method.
                                list.add(Pattern.compile(includePattern).matcher(""));

                            }
                        }
                    }
                    // A directory gets a map entry only once it has a pattern, so the lookups
                    // further down may return null.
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
                    // The directory name is matched literally and case-sensitively. Only the
                    // ".N.updRemoved" suffix ignores case, so for "plugins" both
                    // "plugins.0.updRemoved" and "plugins.3.UPDREMOVED" match.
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
                    // Backup directories get the same include and exclude matchers as their source
                    // directory.
                    for (AbsoluteFile updRemoved : list) {
                        extra++;
                        results.add(processUninstallRules(updRemoved, includes.get(directory), excludes.get(directory)));
                        // The total grows with every backup found. With two directories where the
                        // first has one backup, this reports 1 of 3.
                        this.moduleProgress.setStepValue(index + extra, directories.size() + extra);
                    }
                }

            }
        }
        return results;
    }

}
