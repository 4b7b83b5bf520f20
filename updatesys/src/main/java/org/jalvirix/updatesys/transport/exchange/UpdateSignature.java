package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import org.jalvirix.utils.IO;
import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.formatter.HexFormatter;

/**
 * Checks the ".updateSignature" entry that precedes a file or folder entry of a package. The
 * signature text is the Base64 of the SHA256withRSA signature (AWSign) of the UTF-8 text
 * "R\r\nP\r\n&lt;sha256 hex of the content&gt;\r\n&lt;content length&gt;" for a file and
 * "R\r\nP\r\nDIRECTORY" for a folder, R being the destination revision and P the relative path
 * without a trailing "/". It binds the content to its path and revision, so an entry cannot be
 * replayed elsewhere.
 */
public class UpdateSignature {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final File           file;
    private final int            revision;
    private final String         path;

    public UpdateSignature(final File file, final int destRevision, String relPath) {
        this.file = file;
        this.revision = destRevision;
        if (relPath.endsWith("/")) {
            relPath = relPath.substring(0, relPath.length() - 1);
        }
        this.path = relPath;
    }

    /**
     * The content to verify; it is read to its end.
     */
    public InputStream getInputstream() throws IOException {
        return new FileInputStream(file);
    }

    public boolean isFile() {
        return file.isFile();
    }

    public String readSignatureString() throws IOException {
        return new String(IO.readFile(new File(file.getAbsolutePath() + Constants.FILE_EXT_UPDATESIGNATURE)), UTF8);
    }

    public void verify(final PublicKey publicKey) throws SignatureViolationException {
        try {
            final String signature = readSignatureString();
            if (signature == null) {
                throw new SignatureViolationException("missing signature:" + path);
            }
            final String signed;
            if (isFile()) {
                final MessageDigest md = MessageDigest.getInstance("SHA-256");
                long length = 0;
                final InputStream is = getInputstream();
                try {
                    final byte[] buffer = new byte[32767];
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        md.update(buffer, 0, read);
                        length += read;
                    }
                } finally {
                    is.close();
                }
                signed = revision + "\r\n" + path + "\r\n" + HexFormatter.byteArrayToHex(md.digest()) + "\r\n" + length;
            } else {
                signed = revision + "\r\n" + path + "\r\nDIRECTORY";
            }
            AWSign.verify(signed.getBytes(UTF8), publicKey, Base64.decode(signature.trim()), true);
        } catch (final IOException e) {
            throw new SignatureViolationException(e);
        } catch (final NoSuchAlgorithmException e) {
            throw new SignatureViolationException(e);
        } catch (final IllegalArgumentException e) {
            // no Base64 text
            throw new SignatureViolationException(e);
        }
    }
}
