package org.jalvirix.updatesys.client.http;

import java.io.IOException;

import org.jalvirix.utils.net.httpconnection.HTTPConnection;

/**
 * Listener of a GET request; override what is needed.
 */
public class GETProgressAdapter {
    /**
     * Before the request is sent; request headers may still be set.
     */
    public void onConnect(HTTPConnection connection) throws IOException {
    }

    /**
     * After the response headers were read. Throwing rejects the connection.
     */
    public void onConnected(HTTPConnection connection) throws IOException {
    }
}
