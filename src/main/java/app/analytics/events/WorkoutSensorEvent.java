/*
 * Measures how steadily one sensor stays connected over a workout. The constructor sets the
 * initial state. setConnectionState updates it and counts each drop from CONNECTED to CONNECTING.
 * pollTenSeconds adds ten seconds to the counter for the current state. isReportable reports only
 * if the sensor was never disconnected, was connected at some point, and ran for at least 30
 * minutes. It then writes a connected-percentage band and an average-time-between-drops band, both
 * keyed by sensor. All methods that touch the counters are synchronized on the instance.
 */
package app.analytics.events;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import app.log.Log2;
import app.sensor.model.DeviceType;
import hardware.connector.DeviceConstants;
import hardware.connector.DeviceStatus;

import java.util.concurrent.TimeUnit;

/**
 * Tracks how long a sensor spends connected, connecting and disconnected during a ride,
 * and how often it drops from connected back to connecting.
 */
public class WorkoutSensorEvent extends StdAnalyticsEvent {

    private static final String TAG = "StdAnalyticsEvent_WorkoutSensor";

    /**
     * The sensor being analyzed
     */
    @NonNull
    private final DeviceType sensor;

    /**
     * This is updated so we can keep track of percentages
     */
    @NonNull
    private DeviceStatus.ConnectionState connectionState;

    private int connectedSeconds = 0;
    private int connectingSeconds = 0;
    private int disconnectedSeconds = 0;
    /**
     * Only CONNECTED to CONNECTING counts. Going to DISCONNECTED or DISCONNECTING is not counted
     * as a drop.
     */
    private int reconnectCount = 0;

    @AnyThread
    public WorkoutSensorEvent(@NonNull DeviceConstants.Transport transport, @NonNull DeviceType sensor,
                       @NonNull DeviceStatus.ConnectionState connectionState) {
        super(1, "WorkoutSensor-" + transport + '-' + sensor.getSensorType());
        this.sensor = sensor;
        this.connectionState = connectionState;
    }

    private int avgSecondsPerDrop() {
        if (reconnectCount == 0) {
            // We did not drop off this ride
            return 0;
        } else {
            // Example: 1800 s of connected plus connecting time with 3 drops gives 600, which is
            // "10-20min".
            return (int) ((connectedSeconds + connectingSeconds) / ((double) reconnectCount));
        }
    }

    private int connectedPercent() {
        // Disconnected time is left out because any of it stops the report. Example: 1620 of 1800
        // s gives 90. When both counters are zero, NaN is cast to 0.
        return (int) ((connectedSeconds * 100.0) / (connectedSeconds + connectingSeconds));
    }

    @AnyThread
    @Override
    public synchronized boolean isReportable() {

        // A single poll while disconnected or disconnecting is enough to skip the whole workout.
        if (disconnectedSeconds > 0) {
            Log2.v(TAG, "onPreTrack", sensor, "skip, not requested the entire workout");
            return false;
        }

        if (connectedSeconds == 0) {
            Log2.v(TAG, "onPreTrack", sensor, "skip, not connected during workout");
            return false;
        }

        // Thirty minutes is 1800 s, which is 180 polls while connected or connecting.
        if ((connectedSeconds + connectingSeconds) < TimeUnit.MINUTES.toSeconds(30)) {
            Log2.v(TAG, "onPreTrack", sensor, "skip, workout too short");
            return false;
        }

        int percentConnected = connectedPercent();
        int avgSecsBetweenDrops = avgSecondsPerDrop();

        Log2.v(TAG, "onPreTrack", sensor, percentConnected + "% " + avgSecsBetweenDrops + " sec/drop");

        // The sensor's string form is the key prefix, so each sensor's results go under their own
        // keys.
        putProperty(sensor + "-PercentConnected", bucketPercent(percentConnected));
        putProperty(sensor + "-AvgTimeBetweenDrops", bucketDropDuration(avgSecsBetweenDrops));

        return true;
    }

    @AnyThread
    public synchronized void pollTenSeconds() {
        // States not listed here add no time.
        switch (connectionState) {
            case CONNECTING:
                connectingSeconds += 10;
                break;
            case CONNECTED:
                connectedSeconds += 10;
                break;
            case DISCONNECTING:
            case DISCONNECTED:
                disconnectedSeconds += 10;
                break;
        }

        int percentConnected = connectedPercent();
        int avgSecsBetweenDrops = avgSecondsPerDrop();

        Log2.v(TAG, "onPoll10Sec", sensor, percentConnected + "% " + avgSecsBetweenDrops + "sec/drop");
    }

    @AnyThread
    public synchronized void setConnectionState(@NonNull DeviceStatus.ConnectionState otherConnectionState) {
        // The check uses the old state before it is replaced, so a repeated CONNECTING call, or
        // any call made while not CONNECTED, adds nothing.
        if (connectionState == DeviceStatus.ConnectionState.CONNECTED
                && otherConnectionState == DeviceStatus.ConnectionState.CONNECTING) {
            ++reconnectCount;
        }

        connectionState = otherConnectionState;
    }

    @NonNull
    private static String bucketDropDuration(int secsBetweenDrops) {

        // Zero means no drops, as returned by avgSecondsPerDrop. Lower bounds are inclusive: 3600
        // s gives "60min+", and 3599 s gives "50-60min".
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
        // Lower bounds are inclusive, so 90 gives "90-95%". Values of 100 or more give "100%".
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
