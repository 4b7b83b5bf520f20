package org.jalvirix.updatesys.client.uninstall;

/**
 * Selects the parts runUninstallation removes. All parts are selected by default.
 */
public class UninstallOptions {
    private boolean extensions = true;
    private boolean rules      = true;
    private boolean meta       = true;

    /**
     * The optional extension lists (extensions*.json).
     */
    public boolean isExtensions() {
        return extensions;
    }

    public void setExtensions(boolean extensions) {
        this.extensions = extensions;
    }

    /**
     * The revision file and the files matched by the uninstall rules.
     */
    public boolean isRules() {
        return rules;
    }

    public void setRules(boolean rules) {
        this.rules = rules;
    }

    /**
     * Failed cleanups, file list, server options and the repo storage folder.
     */
    public boolean isMeta() {
        return meta;
    }

    public void setMeta(boolean meta) {
        this.meta = meta;
    }
}
