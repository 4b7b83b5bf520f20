package org.jalvirix.updatesys.transport.exchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.EnumMap;
import java.util.Map;

import org.jalvirix.utils.IO;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * Markers of what happened to a package file. They are appended to the file's ".history" sidecar,
 * one name per line (ASCII, "\n"), and sent summed up as resume history.
 */
public enum PackageInstallationHistory {
    PACKAGE_DOWNLOAD,
    PACKAGE_FINISH,
    PACKAGE_INTERRUPTED,
    PACKAGE_EXCEPTION,
    INSTALLATION_START,
    INSTALLATION_FINISH,
    INSTALLATION_INTERRUPTED,
    INSTALLATION_EXCEPTION;

    private static final Charset ASCII = Charset.forName("US-ASCII");

    public void write(final OutputStream out) throws IOException {
        out.write((name() + "\n").getBytes(ASCII));
    }

    /**
     * Counts the markers of a history stream.
     *
     * @param failOnUnknownMarker
     *            if false, lines that are no marker (e.g. a line cut off by a crash) are logged and
     *            skipped
     */
    public static Map<PackageInstallationHistory, Long> read(final LogInterface logger, final boolean failOnUnknownMarker, final InputStream in) throws IOException {
        final Map<PackageInstallationHistory, Long> ret = new EnumMap<PackageInstallationHistory, Long>(PackageInstallationHistory.class);
        for (String line : new String(IO.readStream(-1, in), ASCII).split("\n")) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            final PackageInstallationHistory marker;
            try {
                marker = valueOf(line);
            } catch (final IllegalArgumentException e) {
                if (failOnUnknownMarker) {
                    throw new IOException("Unknown history marker:" + line, e);
                }
                logger.log(e);
                continue;
            }
            final Long count = ret.get(marker);
            ret.put(marker, count == null ? 1l : count + 1);
        }
        return ret;
    }

    /**
     * @return e.g. "PACKAGE_DOWNLOAD:2,PACKAGE_INTERRUPTED:1", or null for no history
     */
    public static String convert(final Map<PackageInstallationHistory, Long> history) {
        if (history == null || history.size() == 0) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (final PackageInstallationHistory marker : values()) {
            final Long count = history.get(marker);
            if (count != null) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(marker.name()).append(":").append(count);
            }
        }
        return sb.toString();
    }
}
