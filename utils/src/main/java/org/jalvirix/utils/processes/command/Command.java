package org.jalvirix.utils.processes.command;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jalvirix.utils.processes.LineHandler;

/**
 * Runs a process and hands each line of its output to the output handler.
 */
public class Command {
    private final String[]            command;
    private final Map<String, String> environment = new HashMap<String, String>();
    private File                      directory;
    private LineHandler               outputHandler;

    public Command(final String... command) {
        this.command = command;
    }

    public void setDirectory(final File directory) {
        this.directory = directory;
    }

    /**
     * Adds a variable to the environment the process inherits.
     */
    public void putEnvironment(final String key, final String value) {
        environment.put(key, value);
    }

    public void setOutputHandler(final LineHandler outputHandler) {
        this.outputHandler = outputHandler;
    }

    /**
     * Starts the process. Its output is read on a thread of its own and passed line by line to the
     * output handler (or dropped if there is none). With redirectErrorStream the error output is
     * merged into it; otherwise it is left to the caller. waitFor() of the returned process also
     * waits until the last line has been handed on.
     */
    public Process start(final boolean redirectErrorStream) throws IOException {
        final ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(directory);
        pb.environment().putAll(environment);
        pb.redirectErrorStream(redirectErrorStream);
        final Process process = pb.start();
        final Thread reader = new Thread("CommandOutputReader") {
            @Override
            public void run() {
                try {
                    final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    try {
                        String line;
                        while ((line = br.readLine()) != null) {
                            if (outputHandler != null) {
                                outputHandler.handleLine(line, Command.this);
                            }
                        }
                    } finally {
                        br.close();
                    }
                } catch (final IOException e) {
                    // the stream ends with the process
                }
            }
        };
        reader.start();
        return new Process() {
            @Override
            public OutputStream getOutputStream() {
                return process.getOutputStream();
            }

            @Override
            public InputStream getInputStream() {
                return process.getInputStream();
            }

            @Override
            public InputStream getErrorStream() {
                return process.getErrorStream();
            }

            @Override
            public int waitFor() throws InterruptedException {
                final int ret = process.waitFor();
                reader.join();
                return ret;
            }

            @Override
            public int exitValue() {
                return process.exitValue();
            }

            @Override
            public void destroy() {
                process.destroy();
            }
        };
    }

    @Override
    public String toString() {
        return Arrays.toString(command);
    }
}
