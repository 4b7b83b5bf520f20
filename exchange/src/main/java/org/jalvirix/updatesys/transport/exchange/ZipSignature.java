/*
 * Signs and verifies a zip archive through a container of two entries: a compressed catalog of the
 * archive's entry names in enumeration order, and a SHA-256 digest over each entry's kind, name
 * and content bytes. create builds the container, signs a text made of revision, path, the
 * container's SHA-256 and its length, and returns container and signature as
 * LEB128-length-prefixed blocks. verify reads that layout back from a sibling ".zipSignature"
 * file. It checks the signature before recomputing the digest against the archive, so the archive
 * must still list the signed entries in the same order.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.LEB128;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCInputStream;
import org.jalvirix.utils.awfc.AWFCOutputStream;
import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.net.NoClosingInputStream;
import org.jalvirix.utils.net.NoClosingOutputStream;
import org.jalvirix.utils.zip.CompressedEntriesIndex;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZInputStream;
import org.tukaani.xz.XZOutputStream;

public class ZipSignature {
    /**
     * Prefixes of container entry names. The rest of each name is a codec extension, which
     * getCompressionMode maps back so the reader picks the same codec the writer used.
     */
    private static String HASH_V1 = "HASH.1.";
    private static String CATALOG_V1 = "CATALOG.1.";

    /**
     * Codecs for container entries: each wraps a stream one way for writing and the other way for
     * reading, and getExtension gives the suffix put into entry names.
     */
    public static enum COMPRESSION {
        RAW {

            @Override
            protected InputStream wrap(InputStream is) throws IOException {
                return is;
            }

            @Override
            protected OutputStream wrap(OutputStream os) throws IOException {
                return os;
            }

            @Override
            protected String getExtension() {
                return "raw";
            }
        },
        DEFLATE {

            @Override
            protected InputStream wrap(InputStream is) throws IOException {
                return new InflaterInputStream(is);
            }

            @Override
            protected OutputStream wrap(OutputStream os) throws IOException {
                // close ends the supplied deflater, which DeflaterOutputStream leaves open
                return new DeflaterOutputStream(os, new Deflater(Deflater.BEST_COMPRESSION)) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            def.end();
                        }
                    }
                };
            }

            @Override
            protected String getExtension() {
                return "deflate";
            }
        },
        XZ {

            @Override
            protected InputStream wrap(InputStream is) throws IOException {
                return new XZInputStream(is);
            }

            @Override
            protected OutputStream wrap(OutputStream os) throws IOException {
                final LZMA2Options lzma2 = new LZMA2Options();
                lzma2.setPreset(7);
                // Preset 7 is used and no XZ check field is written; the container bytes as a
                // whole are covered by the SHA-256 inside the signed text.
                return new XZOutputStream(os, lzma2, org.tukaani.xz.XZ.CHECK_NONE);
            }

            @Override
            protected String getExtension() {
                return "xz";
            }
        };

        protected abstract InputStream wrap(InputStream is) throws IOException;

        protected abstract OutputStream wrap(OutputStream os) throws IOException;

        protected abstract String getExtension();
    }

    public static enum ZIPDIFFSUPPORT {
        NONE,
        V1
    };

    private final static Charset UTF8      = Charset.forName("UTF-8");
    private final File           file;
    private final int            revision;
    private final String         path;

    public File getFile() {
        return file;
    }

    public String getPath() {
        return path;
    }

    public int getRevision() {
        return revision;
    }

    /**
     * A null entry selects the codec for writing, which is DEFLATE. A name selects by suffix, and
     * an unknown suffix falls back to RAW: "HASH.1.raw" gives RAW, "CATALOG.1.deflate" gives
     * DEFLATE.
     */
    protected COMPRESSION getCompressionMode(String entry) {
        if (entry == null) {
            return COMPRESSION.DEFLATE;
        } else if (entry.endsWith(".raw")) {
            return COMPRESSION.RAW;
        } else if (entry.endsWith(".xz")) {
            return COMPRESSION.XZ;
        } else if (entry.endsWith(".deflate")) {
            return COMPRESSION.DEFLATE;
        } else {
            return COMPRESSION.RAW;
        }
    }

    /**
     * One trailing slash is dropped, so "mods/" and "mods" sign the same text; rel must not be
     * null.
     */
    public ZipSignature(File f, int revision, String rel) {
        file = f;
        this.revision = revision;
        if (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);
        }
        path = rel;
    }

    /**
     * The output is: LEB128 container length, container bytes, LEB128 signature length, signature
     * bytes. verify reads exactly this order, and any IOException becomes a
     * SignatureViolationException.
     */
    public byte[] create(PrivateKey privateKey) throws SignatureViolationException {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final byte[] container = createContainer();
            final byte[] containerSignature = signContainer(privateKey, container);
            LEB128.write(bos, container.length);
            bos.write(container);
            LEB128.write(bos, containerSignature.length);
            bos.write(containerSignature);
            return bos.toByteArray();
        } catch (IOException e) {
            throw new SignatureViolationException(e);
        }
    }

    protected byte[] signContainer(PrivateKey privateKey, byte[] container) throws SignatureViolationException {
        // The fields are joined by CRLF. Revision 5, path "mods" and a 1200-byte container give
        // "5\r\nmods\r\n<container SHA-256>\r\n1200", so a signature made for one revision or path
        // does not verify for another.
        String toSign = getRevision() + "\r\n" + getPath() + "\r\n" + Hash.getSHA256(container) + "\r\n" + container.length;
        return AWSign.createSign(toSign.getBytes(UTF8), privateKey, true);
    }

    protected void verifyContainerSignature(PublicKey publicKey, byte[] container, byte[] signature) throws SignatureViolationException {
        // This must build the same text as signContainer byte for byte, or every verification
        // fails.
        String toVerify = getRevision() + "\r\n" + getPath() + "\r\n" + Hash.getSHA256(container) + "\r\n" + container.length;
        try {
            AWSign.verify(toVerify.getBytes(UTF8), publicKey, signature, true);
        } catch (SignatureViolationException e) {
            throw new SignatureViolationException("container signature verification failed", e);
        }
    }

    /**
     * Reads every container entry, and a later entry with the same prefix replaces an earlier one.
     * It needs both a catalog and a 32-byte hash, then recomputes the hash over the archive using
     * the signed catalog as the expected order. It returns normally only on a match.
     */
    protected void verifyContainer(byte[] container) throws SignatureViolationException {
        try {
            final ZipFile zipFile = new ZipFile(getFile());
            try {
                final AWFCInputStream is = new AWFCInputStream(new ByteArrayInputStream(container));
                List<String> signatureContentCatalogV1 = null;
                byte[] signatureContentHashV1 = null;
                while (true) {
                    final AWFCEntry containerEntry = is.getNextEntry();
                    if (containerEntry == null) {
                        break;
                    }
                    if (containerEntry.getPath().startsWith(CATALOG_V1)) {
                        // parseContentCatalogV1 closes the stream it receives. That close reaches
                        // the NoClosingInputStream from wrapInputStream, not the container stream,
                        // which the loop still reads for the next entry.
                        signatureContentCatalogV1 = parseContentCatalogV1(wrapInputStream(is, getCompressionMode(containerEntry.getPath())));
                    } else if (containerEntry.getPath().startsWith(HASH_V1)) {
                        signatureContentHashV1 = parseContentHashV1(wrapInputStream(is, getCompressionMode(containerEntry.getPath())));
                    }
                }
                // A hash of any length other than 32 bytes, the SHA-256 size, counts the same as a
                // missing one.
                if (signatureContentCatalogV1 != null && signatureContentHashV1 != null && signatureContentHashV1.length == 32) {
                    // A null output stream means nothing is written. An entry that is added,
                    // removed, renamed or moved in the archive raises an IOException here, which
                    // is rethrown as SignatureViolationException.
                    final byte[] freshContentHashV1 = calculateContentHashV1(null, zipFile, signatureContentCatalogV1);
                    if (Arrays.equals(signatureContentHashV1, freshContentHashV1)) {
                        return;
                    } else {
                        throw new SignatureViolationException("content hash v1 verification failed!");
                    }
                } else {
                    throw new SignatureViolationException("no valid signature found");
                }
            } finally {
                zipFile.close();
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SignatureViolationException(e);
        } catch (IOException e) {
            throw new SignatureViolationException(e);
        }
    }

    protected InputStream wrapInputStream(InputStream is, final COMPRESSION compression) throws IOException {
        return compression.wrap(new NoClosingInputStream(is));
    }

    protected OutputStream wrapOutputStream(OutputStream os, final COMPRESSION compression) throws IOException {
        return compression.wrap(new NoClosingOutputStream(os));
    }

    protected byte[] parseContentHashV1(final InputStream is) throws IOException {
        return IO.readStream(32, is);
    }

    public void verify(PublicKey publicKey) throws SignatureViolationException {
        try {
            final byte[] signatureData = readSignature();
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(signatureData));
            // The container is read only after the signature over it checks out, so unsigned bytes
            // are never parsed as a catalog.
            final int containerLength = LEB128.readInt(is, true);
            // A stored length that is negative or longer than the file is reported as a
            // SignatureViolationException, like a file cut short.
            if (containerLength < 0 || containerLength > is.available()) {
                throw new EOFException("Container length " + containerLength);
            }
            byte[] container = new byte[containerLength];
            is.readFully(container);
            final int signatureLength = LEB128.readInt(is, true);
            if (signatureLength < 0 || signatureLength > is.available()) {
                throw new EOFException("Signature length " + signatureLength);
            }
            byte[] signature = new byte[signatureLength];
            is.readFully(signature);
            // The signature is checked first, so the archive is opened only for a container that
            // was signed with the matching key.
            verifyContainerSignature(publicKey, container, signature);
            verifyContainer(container);
        } catch (IOException e) {
            throw new SignatureViolationException(e);
        }
    }

    public byte[] readSignature() throws IOException {
        // The signature sits next to the archive: /data/a.zip is paired with
        // /data/a.zip.zipSignature.
        return IO.readFile(new File(getFile().getAbsolutePath() + ".zipSignature"));
    }

    /**
     * Entry names are collected in zipFile.entries() order, and that same order is what
     * calculateContentHashV1 later checks. The catalog is written before the hash, although
     * verifyContainer accepts either order.
     */
    protected byte[] createContainer() throws IOException {
        final ZipFile zipFile = new ZipFile(getFile());
        try {
            final List<String> entries = new ArrayList<String>();
            final Enumeration<? extends ZipEntry> enume = zipFile.entries();
            while (enume.hasMoreElements()) {
                final ZipEntry zipEntry = enume.nextElement();
                entries.add(zipEntry.getName());
            }
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final AWFCOutputStream os = new AWFCOutputStream(bos, null);
            buildContentCatalogV1(os, entries);
            calculateContentHashV1(os, zipFile, entries);
            os.close();
            return bos.toByteArray();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            zipFile.close();
        }
    }

    /**
     * Walks the archive's entries alongside the expected list. A name mismatch, an archive entry
     * beyond the list, or list names left over each throw IOException. Directories feed "D," plus
     * the name into the digest; files feed "F," plus the name and then their bytes. For ["lib/",
     * "lib/a.jar"] the digest covers "D,lib/" then "F,lib/a.jar" followed by the jar's content.
     */
    protected byte[] calculateContentHashV1(AWFCOutputStream addToOutputStream, final ZipFile zipFile, final List<String> entries) throws IOException, NoSuchAlgorithmException {
        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        final byte[] buffer = new byte[32767];
        final Iterator<String> it = entries.iterator();
        int entryIndex = 0;
        final Enumeration<? extends ZipEntry> enume = zipFile.entries();
        while (enume.hasMoreElements()) {
            final int currentEntryIndex = entryIndex++;
            final ZipEntry zipEntry = enume.nextElement();
            final String expectedEntry = it.hasNext() ? it.next() : null;
            if (expectedEntry == null) {
                throw new IOException("zip file catalog issue at index=" + currentEntryIndex + "|current=" + zipEntry.getName() + " but no more entries are expected!");
            } else if (!zipEntry.getName().equals(expectedEntry)) {
                throw new IOException("zip file catalog issue at index=" + currentEntryIndex + "|expected=" + expectedEntry + " but current=" + zipEntry.getName());
            }
            if (zipEntry.isDirectory()) {
                md.update("D,".getBytes(UTF8));
                md.update(zipEntry.getName().getBytes(UTF8));
            } else {
                md.update("F,".getBytes(UTF8));
                md.update(zipEntry.getName().getBytes(UTF8));
                final InputStream zipEntryInputStream = zipFile.getInputStream(zipEntry);
                try {
                    while (true) {
                        final int read = zipEntryInputStream.read(buffer);
                        // A read of 0 just loops again; only -1 ends the entry.
                        if (read > 0) {
                            md.update(buffer, 0, read);
                        } else if (read == -1) {
                            break;
                        }
                    }
                } finally {
                    zipEntryInputStream.close();
                }
            }
        }
        if (it.hasNext()) {
            // The count is expected minus seen: 5 catalog names against 3 archive entries reports
            // "2 missing entries".
            throw new IOException("zip file catalog issue|" + (entries.size() - entryIndex) + " missing entries!");
        }
        final byte[] ret = md.digest();
        if (addToOutputStream != null) {
            // The hash entry is always stored uncompressed, named "HASH.1.raw", holding the 32
            // digest bytes.
            final AWFCEntry entry = new AWFCEntry(HASH_V1 + COMPRESSION.RAW.getExtension(), ret.length, null);
            addToOutputStream.putNextEntry(entry);
            addToOutputStream.write(ret);
        }
        return ret;
    }

    protected List<String> parseContentCatalogV1(final InputStream is) throws IOException {
        List<String> ret = new CompressedEntriesIndex().uncompress(is);
        is.close();
        return ret;
    }

    /**
     * Compresses the names through the default DEFLATE codec. Closing os finishes the deflate
     * stream before bos is read, so the entry "CATALOG.1.deflate" holds the complete compressed
     * catalog.
     */
    protected byte[] buildContentCatalogV1(AWFCOutputStream addToOutputStream, final List<String> entries) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final COMPRESSION compression = getCompressionMode(null);
        final OutputStream os = wrapOutputStream(bos, compression);
        new CompressedEntriesIndex().compress(entries, os);
        os.close();
        final byte[] ret = bos.toByteArray();
        if (addToOutputStream != null) {
            final AWFCEntry entry = new AWFCEntry(CATALOG_V1 + compression.getExtension(), ret.length, null);
            addToOutputStream.putNextEntry(entry);
            addToOutputStream.write(ret);
        }
        return ret;
    }
}
