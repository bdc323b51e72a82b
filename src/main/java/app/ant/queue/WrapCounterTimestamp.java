/*
 * Turns a 16-bit sensor counter that wraps around into millisecond timestamps tied to the app
 * clock. Each call to update either starts a new period, anchored at the given system time, or
 * advances from that anchor by the counter ticks seen since the last call. A new period starts on
 * the first call, and again whenever the system time between two calls jumps by more than
 * maxGapMs. The getters return the state that the latest update left behind.
 */
package app.ant.queue;

import androidx.annotation.NonNull;

import app.log.PrefixLogger;

public class WrapCounterTimestamp {

    private final int maxGapMs;           // time between sensor data to restart
    private final int ticksPerSecond;     // sensor timestamp ticks per second

    private final PrefixLogger logger;

    /**
     * Zero means update has not run yet. It is set only on the first call, so getElapsedMs keeps
     * counting across later period restarts.
     */
    private long startTimeMs;              // the timestamp for the first event
    /**
     * A restart leaves this unchanged, so after a restart it still holds the step from the last
     * counter-based update.
     */
    private long lastDeltaMs;
    private long accumulatedDelta = 0;    // sum of sensor counter deltas for this time period
    private long baseTimeMs = 0;          // start time of the current time period
    private long currentTimeMs = 0;       // the last computed time - used for timestamps
    private int lastCounter = 0;          // the last sensor timestamp
    private long lastSystemTimeMs = 0;              // the last app timestamp
    private long overflowCount = 0;       // number of times the time period was restarted
    /**
     * True right after a restart, when currentTimeMs is just the raw system time. False once a
     * counter delta has been applied.
     */
    private boolean ready = true;         // holds if we are using base system time or an accumulated period

    public WrapCounterTimestamp(int maxGapMs, int ticksPerSecond, String id) {
        this.maxGapMs = maxGapMs;
        this.ticksPerSecond = ticksPerSecond;
        this.logger = new PrefixLogger("WFTimestamp3-" + id);
    }

    public long getCurrentTimeMs() {
        return currentTimeMs;
    }

    /**
     * Before the first update both values are 0, so this returns 0.
     */
    public long getElapsedMs() {
        return currentTimeMs-startTimeMs;
    }

    public long getLastDeltaMs() {
        return lastDeltaMs;
    }

    public int getLastCounter() {
        return lastCounter;
    }

    public boolean isReady() {
        return ready;
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean update(final int counter, final long systemTimeMs) {
        // On the first call lastSystemTimeMs is still 0, so this delta is the whole systemTimeMs.
        // The warning below then fires whenever that value exceeds maxGapMs.
        final long deltaSystemTimeMs = systemTimeMs - lastSystemTimeMs;
        final boolean firstValue = (startTimeMs == 0);
        final boolean overflow = firstValue ||
                (deltaSystemTimeMs > maxGapMs);

        if (overflow) {
            overflowCount++;
            if (firstValue) {
                startTimeMs = systemTimeMs;
            }
            baseTimeMs = systemTimeMs;
            currentTimeMs = systemTimeMs;
            accumulatedDelta = 0;
            // Zeroing this only affects the newData comparison further down, because lastCounter
            // is overwritten with counter at the end. So after a restart newData is true unless
            // counter is 0.
            lastCounter = 0;
            ready = true;
            if (deltaSystemTimeMs > maxGapMs) {
                logger.warn("updateTimestamp tooLongSinceLastValue deltaSystemTimeMs=" + deltaSystemTimeMs);
            }
        } else {
            // The mask keeps the difference correct across a wrap. For example, lastCounter 65000
            // and counter 500 give (500 - 65000) & 0xFFFF = 1036 ticks, which is about 1012 ms at
            // 1024 ticks per second.
            final int unsignedDeltaCounter = (counter - lastCounter) & 0xFFFF;
            @SuppressWarnings("unused")
            final double deltaTimeMs = 1000.0 * unsignedDeltaCounter / ticksPerSecond;

            accumulatedDelta += unsignedDeltaCounter;
            // Time comes from the total tick count and is rounded once, so rounding errors do not
            // build up. At 3 ticks per second and 1 tick per call, rounding each step would give
            // 333+333+333 = 999 ms, while 3 accumulated ticks give 1000 ms.
            final double accumDeltaTimeMs = 1000.0 * accumulatedDelta / ticksPerSecond;

            final long lastTimeMs = currentTimeMs;
            // currentTimeMs always stays an offset from the period's baseTimeMs. The counter's own
            // absolute value never enters the result.
            currentTimeMs = baseTimeMs + Math.round(accumDeltaTimeMs);
            lastDeltaMs = currentTimeMs - lastTimeMs;

            ready = false;
        }

        final boolean newData;
        if (lastCounter == counter) {
            newData = false;
        } else {
            newData = true;
        }
        lastSystemTimeMs = systemTimeMs;
        lastCounter = counter;
        return newData;
    }

    @SuppressWarnings("unused")
    @Deprecated()
    public boolean updateLegacy(final int counter, final long systemTimeMs) {
        final long deltaSystemTimeMs = systemTimeMs - lastSystemTimeMs;
        final int unsignedDeltaCounter = (counter - lastCounter) & 0xFFFF;
        final long deltaTimeMs = Math.round(1000.0 * unsignedDeltaCounter / ticksPerSecond);

        final boolean tooLongSinceLastValue = deltaSystemTimeMs > maxGapMs;

        final boolean firstValue = startTimeMs == 0;
        final boolean overflow = firstValue ||
                tooLongSinceLastValue ||
                (deltaSystemTimeMs > (deltaTimeMs + 3));  // 3 ms overflow

        if (overflow) {
            overflowCount++;
            if (firstValue) startTimeMs = systemTimeMs;
            baseTimeMs = systemTimeMs;
            currentTimeMs = systemTimeMs;
            accumulatedDelta = 0;
            lastCounter = 0;
            ready = true;
        } else {
            accumulatedDelta += unsignedDeltaCounter;
            final double accumDeltaTimeMs = 1000.0 * accumulatedDelta / ticksPerSecond;

            final long lastTimeMs = currentTimeMs;
            currentTimeMs = baseTimeMs + Math.round(accumDeltaTimeMs);
            lastDeltaMs = currentTimeMs - lastTimeMs;

            ready = false;
        }

        final boolean newData;
        if (lastCounter == counter) {
            newData = false;
        } else {
            newData = true;
        }
        lastSystemTimeMs = systemTimeMs;
        lastCounter = counter;
        return newData;
    }

    @Override
    @NonNull
    public String toString() {
        return "WFTimestamp3 [" +
                "currentDeviceTimeMs=" + currentTimeMs +
                ", overflowCount=" + overflowCount +
                ']';
    }
}
