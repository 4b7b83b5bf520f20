package org.jalvirix.updatesys.client;

import java.io.IOException;
import java.net.URL;

import org.jalvirix.updatesys.transport.DataExchange;

/**
 * Builds the update server URL of a request.
 */
public interface UrlFactoryInterface {
    URL createUrl(DataExchange<?> request) throws IOException;

    URL createUrl(Batch batch) throws IOException;
}
