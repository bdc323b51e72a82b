/*
 * Runs the trainer's control state: each set*Mode call records the mode through
 * MelnomexStore.setModeIfChanged and broadcasts only when the stored mode changes. It then writes
 * any non-null targets and calls refreshDevices, so every sensor's MelnomexProcessor gets
 * updateState. Between onStart3 and onStop, three listeners feed the same setters: plan
 * broadcasts, bolt sensor status, and intents that carry mode requests. onTimeTick polls the
 * presence detector, whose changes go out as presence broadcasts. Grade overrides live in
 * MelnomexStore's static fields, shared with the store's getters, and create() turns the stored
 * mode and targets into MELNOMEX_* session values.
 */
package app.melnomex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.CallSuper;

import broadcast.BroadcastSender;
import app.config2.FileManager;
import app.config2.StdCfgManager;
import app.device.api.TrainerControl;
import app.fit.session.DataResults;
import app.log.Log2;
import app.util2.MathUtils;
import app.receiver.ReceiverController;
import app.receiver.SimpleReceiver;
import app.sensor.model.ConnectionParamsSet;
import app.sensor.model.DeviceType;
import app.sensor.processor.MelnomexProcessor;
import app.sensor.processor.RemoteSensor;
import app.sensor.processor.RemoteSensorProcessor;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.units.TimeInstant;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.plan.StdPlanManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Singleton manager that holds the trainer mode and its targets, broadcasts mode and presence
 * changes, and pushes every change to each sensor's MelnomexProcessor. It also supplies the MELNOMEX_*
 * values for the session.
 */
public class MelnomexManager extends StdManager implements DataResults.StdValueFactory {

    @NonNull
    private static final String TAG = "StdMelnomexManager";

    /**
     * Filled on first use by getInstance or getSharedInstance from the StdApp registry. Both
     * methods are static synchronized, so they lock on the class while they check and assign.
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static MelnomexManager sInstance;

    /**
     * Mode values are stored as ints in MelnomexStore preferences, so existing numbers must not be
     * renumbered.
     */
    public static class MelnomexMode {

        /**
         * SOURCE retention means the annotation is dropped at compile time; it only marks int
         * parameters and fields that hold one of the MODE_* constants.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ModeDef {}

        /**
         * MelnomexStore.getMode also reports MODE_STD when no mode has been stored yet.
         */
        public static final int MODE_PASSIVE = 0;
        public static final int MODE_STD = 1;
        public static final int MODE_ERG = 2;
        public static final int MODE_ROUTE = 3;
        public static final int MODE_RESISTANCE = 4;
        public static final int MODE_PLAN = 5;
        public static final int MODE_SIM = 6;

        /**
         * Predicates exist for the ERG, passive, resistance, route, sim and std modes; MODE_PLAN
         * has none.
         */
        public static boolean isErg(@ModeDef int mode) {
            return mode == MODE_ERG;
        }

        public static boolean isPassive(@ModeDef int mode) {
            return mode == MODE_PASSIVE;
        }

        public static boolean isResistance(@ModeDef int mode) {
            return mode == MODE_RESISTANCE;
        }

        public static boolean isRoute(@ModeDef int mode) {
            return mode == MODE_ROUTE;
        }

        public static boolean isSim(@ModeDef int mode) {
            return mode == MODE_SIM;
        }

        public static boolean isStd(@ModeDef int mode) {
            return mode == MODE_STD;
        }

    }

    /**
     * Subclass and override onModeChanged/onPresenceChanged to follow trainer state. The send
     * methods are private, so only MelnomexManager emits these actions.
     */
    public static class MelnomexBroadcastReceiver extends BroadcastSender {

        /**
         * The prefix is the manager's log tag plus a dot, so both action strings are scoped to
         * this manager.
         */
        private static final String PREFIX = "StdMelnomexManager.";

        private static final String ACTION_MODE_CHANGED = PREFIX + "MELNOMEX_MODE_CHANGED";

        private static final String ACTION_PRESENCE_CHANGED = PREFIX + "MELNOMEX_PRESENCE_CHANGED";

        /**
         * The mode travels as the "mode" int extra, which onIntentReceived reads back with -1 as
         * the missing value.
         */
        private static void sendModeChanged(@NonNull Context context, @MelnomexMode.ModeDef int mode) {
            Intent intent = new Intent(ACTION_MODE_CHANGED);
            intent.putExtra("mode", mode);
            sendIntent(context, intent);
        }

