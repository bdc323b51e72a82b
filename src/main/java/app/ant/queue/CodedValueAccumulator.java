/*
 * Sums increments of a counter that wraps at a fixed bit width. Each new reading becomes a
 * non-negative delta that is added to a running total. Each reading is paired with a raw stamp,
 * and the class tracks the first, latest and last-changed stamps so callers can ask how far the
 * counter has run and when it last moved. reset starts a new total from the latest stamp and keeps
 * the last reading as the baseline.
 */
package app.ant.queue;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collection;

// accumulate counter values that roll over at 8, 16, 24 or 32 bits
public class CodedValueAccumulator {
	public static final int MASK_16 = 0xffff;
	public static final int MASK_24 = 0xffffff;
	public static final long MASK_32 = 0xffffffffl;
	public static final int MASK_8 = 0xff;
	@NonNull
	private static final Collection<Long> ROLLOVER_VALUES = Arrays.asList((long) MASK_8, (long) MASK_16, (long) MASK_24, MASK_32);
	private final long rollover;
	private long lastValue;
	private long accumulatedTotal;
	private long lastDelta;
	private long lastRaw;
    private long startRaw;
    private long lastChangedRaw;

    public CodedValueAccumulator(long initValue, long raw, long rollover) {
		if (initValue == -1) {
			// -1 is treated as 0
			initValue = 0;
		} else if (initValue < 0) {
			throw new IllegalArgumentException("CodedValueAccumulator initValue cannot be negative " + initValue);
		}
		// Only the four masks are accepted; contains compares boxed Long values.
		if (!ROLLOVER_VALUES.contains(rollover)) {
			throw new IllegalArgumentException("CodedValueAccumulator illegal rollover  " + rollover);
		}
		if ((rollover != -1) && (initValue > rollover)) {
			throw new IllegalArgumentException("CodedValueAccumulator initValue already greater than rollover " + initValue + " " + rollover);
		}
		this.accumulatedTotal = 0;
		this.lastValue = initValue;
		this.startRaw = raw;
		this.lastRaw = raw;
		this.lastChangedRaw = raw;
		this.rollover = rollover;
	}

	// set values without changing the total
	public void setValues(final long value, final long raw) {
		// The total and last-changed stamp stay as they are, so the next accumulate measures its
		// delta from this value.
		lastValue = value;
		lastRaw = raw;
	}

	public long getAccumulated() {
		return accumulatedTotal;
	}

	public long getRawSpan() {
		return lastRaw - startRaw;
	}

	public long getLastChangedRaw() {
		return lastChangedRaw;
	}

	public long getLastDelta() {
		return lastDelta;
	}

	public long getLastValue() {
		return lastValue;
	}

	public boolean accumulate(final long curVal, final long raw) {
		// Each mask is 2^n-1, so the AND gives the difference modulo 2^n; for an 8-bit counter
		// going from 250 to 4, (4-250) & 0xff is 10.
		lastDelta = (curVal - lastValue) & rollover;
		// never send back a delta greater than rollover
		accumulatedTotal += lastDelta;
		if (lastDelta > 0) {
			lastChangedRaw = raw;
		}
		lastValue = curVal;
		lastRaw = raw;
		return lastDelta != 0;
	}

	public void reset() {
		accumulatedTotal = 0;
		lastChangedRaw = startRaw = lastRaw;
	}
}
