/*
 * Records one workout from live sensor values and saves it to a FIT file, optional FIT delta files
 * and the database. addEvent and addDelta pass each value to the workout-wide averages, any custom
 * sets, the current session and lap, the zone and power processors, and the FIT builder. The last
 * entry of the sessions list is the current session. The live control methods take the current
 * time floored to a whole second, update the lap or session trackers, then write the matching FIT
 * message. Pause, resume and end check the state first and move it between ACTIVE, a paused state
 * and COMPLETE. Database saves go through StdPeriodDao, either queued on the database thread or
 * run on the caller's thread.
 */
package app.fit.session;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.averaging.ZoneSet;
import app.cloud.CloudId;
import app.config2.StdDatabaseManager;
import app.log.Log2;
import app.units.Distance;
import app.units.TimeInstant;
import app.units.Weight;
import app.util2.MathUtils;
import app.util2.SafeList;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.crux.data_types.CruxAutoLapCfg;
import com.ralrevio.crux.fit.ICruxFitMesg;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxPeriodDefn;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.map.MapPath;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A workout being recorded: its sessions and laps, the values the sensors add, and the FIT file,
 * FIT delta files and database rows it is saved to. The time is the wall clock, or a time provider
 * while a workout is replayed or generated.
 */
public class StdSessionWorkout implements Workout, StdPeriod, SessionTracker.SessionSource,
        DataResults.StdValueFactory, ZoneListenerHolder.Listener {

    /**
     * Used as the log tag, as the prefix of background task names and as the tag of the
     * synchronous commit.
     */
    @NonNull
    private static final String TAG = "StdSessionWorkout";

    /**
     * The settings a workout is recorded with, taken once when it starts.
     */
    public interface WorkoutConfig extends DataAvgMinMaxSet.Provider {

        /**
         * Passed to PowerMetricsTracker when the workout is built.
         */
        double getRiderWeight();

        /**
         * Passed to ZoneEffortProcessor together with the lap zones and the maximum heart rate.
         */
        @NonNull
        ZoneSet.ZoneDef[] getSensorZones();

        @NonNull
        Context getContext();

        /**
         * Handed to every SessionTracker this workout creates, and returned by getAutoLapCfg.
         */
        @NonNull
        CruxAutoLapCfg getAutoLapCfg();

        /**
         * The functional threshold power in watts.
         */
        int getFtp();

        @NonNull
        Distance getHeight();

        /**
         * Passed to ZoneEffortProcessor along with the heart rate zones.
         */
        int getMaxHeartRate();

        int getRestingHeartRate();

        /**
         * The heart rate zones.
         */
        @NonNull
        ZoneSet.ZoneDef[] getLapZones();

        int getLifestyle();

        /**
         * Given to PowerMetricsTracker and written to the FIT file as 16-bit values at the start
         * time.
         */
        @NonNull
        ZoneSet.ZoneDef[] getPowerZones();

        @NonNull
        Weight getWeight();

        int getGender();
    }

    /**
     * Read in the constructor and by several getters; it is never replaced, so settings changed
     * later do not reach this workout.
     */
    @NonNull
    private final WorkoutConfig config;

    /**
     * Built from the app token and the workout number; the sessions, StdPeriodDao and the transfer
     * state manager use it to tell this workout apart.
     */
    @NonNull
    private final WorkoutId workoutId;

    /**
     * Floored to a whole second in the constructor; getDurationTotalMs, the FIT file name and the
     * first session all start from this value.
     */
    private final long startTimeMs;

    /**
     * Stays -1 while recording; liveEndWorkout sets it so that getDurationTotalMs stops growing
     * once the workout has ended.
     */
    private long endTimeMs = -1;

    /**
     * Holds at least one session from the constructor on, and nothing in this class removes one.
     * The copy-on-write list lets unsynchronized readers such as getDurationActive iterate while
     * liveSessionWithType appends.
     */
    @NonNull
    private final CopyOnWriteArrayList<SessionTracker> sessions = new CopyOnWriteArrayList<>();

    /**
     * Added and removed by callers; they get the same instant and interval values as averages, and
     * only while the workout is active.
     */
    @NonNull
    private final CopyOnWriteArrayList<DataAvgMinMaxSet> customSets = new CopyOnWriteArrayList<>();

    /**
     * Workout-wide values; it also holds the WORKOUT_TYPE override that getCruxWorkoutType reads
     * back.
     */
    @NonNull
    private final DataAvgMinMaxSet averages;

    /**
     * Opened in the constructor and closed in liveEndWorkout; every live event and value is
     * written through it.
     */
    @NonNull
    private final StdFitBuilder fitBuilder = new StdFitBuilder();

    @NonNull
    private final FitFile fitFile;

    /**
     * Null when the constructor got no delta directory, so every use checks for null first.
     */
    @Nullable
    private final FitDeltaLiveBuilder deltaBuilder;

    @NonNull
    private final ZoneEffortProcessor zoneEffort;

    @NonNull
    private final PowerMetricsTracker powerMetrics;

    @NonNull
    private final StdValueTracker valueTracker;

    /**
     * Volatile so that a clock set from another thread is seen by the next getTimeMs.
     */
    @Nullable
    private volatile TimeStamped timeProvider;

    /**
     * Written only inside the synchronized live methods, but read without a lock by addEvent and
     * addDelta, hence volatile.
     */
    @NonNull
    private volatile WorkoutState state = WorkoutState.ACTIVE;

    /**
     * Checked by commitLastAsync and liveEndWorkout; commitAllSync ignores it.
     */
    private volatile boolean commitEnabled;

    /**
     * May stay null; getName turns null into "" and the FIT start message does the same.
     */
    @Nullable
    private String name;

    /**
     * @param workoutNum    null for the next free workout number
     * @param fitDeltaDir   where FIT delta files are written while recording, or null for none
     * @param timeProvider  the clock, or null for the wall clock
     * @param commitEnabled whether the periods are saved to the database while recording
     * @param version       the data version of the caller
     */
    public StdSessionWorkout(@NonNull WorkoutConfig config,
                             @Nullable CloudId cloudId,
                             @NonNull String appToken,
                             @Nullable Integer workoutNum,
                             long startTimeMs,
                             int workoutType,
                             @Nullable String name,
                             @NonNull File fitDir,
                             @Nullable File fitDeltaDir,
                             @Nullable TimeStamped timeProvider,
                             boolean commitEnabled,
                             int version) {
        this.config = config;
        // A null number takes the next free one from StdPeriodDao before anything is written.
        this.workoutId = new WorkoutId(appToken, (workoutNum != null) ? workoutNum : StdPeriodDao.nextWorkoutNum());
        // Example: a start of 12345678 ms becomes 12345000 ms, the same whole-second grid as
        // nowSecondMs.
        this.startTimeMs = MathUtils.floorToMultipleLong(startTimeMs, 1000);
        this.name = name;
        this.timeProvider = timeProvider;
        this.commitEnabled = commitEnabled;
        Log2.info(TAG, "create", workoutId, "version", version);

        // The anonymous subclass makes the set use this workout's clock and active duration, so a
        // replay clock also drives the averages.
        averages = new DataAvgMinMaxSet(config, "workout") {
            @Override
            protected long currentTimeMs() {
                return StdSessionWorkout.this.getTimeMs();
            }

            @Override
            protected long elapsedMs() {
                return StdSessionWorkout.this.getDurationActive();
            }
        };
        // The type is stored as a LAST override; getCruxWorkoutType rounds it back to an int, and
        // setWorkoutTypeForWorkout replaces it.
        averages.setOverride(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST, workoutType);

        // The first session has no previous session and index 0, and starts at the floored start
        // time.
        SessionTracker session = new SessionTracker(this, workoutId, this.startTimeMs, null, 0, config.getAutoLapCfg());
        // The session keeps its own copy of the type, so setWorkoutTypeForSession can later change
        // it without touching the workout's type.
        session.getTimer().setOverride(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST, workoutType);
        sessions.add(session);

        // The heart rate zones serve as the lap zones here.
        zoneEffort = new ZoneEffortProcessor(this, config.getLapZones(), config.getSensorZones(), config.getMaxHeartRate(), workoutType);
        powerMetrics = new PowerMetricsTracker(this, config.getPowerZones(), config.getFtp(), config.getRiderWeight());
        // Values the tracker needs are built by create, so they come from this workout's duration
        // fields or from averages.
        valueTracker = new StdValueTracker() {
            @NonNull
            @Override
            protected DataResults createValue(@NonNull CruxDefn defn) {
                return create(defn);
            }
        };

        // The file is named from the directory, token, workout number and start time, so a workout
        // number given by the caller picks the same file name again.
        fitFile = new FitFile(fitDir, appToken, workoutId.getWorkoutNum(), TimeInstant.ofEpochMillis(this.startTimeMs));
        // The file must be opened before startWorkout writes the first message into it.
        fitBuilder.open(fitFile);
        fitBuilder.startWorkout(this.startTimeMs, appToken, workoutId.getWorkoutNum(), workoutType, (name != null) ? name : "");
        // Both zone tables are written at the start time, heart rate zones as 8-bit values and
        // power zones as 16-bit values.
        fitBuilder.addUint8Values(this.startTimeMs, config.getLapZones());
        fitBuilder.addUint16Values(this.startTimeMs, config.getPowerZones());

        // Delta files are written only when a directory was given; liveEndWorkout stops the
        // builder.
        if (fitDeltaDir != null) {
            deltaBuilder = new FitDeltaLiveBuilder(this, fitDeltaDir);
            deltaBuilder.start();
        } else {
            deltaBuilder = null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------------------------------

    @NonNull
    public WorkoutConfig getConfig() {
        return config;
    }

    @NonNull
    public WorkoutState getState() {
        return state;
    }

    public boolean isActive() {
        return state == WorkoutState.ACTIVE;
    }

    /**
     * @param timeProvider the clock, or null for the wall clock
     */
    public void setTimeProvider(@Nullable TimeStamped timeProvider) {
        this.timeProvider = timeProvider;
    }

    @Override
    public long getTimeMs() {
        // Reading the volatile field once means a concurrent setTimeProvider(null) cannot clear it
        // between the null check and the call.
        TimeStamped provider = timeProvider;
        return (provider != null) ? provider.getTimeMs() : TimeInstant.currentMillis();
    }

    /**
     * The current time floored to a whole second, as the FIT samples are.
     */
    private long nowSecondMs() {
        // Example: 12345678 ms becomes 12345000 ms, so events in the same second get the same FIT
        // timestamp.
        return MathUtils.floorToMultipleLong(getTimeMs(), 1000);
    }

    public void setCommitEnabled(boolean commitEnabled) {
        this.commitEnabled = commitEnabled;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    // ---------------------------------------------------------------------------------------------
    // Live control
    // ---------------------------------------------------------------------------------------------

    public synchronized void liveLap() {
        final long timeMs = nowSecondMs();
        // The closed lap is passed to the FIT builder so its summary is written at the same second
        // the new lap starts.
        SessionLap closed = getCurrentSegment().startNewLap(timeMs);
        fitBuilder.newLap(timeMs, closed);
    }

    /**
     * Starts a new session with the type of the current one.
     */
    public synchronized void liveSession() {
        // Runs under the same lock as liveSessionWithType and re-enters it, which is allowed
        // because Java locks are reentrant.
        liveSessionWithType(getCurrentSegment().getCruxWorkoutType());
    }

    public synchronized void liveSessionWithType(@Nullable Integer workoutType) {
        final long timeMs = nowSecondMs();
        final SessionTracker previous = getCurrentSegment();
        final SessionLap previousLap = previous.getCurrentLap();
        // The previous lap ends at the very second the new session starts, and the previous
        // session is saved before the new one is added.
        previousLap.endInterval(timeMs);
        previous.commitLast();

        // The index is the list size before the add, so the second session gets index 1; the
        // previous session is passed in as well.
        SessionTracker session = new SessionTracker(this, workoutId, timeMs, previous, sessions.size(), config.getAutoLapCfg());
        // A null type keeps the sport of the session being closed.
        int type = (workoutType != null) ? workoutType : previous.getCruxWorkoutType();
        session.getTimer().setOverride(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST, type);
        sessions.add(session);

        // The FIT session message is written after the list update, followed by a sport message
        // carrying the new type.
        fitBuilder.newSession(timeMs, previous, previousLap);
        fitBuilder.writeSportMesg(timeMs, type);
    }

    /**
     * @param user true when the user paused, false for an auto pause
     */
    public synchronized void livePause(boolean user) {
        // Pausing is only allowed from ACTIVE; a second pause is logged and ignored, so the lap is
        // not paused twice.
        if (!isActive()) {
            Log2.error(TAG, "livePause unexpected state", state);
            return;
        }
        final long timeMs = nowSecondMs();
        getCurrentLap().pause(timeMs);
        // The paused state records whether the user or the auto pause caused it, and the FIT pause
        // event carries the same flag.
        state = user ? WorkoutState.PAUSED_USER : WorkoutState.PAUSED_AUTO;
        fitBuilder.pauseWorkout(timeMs, user);
    }

    /**
     * @param user true when the user resumed, false for an auto resume
     */
    public synchronized void liveResume(boolean user) {
        // Resuming needs a live state that is not ACTIVE, that is, one of the paused states;
        // anything else is logged and ignored.
        if (!state.isLive() || isActive()) {
            Log2.error(TAG, "liveResume unexpected state", state);
            return;
        }
        final long timeMs = nowSecondMs();
        getCurrentLap().resume(timeMs);
        state = WorkoutState.ACTIVE;
        fitBuilder.resumeWorkout(timeMs, user);
    }

    /**
     * Closes the FIT file. With stopAllToo the workout, its session and lap are ended in the file;
     * without it the file is left as a workout still running, to be recovered later.
     */
    public synchronized void liveEndWorkout(@Nullable Context context, boolean stopAllToo) {
        // Ending a workout that is not live is logged and ignored, so a second call does not close
        // the FIT file again.
        if (!state.isLive()) {
            Log2.error(TAG, "liveEndWorkout unexpected state", state);
            return;
        }
        final long timeMs = nowSecondMs();
        final SessionTracker session = getCurrentSegment();
        final SessionLap lap = session.getCurrentLap();
        lap.endInterval(timeMs);
        // Freezing the end time here makes every later duration reading use this second rather
        // than the clock.
        endTimeMs = timeMs;
        state = WorkoutState.COMPLETE;

        // Without stopAllToo no stop messages are written, so the file still reads as a running
        // workout.
        if (stopAllToo) {
            fitBuilder.stopWorkout(timeMs, timeMs, this, session, lap);
        }
        fitBuilder.close(context);

        // Delta writing stops after the main FIT file is closed.
        if (deltaBuilder != null) {
            deltaBuilder.stop();
        }

        // The final save and the local COMPLETE transfer state happen only when saving is enabled.
        if (commitEnabled) {
            commitLastAsync("liveEndWorkout");
            // A workout recorded here is complete locally, as a stored local workout is
            WorkoutTransferStateManager.getInstance().setTransferState(workoutId,
                    WorkoutTransferStateManager.TransferState.COMPLETE, WorkoutTransferStateManager.ProviderType.TYPE_LOCAL);
        }
    }

    /**
     * Writes the samples that are due, and records the value histories and the position.
     */
    public void release(long nowMs) {
        // Due samples are written first, then the value histories and the position are updated for
        // the same time.
        fitBuilder.flushUpTo(nowMs);
        valueTracker.poll(nowMs);
    }

    /**
     * Writes the samples that are due at timeMs, as before a save.
     */
    public void endCurrentPeriod(long timeMs) {
        fitBuilder.flushUpTo(timeMs);
    }

    /**
     * Writes every queued sample to the FIT file.
     */
    public void flush() {
        fitBuilder.flushAll();
    }

    // ---------------------------------------------------------------------------------------------
    // Saving
    // ---------------------------------------------------------------------------------------------

    /**
     * Saves the workout, its sessions and laps on the database thread.
     */
    public void commitLastAsync(@NonNull final String tag) {
        // Checked when the task is queued, not when it runs, so a later setCommitEnabled(false)
        // does not cancel a save already queued.
        if (!commitEnabled) {
            Log2.verbose(TAG, "commitLastAsync disabled", tag);
            return;
        }
        // The task name joins TAG and the caller's tag, for example
        // "StdSessionWorkout-liveEndWorkout".
        StdDatabaseManager.getInstance().enqueueTask(new StdManager.BackgroundTask<Void>(TAG + "-" + tag) {
            @Nullable
            @Override
            protected Void doInBackground() {
                // Runs on the database thread and reads whatever sessions and laps the workout
                // holds at that moment.
                StdPeriodDao.commitPeriods(StdSessionWorkout.this, tag);
                return null;
            }
        });
    }

    /**
     * Saves on the calling thread and does not check commitEnabled.
     */
    public void commitAllSync() {
        StdPeriodDao.commitPeriods(this, TAG);
    }

    // ---------------------------------------------------------------------------------------------
    // Values
    // ---------------------------------------------------------------------------------------------

    /**
     * A value at a moment, such as a heart rate or a speed.
     */
    public void addEvent(int sensorIndex, @NonNull CruxDataType dataType, long timeMs, double value) {
        // Values are dropped unless the state is live; while paused they still reach the current
        // session, the processors (flagged as not active) and the FIT builder.
        if (!state.isLive()) {
            return;
        }
        // Captured once and passed to both processors, so they agree on whether this sample counts
        // as active.
        final boolean active = isActive();
        addInstant(dataType, timeMs, value);
        // The session's running power metrics are updated first, then its NP, IF and TSS are
        // copied into the workout averages at the same time, with 0.0 when the session has none.
        if (active && dataType == CruxDataType.POWER_BIKE) {
            final SessionTracker session = getCurrentSegment();
            session.updatePowerMetrics(timeMs, value, false);
            averages.addInstant(CruxDataType.POWER_BIKE_NP, timeMs, session.getValue(CruxDataType.POWER_BIKE_NP, 0.0));
            averages.addInstant(CruxDataType.POWER_BIKE_IF, timeMs, session.getValue(CruxDataType.POWER_BIKE_IF, 0.0));
            averages.addInstant(CruxDataType.POWER_BIKE_TSS, timeMs, session.getValue(CruxDataType.POWER_BIKE_TSS, 0.0));
        }
        // Every data type goes to the power and zone processors, which pick the types they use.
        powerMetrics.updatePowerMetrics(getCurrentSegment().getSessionIndex(), dataType, timeMs, value, active);
        zoneEffort.onHeartrateSample(sensorIndex, dataType, timeMs, value, active);
        fitBuilder.addValue(sensorIndex, dataType, timeMs, value);
    }

    /**
     * An amount added over an interval, such as a distance or a number of crank revolutions.
     */
    public void addDelta(int sensorIndex, @NonNull CruxDataType dataType, long timeMs, long durationMs, long elapsedMs, double value) {
        if (!state.isLive()) {
            return;
        }
        // Interval values feed the averages and the current lap; the FIT builder interpolates them
        // onto its sample grid.
        addSample(dataType, durationMs, elapsedMs, value);
        zoneEffort.addSample(sensorIndex, dataType, timeMs, durationMs, elapsedMs, value);
        powerMetrics.updateWorkMetrics(getCurrentSegment().getSessionIndex(), dataType, timeMs, durationMs, elapsedMs, value);
        fitBuilder.addInterpolatedValue(sensorIndex, dataType, timeMs, value);
    }

    private void addInstant(@NonNull CruxDataType dataType, long timeMs, double value) {
        // Workout-wide and custom sets ignore paused values, but the current session still gets
        // them.
        if (isActive()) {
            averages.addInstant(dataType, timeMs, value);
            for (DataAvgMinMaxSet set : customSets) {
                set.addInstant(dataType, timeMs, value);
            }
        }
        getCurrentSegment().addValue(dataType, timeMs, value);
    }

    private void addSample(@NonNull CruxDataType dataType, long durationMs, long elapsedMs, double value) {
        if (isActive()) {
            averages.addSample(dataType, durationMs, elapsedMs, value);
            for (DataAvgMinMaxSet set : customSets) {
                set.addSample(dataType, durationMs, elapsedMs, value);
            }
        }
        // Interval values go to the current session through addLapValue, whether or not the
        // workout is active.
        getCurrentSegment().addLapValue(dataType, durationMs, elapsedMs, value);
    }

    @Override
    public void onZoneSample(int sensorId, @NonNull CruxDataType overZones, long timeMs, double percent) {
        // A zone percentage is stored like any other instant value, so it is dropped from the
        // averages while paused.
        addInstant(overZones, timeMs, percent);
    }

    @Override
    public void onZoneInterval(int sensorId, @NonNull CruxDataType dataType, long timeMs, long deltaMs, long intervalMs, double timeInZoneMs) {
        // Time spent in a zone is stored as an interval sample, weighted by the interval length.
        addSample(dataType, deltaMs, intervalMs, timeInZoneMs);
    }

    public void addSensor(long timeMs, @NonNull WorkoutSensorSource sensor) {
        fitBuilder.addStdFitSensor(timeMs, sensor);
    }

    public void onFitMesg(long timeMs, @NonNull ICruxFitMesg mesg) {
        fitBuilder.addMesg(timeMs, mesg);
    }

    public void addCustomAvgMinMaxSet(@NonNull DataAvgMinMaxSet set) {
        customSets.add(set);
    }

    public void removeCustomAvgMinMaxSet(@NonNull DataAvgMinMaxSet set) {
        customSets.remove(set);
    }

    public void setWorkoutTypeForWorkout(int workoutType) {
        // Only the workout-wide type changes; no FIT message is written, unlike
        // setWorkoutTypeForSession.
        averages.setOverride(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST, workoutType);
    }

    public void setWorkoutTypeForSession(int workoutType) {
        getCurrentSegment().getTimer().setOverride(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST, workoutType);
        // A sport message with the new type is written at the current time, not floored to a
        // second.
        fitBuilder.writeSportMesg(getTimeMs(), workoutType);
    }

    // ---------------------------------------------------------------------------------------------
    // Sessions and laps
    // ---------------------------------------------------------------------------------------------

    @NonNull
    public SessionTracker getCurrentSegment() {
        // Never fails on an empty list, because the constructor adds the first session and nothing
        // here removes one.
        return sessions.get(sessions.size() - 1);
    }

    @NonNull
    public SessionLap getCurrentLap() {
        return getCurrentSegment().getCurrentLap();
    }

    @NonNull
    public SafeList<SessionTracker> getSegments() {
        return new SafeList<>(sessions);
    }

    /**
     * Laps are added session by session in order, so index 0 is the first lap of the first
     * session.
     */
    @NonNull
    public SafeList<SessionLap> getAllLaps() {
        SafeList<SessionLap> laps = new SafeList<>();
        for (SessionTracker session : sessions) {
            session.addLapsTo(laps);
        }
        return laps;
    }

    @NonNull
    public DataAvgMinMaxSet getSessionAverages() {
        return averages;
    }

    public long getActiveTimeMs() {
        return getDurationActive();
    }

    @Nullable
    public LatLng getLatLng() {
        return valueTracker.getLocation();
    }

    @Nullable
    public MapPath getMapHelper() {
        return valueTracker.getMap();
    }

    /**
     * The track of the samples not yet written, from origin.
     */
    @Nullable
    public MapPath getMapPointAt(@Nullable LatLng origin) {
        return fitBuilder.buildTrackMap(origin);
    }

    // ---------------------------------------------------------------------------------------------
    // Workout
    // ---------------------------------------------------------------------------------------------

    @NonNull
    @Override
    public StdPeriod getWorkoutSegment() {
        return this;
    }

    /**
     * The number of recorded seconds.
     */
    @Override
    public int getSampleCount() {
        // Example: 90500 ms of total duration gives 90, because the division truncates.
        return (int) (getDurationTotalMs() / 1000);
    }

    @Override
    public int getLapCount() {
        int count = 0;
        for (SessionTracker session : sessions) {
            count += session.getLapCount();
        }
        return count;
    }

    /**
     * The number of sessions.
     */
    @Override
    public int getSessionCount() {
        return sessions.size();
    }

    @NonNull
    @Override
    public StdPeriod getLapPeriod(int lapIdx0) {
        // The full lap list is rebuilt on each call, and the index counts laps across all
        // sessions.
        return getAllLaps().get(lapIdx0);
    }

    @NonNull
    @Override
    public StdPeriod getSessionPeriod(int sessionIdx0) {
        return sessions.get(sessionIdx0);
    }

    @Override
    public boolean hasDataType(@NonNull CruxDataType dataType) {
        return averages.hasType(dataType);
    }

    /**
     * Reads the samples back from the FIT file written so far; true while every sample matches.
     */
    @Override
    public boolean hasSport(@NonNull DataSnapshot.Matcher2 matcher) {
        // Queued samples are written first so the decoder sees every sample so far; after the
        // first mismatch the matcher is no longer asked, though decoding goes on.
        flush();
        final AtomicBoolean match = new AtomicBoolean(true);
        new StdFitWorkoutDecoder(fitFile.getFile()) {
            @Override
            protected void onSampleReady(int sampleNum, @NonNull DataSnapshot snapshot) {
                if (match.get()) {
                    match.set(matcher.matches(sampleNum, snapshot));
                }
            }
        }.decode();
        return match.get();
    }

    @NonNull
    @Override
    public WorkoutId getStdWorkoutId() {
        return workoutId;
    }

    @NonNull
    @Override
    public TimeInstant getStartTime() {
        return TimeInstant.ofEpochMillis(startTimeMs);
    }

    @Override
    public int getWorkoutType() {
        return getCruxWorkoutType();
    }

    // ---------------------------------------------------------------------------------------------
    // SessionSource
    // ---------------------------------------------------------------------------------------------

    @Override
    public int getWorkoutIndex() {
        return config.getFtp();
    }

    @Override
    public boolean isCommitEnabled() {
        return commitEnabled;
    }

    @Override
    public boolean includeZeroCadence() {
        return config.includeZeroCadence();
    }

    @Override
    public boolean includeZeroPower() {
        return config.includeZeroPower();
    }

    // ---------------------------------------------------------------------------------------------
    // StdPeriod
    // ---------------------------------------------------------------------------------------------

    @Override
    public int getFtp() {
        return config.getFtp();
    }

    @Override
    public long getDurationActive() {
        // Sums the active time of each session, so the time between sessions counts only if the
        // sessions include it.
        long activeMs = 0;
        for (SessionTracker session : sessions) {
            activeMs += session.getDurationActive();
        }
        return activeMs;
    }

    @Override
    public long getDurationTotalMs() {
        // Example: start 12345000, clock 12400500, no end yet gives 55500 ms; after the end, the
        // end time replaces the clock.
        return ((endTimeMs >= 0) ? endTimeMs : getTimeMs()) - startTimeMs;
    }

    @Override
    public long getDurationPaused() {
        // Example: 55500 ms total with 50000 ms active gives 5500 ms paused, which includes any
        // time not counted by the sessions.
        return getDurationTotalMs() - getDurationActive();
    }

    @NonNull
    @Override
    public WorkoutId getWorkoutId() {
        return workoutId;
    }

    @Override
    public int getCruxWorkoutType() {
        // The LAST override set in the constructor, rounded; 0 when no type is stored.
        return (int) Math.round(averages.getValue(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST, 0.0));
    }

    @Override
    public int getSessionIndex() {
        // A workout is not inside a session, lap or length, so the three index getters return -1.
        return -1;
    }

    @Override
    public int getLapIndex() {
        return -1;
    }

    @Override
    public int getLengthIndex() {
        return -1;
    }

    @NonNull
    @Override
    public CruxPeriodType getPeriodType() {
        return CruxPeriodType.WORKOUT;
    }

    @Override
    public long getStartTimeMs() {
        return startTimeMs;
    }

    @NonNull
    @Override
    public String getName() {
        return (name != null) ? name : "";
    }

    @NonNull
    @Override
    public CruxAutoLapCfg getAutoLapCfg() {
        return config.getAutoLapCfg();
    }

    @Nullable
    @Override
    public Double getValue(@NonNull CruxDataType dataType, @NonNull CruxAvgType avgType) {
        // Duration, index and time types are computed here from the sessions and the clock; every
        // other type comes from averages.
        switch (dataType) {
            case DURATION_ACTIVE:
                return (double) getDurationActive();
            case DURATION_PAUSED:
                return (double) getDurationPaused();
            case DURATION_TOTAL:
                return (double) getDurationTotalMs();
            case SESSION_INDEX:
                // Counts sessions, so a workout with two sessions reports 2.
                return (double) sessions.size();
            case LAP_INDEX:
                return (double) getLapCount();
            case LENGTH_INDEX:
                return 0.0;
            case TIME:
                // The first TIME is the start; the last is the start plus the total duration;
                // other average types of TIME give null.
                if (avgType.isFirst()) return (double) startTimeMs;
                if (avgType.isLast()) return (double) (startTimeMs + getDurationTotalMs());
                return null;
            default:
                return averages.getValue(dataType, avgType);
        }
    }

    @Nullable
    @Override
    public Double getValue(@NonNull CruxDataType dataType) {
        return getValue(dataType, CruxAvgType.LAST);
    }

    @Override
    public double getValue(@NonNull CruxDataType dataType, double defaultValue) {
        return getValue(dataType, CruxAvgType.LAST, defaultValue);
    }

    @Override
    public double getValue(@NonNull CruxDataType dataType, @NonNull CruxAvgType avgType, double defaultValue) {
        Double value = getValue(dataType, avgType);
        return (value != null) ? value : defaultValue;
    }

    // ---------------------------------------------------------------------------------------------
    // StdValueFactory
    // ---------------------------------------------------------------------------------------------

    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        final CruxDataType dataType = defn.getCruxDataType();
        final CruxAvgType avgType = defn.getCruxAvgType();
        final CruxPeriodDefn periodDefn = defn.getStdPeriodDefn();

        // Only workout-level definitions with an average type are served; anything else is
        // reported and gets a nonsense result.
        if ((avgType == null) || (periodDefn == null) || (periodDefn.getStdPeriodType() != CruxPeriodType.WORKOUT)) {
            Log2.reportAssertion(defn);
            return DataResults.createNonsense(defn);
        }

        switch (dataType) {
            case DURATION_ACTIVE:
            case DURATION_PAUSED:
            case DURATION_TOTAL:
            case SESSION_INDEX:
            case LAP_INDEX:
            case TIME:
                final Double value = getValue(dataType, avgType);
                // A computed value is marked fresh at the current time; a null value is marked not
                // sourced.
                return (value != null) ? DataResults.createFresh(defn, getTimeMs(), value) : DataResults.createNotSourced(defn);
            default:
                return averages.create(defn);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "StdSessionWorkout [" + workoutId + " " + state + "]";
    }
}
