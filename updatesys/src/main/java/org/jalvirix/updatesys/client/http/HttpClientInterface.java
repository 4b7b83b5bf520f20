package org.jalvirix.updatesys.client.http;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.TransportException;

/**
 * HTTP transport of an UpdateClient. Failed transfers are reported as TransportException; an
 * answer outside 2xx carries a BasicHTTP.InvalidResponseCode with the connection as cause.
 */
public interface HttpClientInterface {
    /**
     * Aborts the running transfers; their calls end with an InterruptedException.
     */
    void cancel();

    ProxySelector getProxySelector();

    /**
     * Plain GET; the body is returned decoded if the server sent it gzip encoded.
     */
    byte[] get(UpdateClient client, URL url) throws IOException, ProxySelectorException, TransportException, InterruptedException;

    /**
     * @param throwOnInvalidResponseCode
     *            true: an answer outside 2xx throws; false: its body is returned as well
     */
    byte[] get(UpdateClient client, URL url, GETProgressAdapter progress, boolean throwOnInvalidResponseCode) throws IOException, ProxySelectorException, TransportException, InterruptedException;

    /**
     * Sends body as is (the caller sets Content-Type and Content-Encoding in
     * POSTProgressAdapter.onBeforeConnect); a gzip encoded answer is returned decoded.
     */
    byte[] post(UpdateClient client, URL url, byte[] body, boolean throwOnInvalidResponseCode, POSTProgressAdapter progress) throws IOException, ProxySelectorException, TransportException, InterruptedException;

    /**
     * Loads url into file. An existing file is resumed from its length (Range request) after its
     * content was hashed, so the result is the SHA-256 hex of the complete local file. Every I/O
     * failure, including a connection that ends early and a rejection by
     * ProgressCallback.onConnected, is thrown as TransportException and leaves the file as far as
     * it got, so the caller may resume it from another mirror.
     */
    String download(UpdateClient client, URL url, File file, ProgressCallback callback, DownloadHooksInterface hooks) throws TransportException, InterruptedException, ProxySelectorException;
}
