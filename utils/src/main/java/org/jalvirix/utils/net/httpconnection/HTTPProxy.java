package org.jalvirix.utils.net.httpconnection;

/**
 * The proxy a connection goes through. Connections here are direct, so no proxy settings are
 * kept yet; the type is handed to connection callbacks.
 */
public class HTTPProxy {
}
