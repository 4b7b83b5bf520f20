package org.jalvirix.updatesys.transport.exchange;

/**
 * A flag that can also be unset. NOTSET lets option layers leave a value to the layer below.
 */
public enum BooleanTristate {
    TRUE,
    FALSE,
    NOTSET;

    /**
     * Normalises a stored value: null (for example a key missing in the JSON) reads as NOTSET.
     */
    public static BooleanTristate valueOf(final BooleanTristate value) {
        return value == null ? NOTSET : value;
    }
}
