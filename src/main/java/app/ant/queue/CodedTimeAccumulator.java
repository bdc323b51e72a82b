package app.ant.queue;

import androidx.annotation.NonNull;

import app.log.PrefixLogger;

/**
 * Accumulates the time counted by a rolling 16-bit tick value.
 * <p>
 * A repeated value is ignored. The accumulator restarts from the new sample when the system time since the
 * last sample exceeds the maximum gap, or when the tick time and the system time differ by more than 10 seconds.
 */
public class CodedTimeAccumulator {
    private final PrefixLogger logger;
    private final int maxGapMs;
    private final int rolloverTicks;
    private final CodedTimeAccumulator.AccumulatorState state = new CodedTimeAccumulator.AccumulatorState();

    public CodedTimeAccumulator(int maxGapMs, int rolloverTicks, @NonNull String key) {
        this.maxGapMs = maxGapMs;
        this.rolloverTicks = rolloverTicks;
        this.logger = new PrefixLogger("CodedTimeAccumulator-" + key);
    }

    /**
     * @param value    new raw tick value
     * @param deltaMs  current system time in ms; if more than {@link #maxGapMs} passed since the last sample the accumulator restarts
     * @return <code>true</code> if the value was added to the total
     */
    public boolean addSample(int value, long deltaMs) {
        synchronized (state) {
            // deltaMs is used as the current system time. The gap is measured from the last
            // accepted or reset sample.
            final long deltaSystemTimeMs = deltaMs - state.lastTimeMs;
            final boolean tooLongSinceLastValue = deltaSystemTimeMs > maxGapMs;

            if (!state.initialized) {
                state.initialized = true;
                state.lastTimeMs = deltaMs;
                state.lastRaw = value;
                // The first sample only sets the baseline and is never added to the total.
                state.isNewValue = false;
            } else if (state.lastRaw == value) {
                // ignore if it is a repeat of the last value (most likely not a new packet)
                logger.verbose("add ignoring deltaDeviceTimeRawMs 0");
                // lastTimeMs is not refreshed on a repeat, so a long run of repeats ends in a
                // reset when the value next changes.
                state.isNewValue = false;
            } else if (tooLongSinceLastValue) {
                // it is ambiguous -- so reset
                logger.error("add tooLongSinceLastValue deltaSystemTimeMs=" + deltaSystemTimeMs);
                state.lastTimeMs = deltaMs;
                state.lastRaw = value;
                state.isNewValue = false;
            } else {
                // Masking handles the 16-bit wrap: last 65530 and new 6 give (6 - 65530) & 0xFFFF
                // = 12 ticks.
                long deltaRaw = (value - state.lastRaw) & 0xFFFF;
                // rolloverTicks acts as ticks per second here: with 1024, 512 ticks give 500 ms.
                long deltaDeviceTimeRawMs = Math.round(deltaRaw * 1000.0 / rolloverTicks);

                long deltaDeltasMs = Math.abs((deltaDeviceTimeRawMs - deltaSystemTimeMs));
                // A gap of a whole wrap or more (65536 ticks, 64 s at 1024 per second) cannot be
                // seen in the masked delta. A device delta more than 10 s off the system delta
                // therefore restarts from this sample instead of adding it.
                if (deltaDeltasMs > 10000) {
                    logger.error("add deltaDeltasMs too big ", deltaDeltasMs);
                    state.lastTimeMs = deltaMs;
                    state.lastRaw = value;
                    state.isNewValue = false;
                } else {
                    // keep last delta
                    state.lastDeltaMs = deltaDeviceTimeRawMs;
                    // add to total
                    state.totalMs += state.lastDeltaMs;
                    // mark as new value
                    state.isNewValue = true;
                    // update last values
                    state.lastTimeMs = deltaMs;
                    state.lastRaw = value;
                }
            }
            return state.isNewValue;
        }
    }

    /**
     * @return the total number of ms accumulated
     */
    public long getTotalMs() {
        synchronized (state) {
            return state.totalMs;
        }
    }

    public long getLastDeltaMs() {
        synchronized (state) {
            return state.lastDeltaMs;
        }
    }

    /**
     * @return the last raw coded value
     */
    public int getLastRawValue() {
        synchronized (state) {
            return state.lastRaw;
        }
    }

    public boolean isValid() {
        synchronized (state) {
            return state.isNewValue;
        }
    }

    /**
     * Inner class to hold state, all access happens in synchronized(state) blocks.
     */
    private static class AccumulatorState {
        boolean initialized;
        boolean isNewValue = false;
        long totalMs;
        long lastDeltaMs;
        long lastTimeMs = 0L;
        int lastRaw = 0;
    }

}
