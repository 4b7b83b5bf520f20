/*
 * Runs the update client's GET, POST and resumable file downloads, each over its own
 * HTTPConnectionImpl with fixed timeouts. Every call registers its connection under the calling
 * thread in open() and removes it in close(), so cancel() from another thread can interrupt that
 * thread and drop its connection. The read loops then stop in checkInterrupted(), and wrap()
 * reports an I/O error of an interrupted thread as an InterruptedException. A download resumes
 * from the bytes already in the file and hashes those first, so the returned SHA-256 hex covers
 * the whole file.
 */
package org.jalvirix.updatesys.client.http;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.utils.Time;
import org.jalvirix.utils.formatter.HexFormatter;
import org.jalvirix.utils.net.BasicHTTP.BadRangeResponse;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseCode;
import org.jalvirix.utils.net.httpconnection.HTTPConnectionImpl;

/**
 * HttpClientInterface on direct HTTPConnectionImpl connections.
 */
public class DefaultHttpClient implements HttpClientInterface {
    /**
     * Both timeouts are in milliseconds and are set on each connection in open(): 30 s to connect,
     * 60 s between reads.
     */
    private static final int                            CONNECT_TIMEOUT = 30 * 1000;
    private static final int                            READ_TIMEOUT    = 60 * 1000;
    private final ProxySelector                          proxySelector   = new ProxySelector();
    /**
     * Running transfers by thread, so cancel() can interrupt the thread and close its connection.
     */
    private final Map<Thread, HTTPConnectionImpl>       running         = new ConcurrentHashMap<Thread, HTTPConnectionImpl>();

    @Override
    public void cancel() {
        // Interrupting first means the thread's next checkInterrupted() or wrap() reports the
        // cancel as an InterruptedException. Disconnecting also ends a read that is blocked on the
        // socket.
        for (final Map.Entry<Thread, HTTPConnectionImpl> entry : running.entrySet()) {
            entry.getKey().interrupt();
            entry.getValue().disconnect();
        }
    }

    @Override
    public ProxySelector getProxySelector() {
        return proxySelector;
    }

    @Override
    public byte[] get(UpdateClient client, URL url) throws TransportException, InterruptedException {
        // Uses a fresh GETProgressAdapter and treats any code outside 200..299 as an error.
        return get(client, url, new GETProgressAdapter(), true);
    }

    @Override
    public byte[] get(UpdateClient client, URL url, GETProgressAdapter progress, boolean throwOnInvalidResponseCode) throws TransportException, InterruptedException {
        // The connection is registered for cancel() here, and the finally block unregisters and
        // disconnects it on every path.
        final HTTPConnectionImpl connection = open(url);
        try {
            progress.onConnect(connection);
            connection.connect();
            progress.onConnected(connection);
            return readResponse(connection, throwOnInvalidResponseCode);
        } catch (final IOException e) {
            throw wrap(e);
        } finally {
            close(connection);
        }
    }

    @Override
    public byte[] post(UpdateClient client, URL url, byte[] body, boolean throwOnInvalidResponseCode, POSTProgressAdapter progress) throws TransportException, InterruptedException {
        final HTTPConnectionImpl connection = open(url);
        try {
            connection.setRequestMethod("POST");
            // The hook sees the connection before the body is written and before connect(). No
            // HTTPProxy is used here, so it gets null.
            progress.onBeforeConnect(null, connection);
            final OutputStream os = connection.getOutputStream();
            try {
                os.write(body);
            } finally {
                os.close();
            }
            connection.connect();
            progress.onConnected(null, connection);
            return readResponse(connection, throwOnInvalidResponseCode);
        } catch (final IOException e) {
            throw wrap(e);
        } finally {
            close(connection);
        }
    }

