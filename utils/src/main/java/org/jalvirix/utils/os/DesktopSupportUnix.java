package org.jalvirix.utils.os;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * DesktopSupport for every system but Windows. Process facts come from /proc, so they are only
 * supported where it exists (Linux).
 */
public class DesktopSupportUnix implements DesktopSupport {
    @Override
    public int getPrefixLength(final String path) {
        return path.length() > 0 && path.charAt(0) == '/' ? 1 : 0;
    }

    @Override
    public String getProcessExecutablePathByPID(final long pid) throws NotSupportedException {
        try {
            return Files.readSymbolicLink(Paths.get("/proc", String.valueOf(pid), "exe")).toString();
        } catch (final IOException e) {
            throw new NotSupportedException("Executable of process " + pid + " not readable", e);
        }
    }

    /**
     * The arguments, separated by spaces.
     */
    @Override
    public String getProcessCommandlineByPID(final long pid) throws NotSupportedException {
        try {
            final byte[] bytes = Files.readAllBytes(Paths.get("/proc", String.valueOf(pid), "cmdline"));
            // each argument ends with a NUL
            return new String(bytes, Charset.defaultCharset()).replaceAll("\u0000$", "").replace('\u0000', ' ');
        } catch (final IOException e) {
            throw new NotSupportedException("Command line of process " + pid + " not readable", e);
        }
    }
}
