package org.jalvirix.updatesys.client.http;

import java.io.IOException;

import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * Listener of a POST request; override what is needed. proxy is null for a direct connection.
 */
public class POSTProgressAdapter {
    /**
     * Before the connection is opened and the body is sent; request headers may still be set.
     */
    public void onBeforeConnect(HTTPProxy proxy, HTTPConnection connection) {
    }

    /**
     * After the response headers were read. Throwing rejects the connection.
     */
    public void onConnected(HTTPProxy proxy, HTTPConnection connection) throws IOException {
    }
}
