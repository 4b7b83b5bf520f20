package org.jalvirix.net.protocol.http;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class HTTPConstants {
    /**
     * The format of the Date header, e.g. "Sun, 06 Nov 1994 08:49:37 GMT". DateFormat is not
     * thread-safe: synchronize on it.
     */
    public static final DateFormat DATE_FORMAT_HTTP_DATE_RFC1123;
    static {
        final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        DATE_FORMAT_HTTP_DATE_RFC1123 = format;
    }

    public static enum ResponseCode {
        ERROR_BAD_REQUEST(400);

        private final int code;

        private ResponseCode(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
