/*
 * Runs checks on AbsoluteFile path handling, but only on Windows; on any other system runTest
 * passes without asserting anything. One part tests the static getParent string rule: for a
 * relative path it appends "\..", for a drive root it returns null, and a trailing separator is
 * dropped. The other part walks AbsoluteFile objects up with getParentFile, checking that the
 * relative form gains one "\.." per step while the absolute path loses one component, until the
 * walk returns null.
 */
package org.jalvirix.updatesys.client.tests;

import java.io.File;
import java.io.IOException;

import org.jalvirix.testframework.AWTest;
import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.os.CrossSystem;

public class AbsoluteFileTest extends AWTest {
    public static void main(final String[] args) throws IOException {
        AWTest.run();
    }

    /* (non-Javadoc)
     * @see org.jalvirix.testframework.AWTest#runTest()
     */
    @Override
    public void runTest() throws Exception {
        if (CrossSystem.isWindows()) {

            assertTrue("c:\\".equals(AbsoluteFile.getParent("c:\\xc1")));
            assertTrue(AbsoluteFile.getParent("c:\\") == null);
            // getParent("test") gives "test\..". Resolving "test\hallo.txt" under it and
            // canonicalizing gives back "test/hallo.txt" relative to the working directory, which
            // shows the appended ".." cancels the first segment.
            String res = Files.getRelativePath(new File(""), new File(AbsoluteFile.getParent("test"), "test\\hallo.txt").getCanonicalFile());
            assertTrue("test/hallo.txt".equals(res));
            res = Files.getRelativePath(new File(""), new File(AbsoluteFile.getParent("test"), "test2\\hallo.txt").getCanonicalFile());
            assertTrue("test2/hallo.txt".equals(res));
            assertTrue("test\\..".equals(AbsoluteFile.getParent("test")));
            assertTrue("test\\..\\..".equals(AbsoluteFile.getParent("test\\..")));
            // The trailing backslash is dropped: "test\..\bla\" has parent "test\..\bla".
            assertTrue("test\\..\\bla".equals(AbsoluteFile.getParent("test\\..\\bla\\")));
            assertTrue("test\\..".equals(AbsoluteFile.getParent("test\\..\\bla")));
            // An existing ".." segment is never collapsed; another "\.." is appended to it.
            assertTrue("test\\..\\bla\\..\\..".equals(AbsoluteFile.getParent("test\\..\\bla\\..")));
            AbsoluteFile parent = new AbsoluteFile("test", "c:\\xc1\\sub", "test");

            // Each step adds "\.." to the relative form. The third step gives null.
            parent = parent.getParentFile();
            assertTrue("test\\..".equals(parent.getRelative()));
            parent = parent.getParentFile();
            assertTrue("test\\..\\..".equals(parent.getRelative()));
            parent = parent.getParentFile();
            assertTrue(parent == null);

            AbsoluteFile file = new AbsoluteFile(".%test", "c:\\xc1\\sub", ".%test\\test.txt");

            // The ".%test" prefix of the relative path is replaced by the base "c:\xc1\sub",
            // giving "c:\xc1\sub\test.txt".
            assertTrue("c:\\xc1\\sub\\test.txt".equals(file.getAbsolutePath()));

            String path = file.getParent();
            file = file.getParentFile();

            // The string from getParent and the object from getParentFile must name the same file.
            assertTrue(new File(path).equals(file));
            assertTrue(".%test".equals(file.getRelative()));
            assertTrue("c:\\xc1\\sub".equals(file.getAbsolutePath()));

            path = file.getParent();
            file = file.getParentFile();

            assertTrue(new File(path).equals(file));
            assertTrue(".%test\\..".equals(file.getRelative()));
            assertTrue("c:\\xc1".equals(file.getAbsolutePath()));

            path = file.getParent();
            file = file.getParentFile();

            assertTrue(new File(path).equals(file));
            assertTrue(".%test\\..\\..".equals(file.getRelative()));
            assertTrue("c:\\".equals(file.getAbsolutePath()));
            path = file.getParent();
            // Once the absolute path is the drive root "c:\", there is no parent, so the walk ends
            // with null.
            file = file.getParentFile();

            assertTrue(file == null);

        }

    }

}
