/*
 * Checks that ZipSignature accepts an untouched signed zip and rejects a wrong key, a changed
 * entry and a reordering of entries. Each test writes its zip into a fresh temporary folder, signs
 * it with the first key pair's private key through sign, and verifies with a public key. The
 * rejection test rewrites the same file under one signature object, so it relies on verify reading
 * the zip as it is at call time.
 */
package org.jalvirix.updatesys.transport.exchange;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jalvirix.utils.crypto.SignatureViolationException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ZipSignatureTest {
    private static KeyPair keys;
    private static KeyPair otherKeys;

    @TempDir
    File                   dir;

    /**
     * Both RSA pairs are made once and shared by every test; otherKeys only serves as the wrong
     * public key.
     */
    @BeforeAll
    public static void createKeys() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        otherKeys = generator.generateKeyPair();
    }

    /**
     * Writes the entries given as name/content pairs, in that order; a name ending in "/" is a
     * directory and takes no content.
     */
    private static void writeZip(final File zip, final String... entries) throws IOException {
        final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        try {
            // Entries come in pairs, so an odd count makes entries[i + 1] throw
            // ArrayIndexOutOfBoundsException; a directory given "" writes zero bytes.
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry(entries[i]));
                zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        } finally {
            // Closing in finally also writes the zip's central directory, without which the file
            // is not a readable zip.
            zos.close();
        }
    }

    /**
     * Signs the zip as revision 7 at tools/tool.zip and stores the signature next to it.
     */
    private static ZipSignature sign(final File zip) throws Exception {
        final ZipSignature signature = new ZipSignature(zip, 7, "tools/tool.zip");
        final byte[] bytes = signature.create(keys.getPrivate());
        final FileOutputStream fos = new FileOutputStream(zip.getAbsolutePath() + ".zipSignature");
        try {
            fos.write(bytes);
        } finally {
            fos.close();
        }
        return signature;
    }

    @Test
    public void signedZipVerifies() throws Exception {
        final File zip = new File(dir, "tool.zip");
        writeZip(zip, "bin/", "", "bin/launch.bat", "echo hi", "readme.txt", "hello");
        sign(zip).verify(keys.getPublic());
    }

    @Test
    public void changedReorderedOrOtherKeyIsRejected() throws Exception {
        final File zip = new File(dir, "tool.zip");
        writeZip(zip, "bin/", "", "bin/launch.bat", "echo hi", "readme.txt", "hello");
        final ZipSignature signature = sign(zip);
        assertThrows(SignatureViolationException.class, () -> signature.verify(otherKeys.getPublic()));

        writeZip(zip, "bin/", "", "bin/launch.bat", "echo ho", "readme.txt", "hello");
        assertThrows(SignatureViolationException.class, () -> signature.verify(keys.getPublic()));

        // Same names and contents as the signed zip, with only the last two entries swapped, so
        // the signature also covers entry order.
        writeZip(zip, "bin/", "", "readme.txt", "hello", "bin/launch.bat", "echo hi");
        assertThrows(SignatureViolationException.class, () -> signature.verify(keys.getPublic()));
    }
}
