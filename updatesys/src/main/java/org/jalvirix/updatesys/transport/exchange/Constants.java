package org.jalvirix.updatesys.transport.exchange;

public class Constants {
	public final static String NAMESPACE_LASTCHANCE           = "lastchance";
	public final static String NAMESPACE_CHLG                 = "chlg";


	public final static String NAMESPACE_LIC                  = "lic";
	/**
	 * TRACK namespace defines what revisions user has reached and what revision
	 * he is at now based on repos revision (can be snapsot). Also defined user
	 * features like debug updates etc..
	 */
	public final static String NAMESPACE_TRACK                = "track";
	/**
	 * IDS namespace defines hardeware (FS,Laptop,CPU ID's).
	 */
	public final static String NAMESPACE_IDS                  = "ids";
	/**
	 * BATCH namespace defines the requests that were bundled in this update
	 * request
	 */
	public final static String NAMESPACE_BATCH                = "batch";
	/**
	 * PKG namespace is used for every other request which is not in TRACK,IDS
	 * or BATCH namespace. msg types like login, get-package list etc..
	 */
	public final static String NAMESPACE_PKG                  = "pkg";
	/**
	 * UID namesapce is the users UID that has been returned by Server on first
	 * ping. Once user submitted his UID, server can validate his UID for every
	 * request and upate his tracking infos
	 */
	public final static String NAMESPACE_UID                  = "uid";
	/**
	 * namespace for exceptions sent by client. This is the crashlog folder and
	 * contains the official server answer for repairing this exception (if
	 * crashlog in that folder available
	 */
	public final static String EXCEPTIONS                     = "exception";
	/**
	 * defines if any dedupe operation should be performed
	 *
	 * possible values:
	 *
	 * new(default): generate new dedupe if missing. Will fall back to deprecated
	 * operation if dedupe generation fails.
	 * cache: will attempt to serve cached dedupe file first, if missing will fall back to new mode
	 * disabled: will not perform or use dedupe operations at all
	 * deprecated(or any unspecified value): use deprecated method to generate dedupe binary diffs
	 *
	 * DEDUPE_MODE will supersede the deprecated DEDUPE_MODE_DEPRECATED value
	 */
	public final static String DEDUPE_MODE                    = "dedup";
	@Deprecated
	public final static String DEDUPE_MODE_DEPRECATED         = "dedupe";
	public final static String CHANGELOG_REQUESTED            = "chlg";
	public final static String LANGUAGE                       = "lng";
	/**
	 * Destination Revision. This key is used to disable snapshots on upate. In
	 * some cases, we have to update from any snapshot that is newer than the
	 * dst version to this final version.
	 * DST should not be sent if those upates are installed via any installation service.
	 * Otherwise the client would need to remove snapshot jars and then install the requested dst version.
	 * So the client should set DST at startup every time and expect the server to compare it with SREV. And those two params (SREV and DST)
	 * are then used to detect the requeste dst version. If it is newer, we disable snapshots in all repos and just update to this revision.
	 * If it is same or older, we keep snapshots. note: if it is older, we do NOT roll back. we just don't update until the server gives an update for that version
	 *
	 *
	 */
	public final static String REQUESTED_DEST_REVISION        = "dst";
	public final static String AWFC_XZ_ENABLED                = "awfcxz";
	public final static String ZIP_ENABLED                    = "zip";
	/**
	 * BISChecksum XZ Zip Support. When the client supports, no format conversion will be done.
	 */
	public final static String ZIP_XZ_SUPPORT_ENABLED         = "zipxz";
	/**
	 * An ID of the Update Procedure, User has started incl if this is a selftest
	 */
	@Deprecated
	public final static String RUNTYPE                        = "rt";
	/**
	 * 1 if this is a selftest (just server side keys) 0 or null if no selftest at all
	 */
	public final static String SELFTEST                    = "st";
	/**
	 * this is a unique uid for this tracking call
	 */
	public final static String TRACKING_CALL_DATA             = "data";
	public final static String JVM_64BIT                      = "jvm64";
	public final static String JVM_VERSION                    = "java";
	public final static String OPERATING_SYSTEM_64BIT         = "os64";
	public final static String PROTOCOL_VERSION               = "pv";
	public final static String EXTENSIONS_TO_ADD              = "eip";
	public final static String EXTENSIONS_INSTALLED           = "eid";
	public final static String EXTENSIONS_TO_REMOVE           = "eir";
	public final static String JAR_NAME                       = "jn";
	public final static String JAR_DIFF_ENABLED               = "jdiff";
	public final static String OPERATING_SYSTEM               = "os";
	public final static String OPERATING_SYSTEM_RELEASE       = "osr";
	public final static String PUBLIC_KEY_HASH                = "pkh";
	public final static String CLIENT_VERSION                 = "cv";

