/*
 * Builds an old jar and a new jar, writes an AWFC delta between them, and merges it onto the old
 * jar with JarDeltaMerge. The merged jar is then verified against a ZipSignature made from the new
 * jar. The notify callback records which entries came from the delta rather than from the old jar.
 */
package org.jalvirix.updatesys.client.jardelta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jalvirix.updatesys.client.TestClient;
import org.jalvirix.updatesys.transport.exchange.JarSignature;
import org.jalvirix.updatesys.transport.exchange.ZipSignature;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarDeltaMergeTest {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    @TempDir
    File                         root;

    /**
     * entries: name, content (null for a directory)
     */
    private static File jar(File file, String... entries) throws IOException {
        // Entry names and contents alternate in entries, so the array needs an even count.
        final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            zos.putNextEntry(new ZipEntry(entries[i]));
            // Null content gives an entry with no data, used for directory names such as "a/".
            if (entries[i + 1] != null) {
                zos.write(entries[i + 1].getBytes(UTF8));
            }
            zos.closeEntry();
        }
        zos.close();
        return file;
    }

    private static byte[] read(ZipFile zip, ZipEntry e) throws IOException {
        // Copies one entry byte by byte into memory, which is enough for the tiny entries here.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final InputStream is = zip.getInputStream(e);
        int b;
        while ((b = is.read()) != -1) {
            bos.write(b);
        }
        is.close();
        return bos.toByteArray();
    }

    /**
     * Writes the delta as the update server does: per new entry "C:" if the old jar holds the
     * same content under the same name, else "N:" with the content.
     */
    private static File delta(File file, File oldJar, File newJar) throws IOException {
        final ZipFile oldZip = new ZipFile(oldJar);
        final ZipFile newZip = new ZipFile(newJar);
        final AWFCOutputStream out = new AWFCOutputStream(new FileOutputStream(file), null);
        final Enumeration<? extends ZipEntry> en = newZip.entries();
        // Only the new jar is walked, so entries it lacks, such as a/Gone.class, never appear in
        // the delta.
        while (en.hasMoreElements()) {
            final ZipEntry e = en.nextElement();
            final byte[] content = read(newZip, e);
            final ZipEntry old = oldZip.getEntry(e.getName());
            // Example: the manifest, "a/" and a/Same.class are equal in both jars and become
            // size-0 "C:" entries. a/Changed.class ("v1" vs "v2") and a/New.class, which the old
            // jar lacks, become "N:" entries carrying their bytes.
            if (old != null && Arrays.equals(content, read(oldZip, old))) {
                out.putNextEntry(new AWFCEntry("C:" + e.getName(), 0, null));
            } else {
                out.putNextEntry(new AWFCEntry("N:" + e.getName(), content.length, null));
                out.write(content);
            }
        }
        out.close();
        oldZip.close();
        newZip.close();
        return file;
    }

    @Test
    void mergedJarVerifiesWithTheNewJarsSignature() throws Exception {
        final File oldJar = jar(new File(root, "old.jar"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n", "a/", null, "a/Same.class", "same", "a/Changed.class", "v1", "a/Gone.class", "gone");
        final File newJar = jar(new File(root, "new.jar"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n", "a/", null, "a/New.class", "new", "a/Changed.class", "v2", "a/Same.class", "same");
        final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        final KeyPair keys = kpg.generateKeyPair();
        // Signs the new jar under revision 5 and path lib/app.jar; the JarSignature below is built
        // with the same values.
        final String signature = Base64.getEncoder().encodeToString(new ZipSignature(newJar, 5, "lib/app.jar").create(keys.getPrivate()));

        final File merged = new File(root, "merged.jar");
        final List<String> updated = new ArrayList<String>();
        // JarDeltaMerge reads the delta against oldJar and writes the result to merged; the
        // callback receives the name of each entry taken from the delta.
        new JarDeltaMerge(delta(new File(root, "app.jar.updJarDiff"), oldJar, newJar), oldJar, merged, new UpdateNotifyInterface() {

            @Override
            public void onUpdatedJarDiff(String filename) {
                updated.add(filename);
            }
        }).mergeJarDelta(TestClient.create(root, null));

        // Only the "N:" entries are reported, in the new jar's order: a/New.class before
        // a/Changed.class.
        assertEquals(Arrays.asList("a/New.class", "a/Changed.class"), updated);
        // The anonymous subclass hands over the signature string directly; the test passes only if
        // verify accepts the merged jar under the new jar's signature.
        new JarSignature(merged, 5, "lib/app.jar") {

            @Override
            public String readSignatureString() throws IOException {
                return signature;
            }
        }.verify(keys.getPublic());
    }
}