        private static void sendPresenceChanged(@NonNull Context context, boolean present) {
            // The boolean is packed by ReceiverController.createBooleanIntent, and
            // onIntentReceived unpacks it with readBooleans()[0].
            sendIntent(context, ReceiverController.createBooleanIntent(ACTION_PRESENCE_CHANGED, present));
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_PRESENCE_CHANGED);
            filter.addAction(ACTION_MODE_CHANGED);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            if (action.equals(ACTION_PRESENCE_CHANGED)) {
                onPresenceChanged(ReceiverController.readBooleans(intent)[0]);
            } else if (action.equals(ACTION_MODE_CHANGED)) {
                @MelnomexMode.ModeDef int mode = intent.getIntExtra("mode", -1);
                // -1 is not one of the MODE_* values, so an intent without a "mode" extra is
                // dropped instead of being passed on.
                if (mode != -1) onModeChanged(mode);
            }
        }

        /**
         * The default is a no-op; a subclass overrides only the events it needs.
         */
        protected void onModeChanged(@MelnomexMode.ModeDef int mode) {
            // Override
        }

        protected void onPresenceChanged(boolean present) {
            // Override
        }

    }

    @NonNull
    private final MelnomexStore mMelnomexStore;

    @NonNull
    private final MelnomexDetector mMelnomexModeListener = new MelnomexDetector() {
        @Override
        protected void onPresenceChanged(boolean present) {
            Log2.iArg(TAG, "onMelnomexModeChanged", present);
            MelnomexBroadcastReceiver.sendPresenceChanged(getAppContext(), present);
        }
    };

    @NonNull
    private final StdPlanManager.PlanBroadcastReceiver mPlanListener = new StdPlanManager.PlanBroadcastReceiver() {
        @Override
        protected void onActionValueNum(@NonNull CruxPlanActionType actionType, double actionValue) {
            // Only action types that change a power or level target cause a refresh; any other
            // plan action falls through and does nothing.
            switch (actionType) {
                case ERG:
                case LEVEL:
                case PWR_HI:
                case PWR_LO:
                case PERCENT_FTP_HI:
                case PERCENT_FTP_LO:
                    Log2.dArgs(TAG, "<< StdPlanManager onActionValue", actionType, actionValue);
                    // The store is not written here. Only the processors are told to update, so
                    // they can apply the plan's new value.
                    refreshDevices();
                    break;
            }
        }

        @Override
        protected void onSelectedPlanChanged() {
            // Go melnomex plan mode when a plan is selected
            CruxPlan plan = StdPlanManager.getInstance().getSelectedPlan();
            // A deselected plan (null) leaves the current mode as it is; only a selection switches
            // to plan mode.
            if (plan != null) {
                Log2.d(TAG, "<< StdPlanManager onSelectedPlanChanged plan selected, go to plan mode", plan);
                setPlanMode();
            }
        }

    };

    @NonNull
    private final RemoteSensorProcessor.Events sensorListener = new RemoteSensorProcessor.Events() {
        @Override
        protected void onSensorStatus(int sensorId, @NonNull CruxBoltSensorId boltSensorId) {
            StdSensor sensor = StdSensorManager.getInstance().getSensorById(sensorId);
            // Status for a sensor id or bolt entry that StdSensorManager doesn't know is ignored,
            // which the next check also does.
            if (sensor == null) return;

            RemoteSensor remoteSensor = sensor.getBoltEntry(boltSensorId);
            if (remoteSensor == null) return;

            final DeviceType productType = remoteSensor.getProductType();

            if (productType == DeviceType.WAHOO_MELNOMEX_CLIMB) {
                if (remoteSensor.getConnectionState().isConnected()) {
                    StdCfgManager.getInstance().setSensorHasClimb(null, sensorId, sensor.getSensorType());
                } else {
                    // Clearing the static grade override on disconnect makes getEffectiveGrade
                    // return 0.0 and stops applyGrade from writing an override until setGrade sets
                    // one again.
                    MelnomexStore.setGradeOverride(null);
                }
            }

            if (productType == DeviceType.WAHOO_DIRCON_ETHERNET) {
                if (remoteSensor.getConnectionState().isConnected()) {
                    // Only a connect is recorded for DIRCON; a disconnect leaves the config as it
                    // is.
                    StdCfgManager.getInstance().setSensorHasDircon(null, sensorId, sensor.getSensorType());
                }
            }
        }
    };

    @NonNull
    private final SimpleReceiver intentReceiver = new SimpleReceiver() {

        static final String PREFIX = "com.ralrevio.support.melnomex.StdMelnomexManager.";
        static final String ACTION_ERG = PREFIX + "ERG";
        static final String ACTION_RES = PREFIX + "RES";
        static final String ACTION_STD = PREFIX + "STD";
        static final String ACTION_SIM = PREFIX + "SIM";
        static final String ACTION_PRESENT = PREFIX + "PRESENT";

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_ERG);
            filter.addAction(ACTION_RES);
            filter.addAction(ACTION_STD);
            filter.addAction(ACTION_SIM);
            filter.addAction(ACTION_PRESENT);
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.w(TAG, "onReceive", action);

            switch (action) {
                case ACTION_ERG: {
                    // For example, an ERG intent without "watts" reads -1, becomes null, and
                    // setErgMode(null) switches to ERG mode but keeps the stored erg-watts.
                    Integer watts = intent.getIntExtra("watts", -1);
                    if (watts == -1) watts = null;
                    setErgMode(watts);
                    break;
                }
                case ACTION_RES: {
                    Integer percent = intent.getIntExtra("percent", -1);
                    if (percent == -1) percent = null;
                    setResistanceMode(percent);
                    break;
                }
                case ACTION_STD: {
                    Integer level = intent.getIntExtra("level", -1);
                    if (level == -1) level = null;
                    setStandardMode(level);
                    break;
                }
                case ACTION_SIM: {
                    Float simRoll = intent.getFloatExtra("roll", -1f);
                    // The Float is unboxed and compared with -1, so only an exact -1 roll means
                    // "not given"; grade uses -2.0 as its sentinel instead.
                    if (simRoll == -1) simRoll = null;

                    Float simWind = intent.getFloatExtra("wind", -1f);
                    if (simWind == -1) simWind = null;

                    Double simGrade = intent.getDoubleExtra("grade", -2.0);
                    if (simGrade == -2.0) simGrade = null;

                    // The SIM action calls setRouteMode, not setSimMode, so it sets MODE_ROUTE and
                    // writes the route-* settings; the null weight also removes the stored
                    // std-weight.
                    setRouteMode(simRoll, simWind, simGrade, null, null);
                    break;
                }
                case ACTION_PRESENT: {
                    // The extra is an int, and only the value 1 means present; a missing extra or
                    // any other number sets the override to false.
                    boolean presence = intent.getIntExtra("present", 0) == 1;
                    mMelnomexModeListener.setPresenceOverride(presence);
                }
            }
        }
    };

    public MelnomexManager(@NonNull Context appContext) {
        super(appContext);
        mMelnomexStore = new MelnomexStore(appContext);
        // The flag is read once, at construction; changing it later has no effect until a new
        // manager is built.
        if (FileManager.isFlagEnabled("cfg_StdMelnomexManager_forceMelnomexAnt")) {
            ConnectionParamsSet.setPreferAntMelnomex(true);
        }
    }

    /**
     * Writes the bike id and copies its two coefficients into the route settings, but neither
     * changes the mode nor calls refreshDevices.
     */
    public void setRouteBike(@NonNull BikeResistancePreset bikeType) {
        mMelnomexStore.setRouteBike(bikeType);
    }

    public void setSimMode(@Nullable Float roll,
                           @Nullable Float windResis,
                           @Nullable Float effectiveWindResis,
                           @Nullable Float effectiveWindSpeed2,
                           @Nullable Float effectiveWeight) {

        Log2.iArgs(TAG, "setSimMode roll=" + roll, "wind=" + windResis, "grade=" + effectiveWindResis);
        if (mMelnomexStore.setModeIfChanged(MelnomexMode.MODE_SIM)) {
            MelnomexBroadcastReceiver.sendModeChanged(getAppContext(), MelnomexMode.MODE_SIM);
        }

        if (roll != null) mMelnomexStore.setSimRollResisCoef(roll);
        if (windResis != null) mMelnomexStore.setSimWindResisCoef(windResis);
        if (effectiveWindSpeed2 != null) mMelnomexStore.setSimWindSpeed(effectiveWindSpeed2);
        if (effectiveWindResis != null) {
            mMelnomexStore.setSimGrade(effectiveWindResis);
            applyGrade(toPercent(effectiveWindResis));
        }

        mMelnomexStore.setStdWeight(effectiveWeight);
        refreshDevices();
    }

    public void setSimBike(@NonNull BikeResistancePreset simBike) {
        mMelnomexStore.setSimBike(simBike);
    }

    public void setStandardMode(@Nullable Integer standardMode) {
        Log2.iArg(TAG, "setStandardMode", standardMode);
        // Levels 0 to 9 are accepted. An out-of-range level is logged and returned before the mode
        // changes, while null switches the mode and keeps the stored level.
        if ((standardMode != null) && ((standardMode < 0) || (standardMode > 9))) {
            Log2.errorWithStackTrace(TAG, "setStandardMode invalid standard level", standardMode);
            return;
        }
        if (mMelnomexStore.setModeIfChanged(MelnomexMode.MODE_STD)) {
            MelnomexBroadcastReceiver.sendModeChanged(getAppContext(), MelnomexMode.MODE_STD);
        }
        if (standardMode != null) mMelnomexStore.setStdLevel(standardMode);
        refreshDevices();
    }

    public void setGrade(double grade) {
        // Sets only the static override, with no mode change or refresh. The override is read as a
        // percent: getSimGrade divides it by 100, so 5.0 means a 5% grade.
        MelnomexStore.setGradeOverride(grade);
    }

    @Override
    public void onTimeTick(long timeMs) {
        super.onTimeTick(timeMs);
        // Polling the detector on each tick is what produces presence broadcasts; without ticks,
        // presence changes go unreported.
        mMelnomexModeListener.update();
    }

    @Override
    @CallSuper
    protected void onStart3() {
        Log2.i(TAG, "onStart");
        Context context = getAppContext();
        // The three listeners are attached here and detached in onStop; the public setters still
        // work while they are detached.
        mPlanListener.attach(context);
        sensorListener.attach(context);
        intentReceiver.attach(context);
    }

    @Override
    @CallSuper
    protected void onStop() {
        Log2.i(TAG, "onStop");
        mPlanListener.detach();
        sensorListener.detach();
        intentReceiver.detach();
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @NonNull
    public static synchronized MelnomexManager getInstance() {
        // The first successful lookup is cached and returned on every later call.
        if (sInstance == null) {
            sInstance = StdApp.getManager(MelnomexManager.class);
        }
        return sInstance;
    }

    /**
     * Returns null while no MelnomexManager is registered. A null result isn't cached, so a later
     * call retries.
     */
    @Nullable
    public static synchronized MelnomexManager getSharedInstance() {
        if (sInstance == null) {
            sInstance = StdApp.getManagerOrNull(MelnomexManager.class);
        }
        return sInstance;
    }

    public float clampGrade(float grade) {
        // The bounds come from MelnomexStore: getEffectiveGrade(), which is 0.0 unless a grade
        // override is set and presence is explicitly false, and getMaxGrade(), which is 0.4.
        return MathUtils.clampFloat(grade, MelnomexStore.getEffectiveGrade().floatValue(), MelnomexStore.getMaxGrade().floatValue());
    }

    private static double toPercent(double grade) {
        // Converts a fractional grade to a percent, for example 0.05 to 5.0, the unit applyGrade
        // and the grade override use.
        return grade * 100.0;
    }

    /**
     * Pushes the current store state to every sensor that has a MelnomexProcessor. Sensors without
     * one are skipped.
     */
    private void refreshDevices() {
        StdSensorManager sensorManager = StdSensorManager.getInstance();

        for (StdSensor sensor : sensorManager.getSensors()) {
            // Each sensor's processor is found by class, so one call updates every sensor that has
            // a MelnomexProcessor.
            MelnomexProcessor kickProcessor = sensor.getProcessor(MelnomexProcessor.class);
            if (kickProcessor == null) continue;
            kickProcessor.updateState();
        }
    }

    public int getErgWatts() {
        return mMelnomexStore.getErgWatts();
    }

    public int getMode() {
        return mMelnomexStore.getMode();
    }

    public int getResistancePercent() {
        return mMelnomexStore.getResistancePercent();
    }

    @NonNull
    public BikeResistancePreset getRouteBikeType() {
        return mMelnomexStore.getRouteBikeType();
    }

    public float getRouteGrade() {
        return mMelnomexStore.getRouteGrade();
    }

    public float getRouteRollResisCoef() {
        return mMelnomexStore.getRouteRollResisCoef();
    }

    public float getRouteWindResisCoef() {
        return mMelnomexStore.getRouteWindResisCoef();
    }

    public float getRouteWindSpeed() {
        return mMelnomexStore.getRouteWindSpeed();
    }

    @NonNull
    public BikeResistancePreset getSimBikeType() {
        return mMelnomexStore.getSimBikeType();
    }

    public float getSimGrade() {
        return mMelnomexStore.getSimGrade();
    }

    public float getSimRollResisCoef() {
        return mMelnomexStore.getSimRollResisCoef();
    }

    public float getSimWindResisCoef() {
        return mMelnomexStore.getSimWindResisCoef();
    }

    public float getSimWindSpeed() {
        return mMelnomexStore.getSimWindSpeed();
    }

    public int getStdLevel() {
        return mMelnomexStore.getStdLevel();
    }

    @Nullable
    public Double getGradeOverride() {
        return MelnomexStore.getGradeOverride();
    }

    @Nullable
    public Double getRollOverride() {
        return MelnomexStore.getRollOverride();
    }

    @Nullable
    public Double getWindOverride() {
        return MelnomexStore.getWindOverride();
    }

    public boolean hasGradeOverride() {
        return MelnomexStore.getGradeOverride() != null;
    }

    @Override
    @NonNull
    public DataResults create(@NonNull CruxDefn defn) {
        CruxDataType dataType = defn.getCruxDataType();
        // The mode is read once, so every branch works from the same stored value.
        int mode = getMode();
        // A target type is fresh only in its matching mode and waiting otherwise; for example, in
        // ERG mode MELNOMEX_LVL returns waiting. MELNOMEX_MODE is always fresh, with the mode int
        // as its value.
        switch (dataType) {
            case MELNOMEX_ERG:
                if (MelnomexMode.isErg(mode)) {
                    return DataResults.createFresh(defn, TimeInstant.currentMillis(), getErgWatts());
                } else {
                    return DataResults.createWaiting(defn);
                }
            case MELNOMEX_LVL:
                if (MelnomexMode.isStd(mode)) {
                    return DataResults.createFresh(defn, TimeInstant.currentMillis(), getStdLevel());
                } else {
                    return DataResults.createWaiting(defn);
                }
            case MELNOMEX_RES:
                if (MelnomexMode.isResistance(mode)) {
                    return DataResults.createFresh(defn, TimeInstant.currentMillis(), getResistancePercent());
                } else {
                    return DataResults.createWaiting(defn);
                }
            case MELNOMEX_MODE:
                return DataResults.createFresh(defn, TimeInstant.currentMillis(), mode);
            default:
                // Only the four MELNOMEX_* types are expected here. Any other type is reported and
                // returned as not sourced.
                Log2.reportAssertion(dataType.name());
                return DataResults.createNotSourced(defn);
        }
    }

    /**
     * Last presence written to MelnomexStore. It is null until someone reports it, and it isn't the
     * detector's state.
     */
    @Nullable
    public Boolean getMelnomexPresent() {
        return MelnomexStore.getMelnomexPresent();
    }

    /**
     * Live detector state, which can differ from getMelnomexPresent().
     */
    public boolean isMelnomexPresent() {
        return mMelnomexModeListener.isConnected();
    }

    public void setErgMode(@Nullable Integer ergMode) {
        Log2.iArg(TAG, "setErgMode", ergMode);
        // Watts from 0 to 999 are accepted; anything outside that range is logged and returned
        // before the mode is touched.
        if ((ergMode != null) && ((ergMode < 0) || (ergMode > 999))) {
            Log2.errorWithStackTrace(TAG, "setErgMode invalid erg watts", ergMode);
            return;
        }
        if (mMelnomexStore.setModeIfChanged(MelnomexMode.MODE_ERG)) {
            MelnomexBroadcastReceiver.sendModeChanged(getAppContext(), MelnomexMode.MODE_ERG);
        }
        if (ergMode != null) mMelnomexStore.setErgWatts(ergMode);
        refreshDevices();
    }

    public void setMode(@NonNull TrainerControl.TrainerMode trainerMode) {
        Log2.iArg(TAG, "setMode", trainerMode);

        // Every branch passes null targets, so only the mode changes. SIM maps to route mode, not
        // setSimMode, and any trainer mode other than ERG, RESISTANCE or SIM falls back to
        // standard mode.
        switch (trainerMode) {
            case ERG:
                setErgMode(null);
                break;
            case RESISTANCE:
                setResistanceMode(null);
                break;
            case SIM:
                setRouteMode(null, null, null, null, null);
                break;
            default:
                setStandardMode(null);
                break;
        }
    }

    /**
     * Unlike the target-setting modes, this writes and broadcasts the mode only and never calls
     * refreshDevices; setPlanMode does the same.
     */
    public void setPassiveMode() {
        Log2.i(TAG, "setPassiveMode");
        if (mMelnomexStore.setModeIfChanged(MelnomexMode.MODE_PASSIVE)) {
            MelnomexBroadcastReceiver.sendModeChanged(getAppContext(), MelnomexMode.MODE_PASSIVE);
        }
    }

    public void setPlanMode() {
        Log2.i(TAG, "setPlanMode");
        if (mMelnomexStore.setModeIfChanged(MelnomexMode.MODE_PLAN)) {
            MelnomexBroadcastReceiver.sendModeChanged(getAppContext(), MelnomexMode.MODE_PLAN);
        }
    }

    public void setResistanceMode(@Nullable Integer resistanceMode) {
        Log2.iArg(TAG, "setResistanceMode", resistanceMode);
        // Percentages from 0 to 100 are accepted; anything outside that range is logged and
        // returned before the mode is touched.
        if ((resistanceMode != null) && ((resistanceMode < 0) || (resistanceMode > 100))) {
            Log2.errorWithStackTrace(TAG, "setResistanceMode invalid resistance percent", resistanceMode);
            return;
        }
        if (mMelnomexStore.setModeIfChanged(MelnomexMode.MODE_RESISTANCE)) {
            MelnomexBroadcastReceiver.sendModeChanged(getAppContext(), MelnomexMode.MODE_RESISTANCE);
        }
        if (resistanceMode != null) mMelnomexStore.setResistancePercent(resistanceMode);
        refreshDevices();
    }

    public void setRouteMode(@Nullable Float streetRoll, @Nullable Float streetWind, @Nullable Double streetGrade, @Nullable Float routeWind, @Nullable Float effectiveWeight) {
        Log2.iArgs(TAG, "setRouteMode roll=" + streetRoll, "wind=" + streetWind, "grade=" + streetGrade);
        if (mMelnomexStore.setModeIfChanged(MelnomexMode.MODE_ROUTE)) {
            MelnomexBroadcastReceiver.sendModeChanged(getAppContext(), MelnomexMode.MODE_ROUTE);
        }
        if (streetRoll != null) mMelnomexStore.setRouteRollResisCoef(streetRoll);
        if (streetWind != null) mMelnomexStore.setRouteWindResisCoef(streetWind);
        // setSimWindSpeedValue writes the "route-windSpeed" key, so routeWind is the value
        // getRouteWindSpeed returns, not the sim wind speed.
        if (routeWind != null) mMelnomexStore.setSimWindSpeedValue(routeWind);
        if (streetGrade != null) {
            // The grade is stored as a fraction under route-grade (clamped to ±0.4 when read) and
            // is also passed to applyGrade as a percent.
            mMelnomexStore.setRouteGrade(streetGrade.floatValue());
            applyGrade(toPercent(streetGrade));
        }
        mMelnomexStore.setStdWeight(effectiveWeight);
        refreshDevices();
    }

    private void applyGrade(double percentGrade) {
        // Overwrites an existing grade override only when the stored presence is explicitly false;
        // a null or true presence, or no override, leaves it as it is. For example, with an
        // override of 3.0, presence false and a grade of 0.08, the override becomes 8.0.
        Boolean mKickPresent = getMelnomexPresent();

        if (hasGradeOverride()) {
            if (mKickPresent != null && !mKickPresent) {
                MelnomexStore.setGradeOverride(percentGrade);
            }
        }
    }
}
