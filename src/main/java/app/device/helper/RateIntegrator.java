/*
 * Accumulates a count of events from rate readings by trapezoidal integration over millisecond
 * timestamps. The constructor takes the first reading, each addSample adds the area between the
 * previous and the new reading, and reset starts a new total from the last reading.
 */
package app.device.helper;

import androidx.annotation.NonNull;
import app.log.PrefixLogger;

public class RateIntegrator
{
	public enum RateUnit
	{
		PER_MINUTE,
		PER_SECOND;
	}

	private static double toEventsPerMs(
		final @NonNull RateUnit unit,
		final double rate)
	{
		// The default branch is not reached for either constant, but it gives the method a return
		// on every path.
		switch (unit)
		{
			default:
			{
				PrefixLogger.logStatic("Unexpected enum constant " + unit);
				return 0;
			}

			case PER_SECOND:
			{
				return rate / 1000.0;
			}

			case PER_MINUTE:
			{
				return rate / 60000.0;
			}
		}
	}

	private final @NonNull RateUnit unit;

	private double lastEventsPerMs;
	private double accumEvents;
	private long elapsedMs;
	private long samples;
	private long lastTimeMs;
	private long firstTimeMs;
	private double lastRate;
	private double lastDelta;

	public RateIntegrator(
		final @NonNull RateUnit unit,
		final double rate,
		final long timeMs)
	{
		this.unit = unit;
		this.lastRate = rate;
		this.lastEventsPerMs = toEventsPerMs(unit,rate);
		this.lastTimeMs = timeMs;
		this.firstTimeMs = timeMs;
		samples++;
	}

	public double getAccumEvents()
	{
		return this.accumEvents;
	}

	public long getElapsedMs()
	{
		return this.lastTimeMs - this.firstTimeMs;
	}

	public double getAvgRate()
	{
		// With nothing accumulated, including before any addSample, it returns the last rate
		// instead of dividing by a span that may be zero.
		if (this.accumEvents == 0.0)
			return this.lastRate;

		final double eventsPerMs =
			this.accumEvents /
			(this.lastTimeMs - this.firstTimeMs);

		switch (this.unit)
		{
			default:
			{
				PrefixLogger.logStatic("Unexpected enum constant " + this.unit);
				return 0;
			}

			case PER_SECOND:
			{
				return eventsPerMs*1000.0;
			}

			case PER_MINUTE:
			{
				return eventsPerMs*1000.0*60.0;
			}
		}
	}

	public double getLastDelta()
	{
		return this.lastDelta;
	}

	public long getLastElapsedMs()
	{
		return this.elapsedMs;
	}

	public double getLastRate()
	{
		return this.lastRate;
	}

	public long getLastTimeMs()
	{
		return this.lastTimeMs;
	}

	public @NonNull RateUnit getUnit()
	{
		return this.unit;
	}

	public void addSample(final double rate, final long timeMs)
	{
		this.elapsedMs = timeMs - this.lastTimeMs;

		final double eventsPerMs = toEventsPerMs(this.unit,rate);

		// Trapezoidal integration of the rate over the elapsed interval

		double deltaEvents = this.lastEventsPerMs*this.elapsedMs;
		// Example in PER_MINUTE: rate 60 at 0 ms then 120 at 1000 ms gives 0.001 and 0.002 events
		// per ms, so 1.0 + 0.5 = 1.5 events, and getAvgRate gives 1.5 / 1000 * 60000 = 90 per
		// minute.
		deltaEvents += (eventsPerMs - this.lastEventsPerMs)*this.elapsedMs*0.5;
		this.lastDelta = deltaEvents;

		this.accumEvents += deltaEvents;
		this.lastEventsPerMs = eventsPerMs;
		this.samples++;
		this.lastRate = rate;
		this.lastTimeMs = timeMs;
	}

	public void reset()
	{
		// The last reading becomes the new starting point, so the next sample integrates from it.
		this.firstTimeMs = this.lastTimeMs;
		this.lastEventsPerMs = toEventsPerMs(this.unit,this.lastRate);
		this.accumEvents = 0.0;
		this.samples = 1;
		this.elapsedMs = 0;
		this.lastDelta = 0.0;
	}

	@Override
	public String toString()
	{
		return
			"Integrator ["+
			this.unit+" "+
			"lastEventsPerMs="+this.lastEventsPerMs+" "+
			"accumEvents="+this.accumEvents+" "+
			"samples="+this.samples+" "+
			"lastTimeMs="+this.lastTimeMs+" "+
			"firstTimeMs="+this.firstTimeMs+" "+
			"lastRate="+this.lastRate+" "+
			"avgRate="+this.getAvgRate()+"]";
	}
}
