package org.jalvirix.utils;

import java.util.concurrent.TimeUnit;

public class Time {
    /**
     * A monotonic millisecond clock for elapsed times; unaffected by changes of the system clock.
     */
    public static long systemIndependentCurrentJVMTimeMillis() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    public static long getNanoSeconds() {
        return System.nanoTime();
    }

    /**
     * Wall clock time in ms since the epoch.
     */
    public static long timestamp() {
        return System.currentTimeMillis();
    }
}
