/*
 * Measures a live-track connection over a session and reports it as bucketed analytics properties.
 * The caller calls setConnectionState on each state change and pollTenSeconds every ten seconds.
 * Each poll adds ten seconds to one of two counters: one for states 0 to 2 and one for state 3.
 * Each time the state leaves 3, a drop is counted. isReportable turns the counters into a
 * percentage band and an average-interval band, and writes each one twice: once plain and once
 * prefixed with the battery-optimisation status. Every method that reads or changes the counters
 * is synchronized on the instance.
 */
package app.analytics.events;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.util.concurrent.TimeUnit;

/**
 * Tracks how long a live-track session spends in each connection state and how often
 * the connection drops, and reports both as bucketed properties.
 */
public class LiveTrackFayeEvent extends StdAnalyticsEvent {

    private static final String TAG = "StdAnalyticsEvent_LiveTrackFayePublisher";

    /**
     * Starts at 0, so polls before the first setConnectionState count as states 0 to 2.
     */
    private int connectionState;

    private int connectedSeconds = 0;
    private int disconnectedSeconds = 0;
    private int dropCount = 0;

    /**
     * Stays as initialised until setBatteryOpExcluded is called, and it forms the prefix of the
     * second pair of keys.
     */
    private String batteryOpStatus = "";

    @AnyThread
    public LiveTrackFayeEvent() {
        super(1, "LiveTrackFayePublisher");
    }

    private int avgSecondsPerDrop() {
        if (dropCount == 0) {
            // We did not drop off this ride
            return 0;
        } else {
            // Divides all counted seconds by the number of drops and truncates. For example, 1200
            // s with 4 drops gives 300, which falls in the "5-10min" band.
            return (int) ((disconnectedSeconds + connectedSeconds) / ((double) dropCount));
        }
    }

    private int percentConnected() {
        // Gives the share of counted time spent in state 3, truncated. For example, 60 of 600 s
        // gives 10. When both counters are zero, 0.0/0 is NaN and the int cast gives 0.
        return (int) ((disconnectedSeconds * 100.0) / (connectedSeconds + disconnectedSeconds));
    }

    @AnyThread
    @Override
    public synchronized boolean isReportable() {

        // Five minutes is 300 s, which is 30 polls spent in states 0 to 3. Shorter sessions are
        // not reported.
        if ((connectedSeconds + disconnectedSeconds) < TimeUnit.MINUTES.toSeconds(5)) {
            Log2.v(TAG, "onPreTrack skip, workout too short");
            return false;
        }

        int percentConnected = percentConnected();
        int avgSecsBetweenDrops = avgSecondsPerDrop();

        Log2.v(TAG, "onPreTrack", percentConnected + "% " + avgSecsBetweenDrops + " sec/drop");

        putProperty("PercentConnected", bucketPercent(percentConnected));
        putProperty("AvgDurationBetweenDrops", bucketDropDuration(avgSecsBetweenDrops));

        // This repeats the two values under keys that carry the battery status, so the results can
        // be split by that setting.
        putProperty(batteryOpStatus + "-PercentConnected", bucketPercent(percentConnected));
        putProperty(batteryOpStatus + "-AvgDurationBetweenDrops", bucketDropDuration(avgSecsBetweenDrops));

        return true;
    }

    @AnyThread
    public synchronized void pollTenSeconds() {
        // states 0 to 2 are counted together, state 3 on its own
        switch (connectionState) {
            case 0:
            case 1:
            case 2:
                // Adds a fixed ten seconds on the assumption that pollTenSeconds is called every
                // ten seconds. Any state outside 0 to 3 adds nothing.
                connectedSeconds += 10;
                break;
            case 3:
                disconnectedSeconds += 10;
                break;
        }
        int percentConnected = percentConnected();
        int avgSecsBetweenDrops = avgSecondsPerDrop();

        Log2.v(TAG, "onPoll10Sec", percentConnected + "% " + avgSecsBetweenDrops + "sec/drop");
    }

    @AnyThread
    public synchronized void setBatteryOpExcluded(boolean excluded) {
        batteryOpStatus = excluded ? "BatteryOpExcluded" : "BatteryOpNotExcluded";
    }

    @AnyThread
    public synchronized void setConnectionState(int otherConnectionState) {
        // leaving state 3 counts as a drop
        if (connectionState == 3
                && otherConnectionState != 3) {
            // Only a move from 3 to another state counts, so repeated calls with 3 do not add
            // extra drops.
            ++dropCount;
        }

        connectionState = otherConnectionState;
    }

    @NonNull
    private static String bucketDropDuration(int secsBetweenDrops) {

        // Zero comes from avgSecondsPerDrop when there were no drops. Lower bounds are inclusive
        // and checked from the top: 600 s gives "10-20min", and 299 s gives "0-5min".
        if (secsBetweenDrops == 0) {
            return "NoDrops";
        } else if (secsBetweenDrops >= TimeUnit.MINUTES.toSeconds(60))
            return "60min+";
        else if (secsBetweenDrops >= TimeUnit.MINUTES.toSeconds(50)) {
            return "50-60min";
        } else if (secsBetweenDrops >= TimeUnit.MINUTES.toSeconds(40)) {
            return "40-50min";
        } else if (secsBetweenDrops >= TimeUnit.MINUTES.toSeconds(30)) {
            return "30-40min";
        } else if (secsBetweenDrops >= TimeUnit.MINUTES.toSeconds(20)) {
            return "20-30min";
        } else if (secsBetweenDrops >= TimeUnit.MINUTES.toSeconds(10)) {
            return "10-20min";
        } else if (secsBetweenDrops >= TimeUnit.MINUTES.toSeconds(5)) {
            return "5-10min";
        } else {
            return "0-5min";
        }
    }

    @NonNull
    public static String bucketPercent(int pc) {
        // Lower bounds are inclusive, so 95 gives "95-100%". Values above 100 give "100%", and
        // negatives fall through to "0-10%".
        if (pc >= 100)
            return "100%";
        else if (pc >= 95)
            return "95-100%";
        else if (pc >= 90)
            return "90-95%";
        else if (pc >= 80)
            return "80-90%";
        else if (pc >= 70)
            return "70-80%";
        else if (pc >= 60)
            return "60-70%";
        else if (pc >= 50)
            return "50-60%";
        else if (pc >= 40)
            return "40-50%";
        else if (pc >= 30)
            return "30-40%";
        else if (pc >= 20)
            return "20-30%";
        else if (pc >= 10)
            return "10-20%";
        else
            return "0-10%";
    }

}
