/*
 * Keeps a companion watch served while the app runs in the background, using connection parameters
 * cached in shared preferences. In foreground the pairing, connection and config listeners rewrite
 * that cache; on entering background the cache is turned into a BgWatchService and the SMS,
 * phone-state and notification paths are switched on. Broadcast intents and status-bar
 * notifications first go into queues in PendingQueues, and are drained to the watch once it is
 * connected and has its notification processor. The service and both queues are shared across
 * threads, so every reader or writer holds the PendingQueues monitor.
 */
package com.ralrevio.boltcompanion.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.SafeList;
import app.log.Log2;
import app.log.LogFormat;
import app.receiver.SimpleReceiver;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.AppEnv;
import app.util.SharedPrefs;
import hardware.connector.DeviceStatus.ConnectionState;
import app.device.api.Capability.CapabilityType;
import sensor.connection.SensorConnection;
import app.sensor.model.ConnectionParams;
import app.sensor.model.ConnectionParamsSet;
import app.sensor.model.DeviceType;
import app.analytics.events.BackgroundProcessEvent;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import app.config2.StdCfgManager.CfgChangeReceiver;
import app.sensor.std.BCSensorUtils;
import app.sensor.std.SensorQuery;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensor.SensorHost;
import app.sensor.std.StdSensor.StdSensorReceiver;
import app.sensor.std.StdSensorManager;
import app.sensor.std.StdSensorProfileManager;

import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdLogcatFileSaverManager;
import com.ralrevio.support.managers.StdManager.BackgroundTask;
import com.ralrevio.support.managers.StdStateManager;

import java.util.Collection;
import java.util.Iterator;

/**
 * Singleton state manager whose four enter/exit callbacks, driven by StdStateManager, bracket the
 * foreground listeners and the background watch connection; the preference cache written in
 * foreground is what the background side reads back.
 */
public class BgWatchManager extends StdStateManager {

    /**
     * Action of the repeating wakeup alarm; handleBroadcastIntent matches it to skip queuing, so
     * the alarm's only effect is the state switch and reporting done before the action switch.
     */
    public static final String WAKEUP_ALARM_ACTION = "com.ralrevio.boltcompanion.BCBgWatchWakeupAlarm";

    private static final int INTENT_MAX_AGE_MS = 30 * 1000;

    /**
     * Queued SMS and phone-state entries older than this at drain time are dropped instead of
     * forwarded; for example an entry received at uptime 100000 ms and drained at 131000 ms has
     * age 31000 ms, which exceeds 30000, so it is discarded.
     */
    private static final int INTENT_EXPIRY_MS = 30 * 1000;

    @NonNull
    private static final String TAG = "BCBgWatchManager";

    /**
     * Appended to the log tag by onEnterForeground so log lines show which mode produced them.
     */
    @NonNull
    private static final String FOREGROUND_SUFFIX = "-(Foreground)";

    @NonNull
    private static final String BACKGROUND_SUFFIX = "-(Background)";

    /**
     * Preference key for the serialized connection params; its presence is the switch that enables
     * the broadcast receiver and notification listener.
     */
    @NonNull
    private static final String CP_PREF_KEY = "bgWatchCp";

    /**
     * Preference key for the flag, read by isLoggingEnabled, that decides whether logcat goes to
     * file in background.
     */
    @NonNull
    private static final String LOGGING_ENABLED_KEY = "bgWatchLoggingEnabled";

    /**
     * Preference key for the watch subtitle, stored as the app token that cfgListener compares
     * against profile changes.
     */
    @NonNull
    private static final String APP_TOKEN_KEY = "bgWatchAppToken";

    /**
     * Preference key for the wall-clock time of the last save, used by saveWatchCp to expire the
     * cache after 14 days.
     */
    @NonNull
    private static final String CP_UPDATE_TIME_KEY = "bgWatchCpUpdateTimeMs";

    /**
     * Lazily filled by getInstance from the StdApp manager registry, not by the constructor.
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static BgWatchManager instance;

    /**
     * SMS forwarding is skipped while the notification listener is running.
     */
    private boolean smsDisabled;

    /**
     * Empty until the first enter-foreground or enter-background callback, so early log lines
     * carry the bare tag.
     */
    @NonNull
    private String modeSuffix = "";

    /**
     * Preference store named after TAG, holding the cached connection params, their save time, the
     * logging flag and the app token.
     */
    @NonNull
    private final SharedPrefs prefs;

    /**
     * Only sets up the preference store; listeners are attached later by the state callbacks.
     */
    public BgWatchManager(@NonNull Context context) {
        super(context);
        prefs = new SharedPrefs(context, TAG);
    }

    //region BCBackgroundManager

