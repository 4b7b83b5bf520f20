/*
 * Talks to one local connect service over HTTP. The constructor fixes the port and token,
 * loadVersion fills version and runtimeInfo from the /version reply, and the getters read them
 * afterwards. Equality rests on port and token only.
 */
package org.jalvirix.updatesys.service;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.encoding.URLEncode;

/**
 * A connect service listening on 127.0.0.1:port that accepts requests carrying accessToken.
 */
public class ServiceInstallation {
    private static final TypeRef<HashMap<String, Object>> RUNTIME_INFO = new TypeRef<HashMap<String, Object>>() {
    };

    final int                                             port;
    final String                                          accessToken;
    /**
     * Volatile, so a version loaded on one thread is seen by other threads. A value of -1 means
     * the version is not loaded or could not be read.
     */
    private volatile int                                  version      = -1;
    private volatile HashMap<String, Object>              runtimeInfo;

    public ServiceInstallation(int port, String accessToken) {
        this.port = port;
        this.accessToken = accessToken;
    }

    /**
     * Asks the service for its version: GET /version?accessToken=... answers JSON such as
     * {"version":1}; the whole answer is kept as runtime info.
     */
    public void loadVersion() throws ServiceExecutionExeption, IOException, InterruptedException {
        final URL url = new URL("http://127.0.0.1:" + port + "/version?accessToken=" + URLEncode.encodeRFC2396(accessToken));
        // NO_PROXY keeps this loopback request away from any configured proxy.
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        try {
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            // getResponseCode opens the connection, so both timeouts must be set before this call.
            final int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new ServiceUnexpectedResponseCodeException(responseCode, IO.readInputStreamToString(connection.getErrorStream()), "version");
            }
            final HashMap<String, Object> info = JSonStorage.restoreFromString(IO.readInputStreamToString(connection.getInputStream()), RUNTIME_INFO);
            final Object version = info == null ? null : info.get("version");
            this.runtimeInfo = info;
            // A reply without a numeric version, e.g. {"name":"x"}, still stores its runtime info
            // but sets version to -1.
            this.version = version instanceof Number ? ((Number) version).intValue() : -1;
        } finally {
            // Disconnecting in finally means a failed or non-200 exchange does not leave the
            // connection open.
            connection.disconnect();
        }
    }

    /**
     * -1 until loadVersion() succeeded.
     */
    public int getVersion() {
        return version;
    }

    public Object getRuntimeInfo() {
        return runtimeInfo;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ServiceInstallation)) {
            return false;
        }
        final ServiceInstallation other = (ServiceInstallation) obj;
        // Version and runtime info are ignored: two instances on port 5000 with the same token are
        // equal whether or not either has loaded its version.
        return port == other.port && (accessToken == null ? other.accessToken == null : accessToken.equals(other.accessToken));
    }

    @Override
    public int hashCode() {
        // Matches equals; e.g. port 5000 with a null token hashes to 31 * 5000 + 0 = 155000.
        return 31 * port + (accessToken == null ? 0 : accessToken.hashCode());
    }

    @Override
    public String toString() {
        // the access token is a secret and stays out of logs
        return "ServiceInstallation(port " + port + ", version " + version + ")";
    }
}
