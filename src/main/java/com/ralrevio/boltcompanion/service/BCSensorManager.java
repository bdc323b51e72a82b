/*
 * Keeps the app's sensor registry and fans events from the phone and app services out to the
 * connected BoltDevice sensors. In onStart3 it attaches a set of receivers and listeners, and
 * onStop detaches the same set. These cover workout deletions, phone calls, SMS and notifications,
 * share sites, configuration, POIs, routes, live tracking, nearby riders, remote sensors, sensor
 * state and broadcast actions. Most handlers find their targets through getBolts or
 * getBoltByBoltId, which filter the registry with boltFilter and keep only BoltDevice instances,
 * then call one method on each device. createSensor decides which registry entries become
 * BoltDevice objects, and syncMiniSensors mirrors the sensors that bolts report into local
 * registrations.
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;
import app.device.api.Capability.CapabilityType;
import app.bolt.transfer.BoltDeviceApi;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.bolt.transfer.BoltDeviceApi.ProfileField;
import app.bolt.transfer.BoltSensorManager;
import hardware.connector.DeviceStatus.ConnectionState;
import app.sensor.model.BtleConnectionParams;
import app.sensor.model.ConnectionParamsSet;
import hardware.connector.DeviceConstants.DeviceType;
import app.cloud.CloudLiveTrackRider;
import app.cloud.CloudPoi;
import app.cloud.RouteDao;
import app.config2.FileManager;
import app.config2.StdCfgManager;
import app.config2.StdDatabase;
import app.sensor.processor.RemoteSensor;
import app.sensor.processor.RemoteSensorProcessor;
import app.sensor.std.SensorQuery;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutTransferStateManager;
import app.util2.SafeList;
import app.json.FileUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.receiver.SimpleReceiver;
import app.util.BatteryHelper;

import com.ralrevio.boltcompanion.BCApplication;
import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.support.livetrack.LiveTrackNearbyRiderManager;
import com.ralrevio.support.livetrack.LiveTrackPubSubManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteDataStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static app.log.LogFormat.okOrFailed;

/**
 * Manages sensors and the event receivers which trigger syncs with the attached Bolts.
 */
public class BCSensorManager extends StdSensorManager {

    // ---------------------------------------------------------------------------------------------

    private final class AdbActionReceiver extends SimpleReceiver {
        /**
         * Every action string is this prefix plus a suffix, and each of the twelve actions below
         * is both added in configureFilter and handled in the switch of onIntentReceived.
         */
        private static final String ACTION_PREFIX = "com.ralrevio.boltcompanion.service.BCSensorManager.";
        private static final String ACTION_SYNC_WORKOUTS = ACTION_PREFIX + "SYNC_WORKOUTS";
        private static final String ACTION_RESYNC_WORKOUTS = ACTION_PREFIX + "RESYNC_WORKOUTS";
        private static final String ACTION_SYNC_DELETES = ACTION_PREFIX + "SYNC_DELETES";
        private static final String ACTION_SYNC_CFG = ACTION_PREFIX + "SYNC_CFG";
        private static final String ACTION_SYNC_BOLT_CFG = ACTION_PREFIX + "SYNC_BOLT_CFG";
        private static final String ACTION_SYNC_SENSOR = ACTION_PREFIX + "SYNC_SENSOR";
        private static final String ACTION_SEND_EPO = ACTION_PREFIX + "SEND_EPO";
        private static final String ACTION_SEND_POS_ASS = ACTION_PREFIX + "SEND_POS_ASS";
        private static final String ACTION_START_RNNR_FWU = ACTION_PREFIX + "START_RNNR_FWU";
        private static final String ACTION_START_RNNR_LOG_SYNC = ACTION_PREFIX + "START_RNNR_LOG_SYNC";
        private static final String ACTION_START_RNNR_247_FILE_SYNC = ACTION_PREFIX + "START_RNNR_247_FILE_SYNC";
        private static final String ACTION_SEND_SMS = ACTION_PREFIX + "SEND_SMS";

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.warn(TAG, "<< ADB", action);

            // Handle actions targeted at the PrimaryBolt
            BoltDevice bolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
            // Every action targets the primary bolt from PrimaryBoltManager, so when there is none
            // the action is dropped after this error log and no case runs.
            if (bolt == null) {
                Log2.error(TAG, "onReceive no bolt");
                return;
            }

