package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.client.http.HttpClientInterface;

/**
 * Implemented by a batch request that brings its own HTTP client.
 */
public interface HTTPClientProvider {
    /**
     * null: the client's own HTTP client is used.
     */
    HttpClientInterface _getHTTPClient(UpdateClient client);
}
