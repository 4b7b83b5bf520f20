package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.exchange.ClientOptions;

/**
 * A verified ClientOptions entry of a package, run after the package is installed.
 */
public class ClientOptionsTask {
    private final String        relPath;
    private final ClientOptions clientOption;

    /**
     * relPath is the entry path, ending in ".clientOptions".
     */
    public ClientOptionsTask(String relPath, ClientOptions clientOption) {
        this.relPath = relPath;
        this.clientOption = clientOption;
    }

    public String getRelPath() {
        return relPath;
    }

    public ClientOptions getClientOption() {
        return clientOption;
    }
}