	/**
	 * Installed Repository Revision. will tell the server which revision was
	 * installed at the time of update.
	 */
	public final static String REPO_INSTALLED_REVISION        = "srev";
	/**
	 * Requested Repository Revision. Revisions sent along with the update
	 * request to the server. The server will add info of current revision to
	 * this request. Usually you send the revision u matches u repos maximum,
	 * and the server will tel your there is no update. you only add one NS_REV
	 * even if you checked multiple repos. This properity will not be used
	 * internally by the data servers. Only to tell the Webfrontend of current
	 * Myjd Revision of a user.
	 */
	public final static String REPO_REVISION                  = "rev";
	/**
	 * Revision of the Updater it self. If the update is available then a
	 * revision is provides (libs and updater.jar may be different to jd.jar)
	 * this superRevision is set to the current jd.jar revision We use this
	 * mainly to avoid that users will our Clients never update
	 */
	public final static String UPDATER_SUPER_REVISION         = "surev";
	/**
	 * Revision of the Updater it self.
	 */
	public final static String UPDATER_REVISION               = "urev";
	/**
	 * Official UID. this is the UID of the User - called REALUID in the
	 * Mongoserver. On the first get request every client has no Official UID
	 * and servers return a random one, that is sent to the client and has to be
	 * accepted via HID confirmation with the HID server.
	 * 
	 * after updating the HIDwill change its uid and usually return an ouid.
	 */
	public final static String UID                            = "uid";

	public static final String REPO_NAME                      = "app";
	public static final String STAGING_GROUP                  = "ct";
	public static final String REQUESTS_COUNT                 = "rcnt";
	public static final String ACTIVE_MINUTES_COUNT           = "mcnt";
	public static final String SESSION_COUNTER                = "scnt";
	public static final String SESSION_START_TIME             = "stm";
	public static final String HARDWARE_ID                    = "hid";
	public static final String BASE_BOARD_UUID                = "csp";
	public static final String BATCH_JOBS                     = "jobs";
	public static final String CPU_TYPE_ID                    = "cpi";
	public static final String BASE_BOARD_SERIAL              = "bbs";
	public static final String NETWORK_MAC                    = "mac";

	public static final String BATCH_REQUEST                  = "batch";
	public static final String BIOS_SERIAL                    = "bs";

