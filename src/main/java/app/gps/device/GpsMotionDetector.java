/*
 * Turns a stream of GPS speed, bearing and accuracy readings into a moving or not-moving flag,
 * using a four-state machine. Each reading goes to update, which normalizes the bearing and lets
 * the current state pick its successor through setState. It then returns whether the resulting
 * state counts as moving. From Stopped, one fast reading enters Starting, which needs five more
 * fast readings within 90 degrees of its first bearing before Started. Started falls to Stopping
 * when speed drops to the low threshold, and Stopping returns to Started on speed or to Stopped
 * after 120 seconds. update and setState both lock the state holder, so transitions are
 * serialized.
 */
package app.gps.device;

import androidx.annotation.NonNull;

import app.log.PrefixLogger;

public class GpsMotionDetector {

    @NonNull private static final PrefixLogger logger = new PrefixLogger("GPSMotionDetectorSM");

    /**
     * Accuracy boundary that picks the threshold: readings with accuracy strictly below it are
     * judged against lowThreshold, and all others against highThreshold.
     */
    private final double splitThreshold;
    private final double lowThreshold;
    private final double highThreshold;

    @NonNull
    private final StateHolder stateHolder = new StateHolder();

    public GpsMotionDetector(double splitThreshold, double lowThreshold, double highThreshold) {
        this.splitThreshold = splitThreshold;
        this.lowThreshold = lowThreshold;
        this.highThreshold = highThreshold;
        StoppedState startState = new StoppedState();
        setState(startState, "init");
    }

    /**
     * With split 20, low 1 and high 3, a speed of 2 at accuracy 10 exceeds the threshold (2 > 1),
     * but the same speed at accuracy 25 does not (2 <= 3). Accuracy exactly equal to the split
     * uses the high threshold.
     */
    private boolean exceedsThreshold(double speedMs, double accuracy) {
        if (accuracy < splitThreshold) {
            // In good accuracy use low threshold
            return speedMs > lowThreshold;
        } else {
            // In poor accuracy use high threshold
            return speedMs > highThreshold;
        }
    }

    /**
     * Folds any angle into 0 to 360 by whole turns, for example 725 becomes 365 and then 5, and
     * -30 becomes 330. An input of exactly 360 is kept as 360 because the first loop only runs
     * above 360.
     */
    private static double normalizeBearing(double a) {
        while (a > 360) {
            a -= 360;
        }
        while (a < 0) {
            a += 360;
        }
        return a;
    }

