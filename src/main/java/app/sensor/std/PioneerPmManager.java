/*
 * Coordinates a two-sided pedal power meter: commands go out to every connected AntSensor of the
 * registered PioneerPmProcessor objects, and one listener receives the pedal events coming back
 * from all of them. Measurements pass through onMeasurement into the power, cadence and torque
 * processors, which publish live values and feed a shared PowerMetricsProcessor for session
 * statistics. A PioneerState, guarded by its own monitor, holds one workout sensor record and the
 * latest pedal data per side, and these are pushed into the current workout when they change.
 * onTimeTick drives polling that zero-fills stale power and cadence and retries connection-mode,
 * magnet and crank-length requests. onStart3 and onStop attach and detach the broadcast receivers.
 */
package app.sensor.std;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.LogFormat;
import app.receiver.SimpleReceiver;
import app.units.Distance;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.units.Torque;
import hardware.connector.DeviceConstants;
import app.device.api.DeviceInformation;
import app.device.api.ValueSource;
import c.i.c.g.ant.AntSensor;
import ant.devices.AntSensorType;
import sensor.connection.SensorConnection;
import app.sensor.model.DeviceType;
import app.sensors.connector.device.driver.BaseDevice;
import ant.antplus.session.AntPluginConnection;
import app.device.helper.RateIntegrator;
import broadcast.BroadcastSender;
import app.config2.StdCfgManager;
import app.sensor.processor.BaseProcessor;
import app.sensor.processor.DeviceInfoProcessor;
import app.sensor.processor.PioneerPmProcessor;
import app.sensor.processor.PowerMetricsProcessor;
import app.sensor.processor.PreferredProcessorManager;
import app.resources.SensorResources;
import app.fit.session.StdFitUtils;
import app.fit.session.WorkoutId;
import app.fit.session.StdSessionManager;
import app.fit.session.StdSessionWorkout;
import app.fit.session.DataResults;
import app.fit.session.WorkoutSensorSource;
import app.device.EventBase;

