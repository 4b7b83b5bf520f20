/*
 * Supplies an UpdateClient with its logger, path builder, HTTP client and URL factory. Each call
 * creates a new instance, handed the client where its constructor takes one. Only the logger and
 * the storage root are configured here, and both are optional.
 */
package org.jalvirix.updatesys.client;

import java.io.File;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.updatesys.client.http.DefaultHttpClient;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * The default parts: DefaultPathBuilder, DefaultHttpClient and DefaultUrlFactory.
 */
public class DefaultImplBuilder implements ImplBuilder {
    private final LogInterface logger;
    private final File         root;

    /**
     * @param logger
     *            null: the default logger
     * @param root
     *            root of the storage and temp folders; null: the application home
     */
    public DefaultImplBuilder(LogInterface logger, File root) {
        this.logger = logger;
        this.root = root;
    }

    @Override
    public LogInterface createLogger(UpdateClient client) {
        // A logger passed to the constructor is shared by every client built from this builder.
        // Without one, LogV3's default logger is used.
        return logger != null ? logger : LogV3.defaultLogger();
    }

    @Override
    public PathBuilder createPathbuilder(UpdateClient client) {
        final DefaultPathBuilder ret = new DefaultPathBuilder(client);
        // Without a root, DefaultPathBuilder keeps whatever root it sets itself.
        if (root != null) {
            ret.setRoot(root);
        }
        return ret;
    }

    @Override
    public HttpClientInterface createHTTPClient(UpdateClient client) {
        return new DefaultHttpClient();
    }

    @Override
    public UrlFactoryInterface createUrlBuilder(UpdateClient client) {
        return new DefaultUrlFactory(client);
    }
}
