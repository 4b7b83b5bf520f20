package org.jalvirix.utils.net.httpconnection;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTTPConnectionUtils {
    private static final Pattern RANGE = Pattern.compile("^\\s*bytes\\s*=\\s*(\\d+)\\s*-\\s*(\\d*)\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * The request's "Range: bytes=N-" or "bytes=N-M" header as {N, M}, M = -1 if open; {-1, -1}
     * without a Range header. Other range forms are not supported and throw.
     */
    public static long[] parseRequestRange(final HTTPConnection connection) throws IOException {
        for (final Map.Entry<String, String> e : connection.getRequestProperties().entrySet()) {
            if ("Range".equalsIgnoreCase(e.getKey()) && e.getValue() != null) {
                final Matcher matcher = RANGE.matcher(e.getValue());
                if (!matcher.matches()) {
                    throw new IOException("unsupported request range: " + e.getValue());
                }
                final long end = matcher.group(2).length() == 0 ? -1 : Long.parseLong(matcher.group(2));
                return new long[] { Long.parseLong(matcher.group(1)), end };
            }
        }
        return new long[] { -1, -1 };
    }
}