    /**
     * Gives the shorter way round the circle by taking the smaller of the two directional
     * differences. For 350 and 10, the two values are 340 and 20, so the result is 20.
     */
    private static double bearingDifference(double b1, double b2) {
        double d1 = normalizeBearing(b1 - b2);
        double d2 = normalizeBearing(b2 - b1);
        return Math.min(d1, d2);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // STATE MACHINE
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private abstract class MotionState {

        /**
         * Captured when each state object is built, so every transition through setState restarts
         * the clock that elapsedSeconds measures from.
         */
        final long startSeconds = System.nanoTime() / 1000000000L;

        long elapsedSeconds() {
            return (System.nanoTime() / 1000000000L) - startSeconds;
        }

        abstract void onUpdate(double speed, double bearing, double accuracy);

        abstract boolean isMoving();

        @NonNull public abstract String toString();

    }

    private class StoppedState extends MotionState {

        @Override
        void onUpdate(double speed, double bearing, double accuracy) {
            if (exceedsThreshold(speed, accuracy)) {
                // The bearing of this first fast reading becomes the reference that later readings
                // in Starting are compared against.
                StartingState nextState = new StartingState(bearing);
                setState(nextState, "moving");
            }
        }

        @Override
        boolean isMoving() {
            return false;
        }

        @NonNull @Override
        public String toString() {
            return "STOPPED";
        }
    }

    private class StartingState extends MotionState {

        int consistentCount = 0;
        final double bearing;

        public StartingState(double bearing) {
            this.bearing = bearing;
        }

        @Override
        void onUpdate(double speed, double bearing, double accuracy) {
            if (exceedsThreshold(speed, accuracy)) {
                // Compares with the reference bearing fixed when Starting was entered, not with
                // the previous reading, so a slow drift can still pass while a single turn of more
                // than 90 degrees cannot.
                double diff = bearingDifference(bearing, this.bearing);
                if (diff > 90) {
                    logger.verbose("add bearing NOK", this.bearing, bearing, diff, consistentCount);
                    // A fresh StartingState takes the new bearing as its reference and resets the
                    // count to zero, so consistency is counted again from scratch.
                    StartingState nextState = new StartingState(bearing);
                    setState(nextState, "inconsistent bearing");
                } else {
                    //
                    // Consistent bearing
                    //
                    consistentCount++;
                    // The reading that entered Starting is not counted, so Started needs six fast
                    // readings in a row: the reference plus five within 90 degrees of it.
                    if (consistentCount >= 5) {
                        logger.verbose("add bearing OK", this.bearing, bearing, diff, consistentCount, "DONE");
                        StartedState nextState = new StartedState();
                        setState(nextState, "consistent bearing");
                    } else {
                        logger.verbose("add bearing OK", this.bearing, bearing, diff, consistentCount);
                    }
                }
            } else {
                // Any single slow reading while starting drops straight back to Stopped, with no
                // grace period.
                StoppedState nextState = new StoppedState();
                setState(nextState, "not moving");
            }
        }

        @Override
        boolean isMoving() {
            return false;
        }

        @NonNull @Override
        public String toString() {
            return "STARTING";
        }

    }

    private class StartedState extends MotionState {

        @Override
        void onUpdate(double speed, double bearing, double accuracy) {
            // Only lowThreshold is applied here, whatever the accuracy, so once started the
            // detector stays moving at speeds that would not have been enough to start it under
            // poor accuracy.
            boolean ok = speed > lowThreshold;
            if (!ok) {
                StoppingState nextState = new StoppingState();
                setState(nextState, "not moving");
            }
        }

        @Override
        boolean isMoving() {
            return true;
        }

        @NonNull @Override
        public String toString() {
            return "STARTED";
        }
    }

    private class StoppingState extends MotionState {

        @Override
        void onUpdate(double speed, double bearing, double accuracy) {
            if (exceedsThreshold(speed, accuracy)) {
                StartedState nextState = new StartedState();
                setState(nextState, "moving");
            } else {
                // Counted from the moment Stopping was entered, and checked only when a reading
                // arrives, so Stopped is reached on the first slow reading at or after 120
                // seconds. A fast reading in between goes back to Started, and a later Stopping
                // restarts the countdown.
                long remainingMox = 120 - elapsedSeconds();
                if (remainingMox <= 0) {
                    StoppedState nextState = new StoppedState();
                    setState(nextState, "timeout");
                }
            }
        }

        @Override
        boolean isMoving() {
            return false;
        }

        @NonNull @Override
        public String toString() {
            return "STOPPING";
        }
    }

    /**
     * Logs the old and new state, then renames the logger prefix so later log lines carry the new
     * state's name. It returns true in every case. It is reached from inside update while the lock
     * is already held, which works because Java monitors are reentrant.
     */
    private boolean setState(@NonNull MotionState nextState, @NonNull String cause) {
        synchronized (stateHolder) {
            MotionState currentState = stateHolder.state;
            logger.info("setState", currentState, "to", nextState, cause);
            stateHolder.state = nextState;
            logger.setPrefix(nextState.toString());
            return true;
        }
    }

    private class StateHolder {
        /**
         * Gives the holder a non-null state before the constructor replaces it through setState.
         */
        @NonNull MotionState state = new StoppedState();
    }

    /**
     * @return true if motion active
     */
    public boolean update(double speed, double bearing, double accuracy) {
        // Holding the lock across the transition and the isMoving read means that concurrent
        // callers each see the result of their own reading.
        synchronized (stateHolder) {
            bearing = normalizeBearing(bearing);
            stateHolder.state.onUpdate(speed, bearing, accuracy);
            // Reports the state after the transition, so the sixth consistent fast reading already
            // returns true.
            return stateHolder.state.isMoving();
        }
    }

}