            // Each case returns once its work is started; a case that breaks out instead (missing
            // processor or bad extra) ends at the FAILED log after the switch.
            switch (action) {
                case ACTION_SYNC_WORKOUTS:
                    bolt.startTransfer();
                    return;
                case ACTION_RESYNC_WORKOUTS:
                    // The FIT folder is deleted asynchronously with a null callback, so the
                    // deletion may still be running when startTransfer is called below, after the
                    // StdPeriodDao table and the transfer states have been cleared.
                    File fitPath = FileManager.getInstance().getFitDir();
                    if (fitPath != null) {
                        Log2.warn(TAG, "onReceive deleting", fitPath);
                        FileUtils.deleteFolderAsync(fitPath, null);
                    }
                    StdDatabase stdDatabase = BCApplication.getDataManager();
                    Log2.warn(TAG, "onReceive clearing StdDataType");
                    stdDatabase.clearTable(StdPeriodDao.class);
                    WorkoutTransferStateManager.getInstance().clearTransferStates();
                    bolt.startTransfer();
                    return;
                case ACTION_SYNC_DELETES:
                    bolt.stopWorkout();
                    return;
                case ACTION_SYNC_CFG: {
                    // Last sync times are reset before the full config sync; if the bolt has no
                    // BoltCfgProcessor the case still returns, so no FAILED log is written, unlike
                    // the cases that break.
                    PoiSyncer.resetLastSyncTimes(getAppContext());
                    BoltCfgProcessor processor = bolt.getProcessor(BoltCfgProcessor.class);
                    if (processor != null) processor.syncAllCfg();
                    return;
                }
                case ACTION_SYNC_BOLT_CFG: {
                    // Like SYNC_CFG, a missing processor here returns silently rather than
                    // reaching the FAILED log.
                    BoltCfgProcessor processor = bolt.getProcessor(BoltCfgProcessor.class);
                    if (processor != null) processor.syncBBoltCfg();
                    return;
                }
                case ACTION_SYNC_SENSOR: {
                    BoltCfgProcessor processor = bolt.getProcessor(BoltCfgProcessor.class);
                    if (processor == null) {
                        Log2.error(TAG, "onReceive no processor");
                        break;
                    }
                    // The sensor_id extra is required: the -1 default stands for a missing extra,
                    // and it or any other negative value breaks to the FAILED log.
                    int sensorId = intent.getIntExtra("sensor_id", -1);
                    if (sensorId < 0) {
                        Log2.error(TAG, "onReceive no sensor_id arg");
                        break;
                    }
                    processor.sendGetAllSensorCfg(sensorId);
                    return;
                }
                case ACTION_SEND_EPO: {
                    RnnrEpoProcessor processor = bolt.getProcessor(RnnrEpoProcessor.class);
                    if (processor == null) {
                        Log2.error(TAG, "onReceive no EPO processor");
                        break;
                    }
                    processor.requestEpoUpdate();
                    return;
                }
                case ACTION_SEND_POS_ASS: {
                    RnnrGpsPosAssistProcessor processor = bolt.getProcessor(RnnrGpsPosAssistProcessor.class);
                    if (processor == null) {
                        Log2.error(TAG, "onReceive no gpsPosAssist processor");
                        break;
                    }
                    processor.requestPositioningAssist();
                    return;
                }
                case ACTION_START_RNNR_FWU: {
                    RnnrFwuProcessor processor = bolt.getProcessor(RnnrFwuProcessor.class);
                    if (processor == null) {
                        Log2.error(TAG, "onReceive no fwu processor");
                        break;
                    }
                    processor.start(true);
                    return;
                }
                case ACTION_START_RNNR_LOG_SYNC: {
                    RnnrLogsProcessor processor = bolt.getProcessor(RnnrLogsProcessor.class);
                    if (processor == null) {
                        Log2.error(TAG, "onReceive no LOG processor");
                        break;
                    }
                    processor.forceStart();
                    return;
                }
                case ACTION_START_RNNR_247_FILE_SYNC: {
                    Processor247FitPuller processor = bolt.getProcessor(Processor247FitPuller.class);
                    if (processor == null) {
                        Log2.error(TAG, "onReceive no 24/7 file processor");
                        break;
                    }
                    processor.startSync("ADB");
                    return;
                }
                case ACTION_SEND_SMS: {
                    BoltNotifProcessor processor = bolt.getProcessor(BoltNotifProcessor.class);
                    if (processor == null) {
                        Log2.error(TAG, "onReceive no notif processor");
                        break;
                    }
                    String from = intent.getStringExtra("from");
                    // Missing from and msg extras fall back to built-in defaults, so a broadcast
                    // with no extras still sends a test message through the bolt's
                    // BoltNotifProcessor.
                    if (from == null) from = "07700900123";
                    String msg = intent.getStringExtra("msg");
                    msg = msg == null ?
                            "This is an SMS. It should probably be longer than a few words to show how the view wraps :)" :
                            msg;
                    boolean sent = processor.sendMsgReceived(from, msg);
                    Log2.infoOrError(TAG, sent, "onSms test sendSMS", LogFormat.okOrFailed(sent), bolt);
                    return;
                }
            }

