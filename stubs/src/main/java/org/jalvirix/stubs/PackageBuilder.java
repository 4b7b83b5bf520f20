package org.jalvirix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalvirix.updatesys.transport.exchange.Constants;
import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;
import org.jalvirix.updatesys.transport.exchange.ZipSignature;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCOutputStream;
import org.jalvirix.utils.crypto.AWSign;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

/**
 * Builds the update package of the update server stand-in: the difference between two revision
 * folders as the entries UpdateClient.installPackage reads (removals first, then everything else
 * by path), each signed for the destination revision, in AWFC, XZ-compressed and optionally AES
 * encrypted with the key the client derives from the public key.
 * <p>
 * Deduplication: INTRA lets a file point to a file written earlier in the same package, INTER
 * also to a file the client keeps unchanged from its current revision. Jar deltas are written for
 * jars that exist in both revisions when the request allows them.
 */
class PackageBuilder {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final PrivateKey     privateKey;
    private final int            revision;
    /** relative path whose signature is made wrong on purpose, or null */
    private final String         corrupt;
    private AWFCOutputStream     awfc;
    private int                  entries;
    private long                 contentSize;
    /** per top folder ("" for the install folder): bytes the new and changed files need, net change in size */
    private final Map<String, DiskSpaceChanges> diskSpaceChanges = new HashMap<String, DiskSpaceChanges>();

    PackageBuilder(final PrivateKey privateKey, final int destRevision, final String corrupt) {
        this.privateKey = privateKey;
        this.revision = destRevision;
        this.corrupt = corrupt;
    }

