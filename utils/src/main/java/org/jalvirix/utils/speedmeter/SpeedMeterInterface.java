package org.jalvirix.utils.speedmeter;

public interface SpeedMeterInterface {
    public static enum Resolution {
        NANO_SECONDS(1L),
        SECONDS(1000L * 1000 * 1000);

        private final long nanos;

        private Resolution(final long nanos) {
            this.nanos = nanos;
        }

        /**
         * The length of one unit in nanoseconds.
         */
        public long getNanos() {
            return nanos;
        }
    }

    /**
     * Adds bytes that took duration, in the meter's input resolution.
     */
    void putBytes(long bytes, long duration);

    /**
     * Bytes per unit of resolution; 0 or less while unknown.
     */
    long getValue(Resolution resolution);
}