    @Override
    public String download(UpdateClient client, URL url, File file, ProgressCallback callback, DownloadHooksInterface hooks) throws TransportException, InterruptedException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException e) {
            throw new TransportException(e);
        }
        // The length of an existing partial file is the resume point. For example, 1,000,000 bytes
        // on disk gives the request header Range: bytes=1000000-. If preHash fails, the file has
        // been deleted and the download starts at 0.
        long offset = file.length();
        if (offset > 0 && !preHash(file, digest, hooks)) {
            offset = 0;
        }
        final HTTPConnectionImpl connection = open(url);
        OutputStream os = null;
        try {
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            callback.onConnect(connection);
            connection.connect();
            callback.onConnected(connection);
            final long total;
            // 206 means the server honoured the range. The returned range must start exactly at
            // offset, and its third value is taken as the full file length.
            if (connection.getResponseCode() == 206) {
                final long[] range = connection.getRange();
                if (range == null || range[0] != offset) {
                    throw new BadRangeResponse(connection);
                }
                total = range[2];
            } else if (connection.getResponseCode() == 200) {
                // the server sent the whole file although a part was asked for: start over
                if (offset > 0) {
                    digest.reset();
                    offset = 0;
                }
                // This may be negative when the length is unknown. In that case the progress total
                // is not set and the short-read check below is skipped.
                total = connection.getCompleteContentLength();
            } else {
                throw new InvalidResponseCode(connection);
            }
            callback.setLoadedBytes(offset);
            if (total >= 0) {
                callback.updateTotalBytes(total);
            }
            // The file is appended to when resuming and rewritten when starting at 0, so it
            // matches what the digest has seen.
            os = hooks.openOutputStream(file, offset > 0);
            long loaded = offset;
            final InputStream is = connection.getInputStream();
            try {
                final byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    // The interruption is checked once per buffer of up to 64 KiB.
                    checkInterrupted();
                    os.write(buffer, 0, read);
                    // The digest continues over the pre-hashed bytes, so the result is the hash of
                    // the complete file.
                    digest.update(buffer, 0, read);
                    loaded += read;
                    callback.updateLoadedBytes(loaded);
                }
            } finally {
                is.close();
            }
            // The stream is closed and nulled here, so the finally block does not close it a
            // second time.
            os.close();
            os = null;
            // For example, with total 5,000,000 and a stream that ended at 4,200,000, an
            // EOFException is thrown and reported as a TransportException. The partial file stays
            // on disk for the next resume.
            if (total >= 0 && loaded < total) {
                throw new EOFException("Connection closed after " + loaded + " of " + total + " bytes");
            }
            return HexFormatter.byteArrayToHex(digest.digest());
        } catch (final IOException e) {
            final TransportException wrapped;
            // wrap() itself throws when the thread was interrupted. The callback then still gets
            // onException, with the interruption, before it propagates.
            try {
                wrapped = wrap(e);
            } catch (final InterruptedException ie) {
                callback.onException(connection, ie);
                throw ie;
            }
            callback.onException(connection, e);
            throw wrapped;
        } catch (final InterruptedException e) {
            callback.onException(connection, e);
            throw e;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (final IOException ignore) {
                    // the transfer failed already; its exception is the one reported
                }
            }
            close(connection);
            // onDisconnected follows on success and on failure, after the connection has been
            // released.
            callback.onDisconnected(connection);
        }
    }

    /**
     * Feeds the existing part of file into digest. If it cannot be read, the file is deleted and
     * false is returned, so the download starts from the beginning.
     */
    private boolean preHash(File file, MessageDigest digest, DownloadHooksInterface hooks) throws TransportException, InterruptedException {
        // The hooks bracket the hashing. onAfterPreHashing receives the elapsed milliseconds and
        // the error, which is null on success.
        hooks.onBeforePreHashing(file);
        final long started = Time.systemIndependentCurrentJVMTimeMillis();
        Throwable error = null;
        try {
            final FileInputStream fis = hooks.openInputStream(file);
            try {
                final byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = fis.read(buffer)) != -1) {
                    checkInterrupted();
                    digest.update(buffer, 0, read);
                }
            } finally {
                fis.close();
            }
            return true;
        } catch (final IOException e) {
            error = e;
        } catch (final InterruptedException e) {
            // An interruption is handed to onAfterPreHashing and rethrown. The file is left
            // untouched.
            error = e;
            throw e;
        } finally {
            hooks.onAfterPreHashing(Time.systemIndependentCurrentJVMTimeMillis() - started, file, error);
        }
        // This is reached only after an IOException. The digest is cleared so unread data cannot
        // skew the final hash, and the file is removed so the caller restarts at offset 0.
        digest.reset();
        try {
            hooks.deleteFileIfExists(file);
        } catch (final IOException e) {
            throw wrap(e);
        }
        return false;
    }

    protected HTTPConnectionImpl open(URL url) {
        final HTTPConnectionImpl connection = new HTTPConnectionImpl(url);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        // There is one entry per thread, so a second open() on the same thread replaces the first
        // entry.
        running.put(Thread.currentThread(), connection);
        return connection;
    }

    private void close(HTTPConnectionImpl connection) {
        running.remove(Thread.currentThread());
        connection.disconnect();
    }

    private byte[] readResponse(HTTPConnectionImpl connection, boolean throwOnInvalidResponseCode) throws IOException, InterruptedException {
        final int code = connection.getResponseCode();
        // When throwOnInvalidResponseCode is false, a body with a code such as 404 is read and
        // returned like any other.
        if (throwOnInvalidResponseCode && (code < 200 || code > 299)) {
            throw new InvalidResponseCode(connection);
        }
        InputStream is = connection.getInputStream();
        try {
            // A gzip body is decompressed here, so callers always get the plain bytes.
            if ("gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding"))) {
                is = new GZIPInputStream(is);
            }
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                checkInterrupted();
                bos.write(buffer, 0, read);
            }
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }

    private static void checkInterrupted() throws InterruptedException {
        // Thread.interrupted() clears the flag, so the cancel is reported once, as this exception.
        if (Thread.interrupted()) {
            throw new InterruptedException("HTTP transfer cancelled");
        }
    }

    /**
     * An I/O failure of an interrupted (cancelled) thread is reported as the interruption.
     */
    private static TransportException wrap(IOException e) throws InterruptedException {
        // The interrupt flag is cleared here as well, and initCause keeps the I/O error that the
        // disconnect caused.
        if (Thread.interrupted()) {
            final InterruptedException ie = new InterruptedException("HTTP transfer cancelled");
            ie.initCause(e);
            throw ie;
        }
        return new TransportException(e);
    }
}
