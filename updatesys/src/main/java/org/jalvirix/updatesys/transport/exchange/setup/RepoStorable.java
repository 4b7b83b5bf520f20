/*
 * Holds one repository's update setup as a JSON-storable bean. Every field has a plain getter and
 * setter, and the annotations on the getters carry each value's documentation, example and
 * validation condition. Through UpdateClientSetupInterface the same object answers as a client
 * setup, mapping the application identifier to repoName and the working directory to rootPath, so
 * changing either field changes both views. The two deprecated interval properties accept values
 * but keep nothing, and fields with no initializer stay null, false or 0 until a setter or the
 * JSON sets them.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import java.util.ArrayList;
import java.util.List;

import org.jalvirix.storage.FailLevel;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;
import org.jalvirix.storage.StorableValidateCondition;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.txtresource.LocaleMap;
import org.jalvirix.updatesys.client.UpdateClientSetupInterface;
import org.jalvirix.updatesys.transport.exchange.signature.Signature;

/**
 * Repository setup as stored JSON. The StorableDoc, StorableExample and StorableValidateCondition
 * annotations on the getters document and check each field.
 */
public class RepoStorable implements Storable, UpdateClientSetupInterface {

    /**
     * Type token for reading a RepoStorable from JSON.
     */
    public static final TypeRef<RepoStorable> TYPE = new TypeRef<RepoStorable>(RepoStorable.class) {
    };

    /**
     * Public as well as exposed by get_id and set_id. Documented as reserved.
     */
    public String                             _id;
    /**
     * Has no initializer, so it is null until set; its getter documents it as reserved.
     */
    private String                            action;

    /**
     * Both proxy dialogs are allowed unless the stored config turns them off.
     */
    private boolean                           askForProxyAuthEnabled          = true;
    private boolean                           askForProxyEnabled              = true;

    /**
     * Has no initializer, so it stays 0 unless the stored JSON sets it. The example value 600000
     * is 10 minutes.
     */
    private int                               checkInterval;

    /**
     * 3600000 ms is one hour.
     */
    private long                              delayAfterClickingLater         = 3600000;

    /**
     * Localized names keyed by language code, as in the getter's example with "en" and "de"; null
     * until set, and the getter documents repoName as the fallback when it is empty.
     */
    private LocaleMap                                   displayNames;

    /**
     * Holds regular expressions, not literal paths; the getter's example decodes to the same
     * pattern that main tests against a sample path.
     */
    private ArrayList<String>                 doNotDeletePathes;

    private ArrayList<DoNotTouchPathEntry>    doNotTouchPathes;

    /**
     * 7 * 24 * 60 * 60 * 1000 = 604800000 ms, which is one week. The trailing l makes the last
     * product a long, so longer spans do not overflow int. For example, 30 days is 2592000000,
     * which is above the int maximum of 2147483647.
     */
    private long                              forceConnectionWarningDialogTimeout =   7 * 24 * 60 * 60 * 1000l;

    private String                            group;

    /**
     * Defaults to 2, and unlike the two discarded interval properties its setter still stores the
     * value.
     */
    private int                               maxDownloadRetriesPerMirror     = 2;

    /**
     * Must pass the same three-character, no-whitespace check as repoName.
     */
    private String                            namespace;

    private List<DynLink>                     pathLinks;

    private List<ProcessReference>            processes;

    /**
     * Package-private, with a default weight of 1 (100%). A value of 2 counts the repository twice
     * in the aggregated progress.
     */
    int                                       progressMultiplicator           = 1;

    private String                            publicSignatureKey;

    private String                            repoName;

    private String                            rootPath;

    private Signature                         signature;

    /**
     * 12 * 60 * 60 * 1000 = 43200000 ms, which is 12 hours.
     */
    private long                              silentTimeAfterCancelProxyDialog =  12 * 60 * 60 * 1000l;

    /**
     * Compared alphabetically, so numbers need padding: "003" sorts before "010", while an
     * unpadded "3" would sort after "10" because '3' is greater than '1'.
     */
    private String                            sortOn;

    private UninstallRuleSet                  uninstall;

    /**
     * By the getter's doc the first entry is the update server endpoint and the remaining entries
     * are its mirrors.
     */
    private String[]                          updateServers;

