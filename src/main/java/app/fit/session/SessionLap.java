/*
 * Models one lap as a list of active and paused intervals plus a DataAvgMinMaxSet holding its
 * statistics. Duration, index and time queries are answered from the intervals and a summary row.
 * Other data types go to the cumulative set, whose elapsed time is the lap's active duration.
 * pause and resume close the current interval, which is the last in the list, and append a new
 * one. A lap can take the latest instant values of the previous lap and save itself to the
 * database on a background task.
 */
package app.fit.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.StdDatabaseManager;
import app.log.Log2;
import app.units.TimePeriod;
import app.util.TimedAsyncTask;
import app.util2.MathUtils;

import com.ralrevio.crux.data_types.CruxAutoLapCfg;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxPeriodDefn;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.support.managers.StdManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A lap of a session, made up of active and paused intervals.
 */
class SessionLap implements DataResults.StdValueFactory, StdPeriod, SessionInterval.IntervalSource {

	@NonNull
	private static final String LOG_TAG = "StdSessionLap";

	//////////////////////////////////////////////////////////////////////////
	// LapSource
	//////////////////////////////////////////////////////////////////////////

	public interface LapSource extends app.fit.session.DataAvgMinMaxSet.Provider, TimeStamped {

		/**
		 * Read once, to seed the lap's LoadTracker at construction.
		 */
		int getFtp();

		/**
		 * @return whether committing laps is enabled.
		 */
		boolean isCommitEnabled();
	}

	//////////////////////////////////////////////////////////////////////////
	// SessionLap
	//////////////////////////////////////////////////////////////////////////

	@NonNull
	private final LapSource session;

	@NonNull
	private final WorkoutId workoutId;

	/**
	 * Appended by pause and resume; the last element is the current interval, and
	 * getDurationActive sums them all.
	 */
	@NonNull
	private final CopyOnWriteArrayList<SessionInterval> intervals = new CopyOnWriteArrayList<>();

	/**
	 * Supplies the start time and indexes; commitLast saves it when no stored row exists for the
	 * lap.
	 */
	@NonNull
	private final StdPeriodDao summary;

	@NonNull
	private final DataAvgMinMaxSet cumulative;

	/**
	 * Fed by addPowerSample; its normalized output is recorded as the POWER_BIKE_NP instant.
	 */
	@NonNull
	private final LoadTracker       powerTracker;

	/**
	 * Returned for SESSION_INDEX, while getSessionIndex reads the summary's index instead.
	 */
	private final int sessionIndex;

    SessionLap(@NonNull LapSource session, @NonNull WorkoutId workoutId, long startTimeMs,
               @Nullable SessionLap previous, int indexInWorkout, int indexInSession, int sessionIndex) {

		// Aligned before it reaches both the summary and the first, active, interval, so the two
		// agree.
		startTimeMs = MathUtils.floorToMultipleLong(startTimeMs, 1000);

		this.session = session;
		this.workoutId = workoutId;
		this.sessionIndex = sessionIndex;

        this.powerTracker = new LoadTracker(this.session.getFtp());

        this.summary = StdPeriodDao.createLap(this.workoutId, startTimeMs, indexInWorkout, indexInSession);
		// Rates in this set are over the lap's active time, and fresh results carry the session
		// clock.
		this.cumulative = new DataAvgMinMaxSet(this.session, "lap") {

			@Override
			protected long currentTimeMs() {
				return SessionLap.this.getTimeMs();
			}

			@Override
			protected long elapsedMs() {
				return SessionLap.this.getDurationActive();
			}

		};

		if (previous != null) {
			// Carries forward only the previous lap's latest instant values.
			cumulative.copyFrom(previous.cumulative);
		}

		intervals.add(new SessionInterval(this, true, startTimeMs));
	}

	private int getIndexInWorkout() {
		return summary.getLapIndex();
	}

	private int getIndexInSession() {
		return summary.getSessionIndex();
	}

    @androidx.annotation.AnyThread
    private void startInterval(long timeMs, boolean historical) {
		final SessionInterval lastInter = currentInterval();
		lastInter.setEndTimeMs(timeMs);
		lastInter.close();
        final SessionInterval inter = new SessionInterval(this, historical, timeMs);
        intervals.add(inter);
    }

	/**
	 * Returns an absolute time, not a duration: the current interval's end, which is the session
	 * time while it is open.
	 */
	long getElapsedLapMs() {
		final SessionInterval inter = currentInterval();
        return inter.getEndTimeMs();
	}

