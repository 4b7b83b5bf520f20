package org.jalvirix.updatesys.client;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ClosedByInterruptException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.jalvirix.updatesys.client.install.AbstractBackupFileWriter;
import org.jalvirix.updatesys.client.install.BackupFileWriterImpl;
import org.jalvirix.updatesys.client.install.InstallerAction;
import org.jalvirix.updatesys.client.install.MergeJarFilesAction;
import org.jalvirix.updatesys.client.install.NewFileInstallAction;
import org.jalvirix.updatesys.client.install.ReplaceExistingFileInstallAction;
import org.jalvirix.updatesys.client.jardelta.JarDeltaMerge;
import org.jalvirix.updatesys.client.jardelta.JarMergeException;
import org.jalvirix.updatesys.client.jardelta.UpdateNotifyInterface;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.transport.exchange.DeduplicationSignature;
import org.jalvirix.updatesys.transport.exchange.FailedAction;
import org.jalvirix.updatesys.transport.exchange.JarSignature;
import org.jalvirix.updatesys.transport.exchange.PackageInstallationHistory;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.JVMVersion;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCInputStream;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.NullOutputStream;
import org.tukaani.xz.XZFormatException;
import org.tukaani.xz.XZInputStream;

public abstract class UpdateClient {
    private final PublicKey publicKey;

    protected final ServerOptionsManager serverOptionsManager;

    protected LogInterface logger;

    private FileList filelist;

    private final File backupFile;
    /**
     * Non-null only while installPackage runs.
     */
    private byte[] buffer;