    /**
     * Fluent form of setAskForProxyAuthEnabled that returns this, so calls can be chained, for
     * example new RepoStorable().askForProxyAuthEnabled(false).
     */
    public RepoStorable askForProxyAuthEnabled(final boolean askForProxyAuthEnabled) {
        this.setAskForProxyAuthEnabled(askForProxyAuthEnabled);
        return this;
    }

    @StorableDoc("Reserved. Leave empty")
    public String get_id() {
        return _id;
    }

    @StorableDoc("Reserved. Leave empty")
    public String getAction() {
        return action;
    }

    /**
     * As an int the interval tops out at 2147483647 ms, about 24.8 days.
     */
    @StorableDoc("Unit: milliseconds. How often shall Connect check this repository for updates.")
    @StorableExample("600000")
    public int getCheckInterval() {
        return checkInterval;
    }

    @StorableDoc("Unit: milliseconds. How long shall Connect wait for a recheck if the user clicked 'Install later'")
    @StorableExample("3600000")
    public long getDelayAfterClickingLater() {
        return delayAfterClickingLater;
    }

    @StorableDoc("The display name of the repository. If empty, 'repoName' is used. ")
    @StorableExample("{\"en\":\"My Software\",\"de\":\"Meine Software\"}")
    public LocaleMap getDisplayNames() {
        return displayNames;
    }

    /**
     * Prints true because the pattern matches the sample path: the leading dot matches any
     * character, [/\\] matches the backslash before test, .* takes test\abc and \.exe$ takes the
     * end. It then prints the pattern passed through serializeToJson twice, to show how its
     * backslashes are escaped for the StorableExample text.
     */
    public static void main(String[] args) {
        System.out.println(".%CONNECT\\test\\abc.exe".matches(".%CONNECT[/\\\\].*\\.exe$"));

        System.out.println(JSonStorage.serializeToJson(JSonStorage.serializeToJson(".%CONNECT[/\\\\].*\\.exe$")));

    }

    /**
     * After Java and JSON unescaping the example holds one pattern, .%CONNECT[/\\].*\.exe$, the
     * same one main checks; each backslash of the regex appears four times in the Java source.
     */
    @StorableDoc("A list of paths regular expressions that cannot be removed, even if the server asks so. .% DynLinks can be used.")
    @StorableExample("[\".%CONNECT[/\\\\\\\\].*\\\\.exe$\"]")
    public ArrayList<String> getDoNotDeletePathes() {
        return doNotDeletePathes;
    }

    @StorableDoc("A list of rules that cannot be modified, even if the server asks so. .% DynLinks can be used.")
    @StorableExample("[{}]")
    public ArrayList<DoNotTouchPathEntry> getDoNotTouchPathes() {
        return doNotTouchPathes;
    }

    /**
     * The example equals the one-week default of the field.
     */
    @StorableDoc("Unit: milliseconds. If Connect could not reach the server for more than forceConnectionWarningDialogTimeout milliseconds, Connect will ask the user for a proper connection setup.")
    @StorableExample("604800000")
    public long getForceConnectionWarningDialogTimeout() {
        return forceConnectionWarningDialogTimeout;
    }

    /**
     * Always returns 0. Its setter discards the value, so nothing is kept.
     */
    @Deprecated
    public long getForceProxyDialogTimeout() {
        return 0;
    }

    /**
     * Matched case-sensitively, so "alpha" would not match a group named "ALPHA"; null stands for
     * every client outside a named group.
     */
    @StorableDoc("The staging group. null for 'all others'. The group must  case sensitive match a group defined in the admintool or null.")
    @StorableExample("\"ALPHA\"")
    public String getGroup() {
        return group;
    }

    /**
     * Deprecated, but the field is still stored and defaults to 2.
     */
    @Deprecated
    public int getMaxDownloadRetriesPerMirror() {
        return maxDownloadRetriesPerMirror;
    }

