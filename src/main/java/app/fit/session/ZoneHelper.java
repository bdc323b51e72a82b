/*
 * Adds up, for each zone definition, the time between consecutive samples whose value falls in
 * that zone. Overrides are told about every zone on every accepted interval. The first sample
 * after construction or reset only sets the time baseline.
 */
package app.fit.session;

import androidx.annotation.NonNull;

import app.averaging.ZoneSet;
import app.log.Log2;

/**
 * Determine intervals of time in a given zone.
 */

public class ZoneHelper {

    @NonNull private static final String TAG = "StdZoneHelper";

    @NonNull private final ZoneSet.ZoneDef[] zones;
    @NonNull private final long[] zoneTimes;

    /**
     * The value -1 means there is no baseline yet. The next addValue only records its time.
     */
    private long lastSampleTime = -1;

    public ZoneHelper(@NonNull ZoneSet.ZoneDef[] zones) {
        this.zones = zones;
        this.zoneTimes = new long[this.zones.length];
    }

    public synchronized void addValue(int index, long timeMs, double value) {
        if (lastSampleTime == -1) {
            lastSampleTime = timeMs;
            return;
        }

        long deltaMs = timeMs - lastSampleTime;
        lastSampleTime = timeMs;

        // Gaps of zero, negative gaps and gaps of 30000 ms or more are dropped, but the baseline
        // still moves to this sample.
        if (deltaMs <= 0 || deltaMs >= 30000) {
            Log2.v(TAG, "addValue +30s since last sample ignore", deltaMs);
            return;
        }

        // Every zone is tested, so a value inside several overlapping zones adds time to each of
        // them. For example, samples at 1000 and 2000 ms with a value in zone 2 add 1000 ms to
        // zoneTimes[2].
        for (int i = 0; i < zones.length; i++) {

            final boolean inZone = zones[i].contains(value);

            if (inZone) {
                zoneTimes[i] += deltaMs;
                onZoneTime(index, i, timeMs, deltaMs, deltaMs);
                onZoneChanged(index, timeMs, i);
            } else {
                onZoneTime(index, i, timeMs, deltaMs, 0);
            }

        }

    }

    public synchronized int findZone(double value) {
        for (int i = 0; i < zones.length; i++) {
            final boolean inZone = zones[i].contains(value);

            if (inZone) {
                return i;
            }

        }
        // Returns the first matching zone. If no zone matches, it returns 0, the same as a match
        // on the first zone.
        return 0;
    }

    public synchronized long getZoneTime(int zone) {
        return zoneTimes[zone];
    }

    public synchronized void reset() {
        // Only the baseline is cleared. The totals in zoneTimes keep adding up across resets.
        lastSampleTime = -1;
    }

    protected void onZoneTime(int index, int zone, long timeMs, long deltaMs, long inZoneMs) {
        // override me
    }

    protected void onZoneChanged(int index, long timeMs, int zone) {
        // override me
    }

}
