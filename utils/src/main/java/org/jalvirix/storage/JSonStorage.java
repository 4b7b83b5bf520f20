package org.jalvirix.storage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static JSON (de)serialization of Storable beans, maps, lists, strings and enums, pretty printed.
 * Write and parse failures of the String forms surface as UncheckedIOException.
 */
public class JSonStorage {
    private static final SimpleMapper MAPPER = new SimpleMapper();

    public static String serializeToJson(final Object value) {
        return MAPPER.objectToString(value);
    }

    public static byte[] serializeToJsonByteArray(final Object value) {
        return MAPPER.objectToByteArray(value);
    }

    /**
     * The JSON text of the value, for logging.
     */
    public static String toString(final Object value) {
        return serializeToJson(value);
    }

    /**
     * Null json gives null.
     */
    public static <T> T restoreFromString(final String json, final TypeRef<T> type) {
        return MAPPER.stringToObject(json, type);
    }

    /**
     * Reads the stream to its end and closes it. A JSON null gives defaultValue.
     */
    public static <T> T restoreFromInputStream(final InputStream is, final TypeRef<T> type, final T defaultValue) throws IOException {
        final T ret = MAPPER.inputStreamToObject(is, type);
        return ret == null ? defaultValue : ret;
    }
}
