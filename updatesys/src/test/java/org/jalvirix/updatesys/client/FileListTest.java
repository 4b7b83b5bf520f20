/*
 * Exercises FileList persistence across several instances opened on the same file. Entries that
 * are added and then closed are written out. A removal on a later instance stays even though that
 * instance is never closed. A revert discards the add and the remove made since that instance was
 * opened.
 */
package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.jalvirix.utils.formatter.HexFormatter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileListTest {
    @TempDir
    File tmp;

    private static String sha256(byte[] data) throws Exception {
        // Hex SHA-256 of the content, in the form the hash column of the expected lines carries.
        return HexFormatter.byteArrayToHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @Test
    public void keepsAndForgetsEntriesAcrossReopen() throws Exception {
        final UpdateClient client = TestClient.create(tmp, null);
        final File root = new File(tmp, "install");
        new File(root, "lib").mkdirs();
        final byte[] content = "hello".getBytes("UTF-8");
        Files.write(new File(root, "lib/a.txt").toPath(), content);
        Files.write(new File(root, "b.txt").toPath(), content);
        final File file = new File(tmp, "filelist.txt");

        FileList list = new FileList(client, file, client.getLogger());
        list.addFile(new AbsoluteFile(root, "lib"));
        list.addFile(new AbsoluteFile(root, "lib/a.txt"));
        list.addFile(new AbsoluteFile(root, "b.txt"));
        list.close();

        // removals are kept without a close, a revert drops what came after the last open
        list = new FileList(client, file, client.getLogger());
        list.removeFile("lib/a.txt");
        list = new FileList(client, file, client.getLogger());
        list.addFile(new AbsoluteFile(root, "lib/a.txt"));
        list.removeFile(new AbsoluteFile(root, "b.txt"));
        list.revert();
        list = new FileList(client, file, client.getLogger());
        list.close();

        // What the trace leaves: b.txt from the first round, whose remove was reverted, and lib,
        // which has "-" in place of a hash because it is a directory. lib/a.txt stays gone because
        // its re-add was reverted.
        final List<String> expected = Arrays.asList("A " + sha256(content) + " b.txt", "A - lib");
        assertEquals(expected, Files.readAllLines(file.toPath()));
    }
}
