package org.jalvirix.updatesys.transport.exchange;

import java.nio.charset.Charset;
import java.security.PublicKey;

import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;

/**
 * The content of a "&lt;P&gt;.removed" entry: the Base64 of the SHA256withRSA signature (AWSign) of
 * the UTF-8 text "R\r\nP\r\nREMOVED", R being the destination revision and P the path to remove.
 */
public class RemovedFile {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final String         signature;

    public RemovedFile(final String signature) {
        this.signature = signature;
    }

    public void verify(final int destRevision, final String relPath, final PublicKey publicKey) throws SignatureViolationException {
        if (signature == null) {
            throw new SignatureViolationException("missing signature:" + relPath);
        }
        final String signed = destRevision + "\r\n" + relPath + "\r\nREMOVED";
        final byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature.trim());
        } catch (final IllegalArgumentException e) {
            throw new SignatureViolationException("invalid signature:" + relPath, e);
        }
        AWSign.verify(signed.getBytes(UTF8), publicKey, signatureBytes, true);
    }
}
