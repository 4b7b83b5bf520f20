package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.exchange.setup.UninstallRuleSet;

/**
 * Static configuration of the repository an UpdateClient updates.
 */
public interface UpdateClientSetupInterface {
    String getApplicationIdentifier();

    String getNamespace();

    /**
     * Base64 of the X.509 encoded RSA public key, or null.
     */
    String getPublicSignatureKey();

    /**
     * Update server URLs; the first one is the default.
     */
    String[] getUpdateServers();

    /**
     * Installation directory; null or empty: parent of the application's temp folder, relative:
     * below the application.
     */
    String getWorkingDirectory();

    /**
     * May be null.
     */
    UninstallRuleSet getUninstall();
}
