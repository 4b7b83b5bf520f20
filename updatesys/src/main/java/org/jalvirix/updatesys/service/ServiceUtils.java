/*
 * Chooses one ConnectService implementation when the class is first initialized and exposes its
 * lookups through static wrappers that turn any Throwable into an empty list or null. The
 * implementation comes from the CONNECT_SERVICE_CLASS system property if set, otherwise from the
 * operating system family. validateConnectServicePackage separately checks that a package file,
 * its signature file and a non-empty launch.bat entry are present.
 */
package org.jalvirix.updatesys.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.zip.ZipIOReader;

public class ServiceUtils {
    public static final String CONNECT_SERVICE_CLASS = "CONNECT_SERVICE_CLASS";
    private static ConnectService CONNECTSERVICE;
    static {
        // A named class is created reflectively with its no-argument constructor; any of the three
        // caught reflection failures aborts class initialization via WTFException.
        String cls = System.getProperty(CONNECT_SERVICE_CLASS);
        if (cls != null) {
            try {
                CONNECTSERVICE = (ConnectService) Class.forName(cls).newInstance();
            } catch (InstantiationException e) {

                throw new WTFException(e);
            } catch (IllegalAccessException e) {
                throw new WTFException(e);
            } catch (ClassNotFoundException e) {
                throw new WTFException(e);
            }
        }
        if (CONNECTSERVICE == null) {

            // Without the property, Windows gets ConnectServiceWindowsImpl and every other family
            // a DummyConnectService.
            switch (CrossSystem.getOSFamily()) {
            case WINDOWS:
                CONNECTSERVICE = new ConnectServiceWindowsImpl();
                break;
            default:
                CONNECTSERVICE = new DummyConnectService();
                break;

            }

        }
    }

    public static ConnectService getConnectService() {

        return CONNECTSERVICE;
    }

    public static List<ServiceInstallation> getInstallations() {
        try {
            // Failures are swallowed here, so callers cannot tell an error from having no
            // installations.
            return getConnectService().getInstallations();
        } catch (Throwable e) {
            return new ArrayList<ServiceInstallation>(0);

        }
    }

    public static ServiceInstallation getRunningServiceInstallation() {
        try {
            return getConnectService().getRunningServiceInstallation();
        } catch (Throwable e) {
            return null;
        }
    }

    public static List<File> getPossibleInstallationDirectories() {
        try {
            return getConnectService().getPossibleInstallationDirectories();
        } catch (Throwable e) {
            return new ArrayList<File>(0);
        }
    }

    public static ServiceInstallation getInstallation(File folder, boolean validRunningInstallationsOnly) {
        try {
            return getConnectService().getInstallation(folder, validRunningInstallationsOnly);
        } catch (Throwable e) {
            return null;
        }
    }

    public static class CSValidationException extends Exception {
        public CSValidationException(Throwable e) {
            super(e);

        }

        public CSValidationException(String message) {
            super(message);

        }

    }

    public static void validateConnectServicePackage(final File packagePath) throws CSValidationException {
        try {
            if (packagePath == null || !packagePath.isFile()) {
                throw new CSValidationException(packagePath + " does not exist");
            }
            // Only the existence of the sibling signature file is checked; for app.zip it looks
            // for app.zip.signature.
            final File sigFile = new File(packagePath.getAbsolutePath() + ".signature");
            if (!sigFile.exists()) {
                throw new CSValidationException("Signature missing: " + sigFile);
            }
            ZipIOReader zipReader = new ZipIOReader(packagePath);
            try {
                // An entry named launch.bat must exist and report a size above zero.
                if (zipReader.getZipEntry("launch.bat") == null) {
                    throw new CSValidationException("no " + packagePath.getName() + "!launch.bat found!");

                } else if (zipReader.getZipEntry("launch.bat").getSize() <= 0) {
                    throw new CSValidationException("" + packagePath.getName() + "!launch.bat is empty!");

                }
            } finally {
                // The reader is closed even when validation fails.
                zipReader.close();
            }
        } catch (CSValidationException e) {
            // Validation errors pass through unchanged; any other Throwable, such as an I/O error
            // opening the zip, is wrapped so callers handle one checked type.
            throw e;
        } catch (Throwable e) {
            throw new CSValidationException(e);
        }
    }
}
