package org.jalvirix.utils.net;

import java.io.IOException;

import org.jalvirix.utils.net.httpconnection.HTTPConnection;

/**
 * Holds the exceptions for HTTP answers that a caller rejects. Each keeps the connection, so the
 * response code and headers can be looked at afterwards.
 */
public class BasicHTTP {
    public static class BasicHTTPException extends IOException {
        private final HTTPConnection connection;

        public BasicHTTPException(final HTTPConnection connection, final String message) {
            super(message + (connection == null ? "" : " (" + connection.getResponseCode() + " " + connection.getURL() + ")"));
            this.connection = connection;
        }

        public HTTPConnection getConnection() {
            return connection;
        }
    }

    /**
     * The answer's range does not fit the requested one, or the server refused the range (416).
     */
    public static class BadRangeResponse extends BasicHTTPException {
        public BadRangeResponse(final HTTPConnection connection) {
            super(connection, "bad range response");
        }
    }

    public static class BadResponseLengthException extends BasicHTTPException {
        public BadResponseLengthException(final HTTPConnection connection, final long expectedLength) {
            super(connection, "bad response length " + (connection == null ? -1 : connection.getCompleteContentLength()) + ", expected " + expectedLength);
        }
    }

    public static class InvalidResponseCode extends BasicHTTPException {
        public InvalidResponseCode(final HTTPConnection connection) {
            super(connection, "invalid response code");
        }
    }

    /**
     * The answer is not what was asked for, for example an HTML error page.
     */
    public static class InvalidResponseException extends BasicHTTPException {
        public InvalidResponseException(final HTTPConnection connection) {
            super(connection, "invalid response");
        }
    }
}
