/*
 * Totals the milliseconds a signal spends in each value zone. Each timed sample credits the time
 * elapsed since the previous sample to every zone containing the new value, so overlapping zones
 * each get the time and a value outside all zones is not counted. The first sample only sets the
 * reference time.
 */
package app.averaging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.TimeInstant;

/**
 * Aggregates and collects time spent in each zone based on a single zone type.
 */
public class ZoneSet {

	/**
	 * Long.MIN_VALUE marks that no timed sample has arrived.
	 */
	private long lastTimeMs = Long.MIN_VALUE;
	
	private final Zone[] zones;
	
	public ZoneSet(@NonNull ZoneDef[] zoneDefs) {
		zones = new Zone[zoneDefs.length];
		
		for (int i = 0; i < zoneDefs.length; i++) {
			zones[i] = new Zone(zoneDefs[i]);
		}
	}

	public void addSample(long timestampMs, double value) {
		if (lastTimeMs == Long.MIN_VALUE) {
			lastTimeMs = timestampMs;
		}

		// The elapsed time goes to zones matching the value at its end: samples (1000, 5) then
		// (4000, 8) credit 3000 ms to zones containing 8.
		long duration = (timestampMs - lastTimeMs);
		lastTimeMs = timestampMs;

		for (Zone zone: zones) {
			zone.accumulate(duration, value);
		}
	}

	/**
	 * Credits a duration directly without touching lastTimeMs, so the next addSample still
	 * measures from its previous timestamp.
	 */
	public void accumulate(long durationMs, double value) {
		for (Zone zone: zones) {
			zone.accumulate(durationMs, value);
		}
	}

	/**
	 * Returns the timestamp of the last addSample().
	 *
	 * @return the timestamp of the last addSample() call or {@code null} if addSample() has not yet
	 * been called.
	 */
	public @Nullable TimeInstant getTimestamp() {
		return lastTimeMs > Long.MIN_VALUE ? TimeInstant.ofEpochMillis(lastTimeMs) : null;
	}

	public long getTimeMs() {
		return lastTimeMs;
	}
	
	/**
	 * Indexes follow the order of the zoneDefs given to the constructor.
	 */
	public Zone getZone(int index) {
		return zones[index];
	}
	
	public static class Zone {

		@NonNull private final ZoneDef zoneDef;

		private long ms = 0;
		
		Zone(@NonNull ZoneDef zoneDef) {
			this.zoneDef = zoneDef;
		}
		
		/**
		 * Returns whether the value fell inside this zone and the time was added.
		 */
		boolean accumulate(long durationMs, double value) {
			if (matches(value)) {
				ms += durationMs;
				return true;
			} else {
				return false;
			}
		}
		
		public long getMs() {
			return ms;
		}
		
		boolean matches(double value) {
			return zoneDef.contains(value);
		}

		@Override public String toString() {
			return "Zone [zoneDef=" + zoneDef + ", ms=" + ms + "]";
		}


	}
	
	public static class ZoneDef {
		
		private final double lower;
		private final double upper;

		public ZoneDef(double lower, double upper) {
			this.lower = lower;
			this.upper = upper;
		}

		public double getUpper() {
			return upper;
		}

		public double getLower() {
			return lower;
		}
		
		public boolean contains(double value) {
			// Half-open range: 100 falls in [100, 120) but not in [80, 100).
			return (value >= lower) && (value < upper);
		}

		@Override public String toString() {
			return "ZoneDef [" + lower + "-" + upper + "]";
		}
	}

	@Override
	public String toString() {
		return "ZoneSet [timeMs=" + lastTimeMs + ", zones=" + zones.length + "]";
	}

}
