/*
 * Runs a Bolt device connection while the app is in the background and keeps a "still alive"
 * record in shared prefs. request starts a one-second tick timer and a workout-state listener and
 * writes that record. Each tick goes through onPoll, which bumps the alive-minute count every 60
 * ticks and pushes the user's location every 600. If the process is killed, the record survives,
 * and sendBgProcessKillEvent later reports it and clears it. releaseAll clears the record, so a
 * normal shutdown reports nothing. Each detected capability registers a matching processor, and
 * the file capability also triggers the feature-gated processors.
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.analytics.events.BackgroundProcessEvent;
import app.geo.StdLocationManager;
import app.sensor.processor.BoltFileProcessor;
import app.sensor.std.StdSensor;
import app.bolt.sync.BoltCfgManager;
import app.util.SharedPrefs;
import app.log.Log2;
import app.env.Poller;
import app.bolt.transfer.BoltDeviceApi;
import app.bolt.transfer.BoltFileTransferManager;
import app.bolt.transfer.BoltSessionControl;
import app.bolt.transfer.BoltWorkoutControl;
import app.device.api.Capability.CapabilityType;
import hardware.connector.DeviceStatus.ConnectionState;
import sensor.connection.SensorConnection;
import app.sensor.model.ConnectionParamsSet;

/**
 * Bolt device connection used while the app runs in the background.
 */
public class BgWatchService extends BoltDevice {

    @NonNull
    private static final String TAG = "BCBgWatch";

    @NonNull
    private static final String ALIVE_TIME_MINS_KEY = "bgWatchAliveTimeMins";

    @NonNull
    private static final String IDLE_STATE_KEY = "bgWatchIdleState";

    @NonNull
    private static final String FROM_FOREGROUND_KEY = "bgWatchFromForeground";

    /**
     * Callbacks shared by the config, workout and feature-gated processors; the notification and
     * file processors get getCallbacks() instead.
     */
    @NonNull
    private final ProcessorCallbacks sharedState = new ProcessorCallbacks();

    /**
     * The first workout state seen for this device. It is null until the listener sets it, and
     * after that it is never overwritten.
     */
    @Nullable
    private BoltWorkoutControl.WorkoutState sessionState = null;

    @NonNull
    private final BoltWorkoutProcessor.LiveBroadcastReceiver stateListener = new BoltWorkoutProcessor.LiveBroadcastReceiver() {
        @Override
        protected void onWorkoutStatusChanged(@NonNull String deviceSerial, int tid, @NonNull BoltWorkoutControl.WorkoutState workoutState) {
            // Events are matched to this device by comparing their serial with the short name.
            if (!deviceSerial.equals(getShortName())) {
                return;
            }

            if (sessionState != null) {
                // Only care about first state change we see
                return;
            }

            sessionState = workoutState;

            // A first state of NONE starts the Rnnr FWU processor if it is already registered. If
            // it is not, nothing starts, and later states cannot retry because sessionState is now
            // set.
            if (sessionState == BoltWorkoutControl.WorkoutState.NONE) {
                RnnrFwuProcessor rnnrProcessor = getProcessor(RnnrFwuProcessor.class);
                if (rnnrProcessor != null) {
                    rnnrProcessor.start(false);
                }
            }
        }
    };

    /**
     * Whole minutes since request. It is reset to 0 there and increased every 60 ticks.
     */
    private int aliveMinutes = 0;

    @NonNull
    private final Poller tickTimer = new Poller(1000, TAG) {
        @Override
        protected void onPoll() {
            long elapsedSeconds = tickTimer.getElapsedSeconds();
            BgWatchService.this.onPoll(elapsedSeconds, null, true, Integer.MAX_VALUE);
        }
    };

    /**
     * Copied into the kill record on every write, so the report shows how this connection was
     * started.
     */
    private boolean fromForeground;

    public BgWatchService(int deviceNumber, @NonNull ConnectionParamsSet connectionParams, int networkType, @NonNull StdSensor.SensorHost sensorHost, boolean fromForeground) {
        super(deviceNumber, connectionParams, networkType, sensorHost);
        this.fromForeground = fromForeground;
    }

