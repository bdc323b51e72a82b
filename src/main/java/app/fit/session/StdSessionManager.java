/*
 * Runs live workouts as a state machine. Public calls and broadcast actions become SessionEvents,
 * and dispatchEvent hands each one to the current SessionState. That state's handleEvent drives
 * the StdSessionWorkout and installs the next state through setState. Sensor samples and FIT
 * messages arrive through periodListener; they always feed a running total period and also feed
 * the workout when one exists, while create() answers data queries by routing each CruxDefn to the
 * matching period. The stateHolder monitor guards the current state and the last battery reading,
 * which the tick, startup and dispatch paths share. A saved workout number lets checkStartRecovery
 * rebuild an unfinished workout from its FIT file on the next startup, and SessionNotifier
 * broadcasts the changes.
 */
package app.fit.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.analytics.events.StdAnalyticsManager;
import app.analytics.events.StdSessionManagerRecoveryEvent;
import app.ant.queue.PartialWakeLock;
import app.cloud.CloudId;
import app.config2.FileManager;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import app.config2.StdDeviceIdManager;
import app.device.EventBase;
import app.env.Poller;
import app.fit.session.DataAvgMinMaxSet.Provider;
import app.fit.session.StdFitUtils.FitMessageSource;
import app.fit.session.DataResults.StdValueFactory;
import app.json.FileUtils;
import app.log.CsvWriter;
import app.log.Log2;
import app.log.LogFormat;
import app.log.PrefixLogger;
import app.receiver.ReceiverController;
import app.receiver.SimpleReceiver;
import app.sensor.processor.DeviceInfoProcessor;
import app.sensor.processor.ManualZeroProcessor;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.BatteryHelper;
import app.util.SharedPrefs;
import app.util2.SafeList;
import app.util2.TypeConverter;
import broadcast.BroadcastSender;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.crux.fit.CruxFitWorkoutImporterEditJobs;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDataTypeProviderPeriod;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxPeriodDefn;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.crux.track.CruxWorkoutState;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.map.MapPath;
import hardware.connector.DeviceStatus.ConnectionState;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * StdSessionManager is central controller of live workouts. It supports pause, resume, stop for
 * these workouts.
 */
@SuppressWarnings("WeakerAccess")
public class StdSessionManager extends StdManager implements StdValueFactory {

    /**
     * setState replaces this logger's prefix with the new state's name, so each later message
     * carries the state it was written in.
     */
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("StdSessionManager");

    /**
     * Minimum number of onTick calls an ActiveState must have seen before an auto pause takes
     * effect. Each setState installs a fresh state object, so the count restarts at zero on every
     * start or resume.
     */
    private static final int MAX_POLL_COUNT = 5;

    @NonNull
    private static final String TAG = "StdSessionManager";

    /**
     * Read only when START builds a workout. When false, the new workout gets a null delta folder
     * instead of the FIT deltas folder. A workout that is already running is not affected.
     */
    private static boolean fitDeltaGeneration = true;

    /**
     * Decides whether START_RECOVERY rebuilds the workout in the foreground through
     * RecoveringState or decodes it in the background. onStop also reads it to choose a partial or
     * a full stop.
     */
    private static boolean foregroundRecoveryEnabled = false;

    /**
     * Threshold in percent, checked by isBatteryOkForRecovery. The starting value of -1, like any
     * value of 0 or less, lets any battery level pass.
     */
    private static float lowBatteryPercent = -1;

    /**
     * The flag is static, so it applies to every workout started after the call.
     */
    public static void setFitDeltaGeneration(boolean enable) {
        LOG.i("enableFitDeltaGeneration", enable);
        fitDeltaGeneration = enable;
    }

    public static void setForegroundRecoveryEnabled(boolean enableFlag) {
        LOG.v("enableForegroundRecovery", enableFlag);
        foregroundRecoveryEnabled = enableFlag;
    }

    @SuppressLint("StaticFieldLeak")
    private static StdSessionManager instance;

