/*
 * Decides from live speed readings whether the current workout is moving, and auto-pauses or
 * auto-resumes the session when that verdict changes. On every time tick it rebuilds its processor
 * set if the configured workout type has changed, polls every processor, and then merges their
 * verdicts into one tri-state value. Processors read the pause threshold through one shared
 * SpeedSource, which is backed by a lazily cached configuration value. A configuration listener is
 * attached in onStart3 and detached in onStop, and it clears that cache when the profile, workout
 * type or threshold changes.
 */
package app.autopause;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.CallSuper;

import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import app.config2.StdCfgManager.CfgChangeReceiver;
import app.fit.session.StdSessionManager;
import app.log.PrefixLogger;
import app.units.Speed;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class AutoPauseManager extends StdManager {

    private static final String TAG = "StdAutoPauseManager";
    private static final PrefixLogger log = new PrefixLogger(TAG);

    /**
     * Each processor watches one of these instant speed channels, and the workout type decides
     * which ones are used.
     */
    private static final CruxDefn bikeDefn = CruxDefn.instant(CruxDataType.SPEED_BIKE);
    private static final CruxDefn gpsDefn = CruxDefn.instant(CruxDataType.SPEED_GPS);
    private static final CruxDefn runDefn = CruxDefn.instant(CruxDataType.SPEED_RUN);
    private static final CruxDefn speedDefn = CruxDefn.instant(CruxDataType.SPEED);

    /**
     * Filled lazily by getInstance from the app's manager registry and reused after that.
     */
    @Nullable
    @SuppressLint("StaticFieldLeak")
    private static AutoPauseManager instance;

    /**
     * Workout type the current processors were built for. It is null until the first check, so the
     * first call always builds a set.
     */
    @Nullable
    private Integer workoutType;

    /**
     * Threshold cache. Null means the value must be read again from configuration on its next use.
     */
    private final AtomicReference<Float> cachedSpeed = new AtomicReference<>();

    /**
     * One source is shared by every processor, so all of them see the same cached threshold.
     */
    @NonNull
    private final AutoPauseProcessor.SpeedSource speedSource = new AutoPauseProcessor.SpeedSource() {
        @Override
        public float getSpeed() {
            return getAutoPauseSpeedMps();
        }
    };

    @NonNull
    private final Set<AutoPauseProcessor> processors = new HashSet<>();

    /**
     * Combined verdict: true is moving, false is stopped, null is unknown. It starts as null, so
     * the first definite verdict always triggers a session call.
     */
    @Nullable
    private Boolean moving = null;

    public AutoPauseManager(@NonNull Context context) {
        super(context);
    }

    /**
     * Cheap when the type is unchanged, so it can run on every tick. On a change it discards every
     * processor, and with them their speed history, before building new ones.
     */
    private void checkCreateProcessors() {
        int cruxWorkoutType = StdCfgManager.getInstance().getWorkoutType(null, null);

        if (equal(workoutType, cruxWorkoutType)) {
            return;
        }

        log.debug("checkCreateProcessors CruxWorkoutType changed from", workoutType, "to", cruxWorkoutType);

        workoutType = cruxWorkoutType;
        // The set is cleared before the switch, so an unlisted type leaves it empty. updateMoving
        // then reports null, and the session is never paused or resumed.
        processors.clear();

        // Cases are CruxWorkoutType codes; unlisted types get no processor
        switch (workoutType) {
            case 12:
            case 61:
                log.debug("checkCreateProcessors indoor bike, no gps", cruxWorkoutType);
                processors.add(new BikeAutoPauseProcessor(speedSource, bikeDefn));
                break;

            case 1:
            case 3:
            case 4:
                log.debug("checkCreateProcessors outdoor run, using gps", cruxWorkoutType);
                // Two processors watch different channels here, and a moving verdict from either
                // one wins in updateMoving.
                processors.add(new BikeAutoPauseProcessor(speedSource, runDefn));
                processors.add(new BikeAutoPauseProcessor(speedSource, gpsDefn));
                break;

            case 5:
                log.debug("checkCreateProcessors indoor run, no gps", cruxWorkoutType);
                processors.add(new BikeAutoPauseProcessor(speedSource, runDefn));
                break;

            case 0:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 49:
                log.debug("checkCreateProcessors outdoor bike, using gps", cruxWorkoutType);
                processors.add(new BikeAutoPauseProcessor(speedSource, bikeDefn));
                processors.add(new BikeAutoPauseProcessor(speedSource, gpsDefn));
                break;

            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 62:
            case 63:
            case 66:
                log.debug("checkCreateProcessors", cruxWorkoutType);
                processors.add(new BikeAutoPauseProcessor(speedSource, speedDefn));
                break;
        }
    }

    /**
     * Moving beats stopped: one processor reporting moving is enough to resume. Stopped is
     * reported only when none is moving and at least one is definitely stopped. In every other
     * case, including an empty set, the result is null.
     */
    private void updateMoving() {
        for (AutoPauseProcessor processor : processors) {
            if (processor.isMoving()) {
                setMoving(true);
                return;
            }
        }

        for (AutoPauseProcessor processor : processors) {
            if (processor.isNotMoving()) {
                setMoving(false);
                return;
            }
        }

        setMoving(null);
    }

    /**
     * Null-safe equality: two nulls count as equal, and a null receiver never reaches equals.
     */
    private static boolean equal(@Nullable Object o1, @Nullable Object o2) {
        if (o1 == null) return o2 == null;
        return o1.equals(o2);
    }

    @NonNull
    public static synchronized AutoPauseManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(AutoPauseManager.class);
        }
        return instance;
    }

    /**
     * The value is in metres per second, as the kph conversion in the log line shows. The
     * processors treat zero or a negative value as auto-pause being disabled.
     */
    private float getAutoPauseSpeedMps() {
        Float speed = cachedSpeed.get();

        if (speed == null) {
            speed = StdCfgManager.getInstance().getAutoPauseSpeed(null, null);
            cachedSpeed.set(speed);
            log.verbose("getAutoPauseSpeedMps new cached value", speed, Speed.mpsToKilometersPerHour(speed), "kph");
        }

        return speed;
    }

    /**
     * Session calls happen only when the value actually changes to a definite one. A change to
     * null leaves the session as it is, so the sequence true, null, true calls autoResumeWorkout
     * twice.
     */
    private void setMoving(@Nullable Boolean m) {
        if (!equal(m, moving)) {
            log.debug("setMoving changed from", moving, "to", m);
            moving = m;
            if (m != null) {
                if (m) {
                    log.debug("setMoving autoResumeWorkout");
                    StdSessionManager.getInstance().autoResumeWorkout();
                } else {
                    log.debug("setMoving autoPauseWorkout");
                    StdSessionManager.getInstance().autoPauseWorkout();
                }
            }
        }
    }

    /**
     * Order matters here. The processors are refreshed first so a workout type change takes effect
     * in the same tick, and the combined verdict is computed only after every processor has
     * polled.
     */
    @Override
    public void onTimeTick(long sec) {
        super.onTimeTick(sec);
        checkCreateProcessors();
        for (AutoPauseProcessor processor : processors) {
            processor.poll(sec);
        }
        updateMoving();
    }

    @CallSuper
    @Override
    public void onStart3() {
        log.debug("onStart");
        // Paired with the detach in onStop, so configuration changes are tracked only while the
        // manager is started.
        cfgListener.attach(getAppContext());
    }

    @CallSuper
    @Override
    public void onStop() {
        log.debug("onStop");
        cfgListener.detach();
    }

    @Nullable
    public Boolean getMoving() {
        return moving;
    }

    //*********************************************************************************************
    // StdCfgManager.CfgChangeReceiver
    //*********************************************************************************************

    @NonNull
    private final CfgChangeReceiver cfgListener = new CfgChangeReceiver() {
        @Override
        protected void onCfgChanged(@Nullable String gcTag,
                                    int gcProfileId,
                                    @NonNull ProfileSettingKey key,
                                    @Nullable String valueStr) {
            // Only these three keys affect the processor set or the threshold; every other key is
            // ignored.
            switch (key) {
                case PROFILE_ID:
                case WORKOUT_TYPE:
                case AUTO_PAUSE_SPEED:
                    log.debug("<< StdCfgManager onCfgChanged", gcTag, gcProfileId, key);
                    checkCreateProcessors();
                    // The cache is cleared rather than reloaded, so the next speedSource call
                    // reads the threshold again from configuration.
                    cachedSpeed.set(null);
                    break;
            }
        }
    };

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }
}
