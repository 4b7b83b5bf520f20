package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * Supplies the pluggable parts of an UpdateClient. Called from the UpdateClient constructor,
 * createLogger first, then createPathbuilder, createHTTPClient and createUrlBuilder.
 */
public interface ImplBuilder {
    LogInterface createLogger(UpdateClient client);

    PathBuilder createPathbuilder(UpdateClient client);

    HttpClientInterface createHTTPClient(UpdateClient client);

    UrlFactoryInterface createUrlBuilder(UpdateClient client);
}