            // Reached only through a break in one of the cases above, or for an action that no
            // case matches.
            Log2.error(TAG, "onReceive", action, "FAILED");
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            // The twelve actions added here are the same twelve the switch in onIntentReceived
            // handles, so both lists change together.
            filter.addAction(ACTION_SYNC_WORKOUTS);
            filter.addAction(ACTION_RESYNC_WORKOUTS);
            filter.addAction(ACTION_SYNC_DELETES);
            filter.addAction(ACTION_SYNC_CFG);
            filter.addAction(ACTION_SYNC_BOLT_CFG);
            filter.addAction(ACTION_SYNC_SENSOR);
            filter.addAction(ACTION_SEND_EPO);
            filter.addAction(ACTION_START_RNNR_FWU);
            filter.addAction(ACTION_START_RNNR_LOG_SYNC);
            filter.addAction(ACTION_SEND_POS_ASS);
            filter.addAction(ACTION_START_RNNR_247_FILE_SYNC);
            filter.addAction(ACTION_SEND_SMS);
        }

    }

    // ---------------------------------------------------------------------------------------------

    @NonNull
    private static final String TAG = "BCSensorManager";

    // ---------------------------------------------------------------------------------------------

    @NonNull
    private static final SensorQuery boltFilter = new SensorQuery()
            .allowSensorTypes(DeviceType.ELEMNT)
            .requireData();

    /**
     * rivalFilter and elemntFilter require connected sensors, while boltFilter and
     * miniSensorFilter use requireData; checkRefreshWatchHr needs at least one match from each of
     * these two.
     */
    @NonNull
    private static final SensorQuery rivalFilter = new SensorQuery()
            .allowProductTypes(app.sensor.model.DeviceType.WAHOO_ELEMNT_RIVAL)
            .requireConnected();

    /**
     * Matches any of four product types; one connected match is enough for checkRefreshWatchHr to
     * go ahead.
     */
    @NonNull
    private static final SensorQuery elemntFilter = new SensorQuery()
            .allowProductTypes(app.sensor.model.DeviceType.WAHOO_ELEMNT)
            .allowProductTypes(app.sensor.model.DeviceType.WAHOO_ELEMNT_BOLT)
            .allowProductTypes(app.sensor.model.DeviceType.WAHOO_ELEMNT_ROAM)
            .allowProductTypes(app.sensor.model.DeviceType.WAHOO_ELEMNT_BOLT2)
            .requireConnected();

    /**
     * Local sensor types that syncMiniSensors compares with the sensors the bolts report; a
     * matching local sensor with no remote counterpart is released there.
     */
    @NonNull
    private static final SensorQuery miniSensorFilter = new SensorQuery()
            .allowSensorTypes(DeviceType.BIKE_POWER, DeviceType.BIKE_SPEED, DeviceType.BIKE_CADENCE,
                    DeviceType.BIKE_SPEED_CADENCE, DeviceType.HEARTRATE, DeviceType.GEAR_SELECTION,
                    DeviceType.MUSCLE_OXYGEN)
            .requireData();

    /**
     * Set once by the first getInstance call from StdApp's manager lookup, under the class lock.
     */
    private static BCSensorManager instance;

    @NonNull
    public static synchronized BCSensorManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(BCSensorManager.class);
        }
        return instance;
    }

    /**
     * Returns the same instance as getInstance, with the same locking.
     */
    @NonNull
    public static BCSensorManager getInstance4() {
        return getInstance();
    }

    // ---------------------------------------------------------------------------------------------

    @NonNull
    private final StdPeriodDao.ChangeReceiver workoutListener = new StdPeriodDao.ChangeReceiver() {
        // The workout's app token is used as the bolt id, so only a connected bolt whose short
        // name equals that token gets stopWorkout; otherwise nothing happens.
        @Override
        protected void onWorkoutDeleted(@NonNull WorkoutId workoutId) {
            Log2.info(TAG, "<< StdPeriodDao onWorkoutDeleted", workoutId);
            BoltDevice bolt = getBoltByBoltId(workoutId.getAppToken(), true);
            if (bolt != null) {
                bolt.stopWorkout();
            }
        }
    };

    /**
     * Each call event goes to every connected bolt with its own success log, and a failed send on
     * one bolt does not stop the others; this listener is started and stopped rather than attached
     * and detached.
     */
    @NonNull
    private final PhoneCallListener phoneStateListener = new PhoneCallListener() {
        @Override
        protected void onCallAnswered(int callId) {
            Log2.info(TAG, "<< BCPhoneStateListener onCallAnswered", callId);
            for (BoltDevice bolt : getBolts(true)) {
                boolean sent = bolt.sendCallAnswered(callId);
                Log2.infoOrError(TAG, sent, "onCallAnswered sendCallAnswered", callId, okOrFailed(sent), bolt);
            }
        }

        @Override
        protected void onCallEnded(int callId) {
            Log2.info(TAG, "<< BCPhoneStateListener onCallEnded", callId);
            for (BoltDevice bolt : getBolts(true)) {
                boolean sent = bolt.sendCallEnded(callId);
                Log2.infoOrError(TAG, sent, "onCallEnded sendCallEnded", callId, okOrFailed(sent), bolt);
            }
        }

        @Override
        protected void onIncomingCall(int callId, @NonNull String number, @Nullable String name) {
            Log2.info(TAG, "<< BCPhoneStateListener onCallIncoming", callId);
            for (BoltDevice bolt : getBolts(true)) {
                boolean sent = bolt.sendCallIncoming(callId, number, name);
                Log2.infoOrError(TAG, sent, "onCallIncoming sendCallIncoming", callId, okOrFailed(sent), bolt);
            }
        }

        @Override
        protected void onCallMissed(int callId) {
            Log2.info(TAG, "<< BCPhoneStateListener onCallMissed", callId);
            for (BoltDevice bolt : getBolts(true)) {
                boolean sent = bolt.sendCallMissed(callId);
                Log2.infoOrError(TAG, sent, "onCallMissed sendCallMissed", callId, okOrFailed(sent), bolt);
            }
        }
    };

    /**
     * Any site change resets share state on every connected bolt, whichever site changed.
     */
    @NonNull
    private final ShareSiteDataStore.SiteChangeReceiver shareAuthListener = new ShareSiteDataStore.SiteChangeReceiver() {
        @Override
        protected void onSiteChanged(@NonNull ShareSite site) {
            Log2.info(TAG, "<< ShareSiteDataStore onAuthChanged", site);
            for (BoltDevice bolt : getBolts(true)) {
                bolt.resetShare();
            }
        }
    };

    @NonNull
    private final BoltCfgManager.CfgChangeReceiver boltCfgListener = new BoltCfgManager.CfgChangeReceiver() {

        // Changes with no bolt id, and BOLT_BATTERY, BOLT_BATTERY_STATUS and PAGE_DEFN changes,
        // are ignored; any other change goes only to the connected bolt with that id, and an error
        // is logged when there is none.
        @Override
        protected void onBoltCfgChanged(@Nullable String boltId, int boltCfgId, @NonNull DeviceSetting setting, @Nullable String encryptedValue) {
            Log2.verbose(TAG, "<< BCfgManager onBoltCfgChanged", boltId, setting, boltCfgId);
            if (boltId == null) return;
            if (setting == DeviceSetting.BOLT_BATTERY ||
                    setting == DeviceSetting.BOLT_BATTERY_STATUS ||
                    setting == DeviceSetting.PAGE_DEFN) {
                return;
            }
            BoltDevice bolt = getBoltByBoltId(boltId, true);
            if (bolt != null) {
                bolt.onBoltInfoChanged(boltCfgId, setting, encryptedValue);
            } else {
                Log2.error(TAG, "onBoltCfgChanged no bolt", boltId);
            }
        }

        @Override
        protected void onCompCfgChanged(@NonNull ProfileField field) {
            Log2.verbose(TAG, "<< BCfgManager onCompCfgChanged", field);
            for (BoltDevice bolt : getBolts(true)) {
                bolt.onBoltConfigChanged(field);
            }
            // A change to AUTO_RIVAL_DATA_BROADCAST also reruns the heart rate broadcast check,
            // after every connected bolt has been told of the field change.
            if (field == ProfileField.AUTO_RIVAL_DATA_BROADCAST) {
                checkRefreshWatchHr("onCompCfgChanged");
            }
        }

        @Override
        protected void onSensorCfgChanged(@Nullable String boltId, int boltCfgId, @NonNull BoltDeviceApi.BikeSetting setting, @Nullable String encryptedValue) {
            Log2.verbose(TAG, "<< BCfgManager onSensorCfgChanged", boltId, boltCfgId, setting);
            // Unlike onBoltCfgChanged, a missing boltId is logged as an error here, while an
            // absent or disconnected bolt is logged only at info level.
            if (boltId == null) {
                Log2.error(TAG, "onSensorCfgChanged no boltId");
                return;
            }
            BoltDevice bolt = getBoltByBoltId(boltId, true);
            if (bolt == null) {
                Log2.info(TAG, "onSensorCfgChanged no bolt", boltId);
                return;
            }
            if (!bolt.getShortName().equals(boltId)) {
                Log2.error(TAG, "onSensorCfgChanged unexpected boltId", boltId);
                return;
            }

            bolt.onBoltShareChanged(boltCfgId, setting, encryptedValue);
        }
    };

    @NonNull
    private final CloudPoi.PoiChangeReceiver poiListener = new CloudPoi.PoiChangeReceiver() {
        // A POI change for an auth id reaches every connected bolt through onSensorSync, with the
        // auth token passed through as given, null included.
        @Override
        protected void onPoiChanged(int authId, @Nullable String authToken) {
            Log2.verbose(TAG, "<< CloudPoiDao onPoiChanged", authId);
            for (BoltDevice bolt : getBolts(true)) {
                bolt.onSensorSync(authId, authToken);
            }
        }
    };

    @NonNull
    private final RouteDao.RouteReceiver routeListener = new RouteDao.RouteReceiver() {
        // A route change is passed to every connected bolt as a setting change carrying the same
        // auth id and token.
        @Override
        protected void onChanged(int authId, @Nullable String authToken) {
            Log2.verbose(TAG, "<< CloudRouteDao onRouteChanged", authId);
            for (BoltDevice bolt : getBolts(true)) {
                bolt.onBoltSettingChanged(authId, authToken);
            }
        }
    };

    @NonNull
    private final LiveTrackPubSubManager.StdLiveTrackIssueManager liveTrackListener = new LiveTrackPubSubManager.StdLiveTrackIssueManager() {

        @Override
        protected void onTrackIssue(@NonNull String gatewayId) {
            Log2.verbose(TAG, "<< StdLiveTrackFayePub onLiveTrackIssue", gatewayId);
            BoltDevice bolt = getBoltByBoltId(gatewayId, true);
            if (bolt == null) {
                Log2.verbose(TAG, "<< StdLiveTrackFayePub onLiveTrackIssue no bolt");
                return;
            }
            bolt.sendLiveTrackIssue();
        }
    };

    @NonNull
    private final SmsReceiver smsListener = new SmsReceiver() {
        // SMS are dropped while smsDisabled is set, which onStartup does when the notification
        // listener is running, and empty bodies are dropped before any bolt is contacted.
        @Override
        protected void onSmsReceived(@NonNull String from, @NonNull String msg) {
            Log2.info(TAG, "<< BCSmsListener onSms");
            if (smsDisabled) {
                Log2.info(TAG, "<< BCSmsListener onSms DISABLED");
                return;
            }
            if (msg.isEmpty()) {
                Log2.error(TAG, "onSms body is empty");
                return;
            }
            for (BoltDevice bolt : getBolts(true)) {
                boolean sent = bolt.sendMsgReceived(from, msg);
                Log2.infoOrError(TAG, sent, "onSms sendMsgReceived", okOrFailed(sent), bolt);
            }
        }
    };

    /**
     * Handles calls the same way as phoneStateListener and adds email and message forwarding; both
     * drop empty bodies before any bolt is contacted.
     */
    @NonNull
    private final BCNotificationListener.StdNotificationReceiver notificationListener = new BCNotificationListener.StdNotificationReceiver() {
        @Override
        protected void onCallAnswered(int callId) {
            Log2.info(TAG, "<< BCPhoneStateListener onCallAnswered", callId);
            for (BoltDevice bolt : getBolts(true)) {
                boolean sent = bolt.sendCallAnswered(callId);
                Log2.infoOrError(TAG, sent, "onCallAnswered sendCallAnswered", callId, okOrFailed(sent), bolt);
            }
        }

        @Override
        protected void onCallEnded(int callId) {
            Log2.info(TAG, "<< BCPhoneStateListener onCallEnded", callId);
            for (BoltDevice bolt : getBolts(true)) {
                boolean sent = bolt.sendCallEnded(callId);
                Log2.infoOrError(TAG, sent, "onCallEnded sendCallEnded", callId, okOrFailed(sent), bolt);
            }
        }

        @Override
        protected void onCallIncoming(int callId, @NonNull String from, @Nullable String preferredName) {
            Log2.info(TAG, "<< mStdNotificationListener onCallIncoming", callId);
            for (BoltDevice bolt : getBolts(true)) {
                boolean sent = bolt.sendCallIncoming(callId, from, preferredName);
                Log2.infoOrError(TAG, sent, "onCallIncoming sendCallIncoming", callId, okOrFailed(sent), bolt);
            }
        }

        @Override
        protected void onCallMissed(int callId) {
            Log2.info(TAG, "<< BCPhoneStateListener onCallMissed", callId);
            for (BoltDevice bolt : getBolts(true)) {
                boolean sent = bolt.sendCallMissed(callId);
                Log2.infoOrError(TAG, sent, "onCallMissed sendCallMissed", callId, okOrFailed(sent), bolt);
            }
        }

        @Override
        protected void onEmailReceived(@NonNull String from, @NonNull String subject, @NonNull String body) {
            Log2.info(TAG, "<< mStdNotificationListener onEmail");
            if (body.isEmpty()) {
                Log2.error(TAG, "onEmail body is empty");
                return;
            }
            for (BoltDevice bolt : getBolts(true)) {
                boolean sent = bolt.sendEmailReceived(from, subject, body);
                Log2.infoOrError(TAG, sent, "onEmail sendEmailReceived", okOrFailed(sent), bolt);
            }
        }

        @Override
        protected void onMessageReceived(@NonNull String from, @NonNull String body) {
            Log2.info(TAG, "<< mStdNotificationListener onMessage");
            if (body.isEmpty()) {
                Log2.error(TAG, "onMessage body is empty");
                return;
            }
            for (BoltDevice bolt : getBolts(true)) {
                boolean sent = bolt.sendMsgReceived(from, body);
                Log2.infoOrError(TAG, sent, "onMessage sendMsgReceived", okOrFailed(sent), bolt);
            }
        }
    };

    /**
     * An inner, non-static instance, because its handler calls the enclosing manager's
     * getAppContext.
     */
    @NonNull
    private final SimpleReceiver adbActionReceiver = new AdbActionReceiver();

    @NonNull
    private final RemoteSensorProcessor.Events remoteSensorListener = new RemoteSensorProcessor.Events() {
        @Override
        protected void onSensorStatus(int remoteSensorId, @NonNull CruxBoltSensorId deviceId) {
            Log2.info(TAG, "<< StdRemoteSensorProcessor onSensorStatus", remoteSensorId, deviceId);
            syncMiniSensors();
        }
    };

    @NonNull
    private final LiveTrackNearbyRiderManager.NearbyRidersReceiver nearbyRiderListener = new LiveTrackNearbyRiderManager.NearbyRidersReceiver() {
        @Override
        protected void onNearbyRidersChanged() {
            Log2.info(TAG, "<< StdLiveTrackNearbyRiderManager onNearbyRidersChanged");
            syncNearbyRiders();
        }
    };

    @NonNull
    private final StdSensor.StdSensorReceiver sensorListener = new StdSensor.StdSensorReceiver() {
        @Override
        protected void onConnectionStateChanged(int sensorId, @NonNull ConnectionState connectionState) {
            if (connectionState.isConnected()) {
                StdSensor sensor = getBoltBySensorId(sensorId, false);
                if (sensor != null) {
                    if (sensor.getSensorType().isElemnt()) {
                        checkRefreshWatchHr("connection state");
                    }
                }
            }
        }

        @Override
        protected void onCapabilityDetected(int sensorId, @NonNull CapabilityType capabilityType) {
            if (capabilityType == CapabilityType.BoltSensor) {
                StdSensor sensor = getBoltBySensorId(sensorId, false);
                if (sensor != null) {
                    if (sensor.getSensorType().isElemntRival()) {
                        checkRefreshWatchHr("sensor capability");
                    }
                }
            }
        }
    };

    // ---------------------------------------------------------------------------------------------

    private boolean smsDisabled;

    // ---------------------------------------------------------------------------------------------

    public BCSensorManager(@NonNull Context context) {
        super(context);
    }

    // ---------------------------------------------------------------------------------------------

    private void checkRefreshWatchHr(@NonNull String debugReason) {
        // Sends a heart rate broadcast request to each connected rivalFilter match that has a
        // RemoteSensorProcessor, but only when the auto broadcast setting is on and both
        // rivalFilter and elemntFilter match at least one sensor; debugReason is only logged.
        Log2.info(TAG, "checkRefreshWatchHrBroadcast", debugReason);

        if (!StdCfgManager.getInstance().isAutoRivalDataBroadcast()) {
            Log2.info(TAG, "checkRefreshWatchHrBroadcast AutoRivalDataBroadcast disabled");
            return;
        }

        List<StdSensor> rivals = getSensorsMatching(rivalFilter);
        // Example: one connected rival and no connected elemntFilter device gives 1 > 0 but 0 > 0
        // is false, so no request is sent.
        if (rivals.size() > 0 && getSensorsMatching(elemntFilter).size() > 0) {

            for (StdSensor rival : rivals) {
                RemoteSensorProcessor remoteSensorProcessor = rival.getProcessor(RemoteSensorProcessor.class);
                if (remoteSensorProcessor != null) {
                    Log2.info(TAG, "checkRefreshWatchHrBroadcast sending HR request", rival);
                    remoteSensorProcessor.sendBroadcastRequest(BoltSensorManager.SensorType.HEARTRATE, true);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    @NonNull
    private List<RemoteSensor> getRemoteSensors() {
        // Includes disconnected bolts, but only those whose getType() returns 2; each one adds the
        // whole collection from getSensorEntries(true).
        List<RemoteSensor> remoteSensors = new ArrayList<>();
        for (BoltDevice bolt : getBolts(false)) {
            if (bolt.getType() == 2) {
                Collection<RemoteSensor> boltRemoteSensors = bolt.getSensorEntries(true);
                remoteSensors.addAll(boltRemoteSensors);
            }
        }
        return remoteSensors;
    }

    /**
     * First pass registers and requests, by BLE id, each remote sensor with no local match; second
     * pass releases each local sensor, other than isElemnt types, that no remote sensor matches.
     */
    private void syncMiniSensors() {
        List<RemoteSensor> remoteSensors = getRemoteSensors();
        // localSensors is read before the first pass registers anything, so sensors registered
        // there are not looked at by the second pass.
        ArrayList<StdSensor> localSensors = getSensorsMatching(miniSensorFilter);
        Log2.verbose(TAG, "syncMiniSensors", remoteSensors.size(), "remoteSensors", localSensors.size(), "localSensors");

        for (RemoteSensor remoteSensor : remoteSensors) {
            StdSensor match = remoteSensor.findMatch(localSensors);
            if (match != null) {
                Log2.verbose(TAG, "syncMiniSensors remoteSensor exists locally", remoteSensor);
            } else {
                List<BoltSensorManager.BtSensor> btleSerialNumbers = remoteSensor.getBtleSensorIds();
                // A remote sensor with no BLE ids cannot be registered locally, so it is only
                // logged.
                if (btleSerialNumbers.isEmpty()) {
                    Log2.verbose(TAG, "syncMiniSensors no btle sensors", remoteSensor);
                } else {
                    for (BoltSensorManager.BtSensor btleSn : btleSerialNumbers) {
                        // Each BLE id becomes its own registration, typed from the remote sensor's
                        // product type, and is requested at once under this manager's TAG.
                        BtleConnectionParams params = RemoteSensor.createFromBle(btleSn, remoteSensor.getProductType().getSensorType());

                        Log2.info(TAG, "syncMiniSensors registering & requesting", params, "from", btleSn);
                        registerSensor(params).request(TAG);
                    }
                }
            }
        }

        for (StdSensor localSensor : localSensors) {

            // isElemnt sensors are never released here, even with no remote match.
            if (localSensor.getSensorType().isElemnt()) {
                continue;
            }

            if (RemoteSensor.matchesAny(remoteSensors, localSensor)) {
                Log2.verbose(TAG, "syncMiniSensors localSensor exists remotely", localSensor);
            } else {
                Log2.info(TAG, "syncMiniSensors localSensor not found remotely, releasing", localSensor);
                // Released under TAG, the same tag the first pass uses for its requests.
                localSensor.release(TAG);
            }
        }
    }

    private void syncNearbyRiders() {
        // Every connected bolt gets the same full list; an empty list is passed on as is.
        List<CloudLiveTrackRider> localRiders = LiveTrackNearbyRiderManager.getInstance().getNearbyRiders();
        Log2.info(TAG, "syncNearbyRiders", localRiders.size(), "localRiderIds");
        for (BoltDevice bolt : getBolts(true)) {
            bolt.setShares(localRiders);
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onStartup() {
        super.onStartup();
        // Read once at startup; while it is true, smsListener drops every incoming SMS.
        smsDisabled = PermissionChecker.isNotificationListenerRunning(getAppContext());
    }

    /**
     * Returns null for an unknown id or a sensor that is not a BoltDevice; with connectedOnly
     * true, also null when the bolt is not in a connected state.
     */
    @Nullable
    public BoltDevice getBoltBySensorId(int sensorId, boolean connectedOnly) {
        StdSensor device = getSensorById(sensorId);
        if (!(device instanceof BoltDevice)) return null;

        BoltDevice bolt = (BoltDevice) device;
        return connectedOnly ? bolt.isConnectedState() ? bolt : null : bolt;
    }

    /**
     * Returns on the first BoltDevice whose short name equals boltId, and connectedOnly applies
     * only to that first match, so a disconnected first match gives null even if a later one is
     * connected.
     */
    @Nullable
    public BoltDevice getBoltByBoltId(@NonNull String boltId, boolean connectedOnly) {
        List<StdSensor> filtered = getSensorsMatching(boltFilter);
        for (StdSensor sensor : filtered) {
            if (!(sensor instanceof BoltDevice)) {
                Log2.error(TAG, "getBCBolt unexpected", sensor);
            } else {
                BoltDevice bolt = (BoltDevice) sensor;
                if (bolt.getShortName().equals(boltId)) {
                    return connectedOnly ? bolt.isConnectedState() ? bolt : null : bolt;
                }
            }
        }
        return null;
    }

    @Override
    public void onTimeTick(long timeS) {
        super.onTimeTick(timeS);
        // Runs only on ticks where timeS is a multiple of 20, for example 40 and 60 but not 41,
        // then updates the phone battery level and calls onAttached on each connected bolt.
        if (timeS % 20 == 0) {
            BoltConfigManager.getInstance().setPhoneBattery((int) BatteryHelper.getBatteryPercent(getAppContext()));
            for (BoltDevice bolt : getBolts(true)) {
                bolt.onAttached();
            }
        }
    }

    /**
     * Unlike the name lookups, a disconnected match does not end the scan, so true comes back if
     * any bolt of that type qualifies.
     */
    public boolean hasBoltOfType(int type, boolean connectedOnly) {
        List<StdSensor> filtered = getSensorsMatching(boltFilter);
        for (StdSensor sensor : filtered) {
            if (!(sensor instanceof BoltDevice)) {
                Log2.error(TAG, "getBCBolt unexpected", sensor);
            } else {
                BoltDevice bolt = (BoltDevice) sensor;
                if (bolt.getType() == type && (!connectedOnly || bolt.isConnectedState())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches on getRawName instead of the short name, with the same first-match rule for
     * connectedOnly as getBoltByBoltId.
     */
    @Nullable
    public BoltDevice getBoltByFullBtleName(@NonNull String fullBtleName, boolean connectedOnly) {
        List<StdSensor> filtered = getSensorsMatching(boltFilter);
        for (StdSensor sensor : filtered) {
            if (!(sensor instanceof BoltDevice)) {
                Log2.error(TAG, "getBCBoltWithFullBtleName unexpected", sensor);
            } else {
                BoltDevice bolt = (BoltDevice) sensor;
                if (bolt.getRawName().equals(fullBtleName)) {
                    return connectedOnly ? bolt.isConnectedState() ? bolt : null : bolt;
                }
            }
        }
        return null;
    }

    /**
     * Attaches every listener field after super.onStart3; onStop detaches the same set, so a new
     * listener needs a line in both.
     */
    @Override
    @CallSuper
    protected void onStart3() {
        super.onStart3();
        Context appContext = getAppContext();
        workoutListener.attach(appContext);
        (phoneStateListener).start(appContext);
        shareAuthListener.attach(appContext);
        boltCfgListener.attach(appContext);
        smsListener.attach(appContext);
        notificationListener.attach(appContext);
        adbActionReceiver.attach(appContext);
        remoteSensorListener.attach(appContext);
        nearbyRiderListener.attach(appContext);
        poiListener.attach(appContext);
        routeListener.attach(appContext);
        sensorListener.attach(appContext);
        liveTrackListener.attach(appContext);
    }

    /**
     * Builds a new SafeList on each call, in boltFilter match order; matches that are not
     * BoltDevice are logged and left out.
     */
    @NonNull
    public SafeList<BoltDevice> getBolts(boolean connectedOnly) {
        SafeList<BoltDevice> bolts = new SafeList<>();
        List<StdSensor> filtered = getSensorsMatching(boltFilter);
        for (StdSensor d : filtered) {
            if (!(d instanceof BoltDevice)) {
                Log2.error(TAG, "getBCBolts unexpected", d);
            } else if (connectedOnly) {
                if (d.isConnectedState()) {
                    bolts.add((BoltDevice) d);
                }
            } else {
                bolts.add((BoltDevice) d);
            }
        }
        return bolts;
    }

    /**
     * Each listener started or attached in onStart3 is undone here, after super.onStop, with
     * phoneStateListener stopped rather than detached.
     */
    @Override
    @CallSuper
    protected void onStop() {
        super.onStop();
        workoutListener.detach();
        phoneStateListener.stop();
        shareAuthListener.detach();
        boltCfgListener.detach();
        smsListener.detach();
        notificationListener.detach();
        adbActionReceiver.detach();
        remoteSensorListener.detach();
        nearbyRiderListener.detach();
        poiListener.detach();
        routeListener.detach();
        sensorListener.detach();
        liveTrackListener.detach();
    }

    public boolean hasWatchBolt() {
        // Counts disconnected bolts too, since getBolts is called with false.
        for (BoltDevice bolt : getBolts(false)) {
            if (CruxBoltType.isWatch(bolt.getType())) return true;
        }
        return false;
    }

    @Override
    @NonNull
    protected StdSensor createSensor(int id, @NonNull ConnectionParamsSet params, @NonNull StdSensor.SensorHost host) {
        // A product type that CruxBoltType maps to a non-null type gives a BoltDevice with that
        // type; anything else becomes a plain StdSensor, which is why the bolt lookups check
        // instanceof.
        Integer type = CruxBoltType.fromProductType(params.getDeviceType());
        return type != null ?
                new BoltDevice(id, params, type, host) :
                new StdSensor(id, params, host);
    }

}