    /**
     * The pattern needs two non-whitespace characters, then any number, then a final one, so at
     * least 3 in all. "abc" passes and "ab" fails.
     */
    @StorableDoc("A absolute unique identifier accross all servers. By default this is <reponame>@<domain[0]>. The namespace is used to store all repository related information.")
    @StorableExample("\"MY_UNIQUE_REPO_ID\"")
    @StorableValidateCondition(value = "{\"§regex\":\"^\\\\S{2}\\\\S*\\\\S$\"}", description = "At least 3 characters, no whitespaces")
    public String getNamespace() {
        return namespace;
    }

    /**
     * Always returns 0. setPackagePollInterval ignores its argument.
     */
    @Deprecated
    public long getPackagePollInterval() {
        return 0;
    }

    /**
     * An empty list only raises a WARNING-level condition, not a hard failure.
     */
    @StorableDoc("A list to define the Dynamic Paths linking. ")
    @StorableExample("[{}]")
    @StorableValidateCondition(value = "{\"§size\":{\"§gt\":0}}", level = FailLevel.WARNING, description = "Each Repository should have at least one .% Dynamic Path Link to the installation directory of your software")
    public List<DynLink> getPathLinks() {
        return pathLinks;
    }

    @StorableExample("[{}]")
    @StorableDoc("A list of proccesses that must be blocked on closed during installation")
    public List<ProcessReference> getProcesses() {
        return processes;
    }

    /**
     * The example 1 matches the field's default weight.
     */
    @StorableExample("1")
    @StorableDoc("A multiplicator used for aggregated progress calculation. If set to 2, the repository will get weighted 200%")
    public int getProgressMultiplicator() {
        return progressMultiplicator;
    }

    /**
     * Kept as Base64 text only; nothing in this class decodes or checks the key.
     */
    @StorableDoc("The repository public key in Base64 format")
    @StorableExample("\"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlb+iF7mLa2dYrTn/O2M2p3ofu+bhMFQiko39ilOeSOn9RKlEKiaN5U0rhCyyd0YVaf3dZIgdVvU+IXEO5cKuVNwkyODpXcUevCedBRewHHcGAXmYUB7m0GYs9zsdjoC6jshxQqvYDpdwFhBOMBebctAZeiVKjPISc2MZ5HZufZlbSPBeCxnE4+IalL+Z3tigAr0mvZau/upyUPu6wveaVYdSm219gkzQ2lCybPdvCsWR3lhFLgCQeVHUmOP8K7khEGRFsmbQvytQZpTVnY7FzjZ2dYU4xT6a2Vwfds2gMzoiOdbdIaQ7xqDvreWsFCCO7un2cUTB3f93UIsVaNd4xwIDAQAB\"")
    public String getPublicSignatureKey() {
        return publicSignatureKey;
    }

    /**
     * Same rule as namespace: at least 3 characters and no whitespace anywhere.
     */
    @StorableExample("\"MY_REPO\"")
    @StorableDoc("The repository id.  - must match the server id.")
    @StorableValidateCondition(value = "{\"§regex\":\"^\\\\S{2}\\\\S*\\\\S$\"}", description = "At least 3 characters, no whitespaces")
    public String getRepoName() {
        return repoName;
    }

    /**
     * The example null leaves the installation root at its documented default, the client's own
     * installation directory.
     */
    @StorableDoc("The installation root. default: Connect installation directory. Can be ignored if you use only Dynamic Paths.")
    @StorableExample("null")
    public String getRootPath() {
        return rootPath;
    }

    /**
     * The update client setup view: the repository name identifies the application.
     */
    public String getApplicationIdentifier() {
        return getRepoName();
    }

    /**
     * The update client setup view: the installation root is the working directory.
     */
    public String getWorkingDirectory() {
        return getRootPath();
    }

    @StorableDoc("Reserved for Dynamic Repos")
    public Signature getSignature() {
        return signature;
    }

    @StorableDoc("Unit: milliseconds. Connect does not ask for a proxy for * milliseconds after the user canceled the dialog")
    @StorableExample("43200")
    public long getSilentTimeAfterCancelProxyDialog() {
        return silentTimeAfterCancelProxyDialog;
    }

    @StorableExample("\"003\"")
    @StorableDoc("Defines the order (alphabetic) of the repositories in the main table. By default, the repoName is used.")
    public String getSortOn() {
        return sortOn;
    }