	@Override
	public long getDurationTotalMs() {
		return getElapsedLapMs() - getStartTimeMs();
	}

	@NonNull
	@Override
	public CruxPeriodType getPeriodType() {
		return CruxPeriodType.LAP;
	}

	int getIntervalCount() {
		return intervals.size();
	}

	@NonNull
	public DataAvgMinMaxSet getCumulative() {
		return cumulative;
	}

	@NonNull
	SessionInterval currentInterval() {
		// CopyOnWriteArrayList lets getDurationActive iterate while pause and resume append. size and
		// get are separate reads.
		CopyOnWriteArrayList<SessionInterval> intervalList = intervals;
		// Throws on an empty list, as after removeLastInterval removed the only interval.
		return intervalList.get(intervalList.size() - 1);
	}

	void pause(long timeMs) {
		startInterval(timeMs, false);
	}

	void resume(long timeMs) {
		startInterval(timeMs, true);
	}

	public void removeLastInterval() {
		Log2.v(LOG_TAG, "removeLastInterval");
		// The new last interval is not reopened; it keeps the end set when it was closed.
		intervals.remove(intervals.size() - 1);
	}

	@Override
	public int getFtp() {
		// Not meant for laps: reports an assertion and returns a fixed fallback.
		Log2.reportAssertion("should not be called against lap");
		return 200;
    }

	@NonNull
	@Override
	public WorkoutId getWorkoutId() {
		return workoutId;
	}

	@Override
	public int getCruxWorkoutType() {
		Log2.reportAssertion("should not be called against lap");
		return 0;
	}

	@Override
	public int getSessionIndex() {
		return getIndexInSession();
	}

	@Nullable
	@Override
	public String getName() {
		Log2.reportAssertion("should not be called against lap");
		return null;
	}

	@Override
	public long getStartTimeMs() {
		return summary.getStartTimeMs();
	}

	@Override
	public long getTimeMs() {
		return session.getTimeMs();
	}

	@Nullable
	@Override
	public Double getValue(@NonNull CruxDataType type) {
		return getValue(type, CruxAvgType.LAST);
	}

	@Override
	public int getLapIndex() {
		return getIndexInWorkout();
	}

	/**
	 * @return whether the current interval counts as active time
	 */
	boolean isActive() {
		final SessionInterval inter = currentInterval();
		return inter.isHistorical();
	}

	@Override
	public boolean includeZeroCadence() {
		return session.includeZeroCadence();
	}

	void addAverage(@NonNull CruxDataType type, long timeMs, long accumOverTimeTimeMs, double value) {
		cumulative.addSample(type, timeMs, accumOverTimeTimeMs, value);
	}

	void addInstant(@NonNull CruxDataType type, long timeMs, double value) {
		cumulative.addInstant(type, timeMs, value);
	}

    void addPowerSample(long timestampMs, double Watts, boolean valid)
    {
        // The tracker gets every sample with its valid flag; the timestamp only tags the NP
        // instant.
        powerTracker.addSample(Watts, valid);
		cumulative.addInstant(CruxDataType.POWER_BIKE_NP, timestampMs, powerTracker.getNormalizedSpeed());
    }

	@Override
	public DataResults create(@NonNull CruxDefn defn) {
		final CruxDataType cruxDataType = defn.getCruxDataType();
		final CruxAvgType cruxAvgType = defn.getCruxAvgType();
		final CruxPeriodDefn cruxPeriodDefn = defn.getStdPeriodDefn();

		// Definitions without an average kind, or whose period is not LAP, get a nonsense result.
		if ((cruxAvgType == null) || (cruxPeriodDefn == null) || (cruxPeriodDefn.getStdPeriodType() != CruxPeriodType.LAP)) {
			Log2.reportAssertion(defn);
			return DataResults.createNonsense(defn);
		}

		switch (cruxDataType) {
			// intervals for period
			case DURATION_ACTIVE:
			case DURATION_PAUSED:
			case DURATION_TOTAL:

			// indexes for period
			case SESSION_INDEX:
			case LAP_INDEX:
			case LENGTH_INDEX:

			case TIME:
				// Duration, index and TIME types are answered here and become not-sourced when
				// null; all other types defer to the cumulative set.
				final Double value = getValue(cruxDataType, cruxAvgType);
				if (value != null) {
					return DataResults.createFresh(defn, getTimeMs(), value);
				} else {
					return DataResults.createNotSourced(defn);
				}
			default:
				return cumulative.create(defn);
		}
	}

