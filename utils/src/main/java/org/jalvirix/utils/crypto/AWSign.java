/*
 * Signs and verifies byte arrays with the JCA Signature API. Both paths pick the algorithm through
 * getInstance and wrap each GeneralSecurityException, such as an unknown algorithm, a wrong key
 * type or unparsable signature bytes, in SignatureViolationException.
 */
package org.jalvirix.utils.crypto;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * RSA signatures over byte arrays. sha256 selects SHA256withRSA, the only kind callers use;
 * false selects SHA1withRSA.
 */
public class AWSign {
    private static Signature getInstance(final boolean sha256) throws GeneralSecurityException {
        return Signature.getInstance(sha256 ? "SHA256withRSA" : "SHA1withRSA");
    }

    public static byte[] createSign(final byte[] data, final PrivateKey privateKey, final boolean sha256) throws SignatureViolationException {
        try {
            final Signature signature = getInstance(sha256);
            signature.initSign(privateKey);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        }
    }

    /**
     * Throws unless signature is a valid signature of data for publicKey.
     */
    public static void verify(final byte[] data, final PublicKey publicKey, final byte[] signature, final boolean sha256) throws SignatureViolationException {
        final boolean valid;
        try {
            // A new Signature per call means no state is shared between calls.
            final Signature verifier = getInstance(sha256);
            verifier.initVerify(publicKey);
            verifier.update(data);
            valid = verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        }
        // A false result is not an exception, so it is turned into one after the try block;
        // callers see one exception type for broken and for non-matching signatures.
        if (!valid) {
            throw new SignatureViolationException("signature mismatch");
        }
    }
}
