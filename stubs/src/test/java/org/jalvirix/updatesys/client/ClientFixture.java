package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jalvirix.stubs.UpdateServerStub;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.setup.RepoStorable;
import org.jalvirix.utils.IO;

/**
 * Revision folders of the application "demo", the update-server stand-in serving them and clients of
 * it, all below one temporary root: data/ (the server), app/ (the install folder), storage/ (the
 * client's storage).
 */
public class ClientFixture {
    public static final String     APP  = "demo";
    public static final Charset    UTF8 = Charset.forName("UTF-8");
    public final File              root;
    public final File              data;
    public final File              app;
    public final File              storage;
    public final UpdateServerStub  server;

    public ClientFixture(final File root) throws Exception {
        this.root = root;
        data = new File(root, "data");
        app = new File(root, "app");
        storage = new File(root, "storage");
        server = new UpdateServerStub(data, 0);
        server.start();
    }

    public void stop() {
        server.stop();
    }

    /**
     * Writes revision rev from path/content pairs; a path ending in "/" is an empty folder.
     */
    public File revision(final int rev, final String... pathsAndContents) throws IOException {
        final File folder = new File(data, APP + "/" + rev);
        folder.mkdirs();
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            final File file = new File(folder, pathsAndContents[i]);
            if (pathsAndContents[i].endsWith("/")) {
                file.mkdirs();
            } else {
                file.getParentFile().mkdirs();
                java.nio.file.Files.write(file.toPath(), pathsAndContents[i + 1].getBytes(UTF8));
            }
        }
        return folder;
    }

    /**
     * Writes a zip (or jar) from name/content pairs.
     */
    public static File zip(final File file, final String... namesAndContents) throws IOException {
        file.getParentFile().mkdirs();
        final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
        try {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndContents[i]));
                zos.write(namesAndContents[i + 1].getBytes(UTF8));
            }
        } finally {
            zos.close();
        }
        return file;
    }

    /**
     * The setup a caller gives the client: this application, the given update servers (default: the
     * stand-in), the stand-in's public key and the install folder.
     */
    public RepoStorable setup(final String... servers) {
        final RepoStorable setup = new RepoStorable();
        setup.setRepoName(APP);
        setup.setNamespace(APP);
        setup.setUpdateServers(servers.length > 0 ? servers : new String[] { server.getBaseUrl() });
        setup.setPublicSignatureKey(server.getPublicKey());
        setup.setRootPath(app.getAbsolutePath());
        return setup;
    }

    public DefaultImplBuilder builder() {
        return new DefaultImplBuilder(null, storage);
    }

    public UpdateClient client() throws Exception {
        return new UpdateClient(setup(), builder()) {
        };
    }

    /**
     * The update cycle as a caller runs it: check, then download, extract and install an offered
     * package and write its revision.
     */
    public static void update(final UpdateClient client) throws Exception {
        client.runUpdateCheck();
        if (client.getUpdate().getResponseStatus() == ResponseStatus.URL) {
            client.runPackageInstallation(client.runPackageExtraction(client.runPackageDownload()), true);
            client.writeRevisionFile();
        }
    }

    /**
     * Relative path -> content of every file below folder, "/" for folders.
     */
    public static TreeMap<String, String> tree(final File folder) throws IOException {
        final TreeMap<String, String> ret = new TreeMap<String, String>();
        tree(folder, "", ret);
        return ret;
    }

    private static void tree(final File folder, final String prefix, final TreeMap<String, String> ret) throws IOException {
        final File[] files = folder.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    ret.put(prefix + file.getName() + "/", "/");
                    tree(file, prefix + file.getName() + "/", ret);
                } else {
                    ret.put(prefix + file.getName(), new String(IO.readFile(file), UTF8));
                }
            }
        }
    }
}
