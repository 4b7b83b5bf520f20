package org.jalvirix.utils;

/**
 * Increasing ids, unique within the process and, as they start from the wall clock in ms, across
 * restarts.
 */
public class UniqueAlltimeID {
    private static long last = 0;

    public static synchronized long next() {
        last = Math.max(last + 1, System.currentTimeMillis());
        return last;
    }

    public static String create() {
        return String.valueOf(next());
    }
}
