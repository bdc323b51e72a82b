/*
 * Keeps one StdSensor per connection parameter set and brings that map back in line with the
 * paired sets and the sensor configuration through refreshSensors. refreshSensors runs at startup,
 * on profile changes, on workout-type changes, when a workout becomes imminent and on session
 * start or stop. onStart3 attaches the session, configuration, profile and broadcast listeners,
 * and onStop detaches them before releasing and dropping every sensor. A periodic tick polls each
 * sensor with the scan permission, the workout flag and the extra sensor count. registerSensor
 * merges newly seen params into a known sensor or creates a new one, and data samples, points and
 * events fan out to the registered listeners.
 */
package app.sensor.std;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.queue.adapter.WriteRequest;
import app.config2.ProfileSettingKey;
import app.config2.SettingKey;
import app.config2.StdCfgManager;
import app.fit.session.StdFitUtils;
import app.fit.session.StdSessionManager;
import app.fit.session.DataResults;
import app.fit.session.WorkoutId;
import app.log.Log2;
import app.receiver.SimpleReceiver;
import sensor.connection.SensorConnection;
import app.sensor.model.AntConnectionParams;
import app.sensor.model.ConnectionParams;
import app.sensor.model.ConnectionParamsSet;
import app.sensor.model.DeviceType;
import app.sensor.model.SimConnectionParams;
import app.sensor.processor.BaseProcessor;
import app.sensor.processor.PreferredProcessorManager;
import app.sensor.processor.StdConnectionProcessor;
import app.sim.BikePowerSimDevice;
import app.sim.FootpodSimDevice;
import app.sim.HeartRateSimDevice;
import app.sim.MelnomexBikeSimDevice;
import app.sim.SimPowerSpdCadDevice;
import app.sim.SimRflktDevice;
import app.sim.SimRpmCrankDevice;
import app.sim.SimulatedCruxDi2Device;
import app.sim.SimulatedCruxHrDevice;
import app.sim.SimulatedCruxPowerDevice;
import app.sim.SimulatedCscDevice;
import app.sim.SpeedCadenceSimDevice;
import app.util2.SafeList;
import hardware.connector.DeviceConstants;
import hardware.connector.DeviceStatus.ConnectionState;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxWorkoutState;
import com.ralrevio.crux.track.CruxWorkoutStateEventType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Owns one StdSensor per ConnectionParamsSet and keeps the map in step with pairings, workout
 * state and configuration. It also serves DataResults.StdValueFactory by handing value creation to the
 * preferred processor for each data type.
 */
public class StdSensorManager extends StdManager implements DataResults.StdValueFactory {

    @NonNull
    private static final String LOG_TAG = "StdSensorManager";

    /**
     * Lazily filled by getInstance from the app's manager registry. The suppression is needed
     * because a static field holds a manager that keeps a Context.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdSensorManager sInstance;

    /**
     * The sensors, keyed by their connection param sets
     */
    @NonNull
    private final ConcurrentHashMap<ConnectionParamsSet, StdSensor> sensors = new ConcurrentHashMap<>();

    /**
     * A copy-on-write set lets the notify methods iterate while listeners are added or removed on
     * other threads, without a ConcurrentModificationException. A listener added twice is held
     * only once.
     */
    @NonNull
    private final CopyOnWriteArraySet<SensorDataListener> dataListeners = new CopyOnWriteArraySet<>();

    // Whether the sensors may scan
    @NonNull
    private final ScanGate scanGate = new ScanGate();

    //
    //  StdSensor.SensorHost
    //

    @NonNull
    private final StdSensor.SensorHost sensorListener = new StdSensor.SensorHost() {

        // Sensors report their connection changes here, and the report is forwarded to the
        // overridable onConnectionStateChanged hook.
        @Override
        public void onConnectionChanged(@NonNull StdSensor sensor, @NonNull ConnectionState state) {
            Log2.verbose(LOG_TAG, "<< StdSensor onConnectionStateChanged", sensor, state);
            StdSensorManager.this.onConnectionStateChanged(sensor, state);
        }

        @NonNull
        @Override
        public Context getContext() {
            return StdSensorManager.this.getAppContext();
        }

        @Override
        public Boolean isWorkoutActive() {
            return StdSessionManager.getInstance().isWorkoutActive();
        }

        @Override
        public void registerManager(@NonNull BackgroundTask<?> task) {
            // Background tasks created by a sensor run on this manager's task queue rather than
            // one owned by the sensor.
            StdSensorManager.this.enqueueTask(task);
        }
    };

    //
    //  StdSensorProfileManager.ProfileBroadcasts
    //

    @NonNull
    private final StdSensorProfileManager.ProfileBroadcasts profileListener = new StdSensorProfileManager.ProfileBroadcasts() {

        @Override
        protected void onChanged() {
            StdSensorManager thiz = StdSensorManager.this;
            Log2.verbose(LOG_TAG, "<< StdSensorProfileManager onChanged");
            // Any pairing change in the profile manager triggers a full reconcile of the sensor
            // map.
            thiz.refreshSensors("profiles changed");
        }
    };

    //
    //  ADB Receiver
    //

