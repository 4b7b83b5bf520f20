/*
 * Builds ProcessBuilders from a command list or from varargs and runs a process to its end,
 * returning both outputs as raw bytes in a ProcessOutput. In runCommand a second thread drains the
 * error stream while the calling thread drains standard output. The caller then joins that thread
 * and waits for the exit.
 */
package org.jalvirix.utils.processes;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jalvirix.utils.IO;

public class ProcessBuilderFactory {
    public static ProcessBuilder create(final List<String> command) {
        return new ProcessBuilder(command);
    }

    public static ProcessBuilder create(final String... command) {
        return new ProcessBuilder(command);
    }

    /**
     * Starts the process, collects both outputs (the error output on its own thread, so neither
     * pipe can fill up and block the process) and waits for the process to end.
     */
    public static ProcessOutput runCommand(final ProcessBuilder pb) throws IOException, InterruptedException {
        final Process process = pb.start();
        // One-element arrays let the anonymous thread hand back its bytes or its IOException, and
        // the join below makes both visible to the calling thread.
        final byte[][] errOut = new byte[1][];
        final IOException[] errError = new IOException[1];
        final Thread errReader = new Thread("ProcessErrorReader") {
            @Override
            public void run() {
                try {
                    errOut[0] = readAll(process.getErrorStream());
                } catch (final IOException e) {
                    errError[0] = e;
                }
            }
        };
        errReader.start();
        final byte[] stdOut = readAll(process.getInputStream());
        errReader.join();
        // Both pipes are at end by now, so waitFor only waits for the process to exit.
        process.waitFor();
        if (errError[0] != null) {
            throw errError[0];
        }
        return new ProcessOutput(stdOut, errOut[0]);
    }

    private static byte[] readAll(final InputStream is) throws IOException {
        // The stream is closed even when reading it fails.
        try {
            return IO.readStream(-1, is);
        } finally {
            is.close();
        }
    }
}
