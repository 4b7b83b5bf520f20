package org.jalvirix.utils.crypto;

/**
 * A signature is missing, malformed or does not match its data.
 */
public class SignatureViolationException extends Exception {
    public SignatureViolationException(final String message) {
        super(message);
    }

    public SignatureViolationException(final Throwable cause) {
        super(cause);
    }

    public SignatureViolationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
