package app.util2;

import androidx.annotation.NonNull;

/**
 * A class for creating byte counters.
 *
 * These byte counters are thread safe.
 *
 */
public class ByteCounter {

    private final @NonNull CounterState counterState;

    /**
     * Locking on this private object means outside code can never hold the counter's lock.
     */
    private static class CounterState {
        int value;
    }

    public ByteCounter() {
        counterState = new CounterState();
    }

    /**
     * Returns the next sequence number.
     *
     * @return A byte sequence number in the range [0,255].
     */
    public int nextSequence() {
        synchronized (counterState) {
            // Example: the first call returns 1; after 255 the next call returns 0.
            counterState.value++;
            counterState.value = counterState.value & 0xff;
            return counterState.value;
        }
    }

}
