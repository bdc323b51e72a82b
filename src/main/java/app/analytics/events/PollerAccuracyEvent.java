/*
 * Tracks the longest gap between calls to recordPoll, using uptime in milliseconds. When reported,
 * it stores that gap's range label under a manufacturer key and resets the tracking, so each
 * report covers only the polls since the previous one.
 */
package app.analytics.events;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.units.TimePeriod;

public class PollerAccuracyEvent extends StdAnalyticsEvent {

    private static final String TAG = "StdAnalyticsEvent_PollerAccuracy";

    /**
     * Bucket boundaries for the longest gap between two polls
     */
    @NonNull
    private static long[] pollGapBoundariesMs = {
            secondsToMs(0),
            secondsToMs(0.9),
            secondsToMs(1.1),
            secondsToMs(2),
            secondsToMs(5),
            secondsToMs(10),
            secondsToMs(30),
            minutesToMs(1),
            minutesToMs(2),
            minutesToMs(5),
            minutesToMs(10),
            minutesToMs(30),
    };

    /**
     * The value -1 means no poll has been seen since construction or the last report.
     */
    private long lastPollMs = -1;
    private long maxGapMs = 0;

    public PollerAccuracyEvent(@NonNull String workoutType) {
        super(1, "PollerAccuracy-" + workoutType);
    }

    @Override
    public boolean isReportable() {
        // The value is copied before the fields are cleared, so the report uses the old maximum
        // while the next period starts from zero.
        long maxGapMs = this.maxGapMs;
        this.maxGapMs = 0;
        lastPollMs = -1;

        Log2.v(TAG, "onPreTrack mMaxDurationBetweenPollsMs=" + maxGapMs);

        putProperty(manufacturerBucket(), rangeLabel(maxGapMs, pollGapBoundariesMs));

        return true;
    }

    public void recordPoll() {
        long now = TimePeriod.upTimeMs();

        // On the first poll the gap is zero, because there is no earlier poll to measure from.
        if (lastPollMs == -1) {
            lastPollMs = now;
        }

        long gapMs = now - lastPollMs;

        maxGapMs = Math.max(maxGapMs, gapMs);

        lastPollMs = now;
    }

    private static long minutesToMs(double minutes) {
        // For example, 1 minute gives 60000 ms and 30 minutes gives 1800000 ms.
        return (long) (minutes * 60000);
    }

    private static long secondsToMs(double seconds) {
        return (long) (seconds * 1000);
    }

}