    /**
     * Fetches the instance that StdApp registered and caches it on first use. The method is
     * synchronized, so the null check and the store happen under one lock.
     */
    @NonNull
    public static synchronized StdSessionManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(StdSessionManager.class);
        }
        return instance;
    }

    /**
     * Each event carries its own numeric code, used by fromCode and getCode. The declaration order
     * differs from the code order (LAP is declared first but has code 6), so ordinal() cannot
     * stand in for the code.
     */
    public enum SessionEvent {
        LAP(6),
        PAUSE_AUTO(2),
        PAUSE_USER(3),
        RESUME_AUTO(4),
        RESUME_USER(5),
        START(0),
        STOP(1),
        START_RECOVERY(7),
        CANCEL_RECOVERY(8),
        SESSION(9);

        /**
         * The values() array is cached once, so looping over it does not clone the array each
         * time.
         */
        @NonNull
        public static final SessionEvent[] VALUES = SessionEvent.values();

        private final int code;

        /* package */ SessionEvent(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean isStop() {
            return this == STOP;
        }

        /**
         * Maps each code back to its event. The static block below fills it during class
         * initialization, after VALUES is ready.
         */
        @NonNull
        private static SparseArray<SessionEvent> CODES = new SparseArray<>();

        static {
            // Each code must be unique. If, say, LAP were given code 0 like START, the first use
            // of SessionEvent would throw AssertionError here.
            for (SessionEvent event : VALUES) {
                if (CODES.indexOfKey(event.code) >= 0) {
                    throw new AssertionError("Non unique code " + event.code);
                }
                CODES.put(event.code, event);
            }
        }

        /**
         * Returns null for a code no event uses, such as 10.
         */
        @Nullable public static SessionEvent fromCode(int code) {
            return CODES.get(code);
        }
    }

    /**
     * Converts the numeric session state to text with CruxWorkoutState for the debug dump.
     */
    @Override
    protected void appendDebugInfo(@NonNull StringBuilder sb) {
        sb.append("\n= StdSessionManager =\n");
        sb.append("CruxWorkoutState: ");
        sb.append(CruxWorkoutState.toString(getSessionState()));
        sb.append("\n");
    }

    //======================================================================================
    // Instantiation
    //======================================================================================

    @NonNull
    private final SharedPrefs prefs;

    @NonNull
    private final PartialWakeLock wakeLock;

    /**
     * The constructor body runs after every field initializer, so autoSaveTimerPoller already
     * exists when the StateHolder's initial ReadyState stops it. That is why the stateHolder can
     * be assigned last here.
     */
    public StdSessionManager(@NonNull Context appContext) {
        super(appContext);
        this.prefs = new SharedPrefs(appContext, TAG);
        this.wakeLock = new PartialWakeLock(TAG);
        this.stateHolder = new StateHolder();
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onStartup() {
        LOG.i("onAllStarted");
        super.onStartup();

        // The battery is read under the lock before the recovery check. isBatteryOkForRecovery
        // then sees a real reading instead of -1, which would pass unconditionally.
        synchronized (stateHolder) {
            stateHolder.batteryPercent = BatteryHelper.getBatteryPercent(getAppContext());
            // Passing true makes a low-battery notice be posted one second later instead of sent
            // at once.
            checkStartRecovery(true);
        }

        // Starts routing sensor data into the total period and the workout. onStop removes the
        // same listener.
        StdSensorManager.getInstance().addDataListener(periodListener);
    }

    /**
     * Called once per tick. Each call advances the state's tick counter and, while a workout
     * exists, pushes its location every tick, its live state every 10th tick and re-adds connected
     * sensors every 600th tick. The battery is checked every 60th tick, or on any tick while the
     * reading is unknown.
     */
    @Override
    public void onTimeTick(long ticks) {
        super.onTimeTick(ticks);
        synchronized (stateHolder) {
            // This counter is what lets ActiveState apply a deferred auto pause.
            stateHolder.state.onTick();
            StdSessionWorkout wo = getWorkout();
            if (wo != null) {
                long nowMs = TimeInstant.currentMillis();
                wo.release(nowMs);

                WorkoutLiveStateManager lsm = WorkoutLiveStateManager.getInstance();

                LatLng location = wo.getLatLng();
                // A null location is skipped, so the last reported live location stays in place.
                if (location != null) {
                    lsm.setLiveLocation(wo.getStdWorkoutId(), location);
                }

                // Tick 0 also matches. For example, ticks 0, 10 and 20 each report LIVE_ACTIVE or
                // LIVE_PAUSED according to the workout's own isActive.
                if (ticks % 10 == 0) {
                    WorkoutLiveStateManager.LiveState liveState;
                    if (wo.isActive()) {
                        liveState = WorkoutLiveStateManager.LiveState.LIVE_ACTIVE;
                    } else {
                        liveState = WorkoutLiveStateManager.LiveState.LIVE_PAUSED;
                    }
                    lsm.setLiveState(wo.getStdWorkoutId(), liveState, WorkoutLiveStateManager.WorkoutSource.LOCAL);
                }

                // Every 600th tick, every sensor that is connected at that moment is added again
                // with the current time.
                if (ticks % 600 == 0) {
                    addSensors(nowMs, wo);
                }
            }

            // The reading is unknown (-1) at construction and again right after START resets it,
            // so the next tick reads the battery regardless of the tick count.
            if (stateHolder.batteryPercent < 0 || ticks % 60 == 0) {
                float localBatteryPercent = BatteryHelper.getBatteryPercent(getAppContext());
                // Only a positive reading that differs from the stored one counts. For example,
                // stored 55 and read 54 records a sample, read 55 does nothing, and read 0 is
                // ignored so 55 stays.
                boolean batteryUpdated = localBatteryPercent > 0 &&
                        (stateHolder.batteryPercent == -1 || stateHolder.batteryPercent != localBatteryPercent);

                if (batteryUpdated) {
                    LOG.i("onPoll localBatteryPercent=" + localBatteryPercent);
                    // The battery level is recorded as a BATTERY_LOCAL point with sensor id 0, so
                    // it reaches the total period and any live workout like any other sample.
                    onTypeSample(0, CruxDataType.BATTERY_LOCAL, TimeInstant.currentMillis(), localBatteryPercent);
                    stateHolder.batteryPercent = localBatteryPercent;
                    // A blocked recovery keeps its saved workout number, so a changed battery
                    // level can start it here. The call returns at once while a workout exists.
                    checkStartRecovery(false);
                }
            }
        }
    }

    /**
     * Attaches the five broadcast receivers. onStop detaches each of them.
     */
    @Override
    @androidx.annotation.CallSuper
    protected void onStart3() {
        LOG.i("onStart");
        Context context = getAppContext();
        sensorListener.attach(context);
        manualZeroListener.attach(context);
        deviceInfoListener.attach(context);
        workoutTypeListener.attach(context);
        actionReceiver.attach(context);
    }

    /**
     * Tears down in this order: the sensor listener is removed, the receivers are detached, and
     * then any running workout is stopped.
     */
    @Override
    @androidx.annotation.CallSuper
    protected void onStop() {
        LOG.i("onStop");
        StdSensorManager.getInstance().removeDataListener(periodListener);
        sensorListener.detach();
        manualZeroListener.detach();
        deviceInfoListener.detach();
        workoutTypeListener.detach();
        actionReceiver.detach();
        // With foreground recovery enabled the workout is left open so it can be recovered
        if (foregroundRecoveryEnabled) {
            stopWorkout(false);
        } else {
            // A full stop makes ReadyState drop WORKOUT_ID_KEY, broadcasts STOP and marks the app
            // not live. The partial stop above keeps the key, so checkStartRecovery finds it on
            // the next startup.
            stopWorkout(true);
        }
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return "StdSessionManager";
    }

    //======================================================================================
    // External API
    //======================================================================================

    @Nullable
    public Boolean isWorkoutActive() {
        // Three-valued: null when there is no workout, otherwise the workout's own isActive flag
        // rather than the session state's.
        StdSessionWorkout wo = getWorkout();
        return wo != null ? wo.isActive() : null;
    }

    /**
     * Ready reports 5 while any imminent source is registered and 1 otherwise. Active reports 2,
     * PausedUser 3, PausedAuto 4 and Recovering 6.
     */
    public int getSessionState() {
        synchronized (stateHolder) {
            return stateHolder.state.getStateId();
        }
    }

    @androidx.annotation.AnyThread
    @Nullable
    public StdSessionWorkout getWorkout() {
        // Only Active, PausedUser and PausedAuto hold a workout. Ready and Recovering return null,
        // so callers see no workout while a recovery decode is running.
        synchronized (stateHolder) {
            return stateHolder.state.getWorkoutOrNull();
        }
    }

    @Nullable
    public LatLng getLatLng() {
        StdSessionWorkout wo = getWorkout();
        return wo == null ? null : wo.getLatLng();
    }

    /**
     * Returns -1 in every state except Recovering, which returns the last percent reported by its
     * decode task.
     */
    public int getRecoveryProgress() {
        synchronized (stateHolder) {
            return stateHolder.state.getProgress();
        }
    }

    /**
     * Holds the sources that have announced an upcoming workout. Copy-on-write lets hasImminent
     * read it without taking the state lock. START clears it.
     */
    @NonNull
    private final CopyOnWriteArraySet<Object> imminentSources = new CopyOnWriteArraySet<>();

    /**
     * The emptiness is sampled before adding, so a broadcast goes out only on the change from none
     * to some. Registering a second source, or the same source again, sends nothing.
     */
    public void registerImminent(@NonNull String source) {
        LOG.i("registerImminent", source);
        boolean hasImminent = hasImminent();
        imminentSources.add(source);
        if (!hasImminent) {
            SessionNotifier.sendImminent(getAppContext(), true);
        }
    }

    /**
     * Broadcasts only when emptiness changes. For example, removing a from {a, b} sends nothing,
     * removing a from {a} sends false, and removing an unknown source sends nothing.
     */
    public void deregisterImminent(@NonNull String source) {
        LOG.i("deregisterImminent", source);
        boolean hasImminent = hasImminent();
        imminentSources.remove(source);
        boolean stillHasImminent = hasImminent();
        if (hasImminent != stillHasImminent) {
            SessionNotifier.sendImminent(getAppContext(), stillHasImminent);
        }
    }

    /**
     * ReadyState.getStateId reads this, so registering a source changes the reported state from 1
     * to 5 without any setState call or state-changed broadcast.
     */
    public boolean hasImminent() {
        return imminentSources.size() > 0;
    }

    @Nullable
    public MapPath getMapAt(@Nullable LatLng latLng) {
        StdSessionWorkout wo = getWorkout();
        // Returns null when there is no workout. Otherwise the workout resolves the map point for
        // the given location.
        return wo == null ? null : wo.getMapPointAt(latLng);
    }

    @Nullable
    public MapPath getMap() {
        StdSessionWorkout wo = getWorkout();
        return wo == null ? null : wo.getMapHelper();
    }

    @Nullable
    public DataResults getSummaryFor(@NonNull CruxDefn cruxDefn) {
        // The summary comes straight from the workout's own create(), bypassing the period routing
        // in this class's create().
        StdSessionWorkout wo = getWorkout();
        return wo == null ? null : wo.create(cruxDefn);
    }

    public boolean hasWorkout() {
        return getWorkout() != null;
    }

    public boolean isActive() {
        synchronized (stateHolder) {
            return stateHolder.state.isActive();
        }
    }

    public boolean isRecovering() {
        synchronized (stateHolder) {
            return stateHolder.state.isRecovering();
        }
    }

    public boolean isPaused() {
        synchronized (stateHolder) {
            return stateHolder.state.isPaused();
        }
    }

    @Nullable
    public WorkoutId startWorkout() {
        // The start time 0 tells ReadyState to use the current time. The result is null unless the
        // state is Ready and the battery and FIT folders allow the start.
        LOG.i("startWorkout");
        return (WorkoutId) dispatchEvent(SessionEvent.START, 0L);
    }

    @Nullable
    public WorkoutId startWorkoutAt(long startMs) {
        LOG.i("startWorkout", startMs);
        // A startMs of 0 is replaced by the current time, so 0 cannot be used as a real start
        // instant.
        return (WorkoutId) dispatchEvent(SessionEvent.START, startMs);
    }

    public void stopWorkoutFull() {
        stopWorkout(true);
    }

    public void stopWorkout(boolean stopAllToo) {
        LOG.i("stopWorkout full=" + stopAllToo);
        // The flag is boxed into args[0] and cast back by the handling state. Ready logs STOP as
        // unexpected, and Recovering ignores it.
        dispatchEvent(SessionEvent.STOP, stopAllToo);
    }

    /**
     * Stops the current workout and deletes it.
     */
    public void stopWorkoutAndDiscard() {
        // The workout is captured before stopping, because the full stop moves to Ready and
        // getWorkout would then return null.
        StdSessionWorkout workout = getWorkout();
        if (workout == null) {
            LOG.e("stopWorkoutAndDiscard no workout");
        } else {
            stopWorkoutFull();
            String appToken = StdDeviceIdManager.getInstance().getAppToken();
            int  workoutId = workout.getStdWorkoutId().getWorkoutNum();
            LOG.i("stopWorkoutAndDiscard", appToken, workoutId);
            // Deletion runs after the full stop, so the ended workout's period records and FIT
            // files are the ones removed.
            deleteWorkout(appToken, workoutId);
        }
    }

    public void cancelRecovery() {
        LOG.i("cancelRecovery");
        // Only RecoveringState acts on this event. Every other state logs it.
        dispatchEvent(SessionEvent.CANCEL_RECOVERY);
    }

    public void setSession(int workoutTypeV5) {
        LOG.i("session", CruxWorkoutType.toString(workoutTypeV5));
        // The session tag is passed as null in args[0] and the type in args[1]. Only ActiveState
        // handles SESSION.
        dispatchEvent(SessionEvent.SESSION, null, workoutTypeV5);
    }

    public void lap() {
        lapWithTag(null);
    }

    public void lapWithTag(@Nullable String lapTag) {
        LOG.i("lap", lapTag);
        // A null tag becomes "". sendSessionEvent drops empty tags, so such a lap is broadcast
        // without an intentTag extra.
        if (lapTag == null) lapTag = "";
        dispatchEvent(SessionEvent.LAP, lapTag);
    }

    public void pauseWorkout() {
        LOG.i("pauseWorkout");
        // Only ActiveState handles PAUSE_USER. It pauses immediately, with no tick threshold.
        dispatchEvent(SessionEvent.PAUSE_USER);
    }

    public void resumeWorkout() {
        LOG.i("resumeWorkout");
        dispatchEvent(SessionEvent.RESUME_USER);
    }

    public void autoPauseWorkout() {
        LOG.i("autoPauseWorkout");
        // ActiveState applies this only after MAX_POLL_COUNT ticks, and ReadyState ignores it
        // silently.
        dispatchEvent(SessionEvent.PAUSE_AUTO);
    }

    public void autoResumeWorkout() {
        LOG.i("autoResumeWorkout");
        // Resumes only from PausedAuto. PausedUser refuses it with a broadcast, and ActiveState
        // uses it to cancel a deferred auto pause.
        dispatchEvent(SessionEvent.RESUME_AUTO);
    }

    /**
     * Sets the low battery percent, under which workouts are neither started nor recovered
     *
     * @param lowBatteryPercent if &le; 0, then any battery level is considered to be OK
     */
    public static void setLowBatteryPercent(float lowBatteryPercent) {
        // The value is static and is read at each later check, including the next START.
        LOG.v("setLowBatteryPercent", lowBatteryPercent);
        StdSessionManager.lowBatteryPercent = lowBatteryPercent;
    }

    //======================================================================================
    // Delete Workout
    //======================================================================================

    /**
     * @param appToken which app
     * @param workoutNum the id of the workout
     * @return the number of StdPeriodDao records that were marked deleted
     */
    public int deleteWorkout(@NonNull String appToken, int workoutNum) {
        // Marks every matching period record deleted, then deletes the workout's FIT files. The
        // count is read when the method returns, so it includes only the records onLoad has
        // handled by then.
        LOG.i("deleteWorkout", appToken, workoutNum);

        // A one-element array lets the anonymous callback increment a counter even though captured
        // locals must be effectively final.
        final int[] deletedCount = new int[1];
        StdPeriodDao.observeWorkoutsOf(appToken, workoutNum, new StdPeriodDao.ItemCallback() {
            @Override
            public void onLoad(@NonNull List<StdPeriodDao> stdPeriodDaos) {
                if (stdPeriodDaos.isEmpty()) {
                    LOG.e("deleteWorkout StdPeriodDao not found", appToken, workoutNum);
                }

                for (StdPeriodDao stdPeriodDao : stdPeriodDaos) {
                    // Records already marked deleted are skipped and not counted, so a second call
                    // never counts the same record twice.
                    if (!stdPeriodDao.isDeleted()) {
                        stdPeriodDao.markDeleted(true, getLogTag());
                        LOG.i("deleteWorkout deleting", stdPeriodDao);
                        deletedCount[0]++;
                    } else {
                        LOG.i("deleteWorkout already deleted", stdPeriodDao);
                    }
                }
            }
        });

        // FIT files are handled apart from the records. A missing folder or a failed delete is
        // only logged, and record deletion is not undone.
        File fitFolder = FileManager.getInstance().getFitDir();
        if (fitFolder != null) {
            List<FitFile> fitFiles = FitFile.query(fitFolder, appToken, workoutNum);
            if (!fitFiles.isEmpty()) {
                for (FitFile fitFile : fitFiles) {
                    boolean deleted = fitFile.getFile().delete();
                    LOG.iOrE(deleted, "deleteWorkout deleting", fitFile, LogFormat.okOrFailed(deleted));
                }
            } else {
                LOG.v("deleteWorkout StdFitFile not found", appToken, workoutNum);
            }
        } else {
            LOG.e("deleteWorkout getFitFolder FAILED");
        }

        return deletedCount[0];
    }

    //======================================================================================
    // Internals
    //======================================================================================

    @NonNull private final StdSensor.StdSensorReceiver sensorListener = new StdSensor.StdSensorReceiver() {
        // Only a transition to connected adds the sensor. Disconnections are ignored, so the
        // sensor stays in the workout.
        @Override
        protected void onConnectionStateChanged(int sensorId, @NonNull ConnectionState connectionState) {
            LOG.i("<< StdSensor onConnectionStateChanged", sensorId, connectionState);
            if (connectionState.isConnected()) {
                addSensor(sensorId);
            }
        }
    };

    /**
     * When a manual zero completes, the sensor is added to the live workout again.
     */
    @NonNull private final ManualZeroProcessor.ManualZeroReceiver manualZeroListener = new ManualZeroProcessor.ManualZeroReceiver() {
        @Override
        protected void onComplete(int sensorId, int channel, int zeroOffset, int quality) {
            LOG.i("<< StdManualZeroProcessor onManualZeroComplete", sensorId, channel, zeroOffset, quality);
            addSensor(sensorId);
        }
    };

    /**
     * When a sensor's device info changes, the sensor is added to the live workout again.
     */
    @NonNull private final DeviceInfoProcessor.DeviceInfoReceiver deviceInfoListener = new DeviceInfoProcessor.DeviceInfoReceiver() {
        @Override
        protected void onChanged(int sensorId) {
            LOG.i("<< StdDeviceInfoProcessor onDeviceInfoChanged", sensorId);
            addSensor(sensorId);
        }
    };

    /**
     * Shared by the three receivers above. It does nothing but log when there is no workout or the
     * id matches no known sensor.
     */
    private void addSensor(int sensorId) {
        StdSessionWorkout wo = getWorkout();
        if (wo == null) {
            LOG.v("addStdFitSensor no workout");
        } else {
            StdSensor sensor = StdSensorManager.getInstance().getSensorById(sensorId);
            if (sensor == null) {
                LOG.e("addStdFitSensor StdSensor not found", sensorId);
            } else {
                LOG.i("addStdFitSensor", sensor);
                wo.addSensor(TimeInstant.currentMillis(), sensor);
            }
        }
    }

    /**
     * Adds each sensor that is connected at call time, stamped with timeMs. START calls it with
     * the workout's start time, and onTimeTick calls it every 600th tick.
     */
    private static void addSensors(long timeMs, @NonNull StdSessionWorkout wo) {
        StdSensorManager sensorManager = StdSensorManager.getInstance();

        for (StdSensor sensor : sensorManager.getSensors()) {
            if (sensor.isConnectedState()) {
                wo.addSensor(timeMs, sensor);
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    private void checkStartRecovery(boolean fromOnResume) {
        // A live workout always wins over a pending recovery.
        if (getWorkout() != null) return; //  a workout is currently live so don't offer to recover

        int workoutId = prefs.getInt(WORKOUT_ID_KEY, -1);
        // A missing key reads as -1, and any number of 0 or less counts as no pending recovery.
        if (workoutId <= 0) return;

        // When the battery is too low the key is kept, so a later battery change seen in
        // onTimeTick can retry the recovery.
        if (!isBatteryOkForRecovery(fromOnResume)) {
            LOG.e("checkStartWorkoutRecovery battery too low");
            StdAnalyticsManager.trackEvent(new StdSessionManagerRecoveryEvent("battery_too_low"));
            return;
        }

        LOG.w("checkStartWorkoutRecovery recovery needed for workout", workoutId);
        // commit writes synchronously, so the key is gone from storage before recovery starts. A
        // later startup will not retry the same workout, even if this recovery fails.
        prefs.getPreferences().edit().remove(WORKOUT_ID_KEY).commit();

        // Only ReadyState handles START_RECOVERY. That is the state at startup, since getWorkout
        // was null above.
        dispatchEvent(SessionEvent.START_RECOVERY, workoutId);
    }

    /**
     * Preference key holding the live workout's number. The constructors of ActiveState and both
     * paused states write it, while ReadyState(true) and checkStartRecovery remove it.
     */
    private final static String WORKOUT_ID_KEY = "workoutId";

    /**
     * The swap happens under the lock. Logging, the broadcast and the time and wake-lock updates
     * run outside it. The new state's constructor has already run by now, so its poller and
     * preference changes come before the broadcast.
     */
    private void setState(@NonNull SessionState newState, int eventType) {
        SessionState prevState;
        synchronized (stateHolder) {
            prevState = stateHolder.state;
            stateHolder.state = newState;
        }

        LOG.setPrefix(newState.toString());
        LOG.i("setState from", prevState, "to", newState);

        // The eventType is whatever the caller passes. For example, START passes 0, a user pause
        // 1, an auto pause 2 and a stop 5.
        SessionNotifier.sendWorkoutStateChanged(getAppContext(), prevState.getStateId(), newState.getStateId(), eventType);

        boolean isActiveOrPaused = newState.isActiveOrPaused();

        // Entering Active or either Paused state locks TimeInstant and holds the wake lock.
        // Entering Ready or Recovering releases both.
        TimeInstant.setLocked(isActiveOrPaused);
        wakeLock.setHeld(getAppContext(), isActiveOrPaused);
    }

    /**
     * The current session state and the last known battery percent, guarded by this holder.
     */
    private class StateHolder {
        /**
         * The initial Ready uses false so that constructing the manager does not clear a saved
         * workout number that checkStartRecovery still needs.
         */
        @NonNull
        SessionState state = new ReadyState(false);

        /**
         * -1 means unknown. START resets it to -1, which makes the next tick read the battery
         * again.
         */
        float batteryPercent = -1;
    }

    @NonNull
    private final StateHolder stateHolder;
    /**
     * Timed samples go to onWorkoutSample, point values to onTypeSample and FIT events to
     * addMesgFromWrapper.
     */
    @NonNull private final StdSensorManager.SensorDataListener periodListener = new StdSensorManager.SensorDataListener() {
        @Override
        public void onDataSample(int sensorId,
                                 @NonNull CruxDataType cruxDataType,
                                 long timestampNanos,
                                 long durationDeltaNanos,
                                 long elapsedNanos,
                                 double value) {
            onWorkoutSample(sensorId, cruxDataType, timestampNanos, durationDeltaNanos, elapsedNanos, value);
        }

        @Override
        public void onDataPoint(int sensorId,
                                @NonNull CruxDataType cruxDataType,
                                long timestampNanos,
                                double value) {
            onTypeSample(sensorId, cruxDataType, timestampNanos, value);
        }

        @Override
        public void onEvent(@NonNull FitMessageSource fitMessageSource) {
            addMesgFromWrapper(fitMessageSource);
        }
    };

    /**
     * Statistics collected regardless of whether a workout exists, counting zero cadence and zero
     * power. Elapsed time comes from uptime. TOTAL period defns are answered from here.
     */
    @NonNull
    private final DataAvgMinMaxSet totalPeriod = new DataAvgMinMaxSet(new Provider() {
        @Override public boolean includeZeroCadence() {
            return true;
        }

        @Override public boolean includeZeroPower() {
            return true;
        }
    }, "total") {
        @Override
        protected long elapsedMs() {
            return TimePeriod.upTimeMs();
        }
    };

    /**
     * Answers WORKOUT_STATE and WORKOUT_TYPE directly. Everything else goes through
     * getPeriodProvider: with no provider the result is createNoWorkout, and a provider that
     * returns null gives createNotSourced. For example, a LAP defn while Ready has no workout, so
     * getPeriodProvider returns null and the result is no-workout.
     */
    @Override
    @NonNull
    public DataResults create(@NonNull CruxDefn defn) {
        final CruxDataType dataType = defn.getCruxDataType();
        final DataResults value;

        switch (dataType) {
            case WORKOUT_STATE:
                value = DataResults.createFresh(defn, TimeInstant.currentMillis(), getSessionState());
                break;
            case WORKOUT_TYPE:
                // The type is read live from configuration, not from the workout.
                int workoutType = StdCfgManager.getInstance().getWorkoutType(null, null);
                value = DataResults.createFresh(defn, TimeInstant.currentMillis(), workoutType);
                break;

            default:
                StdValueFactory periodSource = getPeriodProvider(defn);
                if (periodSource != null) {
                    DataResults stdValue = periodSource.create(defn);
                    value = stdValue != null ? stdValue : DataResults.createNotSourced(defn);
                } else {
                    value = DataResults.createNoWorkout(defn);
                }
                break;
        }

        return value;
    }

    /**
     * The state is read under the lock, but handleEvent runs outside it, so handlers can call
     * setState, which takes the lock again. Only a successful START returns a non-null value (its
     * WorkoutId).
     */
    @Nullable
    private Object dispatchEvent(@NonNull SessionEvent event, @NonNull Object... args) {
        SessionState state;
        synchronized (stateHolder) {
            state = stateHolder.state;
        }
        return state.handleEvent(event, args);
    }

    /**
     * A negative code counts back from the end. With size 5, -1 gives 4 and -2 gives 3, while 0 to
     * 4 are used as given.
     */
    private static int resolveIndex(int indexCode, int size) {
        return indexCode >= 0 ? indexCode : size + indexCode;
    }

    /**
     * @return null if periods is empty or defn is not supported
     */
    @Nullable
    private static StdValueFactory findMinPeriod(@NonNull CruxDefn defn, @NonNull SafeList<StdValueFactory> periods) {
        // Periods whose result is null, or whose asFresh(true) is null, are skipped. Only a
        // strictly smaller value replaces the current pick, so ties keep the earliest period. For
        // example, values 3, 1, 1 pick the second period.
        Double minValue = null;
        StdValueFactory minPeriod = null;
        for (StdValueFactory same : periods) {
            DataResults stdValue = same.create(defn);
            if (stdValue != null) {
                DataResults.TimedValue timedValue = stdValue.asFresh(true);
                if (timedValue != null) {
                    if (minValue == null || timedValue.getValue() < minValue) {
                        minValue = stdValue.getValue();
                        minPeriod = same;
                    }
                }
            }
        }

        return minPeriod;
    }

    /**
     * @param defn which defn
     * @param periods its SESSION or LAP periods
     * @return the max period based on the results of defn
     */
    @Nullable
    private static StdValueFactory findMaxPeriod(@NonNull CruxDefn defn, @NonNull SafeList<StdValueFactory> periods) {
        // Same scan as findMinPeriod, with the comparison reversed. For example, values 2, 5, 5
        // pick the second period, and null comes back when nothing yields a fresh value.
        Double maxValue = null;
        StdValueFactory maxPeriod = null;
        for (StdValueFactory same : periods) {
            DataResults stdValue = same.create(defn);
            if (stdValue != null) {
                DataResults.TimedValue timedValue = stdValue.asFresh(true);
                if (timedValue != null) {
                    if (maxValue == null || timedValue.getValue() > maxValue) {
                        maxValue = stdValue.getValue();
                        maxPeriod = same;
                    }
                }
            }
        }

        return maxPeriod;
    }

    /**
     * @param defn need this to determine which workout period to get from workout
     * @return null if none is found, as for an instant defn, which has no period
     */
    @Nullable
    private StdValueFactory getPeriodProvider(@NonNull CruxDefn defn) {
        // A defn without a period defn has no provider. WORKOUT returns the workout, which may be
        // null. TOTAL returns totalPeriod even when no workout exists.
        CruxPeriodDefn periodDefn = defn.getStdPeriodDefn();
        if (periodDefn == null) return null;
        CruxPeriodType periodType = periodDefn.getStdPeriodType();
        StdSessionWorkout wo = getWorkout();

        switch (periodType) {
            case WORKOUT:
                return wo;
            case TOTAL:
                return totalPeriod;
            case SESSION:
            case LAP:
                if (wo == null) return null;
                // A new list is filled, so popLast below removes from this copy and not from the
                // workout's own segments or laps.
                SafeList<StdValueFactory> periods = new SafeList<>();
                if (periodType == CruxPeriodType.SESSION) {
                    periods.addAll(wo.getSegments());
                } else {
                    periods.addAll(wo.getAllLaps());
                }

                int indexCode = periodDefn.getIndexCode();
                // Two reserved codes select extremes after dropping the last period. For example,
                // with laps L0, L1, L2, MAX_VALUE gives the lowest of L0 and L1, while -1 gives
                // L2.
                if (indexCode == Integer.MAX_VALUE) {
                    periods.popLast(); // N-1
                    return findMinPeriod(defn, periods);
                } else if (indexCode == Integer.MAX_VALUE - 1) {
                    periods.popLast(); // N-1
                    return findMaxPeriod(defn, periods);
                } else {
                    int resolvedIndex = resolveIndex(indexCode, periods.size());
                    return periods.get(resolvedIndex);
                }

            // Length and day periods are not served here. The null leads create() to return a
            // no-workout result.
            case LENGTH:
            case DAY:
                LOG.e("getPeriod unexpected periodType", periodType);
                return null;

            default:
                // Any other period type is reported as an assertion and treated as having no
                // provider.
                Log2.reportAssertion(periodType);
                return null;
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "StdSessionManager []";
    }

    //======================================================================================
    // StdListener
    //======================================================================================

    public void onWorkoutSample(int sensorId,
                         @NonNull CruxDataType cruxDataType,
                         long timestampNanos,
                         long durationNanos,
                         long elapsedNanos,
                         double value) {
        // Add to total now but only add to workout if there is one
        totalPeriod.addSample(cruxDataType, durationNanos, elapsedNanos, value);

        // The workout is read for each sample, so samples that arrive while Ready or Recovering
        // reach only the total period.
        StdSessionWorkout wo = getWorkout();
        if (wo != null) {
            wo.addDelta(sensorId, cruxDataType, timestampNanos, durationNanos, elapsedNanos, value);
        }
    }

    public void onTypeSample(int sensorId, @NonNull CruxDataType cruxDataType, long timestampNanos, double value) {
        // Add to total now but only add to workout if there is one
        totalPeriod.addInstant(cruxDataType, timestampNanos, value);

        // Also receives the battery point from onTimeTick, which then lands in both the total
        // period and the live workout.
        StdSessionWorkout wo = getWorkout();
        if (wo != null) {
            wo.addEvent(sensorId, cruxDataType, timestampNanos, value);
        }
    }

    //======================================================================================
    // FitListener Listener
    //======================================================================================

    public void addMesg(@NonNull EventBase eventBase) {
        // The message is stamped with the current time, not a time taken from the message.
        LOG.v("addMesg", eventBase);
        StdSessionWorkout wo = getWorkout();
        if (wo != null) {
            wo.onFitMesg(TimeInstant.currentMillis(), eventBase);
        }
    }

    public void addMesgFromWrapper(@NonNull FitMessageSource fitMessageSource) {
        LOG.v("addMesg", fitMessageSource);
        // The EventBase is obtained only when a workout exists, so no message is built for one
        // that would be dropped. A null result is logged.
        StdSessionWorkout wo = getWorkout();

        if (wo != null) {
            EventBase eventBase = fitMessageSource.obtain();
            if (eventBase == null) {
                LOG.e("addMesg getMesg FAILED", fitMessageSource);
            } else {
                wo.onFitMesg(TimeInstant.currentMillis(), eventBase);
            }
        }
    }

    //======================================================================================
    // State
    //======================================================================================

    public static class SessionNotifier extends BroadcastSender {
        /**
         * Listeners subclass this and override the on* hooks. The static send methods build the
         * intents, and onIntentReceived maps each action back to its hook.
         */
        public SessionNotifier() {
        }

        /**
         * Each action name starts with this prefix. configureFilter registers all eight actions.
         */
        private static final String PREFIX = "StdSessionManager.";

        private static final String ACTION_SESSION_EVENT = PREFIX + "SESSION_EVENT";

        /**
         * The hook runs on the main thread. intentTag is null when the sender's tag was empty.
         */
        @androidx.annotation.MainThread
        protected void onSessionEvent(@NonNull WorkoutId workoutId,
                                      @NonNull SessionEvent event,
                                      @Nullable String intentTag) {
        }

        /**
         * The flag travels as the "imminent" extra. The receiver reads it with a default of false.
         */
        private static void sendImminent(@NonNull Context context, boolean hasImminent) {
            Intent intent = new Intent(ACTION_IMMINENT);
            intent.putExtra("imminent", hasImminent);
            sendIntent(context, intent);
        }

        /**
         * The workout id goes in under "stdWorkoutId" and the enum as a serializable extra. The
         * tag is added only when non-empty.
         */
        private static void sendSessionEvent(@NonNull Context context,
                                             @NonNull WorkoutId workoutId,
                                             @NonNull SessionEvent sessionEvent,
                                             @Nullable String intentTag) {
            Intent intent = new Intent(ACTION_SESSION_EVENT);
            workoutId.putInIntent(intent, "stdWorkoutId");
            intent.putExtra("event", sessionEvent);
            if (!TextUtils.isEmpty(intentTag)) intent.putExtra("intentTag", intentTag);
            sendIntent(context, intent);
        }

        private static final String ACTION_IMMINENT = PREFIX + "IMMINENT";

        @androidx.annotation.MainThread
        protected void onImminent(boolean imminent) {
        }

        private static final String ACTION_AUTO_RESUME_SUPPRESSED = PREFIX + "AUTO_RESUME_SUPPRESSED";

        /**
         * The workout number is packed with ReceiverController and read back as index 0 of
         * readInts.
         */
        private static void sendAutoResumeSuppressed(@NonNull Context context, int workoutId) {
            sendIntent(context, ReceiverController.createIntIntent(ACTION_AUTO_RESUME_SUPPRESSED, workoutId));
        }

        @androidx.annotation.MainThread
        protected void onAutoResumeSuppressed(int workoutId) {
        }

        private static final String ACTION_START_SUPPRESSED_LOW_BATTERY = PREFIX + "START_SUPPRESSED_LOW_BATTERY";

        @androidx.annotation.MainThread
        protected void onStartSuppressedLowBattery() {
        }

        private static void sendStartSuppressedLowBattery(@NonNull Context context) {
            sendIntent(context, new Intent(ACTION_START_SUPPRESSED_LOW_BATTERY));
        }

        private static final String ACTION_RECOVERY_STARTED = PREFIX + "RECOVERY_STARTED";

        @androidx.annotation.MainThread
        protected void onRecoveryStarted() {
        }

        /**
         * Public, unlike the other senders, so code outside this class can announce a recovery.
         */
        public static void sendRecoveryStarted(@NonNull Context context) {
            sendIntent(context, new Intent(ACTION_RECOVERY_STARTED));
        }

        private static final String ACTION_RECOVERY_PROGRESS = PREFIX + "RECOVERY_PROGRESS";

        @androidx.annotation.MainThread
        protected void onRecoveryProgress(int importPercent) {
        }

        /**
         * The import percent travels as the first int of an int intent.
         */
        private static void sendRecoveryProgress(@NonNull Context context, int importPercent) {
            sendIntent(context, ReceiverController.createIntIntent(ACTION_RECOVERY_PROGRESS, importPercent));
        }

        private static final String ACTION_RECOVERY_COMPLETE = PREFIX + "RECOVERY_COMPLETE";

        @androidx.annotation.MainThread
        protected void onRecoveryComplete() {
        }

        private static void sendRecoveryComplete(@NonNull Context context) {
            sendIntent(context, new Intent(ACTION_RECOVERY_COMPLETE));
        }

        private static final String ACTION_WORKOUT_STATE_CHANGED = PREFIX + "WORKOUT_STATE_CHANGED";

        @androidx.annotation.MainThread
        protected void onWorkoutStateChanged(int prevWorkoutState, int workoutState, int eventType) {
        }

        /**
         * Three int extras. The receiver defaults any missing one to -1.
         */
        private static void sendWorkoutStateChanged(@NonNull Context context, int prevWorkoutState, int workoutState, int eventType) {
            Intent intent = new Intent(ACTION_WORKOUT_STATE_CHANGED);
            intent.putExtra("prevWorkoutState", prevWorkoutState);
            intent.putExtra("workoutState", workoutState);
            intent.putExtra("workoutStateEventType", eventType);
            sendIntent(context, intent);
        }

        /**
         * Final, so subclasses cannot change which actions they receive.
         */
        @Override
        protected final void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(ACTION_SESSION_EVENT);
            intentFilter.addAction(ACTION_AUTO_RESUME_SUPPRESSED);
            intentFilter.addAction(ACTION_RECOVERY_STARTED);
            intentFilter.addAction(ACTION_RECOVERY_PROGRESS);
            intentFilter.addAction(ACTION_RECOVERY_COMPLETE);
            intentFilter.addAction(ACTION_IMMINENT);
            intentFilter.addAction(ACTION_START_SUPPRESSED_LOW_BATTERY);
            intentFilter.addAction(ACTION_WORKOUT_STATE_CHANGED);
        }

        @Override
        @androidx.annotation.MainThread
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case ACTION_SESSION_EVENT:
                    WorkoutId workoutId = WorkoutId.fromIntent(intent, "stdWorkoutId");
                    SessionEvent event = (SessionEvent) intent.getSerializableExtra("event");
                    // Both the workout id and the event must decode, otherwise the intent is
                    // logged and dropped.
                    if (workoutId == null || event == null) {
                        LOG.e("onReceive", action, "invalid args");
                        return;
                    }
                    String intentTag = intent.getStringExtra("intentTag");
                    onSessionEvent(workoutId, event, intentTag);
                    break;

                case ACTION_AUTO_RESUME_SUPPRESSED:
                    // The first int is the workout number sent by sendAutoResumeSuppressed.
                    int[] resumeSuppressedArgs = ReceiverController.readInts(intent);
                    onAutoResumeSuppressed(resumeSuppressedArgs[0]);
                    break;

                case ACTION_START_SUPPRESSED_LOW_BATTERY:
                    onStartSuppressedLowBattery();
                    break;

                case ACTION_RECOVERY_STARTED:
                    onRecoveryStarted();
                    break;

                case ACTION_RECOVERY_PROGRESS:
                    // The first int is the import percent sent by sendRecoveryProgress.
                    int[] args = ReceiverController.readInts(intent);
                    onRecoveryProgress(args[0]);
                    break;

                case ACTION_RECOVERY_COMPLETE:
                    onRecoveryComplete();
                    break;

                case ACTION_IMMINENT:
                    boolean imminent = intent.getBooleanExtra("imminent", false);
                    onImminent(imminent);
                    break;

                case ACTION_WORKOUT_STATE_CHANGED:
                    int prevWorkoutState = intent.getIntExtra("prevWorkoutState", -1);
                    int workoutState = intent.getIntExtra("workoutState", -1);
                    int eventType = intent.getIntExtra("workoutStateEventType", -1);
                    onWorkoutStateChanged(prevWorkoutState, workoutState, eventType);
                    break;
            }
        }
    }

    /**
     * Used both by startup recovery and by START. For example, with a threshold of 15, an unknown
     * reading (-1) passes, 15 and 20 pass, and 10 fails and broadcasts a low-battery notice.
     */
    private boolean isBatteryOkForRecovery(boolean fromOnResume) {
        if (lowBatteryPercent <= 0) return true;

        float lastBatteryPercent;
        synchronized (stateHolder) {
            lastBatteryPercent = stateHolder.batteryPercent;
        }

        if (lastBatteryPercent == -1) {
            return true; // Battery percent is not known yet
        } else if (lastBatteryPercent >= lowBatteryPercent) {
            return true; // The battery is above the configured threshold
        } else {
            // Battery below lowBatteryPercent
            if (fromOnResume) {
                // Called during startup, so send the notification a second later
                Handler handler = new Handler();
                // new Handler() binds to the looper of the calling thread, here the one running
                // onStartup.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SessionNotifier.sendStartSuppressedLowBattery(getAppContext());
                    }
                }, 1000);
            } else {
                SessionNotifier.sendStartSuppressedLowBattery(getAppContext());
            }

            return false;
        }
    }

    //======================================================================================
    // SessionState
    //======================================================================================

    private abstract class SessionState {

        /**
         * Counts onTick calls since this state object was created. Every transition builds a new
         * object, so the count starts again at 0.
         */
        private int ticks = 0;

        /**
         * Subclasses are the five states. Each transition replaces the state object, and fields
         * such as ticks or flags never carry over to the next state.
         */
        @NonNull
        @Override
        public abstract String toString();


        int getTicks() {
            return ticks;
        }

        public abstract int getStateId();

        /**
         * -1 means there is no progress to report. Only RecoveringState overrides this.
         */
        int getProgress() {
            return -1;
        }

        @androidx.annotation.AnyThread
        @Nullable
        abstract StdSessionWorkout getWorkoutOrNull();

        boolean isPaused() {
            return false;
        }

        boolean isActive() {
            return false;
        }

        /**
         * Final. setState uses it to decide the TimeInstant lock and the wake lock.
         */
        final boolean isActiveOrPaused() {
            return isActive() || isPaused();
        }

        boolean isRecovering() {
            return false;
        }

        @androidx.annotation.CallSuper
        void onTick() {
            ticks += 1;
        }

        /**
         * The args depend on the event: START takes a Long start time, STOP a Boolean,
         * START_RECOVERY an Integer workout number, SESSION a tag and an Integer type, and LAP a
         * String tag.
         */
        @Nullable
        abstract Object handleEvent(@NonNull SessionEvent event, @NonNull Object... args);

        /**
         * The workout is ended first, and then Ready is installed with the same flag. Only a full
         * stop broadcasts STOP and marks the app's workouts not live, and a partial stop keeps the
         * saved number for recovery.
         */
        void stopWorkout(@NonNull StdSessionWorkout wo, boolean stopAllToo) {
            wo.liveEndWorkout(getAppContext(), stopAllToo);
            setState(new ReadyState(stopAllToo), 5);
            if (stopAllToo) {
                SessionNotifier.sendSessionEvent(getAppContext(), wo.getStdWorkoutId(), SessionEvent.STOP, null);

                WorkoutLiveStateManager.getInstance().setNotLive(StdDeviceIdManager.getInstance().getAppToken());
            }
        }
    }

    private class ReadyState extends SessionState {

        /**
         * Autosaving stops in Ready. Only a full stop forgets the saved workout number.
         */
        ReadyState(boolean stopAllToo) {
            autoSaveTimerPoller.stop();
            if (stopAllToo) prefs.remove(WORKOUT_ID_KEY);
        }

        @NonNull
        @Override
        public String toString() {
            return "Ready";
        }

        @Override
        public int getStateId() {
            // The imminent flag is read on each call, so the reported id follows registerImminent
            // without a state change.
            return hasImminent() ? 5 : 1;
        }

        @Nullable
        @Override
        Object handleEvent(@NonNull SessionEvent event, @NonNull Object... args) {
            switch (event) {
                case START:
                    // false means a low-battery refusal is broadcast immediately. The caller then
                    // receives null.
                    if (!isBatteryOkForRecovery(false)) {
                        LOG.e("handleEvent", event, "battery too low");
                        return null;
                    }

                    // A pending recovery number is only reported here. The new workout's number
                    // overwrites it once ActiveState is built.
                    if (prefs.contains(WORKOUT_ID_KEY)) {
                        Log2.reportAssertion("unexpected START while a recovery is waiting");
                    }

                    // args[0] must be a boxed Long, as startWorkout passes it. An Integer here
                    // would fail the cast.
                    long startMs = (long) args[0];
                    TimeInstant.setLocked(true); // time stays locked while a workout runs

                    // A start time of 0 is replaced by the current time.
                    if (startMs == 0L) startMs = TimeInstant.currentMillis();

                    FileManager fileManager = FileManager.getInstance();

                    File fitDir = fileManager.getFitDir();
                    File _fitDeltaDir = fileManager.getFitDeltasDir();

                    // Without both folders the start is abandoned. The time lock is released again
                    // because no state change will do it.
                    if (fitDir == null || _fitDeltaDir == null) {
                        LOG.e("handleEvent", event, "FS error");
                        TimeInstant.setLocked(false);
                        return null;
                    }

                    File fitDeltaDir = fitDeltaGeneration ? _fitDeltaDir : null;

                    StdCfgManager cfgManager = StdCfgManager.getInstance();
                    // The config, workout type and profile name are read once and passed to the
                    // new workout. Later workout type changes reach it through
                    // workoutTypeListener.
                    StdSessionWorkout.WorkoutConfig configSnap = cfgManager.createSnapshot();
                    int workoutTypeV5 = cfgManager.getWorkoutType(null, null);
                    String profileName = cfgManager.getProfileName(null, cfgManager.getProfileId(null));
                    StdSessionWorkout wo = new StdSessionWorkout(configSnap,
                            CloudId.getCurrent(),
                            StdDeviceIdManager.getInstance().getAppToken(),
                            null,
                            startMs,
                            workoutTypeV5,
                            profileName,
                            fitDir,
                            fitDeltaDir,
                            null,
                            true,
                            3);

                    // Connected sensors are added at the start time before ActiveState is
                    // installed.
                    addSensors(startMs, wo);
                    // The ActiveState constructor starts autosave, saves the workout number and
                    // marks the workout live.
                    setState(new ActiveState(wo), 0);

                    SessionNotifier.sendSessionEvent(getAppContext(), wo.getStdWorkoutId(), event, null);

                    WorkoutId retval = wo.getStdWorkoutId();

                    synchronized (stateHolder) {
                        // With the reading reset to -1, the next tick reads the battery again
                        // regardless of the tick count.
                        stateHolder.batteryPercent = -1; // Reset the battery percent so it is read again
                        imminentSources.clear(); // invalidate all imminent requests on start
                    }

                    return retval;

                case START_RECOVERY:
                    // args[0] is the Integer workout number from checkStartRecovery. The saved key
                    // is already removed, so a missing folder or FIT file leaves the session in
                    // Ready with nothing to retry.
                    int workoutId = (Integer) args[0];
                    File fitSpaceDir = FileManager.getInstance().getFitDir();
                    if (fitSpaceDir == null) {
                        LOG.e("handleEvent", event, "FS error");

                    } else {
                        String appToken = StdDeviceIdManager.getInstance().getAppToken();
                        FitFile recoveryFit = FitFile.queryFirstMatching(fitSpaceDir, appToken, workoutId);
                        if (recoveryFit == null) {
                            LOG.e("handleEvent", event, "FIT not found woId=" + workoutId);
                        } else {
                            File fitFile = recoveryFit.getFile();
                            long nowMs = TimeInstant.currentMillis();
                            long lastWriteMs = fitFile.lastModified();
                            // Example: with a last write two hours ago, the age is 7,200,000 ms,
                            // within the default 21,600,000, so the recovery runs in the
                            // foreground when enabled. A negative age, meaning a file time in the
                            // future, forces a background recovery.
                            long elapsedWriteMs = nowMs - lastWriteMs;

                            // The default is 6 hours. SET_MAX_RECOVERY_AGE_MS_ACTION can store a
                            // different value.
                            long maxForegroundRecoveryAgeMs = prefs.getLong("maxForegroundRecoveryAgeMs", TimeUnit.HOURS.toMillis(6));

                            LOG.i("handleEvent", event, workoutId,
                                    "nowMs=" + nowMs,
                                    "lastWriteMs=" + lastWriteMs,
                                    "msSinceLastWrite=" + elapsedWriteMs,
                                    "maxForegroundRecoveryAgeMs=" + maxForegroundRecoveryAgeMs,
                                    "sForegroundRecoveryEnabled=" + foregroundRecoveryEnabled
                            );

                            if (foregroundRecoveryEnabled && elapsedWriteMs >= 0 && elapsedWriteMs <= maxForegroundRecoveryAgeMs) {
                                LOG.i("handleEvent", event, "starting foreground recovery");

                                // RecoveringState starts its decode in its constructor. Until the
                                // decode completes, getWorkout returns null.
                                setState(new RecoveringState(recoveryFit, fitSpaceDir), 8);
                                SessionNotifier.sendRecoveryStarted(getAppContext());

                                StdAnalyticsManager.trackEvent(new StdSessionManagerRecoveryEvent("foreground"));

                            } else {
                                LOG.i("handleEvent", event, "starting background recovery");

                                // The FIT file's own folder is passed to the decode task.
                                File fitDeltaFolder = fitFile.getParentFile();
                                StdSessionWorkout.WorkoutConfig recoveryConfig = StdCfgManager.getInstance().createSnapshot();

                                // A background recovery never changes the session state. The
                                // decoded workout is ended if still live, then its period record
                                // is marked deleted and the FIT file removed.
                                new DecodeSessionTask(TAG, recoveryConfig, CloudId.getCurrent(), fitFile, fitDeltaFolder) {
                                    @Override
                                    protected void onProgressUpdate2(int importPercent) {
                                        // Progress is logged only at multiples of 5 percent.
                                        if (importPercent % 5 == 0) {
                                            LOG.v("<< StdFitSessionWorkoutDecodeTask onImportProgress",
                                                    importPercent);
                                        }
                                    }

                                    @Override
                                    protected void onDecodeComplete(@Nullable StdSessionWorkout imported) {
                                        if (imported == null) {
                                            LOG.e("onImportComplete", fitFile, "FAILED");
                                        } else {
                                            WorkoutState wowState = imported.getState();
                                            LOG.i("onImportComplete", fitFile, "OK", wowState);

                                            if (wowState.isLive()) {
                                                LOG.i("onImportComplete workout was LIVE, stopping and saving");
                                                imported.liveEndWorkout(getAppContext(), true);
                                            }

                                            StdPeriodDao stdPeriodDao = StdPeriodDao.queryWorkout(recoveryFit.getAppToken(), recoveryFit.getWorkoutNum());
                                            if (stdPeriodDao != null) {
                                                LOG.i("onImportComplete background recovery deleting", stdPeriodDao);
                                                stdPeriodDao.markDeleted(true, null);
                                            } else {
                                                LOG.e("onImportComplete background recovery StdPeriodDao not found for", recoveryFit);
                                            }

                                            boolean deleted = fitFile.delete();
                                            LOG.iOrE(deleted, "onImportComplete background recovery delete", fitFile, LogFormat.toDisplayString(deleted));
                                        }
                                    }
                                }.start();

                                StdAnalyticsManager.trackEvent(new StdSessionManagerRecoveryEvent("background"));
                            }
                        }
                    }
                    break;

                // Auto pause and resume are expected while idle, so they are ignored without
                // logging an error.
                case PAUSE_AUTO:
                case RESUME_AUTO:
                    break;

                default:
                    LOG.e("Unexpected event", event, "in state READY");
            }
            return null;
        }

        @androidx.annotation.AnyThread
        @Override
        StdSessionWorkout getWorkoutOrNull() {
            return null;
        }
    }

    /**
     * Workout is running
     */
    private class ActiveState extends SessionState {
        @NonNull
        final StdSessionWorkout wo;

        /**
         * Set when an auto pause arrives before MAX_POLL_COUNT ticks. RESUME_AUTO clears it,
         * otherwise onTick applies the pause once the count is reached.
         */
        boolean autoResumeFlag = false;

        /**
         * Autosave starts, and the workout number is saved so that a partial stop or an unexpected
         * exit can be recovered.
         */
        ActiveState(@NonNull StdSessionWorkout wo) {
            autoSaveTimerPoller.start();
            this.wo = wo;
            prefs.putInt(WORKOUT_ID_KEY, wo.getStdWorkoutId().getWorkoutNum());

            WorkoutLiveStateManager.getInstance().setLiveState(wo.getStdWorkoutId(), WorkoutLiveStateManager.LiveState.LIVE_ACTIVE, WorkoutLiveStateManager.WorkoutSource.LOCAL);
        }

        @NonNull
        @Override
        public String toString() {
            return "Active";
        }

        @Override
        public int getStateId() {
            return 2;
        }

        @Override
        boolean isActive() {
            return true;
        }

        @androidx.annotation.AnyThread
        @Override
        StdSessionWorkout getWorkoutOrNull(){
            return wo;
        }

        @Override
        void onTick() {
            super.onTick();
            // An auto pause that came too soon after resuming is applied once enough ticks have passed
            if (autoResumeFlag && getTicks() >= MAX_POLL_COUNT) {
                // For example, a PAUSE_AUTO at tick 2 only sets the flag. At tick 5, with no
                // RESUME_AUTO in between, this call pauses the workout.
                handleEvent(SessionEvent.PAUSE_AUTO);
            }
        }

        @Nullable
        @Override
        Object handleEvent(@NonNull SessionEvent event, @NonNull Object... args) {
            switch (event) {
                case PAUSE_AUTO:
                    // The count runs from when this Active state was installed, by START or by a
                    // resume.
                    int ticks = getTicks();
                    if (ticks >= MAX_POLL_COUNT) {
                        // false marks the pause as automatic. The resulting PausedAutoState
                        // accepts either kind of resume.
                        wo.livePause(false);
                        setState(new PausedAutoState(wo), 2);
                        SessionNotifier.sendSessionEvent(getAppContext(), wo.getStdWorkoutId(), event, null);
                    } else {
                        LOG.i("handleEvent PAUSE_AUTO too soon since resume,");
                        autoResumeFlag = true;
                    }
                    break;

                case PAUSE_USER:
                    // true marks the pause as the user's. PausedUserState refuses auto resume.
                    wo.livePause(true);
                    setState(new PausedUserState(wo), 1);
                    SessionNotifier.sendSessionEvent(getAppContext(), wo.getStdWorkoutId(), event, null);
                    break;

                case RESUME_AUTO:
                    // Cancels a deferred auto pause. It has no other effect in Active.
                    autoResumeFlag = false;
                    break;

                case STOP:
                    boolean stopAllToo = (boolean) args[0];
                    stopWorkout(wo, stopAllToo);
                    break;

                case SESSION:
                    // setSession passes a null tag, so the broadcast carries no intentTag.
                    String sessionTag = (String) args[0];
                    Integer workoutTypeV5 = (Integer) args[1];
                    wo.liveSessionWithType(workoutTypeV5);
                    SessionNotifier.sendSessionEvent(getAppContext(), wo.getStdWorkoutId(), event, sessionTag);
                    break;

                case LAP:
                    // The lap is cut first, then broadcast with the tag.
                    wo.liveLap();
                    String lapTag = (String) args[0];
                    SessionNotifier.sendSessionEvent(getAppContext(), wo.getStdWorkoutId(), event, lapTag);
                    break;

                default:
                    LOG.e("Unexpected event", event, "in state Active");
            }
            return null;
        }
    }

    /**
     * Paused because the user told app to pause
     */
    private class PausedUserState extends SessionState {
        @NonNull
        final StdSessionWorkout wo;

        /**
         * Autosave stops while paused. The workout number is written again, so it stays available
         * for recovery, including after a foreground recovery.
         */
        PausedUserState(@NonNull StdSessionWorkout wo) {
            this.wo = wo;
            autoSaveTimerPoller.stop();
            prefs.putInt(WORKOUT_ID_KEY, wo.getStdWorkoutId().getWorkoutNum());

            WorkoutLiveStateManager.getInstance().setLiveState(wo.getStdWorkoutId(), WorkoutLiveStateManager.LiveState.LIVE_PAUSED, WorkoutLiveStateManager.WorkoutSource.LOCAL);
        }

        @NonNull
        @Override
        public String toString() {
            return "PausedUser";
        }

        @Override
        public int getStateId() {
            return 3;
        }

        @Override
        @androidx.annotation.AnyThread
        StdSessionWorkout getWorkoutOrNull() {
            return wo;
        }

        @Override
        boolean isPaused() {
            return true;
        }

        @Nullable
        @Override
        Object handleEvent(@NonNull SessionEvent event, @NonNull Object... args) {
            Context ctx = getAppContext();
            switch (event) {
                case RESUME_USER:
                    // true records the resume as the user's. The new ActiveState starts its tick
                    // count at 0.
                    wo.liveResume(true);
                    setState(new ActiveState(wo), 3);
                    SessionNotifier.sendSessionEvent(ctx, wo.getStdWorkoutId(), event, null);
                    break;

                case STOP:
                    boolean stopAllToo = (boolean) args[0];
                    stopWorkout(wo, stopAllToo);
                    break;

                // Leaving a user pause takes RESUME_USER or STOP. An auto resume is refused and
                // broadcast with the workout number.
                case RESUME_AUTO:
                    LOG.w("Auto-resume not allowed");
                    SessionNotifier.sendAutoResumeSuppressed(ctx, wo.getStdWorkoutId().getWorkoutNum());
                    break;

                default:
                    LOG.e("Unexpected event", event, "in state PausedUser");
            }
            return null;
        }
    }

    /**
     * Paused automatically
     */
    private class PausedAutoState extends SessionState {

        @NonNull
        final StdSessionWorkout wo;

        /**
         * Same setup as PausedUserState: autosave stops, the workout number is saved and the live
         * state becomes paused.
         */
        PausedAutoState(@NonNull StdSessionWorkout wo) {
            this.wo = wo;
            autoSaveTimerPoller.stop();
            prefs.putInt(WORKOUT_ID_KEY, wo.getStdWorkoutId().getWorkoutNum());

            WorkoutLiveStateManager.getInstance().setLiveState(wo.getStdWorkoutId(), WorkoutLiveStateManager.LiveState.LIVE_PAUSED, WorkoutLiveStateManager.WorkoutSource.LOCAL);
        }

        @NonNull
        @Override
        public String toString() {
            return "PausedAuto";
        }

        @Override
        public int getStateId() {
            return 4;
        }

        @Override
        boolean isPaused() {
            return true;
        }

        @androidx.annotation.AnyThread
        @Override
        StdSessionWorkout getWorkoutOrNull() {
            return wo;
        }

        @Nullable
        @Override
        Object handleEvent(@NonNull SessionEvent event, @NonNull Object... args) {
            Context ctx = getAppContext();
            switch (event) {
                case RESUME_AUTO:
                case RESUME_USER:
                    // Both resumes are accepted. The event type is 3 for a user resume and 4 for
                    // an auto resume.
                    boolean fromUser = event == SessionEvent.RESUME_USER;
                    wo.liveResume(fromUser);
                    setState(new ActiveState(wo), fromUser ? 3 : 4);
                    SessionNotifier.sendSessionEvent(ctx, wo.getStdWorkoutId(), event, null);
                    break;

                case STOP:
                    boolean stopAllToo = (boolean) args[0];
                    stopWorkout(wo, stopAllToo);
                    break;

                default:
                    LOG.e("Unexpected event", event, "in state PausedAuto");
            }
            return null;
        }
    }

    /**
     * Session state when recovering a session at the start
     */
    private class RecoveringState extends SessionState {
        /**
         * The decode callback writes the progress, and getProgress reads it.
         */
        int importProgress = 0;
        /**
         * Set by CANCEL_RECOVERY. The decode keeps running, and its completion checks this flag
         * instead of changing the state.
         */
        boolean cancelled = false;

        /**
         * Decoding starts as soon as the object is built, before setState installs it.
         */
        RecoveringState(@NonNull final FitFile fitFile, @NonNull final File fitSpaceDir) {
            final File fitFyle = fitFile.getFile();

            StdSessionWorkout.WorkoutConfig configSnap = StdCfgManager.getInstance().createSnapshot();

            new DecodeSessionTask(TAG, configSnap, CloudId.getCurrent(), fitFyle, fitSpaceDir) {
                @Override
                protected void onProgressUpdate2(int totalProgress) {
                    LOG.i("onImportProgress", totalProgress);
                    importProgress = totalProgress;
                    // Every progress update is broadcast, not only the multiples of 5 logged in
                    // background recovery.
                    SessionNotifier.sendRecoveryProgress(StdSessionManager.this.getAppContext(), importProgress);
                }

                @Override
                protected void onDecodeComplete(@Nullable StdSessionWorkout recoveredWorkout) {
                    Context ctx = getAppContext();

                    if (recoveredWorkout == null) {
                        LOG.e("<< StdFitSessionWorkoutDecodeTask onImportComplete recovery FAILED cancelled=" + cancelled);
                        // After a failed decode that was not cancelled, Ready(true) is installed.
                        // A cancelled recovery is already in Ready.
                        if (!cancelled) {
                            StdSessionManager.this.setState(new ReadyState(true), 5);
                        }
                    } else {
                        LOG.i("<< StdFitSessionWorkoutDecodeTask onImportComplete recovery", recoveredWorkout, "cancelled=" + cancelled);
                        WorkoutState wowState = recoveredWorkout.getState();

                        Log2.info(TAG, "onImportComplete recovered workout state", wowState);

                        // After a cancel, Ready is already installed. The decoded workout is only
                        // ended if still live, and no state is set.
                        if (cancelled) {
                            if (wowState.isLive()) {
                                LOG.i("onImportComplete foreground recovery cancelled, end the live workout");
                                recoveredWorkout.liveEndWorkout(ctx, true);
                            } else {
                                LOG.i("onImportComplete foreground recovery cancelled, workout already ended");
                            }
                        } else {
                            // An active workout is auto-paused and installed as PausedAuto. The
                            // resumeWorkout call then sends RESUME_USER to that new state, which
                            // resumes it as a user resume into Active. Paused workouts keep their
                            // pause kind, and a complete one leads to Ready(true).
                            switch (wowState) {
                                case ACTIVE:
                                    LOG.i("onImportComplete ACTIVE simulating pause at", recoveredWorkout.getTimeMs());
                                    recoveredWorkout.livePause(false);
                                    recoveredWorkout.setTimeProvider(null);
                                    setState(new PausedAutoState(recoveredWorkout), 10);
                                    resumeWorkout();
                                    break;

                                case PAUSED_USER:
                                    recoveredWorkout.setTimeProvider(null);
                                    setState(new PausedUserState(recoveredWorkout), 10);
                                    break;

                                case PAUSED_AUTO:
                                    recoveredWorkout.setTimeProvider(null);
                                    setState(new PausedAutoState(recoveredWorkout), 10);
                                    break;

                                case COMPLETE:
                                    Log2.error(TAG, "onImportComplete foreground recovered a complete workout unexpected");
                                    setState(new ReadyState(true), 10);
                                    break;
                            }
                        }
                    }

                    // Runs for every outcome, success included: the stored period record for the
                    // FIT file's workout is marked deleted, the source FIT file is removed, and
                    // completion is broadcast.
                    StdPeriodDao stdPeriodDao = StdPeriodDao.queryWorkout(fitFile.getAppToken(), fitFile.getWorkoutNum());
                    if (stdPeriodDao != null) {
                        LOG.i("onImportComplete foreground recovery deleting", stdPeriodDao);
                        stdPeriodDao.markDeleted(true, getLogTag());
                    } else {
                        LOG.e("onImportComplete foreground recovery StdPeriodDao not found for", fitFile);
                    }

                    boolean deleted = fitFyle.delete();
                    LOG.iOrE(deleted, "onImportComplete foreground recovery delete", fitFyle, LogFormat.toDisplayString(deleted));
                    SessionNotifier.sendRecoveryComplete(ctx);
                }
            }.start();
        }

        @NonNull
        @Override
        public String toString() {
            return "Recovering";
        }

        @Override
        int getProgress() {
            return importProgress;
        }

        @Override
        public int getStateId() {
            return 6;
        }


        @Override
        boolean isRecovering() {
            return true;
        }

        @Nullable
        @Override
        Object handleEvent(@NonNull SessionEvent event, @NonNull Object... args) {
            switch (event) {
                // Ready(true) is installed at once, removing the saved number, and completion is
                // broadcast before the decode finishes.
                case CANCEL_RECOVERY:
                    LOG.i("handleEvent", event);
                    cancelled = true;
                    setState(new ReadyState(true), 9);
                    SessionNotifier.sendRecoveryComplete(getAppContext());
                    break;

                default:
                    // STOP, pauses and starts are all ignored until the decode completes or is
                    // cancelled.
                    LOG.e("handleEvent", event, "ignored while recovering");
                    break;
            }
            return null;
        }

        @androidx.annotation.AnyThread
        @Override
        StdSessionWorkout getWorkoutOrNull() {
            return null;
        }
    }

    //======================================================================================
    // Timer
    //======================================================================================

    @NonNull private final Poller autoSaveTimerPoller = new Poller(20000, "StdSessionManager-AutoSave") {
        // Runs every 20000 ms, only between ActiveState's start call and the stop call in Ready or
        // either paused state. Each run closes the current period and commits the workout
        // asynchronously.
        @Override
        @androidx.annotation.MainThread
        protected void onPoll() {
            StdSessionWorkout wo = getWorkout();
            if (wo != null) {
                wo.endCurrentPeriod(TimeInstant.currentMillis());
                wo.commitLastAsync("20s poll");
            } else {
                LOG.e("onPoll unexpected poll while dead");
            }
        }
    };

    //======================================================================================
    // Actions
    //======================================================================================

    @NonNull private final SimpleReceiver actionReceiver = new SimpleReceiver() {
        // Command actions all share this prefix. configureFilter registers every one of them, and
        // onIntentReceived dispatches them.
        static final String PREFIX = "com.ralrevio.support.stdworkout.StdSessionManager.";
        static final String START_ACTION = PREFIX + "START";
        static final String STOP_ACTION = PREFIX + "STOP";
        static final String PAUSE_ACTION = PREFIX + "PAUSE";
        static final String RESUME_ACTION = PREFIX + "RESUME";
        static final String SESSION_ACTION = PREFIX + "SESSION";
        static final String LAP_ACTION = PREFIX + "LAP";
        static final String SET_MAX_RECOVERY_AGE_MS_ACTION = PREFIX + "SET_MAX_RECOVERY_AGE_MS";

        static final String IMPORT_FIT_ANDROID_ACTION = PREFIX + "IMPORT_FIT_ANDROID";
        static final String IMPORT_FIT_CRUX_ACTION = PREFIX + "IMPORT_FIT_CRUX";

        static final String EDIT_FIT_ACTION = PREFIX + "EDIT_FIT";

        static final String FLUSH_ACTION = PREFIX + "FLUSH";
        static final String DUMP_ACTION = PREFIX + "DUMP";

        // Marks the transfer complete. When asked, it then puts the imported file in place of the
        // workout's FIT file, and finally creates the requested number of copies.
        @SuppressWarnings("SameParameterValue")
        private void finalizeImport(@NonNull WorkoutId workoutId,
                                    boolean keepOriginalFit,
                                    @NonNull File fitFolder,
                                    @NonNull File fitFile,
                                    int duplicates) {
            WorkoutTransferStateManager.getInstance().setTransferState(workoutId, WorkoutTransferStateManager.TransferState.COMPLETE, 3);

            if (keepOriginalFit) {
                // Put the imported FIT in place of the workout's own FIT file
                FitFile stdFitFile = FitFile.queryFirstByKey(fitFolder, workoutId);
                // The old file is deleted first so the imported file can be moved onto its path.
                if (stdFitFile != null) {
                    File originalFile = stdFitFile.getFile();
                    FileUtils.deleteFile(originalFile);
                    boolean moved = FileUtils.moveFile(fitFile, originalFile).isSuccess();
                    Log2.infoOrError(TAG, moved, "finaliseFitImport keepOriginalFit", LogFormat.okOrFailed(moved), fitFile, originalFile);
                } else {
                    Log2.errorArgs(TAG, "finaliseFitImport no stdFitFile", workoutId);
                }
            }

            // Copy the workout and its FIT file under the following workout numbers
            if (duplicates > 0) {
                // onLoad makes the copies, and onResult refreshes the cached last, next and count
                // of workout numbers.
                StdPeriodDao.observeWorkout(workoutId, new StdPeriodDao.PeriodCallback() {
                    @Override
                    public void onResult(@Nullable StdPeriodDao stdWorkoutDao) {
                        StdPeriodDao.initLastNonDeletedWorkoutNum(true);
                        StdPeriodDao.initNextWorkoutNum(true);
                        StdPeriodDao.initWorkoutCount(true);
                    }

                    @Override
                    public void onLoad(@Nullable StdPeriodDao stdWorkoutDao) {
                        if (stdWorkoutDao == null) {
                            Log2.error(TAG, "onPreComplete no workout found");
                            return;
                        }

                        List<StdPeriodDao> stdSessionDaos = StdPeriodDao.querySessionsFor(workoutId);
                        FitFile fitFyle = FitFile.queryFirstByKey(fitFolder, workoutId);
                        if (fitFyle == null) return;

                        File originalFile = fitFyle.getFile();

                        String fileName = originalFile.getName();
                        // Strips the last two dash-separated parts. For example, "a-b-7-0.fit"
                        // gives "a-b-7" and then "a-b". The name must contain at least two dashes.
                        String nameStart = fileName.substring(0, fileName.substring(0, fileName.lastIndexOf("-")).lastIndexOf("-"));
                        int start = workoutId.getWorkoutNum();
                        // For example, with duplicates 2 and workout 7, copies 8 and 9 each get
                        // the workout record, every session record, a complete transfer state and
                        // a FIT file named nameStart-8-0.fit and nameStart-9-0.fit.
                        for (int i = 1; i <= duplicates; i++) {
                            int next = start + i;
                            stdWorkoutDao.copy(null, null, next).commitNow("StdSessionManagerDuplicate");

                            for (StdPeriodDao periodDao : stdSessionDaos) {
                                periodDao.copy(null, null, next).commitNow("StdSessionManagerDuplicate");
                            }

                            WorkoutId newId = new WorkoutId(workoutId.getAppToken(), next);
                            WorkoutTransferStateManager.getInstance().setTransferState(newId, WorkoutTransferStateManager.TransferState.COMPLETE, 3);

                            String generatedName = nameStart + "-" + next + "-0.fit";
                            // The copy result only chooses the log level. Failed copies are not
                            // retried or undone.
                            boolean copied = FileUtils.copyPath(originalFile, new File(fitFolder.getPath() + "/" + generatedName)).isSuccess();
                            Log2.debugOrError(TAG, copied, "onPreComplete duplicate finished", newId);
                        }
                    }
                });
            }

        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            LOG.w("onReceive", action);

            // Cases that return have finished. Cases that break, and any unknown action, fall
            // through to the FAILED log at the end.
            switch (action) {
                case FLUSH_ACTION:
                    StdSessionWorkout wo = getWorkout();
                    // Without a workout the flush does nothing and is not logged.
                    if (wo != null) wo.flush();
                    return;

                // Writes one CSV row per data type and average pair for the whole workout ("WO")
                // and for each lap ("LAP0", "LAP1"…). The writer is closed in finally even after
                // an IOException.
                case DUMP_ACTION:
                    wo = getWorkout();
                    if (wo == null) {
                        LOG.e("onReceive no workout");
                        return;
                    }

                    CsvWriter.Builder builder = new CsvWriter.Builder(new File("/sdcard/StdSessionManagerDump.csv"), false);
                    builder.addValue("period");
                    builder.addValue("dataType");
                    builder.addValue("avgType");
                    builder.addValue("value");

                    CsvWriter csv = null;
                    try {
                        csv = builder.build();

                        writePeriod(wo, "WO", csv);

                        SafeList<SessionLap> period = wo.getAllLaps();
                        for (int i = 0, size = period.size(); i < size; i++) {
                            SessionLap lap = period.get(i);
                            writePeriod(lap, "LAP" + i, csv);
                        }

                    } catch (IOException e) {
                        LOG.e("onReceive IOException", e);
                        e.printStackTrace();
                    } finally {
                        if (csv != null) csv.close();
                    }
                    return;

                case IMPORT_FIT_ANDROID_ACTION:
                case IMPORT_FIT_CRUX_ACTION:
                    // The path is tried as given first, then relative to the FIT folder. For
                    // example, "x.fit" becomes fitFolder/x.fit.
                    String sFitFile = intent.getStringExtra("path");
                    if (sFitFile == null) {
                        LOG.e("onReceive invalid path arg");
                        break;
                    }

                    // keepOriginalFit is an int extra where any value above 0 means true. Missing
                    // extras mean no duplicates.
                    boolean keepOriginalFit = intent.getIntExtra("keepOriginalFit", 0) > 0;
                    int duplicates = intent.getIntExtra("duplicates", 0);

                    File fitFolder = FileManager.getInstance().getFitDir();
                    if (fitFolder == null) {
                        LOG.e("onReceive FS error");
                        break;
                    }

                    File fitFileFound = new File(sFitFile);
                    if (!fitFileFound.isFile()) {
                        fitFileFound = new File(fitFolder, sFitFile);
                        if (!fitFileFound.isFile()) {
                            LOG.e("onReceive file not found", sFitFile);
                            break;
                        }
                    }
                    final File fitFileToImport = fitFileFound;

                    Log2.verbose(TAG, "onReceive fitFileToImport=" + fitFileToImport);

                    switch (action) {
                        case IMPORT_FIT_ANDROID_ACTION:
                            // Do the import using the Android impl
                            StdSessionWorkout.WorkoutConfig configSnap = StdCfgManager.getInstance().createSnapshot();
                            // The decoded workout is ended if still live, then finalized under its
                            // own WorkoutId.
                            CloudId cloudId = CloudId.getCurrent();
                            Log2.debug(TAG, ">> StdFitSessionWorkoutDecodeTask execute in onReceive", fitFileToImport);
                            boolean finalKeepOriginalFit = keepOriginalFit;
                            new DecodeSessionTask(TAG, configSnap, cloudId, fitFileToImport, fitFolder) {

                                @Override
                                protected void onDecodeComplete(@Nullable StdSessionWorkout imported) {
                                    Log2.trace(TAG, "<< StdFitSessionWorkoutDecodeTask onImportComplete in onReceive", fitFileToImport, imported);

                                    if (imported == null) {
                                        Log2.error(TAG, "onReceive no workout");
                                        return;
                                    } else {
                                        boolean liveState = imported.getState().isLive();

                                        Log2.verbose(TAG, "onReceive after import workoutLive=" + liveState);
                                        if (liveState) imported.liveEndWorkout(getAppContext(), true);
                                    }

                                    WorkoutId workoutId = imported.getStdWorkoutId();
                                    finalizeImport(workoutId, finalKeepOriginalFit, fitFolder, fitFileToImport, duplicates);
                                }

                                @Override
                                protected void onProgressUpdate2(int totalProgress) {
                                    Log2.debug(TAG, "<< StdFitSessionWorkoutDecodeTask onImportProgress in onReceive", totalProgress);
                                }
                            }.start();
                            break;

                        case IMPORT_FIT_CRUX_ACTION:
                            String appToken = StdDeviceIdManager.getInstance().getAppToken();
                            int workoutNum = StdPeriodDao.nextWorkoutNum();
                            WorkoutId workoutId = new WorkoutId(appToken, workoutNum);

                            // Do the import using the Crux impl
                            StdFitWorkoutImporter importer = new StdFitWorkoutImporter(fitFileToImport, fitFolder, workoutId);
                            // A new workout number is reserved before importing. Finalizing runs
                            // only if the importer reports success.
                            Log2.verbose(TAG, ">> StdFitWorkoutImporter executeAsync in onReceive");
                            boolean finalKeepOriginalFit1 = keepOriginalFit;
                            importer.executeAsync(new StdFitWorkoutImporter.ImportCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    Log2.verboseOrError(TAG, result, "<< StdFitWorkoutImporter onComplete in onReceive", LogFormat.okOrFailed(result));
                                    if (!result) return;
                                    finalizeImport(workoutId, finalKeepOriginalFit1, fitFolder, fitFileToImport, duplicates);
                                }
                            });
                            break;
                    }

                    return;

                case EDIT_FIT_ACTION:
                    // The workoutId extra is a cloud summary token. The name is applied only when
                    // non-empty, and the type only when 0 or more, since -1 means unchanged.
                    String sWorkoutId = intent.getStringExtra("workoutId");
                    String workoutName = intent.getStringExtra("workoutName");
                    int workoutTypeV5 = intent.getIntExtra("workoutType", -1);

                    if (sWorkoutId == null) {
                        Log2.error(TAG, "onReceive no workoutId");
                        break;
                    }

                    WorkoutId workoutId = WorkoutId.fromCloudSummaryToken(sWorkoutId);
                    if (workoutId == null) {
                        Log2.errorArgs(TAG, "onReceive invalid workoutId", sWorkoutId);
                        break;
                    }

                    WorkoutEditTask stdTask = new WorkoutEditTask(workoutId, true);
                    CruxFitWorkoutImporterEditJobs importer = stdTask.getImporter();

                    if (workoutName != null && !TextUtils.isEmpty(workoutName)) {
                        importer.registerEdit_WorkoutName(workoutName);
                    }

                    if (workoutTypeV5 >= 0) {
                        importer.registerEdit_WorkoutType(workoutTypeV5);
                    }

                    Log2.verbose(TAG, ">> StdWorkoutEditTask executeAsync in onReceive");
                    stdTask.executeAsync(new WorkoutEditTask.EditCallback() {
                        @Override
                        public void onComplete(boolean ok) {
                            Log2.verboseOrError(TAG, ok, "<< StdWorkoutEditTask onComplete in onReceive", LogFormat.okOrFailed(ok));
                        }
                    });
                    return;

                case SESSION_ACTION:
                    // Names map to fixed types: RUN gives 1, BIKE 0 and SWIM 26. Any other string
                    // is parsed, so "5" gives setSession(5). Unparseable or missing values are
                    // ignored without the FAILED log.
                    String workoutTypeString = intent.getStringExtra("cruxWorkoutType");

                    if (workoutTypeString != null) {
                        switch (workoutTypeString) {
                            case "RUN":
                                setSession(1);
                                break;

                            case "BIKE":
                                setSession(0);
                                break;

                            case "SWIM":
                                setSession(26);
                                break;

                            default:
                                Integer workoutTypeParsed = TypeConverter.parseInteger(workoutTypeString);
                                if (workoutTypeParsed != null) {
                                    setSession(workoutTypeParsed);
                                }
                                break;
                        }
                    }
                    return;

                case START_ACTION:
                    startWorkout();
                    return;

                case STOP_ACTION:
                    // The stop action always performs a full stop, clearing the saved workout
                    // number.
                    stopWorkoutFull();
                    return;

                case PAUSE_ACTION:
                    pauseWorkout();
                    return;

                case RESUME_ACTION:
                    resumeWorkout();
                    return;

                case LAP_ACTION:
                    lap();
                    return;

                case SET_MAX_RECOVERY_AGE_MS_ACTION:
                    // A missing or negative value leaves the stored age unchanged. The next
                    // START_RECOVERY reads the new age.
                    long maxAgeMs = intent.getLongExtra("maxForegroundRecoveryAgeMs", -1);
                    LOG.i("onReceive setting maxForegroundRecoveryAgeMs", maxAgeMs);
                    if (maxAgeMs >= 0) prefs.putLong("maxForegroundRecoveryAgeMs", maxAgeMs);
                    return;

                default:
                    break;
            }
            // Reached only by a break, such as a bad import path, or by an action not listed.
            Log2.errorArgs(TAG, "onReceive action FAILED", action);
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(START_ACTION);
            intentFilter.addAction(STOP_ACTION);
            intentFilter.addAction(PAUSE_ACTION);
            intentFilter.addAction(RESUME_ACTION);
            intentFilter.addAction(SESSION_ACTION);
            intentFilter.addAction(LAP_ACTION);
            intentFilter.addAction(SET_MAX_RECOVERY_AGE_MS_ACTION);

            intentFilter.addAction(IMPORT_FIT_ANDROID_ACTION);
            intentFilter.addAction(IMPORT_FIT_CRUX_ACTION);

            intentFilter.addAction(EDIT_FIT_ACTION);

            intentFilter.addAction(FLUSH_ACTION);
            intentFilter.addAction(DUMP_ACTION);
        }

        // Writes one row per entry of ALL_PAIRS. The value column is set only when the period
        // returns a value, and each row is flushed as soon as it is written.
        void writePeriod(@NonNull CruxDataTypeProviderPeriod period, @NonNull String name, @NonNull CsvWriter csv) {
            java.util.Collection<DataTypeAvgPair> allPairs = DataTypeAvgPair.ALL_PAIRS;

            for (DataTypeAvgPair pair : allPairs) {
                Double value = period.getValue(pair.dataType, pair.avgType);

                csv.setValue("period", name);
                csv.setValue("dataType", pair.dataType);
                csv.setValue("avgType", pair.avgType);
                if (value != null) {
                    csv.setValue("value", value);
                }
                csv.flush();
            }
        }
    };

    @NonNull private final StdCfgManager.CfgChangeReceiver workoutTypeListener = new StdCfgManager.CfgChangeReceiver() {
        @Override
        protected void onCfgChanged(@Nullable String appToken, int profileId, @NonNull ProfileSettingKey key, @Nullable String toValue) {
            switch (key) {
                case WORKOUT_TYPE:
                    // Apply the new workout type to the live workout
                    StdSessionWorkout wo = getWorkout();
                    // The type is re-read from configuration rather than parsed from toValue. It
                    // is applied both to the workout and to its current session.
                    if (wo != null) {
                        int wot = StdCfgManager.getInstance().getWorkoutType(null, null);
                        wo.setWorkoutTypeForWorkout(wot);
                        wo.setWorkoutTypeForSession(wot);
                    }
                    break;

                default:
                    break;
            }
        }
    };
}
