/*
 * Tracks one session within a workout, keeping session-wide aggregates alongside an ordered list
 * of laps and persisting the session through a StdPeriodDao. Incoming values go to the session
 * aggregate and, unless told otherwise, to the current lap, which is always the last element of
 * the list; the constructor adds the first lap, so the list is never empty. Starting a lap closes
 * and commits the current one and appends a successor linked to it. Active time sums every lap,
 * total time runs from the session start to the current lap's elapsed value, and paused time is
 * their difference.
 */
package app.fit.session;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.ralrevio.crux.data_types.CruxAutoLapCfg;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxPeriodDefn;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.support.managers.StdManager;

import app.log.Log2;
import app.util.TimedAsyncTask;
import app.units.TimePeriod;
import app.util2.MathUtils;
import app.util2.SafeList;
import app.config2.StdDatabaseManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves as a value source for session-period definitions, as the period record that gets
 * committed, and as the parent its laps refer back to.
 */
public class SessionTracker implements DataResults.StdValueFactory, StdPeriod, SessionLap.LapSource {

    private static final String LOG_TAG = "StdSessionSession";

    public interface SessionSource extends DataAvgMinMaxSet.Provider, TimeStamped {

        int getWorkoutIndex();

        int getWorkoutType();

        @AnyThread
        boolean isCommitEnabled();

        int getLapCount();
    }

    @NonNull
    private final SessionSource source;

    @NonNull
    private final WorkoutId key;

    @NonNull
    private final StdPeriodDao timer;

    /**
     * Its clock and elapsed time come from this tracker, so averages use active time summed over
     * all laps, not wall time.
     */
    @NonNull
    private final DataAvgMinMaxSet sessionTimer;

    /**
     * Copy-on-write lets getDurationActive and stop iterate while startNewLap, which may run on any
     * thread, appends.
     */
    @NonNull
    private final CopyOnWriteArrayList<SessionLap> laps = new CopyOnWriteArrayList<>();

    @NonNull
    private final LoadTracker powerMetrics;

    @Nullable
    private final CruxAutoLapCfg autoLapCfg;

    /**
     * After flooring, 12345678 ms becomes 12345000, and that value feeds both the DAO and the
     * first lap. With a previous session its aggregates are copied over, so statistics continue
     * across sessions, and the first lap is linked to that session's current lap.
     */
    SessionTracker(@NonNull SessionSource source,
                   @NonNull WorkoutId key,
                   long epochTimeMs,
                   @Nullable SessionTracker previousSession,
                   int sessionIndex,
                   @Nullable CruxAutoLapCfg autoLapCfg) {

        // Align the start time to whole seconds
        epochTimeMs = MathUtils.floorToMultipleLong(epochTimeMs, 1000);

        this.source = source;
        this.key = key;
        this.autoLapCfg = autoLapCfg;
        this.timer = StdPeriodDao.createSession(key, epochTimeMs, sessionIndex);

        sessionTimer = new DataAvgMinMaxSet(source, "session") {

            @Override
            protected long currentTimeMs() {
                return SessionTracker.this.getTimeMs();
            }

            @Override
            protected long elapsedMs() {
                return SessionTracker.this.getDurationActive();
            }
        };

        powerMetrics = new LoadTracker(source.getWorkoutIndex());

        SessionLap prevLap;
        if (previousSession != null) {
            sessionTimer.copyFrom(previousSession.sessionTimer);
            prevLap = previousSession.getCurrentLap();
        } else {
            prevLap = null;
        }

        // The first lap always gets pause count 0 and lap index 0; later laps get theirs in
        // startNewLap.
        laps.add(new SessionLap(this,
                key,
                epochTimeMs,
                prevLap,
                sessionIndex,
                0,
                0));
    }

    /**
     * Set the value of the specified data type.
     */
    private void recordValue(@NonNull CruxDataType dataType, long epochTimeMs, double value, boolean allocateIfAbsent) {
        // Values arriving while the current lap is inactive are dropped entirely; with
        // allocateIfAbsent false only the session aggregate is updated.
        if (!isActive()) return;
        sessionTimer.addInstant(dataType, epochTimeMs, value);
        if (allocateIfAbsent) getCurrentLap().addInstant(dataType, epochTimeMs, value);
    }

    @WorkerThread
    void reset()
    {
        // Copies this session's current state into the DAO and commits it synchronously, which is
        // why callers are on a worker thread or inside the queued task in commitLast.
        timer.copyFromPeriod(this);
        timer.commitNow(LOG_TAG);
    }

    @Override
    public long getDurationTotalMs() {
        // Subtracts the session start from getTotalMs, which is the current lap's getElapsedLapMs
        // value.
        return getTotalMs() - getStartTimeMs();
    }

    @Override
    @NonNull
    public CruxPeriodType getPeriodType() {
        return CruxPeriodType.SESSION;
    }

