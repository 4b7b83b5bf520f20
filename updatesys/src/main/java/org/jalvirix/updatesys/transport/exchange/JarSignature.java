package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.IOException;

import org.jalvirix.utils.encoding.Base64;

/**
 * A ZipSignature of a jar whose signature comes as text: the ".jarSignature" entry before a jar
 * delta holds the Base64 of ZipSignature.create(..) for the merged jar. The signature covers the
 * entry names and contents, so a merged jar verifies even if its zip bytes differ.
 */
public abstract class JarSignature extends ZipSignature {

    public JarSignature(final File jar, final int destRevision, final String relPath) {
        super(jar, destRevision, relPath);
    }

    public abstract String readSignatureString() throws IOException;

    @Override
    public byte[] readSignature() throws IOException {
        final String signature = readSignatureString();
        if (signature == null) {
            throw new IOException("missing signature:" + getPath());
        }
        try {
            return Base64.decode(signature.trim());
        } catch (final IllegalArgumentException e) {
            throw new IOException("invalid signature:" + getPath(), e);
        }
    }
}
