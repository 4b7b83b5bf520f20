package org.jalvirix.updatesys.client;

import java.io.IOException;

import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.transport.exchange.batch.BatchRequest;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * A BatchRequest of one UpdateClient, with an optional hook into its HTTP exchange. The _ prefix
 * keeps the accessors out of the JSON body.
 */
public class UpdateClientBatchRequest extends BatchRequest {
    /**
     * Calls in this order: onBeforePost, onBeforeConnect, onConnected, onResponseBytes.
     */
    public static interface ConnectionHook {
        void onBeforePost(HttpClientInterface http);

        void onBeforeConnect(HttpClientInterface http, HTTPProxy proxy, HTTPConnection connection);

        void onConnected(HttpClientInterface http, HTTPProxy proxy, HTTPConnection connection) throws IOException;

        void onResponseBytes(HttpClientInterface http, byte[] responseBytes);
    }

    private ConnectionHook connectionHook;

    public UpdateClientBatchRequest(UpdateClient client) {
    }

    public ConnectionHook _getConnectionHook() {
        return connectionHook;
    }

    public void _setConnectionHook(ConnectionHook connectionHook) {
        this.connectionHook = connectionHook;
    }
}
