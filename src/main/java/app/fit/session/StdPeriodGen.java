/*
 * Represents one workout, session, lap or length period whose values are all computed by a
 * DataAvgMinMaxSet generator. Callers feed instant samples through addData or addDataFrom, and
 * durations only through updateDurations. The getters read values back from the generator, with
 * LAST as the default average type. The factories set lap, length and session numbers that do not
 * apply to the period type to -1. The workout type is stored as a generator override rather than
 * as a field.
 */
package app.fit.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.data_types.CruxAutoLapCfg;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.crux.track.CruxWorkoutType;

import app.log.Log2;

public class StdPeriodGen implements StdPeriod {

	@NonNull
	private static final String TAG = "StdPeriodGen";

	/**
	 * Returned by getFtp. It stays -1 unless setIndex is called, and the session and workout
	 * factories skip setIndex when given -1.
	 */
	private int index = -1;
	
	@NonNull
	private final CruxPeriodType periodType;
	
	/**
	 * Not final, because setWorkoutId can reassign it after construction.
	 */
	@NonNull
	private WorkoutId workoutId;
	
	private final long startTimeMs;
	
	private final int sessionNum;

	private final int lapNum;

	private final int lengthNum;

	private String name;

	@NonNull
	private final DataAvgMinMaxSet generator;
	
	/**
	 * Private constructor, so instances are built only through the create factories, which fill in
	 * the unused period numbers.
	 */
	private StdPeriodGen(@NonNull CruxPeriodType periodType, @NonNull WorkoutId workoutId, long startTimeMs, int sessionNum, int lapNum, int lengthNum) {
		this.periodType = periodType;
		this.workoutId = workoutId;
		this.startTimeMs = startTimeMs;
		this.sessionNum = sessionNum;
		this.lapNum = lapNum;
		this.lengthNum = lengthNum;

		// Both provider answers are true, so zero cadence and zero power values are kept when the
		// generator computes its results.
		generator = new DataAvgMinMaxSet(new DataAvgMinMaxSet.Provider() {
			@Override public boolean includeZeroCadence() {
				return true;
			}

			@Override public boolean includeZeroPower() {
				return true;
			}
		}, "gen") {

			// Reports this period's accumulated DURATION_ACTIVE as the elapsed time, which stays 0
			// until updateDurations has been called.
			@Override
			protected long elapsedMs() {
				return StdPeriodGen.this.getDurationActive();
			}
		};
	}
	
	@Override
	public long getDurationTotalMs() {
		Double totalDurationMs = generator.getValue(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM);
		// Returns 0 when no duration has been recorded yet.
		return totalDurationMs != null ? totalDurationMs.longValue() : 0;
	}

	// ===========================================================================================
	// Package
	// ===========================================================================================

	static StdPeriodGen createLap(@NonNull WorkoutId workoutId, long startTimeMs, int sessionNum, int lapNum) {
		// A lap has no length number, so -1 is passed for it.
		return new StdPeriodGen(CruxPeriodType.LAP, workoutId, startTimeMs, sessionNum, lapNum, -1);
	}

	static StdPeriodGen createLength(@NonNull WorkoutId workoutId, long startTimeMs, int sessionNum, int lapNum, int lengthNum) {
		return new StdPeriodGen(CruxPeriodType.LENGTH, workoutId, startTimeMs, sessionNum, lapNum, lengthNum);
	}

	/**
	 * @param sessionIndex if == -1, do not set
	 */
	@NonNull
	static StdPeriodGen createSession(@NonNull WorkoutId workoutId, long startTimeMs, @Nullable Integer sessionWorkoutType, int sessionIndex, int sessionNum) {
		// Sessions carry neither a lap nor a length number.
		StdPeriodGen session = new StdPeriodGen(CruxPeriodType.SESSION, workoutId, startTimeMs, sessionNum, -1, -1);
		
		if (sessionWorkoutType != null) {
			session.setWorkoutType(sessionWorkoutType);
		}
		
		if (sessionIndex != -1) {
			session.setIndex(sessionIndex);
		}
		
		return session;
	}

	/**
	 * @param workoutIndex if == -1, do not set
	 */
	@NonNull
	static StdPeriodGen createWorkout(@NonNull WorkoutId  workoutId, long startTimeMs, @Nullable Integer cruxWorkoutType, int workoutIndex) {
		// A workout carries no session, lap or length number.
		StdPeriodGen workout = new StdPeriodGen(CruxPeriodType.WORKOUT, workoutId, startTimeMs, -1, -1, -1);
		
		if (cruxWorkoutType != null) {
			workout.setWorkoutType(cruxWorkoutType);
		}
		
		if (workoutIndex != -1) {
			workout.setIndex(workoutIndex);
		}
		
		return workout;
	}
	
	@NonNull
	@Override
	public CruxPeriodType getPeriodType() {
		return periodType;
	}

	@Override
	public int getFtp() {
		return index;
	}
	
	void addData(@NonNull CruxDataType dataType, long timeMs, double value) {
		// Duration types are rejected here because only updateDurations may set them; instant
		// samples must not mix into those totals.
		if (dataType == CruxDataType.DURATION_TOTAL || dataType == CruxDataType.DURATION_ACTIVE || dataType == CruxDataType.DURATION_PAUSED) {
			Log2.error(TAG, "add cannot add", dataType);
		} else {
			generator.addInstant(dataType, timeMs, value);
		}
	}
	
