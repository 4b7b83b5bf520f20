package org.jalvirix.updatesys.client.uninstall;

/**
 * Selects the parts runUninstallation removes; all parts are selected.
 */
public class UninstallOptions {
    /**
     * The optional extension lists (extensions*.json).
     */
    public boolean isExtensions() {
        return true;
    }

    /**
     * The revision file and the files matched by the uninstall rules.
     */
    public boolean isRules() {
        return true;
    }

    /**
     * Failed cleanups, file list, server options and the repo storage folder.
     */
    public boolean isMeta() {
        return true;
    }
}