    protected ModuleProgress moduleProgress;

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
    };

    /**
     * Client option tasks of the current package keyed by entry path. Each installPackage call
     * replaces the map.
     */
    private Map<String, ClientOptionsTask> clientOptionsTasks;

    /**
     * Creates dest from the file named by the deduplication signature, by hardlink where allowed
     * and otherwise by copy. In both cases the content is checked against signature. A
     * NewFileInstallAction is returned only if backupFileWriter accepts it.
     */
    protected ArrayList<InstallerAction> dedupFile(AbstractBackupFileWriter backupFileWriter, File dest, DeduplicationSignature deduplicationSignature, String relPath, String signature, AbsoluteFile backupFile) throws FailedActionException, InterruptedException {
        getLogger().info("Install:dedupFile|" + dest);
        OutputStream outputStream = null;
        InputStream inputStream = null;
        FileAccessHandler fileSystem = getFileSystem();
        try {
            ArrayList<InstallerAction> ret = new ArrayList<InstallerAction>();

            NewFileInstallAction action = new NewFileInstallAction(relPath);
            if (backupFileWriter != null) {
                if (backupFileWriter.write(action)) {
                    ret.add(action);
                }
            }
            AbsoluteFile src = convertRelPath(deduplicationSignature.getRel());

            // On a case-insensitive file system src and dest can name the same file, which
            // installFile has just moved to the backup. The content is then read from the backup
            // instead.
            if (!src.isFile() && src.getAbsolutePath().equalsIgnoreCase(dest.getAbsolutePath()) && backupFile != null && backupFile.isFile()) {
                getLogger().info("Install:dedupFile|Src-file does not exist. CaseSensitive Workaround: Lookup in backupfile " + backupFile);
                src = backupFile;
            }
            if (JVMVersion.isMinimum(17000000L)) {
                try {
                    fileSystem.createHardlink(src, dest);
                    getLogger().info("Install:hardLinkFile|" + src + "|" + dest);

                    // After a hardlink, dest is read back with no output stream. Verification
                    // still covers the linked bytes, and the bytes are discarded rather than
                    // copied.
                    inputStream = fileSystem.openFileInputStream(dest);
                } catch (IOException e) {
                    getLogger().log(e);
                    // A failed hardlink is removed so the copy below starts from no file at dest.
                    fileSystem.deleteFileIfExists(dest);
                }
            }
            if (inputStream == null) {
                // no hardlink: copy the source file while verifying it
                inputStream = fileSystem.openFileInputStream(src);
                outputStream = fileSystem.openFileOutputStream(dest, false);
            }

            verifyFileSignature(inputStream, outputStream, relPath, signature);

            return ret;

        } catch (InterruptedException e) {
            throw e;
        } catch (Throwable e) {
            // Every non-interrupt failure is reported as a DeduplicationException naming the
            // source signature and dest.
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
        // The file is moved, not copied, so dest is free for the new content afterwards.
        logger.info("Backup:" + local + "->" + backup);
        getFileSystem().moveFile(local, backup, false);
    }

    /**
     * Every byte the verifier reads is written to out as it is read, and a null out discards it.
     * The destination therefore receives the data before the verification result is known.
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
                        int ret = inputStream.read();
                        // -1 marks end of stream and is not written.
                        if (ret == -1) {
                            return -1;
                        }
                        outputStream.write(ret);
                        return ret;

                    }

                    @Override
                    public int read(byte[] abyte0) throws IOException {
                        int ret = inputStream.read(abyte0);
                        // A read returning 0 or -1 writes nothing.
                        if (ret > 0) {
                            outputStream.write(abyte0, 0, ret);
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
     * A folder has no content, so only relPath and the destination revision are covered by the
     * signature.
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

    protected ArrayList<InstallerAction> writeFile(AbstractBackupFileWriter backupFileWriter, File dest, InputStream inputStream, final String relPath, final String signature) throws FailedActionException, InterruptedException {
        getLogger().info("Install:writeFile|" + dest);
        FileOutputStream fileOutputStream = null;
        FileAccessHandler fileSystem = getFileSystem();
        try {
            ArrayList<InstallerAction> ret = new ArrayList<InstallerAction>();

            NewFileInstallAction action = new NewFileInstallAction(relPath);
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
     * An entry ending in ".dedupSignature" holds a DeduplicationSignature, not file data. The
     * suffix is stripped to get the target, so "lib/a.txt.dedupSignature" installs "lib/a.txt".
     */
    protected ArrayList<InstallerAction> installFile(final AbstractBackupFileWriter backupFileWriter, final InputStream inputStream, String relPath, final String fileSignature) throws FailedActionException, InterruptedException {

        boolean isDeduplication = relPath.endsWith(".dedupSignature");
        if (isDeduplication) {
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
                    test = dest.deriveWithPostFix(".updRevertBackup" + (backupIndex++));

                } while (test.exists());
                backupFile = test;
                action = new ReplaceExistingFileInstallAction(backupFile.getRelative(), relPath);
                // The action is recorded before the file is moved, so a revert knows where the
                // original went.
                if (backupFileWriter != null) {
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
                // The backup writer is passed on only when dest did not exist before. A replaced
                // file is already covered by the ReplaceExistingFileInstallAction and its backup,
                // so no NewFileInstallAction is recorded for it.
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
            if (isDeduplication) {
                throw new FailedActionException(this, new DeduplicationException(null, dest, e));
            } else {
                throw FailedActionException.wrap(this, e);
            }
        }
    }

    /**
     * A null relPath, as for a parent of a top-level path, is ignored. An existing folder is left
     * alone and nothing is recorded for it.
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

        NewFileInstallAction ret = new NewFileInstallAction(folder);
        try {
            if (validateSignature) {
                verifyDirectoryUpdateSignature(relPath, signature);
            }
            // collect all missing parents, outermost first, so that each created
            // folder is written to the backup list

            ArrayList<NewFileInstallAction> lst = new ArrayList<NewFileInstallAction>();
            lst.add(ret);
            while (true) {
                folder = folder.getParentFile();

                if (folder == null || folder.exists()) {
                    break;
                }
                // Ancestors with no relative path are not created or recorded, only logged.
                if (folder.getRelative() != null) {
                    lst.add(0, new NewFileInstallAction(folder.getRelative()));
                } else {
                    getLogger().info("Unexpected missing path: " + folder + " should exist.");
                }

            }
            // Each folder is written to the backup list before it is created, so a revert can
            // remove it.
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
     * The entry holds a delta, not a jar. The local jar is moved to a backup, the delta is saved
     * next to it, and the new jar is built at the original path from backup plus delta. The result
     * is then verified against jarSignature as a whole.
     */
    protected void installJar(AbstractBackupFileWriter backupFileWriter, InputStream input, String relPath, String signature, String jarSignature) throws FailedActionException, InterruptedException {
        final AbsoluteFile local = convertRelPath(relPath);

        jarCopy(backupFileWriter, local, relPath);
        FileAccessHandler fileSystem = getFileSystem();

        int i = 1;
        AbsoluteFile test;
        do {
            test = convertRelPath(relPath + ".updRevertBackup" + i);
            i++;

        } while (test.exists());
        AbsoluteFile backup = test;
        try {
            // Fails before anything is moved when there is no local jar to merge with.
            if (!local.exists()) {
                // no local jar to merge with
                throw new JarMergeException("Cannot merge. " + local + " does not exist");
            }
            if (backupFileWriter != null) {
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
                // Uses the buffer that installPackage allocates, so this runs only inside
                // installPackage.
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

            JarDeltaMerge jarDeltaMerge;

            jarDeltaMerge = new JarDeltaMerge(localdiff, backup, local, new UpdateNotifyInterface() {

                @Override
                public void onUpdatedJarDiff(String filename) {
                    installJarDif(relPath, filename);
                }
            });
            jarDeltaMerge.setLogUpdates(isJarUpdateEntryLoggingEnabled(local, relPath));
            jarDeltaMerge.mergeJarDelta(this);

            getLogger().info("Merging Done..verify signature");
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
            // A JarMergeException is passed on as is. Any other failure is wrapped with relPath.
            throw new FailedActionException(this, e1);

        } catch (Exception e1) {
            throw new FailedActionException(this, new JarMergeException(relPath, e1));
        }
    }

    protected void installJarBackupExisting(File local, File backup) throws InterruptedException, ExtIOException {
        getLogger().info("Replace " + local);

        getFileSystem().moveFile(local, backup, false);
    }

    protected void installJarDif(String relPath, String filename) {

    }

    /**
     * With rawUncryptedAWFC the file is read as stored. Otherwise it is XZ-decompressed, after AES
     * decryption when the package is encrypted. The returned stream owns the file stream.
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
                        byte[] decryptionKey = createKey();
                        // The key from createKey must hold at least 32 bytes. Bytes 0 to 15 are
                        // the IV and bytes 16 to 31 the AES key.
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
            ret.readAWFCHeader();
            // Past this point the file stream belongs to ret. It is closed here only if opening or
            // reading the header failed.
            closeFileInputStream = false;
            return ret;

        } finally {
            if (closeFileInputStream) {
                fis.close();
            }
        }
    }

    /**
     * Installs every entry of the package. Signature entries apply to the entry that follows them.
     * The package file is deleted only after the whole loop has finished.
     */
    protected void installPackage(File file, boolean rawUncryptedAWFC) throws InstallException, InterruptedException {
        ModuleProgress mp = new ModuleProgress(moduleProgress);
        mp.setStepVolume(0.1);
        mp.setStepID(Module.PREPARE_INSTALL);
        PackageResponseInterface pkg = this.getUpdate().getInterface(PackageResponseInterface.class);
        // The disk space check runs before the try, so its failure records no history and is not
        // passed to trackException.
        runDiskspaceCheck(pkg.getDiskSpaceChanges());
        AWFCInputStream is = null;
        AbstractBackupFileWriter backuplist = null;
        boolean deleteFile = false;
        FileAccessHandler fileSystem = getFileSystem();
        try {
            try {
                this.retryFailedCleanups();
                fileSystem.mkdirs(getWorkingDirectory());
                if (isFileListSupportEnabled()) {
                    filelist = new FileList(this, getPathBuilder().getFilelist(this), getLogger());
                }
                this.getServerOptionsManager().init();
                // 64 KiB copy buffer, valid only while this method runs. It is released in the
                // finally.
                this.buffer = new byte[65536];
                is = openAWFCInputStream(file, pkg, rawUncryptedAWFC);
                this.addPackageInstallationHistory(file, PackageInstallationHistory.INSTALLATION_START);
                mp.setStepVolume(1);
                this.moduleProgress.setStepID(Module.INSTALLING);
                mp.setStepID(Module.INSTALLING);
                backuplist = new BackupFileWriterImpl(this, getBackupFile(), false);

                AWFCEntry currentEntry = null;
                String signature = null;
                String jarSignature = null;
                this.clientOptionsTasks = new HashMap<String, ClientOptionsTask>();
                long bytesExtracted = 0;
                while ((currentEntry = is.getNextEntry()) != null) {
                    try {

                        // Entries with size 0 or less add nothing to the progress count.
                        if (currentEntry.getSize() > 0) {
                            bytesExtracted += currentEntry.getSize();
                        }
                        checkInterruption();
                        // Normalises separators and drops trailing slashes, so "a\\b\\" becomes
                        // "a/b".
                        String relPath = currentEntry.getPath().replace("\\", "/");
                        while (relPath.endsWith("/")) {
                            relPath = relPath.substring(0, relPath.length() - 1);
                        }
                        getLogger().info("Entry:" + relPath + "|Size:" + currentEntry.getSize());

                        if (!isAllowedToTouch(relPath)) {
                            getLogger().info("Skipped due to AllowedToTouch-Rule:" + relPath);
                            continue;
                        }
                        try {
                            onPreInstallEntry(relPath, currentEntry);
                            try {
                                if (relPath.endsWith(".updateSignature")) {
                                    signature = UpdateClient.readEntry(is);
                                } else if (relPath.endsWith(".jarSignature")) {
                                    jarSignature = UpdateClient.readEntry(is);
                                } else if (relPath.endsWith(".removed")) {

                                    removeFile(backuplist, is, relPath);
                                } else if (relPath.endsWith(".clientOptions")) {

                                    clientOptionsTasks.put(relPath, new ClientOptionsTask(relPath, this.installClientOption(is, relPath, signature)));
                                } else if (relPath.endsWith(".serverOptions")) {
                                    serverOptionsManager.installServerOption(is, relPath, signature, pkg.getDestRevision());
                                } else {
                                    try {

                                        if (currentEntry.isFile()) {
                                            // file

                                            if (relPath.endsWith(".jar") && jarSignature != null) {
                                                getLogger().info("Install Jar");

                                                installJar(backuplist, is, relPath, signature, jarSignature);
                                            } else {

                                                installFile(backuplist, is, relPath, signature);
                                            }

                                        } else {

                                            // folder
                                            final AbsoluteFile abf = convertRelPath(relPath);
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
                            getLogger().log(e);

                            // Errors are tolerated only for a client option entry whose task was
                            // stored, and whose failed action is set and is not REVERT. The task
                            // is stored only after installClientOption returns, so if that call
                            // throws, ct is null and the error is rethrown.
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
                        // Runs also for skipped and failed entries, so progress covers every entry
                        // reached.
                        mp.setStepValue(bytesExtracted, pkg.getContentSize());
                    }

                }
                is.close();

                // Set only after every entry was processed and the stream closed. An interrupted
                // or failed install keeps the package file.
                deleteFile = true;
                this.addPackageInstallationHistory(file, PackageInstallationHistory.INSTALLATION_FINISH);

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
     * The default allows every path. Overriding it lets subclasses skip entries.
     */
    public boolean isAllowedToTouch(String relPath) throws InstallException {
        return true;
    }

    protected void onPostInstallEntry(String relPath, AWFCEntry currentEntry) throws InstallException {

    }

    protected void onPreInstallEntry(String relPath, AWFCEntry currentEntry) throws InstallException {

    }

    /**
     * The default deletes the package through deletePackage.
     */
    protected void deletePackageFileAfterSuccessfulInstallation(File file) throws IOException, InterruptedException {

        deletePackage(file);
    };

}
