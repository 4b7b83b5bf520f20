package org.jalvirix.utils.processes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Follows a file that another process is still writing and hands each new line to the handler.
 * The file need not exist yet when reading starts.
 */
public class ContinuesFileLineReader {
    private final LineHandler           handler;
    private final String                path;
    private final Charset               charset;
    private final ByteArrayOutputStream line   = new ByteArrayOutputStream();
    private final byte[]                buffer = new byte[8192];
    private FileInputStream             in;
    private Thread                      thread;
    private volatile boolean            closed;

    /**
     * A null charset means UTF-8.
     */
    public ContinuesFileLineReader(final LineHandler handler, final String path, final Charset charset) {
        this.handler = handler;
        this.path = path;
        this.charset = charset == null ? Charset.forName("UTF-8") : charset;
    }

    /**
     * Starts following the file in the background.
     */
    public ContinuesFileLineReader run() {
        thread = new Thread("ContinuesFileLineReader:" + path) {
            @Override
            public void run() {
                try {
                    while (!closed) {
                        if (!readAvailable()) {
                            Thread.sleep(100);
                        }
                    }
                } catch (final InterruptedException e) {
                    // closeAndFlush reads the rest
                } catch (final IOException e) {
                    // closeAndFlush tries again and reports the error
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /**
     * Stops following, hands on what is left (a last line needs no line break) and closes the
     * file.
     */
    public void closeAndFlush() throws IOException, InterruptedException {
        closed = true;
        thread.join();
        try {
            while (readAvailable()) {
            }
            if (line.size() > 0) {
                handleLine();
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Reads what the file holds beyond the last read and hands on the complete lines. False if
     * there was nothing new.
     */
    private boolean readAvailable() throws IOException {
        if (in == null) {
            final File file = new File(path);
            if (!file.isFile()) {
                return false;
            }
            in = new FileInputStream(file);
        }
        final int read = in.read(buffer);
        if (read <= 0) {
            return false;
        }
        for (int i = 0; i < read; i++) {
            if (buffer[i] == '\n') {
                handleLine();
            } else {
                line.write(buffer[i]);
            }
        }
        return true;
    }

    private void handleLine() {
        String text = new String(line.toByteArray(), charset);
        line.reset();
        if (text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        handler.handleLine(text, this);
    }

    @Override
    public String toString() {
        return path;
    }
}
