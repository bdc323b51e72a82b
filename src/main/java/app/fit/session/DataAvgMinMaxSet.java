/*
 * Keeps running statistics per data type for one period and answers value queries from them, with
 * every read and write locked on one shared store. addSample feeds two statistics for a type: one
 * timed by wall time and one by a separate over-time timestamp. addInstant feeds only the first.
 * The Provider decides whether zero samples are dropped. getValue tries a derived variability case
 * first, then manual overrides, then computed accumulated rates or plain statistic reads. create
 * wraps that answer as a DataResults value. Subclasses supply elapsedMs, the active duration that
 * turns accumulated totals into rates.
 */
package app.fit.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.averaging.RunningStats;
import app.log.Log2;
import app.log.PrefixLogger;
import app.units.TimeInstant;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDataTypeProviderPeriod;
import com.ralrevio.crux.track.CruxDefn;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Implements a {@link StdValue.StdValueFactory}
 */
public abstract class DataAvgMinMaxSet implements DataResults.StdValueFactory, CruxDataTypeProviderPeriod {

	/**
	 * Read on every addSample and addInstant call and on each accumulated-rate query, so answers
	 * from it apply to later samples and also change how existing totals are turned into rates.
	 */
	public interface Provider {

		/**
		 * Whether zero cadence and revolution samples are kept
		 */
		public boolean includeZeroCadence();

		/**
		 * Whether zero power and work samples are kept
		 */
		public boolean includeZeroPower();
	}

	/**
	 * Holds all mutable state of a set; each access synchronizes on this instance, including
	 * copyFrom reading another set's store.
	 */
	private static class Store {

		/**
		 * One statistic per type, fed by addSample with its wall time and by addInstant.
		 */
		@NonNull
		final EnumMap<CruxDataType, RunningStats> stats;

		/**
		 * Second statistic per type, fed only by addSample with the over-time timestamp; types
		 * that only ever get addInstant have no entry here.
		 */
		@NonNull
		final EnumMap<CruxDataType, RunningStats> overTimeStats;

		/**
		 * Values from setOverride, keyed by type and average kind; getValue returns them ahead of
		 * any computed value.
		 */
		@NonNull
		final HashMap<DataTypeAvgPair, Double> overrides;

		Store() {
			stats = new EnumMap<>(CruxDataType.class);
			overTimeStats = new EnumMap<>(CruxDataType.class);
			overrides = new HashMap<>();
		}
	}

	@NonNull
	private final PrefixLogger log;

	@NonNull
	private final Provider provider;

	@NonNull
	private final Store store;

	/**
	 * @param periodName for tracing
	 */
	public DataAvgMinMaxSet(@NonNull Provider provider, @NonNull String periodName) {
		store = new Store();
		this.provider = provider;
		this.log = new PrefixLogger("StdDataAvgMinMaxSet-" + periodName);
	}

	@NonNull
	private Set<Map.Entry<CruxDataType, RunningStats>> copyEntries() {
		synchronized (store) {
			return new HashSet<>(store.stats.entrySet());
		}
	}

	@Nullable
	private Double accumOverTimeValue(@NonNull CruxDataType type) {
		synchronized (store) {
			final RunningStats overTimeStat = store.overTimeStats.get(type);

			if (overTimeStat != null) {
				return overTimeStat.get(CruxAvgType.ACCUM_OVER_TIME);
			}

			final RunningStats stat = store.stats.get(type);
			if (stat == null) {
				return null;
			} else if (type.isWork() && !provider.includeZeroPower()) {
				return stat.get(CruxAvgType.ACCUM_OVER_TIME);
			} else {
				final double elapsedMs = elapsedMs();
				return stat.get(CruxAvgType.ACCUM) / (elapsedMs / 1000d);
			}
		}
	}

