/*
 * Decides, sensor kind by sensor kind, whether connection parameters should be offered, and builds
 * them. Each final get…CpSet method first asks a protected predicate (shouldUse… or
 * supportsAccel). If the answer is yes, it calls a protected create… factory and wraps a non-null
 * result in a ConnectionParamsSet; otherwise it returns null, logging a warning when the factory
 * found nothing. The predicates read the session manager (a workout current or imminent) and the
 * configured workout type. Only GPS also depends on the enabled flag. Subclasses change behaviour
 * by overriding the predicates and factories, not the final getters.
 */
package app.sensor.std;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;
import app.sensor.model.AccelConnectionParams;
import app.sensor.model.BarometerConnectionParams;
import app.sensor.model.ConnectionParamsSet;
import app.sensor.model.GpsConnectionParams;
import app.sensor.model.TempConnectionParams;
import app.config2.StdCfgManager;
import app.fit.session.StdSessionManager;

import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

/**
 * A Std sensor configuration manager - determines when various sensors should be turned on.
 */
public class SensorCfgManager extends StdManager {

    private static final String TAG = "StdSensorCfgManager";

    private static final PrefixLogger log = new PrefixLogger(SensorCfgManager.TAG);

    /**
     * Cached singleton looked up through StdApp.getManager; getInstance is synchronized so
     * concurrent first calls perform the lookup once.
     */
    @SuppressLint("StaticFieldLeak")
    private static SensorCfgManager instance;

    public SensorCfgManager(@NonNull Context ctx) {
        super(ctx);
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @NonNull
    public static synchronized SensorCfgManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(SensorCfgManager.class);
        }
        return instance;
    }

    /**
     * Holder for mutable flags that also serves as the lock for them; enabled starts true, so GPS
     * is allowed until setEnabled(false) is called.
     */
    private static class CfgFlags {
        private boolean enabled = true;
    }

    @NonNull
    private final CfgFlags flags = new CfgFlags();

    /**
     * Controls whether GPS may be used.
     */
    public void setEnabled(boolean enabled) {
        // Writing under the flags monitor pairs with the synchronized read in isEnabled, so a
        // change made on one thread is seen by shouldUseGps on another.
        synchronized (flags) {
            flags.enabled = enabled;
        }
    }

    /**
     * The base supportsAccel returns false and the base createAccelSet returns null, so a subclass
     * must override both to get a non-null result here.
     */
    @Nullable
    public final ConnectionParamsSet getAccelCpSet() {
        if (!supportsAccel()) {
            return null;
        } else {
            AccelConnectionParams accelCpSet = createAccelSet();
            if (accelCpSet != null) {
                return new ConnectionParamsSet("accel", accelCpSet);
            } else {
                log.warn("getAccelCpSet accel not supported");
                return null;
            }
        }
    }

    @Nullable
    public final ConnectionParamsSet getBaromCpSet() {
        if (!shouldUseBarom()) {
            return null;
        } else {
            BarometerConnectionParams cp = createBaromSet();
            if (cp != null) {
                return new ConnectionParamsSet("barom", cp);
            } else {
                log.warn("getBaromCpSet barom not supported");
                return null;
            }
        }
    }

    @Nullable
    public final ConnectionParamsSet getGpsCpSet() {
        if (!shouldUseGps()) {
            return null;
        } else {
            GpsConnectionParams cp = createGpsSet();
            if (cp != null) {
                // Unlike the other sets, which use fixed names, the GPS set is named by the id the
                // parameters report themselves.
                return new ConnectionParamsSet(cp.getId(), cp);
            } else {
                log.warn("getGpsCpSet gps not supported");
                return null;
            }
        }
    }

    @Nullable
    public final ConnectionParamsSet getTempCpSet() {
        if (!shouldUseTemp()) {
            return null;
        } else {
            TempConnectionParams cp = createTempSet();
            if (cp != null) {
                return new ConnectionParamsSet("temp", cp);
            } else {
                log.warn("getTempCpSet temp not supported");
                return null;
            }
        }
    }

    public int getExtraSensorCount() {
        return 0;
    }

    public boolean isEnabled() {
        boolean isEnabled;
        synchronized (flags) {
            isEnabled = flags.enabled;
        }
        return isEnabled;
    }

    /**
     * True only when a workout is running or imminent and the configured workout type is outdoor;
     * unlike GPS, the enabled flag is not consulted.
     */
    protected boolean shouldUseBarom() {
        StdSessionManager s = StdSessionManager.getInstance();
        boolean useBarom = s.hasWorkout() || s.hasImminent();
        if (useBarom) {
            StdCfgManager c = StdCfgManager.getInstance();
            useBarom = CruxWorkoutType.isOutdoor(c.getWorkoutType(null, null));
            if (useBarom) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * The enabled check comes first, so a disabled manager returns false without touching the
     * session or configuration managers.
     */
    protected boolean shouldUseGps() {
        if (!isEnabled()) {
            return false;
        }
        boolean useGps = false;
        StdSessionManager s = StdSessionManager.getInstance();
        useGps = s.hasWorkout() || s.hasImminent();
        if (useGps) {
            StdCfgManager c = StdCfgManager.getInstance();
            useGps = CruxWorkoutType.isOutdoor(c.getWorkoutType(null, null));
            if (useGps) {
                return true;
            } else {
                return false;
            }
        }
        return useGps;
    }

    /**
     * Any current or imminent workout enables temperature, whatever its type.
     */
    protected boolean shouldUseTemp() {
        StdSessionManager s = StdSessionManager.getInstance();
        return s.hasWorkout() || s.hasImminent();
    }

    protected boolean supportsAccel() {
        return false;
    }

    @Override
    @CallSuper
    protected void onStart3() {

    }

    @Override
    @CallSuper
    protected void onStop() {

    }

    @Nullable
    protected AccelConnectionParams createAccelSet() {
        return null;
    }

    @Nullable
    protected BarometerConnectionParams createBaromSet() {
        // createIfSupported may return null, which getBaromCpSet then logs as unsupported.
        return BarometerConnectionParams.createIfSupported(getAppContext(), 1000000);
    }

    @Nullable
    protected GpsConnectionParams createGpsSet() {
        StdCfgManager c = StdCfgManager.getInstance();
        // The moving flag passed to the GPS parameters is true only when the configured workout
        // type counts as a run.
        boolean moving = CruxWorkoutType.isRun(c.getWorkoutType(null, null));
        return GpsConnectionParams.create(getAppContext(), 1000L, 0f, 20f, 0, moving);
    }

    @Nullable
    protected TempConnectionParams createTempSet() {
        // Detection may find no sensor and return null, which getTempCpSet logs and turns into a
        // null set.
        return TempConnectionParams.detectTemperatureSensor(getAppContext());
    }

}