    @StorableDoc("a ruleset that defines which actions have to be performed on uninstallation.")
    @StorableExample("{}")
    public UninstallRuleSet getUninstall() {
        return uninstall;
    }

    @StorableDoc("A list of the updateserver endpoint and its mirrors")
    @StorableExample("[\"https://updates.example/jcgi/\"]")
    @StorableValidateCondition("{\"0\":{\"§regex\":\"^https?://.+$\"}}")
    public String[] getUpdateServers() {
        return updateServers;
    }

    @StorableDoc("If enabled, Connect can ask the user for proxy credentials in a dialog (if no connection to the updateserver could be estabilished without)")
    @StorableExample("true")
    public boolean isAskForProxyAuthEnabled() {
        return askForProxyAuthEnabled;
    }

    @StorableDoc("If enabled, Connect can ask the user for proxy or gateway setup in a dialog (if no connection to the updateserver could be estabilished without)")
    @StorableExample("true")
    public boolean isAskForProxyEnabled() {
        return askForProxyEnabled;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAskForProxyAuthEnabled(final boolean askForProxyAuthEnabled) {
        this.askForProxyAuthEnabled = askForProxyAuthEnabled;
    }

    public void setAskForProxyEnabled(final boolean askForProxyEnabled) {
        this.askForProxyEnabled = askForProxyEnabled;
    }

    public void setCheckInterval(int checkInterval) {
        this.checkInterval = checkInterval;
    }

    /**
     * No check is made on the value, so zero or negative delays are stored as given.
     */
    public void setDelayAfterClickingLater(long delay) {
        this.delayAfterClickingLater = delay;

    }

    public void setDisplayNames(LocaleMap readableName) {
        this.displayNames = readableName;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show
     * through getDoNotDeletePathes; the other list and array setters here work the same way.
     */
    public void setDoNotDeletePathes(ArrayList<String> doNotDeletePathes) {
        this.doNotDeletePathes = doNotDeletePathes;
    }

    public void setDoNotTouchPathes(ArrayList<DoNotTouchPathEntry> doNotTouchPathes) {
        this.doNotTouchPathes = doNotTouchPathes;
    }

    public void setForceConnectionWarningDialogTimeout(long forceConnectionWarningDialogTimeout) {
        this.forceConnectionWarningDialogTimeout = forceConnectionWarningDialogTimeout;
    }

    /**
     * Discards the value so old configs still load. The getter stays at 0.
     */
    @Deprecated
    public void setForceProxyDialogTimeout(long forceProxyDialogTimeout) {

    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setMaxDownloadRetriesPerMirror(int maxDownloadRetriesPerMirror) {
        this.maxDownloadRetriesPerMirror = maxDownloadRetriesPerMirror;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Discards the value so old configs still load. The getter stays at 0.
     */
    @Deprecated
    public void setPackagePollInterval(long packagePollInterval) {

    }

    public void setPathLinks(List<DynLink> pathLinks) {
        this.pathLinks = pathLinks;
    }

    /**
     * The list names processes that must be blocked or closed during installation, per the
     * getter's doc.
     */
    public void setProcesses(List<ProcessReference> lockedApplicationsDuringInstallation) {
        this.processes = lockedApplicationsDuringInstallation;
    }

    /**
     * No range check: 0 or a negative weight is stored as given, and only the getter's doc names 1
     * as the normal value.
     */
    public void setProgressMultiplicator(int progressMultiplicator) {
        this.progressMultiplicator = progressMultiplicator;
    }

    public void setPublicSignatureKey(final String publicKey) {
        this.publicSignatureKey = publicKey;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    public void setSilentTimeAfterCancelProxyDialog(long silentTimeAfterCancelProxyDialog) {
        this.silentTimeAfterCancelProxyDialog = silentTimeAfterCancelProxyDialog;
    }

    public void setSortOn(String sortOn) {
        this.sortOn = sortOn;
    }

    public void setUninstall(UninstallRuleSet uninstall) {
        this.uninstall = uninstall;
    }

    /**
     * The array is kept as passed; its index 0 is the entry the getter's validation condition
     * checks.
     */
    public void setUpdateServers(String[] updateServers) {
        this.updateServers = updateServers;
    }

}