import com.ralrevio.crux.data_types.CruxElvaRexCfg;
import com.ralrevio.crux.fit.CruxFitManufacturer;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class PioneerPmManager extends StdManager {

    @NonNull
    private static final String TAG = "StdPioneerPmManager";

    /**
     * Identity key for registerInterrupt and deregisterInterrupt on ANT+ plugin connections, so
     * both calls must pass this same object; toString returns TAG so the key reads clearly in
     * logs.
     */
    @NonNull
    private static final Object INTERRUPT_KEY = new Object() {
        @Override
        @NonNull
        public String toString() {
            return TAG;
        }
    };

    /**
     * Provide the necessary context for each of the StdPioneerPmProcessor.
     */
    @NonNull
    private final BaseProcessor.ProcessorHost contextProvider = new BaseProcessor.ProcessorHost() {

        // Host for the three BaseProcessor subclasses, giving them the manager's application
        // context.
        @Override
        @NonNull
        public Context getHostContext() {
            return getAppContext();
        }

        @Override
        public int getHostSensorId() {
            // The same fixed id is returned for every processor that uses this host, whatever
            // sensor is connected.
            return 99999999;
        }
    };

    /**
     * Filled lazily by getInstance from the StdApp manager registry and kept for later calls.
     */
    @SuppressLint("StaticFieldLeak")
    private static PioneerPmManager INSTANCE;

    /**
     * Torque is derived from the total power that powerProcessor returns, so onMeasurement must
     * update power before torque.
     */
    @NonNull
    private final TorqueProcessor torqueProcessor = new TorqueProcessor(contextProvider);

    /**
     * Shared statistics sink: all three BaseProcessor subclasses record samples or work into it
     * and fall back to it in create() for data types they don't handle themselves.
     */
    @NonNull
    private final PowerMetricsProcessor statsProcessor = new PowerMetricsProcessor();

    @NonNull
    private final PowerProcessor powerProcessor = new PowerProcessor(contextProvider);
    
    @NonNull
    private final CadenceProcessor cadenceProcessor = new CadenceProcessor(contextProvider);

    @NonNull
    private final ManualZeroModeProcessor manualZeroProcessor = new ManualZeroModeProcessor();
    
    @NonNull
    private final CrankLengthProcessor crankLengthProcessor = new CrankLengthProcessor();

    @NonNull
    private final MagnetProcessor magnetProcessor = new MagnetProcessor();

    @NonNull
    private final ConnectionModeProcessor connectionModeProcessor = new ConnectionModeProcessor();

    /**
     * Processors registered with this manager
     */
    @NonNull
    private final CopyOnWriteArraySet<PioneerPmProcessor> processors = new CopyOnWriteArraySet<>();

    /**
     * Lets other components trigger sensor requests by broadcast; each action added in
     * configureFilter needs a matching case in onIntentReceived, and an action left out of the
     * filter is never delivered.
     */
    private final @NonNull SimpleReceiver intentReceiver = new SimpleReceiver() {

        // Every action shares this prefix, which is built from the manager's TAG.
        private static final String PREFIX = "com.ralrevio.support.stdprocessors." + TAG + ".";
        
        private static final String ACTION_GET_MODE = PREFIX + "GET_MODE";

        private static final String ACTION_GET_CRANK_LENGTH = PREFIX + "GET_CRANK_LENGTH";

        private static final String ACTION_GET_MAGNET_STATUS = PREFIX + "GET_MAGNET_STATUS";

        private static final String ACTION_FORCE_PREVIEW = PREFIX + "FORCE_PREVIEW";

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Logged as a warning so that externally triggered requests stand out in the log.
            Log2.warn(TAG, "onReceive", action);

            // A filtered action with no case here is ignored silently, and the boolean results of
            // the send methods are dropped.
            switch (action) {
                case ACTION_GET_MODE:
                    connectionModeProcessor.sendGetSensorMode();
                    break;
                case ACTION_GET_CRANK_LENGTH:
                    sendGetCrankLength();
                    break;
                case ACTION_GET_MAGNET_STATUS:
                    sendGetMagnetStatus();
                    break;
                case ACTION_FORCE_PREVIEW:
                    sendForcePreview();
                    break;
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_GET_MODE);
            filter.addAction(ACTION_GET_CRANK_LENGTH);
            filter.addAction(ACTION_FORCE_PREVIEW);
            filter.addAction(ACTION_GET_MAGNET_STATUS);
        }
    };

    /**
     * Shared between sensor callbacks, the device-info listener and the connection-mode logic;
     * every read or write of its fields happens inside synchronized (pioneerState).
     */
    @NonNull
    private final PioneerState pioneerState = new PioneerState();

    /**
     * Base class for listeners of connection-mode changes: subclasses override
     * onConnectionModeChanged, and setActualConnectionMode broadcasts through sendConnectionMode
     * only when the mode really changes.
     */
    public static class ConnectionModeReceiver extends BroadcastSender {

        /**
         * Does nothing by default; it receives -1 when the intent has no connectionMode extra.
         */
        protected void onConnectionModeChanged(int connectionMode) {
        }

        private static final String TAG = "StdPioneerPmManager";

        /**
         * Built from this class's own TAG, so the action string carries no separator between the
         * tag and the suffix.
         */
        private static final String ACTION_CONNECTION_MODE_CHANGED = TAG + "CONNECTION_MODE_CHANGED";

        /**
         * Private, yet reachable from ConnectionModeProcessor because both are nested in the same
         * top-level class.
         */
        private static void sendConnectionMode(@NonNull Context context, int connectionMode) {
            Intent intent = new Intent(ACTION_CONNECTION_MODE_CHANGED);
            intent.putExtra("connectionMode", connectionMode);
            BroadcastSender.sendIntent(context, intent);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case ACTION_CONNECTION_MODE_CHANGED:
                    // The default of -1 stands in for a missing extra.
                    final int connectionMode = intent.getIntExtra("connectionMode", -1);
                    onConnectionModeChanged(connectionMode);
                    break;
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_CONNECTION_MODE_CHANGED);
        }
    }
    
    /**
     * Workout sensor record for one pedal side, created once per side by setupPioneerPmSensor and
     * added to the current workout by publishSensorData. Its synchronized setters report whether a
     * value changed, so callers only republish on real changes.
     */
    private static class PioneerSensor implements WorkoutSensorSource {
        
        final int deviceNumber;
        
        final boolean leftSensor;
        
        @NonNull
        final String displayName;
        
        /**
         * Device-info strings reported for this side; MANUFACTURER_NAME is never read from here
         * because getStringFor answers it directly.
         */
        @NonNull
        final Map<DeviceInformation.InfoType, String> dataValues = new EnumMap<>(DeviceInformation.InfoType.class);

        /**
         * Stays null until the first crank-length report reaches setCrankLength.
         */
        Float crankLength;

        public PioneerSensor(boolean leftSensor, int deviceNumber, @NonNull String displayName) {
            this.leftSensor = leftSensor;
            this.deviceNumber = deviceNumber;
            this.displayName = displayName;
        }

        /**
         * Return the value used to specify crank-length (in mm)
         */
        @Override
        public synchronized @Nullable Float getCrankLengthMm() {
            return crankLength;
        }

        @Override
        public synchronized @Nullable String getStringFor(@NonNull DeviceInformation.InfoType dataType) {
            // The manufacturer is a fixed FIT manufacturer key; every other info type comes from
            // dataValues and is null until a device-info event stores it.
            switch (dataType) {
                case MANUFACTURER_NAME:
                    return CruxFitManufacturer.getKey(48);
                default:
                    return dataValues.get(dataType);
            }
        }

        @Override
        public @NonNull SensorProfile getDeviceProfile() {
            return SensorProfile.DEFAULT;
        }

        @Override
        public @NonNull String getName() {
            return displayName;
        }

        @Override
        public @NonNull DeviceConstants.Transport getUnitSystem() {
            return DeviceConstants.Transport.ANT_PIONEER;
        }

        @Override
        public int getAntSensorType() {
            // Uses the same side codes as elsewhere in this class: 11 for the left pedal monitor
            // and 12 for the right.
            return leftSensor ? 11 : 12;
        }

        /**
         * Keeps the two sides of one device apart by offsetting the device number per side; for
         * example, device 4321 gives 1004321 for the left side and 2004321 for the right.
         */
        @Override
        public int getSportType() {
            if (leftSensor) {
                return 1000000 + deviceNumber;
            } else {
                return 2000000 + deviceNumber;
            }
        }

        @Override
        public int getDeviceNumber() {
            return deviceNumber;
        }

        @Override
        public @Nullable ValueSource.ValueSnapshot getSensorInfo() {
            return null;
        }

        @Override
        public void setFitDeviceIndex(int fitDeviceIndex) {}

        @Override
        public @Nullable CruxElvaRexCfg getGearConfig(int fitGearValue) {
            return null;
        }

        synchronized boolean setCrankLength(double mm) {
            // Returns true the first time and whenever the stored float differs from the new
            // value, so for example a repeated 172.5 mm returns false and skips the workout
            // republish.
            if (crankLength == null || crankLength.floatValue() != mm) {
                crankLength = (float) mm;
                return true;
            } else {
                return false;
            }
        }
        
        synchronized boolean putDataValue(@NonNull DeviceInformation.InfoType dataType,
                                          @NonNull String dataValue) {
            // Map.put returns the previous value, so a first value (old null) or a changed one
            // returns true, while an identical string returns false.
            final String oldValue = dataValues.put(dataType, dataValue);
            return oldValue == null || !oldValue.equals(dataValue);
        }
    }
    
    /**
     * Plain holder with no locking of its own; callers synchronize on the instance. The sensor
     * records are created once, while the monitor data is replaced by every onPedalData call for
     * its side.
     */
    private static class PioneerState {
        @Nullable
        PioneerSensor rightSensorData;

        @Nullable
        PioneerSensor leftSensorData;

        @Nullable
        AntSensor.Data leftMonitorData;

        @Nullable
        AntSensor.Data rightMonitorData;
    }
    
    /**
     * Defers encoding of one pedal data snapshot into a torque FIT event until the session manager
     * calls obtain().
     */
    private static class PioneerFitMessage implements StdFitUtils.FitMessageSource {

        @NonNull
        AntSensor.Data monitorData;

        PioneerFitMessage(@NonNull AntSensor.Data monitorData) {
            this.monitorData = monitorData;
        }

        @Override
        public @Nullable EventBase obtain() {
            return StdFitUtils.encodeTorque(monitorData);
        }

        @Override
        public @NonNull String toString() {
            return "PioneerPedalMonitorFitMesg [" + monitorData + "]";
        }
    }
    
    /**
     * Copies device-info strings into the per-side workout records of the first processor whose
     * sensor id matches the reporting device number.
     */
    @NonNull
    private final DeviceInfoProcessor.DeviceInfoReceiver deviceInfoListener = new DeviceInfoProcessor.DeviceInfoReceiver() {

        @Override
        @SuppressLint("SwitchIntDef")
        protected void onDeviceInfo(int deviceNumber,
                                    @NonNull DeviceInformation.InfoType dataType,
                                    @NonNull String dataValue) {
            boolean writeDataPoint = false;

            // Label used by the continue below to skip processors whose sensor id doesn't match
            // the device number.
            CAPS:
            for (PioneerPmProcessor cap : processors) {

                if (cap.getSensorId() != deviceNumber) {
                    continue CAPS;
                }

                Log2.verbose(TAG, "<< StdDeviceInfoProcessor onDeviceInfo", deviceNumber, dataType, dataValue);

                // Only connected sensors of the matching processor update a side; a side whose
                // record has not yet been created by setupPioneerPmSensor is skipped by the null
                // check.
                for (AntSensor sensor : cap.getCaps()) {
                    if (!sensor.isConnected()) {
                        continue;
                    }

                    // ANT+ sensors (type 1) and any other types fall through without touching a
                    // record.
                    switch (sensor.getAntSensorType()) {

                        case 12: // right pedal monitor
                            synchronized (pioneerState) {
                                // Uses |= so a later unchanged side can't clear a change found
                                // earlier; the && keeps putDataValue from running when the record
                                // is null.
                                writeDataPoint |= (pioneerState.rightSensorData != null &&
                                                   pioneerState.rightSensorData.putDataValue(dataType, dataValue));
                            }
                            break;

                        case 11: // left pedal monitor
                            synchronized (pioneerState) {
                                writeDataPoint |= (pioneerState.leftSensorData != null &&
                                                   pioneerState.leftSensorData.putDataValue(dataType, dataValue));
                            }
                            break;
                    }

                }
                // Ends the outer loop after the first processor with a matching sensor id, even
                // when that processor has no connected sensors.
                break; // No need to check any other caps

            }

            // The workout is only updated when a stored value actually changed, so duplicate
            // device-info events cause no extra addSensor calls.
            if (writeDataPoint) {
                publishSensorData();
            }
        }
    };

    /**
     * On session START the statistics are cleared and the current per-side sensor records are
     * added to the new workout; other session events are only logged.
     */
    @NonNull
    private final StdSessionManager.SessionNotifier sessionListener = new StdSessionManager.SessionNotifier() {

        @Override
        protected void onSessionEvent(@NonNull WorkoutId session,
                                      @NonNull StdSessionManager.SessionEvent event,
                                      @Nullable String detail) {
            Log2.verbose(TAG, "<< StdSessionManager onSessionEvent", event);
            switch (event) {
                case START:
                    statsProcessor.reset();
                    publishSensorData();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered on every AntSensor of every registered processor, so all callbacks from both
     * pedals and any ANT+ sensor arrive here, told apart by antSensorType.
     */
    @NonNull
    private final AntSensor.Listener pedalMonitorListener = new AntSensor.Listener() {

        @Override
        public void onAutoZeroMode(boolean isAutoZeroModeSupported, boolean isInAutoZeroMode) {
            Log2.verbose(TAG, "<< PioneerPedalMonitor onAutoZeroMode",
                    "isAutoZeroModeSupported=" + isAutoZeroModeSupported, "isInAutoZeroMode=" + isInAutoZeroMode);
        }

        @Override
        public void onMagnetStatus(int antSensorType, int presence) {
            Log2.verbose(TAG, "<< PioneerPedalMonitor onMagnetStatus", antSensorType, AntSensor.Presence.describe(presence));
        }

        @Override
        public void onMagnetCalibrationMode(int antSensorType, int calibrationMode) {
            Log2.verbose(TAG, "<< PioneerPedalMonitor onMagnetCalibrationMode", antSensorType,
                    AntSensor.CalibrationState.getName(calibrationMode));
        }

        @Override
        @SuppressLint("SwitchIntDef")
        public void onPedalData(int antSensorType, @Nullable AntSensor.Data data) {
            // Stores the latest snapshot per side under the state lock; type 1 (ANT+) is accepted
            // but not stored, and a null data clears that side's snapshot.
            synchronized (pioneerState) {
                switch (antSensorType) {
                    case 1:
                        break;
                    case 11:
                        pioneerState.leftMonitorData = data;
                        break;
                    case 12:
                        pioneerState.rightMonitorData = data;
                        break;
                    default:
                        Log2.warn(TAG, "onPioneerPedalMonitorData unexpected antSensorType", antSensorType);
                        break;
                }
            }
            // Each non-null snapshot, ANT+ ones included, becomes a queued FIT message, whatever
            // happened in the switch above.
            if (data != null) {
                StdSessionManager.getInstance().addMesgFromWrapper(new PioneerFitMessage(data));
            }
        }

        @Override
        public void onManualZeroResult(int antSensorType, @NonNull AntSensor.Status result) {
            Log2.verboseOrError(TAG, result.isValid(), "<< PioneerPedalMonitor onManualZeroCalibrationResult", result);
            // Keeps the result per side so getManualZeroResult can answer after the calibration
            // ends.
            manualZeroProcessor.setResult(antSensorType, result);
            Log2.verbose(TAG, "onManualZeroCalibrationResult", manualZeroProcessor);
        }

        // The side is ignored: one reported length is applied to every processor's configuration
        // and to both workout records.
        @Override
        public void onCrankLength(int antSensorType, double crankLength) {
            Log2.verbose(TAG, "<< PioneerPedalMonitor onCrankLength", antSensorType, crankLength);
            crankLengthProcessor.onCrankLength(crankLength);
        }

        @Override
        public void onConnectionStateChanged(boolean connected) {
            Log2.verbose(TAG, "<< PioneerPedalMonitor onConnectionStateChanged connected=" + connected);
            // Connection changes re-derive the mode from which sensors are now connected, rather
            // than trusting the flag passed in.
            connectionModeProcessor.updateActualConnectionMode("onConnectionStateChanged");
        }

        // Order matters: addPedalData returns the combined power of both sides, which
        // torqueProcessor then divides by cadence.
        @Override
        public void onMeasurement(int antSensorType, long sensorTime, long timestamp, double power,
                                     double torque, double cadence, int torqueEff) {
            final double totalPower = powerProcessor.addPedalData(antSensorType, sensorTime, timestamp, power, torqueEff);
            cadenceProcessor.addCadence(sensorTime, timestamp, cadence);
            torqueProcessor.update(sensorTime, totalPower, cadence);
        }

        @Override
        public void onSensorMode(int antSensorType, int sensorMode) {
            Log2.verbose(TAG, "<< PioneerPedalMonitor onSensorMode", antSensorType, AntSensor.SensorType.getName(sensorMode));
            // The reported mode is only logged; the actual mode is recomputed from the sensors'
            // own current sensor mode.
            connectionModeProcessor.updateActualConnectionMode("onSensorMode");
        }
    };

    /**
     * State is built in the field initializers; receivers are attached later, in onStart3.
     */
    public PioneerPmManager(@NonNull Context appContext) {
        super(appContext);
    }

    /**
     * Send a force-preview request to all connected sensors.
     */
    private boolean sendForcePreview() {
        Log2.verbose(TAG, "sendForcePreview");
        // Starts true and is ANDed per sensor, so it stays true when no sensor is connected and
        // turns false as soon as any send fails.
        boolean ok = true;

        for (PioneerPmProcessor cap : processors) {
            for (AntSensor sensor : cap.getCaps()) {
                if (!sensor.isConnected())
                    continue;

                // The same fixed argument is sent to every connected sensor.
                final boolean ok2 = sensor.sendForcePreview(101325.0);
                Log2.verboseOrError(TAG, ok2, "sendForcePreview", sensor, LogFormat.okOrFailed(ok2));
                ok &= ok2;
            }
        }
        return ok;
    }

    /**
     * Request crank length
     */
    private boolean sendGetCrankLength()
    {
        Log2.verbose(TAG, "sendGetCrankLength");
        // Same AND pattern as sendForcePreview: true when nothing is connected or every send
        // succeeded. Also called every 20 ticks by CrankLengthProcessor until a length arrives.
        boolean ok = true;

        for (PioneerPmProcessor cap : processors) {
            for (AntSensor sensor : cap.getCaps()) {
                if (!sensor.isConnected())
                    continue;

                final boolean ok2 = sensor.sendGetCrankLength();
                Log2.verboseOrError(TAG, ok2, "sendGetCrankLength", sensor, LogFormat.okOrFailed(ok2));
                ok &= ok2;
            }
        }

        return ok;
    }
    
    /**
     * Publish the left and right sensor records to the current workout, if there is one.
     */
    private void publishSensorData() {
        // Records are only published into a running workout; without one this returns and the next
        // START event republishes them.
        final StdSessionWorkout session = StdSessionManager.getInstance().getWorkout();

        if (session == null) {
            return;
        }

        final PioneerSensor left;
        final PioneerSensor right;

        // The references are copied under the lock so that addSensor, which calls into the
        // session, runs without holding pioneerState.
        synchronized (pioneerState) {
            left = pioneerState.leftSensorData;
            right = pioneerState.rightSensorData;
        }

        // Both sides get the same timestamp so they are added as one moment.
        final long currentTimeMS = TimeInstant.currentMillis();

        if (left != null) {
            session.addSensor(currentTimeMS, left);
        }
        if (right != null) {
            session.addSensor(currentTimeMS, right);
        }
    }

    /**
     * Not synchronized; concurrent first calls would each ask StdApp, then one value is kept.
     */
    @NonNull
    public static PioneerPmManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = StdApp.getManager(PioneerPmManager.class);
        }
        return INSTANCE;
    }

    /**
     * Returns the mode that the last gotoConnectionMode asked for, or 4, the value held when no
     * switch is pending.
     */
    public int getTargetConnectionMode() {
        return connectionModeProcessor.getTargetMode();
    }

    /**
     * Sends the mode to the sensors right away; poll() later checks the result and resends it
     * every 10 s until the actual mode matches.
     */
    public void gotoConnectionMode(int pedalMode) {
        Log2.verbose(TAG, "gotoConnectionMode", AntSensor.PedalMode.describe(pedalMode));
        connectionModeProcessor.gotoConnectionMode(pedalMode);
    }

    public void registerProcessor(@NonNull PioneerPmProcessor processor) {
        // A CopyOnWriteArraySet ignores a processor that is already registered, but the listener
        // and PreferredProcessorManager registrations below still run again.
        processors.add(processor);
        Log2.verbose(TAG, "registerProcessor", processors.size());
        // Must come before updateActualConnectionMode, so that sensor events from the new
        // processor reach pedalMonitorListener.
        for (AntSensor cap : processor.getCaps()) {
            cap.registerListener(pedalMonitorListener);
        }
        // Re-derives the connection mode now that the sensor set has changed, which also creates
        // per-side workout records for newly seen pedal monitors.
        connectionModeProcessor.updateActualConnectionMode("registerCap");

        Log2.verbose(TAG, "registerProcessor register to StdPreferredProcessors");
        // The three processors are registered on every call; unregisterProcessor only removes them
        // once the last processor is gone.
        PreferredProcessorManager psm = PreferredProcessorManager.getInstance();
        psm.register(cadenceProcessor);
        psm.register(powerProcessor);
        psm.register(torqueProcessor);
    }

    @SuppressLint("SwitchIntDef")
    public boolean sendEnterMagnetCalibMode() {
        Log2.verbose(TAG, "sendEnterMagnetCalibMode");

        boolean allOk = true;
        
        for (PioneerPmProcessor cap : processors) {
            for (AntSensor sensor : cap.getCaps()) {
                if (!sensor.isConnected())
                    continue;

                // Only pedal monitor sensors (types 11 and 12) take part; connected ANT+ sensors
                // are skipped and don't affect the result.
                switch (sensor.getAntSensorType()) {
                    case 11:
                    case 12:
                        final boolean ok = sensor.sendEnterMagnetCalibMode();
                        Log2.verboseOrError(TAG, ok, "sendEnterMagnetCalibMode", sensor, LogFormat.okOrFailed(ok));
                        allOk &= ok;
                        break;
                }
            }
        }

        return allOk;
    }

    /**
     * Mirrors sendEnterMagnetCalibMode; save is passed straight to each connected pedal monitor
     * sensor.
     */
    @SuppressLint("SwitchIntDef")
    public boolean sendExitMagnetCalibMode(boolean save) {
        Log2.verbose(TAG, "sendExitMagnetCalibMode save=" + save);

        boolean allOk = true;

        for (PioneerPmProcessor cap : processors) {
            for (AntSensor sensor : cap.getCaps()) {
                if (!sensor.isConnected())
                    continue;

                switch (sensor.getAntSensorType()) {
                    case 11:
                    case 12:
                        final boolean ok = sensor.sendExitMagnetCalibMode(save);
                        Log2.verboseOrError(TAG, ok, "sendExitMagnetCalibMode", sensor, LogFormat.okOrFailed(ok));
                        allOk &= ok;
                        break;
                }
            }
        }

        return allOk;
    }

    /**
     * Sent to every connected sensor of any type; also re-sent by MagnetProcessor while the
     * combined status stays 2.
     */
    public boolean sendGetMagnetStatus() {
        Log2.verbose(TAG, "sendGetMagnetStatus");

        boolean allOk = true;

        for (PioneerPmProcessor cap : processors) {
            for (AntSensor sensor : cap.getCaps()) {
                if (!sensor.isConnected())
                    continue;

                final boolean ok = sensor.sendGetMagnetStatus();
                Log2.verboseOrError(TAG, ok, "sendGetMagnetStatus sendGetMagnetStatus", sensor, LogFormat.okOrFailed(ok));
                allOk &= ok;
            }
        }

        return allOk;
    }

    @Override
    public void onTimeTick(long uptimeSeconds) {
        // The StdManager tick runs first, even when nothing is registered.
        super.onTimeTick(uptimeSeconds);

        // With no processors there are no sensors to poll, so the zero-fill and retry logic is
        // paused.
        if (processors.isEmpty()) {
            return;
        }

        // Each poller keeps its own cadence: power and cadence zero-fill after 5 s of silence,
        // connection mode checks every 10 s, magnet status every 10th tick, and crank length every
        // 20th tick until a value is received.
        powerProcessor.pollPower();
        cadenceProcessor.pollCadence();
        connectionModeProcessor.poll();
        magnetProcessor.pollMagnetStatus(uptimeSeconds);
        crankLengthProcessor.pollCrankLength(uptimeSeconds);

        // Logs the processor count once every 20 ticks.
        if (uptimeSeconds % 20 == 0) {
            Log2.verbose(TAG, "onPoll capCount", processors.size());
        }
    }

    /**
     * Initiate manual zeroing.
     */
    public boolean startManualZero() {
        Log2.verbose(TAG, "startManualZero");

        // Results from an earlier run are cleared before the requests go out, so
        // getManualZeroResult returns null until new results arrive.
        manualZeroProcessor.reset();
        boolean ok = true;

        for (PioneerPmProcessor cap : processors) {
            for (AntSensor sensor : cap.getCaps()) {
                if (!sensor.isConnected())
                    continue;

                final boolean ok2 = sensor.sendStartManualZeroCalibration();
                Log2.verboseOrError(TAG, ok2, "startManualZero sendStartManualZeroCalibration", sensor, LogFormat.okOrFailed(ok2));
                ok &= ok2;
            }
        }
        return ok;
    }

    /**
     * Reset the manual zeroing results.
     */
    public void stopManualZero() {
        Log2.verbose(TAG, "stopManualZero");
        // Only the stored results are cleared; nothing is sent to the sensors.
        manualZeroProcessor.reset();
    }

    @Override
    protected void onStart3() {
        Log2.verbose(TAG, "onStart");

        final Context context = getAppContext();
        // Session, device-info and intent receivers start together here and stop together in
        // onStop.
        sessionListener.attach(context);
        deviceInfoListener.attach(context);
        intentReceiver.attach(context);
    }

    public void unregisterProcessor(@NonNull PioneerPmProcessor processor) {
        Log2.verbose(TAG, "unregisterProcessor", processor);
        // Listeners are removed from the processor's own sensors even when it was not registered.
        processors.remove(processor);
        for (AntSensor cap : processor.getCaps()) {
            cap.unregisterListener(pedalMonitorListener);
        }

        // The shared processors leave PreferredProcessorManager only when the last
        // PioneerPmProcessor is gone, matching the registration done in registerProcessor.
        if (processors.isEmpty()) {
            Log2.verbose(TAG, "unregisterProcessor unregister from StdPreferredProcessors");
            PreferredProcessorManager psm = PreferredProcessorManager.getInstance();
            psm.unregister(cadenceProcessor);
            psm.unregister(powerProcessor);
            psm.unregister(torqueProcessor);
        }
    }

    @Override
    protected void onStop() {
        Log2.verbose(TAG, "onStop");
        sessionListener.detach();
        deviceInfoListener.detach();
        intentReceiver.detach();
    }

    @Override
    protected @NonNull String getLogTag() {
        return TAG;
    }
    
    public void cancelConnectionModeSwitch() {
        Log2.verbose(TAG, "cancelConnectionModeSwitch");
        // 4 is the value used for no pending switch: it is the initial target and the value poll()
        // sets after a switch completes.
        connectionModeProcessor.setTargetConnectionMode(4);
    }
    
    public int getActualConnectionMode() {
        return connectionModeProcessor.getActualMode();
    }

    public double getLeftBalancePercent() {
        return powerProcessor.getLeftBalance();
    }

    public double getRightBalancePercent() {
        return powerProcessor.getRightBalance();
    }

    /**
     * Counts connected sensors of any type over all processors; a processor with two connected
     * sensors contributes two.
     */
    public int getConnectedSensorCount() {
        int count = 0;
        for (PioneerPmProcessor cap : processors) {
            for (AntSensor sensor : cap.getCaps()) {
                if (!sensor.isConnected())
                    continue;
                count++;
            }
        }
        return count;
    }

    public double getLeftTorqueEffectiveness() {
        return powerProcessor.getLeftTorqueEffectiveness();
    }

    public double getRightTorqueEffectiveness() {
        return powerProcessor.getRightTorqueEffectiveness();
    }

    public @Nullable AntSensor.Data getLeftMonitorData() {
        // Read under the state lock because onPedalData replaces this reference from sensor
        // callbacks.
        synchronized (pioneerState) {
            return pioneerState.leftMonitorData;
        }
    }

    public int getLeftMagnetMode() {
        return magnetProcessor.getLeftMagnetMode();
    }

    public int getMagnetCalibMode() {
        return magnetProcessor.getMagnetCalibMode();
    }

    public int getRightMagnetMode() {
        return magnetProcessor.getRightMagnetMode();
    }

    public int getMagnetStatus() {
        return magnetProcessor.getMagnetStatus();
    }

    /**
     * Returns the left result first, then the right, then the ANT+ one.
     */
    public @Nullable AntSensor.Status getManualZeroResult() {
        return manualZeroProcessor.getResult();
    }

    public double getLeftPower() {
        return powerProcessor.getLeftPower();
    }

    public double getRightPower() {
        return powerProcessor.getRightPower();
    }

    public @Nullable AntSensor.Data getRightMonitorData() {
        synchronized (pioneerState) {
            return pioneerState.rightMonitorData;
        }
    }
    
    /**
     * Publishes torque computed from combined power and cadence; it is only fed from
     * onMeasurement, after the power update.
     */
    private class TorqueProcessor extends BaseProcessor {
        
        @NonNull
        private static final String TAG = "StdPioneerPmProcessor-TorqueProcessor";

        double torque;
        
        /**
         * Stays at -1 until the first update, which makes create() report waiting.
         */
        long torqueTime = -1;
        
        public TorqueProcessor(@NonNull ProcessorHost contextProvider) {
            super(contextProvider);
        }

        @Override
        protected @NonNull String getName2() {
            return TAG;
        }

        /**
         * Called with the sensor time rather than the arrival timestamp, so the published torque
         * carries the same time as the power it was derived from.
         */
        void update(long timestamp, double power, double cadence) {
            torqueTime = timestamp;
            // Torque.ratio gets the combined power of both sides, not the single pedal's power
            // passed to onMeasurement.
            torque = Torque.ratio(power, cadence);
            publishValue(CruxDataType.TORQUE_BIKE, timestamp, torque);
            statsProcessor.recordSample(timestamp, CruxDataType.TORQUE_BIKE, torque);
        }

        @Override
        public @Nullable DataResults create(@NonNull CruxDefn defn) {
            switch (defn.getCruxDataType()) {
                case TORQUE_BIKE:
                    // A time of 0 or less means no sample has arrived yet.
                    if (torqueTime <= 0) {
                        return DataResults.createWaiting(defn);
                    } else {
                        return DataResults.createFresh(defn, torqueTime, torque);
                    }
            }
            // Any type other than TORQUE_BIKE is answered from the shared statistics.
            return statsProcessor.getValue(defn);
        }
    }
    
    /**
     * Combines left and right pedal power into total power, balance and efficiency, integrates
     * power over time into work, and publishes both live values and statistics.
     */
    private class PowerProcessor extends BaseProcessor {

        @NonNull
        private static final String TAG = "StdPioneerPmProcessor-PowerProcessor";

        double power;

        double leftPower, rightPower;

        /**
         * leftTime and rightTime start at 0 and hold the arrival timestamp of each side's latest
         * sample; receivedTime is the latest arrival from either side and drives the zero-fill in
         * pollPower.
         */
        long leftTime, rightTime, receivedTime;
        
        /**
         * -1 until the first sample; create() reports waiting while it is 0 or less.
         */
        long sensorTime = -1;
        
        int leftTorqueEff, rightTorqueEff;
        
        int leftBalance;

        int rightBalance;

        int efficiency;

        /**
         * Created from the first total power sample; later samples give the elapsed time and the
         * work added since the previous one.
         */
        @Nullable
        RateIntegrator averager;

        public PowerProcessor(@NonNull ProcessorHost contextProvider) {
            super(contextProvider);
        }

        @Override
        protected @NonNull String getName2() {
            return TAG;
        }

        /**
         * Update the current power value.
         *
         * @return power value
         */
        @SuppressLint("SwitchIntDef")
        double addPedalData(int antSensorType, long sensorTime, long timestamp, double power, int torqueEff) {
            // receivedTime is compared with TimePeriod.upTimeMs() in pollPower, so timestamps are
            // treated as the same millisecond clock.
            receivedTime = timestamp;
            this.sensorTime = sensorTime;
            
            switch (antSensorType) {

                case 11: // left pedal monitor

                    leftPower = power;
                    leftTorqueEff = torqueEff;
                    leftTime = timestamp;

                    // Both sides count as live when the other side reported within the last 5000
                    // ms; for example, left at 10000 ms with right last seen at 8000 ms is dual.
                    boolean dualPower = timestamp - rightTime < 5000;

                    if (dualPower) {
                        this.power = leftPower + rightPower;
                        // Integer average that truncates, for example (71 + 72) / 2 gives 71.
                        efficiency = (leftTorqueEff + rightTorqueEff) / 2;
                        // The int cast truncates, and the other side is the remainder, so in dual
                        // mode the two balances add up to 100 while there is power. When both sides
                        // are 0 W this divides 0.0 by 0.0, giving NaN, which the cast turns into 0,
                        // and the other side is 0 too, as when one side alone is fresh.
                        leftBalance = (int) (leftPower * 100 / this.power);
                        rightBalance = this.power > 0 ? 100 - leftBalance : 0;
                    } else {
                        // No power from right
                        this.power = leftPower * 2; // Assume power is equal between left-right
                        // Power doubles this side's reading, for example 120 W left alone gives
                        // 240 W total, and both balances drop to 0 to mark that no split is known.
                        efficiency = leftTorqueEff;
                        leftBalance = rightBalance = 0;
                    }
                    break;

                case 12: // right pedal monitor

                    rightPower = power;
                    rightTorqueEff = torqueEff;
                    rightTime = timestamp;

                    // Same rule as the left case, mirrored: the right sample counts as dual when
                    // the left side reported within 5000 ms.
                    dualPower = timestamp - leftTime < 5000;

                    if (dualPower) {
                        this.power = leftPower + rightPower;
                        efficiency = (leftTorqueEff + rightTorqueEff) / 2;
                        // For example, left 120 W with right 130 W gives 250 W total; the right
                        // balance is (int) 52.0 = 52 and the left is 48. At 0 W in total the right
                        // cast gives 0 and the left is set to 0.
                        rightBalance = (int) (rightPower * 100 / this.power);
                        leftBalance = this.power > 0 ? 100 - rightBalance : 0;
                    } else {
                        // No power from left
                        this.power = rightPower * 2; // Assume power is equal between left-right
                        // Single-side case: this side's effectiveness stands for the whole.
                        efficiency = rightTorqueEff;
                        leftBalance = rightBalance = 0;
                    }
                    break;

                default:
                    Log2.error(TAG, "add unexpected", antSensorType);
                    break;
            }

            // An unexpected side type still updates the integrator with the unchanged total power.
            if (averager == null) {
                averager = new RateIntegrator(RateIntegrator.RateUnit.PER_SECOND, this.power, timestamp);
            } else {
                averager.addSample(this.power, timestamp);
            }

            // Work is the integrator's increase over the last interval and is recorded once per
            // sample, so a duplicate sample adds work twice only if the integrator yields a delta
            // for it.
            final long time = averager.getLastElapsedMs();
            final double work = averager.getLastDelta();
            
            // POWER and POWER_BIKE are published with the same values; the left/right balance
            // value always carries the left percentage.
            publishAccum(CruxDataType.POWER, sensorTime, time, time, this.power, work);
            publishAccum(CruxDataType.POWER_BIKE, sensorTime, time, time, this.power, work);
            publishValue(CruxDataType.POWER_BIKE_LR_BALANCE, sensorTime, leftBalance);
            publishValue(CruxDataType.PIONEER_PM_EFFICIENCY, sensorTime, efficiency);

            // Only the side that just reported republishes its own percentage, power and torque
            // effectiveness.
            switch (antSensorType) {
                case 11:
                    publishValue(CruxDataType.POWER_BIKE_LEFT_PERC, sensorTime, leftBalance);
                    publishValue(CruxDataType.POWER_BIKE_LEFT, sensorTime, leftPower);
                    publishValue(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, sensorTime, leftTorqueEff);
                    break;
                case 12:
                    publishValue(CruxDataType.POWER_BIKE_RIGHT_PERC, sensorTime, rightBalance);
                    publishValue(CruxDataType.POWER_BIKE_RIGHT, sensorTime, rightPower);
                    publishValue(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT, sensorTime, rightTorqueEff);
                    break;
                default:
                    Log2.error(TAG, "add unexpected", antSensorType);
                    break;
            }

            // Work goes into the statistics as the per-interval delta with its elapsed time, next
            // to the instantaneous power samples.
            statsProcessor.recordSample(sensorTime, CruxDataType.POWER, this.power);
            statsProcessor.recordSample(sensorTime, CruxDataType.POWER_BIKE, this.power);
            statsProcessor.addWork(CruxDataType.WORK, time, work);
            statsProcessor.addWork(CruxDataType.WORK_BIKE, time, work);

            // The combined total, which onMeasurement passes on to the torque processor.
            return this.power;
        }

        int getLeftBalance() {
            return leftBalance;
        }

        int getRightBalance() {
            return rightBalance;
        }

        int getLeftTorqueEffectiveness() {
            return leftTorqueEff;
        }

        int getRightTorqueEffectiveness() {
            return rightTorqueEff;
        }

        double getLeftPower() {
            return leftPower;
        }

        double getRightPower() {
            return rightPower;
        }

        /**
         * Before the first sample there is no integrator and nothing to zero-fill.
         */
        void pollPower() {
            if (averager == null) {
                return;
            }

            final long uptime = TimePeriod.upTimeMs();

            // After 5000 ms with no sample, zero samples are fed for both sides so the published
            // power falls to 0 and the work stops growing.
            if (uptime - receivedTime >= 5000) {
                // Only done in the mode set for a left or right pedal monitor connection.
                if (connectionModeProcessor.getActualMode() == 1) { // pedal monitor mode
                    // The zero samples reuse the last sensor time but take the current uptime as
                    // arrival time, so receivedTime moves on and the next zero-fill comes 5 s
                    // later. The right call sees the left just updated, so it takes the dual path
                    // with 0 W total.
                    addPedalData(11, sensorTime, uptime, 0, 0);
                    addPedalData(12, sensorTime, uptime, 0, 0);
                }
            }
        }

        @Override
        public @Nullable DataResults create(@NonNull CruxDefn defn) {
            switch (defn.getCruxDataType()) {
                case POWER:
                case POWER_BIKE:
                    // Every case below waits until a first sample has set sensorTime above 0.
                    if (sensorTime <= 0) {
                        return DataResults.createWaiting(defn);
                    } else {
                        return DataResults.createFresh(defn, sensorTime, power);
                    }
                case POWER_BIKE_LR_BALANCE:
                case POWER_BIKE_LEFT_PERC:
                    if (sensorTime <= 0) {
                        return DataResults.createWaiting(defn);
                    } else {
                        return DataResults.createFresh(defn, sensorTime, leftBalance);
                    }
                case POWER_BIKE_LEFT:
                    if (sensorTime <= 0) {
                        return DataResults.createWaiting(defn);
                    } else {
                        return DataResults.createFresh(defn, sensorTime, leftPower);
                    }
                case POWER_BIKE_RIGHT_PERC:
                    if (sensorTime <= 0) {
                        return DataResults.createWaiting(defn);
                    } else {
                        return DataResults.createFresh(defn, sensorTime, rightBalance);
                    }
                case POWER_BIKE_RIGHT:
                    if (sensorTime <= 0) {
                        return DataResults.createWaiting(defn);
                    } else {
                        return DataResults.createFresh(defn, sensorTime, rightPower);
                    }
                case PIONEER_PM_EFFICIENCY:
                    if (sensorTime <= 0) {
                        return DataResults.createWaiting(defn);
                    } else {
                        return DataResults.createFresh(defn, sensorTime, efficiency);
                    }
                case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT:
                    if (sensorTime <= 0) {
                        return DataResults.createWaiting(defn);
                    } else {
                        return DataResults.createFresh(defn, sensorTime, leftTorqueEff);
                    }
                case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT:
                    if (sensorTime <= 0) {
                        return DataResults.createWaiting(defn);
                    } else {
                        return DataResults.createFresh(defn, sensorTime, rightTorqueEff);
                    }
                case POWER_TO_WEIGHT:
                    if (sensorTime <= 0) {
                        return DataResults.createWaiting(defn);
                    } else {
                        // Power to weight is the combined power divided by the configured weight
                        // in kilograms, read each time a value is created.
                        return DataResults.createFresh(defn, sensorTime, power / StdCfgManager.getInstance().getWeightKg());
                    }
            }
            // Any other data type is answered from the shared statistics.
            return statsProcessor.getValue(defn);
        }
    }
    
    /**
     * Publishes cadence and its integral over time, and publishes 0 rpm after 5 s without a
     * cadence sample.
     */
    private class CadenceProcessor extends BaseProcessor {

        @NonNull
        private static final String TAG = "StdPioneerPmProcessor-CadenceProcessor";

        double cadence;

        /**
         * lastTime holds the arrival time of the latest sample and drives pollCadence; sensorTime
         * holds the sensor's own time, -1 until the first sample.
         */
        long lastTime, sensorTime = -1;

        @Nullable
        RateIntegrator averager;

        CadenceProcessor(@NonNull ProcessorHost contextProvider) {
            super(contextProvider);
        }

        @Override
        protected @NonNull String getName2() {
            return TAG;
        }

        /**
         * The call site passes sensorTime as timestamp and the arrival time as time; the
         * integrator uses the arrival time, while publishing uses the sensor time.
         */
        void addCadence(long timestamp, long time, double rpm) {
            this.lastTime = time;
            this.sensorTime = timestamp;
            this.cadence = rpm;

            // The first sample starts the integrator; later ones add to it.
            if (averager == null) {
                averager = new RateIntegrator(RateIntegrator.RateUnit.PER_SECOND, rpm, time);
            } else {
                averager.addSample(rpm, time);
            }
            
            // The rpm integrated over the last interval is published as the accumulated value,
            // next to the instantaneous cadence.
            final double work = averager.getLastDelta();
            final long   time2 = averager.getLastElapsedMs();

            publishAccum(CruxDataType.CADENCE, timestamp, time2, time2, rpm, work);
            publishAccum(CruxDataType.CADENCE_BIKE, timestamp, time2, time2, rpm, work);
        }

        void pollCadence() {
            if (averager == null) {
                return;
            }

            final long uptime = TimePeriod.upTimeMs();

            // After 5000 ms without a sample a 0 rpm sample goes in at the current uptime, which
            // moves lastTime on, so zero-fill repeats every 5 s while the sensor is silent.
            if (uptime - lastTime >= 5000) {
                addCadence(sensorTime, uptime, 0);
            }
        }

        /**
         * Waits until a first sample has set sensorTime above 0; other types come from the shared
         * statistics.
         */
        @Override
        public @Nullable DataResults create(@NonNull CruxDefn defn) {
            switch (defn.getCruxDataType()) {
                case CADENCE:
                case CADENCE_BIKE:
                    if (sensorTime <= 0) {
                        return DataResults.createWaiting(defn);
                    } else {
                        return DataResults.createFresh(defn, sensorTime, cadence);
                    }
            }
            return statsProcessor.getValue(defn);
        }
    }

    /**
     * Holds the latest manual zero result per side plus an ANT+ one; the manager resets it before
     * starting a calibration and fills it from onManualZeroResult.
     */
    private static class ManualZeroModeProcessor {
        
        @NonNull
        private static final String TAG = "StdPioneerPmManager-ManualZeroModeProcessor";

        long startTime;

        @Nullable
        private AntSensor.Status leftResult, rightResult, combinedResult;
        
        @Nullable
        AntSensor.Status getResult() {
            // Priority is left, then right, then ANT+, so a right result stays hidden while a left
            // one is stored.
            if (leftResult != null) {
                return leftResult;
            } else if (rightResult != null) {
                return rightResult;
            } else if (combinedResult != null) {
                return combinedResult;
            } else {
                return null;
            }
        }
        
        void reset() {
            leftResult = rightResult = combinedResult = null;
            // Clears all three results and records when the reset happened.
            startTime = TimePeriod.upTimeMs();
        }
        
        @SuppressLint("SwitchIntDef")
        void setResult(int antSensorType, @Nullable AntSensor.Status result) {
            switch (antSensorType) {
                case 11:
                    leftResult = result;
                    break;
                case 12:
                    rightResult = result;
                    break;
                // 1 is the ANT+ sensor type, as in the other switches of this class.
                case 1: 
                    combinedResult = result;
                    break;
                default:
                    Log2.error(TAG, "set unexpected antSensorType", AntSensorType.getDisplayName(antSensorType));
                    break;
            }
        }
        
        @NonNull
        @Override
        public String toString() {
            return "ManualZeroModeProcessor [L=" + leftResult + " R=" + rightResult + " ANT" + combinedResult + "]";
        }
    }
    
    /**
     * Applies crank-length reports to the stored configuration and the workout records, and keeps
     * requesting a length until the first one arrives.
     */
    private class CrankLengthProcessor {
        
        @NonNull
        private static final String TAG = "StdPioneerPmManager-CrankLengthProcessor";
        
        /**
         * Set once the first length arrives and never cleared, so polling stops for the manager's
         * lifetime.
         */
        boolean received = false;

        void onCrankLength(double length) {
            Log2.verbose(TAG, "onCrankLength", length);
            
            StdCfgManager cfgMgr = StdCfgManager.getInstance();
            Distance crankLength = Distance.fromMillimeter(length);

            // The same length is written for every registered processor's sensor id.
            for (PioneerPmProcessor cap : processors) {
                cfgMgr.setCrankLength(null, cap.getSensorId(), crankLength);
            }

            received = true;
            
            final boolean writeDataPoint;
           
            // Both setters run under the state lock; a side without a record counts as unchanged.
            synchronized (pioneerState) {
                final boolean writeDataPoint1 = (pioneerState.leftSensorData != null && 
                        pioneerState.leftSensorData.setCrankLength(length));
                final boolean writeDataPoint2 = (pioneerState.rightSensorData != null && 
                        pioneerState.rightSensorData.setCrankLength(length));
                // The non-short-circuit | joins two results that were both already computed.
                writeDataPoint = writeDataPoint1 | writeDataPoint2;
            }
            
            if (writeDataPoint) {
                publishSensorData();
            }
        }
        
        /**
         * Receives the tick's uptimeSeconds value from onTimeTick, so requests go out on every
         * 20th value until a length is received.
         */
        void pollCrankLength(long uptimeMS) {
            if (received) {
                return;
            }

            if (uptimeMS % 20 == 0) {
                Log2.verbose(TAG, "poll requesting crank length");
                sendGetCrankLength();
            }
        }
    }

    /**
     * Derives magnet and calibration state by querying the connected sensors each time; it keeps
     * no state of its own.
     */
    private class MagnetProcessor {

        @NonNull
        static final String TAG = "StdPioneerPmManager-MagnetProcessor";

        /**
         * Returns the state of the first connected left pedal monitor found, or 0 when none is
         * connected.
         */
        @SuppressLint("SwitchIntDef")
        int getLeftMagnetMode() {
            for (PioneerPmProcessor cap : processors) {
                for (AntSensor sensor : cap.getCaps()) {
                    if (!sensor.isConnected())
                        continue;

                    switch (sensor.getAntSensorType()) {
                        case 11:
                            return sensor.getSensorState();
                    }
                }
            }
            return 0;
        }
        
        @SuppressLint("SwitchIntDef")
        int getMagnetCalibMode() {
            // 0xff marks a side that no connected sensor reported.
            int leftState = 0xff;
            int rightState = 0xff;
            
            for (PioneerPmProcessor cap : processors) {
                for (AntSensor sensor : cap.getCaps()) {
                    if (!sensor.isConnected())
                        continue;

                    switch (sensor.getAntSensorType()) {
                        case 11:
                            // A later connected left sensor overwrites an earlier one.
                            leftState = sensor.getMagnetCalibrationMode();
                            break;
                        case 12:
                            rightState = sensor.getMagnetCalibrationMode();
                            break;
                        case 1:
                            break;
                        default:
                            Log2.error(TAG, "getMagnetCalibMode unexpected antSensorType", AntSensorType.getDisplayName(sensor.getAntSensorType()));
                            continue;
                    }
                }
            }

            // With one side missing the other side's mode is returned as is, so with no pedal
            // monitor connected the result is 0xff.
            if (leftState == 0xff) {
                return rightState;
            }
            if (rightState == 0xff) {
                return leftState;
            }
            // With both sides present: 3 only when both are 3, then 2 if either is 2, then 1 if
            // either is 1, else 0. For example, left 3 with right 2 gives 2, and left 3 with right
            // 0 gives 0.
            if (leftState == 3 && rightState == 3) {
                return 3;
            }
            if (leftState == 2 || rightState == 2) {
                return 2;
            }
            if (leftState == 1 || rightState == 1) {
                return 1;
            }
            return 0;
        }

        @SuppressLint("SwitchIntDef")
        int getRightMagnetMode() {
            for (PioneerPmProcessor cap : processors) {
                for (AntSensor sensor : cap.getCaps()) {
                    if (!sensor.isConnected())
                        continue;

                    switch (sensor.getAntSensorType()) {
                        case 12:
                            return sensor.getSensorState();
                    }
                }
            }
            return 0;
        }

        /**
         * Combines the magnet presence of all connected sensors into one value, where 2 means no
         * state is known for that side.
         */
        @SuppressLint("SwitchIntDef")
        int getMagnetStatus() { // AntSensor.Presence
            int leftState = 2;
            int rightState = 2;

            for (PioneerPmProcessor cap : processors) {
                for (AntSensor sensor : cap.getCaps()) {
                    if (!sensor.isConnected())
                        continue;

                    final int presence = sensor.getMagnetStatus();
                    // A sensor that reports 2 leaves its side's state as it was.
                    if (presence == 2) {
                        continue; // No state reported by this sensor
                    }

                    final int antSensorType = sensor.getAntSensorType();
                    final int sensorMode = sensor.getSensorMode();

                    Log2.verbose(TAG, "getMagnetStatus", antSensorType, AntSensor.SensorType.getName(sensorMode));

                    switch (antSensorType) {

                        // Modes 0, 4 and 7 set only the right side, 1, 5 and 8 only the left, and
                        // 2, 3 and 6 both; any other mode sets nothing.
                        case 1: // ANT+, the sensor mode tells which sides it covers
                            switch (sensorMode) {
                                case 0:
                                case 4:
                                case 7:
                                    rightState = presence;
                                    break;
                                case 1:
                                case 5:
                                case 8:
                                    leftState = presence;
                                    break;
                                case 2:
                                case 3:
                                case 6:
                                    leftState = presence;
                                    rightState = presence;
                                    break;
                            }
                            break;

                        case 12:
                            rightState = presence;
                            break; // Right-sensor (R)

                        case 11:
                            leftState = presence;
                            break; // Left-sensor (L)
                    }
                }
            }

            // 0 on either side wins, then 1, otherwise the status stays 2
            int sum = 2;

            // For example, left 1 with right 0 gives 0, left 1 with right 2 gives 1, and both 2
            // stay 2.
            if (leftState == 0 || rightState == 0) {
                sum = 0;
            } else if (leftState == 1 || rightState == 1) {
                sum = 1;
            }

            Log2.verbose(TAG, "getMagnetStatus L=" + AntSensor.Presence.describe(leftState),
                    "R=" + AntSensor.Presence.describe(rightState),
                    "SUM=" + AntSensor.Presence.describe(sum));
            return sum;
        }

        void pollMagnetStatus(long uptimeSeconds) {
            // Checked on every 10th tick only.
            if (uptimeSeconds % 10 != 0) {
                return;
            }

            // A known status on either side ends the re-requests.
            if (getMagnetStatus() != 2) {
                return;
            }

            // Reads the connection-mode retry counter without changing it, so magnet re-requests
            // stop only once poll() has counted past 3 while the connection mode is unknown.
            if (connectionModeProcessor.retryCount <= 3) {
                Log2.verbose(TAG, "poll UNKNOWN magnet status, re-request");
                sendGetMagnetStatus();
            } else {
                Log2.verbose(TAG, "poll UNKNOWN magnet status, max retries reached");
            }
        }

        @Override
        public synchronized @NonNull String toString() {
            return "MagnetProcessor []";
        }
    }

    /**
     * Tracks the actual connection mode, derived from which sensor types are connected, against a
     * requested target mode. It drives switches by sending the target and checking it in poll().
     * All methods synchronize on this processor.
     */
    private class ConnectionModeProcessor {
        
        @NonNull
        static final String TAG = "StdPioneerPmManager-ConnectionModeProcessor";
        
        /**
         * Changed only through setActualConnectionMode, which broadcasts each change.
         */
        int actualMode = 0;
        
        /**
         * 4 is held while no switch is pending; gotoConnectionMode replaces it and poll() restores
         * it when the target is reached.
         */
        int targetMode = 4;
        
        /**
         * Uptime of the last poll or mode request; poll() acts only 10000 ms after it, and setting
         * it to 0 makes the next poll act at once.
         */
        long lastPollTime = 0;
        
        /**
         * Counts sensor-mode re-requests while neither mode is valid; reset to 0 as soon as the
         * target or actual mode is valid.
         */
        int retryCount = 0;
        
        /**
         * Maps an ANT+ sensor mode onto a connection mode; it is reached only when an ANT+ sensor
         * is the only connected type.
         */
        synchronized void onSensorMode(@NonNull String logId, int mode) {
            logId = logId + " ANT+";

            final String name = AntSensor.SensorType.getName(mode);
            switch (mode) {

                // These sensor modes mean both sides run over ANT+.
                case 2:
                case 3:
                case 6:
                    Log2.verbose(TAG, logId,"> DUAL mode=" + name);
                    setActualConnectionMode(3);
                    break;

                // One side alone while a switch to 3 is wanted is treated as not yet settled: the
                // mode becomes 0 and lastPollTime 0, so the next poll resends the target.
                case 0: // Right alone
                case 1: // Left alone
                    if (targetMode == 3) {
                        Log2.verbose(TAG, logId,"> UNKNOWN mode=" + name, "want dual, wait more");
                        setActualConnectionMode(0);
                        lastPollTime = 0;
                    } else {
                        Log2.verbose(TAG, logId,"> SINGLE mode=" + name);
                        setActualConnectionMode(2);
                    }
                    break;

                // Also mapped to 3, but logged as an error.
                case 4:
                case 5:
                case 7:
                case 8:
                    Log2.error(TAG, logId,"> DUAL mode=" + name, "unexpected");
                    setActualConnectionMode(3);
                    break;

                // 255 is also the default lastAntMode when no connected ANT+ sensor reported a
                // mode; any value not listed leaves the actual mode unchanged.
                case 255:
                    Log2.verbose(TAG, logId,"> UNKNOWN mode=" + name, "unexpected");
                    setActualConnectionMode(0);
            }
        }
        
        synchronized int getActualMode() {
            return actualMode;
        }
        
        /**
         * Returns the PM id of the first registered processor whose id differs from this one, or
         * this processor's own id when none differs. For example, with processors A and B, A gets
         * B's id and B gets A's.
         */
        synchronized int getCrankMode(@NonNull PioneerPmProcessor cap) {
            final int deviceNumber = cap.getPmId();

            for (PioneerPmProcessor cap2 : processors) {
                final int deviceNum2 = cap2.getPmId();
                if (deviceNumber != deviceNum2) {
                    return deviceNum2;
                }
            }

            return deviceNumber;
        }
        
        synchronized int getTargetMode() {
            return targetMode;
        }
        
        /**
         * Sends the mode request to every connected sensor, each paired with the id found by
         * getCrankMode, and records the target. Send failures are only logged.
         */
        synchronized void gotoConnectionMode(int mode) {
            Log2.verbose(TAG, "gotoConnectionMode", AntSensor.PedalMode.describe(mode));

            // Sending continues even with more than two processors; this only logs a warning.
            if (processors.size() > 2) {
                Log2.warn(TAG, "gotoConnectionMode more than 2 cranks connected");
            }
            
            for (PioneerPmProcessor cap : processors) {
                final int crank = getCrankMode(cap);

                for (AntSensor sensor : cap.getCaps()) {
                    if (!sensor.isConnected()) {
                        continue;
                    }

                    final boolean ok = sensor.sendEnterConnectionMode(mode, crank);
                    Log2.verbose(TAG, "gotoConnectionMode gotoConnectionMode", sensor, crank, LogFormat.okOrFailed(ok));
                }
            }

            // The actual mode drops to 0 until sensor reports establish it again, and lastPollTime
            // is set so that poll() waits 10 s before checking the result.
            setActualConnectionMode(0);
            setTargetConnectionMode(mode);
            lastPollTime = TimePeriod.upTimeMs();
        }
        
        /**
         * Runs on every tick but acts at most once per 10 s. It completes or resends a pending
         * switch, or re-requests the sensor mode up to four times while the actual mode is not
         * valid.
         */
        synchronized void poll() {
            final String fromStr = AntSensor.PedalMode.describe(actualMode);
            final String toStr = AntSensor.PedalMode.describe(targetMode);

            final long now = TimePeriod.upTimeMs();

            // The describe strings above are built on every call, even when poll returns here.
            if (now - lastPollTime < 10000) {
                return; // only poll every 10s
            }
            lastPollTime = now;

            if (AntSensor.PedalMode.isValid(targetMode)) {
                if (targetMode == actualMode) {
                    Log2.verbose(TAG, "poll actual=" + fromStr, "target=" + toStr, "complete");
                    // The target is reached, so it goes back to 4, the value for no pending
                    // switch.
                    setTargetConnectionMode(4);
                } else {
                    Log2.verbose(TAG, "poll actual=" + fromStr, "target=" + toStr, "set state");
                    // Resends the target; gotoConnectionMode also sets lastPollTime again, so the
                    // next check comes 10 s later.
                    gotoConnectionMode(targetMode);
                }
                retryCount = 0;
            } else if (AntSensor.PedalMode.isValid(actualMode)) {
                Log2.verbose(TAG, "poll actual=" + fromStr, "target=" + toStr, "nothing to do");
                retryCount = 0;
            } else if (retryCount <= 3) {
                Log2.verbose(TAG, "poll actual=" + fromStr, "target=" + toStr, "re-request", ++retryCount);
                sendGetSensorMode();
            } else {
                Log2.verbose(TAG, "poll actual=" + fromStr, "target=" + toStr, "max retries reached", retryCount);
            }
        }

        synchronized boolean sendGetSensorMode() {
            Log2.verbose(TAG, "sendGetSensorMode");
            // Unlike the other send methods this ORs the results, so it is true if any send
            // succeeded and false when no sensor is connected.
            boolean ok = false;

            for (PioneerPmProcessor cap : processors) {
                for (AntSensor sensor : cap.getCaps()) {
                    if (!sensor.isConnected())
                        continue;

                    ok |= sensor.sendGetSensorMode();
                }
            }
            return ok;
        }
        
        synchronized void setActualConnectionMode(int actualMode) {
            // An unchanged mode is not broadcast again.
            if (this.actualMode == actualMode) {
                return;
            }

            Log2.verbose(TAG, "setActualConnectionMode", AntSensor.PedalMode.describe(actualMode));
            this.actualMode = actualMode;
            // Broadcast so that ConnectionModeReceiver subclasses hear of the change.
            ConnectionModeReceiver.sendConnectionMode(getAppContext(), actualMode);
        }
        
        synchronized void setTargetConnectionMode(int targetMode) {
            Log2.verbose(TAG, "setTargetConnectionMode", AntSensor.PedalMode.describe(targetMode));
            this.targetMode = targetMode;
        }
        
        /**
         * Recomputes the actual mode from the connected sensor types and creates the per-side
         * workout records. It then registers the interrupt on ANT+ plugin connections only when
         * every registered processor has a connected pedal monitor, and deregisters it otherwise.
         */
        @SuppressLint("SwitchIntDef")
        synchronized void updateActualConnectionMode(@NonNull String logId) {
            logId = logId + " updateActualConnectionMode";

            // 255 stays when no connected ANT+ sensor reports, which onSensorMode maps to 0.
            int lastAntMode = 255;

            boolean left = false;
            boolean right = false;
            boolean ant = false;
            boolean addedNewPioneerSensors = false;

            for (PioneerPmProcessor cap : processors) {
                for (AntSensor sensor : cap.getCaps()) {

                    // Connection state is read once per sensor so the flag and the mode read
                    // agree.
                    final boolean isConnected = sensor.isConnected();

                    final int antSensorType = sensor.getAntSensorType();
                    switch (antSensorType) {

                        case 1: // ANT+
                            ant |= isConnected;
                            if (isConnected) {
                                lastAntMode = sensor.getSensorMode();
                            }
                            break;

                        case 11: // left pedal monitor
                            left |= isConnected;
                            // Records are created for pedal monitors that are not connected too,
                            // so a side can have a record before it has ever connected.
                            addedNewPioneerSensors |= setupPioneerPmSensor(cap, true);
                            break;

                        case 12: // right pedal monitor
                            right |= isConnected;
                            addedNewPioneerSensors |= setupPioneerPmSensor(cap, false);
                            break;

                        default:
                            Log2.reportAssertion(sensor);
                            break;
                    }
                }
            }

            // Newly created records go into the current workout at once.
            if (addedNewPioneerSensors) {
                publishSensorData();
            }

            logId += " L=" + (left ? "1" : "0") + " R=" + (right ? "1" : "0") + " A=" + (ant ? "1" : "0");

            boolean registerDevice = false;

            // Pedal monitors mixed with ANT+ sensors give 4; pedal monitors alone give 1; only
            // ANT+ defers to onSensorMode; nothing connected gives 0.
            if (left && right && ant) {
                Log2.error(TAG, logId, "> INVALID");
                setActualConnectionMode(4);
            } else if (left && right) {
                Log2.verbose(TAG, logId, "> PEDAL_MONITOR");
                setActualConnectionMode(1);
                // Both sides as pedal monitors count only when exactly two processors are
                // registered.
                registerDevice = processors.size() == 2;
            } else if (left && ant) {
                Log2.warn(TAG, logId, "> INVALID invalid combo");
                setActualConnectionMode(4);
            } else if (left) {
                Log2.warn(TAG, logId, "> PEDAL_MONITOR left only");
                setActualConnectionMode(1);
                // One side alone counts only when it is the single registered processor, and the
                // same holds for the right side below.
                registerDevice = processors.size() == 1;
            } else if (right && ant) {
                Log2.warn(TAG, logId, "> INVALID invalid combo");
                setActualConnectionMode(4);
            } else if (right) {
                Log2.warn(TAG, logId, "> PEDAL_MONITOR right only");
                setActualConnectionMode(1);
                registerDevice = processors.size() == 1;
            } else if (ant) {
                // Only ANT+ is connected, so its reported sensor mode decides between the single,
                // dual and unknown modes.
                onSensorMode(logId, lastAntMode); // SINGLE_SENSOR or DUAL_SENSOR or UNKNOWN
            } else {
                Log2.warn(TAG, logId, "> UNKNOWN nothing connected");
                setActualConnectionMode(0);
            }

            // Walks every paired sensor connection, connected or not, and acts only on devices
            // that are AntPluginConnection instances.
            for (PioneerPmProcessor cap : processors) {
                for (SensorConnection sensor : cap.getSensors()) {
                    final BaseDevice device = sensor.getDevice();

                    if (device instanceof AntPluginConnection) {
                        AntPluginConnection antPluginConnection = (AntPluginConnection) device;
                        int pairedAntSensorType = antPluginConnection.getDeviceConfig().getAntSensorType();

                        // Only connections paired as ANT+ (type 1) get the interrupt; the pedal
                        // monitor types are left alone.
                        switch (pairedAntSensorType) {

                            case 1:
                                if (registerDevice) {
                                    Log2.verbose(TAG, logId, "registerInterrupt", antPluginConnection);
                                    // The interrupt is registered under INTERRUPT_KEY with a null
                                    // second argument, and deregistering uses the same key.
                                    antPluginConnection.registerInterrupt(INTERRUPT_KEY, null);
                                } else {
                                    Log2.verbose(TAG, logId, "deregisterInterrupt", antPluginConnection);
                                    antPluginConnection.deregisterInterrupt(INTERRUPT_KEY);
                                }
                                break;

                            case 11:
                            case 12:
                                break;

                            default:
                                Log2.error(TAG, logId, "unexpected antSensorType", pairedAntSensorType);
                                break;
                        }
                    }
                }
            }
        }

        /**
         * First detection of the L or R Pioneer sensor triggers creation of its leftSensorData/rightSensorData
         */
        private boolean setupPioneerPmSensor(@NonNull PioneerPmProcessor pmProcessor, boolean leftSensor) {
            // Returns true only when this call created the record; later calls for the same side
            // return false and keep the first PM id.
            boolean added = false;

            // Created under the state lock so that two concurrent updates can't both create a
            // record for the same side.
            synchronized (pioneerState) {

                if (leftSensor) {
                    // The first processor seen with a left sensor supplies the left record's
                    // device number.
                    if (pioneerState.leftSensorData == null) {
                        String displayName = SensorResources.getProductName(getAppContext(), DeviceType.PIONEER_PM);
                        pioneerState.leftSensorData = new PioneerSensor(true, pmProcessor.getPmId(), displayName);
                        added = true;
                    }
                } else if (pioneerState.rightSensorData == null) {
                    String displayName = SensorResources.getProductName(getAppContext(), DeviceType.PIONEER_PM);
                    pioneerState.rightSensorData = new PioneerSensor(false, pmProcessor.getPmId(), displayName);
                    added = true;
                }

            }

            return added;
        }
        
        /**
         * Synchronized so that actualMode is read under the processor's lock.
         */
        @Override
        public synchronized @NonNull String toString() {
            return "ConnectionModeProcessor [" + AntSensor.PedalMode.describe(actualMode) + "]";
        }
    }
}
