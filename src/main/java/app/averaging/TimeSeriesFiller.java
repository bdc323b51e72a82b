/*
 * Turns irregular samples into values on a fixed grid of interval multiples, passing each grid
 * point to the subclass's emit with its value and its change from the previously emitted value.
 * Between the last raw sample and a new one, values are linearly interpolated at every grid time
 * up to the new time. The first sample, or one arriving maxGap or more after the last, restarts
 * the series: its time is floored to the grid and emitted once with change 0. All state sits in
 * one object whose lock is held while emit runs.
 */
package app.averaging;

import androidx.annotation.NonNull;

import app.util2.MathUtils;

public abstract class TimeSeriesFiller {

    private static final double UNSET_VALUE = -Double.MAX_VALUE;

    private static final long NO_TIME = Long.MIN_VALUE;

    private final int interval;

    private final long maxGap;

    private static class State {
        /**
         * Time and value of the last raw sample, used as the interpolation start.
         */
        long lastTime = NO_TIME;
        double lastValue = UNSET_VALUE;

        /**
         * Last grid point emitted; the next one is always this plus interval.
         */
        long lastFilledTime = NO_TIME;
        double lastFilledValue = UNSET_VALUE;
    }

    @NonNull
    private final State state = new State();

    protected abstract void emit(long time, double value, double smoothedValue);

    public TimeSeriesFiller(int intervalMs, long maxGap) {
        this.interval = intervalMs;
        this.maxGap = maxGap;
    }


    /**
     * Seeds the first grid point, so emit is called once here.
     */
    public TimeSeriesFiller(int intervalMs, long timeMs, double value, long maxGap) {
        this.interval = intervalMs;
        this.maxGap = maxGap;
        fillTo(timeMs, value);
    }

    /**
     * Fills from the last post until timeMs inclusive.
     *
     * @return number of msgs fired
     */
    public int fillTo(long timeMs, double value) {

        synchronized (state) {
            if ((state.lastTime == NO_TIME) || (timeMs - state.lastTime >= maxGap)) {
                // No time or - gap >= max gap

                state.lastFilledTime = MathUtils.floorToMultipleLong(timeMs, interval);
                state.lastFilledValue = value;

                // After a restart the raw sample is treated as lying on the floored grid time, not
                // at timeMs.
                state.lastTime = state.lastFilledTime;
                state.lastValue = value;

                emit(state.lastFilledTime, value, 0);
                return 1;
            } else {
                // Interpolate at each interval step up to and including timeMs
                int count = 0;

                long startTime = state.lastFilledTime;
                long endTime = state.lastTime;

                double startValue = state.lastValue;

                long t = startTime + interval;
                // With interval 1000, previous sample 10 at 1000 and new 35 at 3500, this emits 20
                // at 2000 and 30 at 3000, each a change of 10. Since the last grid point is under
                // one interval behind the last raw time, t - endTime stays positive, and a
                // repeated time emits nothing.
                while (t <= timeMs) {
                    double dValue = (double) (t - endTime) / (timeMs - endTime);
                    double curValue = startValue + (dValue * (value - startValue));
                    emit(t, curValue, curValue - state.lastFilledValue); // distance from last filled value

                    state.lastFilledTime = t;
                    state.lastFilledValue = curValue;
                    t += interval;

                    count++;
                }

                state.lastTime = timeMs;
                state.lastValue = value;

                return count;
            }
        }
    }

    /**
     * Both time and value are offsets from the last raw sample, or absolute when none exists yet.
     */
    public void addRelative(long offsetMs, double value) {
        synchronized (state) {
            fillTo((state.lastTime != NO_TIME) ? offsetMs + state.lastTime : offsetMs,
                (state.lastValue != UNSET_VALUE) ? value + state.lastValue : value);
        }
    }

    /**
     * Absolute time, value offset from the last raw value.
     */
    public void addRelativeValue(long timeMs, double value) {
        synchronized (state) {
            fillTo(timeMs, (state.lastValue != UNSET_VALUE) ? value + state.lastValue : value);
        }
    }

    public boolean hasSamples() {
        synchronized (state) {
            return state.lastTime != NO_TIME;
        }
    }

    public void reset() {
        synchronized (state) {
            state.lastTime = NO_TIME;
            state.lastValue = UNSET_VALUE;

            state.lastFilledTime = NO_TIME;
            state.lastFilledValue = UNSET_VALUE;
        }
    }
}