	@Nullable
	private Double computedValue(@NonNull CruxDataType type) {
		synchronized (store) {
			final RunningStats stat = store.stats.get(type);
			if (stat == null) {
				return null;
			}

			final RunningStats overTimeStat = store.overTimeStats.get(type);

			final RunningStats actualStat = (overTimeStat != null) ? overTimeStat : stat;

			final double elapsedMs = elapsedMs();

			// Weight towards the over-time value at the start of the workout and towards the
			// accumulated value over the first ten minutes.
			final double valueAccum;
			final double valueAccumOverTime;

			// When zeros of this revolution or work type are dropped, the main statistic's own
			// over-time accumulation replaces the total divided by elapsed time.
			if ((type.isRevs() && !provider.includeZeroCadence()) | (type.isWork() && !provider.includeZeroPower()) ) {
				valueAccum = stat.getAccumOverTime();
				valueAccumOverTime = actualStat.getAccumOverTime();
			} else {
				// Zero elapsed time yields 0 instead of a division by zero.
				valueAccum = (elapsedMs > 0) ? stat.getAccum() / (elapsedMs / 1000d) : 0d;
				valueAccumOverTime = actualStat.getAccumOverTime();
			}

			final double AVG_SPEED_WEIGHT_MAX_DURATION_MS = TimeUnit.MINUTES.toMillis(10);
			// For example, after 5 minutes weightAccum is 300000 / 600000 = 0.5, so a total-based
			// 200 and an over-time 180 mix to 190; from 10 minutes on only the total-based value
			// counts.
			final double weightAccum = Math.min(1d, elapsedMs / AVG_SPEED_WEIGHT_MAX_DURATION_MS);
			final double weightAccumOverTime = 1 - weightAccum;

			// The final value is a weighted mix of accum and accumOverTime as the session starts.
			final double value = (valueAccum * weightAccum) + (valueAccumOverTime * weightAccumOverTime);

			final CruxDataType rateType = type.getRateType();

			if (rateType != null) {
				final RunningStats rateStat = store.stats.get(rateType);

				if (rateStat != null) {
					// Limit accum to range of instantaneous
					final double valueLimitMin = Math.max(value, rateStat.getMinValueOr(value));
					final double valueLimitMax = Math.min(valueLimitMin, rateStat.getMaxValueOr(valueLimitMin));
					return valueLimitMax;
				}
			} else {
				// With no rate type the error is logged and the unclamped mix is returned.
				log.error("getValue unexpected ACCUM_OVER_TIME for non-accum type", type);
			}

			return value;
		}
	}

	/**
	 * Both statistics are created before the zero check, so hasType reports a type even when every
	 * sample so far was a dropped zero.
	 */
	public void addSample(@NonNull CruxDataType type, long timeMs, long accumOverTimeTimeMs, double value) {
		synchronized (store) {
			RunningStats stat = store.stats.get(type);
			if (stat == null) {
				stat = new RunningStats(0d, 0d);
				store.stats.put(type, stat);
			}

			RunningStats actualStat = store.overTimeStats.get(type);
			if (actualStat == null) {
				actualStat = new RunningStats(0d, 0d);
				store.overTimeStats.put(type, actualStat);
			}

			if ((value == 0 && type.isRevs() && !provider.includeZeroCadence()) ||
				(value == 0 && type.isWork() && !provider.includeZeroPower())) {

				// Zero samples are skipped unless zeros are included for this type
			} else {
				stat.addOffsets(timeMs, value);
				actualStat.addOffsets(accumOverTimeTimeMs, value);
			}
		}
	}

	/**
	 * Feeds only the main statistic. Zeros are tested with the cadence and power checks here,
	 * whereas addSample tests the revolution and work checks.
	 */
	public void addInstant(@NonNull CruxDataType type, long timeMs, double value) {
		synchronized (store) {
			RunningStats stat = store.stats.get(type);
			if (stat == null) {
				stat = new RunningStats();
				store.stats.put(type, stat);
			}

			if ((value == 0 && type.isCadence() && !provider.includeZeroCadence()) ||
				(value == 0 && type.isPower() && !provider.includeZeroPower())) {

				// Zero samples are skipped unless zeros are included for this type
			} else {
				stat.add2(timeMs, value);
			}

		}
	}

	public boolean hasType(@NonNull CruxDataType type) {
		synchronized (store) {
			return store.stats.containsKey(type);
		}
	}

