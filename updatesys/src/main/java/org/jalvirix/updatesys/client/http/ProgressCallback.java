package org.jalvirix.updatesys.client.http;

import java.io.IOException;

import org.jalvirix.utils.net.httpconnection.HTTPConnection;

/**
 * Connection events and progress of one download call.
 */
public interface ProgressCallback {
    /**
     * Before the request is sent; request headers may still be set.
     */
    void onConnect(HTTPConnection connection) throws IOException;

    /**
     * After the response headers were read. Throwing rejects the connection.
     */
    void onConnected(HTTPConnection connection) throws IOException;

    void onDisconnected(HTTPConnection connection);

    void onException(HTTPConnection connection, Throwable throwable);

    /**
     * Bytes already in the local file before this transfer (the resume offset).
     */
    void setLoadedBytes(long loaded);

    /**
     * Bytes in the local file so far, including the resume offset.
     */
    void updateLoadedBytes(long loaded);

    void updateTotalBytes(long total);
}
