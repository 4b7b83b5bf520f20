package org.jalvirix.updatesys.transport.exchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.jalvirix.utils.IO;

/**
 * The content of a "&lt;relPath&gt;.dedupSignature" package entry: the UTF-8 text of the relative
 * path (".%" dynamic paths allowed, "/" separators) of a file the client already has and whose
 * bytes are the new content of relPath, e.g. "lib/a.jar". Leading and trailing whitespace (a line
 * break) is ignored. The entry carries no signature of its own: the ".updateSignature" entry before
 * it signs relPath with the content, which the client checks while linking or copying the file.
 */
public class DeduplicationSignature {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final String         rel;

    private DeduplicationSignature(final String rel) {
        this.rel = rel;
    }

    /**
     * Reads the entry to its end but does not close the stream, which is the package stream.
     */
    public static DeduplicationSignature read(final InputStream in) throws IOException {
        final String rel = new String(IO.readStream(-1, in), UTF8).trim();
        if (rel.length() == 0) {
            throw new IOException("empty deduplication signature");
        }
        return new DeduplicationSignature(rel);
    }

    public String getRel() {
        return rel;
    }

    @Override
    public String toString() {
        return "DeduplicationSignature:" + rel;
    }
}
