/*
 * Null-object ConnectService: every query reports that nothing was found, so callers need no
 * platform check.
 */
package org.jalvirix.updatesys.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * For systems without a connect service: there are no installations.
 */
public class DummyConnectService implements ConnectService {
    @Override
    public List<ServiceInstallation> getInstallations() {
        // Returns a fresh list on each call, as the interface requires, so callers may add to it
        // without affecting later calls.
        return new ArrayList<ServiceInstallation>();
    }

    @Override
    public ServiceInstallation getRunningServiceInstallation() {
        return null;
    }

    @Override
    public List<File> getPossibleInstallationDirectories() {
        return new ArrayList<File>();
    }

    @Override
    public ServiceInstallation getInstallation(File folder, boolean validRunningInstallationsOnly) {
        return null;
    }
}
