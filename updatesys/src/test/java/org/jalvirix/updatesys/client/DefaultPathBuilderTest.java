/*
 * Checks how DefaultPathBuilder maps relative paths to absolute files. Keys registered with
 * addReplacer stand for given directories, and the longest matching key is used. Paths without a
 * key resolve against the client's working directory, and an unknown .% key throws.
 */
package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.jalvirix.exceptions.WTFException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DefaultPathBuilderTest {
    @TempDir
    File tmp;

    @Test
    public void fromRelPathWithReplacers() throws Exception {
        final UpdateClient client = TestClient.create(tmp, null);
        final DefaultPathBuilder builder = new DefaultPathBuilder(client);
        builder.setRoot(tmp);
        final File a = new File(tmp, "a");
        final File ab = new File(tmp, "ab");
        builder.addReplacer(".%A", a.getAbsolutePath());
        builder.addReplacer(".%AB", ab.getAbsolutePath());

        // ".%A" is a prefix of ".%AB/x.txt" too; the longer key wins
        AbsoluteFile file = builder.fromRelPath(client, ".%AB\\sub/x.txt");
        // The backslash after the key is accepted as a separator, so the path lands at
        // ab/sub/x.txt.
        assertEquals(new File(ab, "sub/x.txt"), file);
        assertEquals(new File(".%AB/sub/x.txt").getPath(), file.getRelative());
        // a plain file below the root keeps the key in its relative path
        final AbsoluteFile sibling = file.deriveFromChild(new File(ab, "sub/y.txt"));
        assertEquals(new File(ab, "sub/y.txt"), sibling);
        assertEquals(new File(".%AB/sub/y.txt").getPath(), sibling.getRelative());
        assertEquals(new File(a, "y.txt"), builder.fromRelPath(client, ".%A/y.txt"));
        // With no .% key, the path is taken relative to the client's working directory.
        assertEquals(new File(client.getWorkingDirectory(), "lib/z.jar").getAbsoluteFile(), builder.fromRelPath(client, "lib/z.jar"));
        // .%repoconfig works without addReplacer and resolves to cfg/repos/test under the root,
        // where "test" is the value TestClient returns as identifier and namespace.
        assertEquals(new File(tmp, "cfg/repos/test/uninstall.json"), builder.fromRelPath(client, ".%repoconfig/uninstall.json"));
        // An unknown key raises WTFException rather than being kept as a literal folder name.
        assertThrows(WTFException.class, () -> builder.fromRelPath(client, ".%Unknown/x.txt"));
    }
}