    public void pauseLap(long epochTimeMs) {
        getCurrentLap().endInterval(epochTimeMs);
    }

    long getTotalMs()
    {
        return getCurrentLap().getElapsedLapMs();
    }

    @NonNull
    public StdPeriod getLap(int index) {
        // Laps are in start order, so index 0 is the first lap; an index outside the list throws.
        return laps.get(index);
    }

    public int getLapCount() {
        return laps.size();
    }

    @NonNull
    SafeList<SessionLap> getLapsSnapshot() {
        // A copy, so later startNewLap calls do not change it.
        return new SafeList<>(laps);
    }

    void addLapsTo(@NonNull List<SessionLap> any) {
        any.addAll(laps);
    }

    @NonNull
    public SessionInterval getLapDefn() {
        return getCurrentLap().currentInterval();
    }

    /**
     * Needs no emptiness check because the constructor always adds a lap and nothing removes one.
     */
    @NonNull
    public SessionLap getCurrentLap() {
        return laps.get(laps.size() - 1);
    }

    @NonNull
    public DataAvgMinMaxSet getTimer() {
        return sessionTimer;
    }

    @AnyThread
    @NonNull
    public SessionLap startNewLap(long epochTimeMs) {
        // The lap being closed: its open interval ends at epochTimeMs and it is committed
        // asynchronously before its successor is appended.
        final SessionLap ret = getCurrentLap();

        ret.endInterval(epochTimeMs);
        ret.commitLastAsync();

        // The source's lap count goes in as the pause count, and the list size before the append
        // becomes the new lap's index, so the first lap started here gets index 1.
        int pauseCount = source.getLapCount();
        int lapIndex = laps.size();
        laps.add(new SessionLap(this, key, epochTimeMs, ret, getSessionIndex(), pauseCount, lapIndex));

        // Returns the lap just closed, not the new current lap.
        return ret;
    }

    public void resumeLap(long epochTimeMs) {
        getCurrentLap().resume(epochTimeMs);
    }

    @Override
    public int getFtp() {
        return source.getWorkoutIndex();
    }

    @Override
    @NonNull
    public WorkoutId getWorkoutId() {
        return key;
    }

    @Override
    public int getCruxWorkoutType() {
        // Rounds the last WORKOUT_TYPE value to an int, falling back to the fixed default when no
        // value exists.
        return (int)Math.round(getValue(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST, 47.0));
    }

    @Override
    public int getSessionIndex() {
        return timer.getSessionIndex();
    }

    @Override
    public int getLengthIndex() {
        return -1;
    }

    @Override
    public boolean isCommitEnabled() {
        return source.isCommitEnabled();
    }

    @Override
    public int getLapIndex() {
        return -1;
    }

    @Override
    @Nullable
    public String getName() {
        Log2.reportAssertion("should not be called against session");
        return null;
    }

    @Override
    public long getStartTimeMs() {
        return timer.getStartTimeMs();
    }

    @Override
    public long getTimeMs() {
        return source.getTimeMs();
    }

    @Override
    @Nullable
    public Double getValue(@NonNull CruxDataType id, @NonNull CruxAvgType avgType) {
        // Duration, index and time types are computed here instead of read from the aggregate:
        // LAP_INDEX reports the lap count, LENGTH_INDEX is always 0, and TIME gives the start for
        // a first-type average, getTotalMs for a last-type one and null for any other.
        switch (id) {
            case DURATION_ACTIVE:
                return (double) getDurationActive(); // total WITHOUT pauses so far
            case DURATION_PAUSED:
                return (double) getDurationPaused(); // total PAUSED time so far
            case DURATION_TOTAL:
                return (double) getDurationTotalMs(); // total WITH pauses so far
            case SESSION_INDEX:
                return (double) getSessionIndex();
            case LAP_INDEX:
                return (double) getLapCount();
            case LENGTH_INDEX:
                return 0.0;
            case TIME:
                if (avgType.isFirst()) return (double) getStartTimeMs();
                if (avgType.isLast()) return (double) getTotalMs();
                return null;
            default:
                return sessionTimer.getValue(id, avgType);
        }
    }

    @Override
    @Nullable
    public CruxAutoLapCfg getAutoLapCfg() {
        return autoLapCfg;
    }

    public boolean isActive() {
        return getCurrentLap().isActive();
    }

    @Override
    public long getDurationActive() {
        long ret = 0;

        // Iterating the copy-on-write list walks a snapshot, so a lap appended concurrently is
        // either fully counted or not at all.
        for (SessionLap lap : laps) {
            ret += lap.getDurationActive();
        }

        return ret;
    }

    @Override
    public long getDurationPaused() {
        // For example, 600000 ms total with 540000 ms active gives 60000 ms paused.
        return getDurationTotalMs() - getDurationActive();
    }

    @Override
    public boolean includeZeroCadence() {
        return source.includeZeroCadence();
    }