	@Override
	@NonNull
	public WorkoutId getWorkoutId() {
		return workoutId;
	}
	
	@Override
	public int getCruxWorkoutType() {
		// -1.0 is the default when the generator has no value; the cast truncates the double to an
		// int.
		int workoutType = (int) getValue(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST, -1.0);
		
		if (workoutType != -1) {
			return workoutType;
		}
		
		Log2.error(TAG, "getCruxWorkoutType unexpected missing WORKOUT_TYPE");
		// Falls back to 0 when no workout type was ever set.
		return 0;
	}

	@Override
	public int getSessionIndex() {
		return sessionNum;
	}

	void addDataFrom(@NonNull DataSnapshot dataSnapshot) {
		for (CruxDataType dataType : dataSnapshot.getDataTypes()) {
			// Duration types in the snapshot are skipped without a log entry, unlike addData,
			// which logs an error for them.
			if (dataType == CruxDataType.DURATION_TOTAL || dataType == CruxDataType.DURATION_ACTIVE || dataType == CruxDataType.DURATION_PAUSED) {
				continue;
			}

			Double value = dataSnapshot.getValue(dataType);
			// A null value for a listed type is logged and skipped; the other types are still
			// copied.
			if (value == null) {
				Log2.error(TAG, "add unexpected null for", dataType);
			} else {
				addData(dataType, dataSnapshot.getTimeMs(), value);
			}
		}
	}
	
	void updateDurations(long activeDurationMs, long pausedDurationMs) {
		// Total is active plus paused; for example, 600000 + 120000 gives 720000 ms.
		long totalDurationMs = activeDurationMs + pausedDurationMs;
		// The same figure is passed in all three value positions for each duration type.
		generator.addSample(CruxDataType.DURATION_TOTAL, totalDurationMs, totalDurationMs, totalDurationMs);
		generator.addSample(CruxDataType.DURATION_ACTIVE, activeDurationMs, activeDurationMs, activeDurationMs);
		generator.addSample(CruxDataType.DURATION_PAUSED, pausedDurationMs, pausedDurationMs, pausedDurationMs);
	}

	// ===========================================================================================
	// StdPeriod
	// ===========================================================================================

	@Nullable
	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getStartTimeMs() {
		return startTimeMs;
	}

	@Nullable
	@Override
	public Double getValue(@NonNull CruxDataType dataType) {
		// Uses LAST as the default average type.
		return getValue(dataType, CruxAvgType.LAST);
	}

	@Override
	public int getLapIndex() {
		return lapNum;
	}

	// ===========================================================================================
	// StdPeriodGen
	// ===========================================================================================

	@NonNull
	public DataAvgMinMaxSet getGenerator() {
		return generator;
	}

	public void putOverride(@NonNull CruxDataType dataType, @NonNull CruxAvgType avgType, @NonNull Number value) {
		Log2.trace(TAG, "putOverride", dataType, avgType, value);
		// The override is stored for this exact pair of data type and average type.
		generator.setOverride(dataType, avgType, value);
	}

	void setWorkoutType(int cruxWorkoutType) {
		Log2.verbose(TAG, "setCruxWorkoutType", this, CruxWorkoutType.toString(cruxWorkoutType));
		// Stored under LAST, which is the average type getCruxWorkoutType reads back.
		putOverride(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST, cruxWorkoutType);
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setName(@NonNull String name) {
		this.name = name;
	}

	void setWorkoutId(@NonNull WorkoutId workoutId) {
		this.workoutId = workoutId;
	}
	
	// ===========================================================================================
	// Object
	// ===========================================================================================

	@NonNull
	@Override
	public String toString() {
		// The length number is left out of the string.
		return "StdPeriodGen [" + periodType + " ses=" + sessionNum + " lap=" + lapNum + "]";
	}

	// ===========================================================================================
	// DataTypeProvider
	// ===========================================================================================	
	
	@Override
	public long getDurationActive() {
		Double activeDurationMs = generator.getValue(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);
		// Returns 0 when no active duration has been recorded yet.
		return activeDurationMs != null ? activeDurationMs.longValue() : 0;
	}

	@Override public int getLengthIndex() {
		return lengthNum;
	}

	@Override
	public long getDurationPaused() {
		Double pausedDurationMs = generator.getValue(CruxDataType.DURATION_PAUSED, CruxAvgType.ACCUM);
		// Returns 0 when no paused duration has been recorded yet.
		return pausedDurationMs != null ? pausedDurationMs.longValue() : 0;
	}
	@Override
	public double getValue(@NonNull CruxDataType t, double d) {
		return getValue(t, CruxAvgType.LAST, d);
	}
	
	@Nullable
	@Override
	public Double getValue(@NonNull CruxDataType dataType, @NonNull CruxAvgType avgType) {
		return generator.getValue(dataType, avgType);
	}

	@Override
	public double getValue(@NonNull CruxDataType t, @NonNull CruxAvgType avgType, double d) {
		Double value = getValue(t, avgType);
		// The caller's default is returned only when the generator has no value for this pair.
		return value != null ? value : d;
	}

	@Nullable
	@Override
	public CruxAutoLapCfg getAutoLapCfg() {
		// Always returns null.
		return null;
	}

	public interface Generator extends DataAvgMinMaxSet.Provider {
	}
}
