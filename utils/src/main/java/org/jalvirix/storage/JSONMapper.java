package org.jalvirix.storage;

/**
 * Turns objects into JSON text or bytes and back.
 */
public interface JSONMapper {
    byte[] objectToByteArray(Object value);

    String objectToString(Object value);

    /**
     * Null json gives null.
     */
    <T> T stringToObject(String json, TypeRef<T> type);
}