    /**
     * @param src
     *            revision folder the client has, null for none
     * @param encryptWith
     *            public key string to derive the AES key from, null for no encryption
     * @return false (and no file) if the package has no entries
     */
    boolean build(final File src, final File dst, final boolean jarDiff, final DeduplicationMode dedup, final String encryptWith, final File target) throws Exception {
        final TreeMap<String, File> oldFiles = list(src);
        final TreeMap<String, File> newFiles = list(dst);
        OutputStream os = new FileOutputStream(target);
        if (encryptWith != null) {
            final byte[] key = MessageDigest.getInstance("SHA-256").digest(encryptWith.getBytes(UTF8));
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key, 16, 32), "AES"), new IvParameterSpec(Arrays.copyOfRange(key, 0, 16)));
            os = new CipherOutputStream(os, cipher);
        }
        awfc = new AWFCOutputStream(new FilterOutputStream(new XZOutputStream(os, new LZMA2Options(LZMA2Options.PRESET_DEFAULT))) {
            @Override
            public void write(final byte[] b, final int off, final int len) throws IOException {
                out.write(b, off, len);
                contentSize += len;
            }
        }, null);
        try {
            final Set<String> removed = new HashSet<String>();
            for (final Map.Entry<String, File> e : oldFiles.entrySet()) {
                final String p = e.getKey();
                final File now = newFiles.get(p);
                if (!p.endsWith(Constants.CLIENT_OPTIONS) && (now == null || now.isFile() != e.getValue().isFile())) {
                    removed.add(p);
                    if (e.getValue().isFile()) {
                        diskSpace(p).addChanged(-e.getValue().length());
                    }
                    // removing a folder removes what is in it
                    if (!removed.contains(parent(p))) {
                        put(p + Constants.FILE_EXT_REMOVEDFILE, sign(p, revision + "\r\n" + p + "\r\nREMOVED").getBytes(UTF8));
                    }
                }
            }
            // content hash -> path of a file the client will have when the entry is installed
            final Map<String, String> sources = new HashMap<String, String>();
            final Map<String, String> changed = new HashMap<String, String>();
            for (final Map.Entry<String, File> e : newFiles.entrySet()) {
                final File old = oldFiles.get(e.getKey());
                if (e.getValue().isFile()) {
                    final String hash = Hash.getSHA256(IO.readFile(e.getValue()));
                    if (old == null || !old.isFile() || !hash.equals(Hash.getSHA256(IO.readFile(old)))) {
                        changed.put(e.getKey(), hash);
                        if (!e.getKey().endsWith(Constants.CLIENT_OPTIONS)) {
                            final long size = e.getValue().length();
                            diskSpace(e.getKey()).addRequired(size).addChanged(size - (old != null && old.isFile() ? old.length() : 0));
                        }
                    } else if (dedup == DeduplicationMode.INTER && !e.getKey().endsWith(Constants.CLIENT_OPTIONS)) {
                        sources.put(hash, e.getKey());
                    }
                }
            }
            for (final Map.Entry<String, File> e : newFiles.entrySet()) {
                final String p = e.getKey();
                final File file = e.getValue();
                final File old = oldFiles.get(p);
                if (file.isDirectory()) {
                    if (old == null || !old.isDirectory()) {
                        put(p + Constants.FILE_EXT_UPDATESIGNATURE, sign(p, revision + "\r\n" + p + "\r\nDIRECTORY").getBytes(UTF8));
                        put(p + "/", new byte[0]);
                    }
                } else if (p.endsWith(Constants.CLIENT_OPTIONS)) {
                    // sent whenever the options or their file change; the client never stores them
                    if (changed.containsKey(p) || changed.containsKey(p.substring(0, p.length() - Constants.CLIENT_OPTIONS.length()))) {
                        putFile(p, IO.readFile(file));
                    }
                } else if (changed.containsKey(p)) {
                    final String source = sources.get(changed.get(p));
                    final byte[] delta = jarDiff && p.endsWith(Constants.FILE_EXT_JAR) && old != null && old.isFile() ? jarDelta(old, file) : null;
                    if (delta != null) {
                        final ZipSignature signature = new ZipSignature(file, p.equals(corrupt) ? revision + 1 : revision, p);
                        put(p + Constants.FILE_EXT_JARSIGNATURE, Base64.getEncoder().encode(signature.create(privateKey)));
                        put(p, delta);
                    } else if (source != null && file.length() > 0) {
                        final byte[] content = IO.readFile(file);
                        put(p + Constants.FILE_EXT_UPDATESIGNATURE, sign(p, fileText(p, content)).getBytes(UTF8));
                        put(p + Constants.FILE_EXT_DEDUPLICATIONSIGNATURE, source.getBytes(UTF8));
                    } else {
                        putFile(p, IO.readFile(file));
                        if (dedup != DeduplicationMode.NONE && !sources.containsKey(changed.get(p))) {
                            sources.put(changed.get(p), p);
                        }
                    }
                }
            }
        } finally {
            awfc.close();
        }
        if (entries == 0) {
            target.delete();
        }
        return entries > 0;
    }

    long getContentSize() {
        return contentSize;
    }

    Map<String, DiskSpaceChanges> getDiskSpaceChanges() {
        return diskSpaceChanges;
    }

    private DiskSpaceChanges diskSpace(final String p) {
        final String key = p.contains("/") ? p.substring(0, p.indexOf('/')) : "";
        if (!diskSpaceChanges.containsKey(key)) {
            diskSpaceChanges.put(key, new DiskSpaceChanges());
        }
        return diskSpaceChanges.get(key);
    }

    private void putFile(final String p, final byte[] content) throws Exception {
        put(p + Constants.FILE_EXT_UPDATESIGNATURE, sign(p, fileText(p, content)).getBytes(UTF8));
        put(p, content);
    }

    private void put(final String path, final byte[] content) throws IOException {
        awfc.putNextEntry(new AWFCEntry(path, content.length, null));
        awfc.write(content, 0, content.length);
        entries++;
    }

    private String fileText(final String p, final byte[] content) {
        return revision + "\r\n" + p + "\r\n" + Hash.getSHA256(content) + "\r\n" + content.length;
    }

    private String sign(final String p, String text) throws Exception {
        if (p.equals(corrupt)) {
            text += "\r\ncorrupt";
        }
        return Base64.getEncoder().encodeToString(AWSign.createSign(text.getBytes(UTF8), privateKey, true));
    }

    /**
     * The delta JarDeltaMerge reads: per entry of the new jar "C:" + name if the old jar has the
     * same content under that name, else "N:" + name with the content. Null if a jar is no zip.
     */
    private static byte[] jarDelta(final File oldJar, final File newJar) throws IOException {
        final ZipFile oldZip;
        final ZipFile newZip;
        try {
            oldZip = new ZipFile(oldJar);
        } catch (final ZipException e) {
            return null;
        }
        try {
            try {
                newZip = new ZipFile(newJar);
            } catch (final ZipException e) {
                return null;
            }
            try {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final AWFCOutputStream delta = new AWFCOutputStream(bos, null);
                final Enumeration<? extends ZipEntry> it = newZip.entries();
                while (it.hasMoreElements()) {
                    final ZipEntry entry = it.nextElement();
                    final byte[] content = read(newZip, entry);
                    final ZipEntry oldEntry = oldZip.getEntry(entry.getName());
                    if (oldEntry != null && oldEntry.isDirectory() == entry.isDirectory() && Arrays.equals(content, read(oldZip, oldEntry))) {
                        delta.putNextEntry(new AWFCEntry("C:" + entry.getName(), 0, null));
                    } else {
                        delta.putNextEntry(new AWFCEntry("N:" + entry.getName(), content.length, null));
                        delta.write(content);
                    }
                }
                delta.close();
                return bos.toByteArray();
            } finally {
                newZip.close();
            }
        } finally {
            oldZip.close();
        }
    }

    private static byte[] read(final ZipFile zip, final ZipEntry entry) throws IOException {
        if (entry.isDirectory()) {
            return new byte[0];
        }
        final InputStream is = zip.getInputStream(entry);
        try {
            return IO.readStream(-1, is);
        } finally {
            is.close();
        }
    }

    private static String parent(final String p) {
        return p.contains("/") ? p.substring(0, p.lastIndexOf('/')) : "";
    }

    /**
     * Every file and folder below folder by relative path ("/" separators), sorted.
     */
    private static TreeMap<String, File> list(final File folder) {
        final TreeMap<String, File> ret = new TreeMap<String, File>();
        if (folder != null) {
            list(folder, "", ret);
        }
        return ret;
    }

    private static void list(final File folder, final String prefix, final TreeMap<String, File> ret) {
        final File[] files = folder.listFiles();
        if (files != null) {
            for (final File f : files) {
                ret.put(prefix + f.getName(), f);
                if (f.isDirectory()) {
                    list(f, prefix + f.getName() + "/", ret);
                }
            }
        }
    }
}