    @Override
    public boolean includeZeroPower() {
        return source.includeZeroPower();
    }

    @WorkerThread
    void stop() {
        // Commits the session synchronously first, then every lap through its own commitLast.
        reset();
        for (SessionLap lap : laps) lap.commitLast();
    }

    @AnyThread
    void commitLast() {
        // When commits are disabled, neither the session nor the current lap is committed.
        if (!isCommitEnabled()) {
            Log2.verbose(LOG_TAG, "commitLastAsync disabled");
            return;
        }

        Log2.verbose(LOG_TAG, "commitLastAsync");

        // Up time is taken before queueing and again when the task starts, and both go to
        // deregistration, so the timing covers the wait in the queue.
        final long startUpTimeMs = TimePeriod.upTimeMs();
        final String deb = LOG_TAG + "-commitLastAsync";
        TimedAsyncTask.registerTask(deb);
        StdDatabaseManager.getInstance().enqueueTask(new StdManager.BackgroundTask<Void>(deb) {

            @Override
            protected Void doInBackground() {
                final long endUpTimeMs = TimePeriod.upTimeMs();
                SessionTracker.this.reset();
                TimedAsyncTask.deregisterTaskWithStartUpTimes(deb, endUpTimeMs, startUpTimeMs);
                return null;
            }
        });

        // The session commit is queued while the current lap commits through its own async path;
        // the code does not order the two.
        getCurrentLap().commitLastAsync();
    }

    public void addLapValue(@NonNull CruxDataType type, long startTimeMs, long endTimeMs, double average) {
        // Like recordValue this drops samples while inactive, but it always writes to both the
        // session and the current lap.
        if (!isActive()) return;
        sessionTimer.addSample(type, startTimeMs, endTimeMs, average);
        getCurrentLap().addAverage(type, startTimeMs, endTimeMs, average);
    }

    public void addValue(@NonNull CruxDataType id, long epochTimeMs, double value) {
        recordValue(id, epochTimeMs, value, true);
    }

    @Override
    @AnyThread
    public DataResults create(@NonNull CruxDefn defn) {
        final CruxDataType id = defn.getCruxDataType();
        final CruxAvgType avgType = defn.getCruxAvgType();
        final CruxPeriodDefn p = defn.getStdPeriodDefn();

        // A definition without an avg type or period, or for a non-session period, is reported and
        // answered with a nonsense result.
        if ((avgType == null) || (p == null) || (p.getStdPeriodType() != CruxPeriodType.SESSION)) {
            Log2.reportAssertion(defn);
            return DataResults.createNonsense(defn);
        }

        switch (id) {
            case DURATION_ACTIVE:
            case DURATION_PAUSED:
            case DURATION_TOTAL:
            case SESSION_INDEX:
            case LAP_INDEX:
            // These types are computed by getValue and stamped with the source's current time. A
            // null from getValue, such as TIME with an avg type that is neither first nor last,
            // yields a not-sourced result. LENGTH_INDEX is absent here, so it goes to the session
            // aggregate.
            case TIME: {
                Double last = getValue(id, avgType);

                if (last != null)
                    return DataResults.createFresh(defn, getTimeMs(), last);
                else
                    return DataResults.createNotSourced(defn);
            }
        }

        return sessionTimer.create(defn);
    }

    @Override
    public double getValue(@NonNull CruxDataType id, double defaultValue) {
        return getValue(id, CruxAvgType.LAST, defaultValue);
    }

    @Override
    public double getValue(@NonNull CruxDataType id, @NonNull CruxAvgType avgType, double defaultValue) {
        Double value = getValue(id, avgType);
        if (value != null) return value;
        return defaultValue;
    }

    @Override
    @Nullable
    public Double getValue(@NonNull CruxDataType id) {
        return getValue(id, CruxAvgType.LAST);
    }

    void updatePowerMetrics(long epochTimeMs, double power, boolean allocateIfAbsent) {
        // Unlike recordValue this runs without checking isActive. Each sample updates the load
        // tracker, then its normalized, intensity and stress values are stored as instants at the
        // same time, and the raw power goes to the current lap.
        powerMetrics.addSample(power, allocateIfAbsent);
        sessionTimer.addInstant(CruxDataType.POWER_BIKE_NP, epochTimeMs, powerMetrics.getNormalizedSpeed());
        sessionTimer.addInstant(CruxDataType.POWER_BIKE_IF, epochTimeMs, powerMetrics.getIntensityFactor());
        sessionTimer.addInstant(CruxDataType.POWER_BIKE_TSS, epochTimeMs, powerMetrics.getStressScore());

        getCurrentLap().addPowerSample(epochTimeMs, power, allocateIfAbsent);
    }

    @NonNull
    @Override
    public String toString() {
        return "StdSessionSession [indexInWorkout=" + getSessionIndex() + "]";
    }
}
