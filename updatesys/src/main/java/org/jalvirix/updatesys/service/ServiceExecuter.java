/*
 * Runs a file through a local connect service over HTTP and judges success from the reply text.
 * execute hands off to executeViaConnectService, which loads the service version, calls a loopback
 * URL built from the installation's port and access token, joins the reply lines into one string
 * and searches it with a success regex. Each line also reaches the overridable parseResponseLine
 * hook as it arrives. Timeouts are read on each call, so the setters affect the next execution.
 */
package org.jalvirix.updatesys.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.regex.Pattern;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.encoding.URLEncode;
import org.jalvirix.utils.logging2.LogInterface;

public class ServiceExecuter {
    private final ServiceInstallation service;

    /**
     * Read timeout: 1 * 15 * 60 * 1000 = 900000 ms, fifteen minutes per blocking read; the connect
     * timeout below is ten seconds.
     */
    private int                     httpReadTimeout    = 1 * 15 * 60 * 1000;
    private int                     httpConnectTimeout = 10 * 1000;

    public int getHttpConnectTimeout() {
        return httpConnectTimeout;
    }

    public void setConnectTimeout(int timeout) {
        this.httpConnectTimeout = timeout;
    }

    public int getHttpReadTimeout() {
        return httpReadTimeout;
    }

    public void setHttpReadTimeout(int timeout) {
        this.httpReadTimeout = timeout;
    }

    public ServiceExecuter(ServiceInstallation service) {
        this.service = service;
    }

    private void executeViaConnectService(String name, File file, final String successMarker) throws ServiceExecutionExeption, IOException, InterruptedException {
        getLogger().info("Started: " + file + " Via Connect Service: ");
        // An empty name falls back to the file name for log and exception messages.
        if (StringUtils.isEmpty(name)) {
            name = file.getName();
        }
        final StringBuilder ret = new StringBuilder();
        HttpURLConnection connection = null;
        final String _successMarker;
        // A null or empty marker means the literal default; a caller's value is compiled as a
        // regex unchanged.
        if (StringUtils.isEmpty(successMarker)) {
            _successMarker = DEFAULT_SUCCESS_MARKER;
        } else {
            _successMarker = successMarker;
        }
        try {
            // The version must load and be positive before any request is sent.
            service.loadVersion();
            if (service.getVersion() <= 0) {
                throw new ServiceCouldNotLoadVersionException(name);
            }
            getLogger().info("Connect Service version: " + JSonStorage.serializeToJson(service.getRuntimeInfo()));
            URL url = null;
            try {
                url = new URL(createUrlString(file));
                getLogger().info("url-with-token: " + url.toString().replaceAll(Pattern.quote(service.accessToken), "*******"));
                getLogger().info("url: " + url.toString().replaceAll(Pattern.quote(service.accessToken), "*******"));
            } catch (Throwable e) {
                throw new WTFException(e);
            }
            // Proxy.NO_PROXY keeps the loopback request off any configured system proxy.
            connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setConnectTimeout(getHttpConnectTimeout());
            connection.setReadTimeout(getHttpReadTimeout());
            getLogger().info("Open connection");
            connection.connect();
            int responseCode = connection.getResponseCode();
            getLogger().info("Connected. Response Code: " + responseCode);
            if (responseCode != 200) {
                // Any status other than 200 puts the error body into the exception, and the normal
                // body is never read.
                String error = IO.readInputStreamToString(connection.getErrorStream());
                throw new ServiceUnexpectedResponseCodeException(responseCode, error, name);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
            final String sep = System.getProperty("line.separator");
            String line;
            while ((line = reader.readLine()) != null) {
                // Thread.interrupted clears the flag and is checked once per line, so cancellation
                // lands between lines.
                if (Thread.interrupted()) {
                    throw new InterruptedException("Interrupted Service Execution");
                }
                // The separator goes in only once ret holds text, so leading empty lines vanish,
                // and until then each line is checked for a byte order mark; lines "", "a", "b"
                // give "a", separator, "b".
                if (ret.length() > 0) {
                    ret.append(sep);
                } else {
                    if (line.startsWith("\ufeff")) {
                        // remove BOM on first line
                        line = line.substring(1);
                    }
                }
                ret.append(line);
                getLogger().info(file.getName() + "-process> " + line);
                parseResponseLine(line);
            }
            getLogger().info("Process finished. Look for success-marker: " + _successMarker);
            // find() matches anywhere in the joined text, so the marker may sit on any line.
            if (!Pattern.compile(_successMarker).matcher(ret.toString()).find()) {
                if (StringUtils.isEmpty(name)) {
                    name = file.getName();
                }
                throw new ServiceMissingSuccessMarkerException(name);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Called with each reply line after BOM removal; does nothing here.
     */
    protected void parseResponseLine(String line) {
    }

    protected String createUrlString(File file) {
        return "http://127.0.0.1:" + service.port + "/elevate?accessToken=" + URLEncode.encodeRFC2396(service.accessToken) + "&path=" + URLEncode.encodeRFC2396(file.getAbsolutePath());
    }

    public LogInterface getLogger() {
        return LogV3.I().getDefaultLogger();
    }

    /**
     * Quoted, so the default marker is matched as literal text.
     */
    public final static String DEFAULT_SUCCESS_MARKER = Pattern.quote("Connect-Service-Result:Success");

    public void execute(String name, File file, String executionSuccessRegex) throws ServiceExecutionExeption, IOException, InterruptedException {
        executeViaConnectService(name, file, executionSuccessRegex);
    }
}
