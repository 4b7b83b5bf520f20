/*
 * Tests AutosetInstallDirAction against a proxied InstallerContext that serves variables from a
 * map, reports the product "App" 1.0, keeps the installation directory and records each
 * setVariable call. The install helper runs a new action with a folder name and requires install
 * to return true. The tests then check the directory and the recorded variables for a preset
 * directory, file link parsing and the unattended folder.
 */
package org.jalvirix.install4j;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AutosetInstallDirActionTest {

    /**
     * An InstallerContext for the product "App" 1.0 that answers from the given variables and
     * directory and records what the action sets.
     */
    private static final class Recorder implements InvocationHandler {
        final Map<String, Object> variables = new HashMap<String, Object>();
        final Map<String, Object> set = new HashMap<String, Object>();
        boolean unattended;
        File dir;

        InstallerContext context() {
            return (InstallerContext) Proxy.newProxyInstance(InstallerContext.class.getClassLoader(), new Class<?>[] { InstallerContext.class }, this);
        }

        /**
         * Dispatch is by method name only, so all overloads of a name share one answer; void
         * methods and every unlisted method end with null.
         */
        public Object invoke(final Object proxy, final Method method, final Object[] args) {
            final String name = method.getName();
            if (name.equals("getVariable")) {
                return this.variables.get(args[0]);
            } else if (name.equals("setVariable")) {
                this.set.put((String) args[0], args[1]);
            } else if (name.equals("getCompilerVariable")) {
                return "sys.fullName".equals(args[0]) ? "App" : "sys.version".equals(args[0]) ? "1.0" : null;
            } else if (name.equals("isUnattended")) {
                return this.unattended;
            } else if (name.equals("getInstallationDirectory")) {
                return this.dir;
            } else if (name.equals("setInstallationDirectory")) {
                this.dir = (File) args[0];
            } else if (method.getReturnType() == boolean.class) {
                return false;
            }
            return null;
        }
    }

    private static Recorder install(final Recorder recorder, final String folderName) throws Exception {
        final AutosetInstallDirAction action = new AutosetInstallDirAction();
        action.setFolderName(folderName);
        assertTrue(action.install(recorder.context()));
        return recorder;
    }

    @Test
    void presetDirectoryWinsEvenUnattended() throws Exception {
        final Recorder r = new Recorder();
        r.variables.put("installationDir", "/srv/preset");
        r.unattended = true;
        r.dir = new File("/opt");
        install(r, null);
        assertEquals(new File("/srv/preset"), r.dir);
        assertEquals("/srv/preset", r.set.get("sys.installationDir"));
    }

    @Test
    void fileLinksGiveMatchingExtensionsAndLaunchers() throws Exception {
        final Recorder r = new Recorder();
        // From "NZB,foo,dlc, jdc" the test expects exactly dlc and nzb: NZB is lowercased, foo and
        // " jdc" are dropped, and the result order is not the input order.
        r.variables.put("filelinks", "NZB,foo,dlc, jdc");
        install(r, null);
        // Both extensions must map to the same platform-dependent launcher id, one entry per
        // extension.
        final String id = Util.isMacOS() ? "60" : "5977";
        assertArrayEquals(new String[] { "dlc", "nzb" }, (String[]) r.set.get("sys.fileAssociation.extensions"));
        assertArrayEquals(new String[] { id, id }, (String[]) r.set.get("sys.fileAssociation.launchers"));
    }

    @Test
    void unattendedAppendsFolderUnlessDirectoryNamesProduct() throws Exception {
        final Recorder r = new Recorder();
        r.unattended = true;
        r.dir = new File("/opt");
        // With no folder name, /opt becomes /opt/App 1.0, the full name and version joined by a
        // space.
        assertEquals(new File("/opt", "App 1.0"), install(r, null).dir);
        // The recorder is reused, so dir is reset after install replaced it.
        r.dir = new File("/opt");
        assertEquals(new File("/opt", "Custom"), install(r, "Custom").dir);
        r.dir = new File("/opt/MyAPP");
        // MyAPP already counts as naming the product App despite case and prefix, so the directory
        // stays unchanged.
        assertEquals(new File("/opt/MyAPP"), install(r, null).dir);
    }
}
