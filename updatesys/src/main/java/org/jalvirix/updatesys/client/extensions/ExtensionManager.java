package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.IO;

/**
 * Keeps the optional extensions of the installation in "<optionalConfigPath>.json", a JSON object
 * with the lowercase id lists "installed", "install" (requested installs) and "uninstall"
 * (requested removals). A path whose server options name parent ids is kept if one of them is an
 * installed or requested extension that is not requested for removal.
 */
public class ExtensionManager extends AbstractExtensionManager {
    private static final TypeRef<HashMap<String, HashSet<String>>> TYPE      = new TypeRef<HashMap<String, HashSet<String>>>() {
                                                                             };
    private static final String                                    INSTALLED = "installed";
    private static final String                                    INSTALL   = "install";
    private static final String                                    UNINSTALL = "uninstall";
    protected final File                                           file;
    protected final HashMap<String, HashSet<String>>               ids;

    public ExtensionManager(UpdateClient updateClient) throws IOException {
        super(updateClient);
        // the optional config path is relative to the storage root
        file = new File(updateClient.getPathBuilder().getRoot(), updateClient.getPathBuilder().getOptionalConfigPath(updateClient) + ".json");
        HashMap<String, HashSet<String>> stored = null;
        if (file.isFile()) {
            stored = JSonStorage.restoreFromString(new String(IO.readFile(file), UpdateClient.UTF8), TYPE);
        }
        ids = stored == null ? new HashMap<String, HashSet<String>>() : stored;
        for (final String key : new String[] { INSTALLED, INSTALL, UNINSTALL }) {
            if (ids.get(key) == null) {
                ids.put(key, new HashSet<String>());
            }
        }
    }

    @Override
    protected boolean keepFile(String lowerCaseParentId) {
        return lowerCaseParentId != null && !ids.get(UNINSTALL).contains(lowerCaseParentId) && (ids.get(INSTALLED).contains(lowerCaseParentId) || ids.get(INSTALL).contains(lowerCaseParentId));
    }

    /**
     * Requests the extension with the next update (sent as "eip").
     */
    public void requestInstall(String id) throws IOException, InterruptedException {
        id = id.toLowerCase(Locale.ENGLISH);
        ids.get(UNINSTALL).remove(id);
        if (!ids.get(INSTALLED).contains(id)) {
            ids.get(INSTALL).add(id);
        }
        save();
    }

    /**
     * Requests the removal of the extension with the next update (sent as "eir").
     */
    public void requestUninstall(String id) throws IOException, InterruptedException {
        id = id.toLowerCase(Locale.ENGLISH);
        ids.get(INSTALL).remove(id);
        if (ids.get(INSTALLED).contains(id)) {
            ids.get(UNINSTALL).add(id);
        }
        save();
    }

    @Override
    public List<String> getInstalled() {
        return new ArrayList<String>(ids.get(INSTALLED));
    }

    @Override
    public List<String> getRequestedInstalls() {
        return new ArrayList<String>(ids.get(INSTALL));
    }

    @Override
    public List<String> getRequestedUninstalls() {
        return new ArrayList<String>(ids.get(UNINSTALL));
    }

    @Override
    public void setRequestsDone() throws IOException, InterruptedException {
        if (ids.get(INSTALL).isEmpty() && ids.get(UNINSTALL).isEmpty()) {
            return;
        }
        ids.get(INSTALLED).addAll(ids.get(INSTALL));
        ids.get(INSTALLED).removeAll(ids.get(UNINSTALL));
        ids.get(INSTALL).clear();
        ids.get(UNINSTALL).clear();
        save();
    }

    protected void save() throws IOException, InterruptedException {
        getUpdateClient().getFileSystem().mkdirs(file.getParentFile());
        getUpdateClient().getFileSystem().secureWrite(file, JSonStorage.serializeToJsonByteArray(ids), true);
    }
}
