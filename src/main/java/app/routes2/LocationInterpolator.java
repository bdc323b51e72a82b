/*
 * Feeds each latitude, longitude and altitude sample into its own TimeSeriesFiller built with 1000
 * ms and 30000 ms, and collects whatever points each filler emits during one call. The points go
 * to the subclass hook, paired by index, only when all three fillers produced the same count and
 * the same times.
 */
package app.routes2;

import androidx.annotation.NonNull;

import app.averaging.TimeSeriesFiller;
import app.log.PrefixLogger;

public abstract class LocationInterpolator {

    private static final int MIN_GAP_MS = 1_000;
    private static final int MAX_GAP_MS = 30_000;
    /**
     * Per-call capacity: 1 + ceil(30000 / 1000), computed as 1 + (30000 + 999) / 1000 = 31 points.
     */
    private static final int MAX_SAMPLES = 1 + ((MAX_GAP_MS + MIN_GAP_MS - 1) / MIN_GAP_MS);

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("StdLocationInterpolator");

    private static class ValueBuffer extends TimeSeriesFiller {

        int count = 0;

        @NonNull
        final long[] times = new long[MAX_SAMPLES];

        @NonNull
        final double[] values = new double[MAX_SAMPLES];

        ValueBuffer() {
            super(MIN_GAP_MS, MAX_GAP_MS);
        }

        @Override
        protected void emit(long time, double value, double v2) {
            // Points beyond the capacity are logged and dropped.
            if (count >= MAX_SAMPLES) {
                LOG.error("onInterpolatedValue unexpected index", count, MAX_SAMPLES);
            } else {
                times[count] = time;
                values[count] = value;
                count++;
            }
        }

    }

    private final ValueBuffer latBuffer = new ValueBuffer();
    private final ValueBuffer lngBuffer = new ValueBuffer();
    private final ValueBuffer altBuffer = new ValueBuffer();

    /**
     * Synchronized because the fill, report and reset steps share the three buffers and their
     * counts.
     */
    public synchronized void addSample(long timeUTCInMillis, double latDegs, double lngDegs, double altInMeters) {
        latBuffer.fillTo(timeUTCInMillis, latDegs);
        lngBuffer.fillTo(timeUTCInMillis, lngDegs);
        altBuffer.fillTo(timeUTCInMillis, altInMeters);

        // Outputs are paired by index, so any count or time mismatch between the channels skips
        // those points rather than mixing them.
        if (latBuffer.count != lngBuffer.count || latBuffer.count != altBuffer.count) {
            LOG.error("processLocation unexpected indexes", latBuffer.count, lngBuffer.count, altBuffer.count);

        } else {
            for (int i = 0; i < latBuffer.count; i++) {
                if (latBuffer.times[i] != lngBuffer.times[i] || latBuffer.times[i] != altBuffer.times[i]) {
                    LOG.error("processLocation unexpected times", latBuffer.times[i], lngBuffer.times[i], altBuffer.times[i]);

                } else {
                    onInterpolatedLocation(latBuffer.times[i],
                            latBuffer.values[i],
                            lngBuffer.values[i],
                            altBuffer.values[i]);
                }
            }
        }

        // Counts are reset after every call, even on a mismatch, so unreported points are lost and
        // each call starts empty.
        latBuffer.count = 0;
        lngBuffer.count = 0;
        altBuffer.count = 0;
    }

    protected abstract void onInterpolatedLocation(long timeUTCInMillis, double latDegs, double lngDegs, double altInMeters);

}
