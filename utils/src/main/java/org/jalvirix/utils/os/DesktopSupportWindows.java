package org.jalvirix.utils.os;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Base64;

import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.processes.ProcessBuilderFactory;
import org.jalvirix.utils.processes.ProcessOutput;

/**
 * DesktopSupport for Windows. Process facts are queried from WMI through PowerShell.
 */
public class DesktopSupportWindows implements DesktopSupport {
    /**
     * The program files folder of 32-bit programs: "ProgramFiles(x86)" on a 64-bit Windows, else
     * "ProgramFiles". Null (and logged) if neither is set to an existing folder.
     */
    public static String get32BitProgramFiles(final LogInterface logger) {
        for (final String name : new String[] { "ProgramFiles(x86)", "ProgramFiles" }) {
            final String path = System.getenv(name);
            if (path != null && new File(path).isDirectory()) {
                return path;
            }
        }
        if (logger != null) {
            logger.warning("No 32 bit program files folder found");
        }
        return null;
    }

    /**
     * Same rules as java.io.File on Windows: "\\server\share" 2, "\x" 1, "c:\x" 3, "c:x" 2.
     */
    @Override
    public int getPrefixLength(final String path) {
        final int length = path.length();
        if (length == 0) {
            return 0;
        }
        final char c0 = path.charAt(0);
        final char c1 = length > 1 ? path.charAt(1) : 0;
        if (c0 == '\\') {
            return c1 == '\\' ? 2 : 1;
        }
        if (Character.isLetter(c0) && c1 == ':') {
            return length > 2 && path.charAt(2) == '\\' ? 3 : 2;
        }
        return 0;
    }

    @Override
    public String getProcessExecutablePathByPID(final long pid) throws NotSupportedException {
        return queryProcess(pid, "ExecutablePath");
    }

    @Override
    public String getProcessCommandlineByPID(final long pid) throws NotSupportedException {
        return queryProcess(pid, "CommandLine");
    }

    /**
     * One property of the Win32_Process with this pid. PowerShell writes it Base64 encoded, so
     * non-ASCII text does not depend on the console code page.
     */
    private String queryProcess(final long pid, final String property) throws NotSupportedException {
        final String script = "[Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes((Get-CimInstance Win32_Process -Filter 'ProcessId=" + pid + "')." + property + "))";
        try {
            final ProcessOutput output = ProcessBuilderFactory.runCommand(ProcessBuilderFactory.create("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script));
            final String base64 = output.getStdOutString().trim();
            if (base64.length() == 0) {
                throw new NotSupportedException(property + " of process " + pid + " not found: " + output.getErrOutString());
            }
            return new String(Base64.getDecoder().decode(base64), Charset.forName("UTF-8"));
        } catch (final IOException e) {
            throw new NotSupportedException(property + " of process " + pid + " not readable", e);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NotSupportedException(property + " of process " + pid + " not readable", e);
        }
    }
}
