package org.jalvirix.utils.net.httpconnection;

/**
 * System.nanoTime() marks of one request: start (when the profiler is attached to a connection),
 * request sent including the POST body, and first response header byte read. A mark not reached
 * yet is null.
 */
public class HTTPConnectionProfiler {
    private volatile long start = System.nanoTime();
    private volatile Long requestSentInclPostNanos;
    private volatile Long firstHeaderByteReadNanos;

    public long getStart() {
        return start;
    }

    public Long getRequestSentInclPostNanos() {
        return requestSentInclPostNanos;
    }

    public Long getFirstHeaderByteReadNanos() {
        return firstHeaderByteReadNanos;
    }

    void markStart() {
        start = System.nanoTime();
    }

    void markRequestSentInclPost() {
        requestSentInclPostNanos = System.nanoTime();
    }

    void markFirstHeaderByteRead() {
        firstHeaderByteReadNanos = System.nanoTime();
    }
}
