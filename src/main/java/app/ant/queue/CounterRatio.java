/*
 * Keeps two counters in moving windows of the same span and reports the ratio of the second
 * counter's span to the first's. Until the first counter's span reaches a minimum, taken in
 * milliseconds from a time period, the ratio is held at 1.0. With the defaults that minimum is one
 * minute inside a ten-minute window.
 */
package app.ant.queue;

import androidx.annotation.NonNull;

import app.averaging.MovingAverage;
import app.units.TimePeriod;

public class CounterRatio {
	private final long minFirstCount;
	@NonNull
	private final MovingAverage firstCounter;
	@NonNull
	private final MovingAverage secondCounter;

	public CounterRatio() {
		this(TimePeriod.ofMinutes(1.0), TimePeriod.ofMinutes(10.0));
	}

	private double computeRatio() {
		long firstCount = firstCounter.getSpan();
		long secondCount = secondCounter.getSpan();
		final double ratio;
		if (firstCount < minFirstCount) {
			// if first has not reached minimum count yet, always return 1.00
			ratio = 1.0;
		} else {
			// For example, a first span of 120000 and a second span of 600 give 0.005.
			ratio = secondCount / (double) firstCount;
		}
		return ratio;
	}

	public double addSample(long firstIncrement, long secondIncrement) {
		firstCounter.addSample(firstIncrement, 0.00);
		secondCounter.addSample(secondIncrement, 0.00);
		return computeRatio();
	}

	public double addSampleDelta(long millisDelta, long metres) {
		firstCounter.addTimeDelta(millisDelta, 0.00);
		secondCounter.addTimeDelta(metres, 0.00);
		return computeRatio();
	}

	public long getFirstCount() {
		return firstCounter.getSpan();
	}

	public long getSecondCount() {
		return secondCounter.getSpan();
	}

	public CounterRatio(@NonNull TimePeriod firstMinimumCount, @NonNull TimePeriod windowSpan) {
		this.minFirstCount = firstMinimumCount.getMillisValue();
		this.firstCounter = new MovingAverage(windowSpan);
		this.secondCounter = new MovingAverage(windowSpan);
	}

}