    /**
     * Debug receiver that lets broadcasts make the attached bgWatch run FWUs, sync logs or send position assist.
     */
    @NonNull
    private final SimpleReceiver intentReceiver = new SimpleReceiver() {

        // Action names are built from a shared prefix, and configureFilter registers exactly these
        // three.
        static final String PREFIX = "com.ralrevio.boltcompanion.service.BCBgWatchManager.";

        static final String START_RNNR_FWU = PREFIX + "START_RNNR_FWU";

        static final String START_RNNR_LOG_SYNC = PREFIX + "START_RNNR_LOG_SYNC";

        static final String SEND_POS_ASS = PREFIX + "SEND_POS_ASS";

        @Override
        protected void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(START_RNNR_FWU);
            intentFilter.addAction(START_RNNR_LOG_SYNC);
            intentFilter.addAction(SEND_POS_ASS);
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Uses the singleton rather than the enclosing instance, so it reaches whichever
            // manager StdApp holds; with no background watch built yet every action is dropped.
            Log2.warn(getLogTag(), "onReceive", action);
            BgWatchService bgWatch = BgWatchManager.getInstance().getBcBgWatch();
            if (bgWatch == null) {
                Log2.error(getLogTag(), "onReceive no bcBgWatch");
                return;
            }
            switch (action) {
                case START_RNNR_FWU:
                    RnnrFwuProcessor fwuProcessor = bgWatch.getProcessor(RnnrFwuProcessor.class);
                    if (fwuProcessor == null) {
                        Log2.error(getLogTag(), "onReceive no fwu processor");
                        return;
                    }
                    fwuProcessor.start(true);
                    break;
                case START_RNNR_LOG_SYNC:
                    RnnrLogsProcessor logsProcessor = bgWatch.getProcessor(RnnrLogsProcessor.class);
                    if (logsProcessor == null) {
                        Log2.error(getLogTag(), "onReceive no LOG processor");
                        return;
                    }
                    logsProcessor.forceStart();
                    break;
                case SEND_POS_ASS:
                    RnnrGpsPosAssistProcessor gpsPosAssistProcessor = bgWatch.getProcessor(RnnrGpsPosAssistProcessor.class);
                    if (gpsPosAssistProcessor == null) {
                        Log2.error(getLogTag(), "onReceive no gpsPosAssist processor");
                        return;
                    }
                    gpsPosAssistProcessor.requestPositioningAssist();
                    break;
            }
        }
    };

    /**
     * Foreground-only listener that keeps the cached watch params in step with pairing changes;
     * events for non-watch sensors are ignored by the bolt-type check.
     */
    @NonNull
    private final StdSensorProfileManager.ProfileBroadcasts sensorFinderListener = new StdSensorProfileManager.ProfileBroadcasts() {

        @Override
        protected void onFinderPaired(@NonNull String stdSensorId, @Nullable String subtitle) {
            if (!CruxBoltType.isWatch(BCSensorUtils.getBoltType(stdSensorId))) return;
            Log2.debug(getLogTag(), "<< StdSensorProfileManager onSensorFinderQueryPaired", stdSensorId);
            // Pairing re-arms the six-hour wakeup alarm and saves params without clearing first,
            // so an existing fresh cache is overwritten only when a watch is found.
            setWakeupAlarm(getAppContext());
            saveWatchCp(false);
        }

        @Override
        protected void onFinderUnpaired(@NonNull String stdSensorId, @Nullable String subtitle) {
            if (!CruxBoltType.isWatch(BCSensorUtils.getBoltType(stdSensorId))) return;
            Log2.debug(getLogTag(), "<< StdSensorProfileManager onSensorFinderQueryUnpaired", stdSensorId);
            // Runs on a background task one second later; the forced clear wipes the cache first,
            // so if no other connected or paired watch exists the cache stays empty and background
            // forwarding turns off.
            enqueueTaskDelayed(new BackgroundTask<Void>("BCBgWatchManager-checkSaveBgWatchCp") {
                @Nullable
                @Override
                protected Void doInBackground() {
                    saveWatchCp(true);
                    return null;
                }
            }, 1000);
        }
    };

    /**
     * While in FOREGROUND mode update BgWatchCp when a watch connects/disconnects.
     */
    @NonNull
    private final StdSensorReceiver connectionListener = new StdSensorReceiver() {

        @Override
        protected void onConnectionStateChanged(int stdSensorId, @NonNull ConnectionState connectionState) {
            // Unknown ids and sensors that are not BoltDevice instances are ignored; only
            // watch-type bolts trigger a re-save.
            StdSensor stdSensor = StdSensorManager.getInstance().getSensorById(stdSensorId);
            if (stdSensor == null) return;
            if (stdSensor instanceof BoltDevice) {
                BoltDevice boltDevice = (BoltDevice) stdSensor;
                if (!CruxBoltType.isWatch(boltDevice.getType())) return;
                Log2.debug(getLogTag(), "<< StdSensor onConnectionStateChanged (foreground)", stdSensorId, connectionState);
                saveWatchCp(false);
            }
        }

    };

    /**
     * Keeps the cached logging flag in sync when the app profile of the cached watch's token
     * changes; other setting keys fall through the switch untouched.
     */
    @NonNull
    private final CfgChangeReceiver cfgListener = new CfgChangeReceiver() {

        @Override
        protected void onCfgChanged(@Nullable String appToken, int loadId, @NonNull ProfileSettingKey profileSettingKey, @Nullable String value) {
            switch (profileSettingKey) {
                case APP_PROFILE:
                    Log2.verbose(getLogTag(), "<< StdCfgManager onCfgChanged", profileSettingKey);
                    // No cached token means no watch was ever saved, so there is nothing to
                    // update.
                    String bgWatchCpAppToken = getAppToken();
                    if (bgWatchCpAppToken == null) {
                        return;
                    }
                    if (bgWatchCpAppToken.equals(appToken)) {
                        boolean isLoggingEnabled = CruxAppProfileType.isBetaPlus(StdCfgManager.getInstance().getAppProfile(appToken));
                        // The new flag is read by isLoggingEnabled at the next background entry
                        // and exit, not applied to a session already running.
                        prefs.putBoolean2(LOGGING_ENABLED_KEY, isLoggingEnabled);
                        Log2.info(getLogTag(), "onCfgChanged", profileSettingKey, " saved loggingEnabled", isLoggingEnabled);
                    }
                    break;
            }
        }
    };

    /**
     * If the bgWatch is not connected then temporarily buffer pending Intents / SBNs.
     */
    private static class PendingQueues {

        /**
         * The background watch service; set by requestBoltConnection, cleared by onExitBackground,
         * and read through getBcBgWatch under this object's lock.
         */
        @Nullable
        BgWatchService bolt;

        /**
         * Set true when foreground is exited and handed to the next BgWatchService constructor,
         * then reset to false after construction or when background is exited.
         */
        boolean paused;

        /**
         * Broadcast intents waiting for a connected watch, drained in arrival order by
         * processPendingIntents.
         */
        @NonNull
        final SafeList<PendingIntentEntry> intentQueue = new SafeList<>();

        /**
         * Status-bar notifications waiting for a connected watch; only handleNotification triggers
         * their drain.
         */
        @NonNull
        final SafeList<StatusBarNotification> notificationQueue = new SafeList<>();

    }

    /**
     * Single lock object: all code that touches the service reference or either queue synchronizes
     * on it.
     */
    @NonNull
    private final PendingQueues pendingQueues = new PendingQueues();

    /**
     * Wraps a queued intent with its arrival time so the drain can report delay and apply the
     * expiry.
     */
    private static class PendingIntentEntry {

        /**
         * Taken from uptime when the entry is built, which is when handleBroadcastIntent queues
         * it.
         */
        final long receivedAtMs = TimePeriod.upTimeMs();

        @NonNull
        final Intent intent;

        /**
         * Marked when a drain attempt found the watch not connected, and passed to delay reporting
         * so deferred and immediate deliveries can be told apart.
         */
        boolean deferred;

        PendingIntentEntry(@NonNull Intent intent) {
            this.intent = intent;
        }

        @NonNull
        @Override
        public String toString() {
            return "PendingIntent [" + receivedAtMs + " " + intent.getAction() + "]";
        }
    }

    /**
     * Take the SMS content and forward it to the attached bgWatch.
     */
    @NonNull
    private final SmsReceiver smsListener = new SmsReceiver() {

        @Override
        protected void onSmsReceived(@NonNull String from, @NonNull String body) {
            Log2.debug(getLogTag(), "<< BCSmsListener onSms");

            // The flag is assigned only in onStartup, from whether the notification listener was
            // running then; when true, message forwarding is left to the notification listener
            // path.
            if (smsDisabled) {
                Log2.info(TAG, "<< BCSmsListener onSms DISABLED");
                return;
            }

            // Empty bodies are not forwarded.
            if (body.isEmpty()) {
                Log2.error(getLogTag(), "onSms body is empty");
                return;
            }

            BgWatchService bcBgWatch = getBcBgWatch();
            if (bcBgWatch == null) {
                Log2.error(getLogTag(), "onSms no BCBgWatch");
                return;
            }

            // Send failures are only logged; the SMS is not requeued.
            boolean sendOk = bcBgWatch.sendMsgReceived(from, body);
            Log2.debugOrError(getLogTag(), sendOk, "onSms sendMsgReceived", LogFormat.okOrFailed(sendOk));
        }
    };

    /**
     * Take the phone call info and forward it to the attached bgWatch.
     */
    @NonNull
    private final PhoneCallListener phoneStateListener = new PhoneCallListener() {

        @Override
        protected void onIncomingCall(int userId, @NonNull String phoneNumber, @Nullable String name) {
            Log2.debug(getLogTag(), "<< BCPhoneStateListener onCallIncoming");
            // Each call callback reads the current service under lock and, when there is none,
            // drops the event; results are logged but never retried.
            BgWatchService bcBgWatch = getBcBgWatch();
            if (bcBgWatch == null) {
                Log2.error(getLogTag(), "onCallIncoming no BCBgWatch");
                return;
            }
            boolean sendOk = bcBgWatch.sendCallIncoming(userId, phoneNumber, name);
            Log2.debugOrError(getLogTag(), sendOk, "onCallIncoming sendCallIncoming", LogFormat.okOrFailed(sendOk));
        }

        @Override
        protected void onCallMissed(int userId) {
            Log2.debug(getLogTag(), "<< BCPhoneStateListener onCallMissed");
            BgWatchService bcBgWatch = getBcBgWatch();
            if (bcBgWatch == null) {
                Log2.error(getLogTag(), "onCallMissed no BCBgWatch");
                return;
            }
            boolean sendOk = bcBgWatch.sendCallMissed(userId);
            Log2.debugOrError(getLogTag(), sendOk, "onCallIncoming sendCallMissed", LogFormat.okOrFailed(sendOk));
        }

        @Override
        protected void onCallAnswered(int userId) {
            Log2.debug(getLogTag(), "<< BCPhoneStateListener onCallAnswered");
            BgWatchService bcBgWatch = getBcBgWatch();
            if (bcBgWatch == null) {
                Log2.error(getLogTag(), "onCallAnswered no BCBgWatch");
                return;
            }
            boolean sendOk = bcBgWatch.sendCallAnswered(userId);
            Log2.debugOrError(getLogTag(), sendOk, "onCallIncoming sendCallAnswered", LogFormat.okOrFailed(sendOk));
        }

        @Override
        protected void onCallEnded(int userId) {
            Log2.debug(getLogTag(), "<< BCPhoneStateListener onCallEnded");
            BgWatchService bcBgWatch = getBcBgWatch();
            if (bcBgWatch == null) {
                Log2.error(getLogTag(), "onCallEnded no BCBgWatch");
                return;
            }
            boolean sendOk = bcBgWatch.sendCallEnded(userId);
            Log2.debugOrError(getLogTag(), sendOk, "onCallIncoming sendCallEnded", LogFormat.okOrFailed(sendOk));
        }
    };

    /**
     * Attached only while in background; forwards messages, emails and call events it extracts
     * from notifications, with the same drop-if-no-service rule as the SMS and phone paths.
     */
    @NonNull
    private final BCNotificationListener.StdNotificationReceiver notificationListener = new BCNotificationListener.StdNotificationReceiver() {

        @Override
        protected void onMessageReceived(@NonNull String from, @NonNull String body) {
            Log2.info(TAG, "<< BCNotificationListener onMessage");
            if (body.isEmpty()) {
                Log2.error(TAG, "onMessage body is empty");
                return;
            }
            BgWatchService bcBgWatch = getBcBgWatch();
            if (bcBgWatch == null) {
                Log2.error(getLogTag(), "onMessage no BCBgWatch");
                return;
            }
            boolean sendOk = bcBgWatch.sendMsgReceived(from, body);
            Log2.debugOrError(getLogTag(), sendOk, "onMessage sendMsgReceived", LogFormat.okOrFailed(sendOk));
        }

        @Override
        protected void onEmailReceived(@NonNull String from, @NonNull String subject, @NonNull String body) {
            Log2.info(TAG, "<< BCNotificationListener onEmail");
            if (body.isEmpty()) {
                Log2.error(TAG, "onEmail body is empty");
                return;
            }
            BgWatchService bcBgWatch = getBcBgWatch();
            if (bcBgWatch == null) {
                Log2.error(getLogTag(), "onEmail no BCBgWatch");
                return;
            }
            boolean sendOk = bcBgWatch.sendEmailReceived(from, subject, body);
            Log2.debugOrError(getLogTag(), sendOk, "onMessage sendEmailReceived", LogFormat.okOrFailed(sendOk));
        }

        @Override
        protected void onCallIncoming(int userId, @NonNull String phoneNumber, @Nullable String name) {
            Log2.debug(getLogTag(), "<< BCNotificationListener onCallIncoming");
            BgWatchService bcBgWatch = getBcBgWatch();
            if (bcBgWatch == null) {
                Log2.error(getLogTag(), "onCallIncoming no BCBgWatch");
                return;
            }
            boolean sendOk = bcBgWatch.sendCallIncoming(userId, phoneNumber, name);
            Log2.debugOrError(getLogTag(), sendOk, "onCallIncoming sendCallIncoming", LogFormat.okOrFailed(sendOk));
        }

        @Override
        protected void onCallMissed(int userId) {
            Log2.debug(getLogTag(), "<< BCNotificationListener onCallMissed");
            BgWatchService bcBgWatch = getBcBgWatch();
            if (bcBgWatch == null) {
                Log2.error(getLogTag(), "onCallMissed no BCBgWatch");
                return;
            }
            boolean sendOk = bcBgWatch.sendCallMissed(userId);
            Log2.debugOrError(getLogTag(), sendOk, "onCallIncoming sendCallMissed", LogFormat.okOrFailed(sendOk));
        }

        @Override
        protected void onCallAnswered(int userId) {
            Log2.debug(getLogTag(), "<< BCNotificationListener onCallAnswered");
            BgWatchService bcBgWatch = getBcBgWatch();
            if (bcBgWatch == null) {
                Log2.error(getLogTag(), "onCallAnswered no BCBgWatch");
                return;
            }
            boolean sendOk = bcBgWatch.sendCallAnswered(userId);
            Log2.debugOrError(getLogTag(), sendOk, "onCallIncoming sendCallAnswered", LogFormat.okOrFailed(sendOk));
        }

        @Override
        protected void onCallEnded(int userId) {
            Log2.debug(getLogTag(), "<< BCNotificationListener onCallEnded");
            BgWatchService bcBgWatch = getBcBgWatch();
            if (bcBgWatch == null) {
                Log2.error(getLogTag(), "onCallEnded no BCBgWatch");
                return;
            }
            boolean sendOk = bcBgWatch.sendCallEnded(userId);
            Log2.debugOrError(getLogTag(), sendOk, "onCallIncoming sendCallEnded", LogFormat.okOrFailed(sendOk));
        }
    };

    /**
     * Mechanism to allow the processors of the BgWatchService to communicate with this Manager.
     */
    @NonNull
    private final SensorHost watchListener = new SensorHost() {

        @Override
        public void onConnectionChanged(@NonNull StdSensor stdSensor, @NonNull ConnectionState connectionState) {
            Log2.verbose(getLogTag(), "<< BCBgWatch onConnectionStateChanged", connectionState);
            // A transition to CONNECTED drains queued intents; other states do nothing here, and
            // queued notifications are not drained from this callback.
            switch (connectionState) {
                case CONNECTED:
                    processPendingIntents();
                    break;
                default:
                    break;
            }
        }

        @NonNull
        @Override
        public Context getContext() {
            return getAppContext();
        }

        // Returns null rather than true or false, as this host tracks no workout.
        @Nullable
        @Override
        public Boolean isWorkoutActive() {
            return null;
        }

        // Reports an assertion instead of registering the task.
        @Override
        public void registerManager(@NonNull BackgroundTask<?> backgroundTask) {
            Log2.reportAssertion("post not implement (yet)");
        }
    };

    //endregion

    //region Static Methods

    /**
     * @return the instance of the BgWatchManager.
     */
    @NonNull
    public synchronized static BgWatchManager getInstance() {

        // Synchronized so concurrent first calls fetch the registry instance only once.
        if (instance == null) {
            instance = StdApp.getManager(BgWatchManager.class);
        }

        return instance;
    }

    /**
     * Set the inexact wakeup alarm, repeating every six hours.
     */
    public static void setWakeupAlarm(@NonNull Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log2.error(TAG, "setBCBgWatchWakeupAlarm AlarmManager null");
            return;
        }
        // The first trigger is aligned to the start of the current six-hour block, so repeats fall
        // on block boundaries rather than six hours after this call.
        long epochMs = TimeInstant.now().startOfSixHourBlock().getEpochMillis();
        Intent intent = new Intent(context, BCBgWatchBroadcastReceiver.class);
        intent.setAction(WAKEUP_ALARM_ACTION);
        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
        // call, so AlarmManager replaces the existing alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC does not wake the device, and inexact repeating lets the system batch deliveries.
        alarmManager.setInexactRepeating(AlarmManager.RTC, epochMs, TimePeriod.ofHours(6.0).getMillisValue(), pendingIntent);
        Log2.verbose(TAG, "setBCBgWatchWakeupAlarm SET");
    }
    //endregion

    //region StdStateManager

    @Override
    public void onStartup() {
        super.onStartup();

        Context appContext = getAppContext();

        // Reported once per process start, before any state callbacks run.
        BgWatchService.sendBgProcessKillEvent(appContext);

        // Snapshot of the listener state, used by smsListener to avoid forwarding a message twice.
        smsDisabled = PermissionChecker.isNotificationListenerRunning(appContext);
    }

    @Override
    protected void onEnterBackground() {
        Log2.debug(getLogTag(), "onStartBackground");
        modeSuffix = BACKGROUND_SUFFIX;

        // Builds the watch service from the cached params and refreshes the receiver and listener
        // toggles; with no cache the background mode runs without a watch.
        requestBoltConnection();

        Context context = getAppContext();
        boolean debugMode = AppEnv.isDebuggable(context);
        // The debug receiver is only registered on debuggable builds, and onExitBackground
        // detaches it under the same check.
        if (debugMode) {
            intentReceiver.attach(context);
        }

        // Logging to file starts when the cached profile enables it or on debuggable builds;
        // onExitBackground re-evaluates the same condition to stop it.
        if (isLoggingEnabled() || debugMode) {
            StdLogcatFileSaverManager.getInstance().startLoggingToFile();
        }

        // Attached last so notification callbacks only arrive once the service request above has
        // been made.
        notificationListener.attach(context);
    }

    @Override
    protected void onEnterForeground() {
        Log2.debug(getLogTag(), "onStartForeground");
        modeSuffix = FOREGROUND_SUFFIX;
        Context context = getAppContext();
        // All three listeners update the cached params or logging flag; they are detached again in
        // onExitForeground.
        connectionListener.attach(context);
        sensorFinderListener.attach(context);
        cfgListener.attach(context);
    }

    @Override
    protected void onExitBackground() {
        Log2.debug(getLogTag(), "onStopBackground");
        // Releases and forgets the service under lock so no drain can use it afterwards; queued
        // intents and notifications are kept.
        synchronized (pendingQueues) {
            if (pendingQueues.bolt != null) {
                pendingQueues.bolt.releaseAll();
                pendingQueues.bolt = null;
            }
            // Clears any pause left by a foreground exit, so a later background entry starts its
            // service unpaused.
            pendingQueues.paused = false;
        }

        boolean debugMode = AppEnv.isDebuggable(getAppContext());

        // Mirrors the debuggable check in onEnterBackground so detach only follows an attach.
        if (debugMode) {
            intentReceiver.detach();
        }

        if (isLoggingEnabled() || debugMode) {
            StdLogcatFileSaverManager.getInstance().stopLoggingToFile();
        }

        notificationListener.detach();

    }

    @Override
    protected void onExitForeground() {
        Log2.debug(getLogTag(), "onStopForeground");
        // Records the pause under lock so the next requestBoltConnection passes it to the new
        // service.
        synchronized (pendingQueues) {
            pendingQueues.paused = true;
        }
        connectionListener.detach();
        sensorFinderListener.detach();
        cfgListener.detach();
    }

    //endregion

    //region Private Methods

    /**
     * @return true if the entry can be removed from the queue.
     */
    private boolean handlePendingIntent(@NonNull PendingIntentEntry entry) {
        Intent pendingIntent = entry.intent;
        String action = pendingIntent.getAction();
        // An intent with no action cannot be dispatched, so it is dropped.
        if (action == null || action.isEmpty()) {
            Log2.error(getLogTag(), "checkSendPendingIntent no action");
            return true;
        }
        // Age is measured on the uptime clock used for receivedAtMs, and the delay is reported
        // before any expiry check so dropped entries are counted too.
        long ageMs = TimePeriod.msSince(entry.receivedAtMs);
        BackgroundProcessEvent.reportPendingIntentDelay(action, ageMs, entry.deferred);
        Log2.debug(getLogTag(), "checkSendPendingIntent", entry);

        switch (action) {
            case Telephony.Sms.Intents.SMS_RECEIVED_ACTION:
                // Past the expiry window the SMS is discarded rather than forwarded late.
                if (ageMs > INTENT_EXPIRY_MS) {
                    Log2.debug(getLogTag(), "checkSendPendingIntent intent has expired", entry);
                    return true;
                }
                smsListener.handleSms(getAppContext(), pendingIntent);
                break;
            case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                if (ageMs > INTENT_EXPIRY_MS) {
                    Log2.debug(getLogTag(), "checkSendPendingIntent intent has expired", entry);
                    return true;
                }
                // A missing state extra is logged and the entry is still removed, since every path
                // here returns true.
                String state = pendingIntent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (state == null) {
                    Log2.error(getLogTag(), "checkSendPendingIntent no state");
                    break;
                }
                Log2.verbose(getLogTag(), "checkSendPendingIntent state=" + state);
                // Each string state is mapped to the matching TelephonyManager call-state
                // constant; only RINGING carries the incoming number through.
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    String number = pendingIntent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    phoneStateListener.handleCallState(getAppContext(), TelephonyManager.CALL_STATE_RINGING, number);
                } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    phoneStateListener.handleCallState(getAppContext(), TelephonyManager.CALL_STATE_IDLE, null);
                } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    phoneStateListener.handleCallState(getAppContext(), TelephonyManager.CALL_STATE_OFFHOOK, null);
                } else {
                    Log2.error(getLogTag(), "checkSendPendingIntent unrecognized state=" + state);
                }
                break;
        }
        // Actions other than SMS and phone state fall through the switch and are removed without
        // being forwarded.
        return true;
    }

    /**
     * Process all the Queued "Broadcast Intents" (SMS, Phone state).
     */
    private void processPendingIntents() {
        BgWatchService bcBgWatch = getBcBgWatch();
        if (bcBgWatch == null) {
            Log2.debug(getLogTag(), "checkProcessPendingBGIntents no mBcBgWatch");
            return;
        }
        // While not connected the queue is kept and every entry is marked deferred, so the later
        // delivery is reported as delayed.
        if (!bcBgWatch.isConnectedState()) {
            Log2.debug(getLogTag(), "checkProcessPendingBGIntents mBcBgWatch not connected");
            for (PendingIntentEntry entry : pendingQueues.intentQueue) {
                entry.deferred = true;
            }
            return;
        }

        // Without the notification processor nothing can be forwarded yet; onNewCapabilityDetected
        // retries the drain when that capability appears.
        if (bcBgWatch.getProcessor(BoltNotifProcessor.class) == null) {
            Log2.warn(getLogTag(), "checkProcessPendingBGIntents no boltNotif (yet)");
            return;
        }

        // The monitor is reentrant, so this is safe when handleBroadcastIntent calls in while
        // already holding it.
        synchronized (pendingQueues) {
            Log2.verbose(getLogTag(), "checkProcessPendingBGIntents size=", pendingQueues.intentQueue.size());
            // Removal goes through the iterator so the queue can shrink while it is being walked;
            // an entry stays only if the handler returns false.
            for (Iterator<PendingIntentEntry> iter = pendingQueues.intentQueue.iterator(); iter.hasNext(); ) {
                if (handlePendingIntent(iter.next())) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Process all the Queued SBNs.
     */
    private void processPendingNotifications() {
        // Same three gates as the intent drain, but entries are not marked deferred, and when a
        // gate fails the notifications wait for the next handleNotification call.
        BgWatchService bcBgWatch = getBcBgWatch();
        if (bcBgWatch == null) {
            Log2.debug(getLogTag(), "checkProcessPendingBGIntents no mBcBgWatch");
            return;
        }
        if (!bcBgWatch.isConnectedState()) {
            Log2.debug(getLogTag(), "checkProcessPendingBGIntents mBcBgWatch not connected");
            return;
        }

        if (bcBgWatch.getProcessor(BoltNotifProcessor.class) == null) {
            Log2.warn(getLogTag(), "checkProcessPendingBGIntents no boltNotif (yet)");
            return;
        }

        synchronized (pendingQueues) {
            Log2.verbose(getLogTag(), "checkProcessPendingBgSbns size=", pendingQueues.notificationQueue.size());
            Context ctx = getAppContext();
            // Every notification reached is processed and removed, so one successful pass empties
            // the queue.
            Iterator<StatusBarNotification> iterator = pendingQueues.notificationQueue.iterator();
            while (iterator.hasNext()) {
                StatusBarNotification sbn = iterator.next();
                BCNotificationListener.processNotification(ctx, sbn);
                iterator.remove();
            }
        }
    }

    /**
     * @return true if the bgWatchCp pref is available
     */
    private boolean requestBoltConnection() {
        // Refreshes run before the cache check so a missing cache also disables the receiver and
        // notification listener.
        refreshBroadcastReceiverState(true);
        refreshNotificationListenerState(null);

        ConnectionParams cp = getBgWatchCp();
        if (cp == null) {
            Log2.debug(getLogTag(), "checkRequestBCBgBolt no bgWatchCp");
            return false;
        }
        Log2.debug(getLogTag(), "checkRequestBCBgBolt bgWatchCp found", cp);

        // Building, storing and requesting the service happen under one lock so no drain sees a
        // half-set service.
        synchronized (pendingQueues) {
            // A leftover service from an earlier background session is released before being
            // replaced.
            if (pendingQueues.bolt != null) {
                Log2.error(getLogTag(), "checkRequestBCBgBolt unexpected", pendingQueues.bolt);
                pendingQueues.bolt.releaseAll();
            }

            ConnectionParamsSet teles = new ConnectionParamsSet(cp);

            DeviceType productType = cp.getDeviceKind();
            Integer boltType = CruxBoltType.fromProductType(productType);
            // An unmapped device kind falls back to a fixed bolt type so the service can still be
            // created.
            if (boltType == null) {
                Log2.error(getLogTag(), "create CruxBoltType.fromProductType() FAILED", productType);
                boltType = 3;
            }
            // The subclass hooks capability detection so the intent queue drains as soon as the
            // notification processor exists, covering intents queued after the connection event.
            pendingQueues.bolt = new BgWatchService(Integer.MAX_VALUE, teles, boltType, watchListener, pendingQueues.paused) {

                @Override
                protected void onNewCapabilityDetected(@NonNull SensorConnection sensorConnection, @NonNull CapabilityType capabilityType) {
                    super.onNewCapabilityDetected(sensorConnection, capabilityType);
                    switch (capabilityType) {
                        case BoltNotif:
                            processPendingIntents();
                            break;
                    }
                }
            };
            // The pause is consumed once by this constructor and then cleared.
            pendingQueues.paused = false;
            // Re-arms the wakeup alarm every time a background service is requested.
            setWakeupAlarm(getAppContext());
            // Issued after the alarm and field are set, so connection callbacks find the service
            // through getBcBgWatch.
            pendingQueues.bolt.request(TAG);

            Log2.debug(getLogTag(), "checkRequestBCBgBolt", pendingQueues.bolt, "requested");
        }
        return true;
    }

    /**
     * Save the cp required to send a bgWatchProcess in the background.
     */
    private void saveWatchCp(boolean forceClear) {

        Log2.debug(getLogTag(), "checkSaveBgWatchCp forceClearCache=", forceClear);
        // A forced clear always drops the cache; otherwise the cache is dropped only when its save
        // time is more than 14 days from now.
        if (forceClear) {
            clearCachedWatchCp();
        } else {
            // If the cached CP is older then 14 days we should delete
            long nowMs = TimeInstant.currentMillis();
            // A missing timestamp defaults to now, giving an elapsed time of zero so nothing is
            // cleared; absDifference also treats a save time in the future as elapsed.
            long lastUpdatedMs = prefs.getLong(CP_UPDATE_TIME_KEY, nowMs);
            TimePeriod elapsed = TimePeriod.absDifference(nowMs, lastUpdatedMs);
            // For example a cache saved 15 days ago gives an elapsed time above the 14-day limit
            // and is cleared before the search below.
            if (elapsed.getMillisValue() > TimePeriod.ofDays(14.0).getMillisValue()) {
                clearCachedWatchCp();
                Log2.debug(getLogTag(), "checkSaveBgWatchCp cached value over 14 days old CLEARED");
            }
        }

        // Search the currently connected first
        SensorQuery query = new SensorQuery()
                .allowProductTypes(DeviceType.WAHOO_ELEMNT_RIVAL)
                .requireConnected();
        StdSensorManager ssm = StdSensorManager.getInstance();
        // A connected watch of the allowed product type is preferred; getFirst returns null when
        // none matches.
        StdSensor watch = ssm.getSensorsMatching(query).getFirst();
        if (watch == null) {
            query = new SensorQuery()
                    .allowProductTypes(DeviceType.WAHOO_ELEMNT_RIVAL)
                    .requirePaired();
            Log2.debug(getLogTag(), "checkSaveBgWatchCp no connected watches, try paired");
            // Falls back to a paired but unconnected watch; with neither, the method returns and
            // the cache keeps whatever the step above left.
            watch = ssm.getSensorsMatching(query).getFirst();
            if (watch == null) {
                Log2.debug(getLogTag(), "checkSaveBgWatchCp no connected/paired watches");
                return;
            }
        }

        Log2.debug(getLogTag(), "checkSaveBgWatchCp watch found", watch);

        Collection<ConnectionParams> cps = watch.getDeviceParams().getPreferredParams(false);
        // Exactly one preferred param set is required; zero or several leave the cache unchanged.
        if (cps.size() != 1) {
            Log2.error(getLogTag(), "checkSaveBgWatchCp unexpected number of cps", cps.size(), watch);
            return;
        }
        ConnectionParams cp = cps.iterator().next();
        String serialize = cp.serialize();
        if (serialize == null) {
            Log2.error(getLogTag(), "checkSaveBgWatchCp serialize FAILED", cp);
            return;
        }
        String subtitle = watch.getSubtitle();
        // The logging flag comes from the app profile stored under the watch's subtitle, the same
        // key cfgListener later checks.
        boolean isBeta = CruxAppProfileType.isBetaPlus(StdCfgManager.getInstance().getAppProfile(subtitle));

        prefs.putString2(CP_PREF_KEY, serialize);
        prefs.putLong2(CP_UPDATE_TIME_KEY, TimeInstant.currentMillis());
        prefs.putBoolean2(LOGGING_ENABLED_KEY, isBeta);
        // A null subtitle leaves any previously stored token in place.
        if (subtitle != null) {
            prefs.putString2(APP_TOKEN_KEY, subtitle);
        }

        Log2.info(getLogTag(), "checkSaveBgWatchCp saved", cp, serialize, isBeta);
    }

    /**
     * Removes all four keys together so the cache never holds params without their timestamp, flag
     * and token.
     */
    private void clearCachedWatchCp() {
        prefs.remove2(CP_PREF_KEY);
        prefs.remove2(CP_UPDATE_TIME_KEY);
        prefs.remove2(LOGGING_ENABLED_KEY);
        prefs.remove2(APP_TOKEN_KEY);
    }

    //endregion

    //region Protected Methods

    @Nullable
    protected BgWatchService getBcBgWatch() {
        // Read under the lock so callers see the reference set or cleared by the background enter
        // and exit paths.
        synchronized (pendingQueues) {
            return pendingQueues.bolt;
        }
    }


    //endregion

    //region Public Methods

    @Nullable
    public String getAppToken() {
        // Returns the watch subtitle stored by saveWatchCp, or null when nothing has been cached.
        return prefs.getStringOrNull(APP_TOKEN_KEY);
    }

    /**
     * @return the Connection params for the watch (may be null).
     */
    @Nullable
    public ConnectionParams getBgWatchCp() {
        String serialized = prefs.getStringOrNull(CP_PREF_KEY);
        if (serialized == null) return null;
        ConnectionParams cp = ConnectionParams.deserialize(serialized);
        // A string that fails to deserialize clears the whole cache, so later calls return null
        // straight away instead of failing again.
        if (cp == null) {
            Log2.error(getLogTag(), "getBgWatchCp deserialize FAILED");
            clearCachedWatchCp();
        }
        return cp;
    }

    /**
     * Defaults to false when nothing is cached.
     */
    public boolean isLoggingEnabled() {
        return prefs.getBoolean(LOGGING_ENABLED_KEY, false);
    }

    /**
     * Processes all the broadcasts received by the register broadcast receivers.
     */
    public void handleBroadcastIntent(@NonNull Intent intent) {
        String action = intent.getAction();
        if (action == null || action.isEmpty()) {
            Log2.error(getLogTag(), "handleBroadcastIntent no action");
            return;
        }

        // Only disabling is allowed here, so a receiver whose cache has gone is turned off, but
        // this path never turns it on.
        refreshBroadcastReceiverState(false);

        // Without cached params the broadcast is not for a background watch and nothing is queued.
        ConnectionParams cp = getBgWatchCp();
        if (cp == null) {
            Log2.debug(getLogTag(), "handleBroadcastIntent ignore, no bgWatchCp", action);
            return;
        }

        // Reported with the state name before the state decides whether the intent is handled.
        int stateId = getCurrentStateId();
        BackgroundProcessEvent.reportBroadcastIntent(action, StdStateManager.ManagerStates.nameOf(stateId));
        switch (stateId) {
            case 0:
                Log2.debug(getLogTag(), "handleBroadcastIntent ignore, foregrounded", action);
                return;
            // State 2 moves the manager to background and then falls through, so the intent is
            // still handled below.
            case 2:
                goToBackground();
            default:
                break;
        }

        int fwCode;
        // Maps the action to a local code that picks the branch below; unknown actions get -1 and
        // are queued like SMS and phone-state intents.
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
                fwCode = 2;
                break;
            case Intent.ACTION_TIME_CHANGED:
                fwCode = 3;
                break;
            case Telephony.Sms.Intents.SMS_RECEIVED_ACTION:
                fwCode = 0;
                break;
            case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                fwCode = 1;
                break;
            case WAKEUP_ALARM_ACTION:
                fwCode = 4;
                break;
            default:
                fwCode = -1;
                break;
        }

        // Boot and time-change actions only re-arm the alarm, as the previous schedule may no
        // longer hold.
        switch (fwCode) {
            case 2:
            case 3:
                // the PHONE has booted or the TIME updated, either way we need to set the alarm
                Log2.debug(getLogTag(), "handleBroadcastIntent the PHONE has booted or the TIME updated, either way we need to set the alarm");
                setWakeupAlarm(getAppContext());
                break;
            // The wakeup alarm is neither queued nor forwarded.
            case 4:
                break;
            case 0:
            case 1:
            case -1:
            default:
                // Queues the intent and tries an immediate drain under the same lock, so with a
                // connected, ready watch the intent is forwarded at once.
                synchronized (pendingQueues) {
                    pendingQueues.intentQueue.add(new PendingIntentEntry(intent));
                    processPendingIntents();
                }
                break;
        }
    }

    /**
     * @return false if foregrounded or no watch cp is cached, true otherwise.
     */
    public boolean handleNotification(@NonNull StatusBarNotification sbn) {
        // Receiving a notification means the listener is running, so the known state is passed
        // instead of being read again.
        refreshNotificationListenerState(true);

        // With no watch cp the notification is not for a background watch: it goes on to the
        // bike computers that are connected.
        if (getBgWatchCp() == null) {
            Log2.debug(getLogTag(), "handleBroadcastIntent ignore, no bgWatchCp");
            return false;
        }

        // With a cp cached, this returns false only in state 0.
        int stateId = getCurrentStateId();
        switch (stateId) {
            case 0:
                break;
            // Falls through after the background switch, so the notification is queued and drained
            // as in any other non-zero state.
            case 2:
                goToBackground();
            default:
                synchronized (pendingQueues) {
                    pendingQueues.notificationQueue.add(sbn);
                    processPendingNotifications();
                    return true;
                }
        }
        return false;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        // Combines the fixed tag with the current mode suffix.
        return TAG + modeSuffix;
    }

    /**
     * Enable/Disable the BCBgWatchBroadcastReceiver based on the value of the bgWatchCp pref.
     *
     * @param allowEnable the receiver is only enabled if allowEnable is true.
     */
    public void refreshBroadcastReceiverState(boolean allowEnable) {
        ConnectionParams bgWatchCp = getBgWatchCp();

        Context context = getAppContext();

        // With no cached params the receiver is always disabled, whatever allowEnable says.
        if (bgWatchCp == null) {
            Log2.info(getLogTag(), "refreshBCBgWatchBroadcastReceiverState BgWatchCp not found, disable bcBgWatchBroadcastReceiver");
            BCBgWatchBroadcastReceiver.disable(context);
        } else if (allowEnable) {
            Log2.info(getLogTag(), "refreshBCBgWatchBroadcastReceiverState BgWatchCp found, enable bcBgWatchBroadcastReceiver");
            BCBgWatchBroadcastReceiver.enable(context);
        } else {
            Log2.info(getLogTag(), "refreshBCBgWatchBroadcastReceiverState BgWatchCp found, enable not allowed");
        }
    }

    /**
     * Enable/Disable the BCNotificationListener based on its current state and the value of the bgWatchCp pref.
     *
     * @param enabled the current state of the listener, if NULL then the state will be read.
     */
    public void refreshNotificationListenerState(@Nullable Boolean enabled) {
        Context context = getAppContext();
        // A null argument is replaced by the actual running state so the toggles below compare
        // against reality.
        if (enabled == null) {
            enabled = PermissionChecker.isNotificationListenerRunning(context);
        }

        ConnectionParams bgWatchCp = getBgWatchCp();
        // The listener is disabled when there is no cache and enabled when there is one, and it is
        // changed only when its current state differs from that.
        if (bgWatchCp == null) {
            if (enabled) {
                Log2.info(getLogTag(), "refreshBCBgWatchNotificationListenerState BgWatchCp not found, disable BCNotificationListener");
                BCNotificationListener.disable(context);
            } else {
                Log2.info(getLogTag(), "refreshBCBgWatchNotificationListenerState BgWatchCp not found, already disabled");
            }
        } else {
            if (!enabled) {
                Log2.info(getLogTag(), "refreshBCBgWatchNotificationListenerState BgWatchCp found, enable BCNotificationListener");
                BCNotificationListener.enable(context);
            } else {
                Log2.info(getLogTag(), "refreshBCBgWatchNotificationListenerState BgWatchCp found, already enabled");
            }
        }
    }
    //endregion
}