	@Override
	public Double getValue(@NonNull CruxDataType type, @NonNull CruxAvgType avgType) {
		synchronized (store) {

			// POWER_BIKE_VI is derived from NP and work accumulated over time
			if (type == CruxDataType.POWER_BIKE_VI && avgType == CruxAvgType.LAST) {
				// Handled before overrides are looked up; null or zero work gives null rather than
				// a division.
				final Double work = getValue(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME);
				final Double np = getValue(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST);

				if (work == null || np == null) {
					return null;
				} else if (work == 0) {
					return null;
				}

				return np / work;
			}

			final DataTypeAvgPair pair = new DataTypeAvgPair(type, avgType);
			final Double override = store.overrides.get(pair);
			if (override != null) {
				return override;
			}

			// Work and revolution types go to accumOverTimeValue; all other types go to the
			// blended computedValue.
			if (avgType == CruxAvgType.ACCUM_OVER_TIME) {
				if (type.isWork() || type.isRevs()) {
					return accumOverTimeValue(type);
				} else {
					return computedValue(type);
				}
			} else {
				final RunningStats stat = store.stats.get(type);
				if (stat == null) {
					return null;
				} else {
					return stat.get(avgType);
				}
			}
		}
	}

	// Active duration used to turn accumulations into rates
	protected abstract long elapsedMs();

	/**
	 * Timestamp given to fresh results from create; subclasses can substitute their own clock.
	 */
	protected long currentTimeMs() {
		return TimeInstant.currentMillis();
	}

	/**
	 * Copies only the latest time and value of each instant-capable type, not the accumulated
	 * statistics. The other store's lock is released before addInstant locks this store, so the
	 * two locks are never held together.
	 */
	public void copyFrom(@NonNull DataAvgMinMaxSet other) {
		for (Map.Entry<CruxDataType, RunningStats> entry : other.copyEntries()) {
			final CruxDataType type = entry.getKey();

			if (type.supportsInstant()) {
				final RunningStats stat = entry.getValue();
				final long latestTime;
				final double latestValue;
				synchronized (other.store) {
					latestTime = (long) stat.getLatestTime();
					latestValue = stat.getLatestValue();
				}
				addInstant(type, latestTime, latestValue);
			}
		}
	}

	public void setOverride(@NonNull CruxDataType type, @NonNull CruxAvgType avgType, @NonNull Number value) {
		setOverride(new DataTypeAvgPair(type, avgType), value);
	}

	public void setOverride(@NonNull DataTypeAvgPair pair, @NonNull Number value) {
		synchronized (store) {
			// The value being replaced is read through getValue, so it may already be an earlier
			// override.
			log.verbose("putOverride", pair, getValue(pair.dataType, pair.avgType), value);
			store.overrides.put(pair, value.doubleValue());
		}
	}

	@NonNull
	@Override
	public DataResults create(@NonNull CruxDefn defn) {
		final CruxAvgType cruxAvgType = defn.getCruxAvgType();
		final CruxDataType cruxDataType = defn.getCruxDataType();

		if (cruxAvgType == null) {
			Log2.reportAssertion("Missing cruxAvgType " + defn);
			return DataResults.createNonsense(defn);
		}
		final Double value = getValue(cruxDataType, cruxAvgType);
		if (value != null) {
			// Value is fresh - we computed it
			return DataResults.createFresh(defn, currentTimeMs(), value);
		}

		switch (cruxDataType) {
		case POWER_BIKE_NP:
		case POWER_BIKE_TSS:
		case POWER_BIKE_IF:
		case POWER_03S:
		case POWER_05S:
		case POWER_20S:
		case POWER_30S:
		case POWER_60S:
		case POWER_05M:
		case POWER_20M:
		case POWER_30M:
		case POWER_60M:
			synchronized (store) {
				if (store.stats.containsKey(CruxDataType.POWER_BIKE)) {
					return DataResults.createWaiting(defn); // POWER_BIKE present but no value yet
				} else {
					return DataResults.createNotSourced(defn);
				}
			}
		case POWER_BIKE_LR_BALANCE_03S:
		case POWER_BIKE_LR_BALANCE_05S:
		case POWER_BIKE_LR_BALANCE_20S:
		case POWER_BIKE_LR_BALANCE_30S:
			synchronized (store) {
				if (store.stats.containsKey(CruxDataType.POWER_BIKE_LR_BALANCE)) {
					return DataResults.createWaiting(defn); // POWER_BIKE_LR_BALANCE present but no value yet
				} else {
					return DataResults.createNotSourced(defn);
				}
			}
		default:
			return DataResults.createNotSourced(defn);
		}
	}

	// Override default to handle NULL
	@Override
	public double getValue(@NonNull CruxDataType type, @NonNull CruxAvgType avgType, double dflt) {
		final Double value = getValue(type, avgType);
		// dflt is used only when there is no value, so a real 0 is returned as 0.
		return (value != null) ? value : dflt;
	}

}
