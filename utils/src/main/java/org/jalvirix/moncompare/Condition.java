package org.jalvirix.moncompare;

import java.util.HashMap;

/**
 * A match expression in map form: keys are property paths or § operators, as in
 * {"client.getCurrentRevision.id":{"§gt":10}}.
 */
public class Condition extends HashMap<String, Object> {
    public Condition() {
    }

    public Condition(final String key, final Object value) {
        put(key, value);
    }
}
