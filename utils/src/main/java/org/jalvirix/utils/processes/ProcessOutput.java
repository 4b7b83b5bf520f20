package org.jalvirix.utils.processes;

import java.nio.charset.Charset;

/**
 * The standard and error output of a finished process, decoded with the platform charset.
 */
public class ProcessOutput {
    private final byte[] stdOut;
    private final byte[] errOut;

    public ProcessOutput(final byte[] stdOut, final byte[] errOut) {
        this.stdOut = stdOut;
        this.errOut = errOut;
    }

    public String getStdOutString() {
        return new String(stdOut, Charset.defaultCharset());
    }

    public String getErrOutString() {
        return new String(errOut, Charset.defaultCharset());
    }
}
