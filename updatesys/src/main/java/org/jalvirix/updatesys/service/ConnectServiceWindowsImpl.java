/*
 * Discovers connect service installations on Windows by scanning folders and reading each folder's
 * service.json. getPossibleInstallationDirectories supplies the candidate folders.
 * getInstallations and getRunningServiceInstallation both loop over them and pass each to
 * getInstallation: the first keeps every folder with a well-formed info file, the second probes
 * each service over HTTP and stops at the first that reports a positive version. No state is kept
 * between calls, so every call scans the disk again.
 */
package org.jalvirix.updatesys.service;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.DefaultPathBuilder;
import org.jalvirix.utils.IO;

/**
 * Finds connect service installations below %PROGRAMDATA%\ConnectService\: every folder directly
 * below it is a possible installation. A running service keeps the file
 * <installation folder>\service.json there, UTF-8 JSON {"port":&lt;int&gt;,"accessToken":"&lt;token&gt;"},
 * written when it starts listening on 127.0.0.1:port and deleted when it stops.
 */
public class ConnectServiceWindowsImpl implements ConnectService {
    public static final String                            FOLDER    = "ConnectService";
    public static final String                            INFO_FILE = "service.json";
    /**
     * The anonymous subclass keeps the generic map type, so JSonStorage can restore service.json
     * into a HashMap.
     */
    private static final TypeRef<HashMap<String, Object>> INFO      = new TypeRef<HashMap<String, Object>>() {
    };

    @Override
    public List<ServiceInstallation> getInstallations() {
        final List<ServiceInstallation> ret = new ArrayList<ServiceInstallation>();
        for (final File folder : getPossibleInstallationDirectories()) {
            final ServiceInstallation installation = getInstallation(folder, false);
            if (installation != null) {
                ret.add(installation);
            }
        }
        return ret;
    }

    @Override
    public ServiceInstallation getRunningServiceInstallation() {
        // Folders come in File.listFiles order, which is unsorted, so with several answering
        // services the one returned is not fixed.
        for (final File folder : getPossibleInstallationDirectories()) {
            final ServiceInstallation installation = getInstallation(folder, true);
            if (installation != null) {
                return installation;
            }
        }
        return null;
    }

    @Override
    public List<File> getPossibleInstallationDirectories() {
        final List<File> ret = new ArrayList<File>();
        // If there is no program data folder, the result is an empty list rather than an error.
        final String programData = DefaultPathBuilder.getProgramData(LogV3.defaultLogger());
        if (programData != null) {
            // listFiles returns null when the ConnectService folder is absent or cannot be read,
            // and plain files beside the folders are skipped.
            final File[] folders = new File(programData, FOLDER).listFiles();
            if (folders != null) {
                for (final File folder : folders) {
                    if (folder.isDirectory()) {
                        ret.add(folder);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public ServiceInstallation getInstallation(File folder, boolean validRunningInstallationsOnly) {
        final File file = new File(folder, INFO_FILE);
        if (!file.isFile()) {
            return null;
        }
        try {
            final HashMap<String, Object> info = JSonStorage.restoreFromString(new String(IO.readFile(file), "UTF-8"), INFO);
            // The port may be any JSON number type and is cut to an int by intValue. A missing or
            // wrongly typed key means there is no installation.
            if (info == null || !(info.get("port") instanceof Number) || !(info.get("accessToken") instanceof String)) {
                return null;
            }
            final ServiceInstallation ret = new ServiceInstallation(((Number) info.get("port")).intValue(), (String) info.get("accessToken"));
            // Probing costs an HTTP round trip of up to 10 s to connect plus 10 s to read. A
            // refused connection throws and lands in the generic catch below, which logs it, so a
            // leftover info file yields null.
            if (validRunningInstallationsOnly) {
                ret.loadVersion();
                if (ret.getVersion() <= 0) {
                    return null;
                }
            }
            return ret;
        } catch (final InterruptedException e) {
            // Sets the interrupt flag again, so callers further up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            return null;
        } catch (final Exception e) {
            LogV3.defaultLogger().log(e);
            return null;
        }
    }
}
