/*
 * Builds a real UpdateClient for tests from a fixed anonymous setup. The identifier and namespace
 * are "test", there is one loopback update server, and the working directory is "app" under the
 * given root. Clients created with the same root share stored state, which the reload checks in
 * other tests rely on.
 */
package org.jalvirix.updatesys.client;

import java.io.File;

import org.jalvirix.updatesys.transport.exchange.setup.UninstallRuleSet;

/**
 * An UpdateClient storing everything below a temporary root.
 */
public class TestClient {
    /**
     * publicKey goes to the setup unchanged; tests that check no signatures pass null.
     */
    public static UpdateClient create(final File root, final String publicKey) throws Exception {
        return new UpdateClient(new UpdateClientSetupInterface() {

            @Override
            public String getApplicationIdentifier() {
                return "test";
            }

            @Override
            public String getNamespace() {
                return "test";
            }

            @Override
            public String getPublicSignatureKey() {
                return publicKey;
            }

            @Override
            public String[] getUpdateServers() {
                // A loopback address, so no request leaves the machine.
                return new String[] { "http://127.0.0.1:9/" };
            }

            @Override
            public String getWorkingDirectory() {
                // Application files live in "app" below root, while DefaultImplBuilder receives
                // root itself.
                return new File(root, "app").getAbsolutePath();
            }

            @Override
            public UninstallRuleSet getUninstall() {
                return null;
            }
        }, new DefaultImplBuilder(null, root)) {
        };
    }
}
