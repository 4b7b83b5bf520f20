/*
 * Keeps a rolling window of (bytes, nanoseconds) samples behind one lock. putBytes converts each
 * duration with the input resolution, adds it to the running totals and trims samples from the
 * front; getValue divides the totals.
 */
package org.jalvirix.utils.speedmeter;

import java.util.ArrayDeque;

/**
 * The average speed of the last timeframe milliseconds of measured time: the oldest samples are
 * dropped once the summed durations exceed it.
 */
public class AverageSpeedMeter implements SpeedMeterInterface {
    private final long             timeframeNanos;
    private final Resolution       inputResolution;
    private final ArrayDeque<long[]> samples = new ArrayDeque<long[]>();
    private long                   bytes;
    private long                   nanos;

    public AverageSpeedMeter(final long timeframe, final Resolution inputResolution) {
        // Milliseconds to nanoseconds, e.g. 1000 ms gives 1,000,000,000.
        this.timeframeNanos = timeframe * 1000L * 1000L;
        this.inputResolution = inputResolution;
    }

    @Override
    public synchronized void putBytes(final long bytes, final long duration) {
        final long[] sample = new long[] { bytes, duration * inputResolution.getNanos() };
        samples.addLast(sample);
        this.bytes += sample[0];
        this.nanos += sample[1];
        // The oldest sample goes only while the others still cover the timeframe, and the newest
        // always stays. E.g. a 1 s frame with samples of 0.6 s and 0.5 s: 1.1 - 0.6 = 0.5 s, which
        // is under 1 s, so both stay.
        while (samples.size() > 1 && nanos - samples.peekFirst()[1] >= timeframeNanos) {
            final long[] oldest = samples.removeFirst();
            this.bytes -= oldest[0];
            this.nanos -= oldest[1];
        }
    }

    @Override
    public synchronized long getValue(final Resolution resolution) {
        if (nanos <= 0) {
            return -1;
        }
        // Double arithmetic keeps bytes times unit from overflowing a long. E.g. 500 bytes over
        // 250,000,000 ns in SECONDS gives 500 * 1e9 / 2.5e8 = 2000.
        return (long) ((double) bytes * resolution.getNanos() / nanos);
    }
}
