package org.jalvirix.utils.net.httpconnection;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * The view of an HTTP request and its answer that callbacks get. Response getters are valid once
 * the connection is connected and give null or -1 before.
 */
public interface HTTPConnection {
    /**
     * The last value of the named response header (name case-insensitive), or null.
     */
    String getHeaderField(String name);

    /**
     * All values of the named response header (name case-insensitive), or null if it is absent.
     */
    List<String> getHeaderFields(String name);

    int getResponseCode();

    String getContentType();

    URL getURL();

    /**
     * The size of the whole resource: the total of Content-Range for a 206 answer, else
     * Content-Length; -1 if unknown.
     */
    long getCompleteContentLength();

    /**
     * Content-Range "bytes a-b/total" as {a, b, total}, -1 for each unknown part; null without
     * that header.
     */
    long[] getRange();

    /**
     * The live request header map; changes before connecting are sent with the request.
     */
    Map<String, String> getRequestProperties();

    void setRequestProperty(String key, String value);
}