	@androidx.annotation.AnyThread
	void commitLastAsync() {
		// When commit is enabled, commitLast runs on the database manager's background queue. The
		// task is registered under one name, and on deregistration it passes both the enqueue and
		// run uptimes.
		if (!this.session.isCommitEnabled()) {
			Log2.v(LOG_TAG, "commitLastAsync disabled");
		} else {
			Log2.v(LOG_TAG, "commitLastAsync");
			final long timestampMs = TimePeriod.upTimeMs();
			TimedAsyncTask.registerTask(LOG_TAG + "-commitLastAsync");
			StdDatabaseManager.getInstance().enqueueTask(new StdManager.BackgroundTask<Void>(LOG_TAG + "-commitLastAsync") {

				@Nullable
				@Override
				protected Void doInBackground() {
					final long timestampMs2 = TimePeriod.upTimeMs();
					commitLast();
					TimedAsyncTask.deregisterTaskWithStartUpTimes(LOG_TAG + "-commitLastAsync", timestampMs2, timestampMs);
					return null;
				}

			});
		}
	}

	@androidx.annotation.WorkerThread
	void commitLast() {
		// The summary is filled when the background task runs, so it reflects the lap at that
		// moment, not at enqueue time. A row that the workout's commit stored for this lap is
		// updated in its place.
		StdPeriodDao stored = StdPeriodDao.queryLap(workoutId.getAppToken(), workoutId.getWorkoutNum(), getLapIndex());
		StdPeriodDao row = (stored != null) ? stored : summary;
		row.copyFromPeriod(this);
		row.commitNow(LOG_TAG);
	}

	void endInterval(long timeMs) {
		final SessionInterval inter = currentInterval();
		inter.setEndTimeMs(timeMs);
		inter.close();
	}

	@NonNull
	@Override
	public String toString() {
		return "StdSessionLap [indexInWorkout=" + getIndexInWorkout() + "]";
	}

	@Override
	public boolean includeZeroPower() {
		return session.includeZeroPower();
	}

	@Override
	public long getDurationActive() {
		// The open active interval grows with the session clock. For example, with active 0–60 s,
		// paused 60–90 s and active from 90 s, at 120 s this gives 60000 + 30000 = 90000 ms.
		long activeMs = 0;
		for (SessionInterval interval : intervals) {
			activeMs += interval.getActiveMs();
		}
		return activeMs;
	}

	@Override
	public long getDurationPaused() {
		// Paused time is the part of the total that is not active; in the case above it is 120000
		// − 90000 = 30000 ms.
		return getDurationTotalMs() - getDurationActive();
	}

	@Override
	public double getValue(@NonNull CruxDataType type, double dflt) {
		return getValue(type, CruxAvgType.LAST, dflt);
	}

	@Override
	public double getValue(@NonNull CruxDataType type, @NonNull CruxAvgType avgType, double dflt) {
		final Double value = getValue(type, avgType);
		return (value != null) ? value : dflt;
	}

	@Nullable
	@Override
	public Double getValue(@NonNull CruxDataType type, @NonNull CruxAvgType avgType) {
		// For TIME, FIRST gives the lap start and LAST the current interval's end; other kinds
		// give null. LENGTH_INDEX is 0 here, while getLengthIndex returns -1.
		switch (type) {
		// intervals for parent period
		case DURATION_ACTIVE:
			return (double) getDurationActive();
		case DURATION_PAUSED:
			return (double) getDurationPaused();
		case DURATION_TOTAL:
			return (double) getDurationTotalMs();

		// indexes for parent period
		case SESSION_INDEX:
			return (double) sessionIndex;
		case LAP_INDEX:
			return (double) getIndexInWorkout();
		case LENGTH_INDEX:
			return 0.0;

		case TIME:
			if (avgType.isFirst()) {
				return (double) getStartTimeMs();
			} else if (avgType.isLast()) {
				return (double) getElapsedLapMs();
			}
			return null;
		default:
			return cumulative.getValue(type, avgType);
		}


	}

	@Nullable
	@Override
	public CruxAutoLapCfg getAutoLapCfg() {
		return null;
	}

	@Override
	public int getLengthIndex() {
		return -1;
	}

}
