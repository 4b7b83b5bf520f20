/*
 * Signs a short text with a freshly generated 2048-bit RSA private key and verifies it with the
 * matching public key, then expects SignatureViolationException when the same signature is checked
 * against a text differing in one character.
 */
package org.jalvirix.utils.crypto;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;

public class AWSignTest {
    @Test
    public void signedTextVerifiesAndChangedTextIsRejected() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair keys = generator.generateKeyPair();
        final byte[] text = "5\r\nlib/a.jar\r\nabc\r\n3".getBytes(StandardCharsets.UTF_8);
        final byte[] signature = AWSign.createSign(text, keys.getPrivate(), true);
        // Success is shown only by verify returning without an exception.
        AWSign.verify(text, keys.getPublic(), signature, true);

        final byte[] changed = "6\r\nlib/a.jar\r\nabc\r\n3".getBytes(StandardCharsets.UTF_8);
        assertThrows(SignatureViolationException.class, () -> AWSign.verify(changed, keys.getPublic(), signature, true));
    }
}
