package org.jalvirix.updatesys.client;

/**
 * Replaces the ".%" key prefix of a path by a fixed absolute path.
 */
public class StaticReplacerValue implements PathBuilder.ReplacerInterface {
    private final String key;
    private final String value;

    public StaticReplacerValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue(UpdateClient client) {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
