package org.jalvirix.updatesys.client.serveroptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.extensions.CompiledServerOptions;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.crypto.SignatureViolationException;

/**
 * Keeps the server options of the installation in serverOptions.json, a JSON object that maps each
 * relative path ("/" separators, no ".serverOptions" suffix) to its ServerOptions. A package entry
 * "x.serverOptions" sets the options of "x", an entry "x.serverOptions.removed" drops them. The
 * paths changed by the current package are kept as new and removed entries for the extension
 * manager; init() discards unsaved changes.
 */
public class ServerOptionsManager {
    private static final TypeRef<HashMap<String, ServerOptions>> TYPE           = new TypeRef<HashMap<String, ServerOptions>>() {
                                                                                };
    private static final String                                  SUFFIX         = ".serverOptions";
    protected final UpdateClient                                 client;
    protected HashMap<String, ServerOptions>                     options        = new HashMap<String, ServerOptions>();
    protected HashMap<String, String>                            newEntries     = new HashMap<String, String>();
    protected HashMap<String, String>                            removedEntries = new HashMap<String, String>();

    public ServerOptionsManager(UpdateClient client) {
        this.client = client;
    }

    /**
     * (Re)loads the stored options and forgets the changes of a previous, unsaved package.
     */
    public void init() throws IOException {
        final File file = client.getPathBuilder().getServerOptionsFilePath(client);
        HashMap<String, ServerOptions> stored = null;
        if (file.isFile()) {
            stored = JSonStorage.restoreFromString(new String(IO.readFile(file), UpdateClient.UTF8), TYPE);
        }
        options = stored == null ? new HashMap<String, ServerOptions>() : stored;
        newEntries = new HashMap<String, String>();
        removedEntries = new HashMap<String, String>();
    }

    /**
     * The entry content is the ServerOptions JSON; its held .updateSignature covers relPath
     * (including ".serverOptions") and the content, like a file entry.
     */
    public void installServerOption(final InputStream in, final String relPath, final String signature, final int destRevision) throws IOException, SignatureViolationException, InterruptedException {
        final byte[] content = IO.readStream(-1, in);
        new UpdateSignature(null, destRevision, relPath) {

            @Override
            public InputStream getInputstream() throws IOException {
                return new ByteArrayInputStream(content);
            }

            @Override
            public boolean isFile() {
                return true;
            }

            @Override
            public String readSignatureString() throws IOException {
                return signature;
            }
        }.verify(client.getPublicKey());
        final String json = new String(content, UpdateClient.UTF8);
        final String path = relPath.substring(0, relPath.length() - SUFFIX.length());
        client.getLogger().info("Install server option " + path + ": " + json);
        options.put(path, JSonStorage.restoreFromString(json, ServerOptions.TYPE));
        removedEntries.remove(path);
        newEntries.put(path, json);
    }

    public void removeServerOption(final String relPath) {
        final ServerOptions removed = options.remove(relPath);
        client.getLogger().info("Remove server option " + relPath);
        newEntries.remove(relPath);
        removedEntries.put(relPath, removed == null ? null : JSonStorage.serializeToJson(removed));
    }

    public CompiledServerOptions compile() {
        return new CompiledServerOptions(options);
    }

    /**
     * Paths whose options the current package set, mapped to the options JSON.
     */
    public Map<String, String> getNewEntries() {
        return newEntries;
    }

    /**
     * Paths whose options the current package removed, mapped to the JSON of the removed options.
     */
    public Map<String, String> getRemovedEntries() {
        return removedEntries;
    }

    public void save() throws IOException, InterruptedException {
        if (newEntries.isEmpty() && removedEntries.isEmpty()) {
            return;
        }
        final File file = client.getPathBuilder().getServerOptionsFilePath(client);
        client.getFileSystem().mkdirs(file.getParentFile());
        client.getFileSystem().secureWrite(file, JSonStorage.serializeToJsonByteArray(options), true);
    }
}