	public static final String CPU_ARCHITECTUR                = "arch";
	public static final String HARDWARE_ID_ACK                = "hidAck";
	public static final String HARDWARE_ID_NEW                = "hidNew";
	public static final String OLD_UID                        = "ouid";
	public static final String CUID                           = "cuid";
	public static final String CONNECT_BUILD_VERSION          = "cBuild";
	public static final String CONNECT_REVISION               = "cRev";
	public static final String CONNECT_REPO                   = "cRepo";
	public final static String FILE_EXT_JARSIGNATURE          = ".jarSignature";
	public final static String FILE_EXT_SVN                   = ".svn";
	public final static String FILE_EXT_UPDATESIGNATURE       = ".updateSignature";
	public final static String FILE_EXT_DEDUPLICATIONSIGNATURE= ".dedupSignature";
	public final static String FILE_EXT_REMOVEDFILE           = ".removed";
	public final static String FILE_EXT_PURGEDFILE            = ".purged";
	public final static String FILE_EXT_JAR                   = ".jar";
	public final static String CLIENT_OPTIONS                 = ".clientOptions";
	public final static String SERVER_OPTIONS                 = ".serverOptions";
	public final static String NL                             = "\r\n";
	public final static String FILE_EXT_UPDJARDIFF            = ".updJarDiff";
	public final static String CONTENT_APPFILELIST            = "AppFileList";
	public final static String CONTENT_CHANGELOG              = "ChangeLog";
	public final static String CONTENT_FILESETLISTV1          = "FileSetListV1";
	public final static String CONTENT_FILESETLISTV2          = "FileSetListV2";
	public final static String CONTENT_FILELISTV1             = "FileListV1";
	public final static String CONTENT_FILELISTV2             = "FileListV2";
	public final static String CONTENT_LISTREVV1              = "ListRevV1";
	public static final String HTTP_HEADER_FCGI               = "JCGI";
	public static final String JOB_RESPONSE_ACCEPT_HID        = "ACK_HID";
	public static final String JOB_RESPONSE_NEW_UID           = "UID";
	public static final String JOB_RESPONSE_REQUEST_HID_DETAILS = "HIDDetails";
	public static final String JOB_RESPONSE_WAITING_FOR_ASYNC_DB_LOOKUP = "ASYNC";
	public static final String JOB_RESPONSE_MONGO_ASYNC_QUEUE_FULL     = "BUSY";
	public static final String JOB_RESPONSE_WAIT_FOR_HID      = "WAIT_HID";
	public static final String SIBLING_REPOS                  = "repos";
	public static final String RESPONSE_HEADER_UPDATE_SERVER_VERSION = "X-USV";

	public static final String CONNECT_SERVICE_VERSION        = "csVer";
	public static final String RESUME                         = "resume";
	public static final String RESUME_POSITION                = "rPos";
	public static final String RESUME_HISTORY                 = "rHist";
    public static final String HARDWARE_ID_STATIC             = "hidSta";

	/**
	 * Android Boot Count
	 */
	public static final String TPM_BOOT_COUNT               = "bc";
	/**
	 * Android Resume Count
	 */
	public static final String TPM_RESUME_COUNT             = "rc";

	public static final String JOB_RESPONSE_SET_STAGING_GROUP = "setGroup";
	public static final String REMOTE_STAGING_GROUP           = "rg";
	public static final String UPDATE_CYCLE_COUNT             = "cycle";

	public static final String GUI_VISIBLE                    = "gui";
	public static final String EVENT_GUI_HIDDEN               = "guiShow";
	public static final String EVENT_GUI_SHOWN                = "guiHide";
	public static final String EVENT_START_MANUAL_UPDATE               = "clickedTrayStart";

	public static final String CONNECT_SERVICE_DEPLOYER       = "csDep";
	public static final String CONNECT_SERVICE_PROVIDER       = "csPro";
	public static final String JOB_RESPONSE_REQUEST_DIALOG    = "dialog";
	public static final String EVENT_EXPERT_MODE_ENABLED      = "expEnabled";
	public static final String EVENT_EXPERT_MODE_DISABLED     = "expDisabled";
	public static final String EVENT_EXPERT_PASSWORD_FAILED   = "expFailed";
	public static final String JOB_RESPONSE_REPOS = "repos";

	public static final String JAVA_VERSION = "jvm";
	public static final String EVENT_EXIT = "exit";


	public static final String EVENT_RESTART = "restart";
	public static final String EVENT_OPEN_SETTINGS = "settings";
	public static final String JOB_RESPONSE_DEPENDENCIES = "dependencies";
	public static final int SERVER_PROTOCOL_VERSION_17_09_2019 = 1;

    public static final String VALUE_HARDWARE_ID_DISABLED_BY_CLIENT = "no";

    public static final String VALUE_HARDWARE_ID_UNSUPPORTED_BY_CLIENT = "na";

    public final static String SESSION_START_TIME_SYNC_TYPE = "stm_st";

    /**
     * time in UTC ms when system booted up
     */
    public static final String BOOT_TIME = "bt";
    public static final String SYSTEM_INSTALLATION_TIME = "sit";
    public static final String UPTIME = "ut";
}
