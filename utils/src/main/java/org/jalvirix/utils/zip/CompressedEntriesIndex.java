package org.jalvirix.utils.zip;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.utils.LEB128;

/**
 * A compact list of entry names: uleb128(count), then per name uleb128(chars shared with the
 * previous name), uleb128(byte length of the rest) and the rest in UTF-8. Order and duplicates are
 * kept, so the list reads back exactly as written. Further compression is left to the caller.
 */
public class CompressedEntriesIndex {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public void compress(final List<String> entries, final OutputStream os) throws IOException {
        LEB128.write(os, entries.size());
        String previous = "";
        for (final String entry : entries) {
            int shared = 0;
            final int max = Math.min(previous.length(), entry.length());
            while (shared < max && previous.charAt(shared) == entry.charAt(shared)) {
                shared++;
            }
            // a surrogate pair must not be split, or the rest would not encode to UTF-8
            if (shared > 0 && Character.isHighSurrogate(entry.charAt(shared - 1))) {
                shared--;
            }
            final byte[] rest = entry.substring(shared).getBytes(UTF8);
            LEB128.write(os, shared);
            LEB128.write(os, rest.length);
            os.write(rest);
            previous = entry;
        }
    }

    public List<String> uncompress(final InputStream is) throws IOException {
        final DataInputStream dis = new DataInputStream(is);
        final int count = LEB128.readInt(dis, true);
        final List<String> ret = new ArrayList<String>(count);
        String previous = "";
        for (int i = 0; i < count; i++) {
            final int shared = LEB128.readInt(dis, true);
            final byte[] rest = new byte[LEB128.readInt(dis, true)];
            dis.readFully(rest);
            if (shared > previous.length()) {
                throw new IOException("invalid entries index at " + i);
            }
            previous = previous.substring(0, shared) + new String(rest, UTF8);
            ret.add(previous);
        }
        return ret;
    }
}
