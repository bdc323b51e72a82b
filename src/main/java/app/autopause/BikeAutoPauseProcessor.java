/*
 * Turns one speed channel into a moving verdict once per poll, comparing speed with the configured
 * threshold through a band of ten percent either side. A fresh reading counts only if it follows
 * another fresh reading. Accepted readings feed 5- and 10-second max-speed windows and a
 * fifteen-sample history. The oldest values from that history drive 20-second averages of speed
 * and of absolute acceleration. When speed drops below the upper band after a moving period, the
 * value tested against the lower band is picked from these windows, based on how long the period
 * lasted and on the speed-to-acceleration ratio.
 */
package app.autopause;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.averaging.MovingAverage;
import app.fit.session.DataResults.TimedValue;
import app.log.PrefixLogger;

import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;

public class BikeAutoPauseProcessor extends AutoPauseProcessor {

    private static class SpeedSample {
        SpeedSample(long timeSec, double speed) {
            this.timeSec = timeSec;
            this.speed = speed;
        }

        final long timeSec;
        final double speed;
    }

    /**
     * Fixed-size first-in first-out queue that refuses new items once capacity is reached, so the
     * caller must poll to make room.
     */
    private static class BoundedQueue<T> {
        private final app.util2.SafeList<T> items = new app.util2.SafeList<>();

        private final int capacity;

        public BoundedQueue(int capacity) {
            this.capacity = capacity;
        }

        public boolean offer(T value) {
            if (isFull()) return false;
            items.add(value);
            return true;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        public boolean isFull() {
            return items.size() == capacity;
        }

        @Nullable
        public T poll() {
            return items.popFirst();
        }

        public int size() {
            return items.size();
        }
    }

    @NonNull
    private final PrefixLogger log = new PrefixLogger("StdAutoPauseProcessorBike");

    @NonNull
    private final CruxDefn defn;

    /** Max recent speed */
    @NonNull
    private final MovingAverage maxSpeed5s = new MovingAverage(5000);

    /** Max speed over a longer window */
    @NonNull
    private final MovingAverage maxSpeed10s = new MovingAverage(10000);

    /**
     * Acts as a delay line: once the queue is full, each poll removes the oldest value, which was
     * offered fourteen polls earlier.
     */
    @NonNull
    private final BoundedQueue<Double> speedHistory = new BoundedQueue<>(15);

    /**
     * Average of the delayed speeds. Divided by the acceleration average below, it gives the ratio
     * used when deciding to stop.
     */
    @NonNull
    private final MovingAverage speedAccelRatioWindow = new MovingAverage(1000 * 20);

    @NonNull
    private final MovingAverage accelWindow = new MovingAverage(1000 * 20);

    /**
     * Previous delayed sample, used to turn two delayed speeds into an acceleration.
     */
    @Nullable
    private SpeedSample lastSample;

    /** Number of polls (seconds) in the current moving period */
    private long movingSec = 0;

    /**
     * Counts consecutive polls that had a fresh reading; a missing reading resets it to zero.
     */
    private int validSpeedCount = 0;

    public BikeAutoPauseProcessor(@NonNull SpeedSource manager, @NonNull CruxDefn defn) {
        super(manager);
        this.defn = defn;
        this.log.setPrefix(defn.getCruxDataType().toString());
    }

    /**
     * Returns -1.0 as an unknown marker both when there is no fresh reading and for the first
     * fresh reading after a gap, so a lone reading after silence is never acted on. For example,
     * polls giving null, value, value return -1, -1, and then the value.
     */
    private double getCurrentSpeedMps() {
        TimedValue sample = StdApp.resolveDefn(defn).asFresh(true);

        if (sample != null) {
            if (++validSpeedCount >= 2) {
                return sample.getValue();
            } else {
                log.verbose("getCurrentSpeedMps ignoring first good speed");
            }
        } else {
            validSpeedCount = 0;
        }

        return -1.0;
    }

    @NonNull
    @Override
    protected PrefixLogger getLog() {
        return log;
    }

