/*
 * Maps an update repository's files to places on disk and expands relative paths that start with a
 * placeholder key. Every file is built from a root folder, which defaults to the application home.
 * Per-repository data sits below cfg/repos/ and the client's namespace. fromRelPath tests a path
 * against a list of replacers kept longest key first, guarded by locking on that list. addReplacer
 * keeps that order, and plain paths that match no key resolve against the client's working
 * directory.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.os.DesktopSupportWindows;

public class DefaultPathBuilder implements PathBuilder {

    /**
     * Key for the shared application data folder; it is registered only on Windows.
     */
    protected final static String    PROGRAM_DATA = ".%ProgramData";
    /**
     * Base for every getResource path; volatile, so a root set by setRoot is seen by other threads
     * without locking.
     */
    protected volatile File                root;
    protected final UpdateClient           client;
    /**
     * Guarded by synchronizing on this list itself; kept sorted by descending key length, with at
     * most one replacer per normalized key.
     */
    protected final List<ReplacerInterface> replacerListSortedOnKeyLength;

    public LogInterface getLogger() {
        UpdateClient c = getUpdateClient();
        // Without a client the default LogV3 logger is used, so logging still works when the
        // builder was built with null.
        if (c == null) { return LogV3.defaultLogger(); }
        return c.getLogger();
    }

    public UpdateClient getUpdateClient() {
        return client;
    }

    @Override
    public File getRoot() {
        return root;
    }

    @Override
    public void setRoot(File root) {
        // Null is refused because getResource builds every file from this root.
        if (root == null) { throw new IllegalArgumentException("root==null?"); }
        this.root = root;
    }

    public ReplacerInterface getReplacerByKey(String key) {
        // Lookup uses the slash form of the key and needs an exact match, not a prefix; null is
        // returned when nothing matches.
        String cleanKey = cleanReplacerKey(key);
        synchronized (replacerListSortedOnKeyLength) {
            for (ReplacerInterface replacer : replacerListSortedOnKeyLength) {
                if (replacer.getKey().equals(cleanKey)) { return replacer; }
            }
        }
        return null;
    }

    private String cleanReplacerKey(String key) {
        return key.replace("\\", "/");
    }

    /**
     * ".%repoconfig" is the repository's storage folder on every OS. Only Windows gets the other
     * default replacers; elsewhere such a ".%" path throws in fromRelPath unless a replacer is
     * added. Both spellings of the program files key map to the same 32-bit folder.
     */
    protected void initDefaultReplacer(LogInterface logger) {
        // Its value is computed on each call from the client that fromRelPath receives, so it
        // follows that client's namespace and the current root.
        this.addReplacer(new ReplacerInterface() {
            @Override
            public String getKey() {
                return ".%repoconfig";
            }

            @Override
            public String getValue(UpdateClient client) {
                return getRepoStorageResource(client, null).getAbsolutePath();
            }
        });
        if (CrossSystem.isWindows()) {
            // The folder is looked up once here, so later changes to the environment are not seen.
            this.addReplacer(PROGRAM_DATA, this.getProgramData());
            String programFiles32Bit = this.getProgramFiles();
            this.addReplacer(".%ProgramFiles", programFiles32Bit);
            this.addReplacer(".%Program Files", programFiles32Bit);
        }

    }

    public DefaultPathBuilder(UpdateClient client) {
        // The list must exist and the client must be set before initDefaultReplacer runs, because
        // addReplacer locks the list and logs through the client.
        replacerListSortedOnKeyLength = new ArrayList<ReplacerInterface>();
        this.client = client;

        // Default root; setRoot may change it later, and every derived file follows.
        this.root = new File(Application.getHome());
        initDefaultReplacer(getLogger());
    }

    protected void clearReplacer() {
        synchronized (replacerListSortedOnKeyLength) {
            replacerListSortedOnKeyLength.clear();
        }
    }

    protected void addReplacer(ReplacerInterface replacer) {
        // Null replacers and null keys are logged and ignored rather than thrown.
        if (replacer == null) {
            getLogger().info("addReplacer replacer==null?!");
            return;
        } else if (replacer.getKey() == null) {
            getLogger().info("addReplacer(" + replacer + ") with replacer.key==null?!");
            return;
        }
        String addKey = cleanReplacerKey(replacer.getKey());
        // Earlier replacers with the same normalized key are dropped, so the last one added wins.
        ArrayList<ReplacerInterface> toRemove = new ArrayList<ReplacerInterface>();
        synchronized (replacerListSortedOnKeyLength) {
            for (ReplacerInterface existing : replacerListSortedOnKeyLength) {
                if (existing.getKey().equals(addKey)) {
                    toRemove.add(existing);
                }
            }
            replacerListSortedOnKeyLength.removeAll(toRemove);
            replacerListSortedOnKeyLength.add(replacer);
            if (replacerListSortedOnKeyLength.size() > 1) {
                // longest keys first, so the most specific prefix matches first
                Collections.sort(replacerListSortedOnKeyLength, new Comparator<ReplacerInterface>() {

                    // Ascending integer order; the caller passes the lengths swapped to get
                    // descending order.
                    public int compare(int x, int y) {
                        return (x < y) ? -1 : ((x == y) ? 0 : 1);
                    }

                    @Override
                    public int compare(ReplacerInterface o1, ReplacerInterface o2) {
                        // ".%Program Files" has 15 characters and ".%ProgramFiles" has 14, so the
                        // spaced key sorts first; Collections.sort is stable, so equal lengths
                        // keep their insertion order.
                        return compare(o2.getKey().length(), o1.getKey().length());
                    }
                });
            }
        }
    }

    public void addReplacer(String key, String value) {
        // The key is normalized before it is wrapped, so it is stored in slash form.
        addReplacer(new StaticReplacerValue(cleanReplacerKey(key), value));
    }

    public List<ReplacerInterface> getReplacerList() {
        synchronized (replacerListSortedOnKeyLength) {
            // Returns a copy taken under the lock, so callers can iterate while others add
            // replacers.
            return new ArrayList<ReplacerInterface>(replacerListSortedOnKeyLength);
        }
    }

    @Override
    public AbsoluteFile fromRelPath(UpdateClient updateClient, String relPath) {
        // Regex replace of each single backslash, so Windows separators match the slash-form keys.
        relPath = relPath.replaceAll("\\\\", "/");
        synchronized (replacerListSortedOnKeyLength) {
            for (ReplacerInterface replacer : replacerListSortedOnKeyLength) {
                // Plain prefix test, longest key first: ".%ProgramData/x.txt" matches
                // ".%ProgramData", and no separator after the key is required.
                if (relPath.startsWith(replacer.getKey())) {
                    // The value is fetched when the path is resolved, not when the replacer was
                    // added.
                    final String value = replacer.getValue(updateClient);
                    return new AbsoluteFile(replacer.getKey(), value, relPath);
                }
            }
        }
        // A path still starting with ".%" names a placeholder that no replacer covers; it is
        // rejected instead of being placed under the working directory.
        if (relPath.startsWith(".%")) { throw new WTFException("Unresolveable Relative Path: " + relPath); }
        // Other paths resolve against the client's working directory, with a null key.
        return new AbsoluteFile(null, updateClient.getWorkingDirectory().getAbsolutePath(), relPath);

    }

    protected String getProgramData() {
        return getProgramData(this.getLogger());
    }

    protected String getProgramFiles() {
        return DesktopSupportWindows.get32BitProgramFiles(this.getLogger());
    }

    public static String getProgramData(LogInterface logger) {
        String ret = null;
        // PROGRAMDATA is tried before ALLUSERSPROFILE; the labeled break leaves both loops at the
        // first value that is non-empty and exists on disk.
        final String[] pathes = new String[] { "PROGRAMDATA", "ALLUSERSPROFILE" };
        try {
            ENVS: for (final String name : pathes) {
                // The whole environment is scanned so that the variable name matches regardless of
                // case.
                for (final Map.Entry<String, String> entry : System.getenv().entrySet()) {
                    if (StringUtils.equalsIgnoreCase(entry.getKey(), name) && StringUtils.isNotEmpty(entry.getValue())) {
                        final File candidate = new File(entry.getValue());
                        if (candidate.exists()) {
                            ret = entry.getValue();
                            break ENVS;
                        }
                    }
                }
            }
        } catch (final Throwable e) {
            // Any failure is logged, and the fallbacks below still run.
            if (logger != null) {
                logger.log(e);
            }
        }
        if (StringUtils.isEmpty(ret)) {
            String appdata = System.getenv("APPDATA");
            if (appdata != null) {
                // Keeps the drive up to and including the first backslash:
                // "C:\Users\someone\AppData\Roaming" gives "C:\", then "C:\Users\All Users". With
                // no backslash the result is empty and this fallback is skipped.
                appdata = appdata.substring(0, appdata.indexOf("\\") + 1);
                if (StringUtils.isNotEmpty(appdata)) {
                    ret = appdata + "Users\\All Users";
                    if (new File(ret).exists()) {
                        try {
                            // An existing folder is stored in canonical form; if that fails, the
                            // path as built is kept.
                            ret = new File(ret).getCanonicalPath();
                        } catch (Throwable e) {
                            if (logger != null) {
                                logger.log(e);
                            }
                        }
                    } else {
                        ret = null;
                    }
                }
            }
        }
        if (StringUtils.isEmpty(ret)) {
            final String appdata = System.getenv("APPDATA");
            final String username = System.getenv("USERNAME");
            if (appdata != null && username != null) {
                if (StringUtils.containsIgnoreCase(appdata, username)) {
                    // Swaps the user folder segment: "C:\Documents and
                    // Settings\someone\Application Data" becomes "C:\Documents and Settings\All
                    // Users\Application Data", which is kept only if it exists.
                    ret = appdata.replace("\\" + username + "\\", "\\All Users\\");
                    if (!new File(ret).exists()) {
                        ret = null;
                    }
                }
            }
        }
        if (StringUtils.isEmpty(ret)) {
            // Last fallback is a fixed path; null is returned if it does not exist either.
            ret = "c:\\ProgramData";
            if (!new File(ret).exists()) {
                ret = null;
            }
        }
        if (ret != null) {
            // Strips every trailing separator, so "C:\ProgramData\" becomes "C:\ProgramData".
            while (ret.endsWith("/") || ret.endsWith("\\")) {
                ret = ret.substring(0, ret.length() - 1);
            }
            return ret;
        }
        return ret;

    }

    @Override
    public File getBackupFile(UpdateClient updateClient) {
        // For namespace main this is root/cfg/repos/main/revertlistV2.txt, like the other
        // per-repository files.
        return this.getResource(getStorageBase() + getRepoNameSpace(updateClient) + "/revertlistV2.txt");
    }

    protected String getStorageBase() {
        // Relative base for per-repository storage; an override moves all repository files at
        // once.
        return "cfg/repos/";
    }

    @Override
    public File getFailedCleanupsFile(UpdateClient updateClient) {
        return this.getResource(getStorageBase() + getRepoNameSpace(updateClient) + "/failedCleanupsV2.txt");
    }

    @Override
    public File getFilelist(UpdateClient updateClient) {
        return this.getResource(getStorageBase() + getRepoNameSpace(updateClient) + "/filelist.txt");
    }

    @Override
    public String getOptionalConfigPath(UpdateClient updateClient) {
        // Returns a path relative to the root, not a File, unlike the other getters.
        return getStorageBase() + getRepoNameSpace(updateClient) + "/extensions";

    }

    @Override
    public File getRepoStorageResource(UpdateClient updateClient, String path) {
        // An empty or null path gives the repository folder itself.
        if (StringUtils.isEmpty(path)) {

            return this.getResource(getStorageBase() + getRepoNameSpace(updateClient) + "/");
        } else {
            return this.getResource(getStorageBase() + getRepoNameSpace(updateClient) + "/" + path);
        }

    }

    @Override
    public File getRevisionFile(UpdateClient updateClient) {
        return this.getResource(getStorageBase() + getRepoNameSpace(updateClient) + "/rev");
    }

    @Override
    public File getServerOptionsFilePath(UpdateClient updateClient) {
        return this.getResource(getStorageBase() + getRepoNameSpace(updateClient) + "/serverOptions.json");
    }

    protected String getRepoNameSpace(UpdateClient updateClient) {
        // Read from the client's setup on each call, so the files follow that client's namespace.
        return updateClient.getSetup().getNamespace();
    }

    @Override
    public File getTmpFolder(UpdateClient updateClient) {
        // Not namespaced, so all repositories share this folder; the client argument does not
        // affect the result.
        return this.getResource("tmp/update/");
    }

    @Override
    public File getUIDFile(UpdateClient updateClient) {
        // Shared by all repositories and kept outside cfg/repos/.
        return this.getResource("cfg/uid");
    }

    protected File getResource(String path) {
        // Resolved against the current root at call time.
        return new File(getRoot(), path);
    }

}
