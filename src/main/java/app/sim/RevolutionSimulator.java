package app.sim;

import androidx.annotation.Nullable;

import app.mocklocation.curve.Curve;
import app.mocklocation.curve.SineCurve;
import app.util2.Pair;

/**
 * Revolutions (Wheel/Crank) follow a speed curve. Speed is directly related to rate of revolutions -
 * when a wheel or crank goes from N rpm to N + X rpm it takes less time for the next revolution.
 * Once enough time has passed, you can make the next revolution.
 */
class RevolutionSimulator {

    // CSCMeasurementPage/WheelRevolutionDataPage use a 1/1024 sec resolution
    private static final double RESOLUTION = 1024.0;

    // How fast we are going as a function of time
    final Curve rateModel;

    // The number of revolution events that have occurred
    long eventCount = 0;

    // The time when the next revolution will occur
    long nextEventTime = -1;

    // Accumulated in units of 1/1024th of a second.
    double revolutionTime = 0;

    Pair<Long, Long> lastSample;

    RevolutionSimulator(double min, double max, double period) {
        this.rateModel = new SineCurve(min, max, period);
    }

    /**
     * Get the latest event after X millis have passed.
     * <p>
     * This method assumes it will be called
     * regularly and that the millisSinceStart is accurate - think of it as walking the entire
     * timeline of events even if only looking for the current data.
     *
     * @return Pair {revolution count, revolutionTime} of the revolution that has just occurred,
     * or null if no revolution is due yet.
     */
    @Nullable
    public Pair<Long, Long> nextEvent(long millisSinceStart) {
        if (nextEventTime == -1) {
            // First call: the first revolution occurs right away
            nextEventTime = millisSinceStart;
        }

        Pair<Long, Long> res;
        // Only one revolution is emitted per call even when several are overdue. Infrequent calls
        // therefore fall behind the curve instead of catching up.
        if (millisSinceStart >= nextEventTime) {
            // seconds per revolution = 1 / RPM * 60
            double seconds = 1 / rateModel.valueAt(millisSinceStart) * 60;  // seconds per revolution
            // At 70 rpm: 60 / 70 = 0.857 s, which is 857.1 ms per revolution and 877.7 units of
            // 1/1024 s.
            double millis = seconds * 1000;                                 // millis per revolution

            // The pair holds the count and time from before this revolution is added, so the first
            // call returns {0, 0}.
            res = new Pair<>(eventCount, Math.round(revolutionTime));

            eventCount++;
            // Compound assignment into a long drops the fraction (857.1 becomes 857) on each
            // revolution, while revolutionTime keeps it. A rate of zero would make millis infinite
            // and pin nextEventTime at Long.MAX_VALUE.
            nextEventTime += millis;
            revolutionTime += RESOLUTION * millis / 1000;           // add in 1/1024th's of a second
        } else {
            // We must wait - this is between revolutions.
            res = null;
        }

        lastSample = res;
        return res;
    }

}
