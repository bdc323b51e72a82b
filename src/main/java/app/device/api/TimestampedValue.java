/*
 * Stores a millisecond timestamp fixed at construction and gives subclasses a shared number
 * format.
 */
package app.device.api;

import androidx.annotation.NonNull;

import java.text.DecimalFormat;

public class TimestampedValue implements BaseDevice.Timestamped {

    /**
     * The pattern #.00 always prints two decimals and omits a zero integer part, so 0.5 formats as
     * ".50".
     */
    @NonNull protected final static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.00");

    private final long timeMs;

    public TimestampedValue(long timeMs) {
        this.timeMs = timeMs;
    }

    @Override
    public long getTimeMs() {
        return timeMs;
    }
}