    /**
     * An alive count of -1 means no record was written, so nothing is reported. The record is
     * cleared in both cases. For example, a stored 12 reports a kill after 12 minutes together
     * with the stored flags.
     */
    public static void sendBgProcessKillEvent(@NonNull Context context) {
        Log2.debug(TAG, "checkSendBGProcessKillEvent");

        final SharedPrefs prefs = createPrefs(context);

        int aliveMinutes = prefs.getInt(ALIVE_TIME_MINS_KEY, -1);

        if (aliveMinutes >= 0) {
            boolean fromForeground = prefs.getBoolean(FROM_FOREGROUND_KEY, false);
            // Defaults to false when the idle flag was never written, which happens when
            // PowerManager was unavailable.
            boolean idleState = prefs.getBoolean(IDLE_STATE_KEY, false);
            BackgroundProcessEvent.reportProcessKill(aliveMinutes, fromForeground, idleState);
            Log2.debug(TAG, "checkSendBGProcessKillEvent sent", aliveMinutes, fromForeground, idleState);
        }
        clearBgProcessKillEvent(context);
    }

    public static void clearBgProcessKillEvent(@NonNull Context context) {
        Log2.debug(TAG, "clearBGProcessKillEvent");
        final SharedPrefs prefs = createPrefs(context);
        prefs.remove2(ALIVE_TIME_MINS_KEY);
        prefs.remove2(IDLE_STATE_KEY);
        prefs.remove2(FROM_FOREGROUND_KEY);
    }

    /**
     * All three keys live in one store named by TAG, so the static methods and the running
     * instance read and write the same record.
     */
    private static SharedPrefs createPrefs(@NonNull Context context) {
        return new SharedPrefs(context, TAG);
    }