    @NonNull
    private final SimpleReceiver intentReceiver = new SimpleReceiver() {

        // Every debug action is this prefix plus a suffix, and configureFilter registers the same
        // constants that the switch below handles.
        private static final String PREFIX = "com.ralrevio.support.stdsensors.StdSensorManager.";

        static final String ACTION_PAIR_SIM = PREFIX + "PAIR_SIM";
        static final String ACTION_PAIR_ANT = PREFIX + "PAIR_ANT";
        static final String ACTION_FORGET_ALL = PREFIX + "FORGET_ALL";
        static final String ACTION_FORGET_ALL_SIM = PREFIX + "FORGET_ALL_SIM";
        static final String ACTION_INTERRUPT_ALL = PREFIX + "INTERRUPT_ALL";
        static final String ACTION_PAIR_BTLE_ADV_NAME = PREFIX + "PAIR_BTLE_ADV_NAME";
        static final String ACTION_UNPAIR_BTLE_ADV_NAME = PREFIX + "UNPAIR_BTLE_ADV_NAME";

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.warn(LOG_TAG, "onReceive", action);
            switch (action) {
                // Unpairs every sensor currently in the map. Like every pair and unpair call in
                // this receiver, it passes the fixed value 65535 and no callback.
                case ACTION_FORGET_ALL: {
                    for (StdSensor profile : StdSensorManager.this.getSensors()) {
                        Log2.info(LOG_TAG, "onReceive un-pairing", profile);
                        StdSensorProfileManager.getInstance().unpairFromProfile(profile, 65535, null);
                    }
                    break;
                }
                case ACTION_FORGET_ALL_SIM: {
                    for (StdSensor profile : StdSensorManager.this.getSensors()) {
                        // Only sensors whose param set reports hasSpecialNetwork are unpaired, and
                        // all others keep their pairing.
                        if (profile.getDeviceParams().hasSpecialNetwork()) {
                            Log2.info(LOG_TAG, "onReceive un-pairing", profile);
                            StdSensorProfileManager.getInstance().unpairFromProfile(profile, 65535, null);
                        }
                    }
                    break;
                }
                case ACTION_PAIR_SIM:
                case ACTION_PAIR_ANT: {
                    // Ant example 
                    // adb shell am broadcast -a com.ralrevio.support.stdsensors.StdSensorManager.PAIR_ANT --es cp "ANT_PIONEER_PM_L"
                    // BTLE example 
                    // adb shell am broadcast -a com.ralrevio.support.stdsensors.StdSensorManager.PAIR_SIM --es cp "HRM"
                    String cpArg = intent.getStringExtra("cp");
                    // Without the "cp" extra nothing is registered or paired, and the broadcast is
                    // only logged.
                    if (cpArg == null) {
                        Log2.error(LOG_TAG, "onReceive no cp arg");
                        break;
                    }
                    StdSensor sensor;
                    // Each accepted code maps to a fixed set of connection params. registerSensor
                    // may hand back an existing sensor when the params merge into its set, so
                    // repeating a broadcast need not add a sensor.
                    switch (cpArg) {
                        case "HRM":
                            sensor = StdSensorManager.this.registerSensor(HeartRateSimDevice.HRM_INFO);
                            break;
                        case "RPM":
                            sensor = StdSensorManager.this.registerSensor(SimRpmCrankDevice.DEVICE_TYPE);
                            break;
                        case "PWR":
                            sensor = StdSensorManager.this.registerSensor(BikePowerSimDevice.PWR_INFO);
                            break;
                        case "RFLKT":
                            sensor = StdSensorManager.this.registerSensor(SimRflktDevice.DEVICE_TYPE);
                            break;
                        case "BLUESC":
                            sensor = StdSensorManager.this.registerSensor(SimulatedCscDevice.DEVICE_INFO);
                            break;
                        case "FOOTPOD":
                            sensor = StdSensorManager.this.registerSensor(FootpodSimDevice.FOOTPOD_INFO);
                            break;
                        case "HR_CRUX":
                            sensor = StdSensorManager.this.registerSensor(SimulatedCruxHrDevice.DEVICE_INFO);
                            break;
                        case "PWR_CRUX":
                            sensor = StdSensorManager.this.registerSensor(SimulatedCruxPowerDevice.DEVICE_INFO);
                            break;
                        case "PWR_SPD_CAD":
                            sensor = StdSensorManager.this.registerSensor(SimPowerSpdCadDevice.DEVICE_TYPE);
                            break;
                        case "SPD_CAD_CRUX":
                            sensor = StdSensorManager.this.registerSensor(SpeedCadenceSimDevice.DEVICE_INFO);
                            break;
                        case "DI2_CRUX":
                            sensor = StdSensorManager.this.registerSensor(SimulatedCruxDi2Device.DEVICE_INFO);
                            break;
                        case "TYRE_PRESSURE_CRUX_1":
                            // The two tyre-pressure codes build params that differ only in their
                            // name string.
                            sensor = StdSensorManager.this.registerSensor(new SimConnectionParams(DeviceConstants.DeviceType.TYRE_PRESSURE, DeviceType.GENERIC_TYRE_PRESSURE, "TyrePressure-1"));
                            break;
                        case "TYRE_PRESSURE_CRUX_2":
                            sensor = StdSensorManager.this.registerSensor(new SimConnectionParams(DeviceConstants.DeviceType.TYRE_PRESSURE, DeviceType.GENERIC_TYRE_PRESSURE, "TyrePressure-2"));
                            break;

                        // ANT
                        case "ANT_PIONEER_PM_L":
                            AntConnectionParams anlPMPowerCp = new AntConnectionParams(11, 1885, 5);
                            sensor = StdSensorManager.this.registerSensor(anlPMPowerCp);
                            break;

                        // BTLE
                        case "MELNOMEX_BIKE":
                            ConnectionParams melnomexBikeParams = MelnomexBikeSimDevice.MELNOMEX_INFO;
                            sensor = StdSensorManager.this.registerSensor(melnomexBikeParams);
                            break;

                        default:
                            Log2.error(LOG_TAG, "onReceive invalid cp", cpArg);
                            sensor = null;
                            break;
                    }
                    // sensor is null only for an unrecognised code, and in that case no pairing is
                    // attempted.
                    if (sensor != null) {
                        Log2.info(LOG_TAG, "onReceive pairing", sensor);
                        StdSensorProfileManager.getInstance().pairSensor(sensor, 65535, null);
                    }
                    break;
                }
                case ACTION_PAIR_BTLE_ADV_NAME: {
                    String advName = intent.getStringExtra("btle_adv_name");
                    if (advName == null) {
                        Log2.error(LOG_TAG, "onReceive no btleAdvName arg");
                        break;
                    }
                    Log2.verbose(LOG_TAG, "onReceive btleAdvName=" + advName);
                    
                    // Rather than building params directly, this pairs through a query that
                    // matches sensors by advertised name and requires them to be newly discovered,
                    // with the profile manager resolving the match.
                    SensorQuery sensorQuery = new SensorQuery()
                                .setName(advName)
                            .requireNewlyDiscovered();
                    
                    SensorFinderQuery finderQuery = new SensorFinderQuery(advName, sensorQuery);
                    StdSensorProfileManager.getInstance().pairQuery(finderQuery, 65535);
                    break;
                }
                case ACTION_UNPAIR_BTLE_ADV_NAME: {
                    String advName = intent.getStringExtra("btle_adv_name");
                    if (advName == null) {
                        Log2.error(LOG_TAG, "onReceive no btleAdvName arg");
                        break;
                    }
                    Log2.verbose(LOG_TAG, "onReceive btleAdvName=" + advName);
                    // Unpairing goes by the advertised name string itself, not by a sensor looked
                    // up in this manager's map.
                    StdSensorProfileManager.getInstance().unpairQuery(advName, 65535);
                    break;
                }
                case ACTION_INTERRUPT_ALL: {
                    for (StdSensor profile : StdSensorManager.this.getSensors()) {
                        // Connections are interrupted with a reason tag, but the sensors stay in
                        // the map and keep their pairing.
                        profile.interruptConnections("ADB-INTERRUPT_ALL");
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            // A new debug action must be added both here and to the switch in onIntentReceived, or
            // it will never be delivered or never be handled.
            filter.addAction(ACTION_PAIR_SIM);
            filter.addAction(ACTION_PAIR_ANT);
            filter.addAction(ACTION_FORGET_ALL);
            filter.addAction(ACTION_FORGET_ALL_SIM);
            filter.addAction(ACTION_INTERRUPT_ALL);
            filter.addAction(ACTION_PAIR_BTLE_ADV_NAME);
            filter.addAction(ACTION_UNPAIR_BTLE_ADV_NAME);
        }
    };

    //
    //  StdCfgManager.CfgChangeReceiver
    //

    @NonNull
    private final StdCfgManager.CfgChangeReceiver cfgListener = new StdCfgManager.CfgChangeReceiver() {

        @Override
        protected void onCfgChanged(@Nullable String appToken, int profileId, @NonNull ProfileSettingKey profileSettingKey, @Nullable String key) {
            // Only WORKOUT_TYPE triggers a refresh, and all other keys fall through the switch
            // with no effect.
            switch (profileSettingKey) {
                case WORKOUT_TYPE:
                    Log2.info(LOG_TAG, "<< StdCfgManager onCfgChanged", appToken, profileId, profileSettingKey);
                    StdSensorManager.this.refreshSensors("workout type changed");
                    break;
            }
            // Every profile setting key, including WORKOUT_TYPE, is passed on to every sensor's
            // processors after any refresh.
            for (StdSensor profile : StdSensorManager.this.getSensors()) {
                profile.notifyProcessorsMetrics(profileSettingKey);
            }
        }

        @Override
        protected void onSensorCfgChanged(@Nullable String appToken, int profileId, @NonNull SettingKey settingKey, String key) {
            Log2.verbose(LOG_TAG, "<< StdCfgManager onSensorCfgChanged", appToken, profileId, settingKey);

            // The profile id is matched against sensor ids by a linear scan. A change for an id
            // with no sensor is logged and dropped.
            StdSensor profile = StdSensorManager.this.getSensorById(profileId);
            if (profile == null) {
                Log2.error(LOG_TAG, "onSensorCfgChanged no sensor", profileId);
                return;
            }

            profile.notifySettingsChanged(settingKey);
        }
    };

    //
    //  StdSessionManager Listener
    //

    @NonNull
    private final StdSessionManager.SessionNotifier sessionListener = new StdSessionManager.SessionNotifier() {

        @Override
        protected void onImminent(boolean imminent) {
            Log2.verbose(LOG_TAG, "<< StdSessionManager onImminent", imminent);
            // Refreshes whether imminent is true or false.
            StdSensorManager.this.refreshSensors("workout imminent");
        }

        @Override
        protected void onSessionEvent(@NonNull WorkoutId workoutId, @NonNull StdSessionManager.SessionEvent event, @Nullable String profileToken) {
            Log2.verbose(LOG_TAG, "<< StdSessionManager onSessionEvent", workoutId, event);

            // The refresh runs before the loop below. A ConcurrentHashMap iterator created after
            // put reflects that put, so sensors created by this refresh also receive the START or
            // STOP event.
            switch (event) {
                case START:
                case STOP:
                    StdSensorManager.this.refreshSensors("workout start/stop");
                    break;
                default:
                    break;
            }

            for (StdSensor sensor : sensors.values()) {
                sensor.onSessionEvent(workoutId, event);
            }
        }

        @Override
        protected void onWorkoutStateChanged(int fromWorkoutState, int toWorkoutState, int stateReasons) {
            // The three state ints are turned into strings only for the log, and sensors receive
            // the raw values.
            String fromState = CruxWorkoutState.toString(fromWorkoutState);
            String toState = CruxWorkoutState.toString(toWorkoutState);
            String eventType = CruxWorkoutStateEventType.toString(stateReasons);
            Log2.verbose(LOG_TAG, "<< StdSessionManager onWorkoutStateChanged", fromState, "to", toState, eventType);

            for (StdSensor sensor : sensors.values()) {
                sensor.onProcessorEvent(fromWorkoutState, toWorkoutState, stateReasons);
            }
        }
    };

    public StdSensorManager(@NonNull Context context) {
        super(context);
    }

    //
    //  Identity 
    //

    /** Returns the connection param sets of the sensors to manage. */
    @NonNull
    private Collection<ConnectionParamsSet> getSensorIdentities(boolean force_paired) {
        // refreshSensors calls this once with false and once with true, and tests membership in
        // the two results separately.
        Collection<ConnectionParamsSet> identities = StdSensorProfileManager.getInstance().getPairedCpSets(force_paired);

        // These types are taken from the sensor config instead
        Iterator<ConnectionParamsSet> iterator = identities.iterator();
        // Entries of the four types handled here are removed whatever the pairing says, so GPS,
        // barometer, temperature and accelerometer sets come only from SensorCfgManager below.
        while (iterator.hasNext()) {
            ConnectionParamsSet params = iterator.next();
            switch (params.getSensorType()) {
                case GPS:
                case BAROM:
                case TEMP:
                case ACCEL:
                    iterator.remove();
                    break;
            }
        }

        // Each config-owned set is added only when the config returns one. A null getter leaves
        // that type out entirely, so refreshSensors will release any existing sensor of that type.
        SensorCfgManager sensorCfgManager = SensorCfgManager.getInstance();

        ConnectionParamsSet accel = sensorCfgManager.getAccelCpSet();
        if (accel != null) {
            identities.add(accel);
        }
        ConnectionParamsSet barom = sensorCfgManager.getBaromCpSet();
        if (barom != null) {
            identities.add(barom);
        }
        ConnectionParamsSet gps = sensorCfgManager.getGpsCpSet();
        if (gps != null) {
            identities.add(gps);
        }
        ConnectionParamsSet temperature = sensorCfgManager.getTempCpSet();
        if (temperature != null) {
            identities.add(temperature);
        }
        return identities;
    }

    /**
     * Returns false for one device type in every case. For any other type it returns false only
     * when BTLE power is restricted, the set holds no ANT params and the type is one of the seven
     * power types listed. For example, a GENERIC_BIKE_POWER set with only BTLE params under the
     * restriction is unavailable, but adding any AntConnectionParams to the set makes it
     * available.
     */
    private static boolean canBeAvailable(@NonNull StdSensor sensor) {
        switch (sensor.getSensorType()) {
            case ASSIOMA_PM_RIGHT:
                Log2.verbose(LOG_TAG, "canBeAvailable product type set unavailable", sensor);
                return false;

            default: {
                boolean btlePowerRestricted = SensorPolicyManager.getInstance().isBtlePowerRestricted();
                // A set without ANT params is a BTLE-only set
                boolean btleOnly = true;
                // The loop stops at the first ANT param. A set with no params at all stays
                // btleOnly and is treated as BTLE-only.
                for (ConnectionParams params : sensor.getDeviceParams().getParams()) {
                    if (params instanceof AntConnectionParams) {
                        btleOnly = false;
                        break;
                    }
                }
                if (btlePowerRestricted && btleOnly) {
                    switch (sensor.getSensorType()) {
                        case POWERTAP_P1_LEFT:
                        case POWERTAP_P1_RIGHT:
                        case POLAR_LOOK_KEO:
                        case POWERTAP_P1S:
                        case VIIIIVA_4IIII_PRECISION_PM:
                        case ELITE_DIRETO:
                        case GENERIC_BIKE_POWER:
                            Log2.verbose(LOG_TAG, "canBeAvailable BTLE connection param set unavailable", sensor);
                            return false;
                        default:
                            break;
                    }
                }
                return true;
            }
        }
    }

    //
    //  Logging
    //

    private void logSensors() {
        // Returning early skips building the per-sensor strings when debug output would be
        // discarded.
        if (!Log2.isDebugEnabled()) {
            return;
        }
        Log2.debug(LOG_TAG, "=====================================================");
        Log2.debug(LOG_TAG, "count=", sensors.size());

        for (StdSensor sensor : sensors.values()) {
            Log2.debug(LOG_TAG, "==");
            int sensorId = sensor.getSensorId();
            DeviceType sensorType = sensor.getSensorType();
            String fullName = "'" + sensor.getFullName(true) + "'";
            ConnectionState connectionState = sensor.getConnectionState();
            String clientState = sensor.hasClients() ? "REQ" : "!REQ";
            String availableState = sensor.isAvailable() ? "AVAIL" : "!AVAIL";
            Log2.debug(LOG_TAG, "   " + sensorId + " " + sensorType + " " + fullName + " " + clientState + " " + connectionState + " " + availableState);
            Set<ConnectionParams> connectionParams = sensor.getDeviceParams().getParams();
            Collection<SensorConnection> connections = sensor.getConnections();
            // Each param is followed by the state of the first connection whose info equals it. A
            // param with no matching connection is logged without a state.
            for (ConnectionParams param : connectionParams) {
                String logStr = "    " + param.toString();
                for (SensorConnection connection : connections) {
                    if (connection.getInfo().equals(param)) {
                        logStr += " " + connection.getState();
                        break;
                    }
                }
                Log2.debug(LOG_TAG, logStr);
            }
        }
    }

    @Override
    @CallSuper
    protected void appendDebugInfo(@NonNull StringBuilder sb) {
        // Writes one comma-separated row per sensor under a header, and each row ends with a
        // trailing comma before the newline.
        sb.append("\n= StdSensorManager =\n");
        sb.append("ProductType,FirmwareVersion,IsRequested,ConnectedSec\n");

        // -1 marks a sensor with no StdConnectionProcessor. Connected time is in milliseconds and
        // whole seconds are kept, so 90500 ms becomes 90.
        for (StdSensor profile : StdSensorManager.getInstance().getSensors()) {
            StdConnectionProcessor dtp = profile.getProcessor(StdConnectionProcessor.class);
            long connectedSec = dtp != null ? dtp.getConnectedTimeMs() / 1000 : -1;
            sb.append(profile.getSensorType()).append(",");
            sb.append(profile.getFwuStatus().getFirmwareVersion()).append(",");
            sb.append(profile.hasClients()).append(",");
            sb.append(connectedSec).append(",");
            sb.append("\n");
        }
    }

    //
    //  Attached / Detached
    //

    @Override
    public void onStartup() {
        // Builds the initial sensor map from the paired sets and the sensor config.
        refreshSensors("init");
    }

    @Override
    public void onTimeTick(long elapsedSec) {
        super.onTimeTick(elapsedSec);

        // Ticks with elapsedSec 0 through 4 poll nothing and log nothing.
        if (elapsedSec < 5) {
            return; // No polling during the first seconds
        }

        boolean scanAllowed;
        // Read under the ScanGate lock that setScanAllowed writes under, so a change made on
        // another thread is seen by the next tick.
        synchronized (scanGate) {
            scanAllowed = scanGate.scanAllowed;
        }

        final SensorCfgManager sensorCfgManager = SensorCfgManager.getInstance();
        final int extraSensors = sensorCfgManager.getExtraSensorCount();
        final Boolean isWorkoutActive = StdSessionManager.getInstance().isWorkoutActive();

        for (StdSensor sensor : sensors.values()) {
            DeviceConstants.DeviceType deviceType = sensor.getDeviceType();
            // The scan gate applies only to device types other than GPS, BAROM, TEMP and the
            // fourth type in this test. Those four always receive true, so they may scan even
            // while setScanAllowed(false) is in effect.
            sensor.onPoll(elapsedSec, isWorkoutActive, DeviceConstants.DeviceType.GPS != deviceType && DeviceConstants.DeviceType.BAROM != deviceType && DeviceConstants.DeviceType.TEMP != deviceType && DeviceConstants.DeviceType.ELEMNT != deviceType ? scanAllowed : true, extraSensors);
        }

        // After the first five seconds the map is dumped on ticks divisible by ten, for example at
        // 10, 20 and 30.
        if (elapsedSec % 10L == 0) {
            logSensors();
        }
    }

    @Override
    @CallSuper
    protected void onStart3() {
        Log2.info(LOG_TAG, "onStart");

        Context context = getAppContext();
        // Listener order matters little at this point, since all four only trigger refreshes or
        // forward events to sensors already in the map.
        sessionListener.attach(context);
        cfgListener.attach(context);
        profileListener.attach(context);
        intentReceiver.attach(context);
    }

    @Override
    @CallSuper
    protected void onStop() {
        Log2.info(LOG_TAG, "onStop");
        // The listeners are detached first, so a session, profile or config callback cannot rerun
        // refreshSensors and repopulate the map while it is being released and cleared.
        sessionListener.detach();
        cfgListener.detach();
        profileListener.detach();
        intentReceiver.detach();

        for (StdSensor sensor : sensors.values()) {
            // Each sensor releases everything it holds before the map drops it. After this, only
            // onStartup or another refresh fills the map again.
            sensor.releaseAll();
        }

        sensors.clear();
    }

    //
    //  Sensor Management
    //

    // Creates, requests and releases sensors to match the paired and requested sets.
    protected void refreshSensors(@NonNull String reason) {
        Log2.info(LOG_TAG, "refreshStdSensors reason=", reason);

        // The first collection decides which sets get a sensor object. The second decides which
        // are requested and which are kept; the loop below iterates the first and tests membership
        // in the second.
        Collection<ConnectionParamsSet> identitiesPairedRequested = getSensorIdentities(false);

        Collection<ConnectionParamsSet> identitiesPaired = getSensorIdentities(true);

        Log2.verbose(LOG_TAG, "refreshStdSensors", identitiesPairedRequested.size(), "cpSets");
        for (ConnectionParamsSet identity : identitiesPairedRequested) {
            StdSensor sensor = sensors.get(identity);
            boolean isPaired = identitiesPaired.contains(identity);

            if (sensor == null) {
                // New set, request it if paired
                int sensorId = StdSensorProfileManager.getInstance().saveCpSet(identity);
                sensor = createSensor(sensorId, identity, sensorListener);
                sensors.put(identity, sensor);

                Log2.info(LOG_TAG, "refreshStdSensors creating     ", sensor);
                // The && short-circuits, so a set that is not in the paired collection still gets
                // a sensor but request is never called for it. The log line appears only when
                // request returns true.
                if (isPaired && sensor.request(LOG_TAG)) {
                    Log2.info(LOG_TAG, "refreshStdSensors requesting     ", sensor);
                }
            } else {
                // Known set, request it again if paired
                if (isPaired && sensor.request(LOG_TAG)) {
                    Log2.info(LOG_TAG, "refreshStdSensors re-requesting", sensor);
                }
            }
        }

        // This second pass also sees sensors just created above. Any sensor whose set is not in
        // the paired collection is released but stays in the map; only cleanupSensors and onStop
        // remove entries.
        for (Map.Entry<ConnectionParamsSet, StdSensor> entry : sensors.entrySet()) {
            ConnectionParamsSet identity = entry.getKey();
            StdSensor sensor = entry.getValue();

            if (identitiesPaired.contains(identity)) {
                // keep even if not requested by anyone
                Log2.verbose(LOG_TAG, "refreshStdSensors keep         ", sensor);
            } else {
                if (sensor.release(LOG_TAG)) {
                    Log2.info(LOG_TAG, "refreshStdSensors releasing    ", sensor);
                }
            }
        }
    }

    /** Re-requests the paired sensors, e.g. once an active transfer provider has gone. */
    public void refreshActiveSensors() {
        refreshSensors("active sensors changed");
    }

    /**
     * A hook for subclasses. The base version only logs, and it is reached through the SensorHost
     * callback.
     */
    protected void onConnectionStateChanged(@NonNull StdSensor sensor, @NonNull ConnectionState state) {
        Log2.debug(LOG_TAG, "onConnectionStateChanged", sensor, state);
    }

    /** Create the sensor. */
    @NonNull
    protected StdSensor createSensor(int sensorId, @NonNull ConnectionParamsSet identity, @NonNull StdSensor.SensorHost sensorHost) {
        // A factory that subclasses can override to supply their own StdSensor type.
        // refreshSensors and registerSensor both create sensors through it.
        return new StdSensor(sensorId, identity, sensorHost);
    }

    /** Registers the connection params, merging them into a known sensor where possible. */
    @NonNull
    public StdSensor registerSensor(@NonNull ConnectionParams connectionParams) {
        // The params id is the availability source. unregisterSensor later finds the sensor
        // through findSensorByName and removes availability for the same string.
        String source = connectionParams.getId();

        // Try to find one that has a matching CP set
        for (StdSensor sensor : sensors.values()) {
            // The first sensor whose set accepts the merge is returned. ConcurrentHashMap
            // iteration order is unspecified, so when two sets could both merge the params, either
            // may win.
            ConnectionParamsSet.MergeResult result = sensor.requestConnectionParams(connectionParams);
            if (result.isMerged()) {
                Log2.verbose(LOG_TAG, "registerCp MERGED", sensor);
                // Availability is re-evaluated on every registration. A params id that merges into
                // a sensor that cannot be available has its source removed rather than added.
                if (canBeAvailable(sensor)) {
                    sensor.addAvailability(source);
                } else {
                    sensor.removeAvailability(source);
                }
                return sensor;
            }
        }

        // If we get here then it was really unique
        ConnectionParamsSet newSet = new ConnectionParamsSet(connectionParams);
        // The new set gets an id from the profile manager before the sensor is built. The sensor
        // is put into the map only after its availability has been set.
        int sensorId = StdSensorProfileManager.getInstance().saveCpSet(newSet);
        StdSensor sensor = createSensor(sensorId, newSet, sensorListener);
        if (canBeAvailable(sensor)) {
            sensor.addAvailability(source);
        } else {
            sensor.removeAvailability(source);
        }
        sensors.put(newSet, sensor);

        Log2.info(LOG_TAG, "registerCp NEW", sensor);
        return sensor;
    }

    public void addDataListener(@NonNull SensorDataListener dataListener) {
        dataListeners.add(dataListener);
    }

    /**
     * Receives data that sensors report through notifyDataSample, notifyDataPoint and notifyEvent.
     * Calls arrive on whatever thread invokes those methods.
     */
    public interface SensorDataListener {

        void onDataSample(int sensorId, @NonNull CruxDataType cruxDataType, long wctimeMillis, long sysTimeMs, long sensorTimeMs, double value);

        void onDataPoint(int sensorId, @NonNull CruxDataType cruxDataType, long wctimeMillis, double value);

        void onEvent(@NonNull StdFitUtils.FitMessageSource fitMessageSource);
    }

    public void cleanupSensors() {
        StdSensorProfileManager profileManager = StdSensorProfileManager.getInstance();
        Log2.verbose(LOG_TAG, "cleanupSensors");
        // An entry survives if it is paired to any profile or has clients. Every other entry has
        // all availability cleared with a null source and is then removed through the iterator.
        Iterator<Map.Entry<ConnectionParamsSet, StdSensor>> iterator = sensors.entrySet().iterator();
        while (iterator.hasNext()) {
            StdSensor sensor = iterator.next().getValue();

            // Keep paired sensors
            if (profileManager.isPairedToAnyProfile(sensor)) {
                Log2.verbose(LOG_TAG, "cleanupSensors keeping paired", sensor);
                continue;
            }
            // Keep requested sensors
            if (sensor.hasClients()) {
                Log2.verbose(LOG_TAG, "cleanupSensors keeping requested", sensor);
                continue;
            }
            Log2.verbose(LOG_TAG, "cleanupSensors removing unpaired/unrequested", sensor);
            sensor.removeAvailability(null);
            iterator.remove();
        }
    }

    @Nullable
    public StdSensor findSensorByName(@NonNull String name) {
        // Returns the first sensor whose hasParam accepts the name, or null. The order among
        // several matches is unspecified.
        for (StdSensor sensor : sensors.values()) {
            if (sensor.hasParam(name)) {
                return sensor;
            }
        }
        return null;
    }

    public void notifyDataSample(int sensorId, @NonNull CruxDataType cruxDataType, long wctimeMillis, long sysTimeMs, long sensorTimeMs, double value) {
        // Listeners are called in turn on the caller's thread. An exception thrown by one listener
        // propagates and skips the listeners after it.
        for (SensorDataListener sensorDataListener : dataListeners) {
            sensorDataListener.onDataSample(sensorId, cruxDataType, wctimeMillis, sysTimeMs, sensorTimeMs, value);
        }
    }

    public void notifyDataPoint(int sensorId, @NonNull CruxDataType cruxDataType, long wctimeMillis, double value) {
        for (SensorDataListener sensorDataListener : dataListeners) {
            sensorDataListener.onDataPoint(sensorId, cruxDataType, wctimeMillis, value);
        }
    }

    public void notifyEvent(@NonNull StdFitUtils.FitMessageSource fitMessageSource) {
        for (SensorDataListener sensorDataListener : dataListeners) {
            sensorDataListener.onEvent(fitMessageSource);
        }
    }

    public void removeDataListener(@NonNull SensorDataListener dataListener) {
        dataListeners.remove(dataListener);
    }

    public void resetLeftAtHomeDuration() {
        Log2.info(LOG_TAG, "resetLeftAtHomeDuration");
        // Forwards the reset to every sensor in the map, whether it is paired, requested or
        // connected.
        for (StdSensor sensor : sensors.values()) {
            sensor.resetLeftAtHomeDuration();
        }
    }

    public void setScanAllowed(boolean allow) {
        // Logs and writes only on a real change. onTimeTick applies the new value on its next
        // tick, except to the four exempted device types.
        synchronized (scanGate) {
            if (scanGate.scanAllowed != allow) {
                Log2.info(LOG_TAG, "setScanAllowed", allow);
                scanGate.scanAllowed = allow;
            }
        }
    }

    public void setAllUnavailable() {
        Log2.info(LOG_TAG, "setAllUnavailable");
        // A null source is passed here, the same way cleanupSensors clears availability before
        // removing a sensor. Here the sensors stay in the map.
        for (StdSensor sensor : sensors.values()) {
            sensor.removeAvailability(null);
        }
    }

    public void unregisterSensor(@NonNull String source) {
        // Finds the sensor through findSensorByName and removes availability for this source only.
        // The sensor itself stays registered and keeps any pairing.
        StdSensor sensor = findSensorByName(source);
        if (sensor == null) {
            Log2.error(LOG_TAG, "unregisterCp not found", source);
            return;
        }
        Log2.info(LOG_TAG, "unregisterCp", sensor);
        sensor.removeAvailability(source);
    }

    public @Nullable StdSensor getSensorById(int sensorId) {
        // A linear scan that returns the first sensor with this id, or null.
        for (StdSensor sensor : sensors.values()) {
            if (sensor.getSensorId() == sensorId) {
                return sensor;
            }
        }
        return null;
    }

    @Nullable
    public StdSensor getActiveSensorById(int sensorId, boolean requireConnected) {
        StdSensor sensor = getSensorById(sensorId);
        if (sensor == null) {
            return null;
        }
        // With requireConnected false this is the same as getSensorById. With it true, a sensor
        // that exists but is not connected gives null.
        if (requireConnected && !sensor.isConnectedState()) {
            return null;
        }
        return sensor;
    }

    @Nullable
    public StdSensor getSensorForSpec(@NonNull ConnectionParams connectionParams) {
        // Returns the first sensor whose supportsParams accepts these params. Unlike
        // registerSensor, nothing is merged or created.
        for (StdSensor sensor : sensors.values()) {
            if (sensor.supportsParams(connectionParams)) {
                return sensor;
            }
        }
        return null;
    }

    @Nullable
    public StdSensor getSensorByIdentity(@NonNull ConnectionParamsSet paramSet) {
        // An exact map lookup, so it depends on the equals and hashCode of ConnectionParamsSet.
        return sensors.get(paramSet);
    }

    @Nullable
    public StdSensor getSensorByBtDevice(@NonNull WriteRequest btleDevice) {
        for (StdSensor sensor : getSensors()) {
            // Matches on the request's Bluetooth address against each sensor's param set and
            // returns the first hit.
            if (sensor.getDeviceParams().hasBtAddress(btleDevice.getBtAddress())) {
                return sensor;
            }
        }
        return null;
    }

    @Nullable
    public <T extends BaseProcessor> T getFeature(@NonNull Class<T> clazz) {
        // Only connected sensors are checked. The first one holding a processor of the class wins,
        // and the cast cannot fail because the processor was looked up by that class.
        for (StdSensor sensor : sensors.values()) {
            if (sensor.isConnectedState()) {
                BaseProcessor va = sensor.getProcessor(clazz);
                if (va != null) {
                    return clazz.cast(va);
                }
            }
        }
        return null;
    }

    @NonNull
    public SafeList<StdSensor> getSensorsMatching(@NonNull SensorQuery sensorQuery) {
        // Collects into a new list, so later changes to the map do not alter the result.
        final SafeList<StdSensor> matches = new SafeList<>();
        for (StdSensor sensor : getSensors()) {
            if (sensorQuery.matches(sensor)) {
                matches.add(sensor);
            }
        }
        return matches;
    }

    @NonNull
    public Collection<StdSensor> getSensors() {
        // A live view of the map's values rather than a copy. Iterating it reflects concurrent
        // puts and removes, and removing through it removes map entries.
        return sensors.values();
    }

    public boolean isOutdoorWorkout() {
        // Reads the workout type with both arguments null, passed straight to StdCfgManager.
        return CruxWorkoutType.isOutdoor(StdCfgManager.getInstance().getWorkoutType(null, null));
    }

    public void logSensorsNow() {
        // Only connected sensors are touched, and onAttached is called on each again.
        for (StdSensor sensor : sensors.values()) {
            if (sensor.isConnectedState()) {
                sensor.onAttached();
            }
        }
    }

    public void resumeAll() {
        // Every sensor in the map resets its connections, whatever its pairing or client state.
        for (StdSensor sensor : sensors.values()) {
            sensor.resetConnections();
        }
    }

    @Override
    @NonNull
    public String toString() {
        // Holds the scan gate lock only while building the string. The map size does not depend on
        // that lock.
        synchronized (scanGate) {
            return "StdSensorManager [" + sensors.size() + "]";
        }
    }

    @NonNull
    public static synchronized StdSensorManager getInstance() {
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdSensorManager.class);
        }
        return sInstance;
    }

    //
    //  DataResults.StdValueFactory
    //

    @NonNull
    @Override
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        CruxDataType cruxDataType = cruxDefn.getCruxDataType();
        // Data types with no preferred processor, and processors that produce no value, both fall
        // back to a not-sourced result, so callers always receive a DataResults.
        BaseProcessor processor = PreferredProcessorManager.getInstance().getProcessor(cruxDataType);
        if (processor == null) {
            return DataResults.createNotSourced(cruxDefn);
        }
        DataResults value = processor.create(cruxDefn);
        if (value == null) {
            return DataResults.createNotSourced(cruxDefn);
        }
        return value;
    }

    //
    //  ScanGate
    //

    private static class ScanGate {
        /**
         * Starts true, so sensors may scan from the first polled tick until setScanAllowed(false)
         * is called.
         */
        boolean scanAllowed = true;
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return LOG_TAG;
    }
}
