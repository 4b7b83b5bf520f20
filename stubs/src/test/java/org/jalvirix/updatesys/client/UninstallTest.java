package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.TreeMap;

import org.jalvirix.updatesys.client.uninstall.UninstallOptions;
import org.jalvirix.updatesys.transport.exchange.setup.RepoStorable;
import org.jalvirix.updatesys.transport.exchange.setup.UninstallRule;
import org.jalvirix.updatesys.transport.exchange.setup.UninstallRuleSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uninstall by the rules of the revision's .%repoconfig/uninstall.json and of the setup.
 */
public class UninstallTest {
    @TempDir
    File tmp;

    @Test
    public void removesWhatTheRulesIncludeAndKeepsWhatTheyExclude() throws Exception {
        final ClientFixture f = new ClientFixture(tmp);
        try {
            f.revision(1, "a.txt", "A", "plugins/p1/x.txt", "X", "plugins/p1/cfg/settings.txt", "S", "plugins/p2/y.txt", "Y", "data/d.txt", "D", "data/keep.me", "K",
                    ".%repoconfig/uninstall.json", "{\"repo\":\"demo\",\"rules\":[{\"dir\":\"plugins\",\"exclude\":[\"p1/cfg/.*\"]}]}");
            final RepoStorable setup = f.setup();
            setup.setUninstall(new UninstallRuleSet().rules(Arrays.asList(new UninstallRule().dir("data").exclude(new String[] { "keep\\.me" }))));
            final UpdateClient client = new UpdateClient(setup, f.builder()) {
            };
            ClientFixture.update(client);
            final File repoConfig = new File(f.storage, "cfg/repos/demo");
            assertTrue(new File(repoConfig, "uninstall.json").isFile());
            assertEquals(1, client.getCurrentRevision().getId());
            client.runUninstallation(new UninstallOptions(), null);
            final TreeMap<String, String> expected = new TreeMap<String, String>();
            expected.put("a.txt", "A");
            expected.put("data/", "/");
            expected.put("data/keep.me", "K");
            expected.put("plugins/", "/");
            expected.put("plugins/p1/", "/");
            expected.put("plugins/p1/cfg/", "/");
            expected.put("plugins/p1/cfg/settings.txt", "S");
            assertEquals(expected, ClientFixture.tree(f.app));
            assertEquals(-1, client.getCurrentRevision().getId());
            assertFalse(repoConfig.exists());
        } finally {
            f.stop();
        }
    }
}