    /**
     * Overwrites the alive minutes and foreground flag. The idle flag is rewritten only when
     * PowerManager is available; otherwise any earlier value stays.
     */
    public static void setBgProcessKillEvent(@NonNull Context context, int aliveMinutes, final boolean fromForeground) {
        Log2.debug(TAG, "setBGProcessKillEvent", aliveMinutes, fromForeground);
        final SharedPrefs prefs = createPrefs(context);
        prefs.putInt2(ALIVE_TIME_MINS_KEY, aliveMinutes);
        prefs.putBoolean2(FROM_FOREGROUND_KEY, fromForeground);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            prefs.putBoolean2(IDLE_STATE_KEY, powerManager.isDeviceIdleMode());
        }
    }

    /**
     * Needs the file processor to be registered first, which is why it is called from the BoltFile
     * case. Each feature processor is added at most once, and only when the device supports its
     * feature id.
     */
    private void checkRegisterFeatureBasedProcessors() {
        BoltFileProcessor processor = getProcessor(BoltFileProcessor.class);

        if (processor == null) {
            Log2.error(TAG, "checkRegisterFeatureBasedProcessors no StdBoltFileProcessor");
            return;
        }

        // The device type from getType() is passed as the device number to the FWU and GPS assist
        // processors.
        int deviceNumber = getType();

        // Feature ids checked against the device
        if (getProcessor(RnnrFwuProcessor.class) == null && isFeatureSupported(22)) {
            Log2.verbose(TAG, "checkRegisterFeatureBasedProcessors registering BCProcessorRnnrFwu");
            RnnrFwuProcessor rnnrFwuProcessor = new RnnrFwuProcessor(sharedState, deviceNumber, false);
            registerProcessor(rnnrFwuProcessor);
        }

        if (getProcessor(RnnrLogsProcessor.class) == null && isFeatureSupported(28)) {
            Log2.verbose(TAG, "checkRegisterFeatureBasedProcessors registering BCProcessorRnnrLogs");
            RnnrLogsProcessor rnnrLogsProcessor = new RnnrLogsProcessor(sharedState, false);
            registerProcessor(rnnrLogsProcessor);
        }

        if (getProcessor(RnnrGpsPosAssistProcessor.class) == null && isFeatureSupported(30)) {
            Log2.verbose(TAG, "checkRegisterFeatureBasedProcessors registering BCProcessorRnnrGpsPosAssist");
            RnnrGpsPosAssistProcessor rnnrGpsAssistProcessor = new RnnrGpsPosAssistProcessor(sharedState, deviceNumber, false);
            registerProcessor(rnnrGpsAssistProcessor);
        }
    }

    @Override
    public boolean request(@NonNull Object object) {
        // The superclass request runs first. The timer, listener and kill record are set up
        // whatever it returns. The record is written at 0 at once, so a kill in the first minute
        // still reports.
        boolean request = super.request(object);
        tickTimer.start();
        Context context = getContext();
        stateListener.attach(context);
        aliveMinutes = 0;
        setBgProcessKillEvent(context, aliveMinutes, fromForeground);
        return request;
    }

    /**
     * Always reports false and starts nothing.
     */
    @Override
    boolean startTransfer() {
        return false;
    }

    @Override
    protected void onConnectionStateChanged(@NonNull ConnectionState oldState, @NonNull ConnectionState newState) {
        Log2.info(TAG, "onConnectionStateChanged", oldState, newState);
        super.onConnectionStateChanged(oldState, newState);
        // Only CONNECTED adds work, pushing the current location to the config manager. Other
        // states are just logged and passed to the superclass.
        switch (newState) {
            case CONNECTED:
                BoltCfgManager.getInstance2().setUserLocation(StdLocationManager.getInstance().getStdLocation());
                break;
        }
    }

    @Override
    protected void onNewCapabilityDetected(@NonNull SensorConnection sensorConnection, @NonNull CapabilityType capType) {
        BoltFileProcessor sugFileProcessor;
        BoltCfgProcessor bolCfgProcessor;
        BoltNotifProcessor boltNotifProcessor;

        // Each case fetches the capability from the connection and casts it to the type its
        // processor needs. Only DeviceInfo goes to the superclass; unlisted types are logged and
        // dropped.
        switch (capType) {
            case BoltCfg:
                Log2.debug(TAG, "onNewCapabilityDetected", capType);
                BoltDeviceApi cfg = (BoltDeviceApi) sensorConnection.findCapability(capType);
                bolCfgProcessor = new BoltCfgProcessor(cfg, sharedState);
                registerProcessor(bolCfgProcessor);
                break;

            case BoltNotif:
                Log2.debug(TAG, "onNewCapabilityDetected", capType);
                BoltSessionControl notif = (BoltSessionControl) sensorConnection.findCapability(capType);
                boltNotifProcessor = new BoltNotifProcessor(notif, getCallbacks());
                registerProcessor(boltNotifProcessor);
                break;

            case BoltFile:
                Log2.debug(TAG, "onNewCapabilityDetected", capType);
                BoltFileTransferManager fileTransferManager = (BoltFileTransferManager) sensorConnection.findCapability(capType);
                sugFileProcessor = new BoltFileProcessor(getCallbacks(), fileTransferManager);
                registerProcessor(sugFileProcessor);
                // The feature processors depend on the file processor just registered, so they are
                // checked here.
                checkRegisterFeatureBasedProcessors();
                break;

            case BoltWorkout:
                Log2.debug(TAG, "onNewCapabilityDetected", capType);
                BoltWorkoutControl workout = (BoltWorkoutControl) sensorConnection.findCapability(capType);
                BoltWorkoutProcessor boltWorkoutProcessor = new BoltWorkoutProcessor(workout, sharedState);
                registerProcessor(boltWorkoutProcessor);
                break;

            case DeviceInfo:
                Log2.debug(TAG, "onNewCapabilityDetected", capType);
                super.onNewCapabilityDetected(sensorConnection, capType);
                break;

            default:
                Log2.debug(TAG, "onNewCapabilityDetected ignoring", capType);
                break;
        }
    }

    @Override
    public void onPoll(long tick, @Nullable Boolean connectionState, boolean longRange, int reconnects) {
        super.onPoll(tick, connectionState, longRange, reconnects);
        int delay = 60;
        // At ticks 60, 120 and so on, the count rises by one and the record is rewritten. Every
        // multiple of 600 is also a multiple of 60, so at tick 600 both this block and the
        // location push run.
        if ((tick % delay) == 0) {
            aliveMinutes++;
            setBgProcessKillEvent(getContext(), aliveMinutes, fromForeground);
        }
        delay = 600;
        if ((tick % delay) == 0) {
            BoltCfgManager.getInstance2().setUserLocation(StdLocationManager.getInstance().getStdLocation());
        }
    }

    @Override
    public void onProcessorEvent(int stateId, int status, int progress) {
        // Don't care
        super.onProcessorEvent(stateId, status, progress);
    }

    /**
     * Stops the timer and listener, then clears the kill record so a normal release leaves nothing
     * to report as a kill.
     */
    @Override
    public void releaseAll() {
        super.releaseAll();
        tickTimer.stop();
        stateListener.detach();
        clearBgProcessKillEvent(getContext());
    }
}
