package org.jalvirix.utils.processes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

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
        final ByteArrayOutputStream errOut = new ByteArrayOutputStream();
        final IOException[] errError = new IOException[1];
        final Thread errReader = new Thread("ProcessErrorReader") {
            @Override
            public void run() {
                try {
                    readTo(process.getErrorStream(), errOut);
                } catch (final IOException e) {
                    errError[0] = e;
                }
            }
        };
        errReader.start();
        final ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
        readTo(process.getInputStream(), stdOut);
        errReader.join();
        process.waitFor();
        if (errError[0] != null) {
            throw errError[0];
        }
        return new ProcessOutput(stdOut.toByteArray(), errOut.toByteArray());
    }

    private static void readTo(final InputStream is, final ByteArrayOutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            is.close();
        }
    }
}
