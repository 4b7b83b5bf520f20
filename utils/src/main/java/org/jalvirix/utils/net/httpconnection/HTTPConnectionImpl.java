/*
 * Wraps one java.net.HttpURLConnection that it creates lazily: settings and request properties are
 * only stored until open(), which getOutputStream() and connect() both call, so properties set
 * after that are not applied. connect() runs once, records the status code and the profiler marks,
 * and sets connected; until then the header getters return null and getResponseCode() -1. getRange
 * and getCompleteContentLength parse Content-Range and Content-Length on top of getHeaderField.
 */
package org.jalvirix.utils.net.httpconnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTPConnection on a direct java.net.HttpURLConnection. Set method, timeouts and request
 * properties first; for POST write the body to getOutputStream(); then connect() sends the request
 * and reads status and headers, and getInputStream() gives the body.
 */
public class HTTPConnectionImpl implements HTTPConnection {
    private static final Pattern         CONTENT_RANGE     = Pattern.compile("^\\s*bytes\\s+(\\d+|\\*)(?:-(\\d+))?/(\\d+|\\*)\\s*$", Pattern.CASE_INSENSITIVE);

    private final URL                    url;
    private final Map<String, String>    requestProperties = new LinkedHashMap<String, String>();
    private String                       requestMethod     = "GET";
    /**
     * -1 means never set, so open() leaves HttpURLConnection's default timeout.
     */
    private int                          connectTimeout    = -1;
    private int                          readTimeout       = -1;
    private HTTPConnectionProfiler       profiler;
    private HttpURLConnection            connection;
    private boolean                      connected;
    /**
     * Stays -1 until connect() has read the status line.
     */
    private int                          responseCode      = -1;

    public HTTPConnectionImpl(final URL url) {
        this.url = url;
    }

    public void setRequestMethod(final String method) {
        this.requestMethod = method;
    }

    public void setConnectTimeout(final int ms) {
        this.connectTimeout = ms;
    }

    public void setReadTimeout(final int ms) {
        this.readTimeout = ms;
    }

    /**
     * Marks the profiler's start.
     */
    public void setProfiler(final HTTPConnectionProfiler profiler) {
        this.profiler = profiler;
        // A null profiler turns profiling off; the start mark is reset here so timings count from
        // attaching, not from when the profiler was built.
        if (profiler != null) {
            profiler.markStart();
        }
    }

    private void open() throws IOException {
        // Runs only once; later calls reuse the same HttpURLConnection, so method, timeouts and
        // properties are fixed at the first call.
        if (connection != null) {
            return;
        }
        // Proxy.NO_PROXY makes the connection direct, ignoring the JVM's proxy settings.
        final HttpURLConnection con = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        con.setRequestMethod(requestMethod);
        con.setUseCaches(false);
        if (connectTimeout >= 0) {
            con.setConnectTimeout(connectTimeout);
        }
        if (readTimeout >= 0) {
            con.setReadTimeout(readTimeout);
        }
        // HttpURLConnection refuses getOutputStream() without doOutput, so only POST requests can
        // send a body.
        if ("POST".equalsIgnoreCase(requestMethod)) {
            con.setDoOutput(true);
        }
        for (final Map.Entry<String, String> e : requestProperties.entrySet()) {
            con.setRequestProperty(e.getKey(), e.getValue());
        }
        connection = con;
    }

    /**
     * The POST body. The request properties are applied when this opens the connection.
     */
    public OutputStream getOutputStream() throws IOException {
        open();
        return connection.getOutputStream();
    }

    /**
     * Sends the request (unless done before) and reads the response status and headers.
     */
    public void connect() throws IOException {
        // A second call returns at once, so getInputStream() can call connect() freely.
        if (connected) {
            return;
        }
        open();
        connection.connect();
        if (profiler != null) {
            // HttpURLConnection buffers a POST body and sends it with the request in
            // getResponseCode() below, so this is the last moment before it goes out
            profiler.markRequestSentInclPost();
        }
        // Reads the status line and headers; an IOException here leaves connected false.
        responseCode = connection.getResponseCode();
        if (profiler != null) {
            profiler.markFirstHeaderByteRead();
        }
        connected = true;
    }

    /**
     * The body of a 2xx answer, else the error body; an empty stream if there is none.
     */
    public InputStream getInputStream() throws IOException {
        connect();
        InputStream ret;
        // For a 404, for example, the error body is returned where
        // HttpURLConnection.getInputStream() would throw; getErrorStream() may give null, which
        // becomes an empty stream.
        if (responseCode >= 200 && responseCode < 300) {
            ret = connection.getInputStream();
        } else {
            ret = connection.getErrorStream();
        }
        return ret != null ? ret : new ByteArrayInputStream(new byte[0]);
    }

    public void disconnect() {
        // Does nothing if the connection was never opened.
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public String getHeaderField(final String name) {
        return connected ? connection.getHeaderField(name) : null;
    }

    @Override
    public List<String> getHeaderFields(final String name) {
        if (!connected) {
            return null;
        }
        List<String> ret = null;
        // Merges values from every key that matches ignoring case; the null key, which
        // HttpURLConnection uses for the status line, is skipped, and the result stays null when
        // nothing matches.
        for (final Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && e.getValue() != null && e.getValue().size() > 0) {
                if (ret == null) {
                    ret = new ArrayList<String>();
                }
                ret.addAll(e.getValue());
            }
        }
        return ret;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String getContentType() {
        return getHeaderField("Content-Type");
    }

    /**
     * The final URL after redirects once connected, else the requested one.
     */
    @Override
    public URL getURL() {
        return connected ? connection.getURL() : url;
    }

    @Override
    public long getCompleteContentLength() {
        if (responseCode == 206) {
            final long[] range = getRange();
            return range == null ? -1 : range[2];
        }
        final String length = getHeaderField("Content-Length");
        // A missing or non-numeric Content-Length gives -1.
        try {
            return length == null ? -1 : Long.parseLong(length.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public long[] getRange() {
        final String range = getHeaderField("Content-Range");
        if (range == null) {
            return null;
        }
        final Matcher matcher = CONTENT_RANGE.matcher(range);
        if (!matcher.matches()) {
            return null;
        }
        return new long[] { parseOrUnknown(matcher.group(1)), parseOrUnknown(matcher.group(2)), parseOrUnknown(matcher.group(3)) };
    }

    private static long parseOrUnknown(final String value) {
        return value == null || "*".equals(value) ? -1 : Long.parseLong(value);
    }

    @Override
    public Map<String, String> getRequestProperties() {
        return requestProperties;
    }

    @Override
    public void setRequestProperty(final String key, final String value) {
        requestProperties.put(key, value);
    }

    @Override
    public String toString() {
        // The method and URL, plus " -> " and the status code once connected.
        return requestMethod + " " + url + (connected ? " -> " + responseCode : "");
    }
}