    @Override
    public void poll(long sec) {

        float threshold = getManager().getSpeed();

        // A threshold of zero or below switches this processor off and reports unknown, so it
        // casts no vote in the manager.
        if (threshold <= 0) {
            setMoving(null, "auto-pause disabled in settings");
            return;
        }

        double currentSpeed = getCurrentSpeedMps();

        // Unknown speed leaves every window untouched, so gaps add nothing to the maxima or the
        // averages.
        if (currentSpeed < 0) {
            setMoving(null, "speed unknown");
            return;
        }

        // The windows are keyed by milliseconds derived from the poll's second count.
        long ms = sec * 1000;

        maxSpeed5s.addSample(ms, currentSpeed);
        maxSpeed10s.addSample(ms, currentSpeed);
        speedHistory.offer(currentSpeed);

        if (speedHistory.isFull()) {
            double oldestValue = speedHistory.poll();

            // The first delayed value only seeds lastSample. This poll returns early and makes no
            // moving decision.
            if (lastSample == null) {
                lastSample = new SpeedSample(sec, oldestValue);
                return;
            } else {
                double speedDelta = oldestValue - lastSample.speed;
                long t = sec - lastSample.timeSec;
                // Absolute change per second between two delayed values. The sign is dropped, so
                // slowing down and speeding up count alike.
                double accel = Math.abs(speedDelta / t);
                speedAccelRatioWindow.addSample(ms, oldestValue);
                accelWindow.addSample(ms, accel);
                lastSample = new SpeedSample(sec, oldestValue);
            }
        }

        double maxSpeed5s = this.maxSpeed5s.getMax(0.0);
        double maxSpeed10s = this.maxSpeed10s.getMax(0.0);
        // Both averages gain a sample in the same step, so while both are still empty the two -1
        // defaults give a ratio of 1. If the average acceleration is zero, the ratio is infinite
        // or NaN, fails both range checks below, and the current speed is used.
        double speedAccelRatio = speedAccelRatioWindow.getAverage(-1.0) / accelWindow.getAverage(-1.0);

        // Hysteresis band: with a threshold of 2.0 m/s the tolerance is 0.2, so moving starts at
        // 2.2 and stopping needs 1.8 or less. Between those two speeds the verdict is kept.
        final float thresholdTolerance = threshold * 0.1f;
        final float notMovingThreshold = threshold - thresholdTolerance;
        final double movingThreshold = threshold + thresholdTolerance;

        if (currentSpeed >= movingThreshold) {
            setMoving(true, formatKph(currentSpeed) + " faster than " + formatKph(movingThreshold) + "MOVING");
            // Counts polls spent at or above the upper band, not wall-clock time.
            movingSec += 1;
        } else {
            // An unknown verdict counts as not moving here. So from unknown, any speed below the
            // upper band goes straight to NOT-MOVING without the smoothing below.
            if (movingOr(false)) {
                // Example of the choice: after 40 moving polls, a ratio of 8 tests the 10-second
                // maximum, 12 tests the 5-second maximum, and 20 tests the current speed.
                if (movingSec < 35) {
                    // Moving less than 35sec - use 5sec max speed
                    log.verbose("onPoll duration of last moving", movingSec, "less than 35sec - use 5SEC MAX SPEED");
                    currentSpeed = maxSpeed5s;
                } else if (0 <= speedAccelRatio && speedAccelRatio < 10) {
                    // Moving more than 35sec - ratio less than 10 - use 10sec max speed
                    log.verbose("onPoll speedAccelRatio:", speedAccelRatio, "less than 10 - use 10SEC MAX SPEED");
                    currentSpeed = maxSpeed10s;
                } else if (0 <= speedAccelRatio && speedAccelRatio < 15) {
                    // Moving more than 35sec - ratio less than 15 - use 5sec max speed
                    log.verbose("onPoll speedAccelRatio:", speedAccelRatio, "less than 15 - use 5SEC MAX SPEED");
                    currentSpeed = maxSpeed5s;
                } else {
                    // Moving more than 35sec - ratio greater than 15 - use current speed
                    log.verbose("onPoll speedAccelRation:", speedAccelRatio, "above 15 and moving for >35s - use CURRENT SPEED");
                }

                // When a recent maximum is used, stopping waits until every sample in that window
                // is at or below the lower band.
                if (currentSpeed <= notMovingThreshold) {
                    setMoving(false, formatKph(currentSpeed) + " slower than " + formatKph(notMovingThreshold) + " NOT-MOVING");
                    movingSec = 0;
                }
            } else {
                setMoving(false, "NOT-MOVING");
                movingSec = 0;
            }
        }
    }
}
