package org.jalvirix.updatesys.client;

/**
 * Passed to runUninstallation by the caller; the uninstallation does not report to it yet.
 */
public interface UninstallStatusInterface {

}
