package org.jalvirix.updatesys.service;

import java.io.File;
import java.util.List;

/**
 * Finds the connect service installations of this system. Implementations need a public no-arg
 * constructor (ServiceUtils creates them by class name).
 */
public interface ConnectService {
    /**
     * A new, modifiable list; empty if there is none.
     */
    List<ServiceInstallation> getInstallations();

    /**
     * An installation whose service answers, or null.
     */
    ServiceInstallation getRunningServiceInstallation();

    List<File> getPossibleInstallationDirectories();

    /**
     * @return the installation in folder, or null; with validRunningInstallationsOnly only if its
     *         service answers
     */
    ServiceInstallation getInstallation(File folder, boolean validRunningInstallationsOnly);
}
