/*
 * Keeps a remote workout display loaded with a page configuration, pushes formatted workout values
 * to it, and turns its button presses into workout, page and music actions. Each onUpdate tick
 * first checks that the connection is confirmed. On even ticks it picks and, when needed, loads a
 * configuration through checkForConfigUpdate, which rebuilds the key and trigger maps in
 * prepDisplayConfig. refreshPages then resolves each registered key through getValueForDisplayKey
 * and sends only changed strings. settingsListener reacts to button results, load errors and load
 * completion, and onDataReceived refreshes values and shows popup pages for session events.
 * prepDisplayConfig must run before any values are sent, because displayValuesByKey is filled only
 * there.
 */
package app.sensor.processor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxWorkoutType;

import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.rflkt.DisplayCfgManager;
import com.ralrevio.support.rflkt.DisplayKeys;
import com.ralrevio.support.rflkt.DisplaySettings;
import com.ralrevio.support.rflkt.RemoteButton;
import com.ralrevio.support.rflkt.WorkoutEvent;

import app.ble.queue.adapter.BluetoothAdapterFactory;
import app.audio.MusicControl;
import app.config2.StdCfgManager;
import app.device.api.Capability;
import app.device.api.DeviceConnection;
import app.device.api.TrainerController;
import app.display2.ButtonConfig;
import app.display2.DisplayConfig;
import app.display2.DisplayElement;
import app.display2.DisplayPage;
import app.display2.GroupElement;
import app.display2.StringElement;
import app.fit.session.StdFormatter;
import app.fit.session.StdSessionManager;
import app.fit.session.StdSessionWorkout;
import app.fit.session.DataResults;
import app.fit.session.WorkoutId;
import app.log.PrefixLogger;
import app.sensor.model.DeviceType;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.sensor.std.StdSensorProfileManager;
import app.units.TimeInstant;
import app.util2.LocaleUtils;
import app.util2.SafeList;
import device.protocol.dcpr.DateDisplayOptionsPacket;
import hardware.connector.DeviceStatus;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static com.ralrevio.crux.track.CruxAvgType.ACCUM;
import static com.ralrevio.crux.track.CruxAvgType.ACCUM_OVER_TIME;
import static com.ralrevio.crux.track.CruxAvgType.MAX;
import static com.ralrevio.crux.track.CruxDataType.ASCENT;
import static com.ralrevio.crux.track.CruxDataType.CADENCE_BIKE;
import static com.ralrevio.crux.track.CruxDataType.CALORIES;
import static com.ralrevio.crux.track.CruxDataType.DISTANCE;
import static com.ralrevio.crux.track.CruxDataType.DURATION_ACTIVE;
import static com.ralrevio.crux.track.CruxDataType.ELEVATION;
import static com.ralrevio.crux.track.CruxDataType.GRADE;
import static com.ralrevio.crux.track.CruxDataType.HEARTRATE;
import static com.ralrevio.crux.track.CruxDataType.HEART_BEATS;
import static com.ralrevio.crux.track.CruxDataType.MA_GCT_MS;
import static com.ralrevio.crux.track.CruxDataType.MA_SMOOTHNESS;
import static com.ralrevio.crux.track.CruxDataType.MA_VERT_OCS_CM;
import static com.ralrevio.crux.track.CruxDataType.POWER_BIKE;
import static com.ralrevio.crux.track.CruxDataType.REVS;
import static com.ralrevio.crux.track.CruxDataType.SPEED;
import static com.ralrevio.crux.track.CruxDataType.TEMPERATURE;
import static com.ralrevio.crux.track.CruxPeriodDefn.LAST_LAP;

/**
 * One instance serves one display controller; the mutable fields below are shared by the onUpdate
 * tick, the settingsListener callbacks and onDataReceived.
 */
public class RflktProcessor extends BaseProcessor {

    private static final int DEFAULT_PAGE_INDEX = 2;

    @NonNull
    private static final String TAG = "StdRflktProcessor";

    @NonNull
    private static final String WORKOUT_STATE_ACTIVE = "ACTIVE";

    @NonNull
    private static final String NOT_AVAILABLE = "n/a";

    @NonNull
    private static final String WORKOUT_STATE_RFLKT_NOT_ACTIVE = "RFLKT_NOT_ACTIVE";

    @NonNull
    private static final String SYSTEM_TIME_NO_AMPM_KEY = "SystemTimeWithoutAMorPM";

    /**
     * Keys 45 to 52 are the clock and active-time keys. Odd ticks refresh only these, and even
     * ticks refresh everything, so these change on every tick while the other values change on
     * every second tick.
     */
    @NonNull
    private static final Collection<Integer> REFRESH_KEYS = Arrays.asList(50, 51, 52, 49, 45, 46, 47, 48);

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * Singleton source of the current, empty and simple configurations, each looked up by
     * deviceIndex.
     */
    @NonNull
    private final DisplayCfgManager rflktManager;
    @NonNull
    private final TrainerController display;
    @NonNull
    private final DeviceType deviceType;
    /**
     * Selector passed to every rflktManager lookup, fixed in the constructor from the host's
     * device type.
     */
    private final int deviceIndex;
    /**
     * Looked up once at construction; when null, onUpdate only logs on every tick and never loads
     * a configuration.
     */
    @Nullable
    private final StdSensor stdSensor;

    /**
     * Last heart-rate freshness seen by checkHeartRateTrigger, so the page switch runs only when
     * freshness changes.
     */
    private boolean heartRatePageActive;

    /**
     * Stays null until checkForConfigUpdate first gets past its isEnabled guard; onResult and
     * onCancel return early while it or displaySettings is null.
     */
    @Nullable
    private DisplayConfig displayConfiguration;
    @Nullable
    private DisplaySettings displaySettings;
    /**
     * Zero means no pending deadline; otherwise it holds the TimeInstant millisecond time after
     * which checkBacklightOff passes 0 to isEnabledFor.
     */
    private long backlightOffTime;

    /**
     * Filled by prepDisplayConfig from elements whose workoutState property is ACTIVE;
     * refreshPages passes the workout's paused flag to setOption for each of them.
     */
    @NonNull
    private final SafeList<DisplayElement> visibleWhenActiveItems = new SafeList<>();
    /**
     * Elements marked RFLKT_NOT_ACTIVE; refreshPages passes the inverse of the paused flag to
     * setOption for each.
     */
    @NonNull
    private final SafeList<DisplayElement> visibleWhenNotActiveItems = new SafeList<>();

    /**
     * Last string sent for each numeric display key. Only keys present here are ever refreshed,
     * and prepDisplayConfig seeds each one with "" so that the first real value always counts as a
     * change.
     */
    @SuppressLint("UseSparseArrays")
    @NonNull
    private final Map<Integer, String> displayValuesByKey = new HashMap<>();
    /**
     * Maps a WorkoutEvent trigger number to the page index that declared it; it is read by
     * showPopupPage and showHeartratePageForTrigger.
     */
    @SuppressLint("UseSparseArrays")
    @NonNull
    private final Map<Integer, Integer> pageIndexByTrigger = new HashMap<>();

    /**
     * All four formatters use the fallback locale rather than the device locale. At 13:05 they
     * give "01:05" plus a marker, "01:05", "13:05" and "13:05:00", because hh counts 01 to 12 and
     * HH counts 00 to 23.
     */
    @NonNull
    private final SimpleDateFormat timeFormatAmPm = new SimpleDateFormat("hh:mm a", LocaleUtils.FALLBACK_LOCALE);
    @NonNull
    private final SimpleDateFormat timeFormat12h = new SimpleDateFormat("hh:mm", LocaleUtils.FALLBACK_LOCALE);
    @NonNull
    private final SimpleDateFormat timeFormat24h = new SimpleDateFormat("HH:mm", LocaleUtils.FALLBACK_LOCALE);
    @NonNull
    private final SimpleDateFormat timeFormat24hSeconds = new SimpleDateFormat("HH:mm:ss", LocaleUtils.FALLBACK_LOCALE);

    /**
     * Set by onError and by a CONNECTED state change; it forces the next checkForConfigUpdate to
     * reload even when the configuration name is unchanged, and is cleared after that load.
     */
    private boolean configReloadNeeded = false;

    /**
     * Only onResult, onError and onCancel act; every other callback is deliberately empty.
     */
    @NonNull
    private final TrainerController.Callback settingsListener = new TrainerController.Callback() {

        @Override
        public void onStatus(DateDisplayOptionsPacket.DateFormat dateFormat, DateDisplayOptionsPacket.TimeFormat timeFormat,
                DateDisplayOptionsPacket.DayOfWeek dayFormat, DateDisplayOptionsPacket.WatchfaceStyle monthFormat) {
        }

        @Override
        public void onProgress(int percentComplete) {
        }

        @Override
        public void onFlag(boolean flag) {
        }

        @Override
        public void onCount(int count) {
        }

        @Override
        public void onIndex(int index) {
        }

        @Override
        public void onEnabled(boolean enabled) {
        }

        @Override
        public void onDate(Calendar date) {
        }

        @Override
        public void onValues(int[] values) {
        }

        @Override
        @SuppressLint("NewApi")
        public void onResult(int valueId, @NonNull TrainerController.ValueType result) {
            LOG.debug("onButtonPressed", valueId, result);

            // Long presses from the two Magellan types are dropped before any lookup, so they
            // never map to a parent button.
            if ((deviceType == DeviceType.MAGELLAN_BOISE) || (deviceType == DeviceType.MAGELLAN_ECHO)) {
                if (result == TrainerController.ValueType.LONG) {
                    LOG.error("onButtonPressed ignoring long press from Magellan");
                    return;
                }
            }

            // The action comes from the page the controller reports, so a page with no button
            // config ends the press here.
            final DisplayPage page = display.getProfile();
            if (page == null) {
                LOG.error("onButtonPressed page is null");
                return;
            }

            final ButtonConfig buttonCfg = page.getButtons();
            if (buttonCfg == null) {
                LOG.error("onButtonPressed buttonCfg is null");
                return;
            }

            if (displayConfiguration == null || displaySettings == null) {
                final String name = displayConfiguration == null ? "mDisplayConfiguration" : "mDisplaySettings";
                LOG.error("onButtonPressed " + name + " is null");
                return;
            }

            // The page's own action for this button wins; the configuration-wide button table is
            // only the fallback when the page defines none.
            String buttonFuncStr = buttonCfg.getAction(valueId);

            if (buttonFuncStr == null) {
                buttonFuncStr = displayConfiguration.getButtons().getAction(valueId);

                if (buttonFuncStr == null) {
                    LOG.error("onButtonPressed Display Configuration buttonFuncStr is null");
                    return;
                }
            }

            // An action name that RemoteButton does not recognise ends the press, and no wake
            // happens.
            RemoteButton buttonCfgType = RemoteButton.fromName(buttonFuncStr);

            if (buttonCfgType == null) {
                LOG.error("onButtonPressed Display Configuration buttonCfg is null");
                return;
            }

            // LONG and DOUBLE presses run the parent of the configured button instead of the
            // button itself.
            if (result == TrainerController.ValueType.LONG || result == TrainerController.ValueType.DOUBLE) {
                buttonCfgType = buttonCfgType.getParentButton();
            }

            // Computed before the action runs, so the check uses the sample rate as it stood
            // before the press. For example, a getBacklightWhenPressed of 3 with sample rate 0
            // gives true.
            boolean wakeBacklight = (displaySettings.getBacklightWhenPressed() > 0) && ((display.getSampleRate() == 0) || (backlightOffTime > 0L));

            final StdSessionManager stdSessionManager = StdSessionManager.getInstance();

            switch (buttonCfgType) {
                case TOGGLE_BACKLIGHT:
                    // success is declared in this first case, and switch scope lets the later
                    // cases reuse it, so moving or removing this case breaks the other cases.
                    boolean success = display.hasDevice("DEFAULT");

                    // Acts as a toggle: it passes 100 when the sample rate reads 0, otherwise 0.
                    if (display.getSampleRate() == 0) {
                        display.isEnabledFor(100);
                    } else {
                        display.isEnabledFor(0);
                    }

                    // Clearing the deadline stops checkBacklightOff from passing 0 later and
                    // undoing the toggle.
                    backlightOffTime = 0;

                    // toggling handles the backlight itself
                    wakeBacklight = false;
                    break;
                case START_STOP_WORKOUT:
                    // Three states: null starts a workout, true pauses it, and false resumes it.
                    final Boolean isWorkoutActive = StdSessionManager.getInstance().isWorkoutActive();
                    if (isWorkoutActive == null) {
                        LOG.debug("onButtonPressed STOPPED calling onWorkoutStart");
                        stdSessionManager.startWorkout();
                    } else if (isWorkoutActive) {
                        LOG.debug("onButtonPressed RUNNING calling onWorkoutPause");
                        stdSessionManager.pauseWorkout();
                    } else {
                        LOG.debug("onButtonPressed PAUSED calling onWorkoutResume");
                        stdSessionManager.resumeWorkout();
                    }
                    break;
                case LAP:
                    LOG.debug("onButtonPressed calling onWorkoutLap");
                    stdSessionManager.lap();
                    break;
                case PAGE_LEFT:
                    success = display.isPaused();
                    LOG.infoOrError(success, "onButtonPressed rflkt.sendShowPreviousPage()", success ? "OK" : "FAILED");
                    break;
                case PAGE_RIGHT:
                    success = display.isCalibrated();
                    LOG.infoOrError(success, "onButtonPressed rflkt.sendShowNextPage()", success ? "OK" : "FAILED");
                    break;
                case PLAY_PAUSE_SONG:
                    // Both music actions only log their outcome; a failure does not stop the wake
                    // below.
                    success = MusicControl.sendPlayPause(getContext());
                    if (success) {
                        LOG.info("onButtonPressed sendPlayPause OK");
                    } else {
                        LOG.error("onButtonPressed sendPlayPause FAILED");
                    }
                    break;
                case SKIP_SONG:
                    success = MusicControl.sendSkip(getContext());
                    if (success) {
                        LOG.info("onButtonPressed sendSkip OK");
                    } else {
                        LOG.error("onButtonPressed sendSkip FAILED");
                    }
                    break;
            }

            // The deadline is the current time plus the configured seconds times 1000. For
            // example, 3 seconds at time 10000 gives 13000, and checkBacklightOff passes 0 on the
            // first odd tick at or after that time.
            if (wakeBacklight) {
                display.isEnabledFor(100);
                backlightOffTime = TimeInstant.currentMillis() + 1000L * displaySettings.getBacklightWhenPressed();
            }
        }

        @Override
        public void onError(@NonNull TrainerController.Status reason) {
            LOG.info("onLoadFailed", reason);
            // A failed load is not retried here; the flag makes the next even tick's
            // checkForConfigUpdate send the configuration again.
            configReloadNeeded = true;
        }

        @Override
        public void onCancel() {
            if (displaySettings == null) {
                LOG.error("onLoadComplete mDisplaySettings is null");
                return;
            }
            // Applies the loaded configuration's settings to the display in a fixed order: the
            // initial level, then setActive with the invert flag, then the autoscroll delay.
            if (displaySettings.isBacklightOn()) {
                LOG.info("onLoadComplete settings getBacklightDefaultOn true");
                display.isEnabledFor(100);
            }
            LOG.info("onLoadComplete settings getColorInvert", displaySettings.isInvertColors());
            display.setActive(displaySettings.isInvertColors());
            // The delay is given in seconds and sent in milliseconds, for example 5 becomes 5000;
            // a value of zero or less sends nothing.
            final int scrollMillis = 1000 * displaySettings.getAutoscrollDelaySec();
            if (scrollMillis > 0) {
                LOG.info("onLoadComplete settings sendSetAutoPageScrollDelay", scrollMillis);
                display.isSupported(scrollMillis);
            }

            // Forcing false and showing trigger 6 sets a known start; checkHeartRateTrigger then
            // switches to trigger 7 straight away if heart rate is already fresh.
            heartRatePageActive = false; // trigger update
            showHeartratePageForTrigger(6);
            checkHeartRateTrigger();
            display.setRecording(false);
        }

        @Override
        public void onComplete() {
        }
    };


    /**
     * The host must also supply the device type, which fixes deviceIndex, and capabilities; a
     * ConfirmConnection capability must be a DeviceConnection because it is cast to one.
     */
    public interface Config extends BaseProcessor.ProcessorHost {

        @NonNull
        DeviceType getUpgradeSource();

        Capability getCapability(Capability.CapabilityType capabilityType);
    }

    public RflktProcessor(@NonNull Config processorHost, @NonNull TrainerController trainerController) {
        super(processorHost);
        display = trainerController;
        rflktManager = DisplayCfgManager.getInstance();

        // RFLKT types and any unlisted type use index 1, the Magellan types use 0 and the Timex
        // type uses 2.
        deviceType = processorHost.getUpgradeSource();
        if (deviceType == DeviceType.WAHOO_RFLKT || deviceType == DeviceType.WAHOO_RFLKT_PLUS) {
            deviceIndex = 1;
        } else if (deviceType == DeviceType.MAGELLAN_ECHO || deviceType == DeviceType.MAGELLAN_BOISE) {
            deviceIndex = 0;
        } else if (deviceType == DeviceType.TIMEX_M054) {
            deviceIndex = 2;
        } else {
            deviceIndex = 1;
        }

        stdSensor = StdSensorManager.getInstance().getSensorById(getSensorId());
    }

    /**
     * Runs only on odd ticks. For example, with backlightOffTime 13000 and current time 13200,
     * timeRemaining is -200, so it passes 0 to isEnabledFor and clears the deadline.
     */
    private void checkBacklightOff() {
        if (backlightOffTime > 0L) {
            long timeRemaining = backlightOffTime - TimeInstant.currentMillis();
            LOG.info("checkForBacklightOff timeRemaining", timeRemaining);

            if (timeRemaining <= 0L) {
                display.isEnabledFor(0);
                backlightOffTime = 0L;
            }
        }
    }

    /**
     * isARemoteConnected is true when at least one sensor profile references this sensor; it
     * decides between the current configuration and the empty one.
     */
    private void checkForConfigUpdate(boolean isARemoteConnected) {
        // While display.isEnabled() is true, nothing is chosen or loaded, and displayConfiguration
        // keeps its previous value, which may still be null.
        final boolean isAnyScreenRecording = display.isEnabled();

        if (isAnyScreenRecording) {
            return;
        }

        if (isARemoteConnected) {
            displayConfiguration = rflktManager.getCurrentConfig(deviceIndex);
        } else {
            displayConfiguration = rflktManager.getEmptyConfig(deviceIndex);
        }
        // A configuration with no visible pages is replaced with the simple configuration, so the
        // display always gets at least one page.
        if (displayConfiguration.getVisiblePages().isEmpty()) {
            LOG.warn("checkForConfigUpdate config not found or has no pages, sending simple configuration");
            displayConfiguration = rflktManager.getSimpleConfig(deviceIndex);
        }

        String name = displayConfiguration.getName();

        DisplayConfig currentDisplayConfig = display.getUnits();

        // Only the names are compared, so a configuration edited under the same name reloads only
        // when configReloadNeeded is set.
        if (configReloadNeeded || currentDisplayConfig == null || !name.equals(currentDisplayConfig.getName())) {
            // prepDisplayConfig runs before startFor so that displaySettings, the key map and the
            // trigger map match the configuration being loaded when onCancel and refreshPages next
            // use them.
            prepDisplayConfig();
            LOG.info("checkForConfigUpdate Display Configuration has changed");
            TrainerController.Status rflktStatus = display.startFor(displayConfiguration);
            if (rflktStatus != null) {
                LOG.infoOrError(rflktStatus.isSuccess(), "checkForConfigUpdate loadConfig", rflktStatus);
            }
            // The listener is passed to removeCallback only when a profile references the sensor;
            // an empty-config load leaves it alone.
            if (isARemoteConnected) {
                display.removeCallback(settingsListener);
            }
            // Cleared whether or not startFor reported success.
            configReloadNeeded = false;
        } else {
            LOG.debug("checkForConfigUpdate mDisplayConfiguration already Loaded");
        }
    }

    /**
     * Returns true when the host has no ConfirmConnection capability or when its state is
     * ACCEPTED, and false in every other state.
     */
    private boolean checkForConfirmedConnection() {
        DeviceConnection deviceConnection = (DeviceConnection) ((Config) getHost()).getCapability(Capability.CapabilityType.ConfirmConnection);
        if (deviceConnection != null) {
            final DeviceConnection.ConnectionState state = deviceConnection.getState();
            LOG.info("checkForConfirmedConnection", state);
            // READY starts pairing with this phone's Bluetooth name, persistent UUID and app
            // label, and still returns false for this tick.
            if (state == DeviceConnection.ConnectionState.READY) {
                final String localBluetoothName = getLocalBluetoothName();
                final UUID persistentAppUuid = getPersistentAppUuid(getContext());
                final String appName = getLocalAppName(getContext());
                deviceConnection.pair(DeviceConnection.ConnectionRole.MASTER, localBluetoothName, persistentAppUuid, appName);
            } else if (state == DeviceConnection.ConnectionState.ACCEPTED) {
                return true;
            } else if (state == DeviceConnection.ConnectionState.FAILED) {
                // FAILED only calls isPaired and returns false.
                deviceConnection.isPaired();
            }
        } else {
            LOG.warn("checkForConfirmedConnection ConfirmConnection capability not supported. Connection confirmed.");
            return true;
        }
        return false;
    }

    /**
     * Reacts only on edges: fresh heart rate after stale shows trigger 7, and stale after fresh
     * shows trigger 6; unchanged freshness does nothing.
     */
    private void checkHeartRateTrigger() {
        DataResults value = StdApp.resolveDefn(CruxDefn.instant(HEARTRATE));
        if (value.isFresh()) {
            if (!heartRatePageActive) {
                heartRatePageActive = true;
                showHeartratePageForTrigger(7);
            }
        } else if (heartRatePageActive) {
            heartRatePageActive = false;
            showHeartratePageForTrigger(6);
        }
    }

    @NonNull
    private String formatTime(@NonNull SimpleDateFormat dateFormat, @NonNull Date date) {
        return dateFormat.format(date);
    }

    /**
     * Returns "" when the application info is null, or when the label resource id is 0 and the
     * non-localized label is null. A non-zero label resource id wins over the non-localized label.
     */
    @NonNull
    public static String getLocalAppName(@NonNull Context context) {

        String localName = "";

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        if (applicationInfo != null) {
            int labelRes = applicationInfo.labelRes;
            CharSequence nonLocalized = applicationInfo.nonLocalizedLabel;
            if (labelRes != 0) {
                localName = context.getString(labelRes);
            } else if (nonLocalized != null) {
                localName = nonLocalized.toString();
            } else {
                LOG.error("getLocalAppName", "NonLocalizedLabel is null");
            }
        } else {
            LOG.error("getLocalAppName", "ApplicationInfo is null");
        }

        return localName;
    }

    /**
     * Trims the adapter name and falls back to Build.MODEL when it is null or blank. For example,
     * "  Bike Phone " gives "Bike Phone", and "   " gives the model.
     */
    @NonNull
    public static String getLocalBluetoothName() {
        String name = BluetoothAdapterFactory.getAdapter().getName();
        if (name != null) {
            name = name.trim();
        } else {
            LOG.error("getLocalBluetoothName name is null");
        }

        if (name == null || name.isEmpty()) {
            name = Build.MODEL;
        }

        return name;
    }

    /**
     * Returns the same UUID across calls once it is stored; a missing or unparsable stored value
     * is replaced with a new random UUID, which is then stored.
     */
    @NonNull
    public static UUID getPersistentAppUuid(@NonNull Context context) {

        UUID uuid = null;

        // The preference file is named after TAG, so renaming TAG loses the stored UUID and a new
        // one is made.
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        String prefUuidStr = prefs.getString("appUuid", null);

        if (prefUuidStr != null) {
            try {
                // A parse failure leaves uuid null, so the block below overwrites the bad stored
                // string.
                uuid = UUID.fromString(prefUuidStr);
            } catch (Exception e) {
                LOG.error("getPersistentAppUuid", e.getMessage());
                e.printStackTrace();
            }
        }

        if (uuid == null) {
            uuid = UUID.randomUUID();

            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("appUuid", uuid.toString());
            edit.apply();
        }
        return uuid;
    }


    /**
     * Maps a numeric display key to the text shown for it. Metric keys return the formatted
     * DataResults, "current / max" keys join two of them, clock keys format the current time, and
     * unknown keys log and return "ERR".
     */
    @NonNull
    private String getValueForDisplayKey(final int key) {

        // The same formatter, selected by 0, serves every metric key, so unit choice and rounding
        // come from the formatter and not from the key.
        final StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(0);

        final StdSessionManager sessionManager = StdSessionManager.getInstance();

        // The time is read on every call, even for non-clock keys, so the clock keys show the time
        // of this refresh.
        final Calendar calendar = Calendar.getInstance();
        final Date date = calendar.getTime();

        final DataResults currentValue;
        final DataResults maxValue;

        switch (key) {

            case 0:
                return StdApp.resolveDefn(CruxDefn.instant(CADENCE_BIKE)).format(formatter);
            case 1:
                return StdApp.resolveDefn(CruxDefn.overLap(REVS, ACCUM_OVER_TIME)).format(formatter);
            case 2:
                // Paired keys give text such as "85 / 110", which refreshPages cuts to 13
                // characters.
                currentValue = StdApp.resolveDefn(CruxDefn.overLap(REVS, ACCUM_OVER_TIME));
                maxValue = StdApp.resolveDefn(CruxDefn.overLap(CADENCE_BIKE, MAX));
                
                return currentValue.format(formatter) + " / " + maxValue.format(formatter);
            case 3:
                return StdApp.resolveDefn(CruxDefn.overLap(CADENCE_BIKE, MAX)).format(formatter);
            case 4:
                return StdApp.resolveDefn(CruxDefn.overPeriod(REVS, ACCUM_OVER_TIME, LAST_LAP)).format(formatter);
            case 5:
                currentValue = StdApp.resolveDefn(CruxDefn.overPeriod(REVS, ACCUM_OVER_TIME, LAST_LAP));
                maxValue = StdApp.resolveDefn(CruxDefn.overPeriod(CADENCE_BIKE, MAX, LAST_LAP));
                
                return currentValue.format(formatter) + " / " + maxValue.format(formatter);
            case 6:
                return StdApp.resolveDefn(CruxDefn.overPeriod(CADENCE_BIKE, MAX, LAST_LAP)).format(formatter);
            case 7:
                return StdApp.resolveDefn(CruxDefn.overSession(REVS, ACCUM_OVER_TIME)).format(formatter);
            case 8:
                currentValue = StdApp.resolveDefn(CruxDefn.overSession(REVS, ACCUM_OVER_TIME));
                maxValue = StdApp.resolveDefn(CruxDefn.overSession(CADENCE_BIKE, MAX));
                
                return currentValue.format(formatter) + " / " + maxValue.format(formatter);
            case 9:
                return StdApp.resolveDefn(CruxDefn.overSession(CADENCE_BIKE, MAX)).format(formatter);

            case 10:
                return StdApp.resolveDefn(CruxDefn.instant(POWER_BIKE)).format(formatter);
            case 11:
                return StdApp.resolveDefn(CruxDefn.instant(CALORIES)).format(formatter);
            case 12:
                return StdApp.resolveDefn(CruxDefn.overSession(CALORIES, ACCUM_OVER_TIME)).format(formatter);
                
            case 13:
                return StdApp.resolveDefn(CruxDefn.overLap(DISTANCE, ACCUM)).format(formatter);
            case 14:
                return StdApp.resolveDefn(CruxDefn.overPeriod(DISTANCE, ACCUM, LAST_LAP)).format(formatter);
            case 15:
                return StdApp.resolveDefn(CruxDefn.accumOverSession(DISTANCE)).format(formatter);
            case 16:
                return StdApp.resolveDefn(CruxDefn.instant(ELEVATION)).format(formatter);
            case 17:
                return StdApp.resolveDefn(CruxDefn.instant(GRADE)).format(formatter);
            case 18:
                return StdApp.resolveDefn(CruxDefn.instant(TEMPERATURE)).format(formatter);
            case 19:
                return StdApp.resolveDefn(CruxDefn.accumOverSession(ASCENT)).format(formatter);

            case 20:
                return StdApp.resolveDefn(CruxDefn.instant(MA_SMOOTHNESS)).format(formatter);
            case 21:
                return StdApp.resolveDefn(CruxDefn.instant(MA_GCT_MS)).format(formatter);
            case 22:
                return StdApp.resolveDefn(CruxDefn.instant(MA_VERT_OCS_CM)).format(formatter);

            case 23:
                return StdApp.resolveDefn(CruxDefn.instant(HEARTRATE)).format(formatter);
            case 24:
                return StdApp.resolveDefn(CruxDefn.overLap(HEART_BEATS, ACCUM_OVER_TIME)).format(formatter);
            case 25:
                currentValue = StdApp.resolveDefn(CruxDefn.overLap(HEART_BEATS, ACCUM_OVER_TIME));
                maxValue = StdApp.resolveDefn(CruxDefn.overLap(HEARTRATE, MAX));

                return currentValue.format(formatter) + " / " + maxValue.format(formatter);
            case 26:
                return StdApp.resolveDefn(CruxDefn.overLap(HEARTRATE, MAX)).format(formatter);
            case 27:
                return StdApp.resolveDefn(CruxDefn.overPeriod(HEART_BEATS, ACCUM_OVER_TIME, LAST_LAP)).format(formatter);
            case 28:
                currentValue = StdApp.resolveDefn(CruxDefn.overPeriod(HEART_BEATS, ACCUM_OVER_TIME, LAST_LAP));
                maxValue = StdApp.resolveDefn(CruxDefn.overPeriod(HEARTRATE, MAX, LAST_LAP));

                return currentValue.format(formatter) + " / " + maxValue.format(formatter);
            case 29:
                return StdApp.resolveDefn(CruxDefn.overPeriod(HEARTRATE, MAX, LAST_LAP)).format(formatter);
            case 30:
                return StdApp.resolveDefn(CruxDefn.overSession(HEART_BEATS, ACCUM_OVER_TIME)).format(formatter);
            case 31:
                currentValue = StdApp.resolveDefn(CruxDefn.overSession(HEART_BEATS, ACCUM_OVER_TIME));
                maxValue = StdApp.resolveDefn(CruxDefn.overSession(HEARTRATE, MAX));

                return currentValue.format(formatter) + " / " + maxValue.format(formatter);
            case 32:
                return StdApp.resolveDefn(CruxDefn.overSession(HEARTRATE, MAX)).format(formatter);
            case 33:
                final StdSessionWorkout stdSessionWorkout = sessionManager.getWorkout();
                // Key 33 shows the raw session count, or "n/a" when there is no workout.
                return stdSessionWorkout != null ? String.valueOf(stdSessionWorkout.getSessionCount()) : NOT_AVAILABLE;
            case 34:
                return StdApp.resolveDefn(CruxDefn.instant(SPEED)).format(formatter);
            case 35:
                return StdApp.resolveDefn(CruxDefn.overSession(DISTANCE, ACCUM_OVER_TIME)).format(formatter);
            case 36:
                currentValue = StdApp.resolveDefn(CruxDefn.overSession(DISTANCE, ACCUM_OVER_TIME));
                maxValue = StdApp.resolveDefn(CruxDefn.overSession(SPEED, MAX));

                return currentValue.format(formatter) + " / " + maxValue.format(formatter);
            case 37:
                return StdApp.resolveDefn(CruxDefn.overSession(SPEED, MAX)).format(formatter);
            case 38:
                return StdApp.resolveDefn(CruxDefn.overPeriod(DISTANCE, ACCUM_OVER_TIME, LAST_LAP)).format(formatter);
            case 39:
                currentValue = StdApp.resolveDefn(CruxDefn.overPeriod(DISTANCE, ACCUM_OVER_TIME, LAST_LAP));
                maxValue = StdApp.resolveDefn(CruxDefn.overPeriod(SPEED, MAX, LAST_LAP));

                return currentValue.format(formatter) + " / " + maxValue.format(formatter);
            case 40:
                return StdApp.resolveDefn(CruxDefn.overPeriod(SPEED, MAX, LAST_LAP)).format(formatter);
            case 41:
                return StdApp.resolveDefn(CruxDefn.overSession(DISTANCE, ACCUM_OVER_TIME)).format(formatter);
            case 42:
                currentValue = StdApp.resolveDefn(CruxDefn.overSession(DISTANCE, ACCUM_OVER_TIME));
                maxValue = StdApp.resolveDefn(CruxDefn.overSession(SPEED, MAX));
                
                return currentValue.format(formatter) + " / " + maxValue.format(formatter);
            case 43:
                return StdApp.resolveDefn(CruxDefn.overSession(SPEED, MAX)).format(formatter);

            // Keys 45 to 47 and 49 use fixed formats regardless of device settings.
            case 45:
                return formatTime(timeFormatAmPm, date);
            case 46:
                return formatTime(timeFormat12h, date);
            case 47:
                return formatTime(timeFormat24h, date);
            case 48:
                // Key 48 follows the device's 24-hour setting, choosing between the HH:mm and
                // hh:mm formatters.
                if (DateFormat.is24HourFormat(getContext())) {
                    return formatTime(timeFormat24h, date);
                } else {
                    return formatTime(timeFormat12h, date);
                }
            case 49:
                return formatTime(timeFormat24hSeconds, date);
            case 50:
                return StdApp.resolveDefn(CruxDefn.activeTimeLap()).format(formatter);
            case 51:
                return StdApp.resolveDefn(CruxDefn.overPeriod(DURATION_ACTIVE, ACCUM, LAST_LAP)).format(formatter);
            // Key 56 shows the session count minus one, and only when the count is above 1. For
            // example, 3 gives "2", while 1 or no workout gives "n/a".
            case 56:
                StdSessionWorkout workout = sessionManager.getWorkout();
                if (workout != null){
                    int lapCount = workout.getSessionCount();

                    if (lapCount > 1) {
                        return String.valueOf(lapCount-1);
                    }
                }
                
                return NOT_AVAILABLE;
            case 52:
                return StdApp.resolveDefn(CruxDefn.activeTimeSession()).format(formatter);
            // Key 53 reports the three-state isWorkoutActive result as RUNNING, PAUSED or STOPPED.
            case 53:
                Boolean isWorkoutActive = sessionManager.isWorkoutActive();
                if (isWorkoutActive != null) {
                    if (isWorkoutActive) {
                        return "RUNNING";
                    } else {
                        return "PAUSED";
                    }
                } else {
                    return "STOPPED";
                }
            // refreshPages turns these "n/a" results into "--".
            case 54:
            case 55:
                return NOT_AVAILABLE;
            // Any key not listed, 44 included, logs and shows "ERR".
            default:
                LOG.error("getValueForDisplayKey unexpected enum constant", key);
                return "ERR";
        }
    }

    /**
     * Rebuilds all state derived from displayConfiguration and may edit the configuration's own
     * group keys and text values, so it must run after displayConfiguration is assigned and before
     * that configuration is loaded.
     */
    private void prepDisplayConfig() {
        boolean isMetric = StdCfgManager.getInstance().isMetricSpeedDistance();

        // Settings come from the new configuration, so onResult and onCancel use the values of the
        // configuration that is loading.
        displaySettings = new DisplaySettings(displayConfiguration);

        // Everything derived is cleared first, so nothing from an earlier configuration survives a
        // reload.
        displayValuesByKey.clear();

        visibleWhenActiveItems.clear();
        visibleWhenNotActiveItems.clear();

        pageIndexByTrigger.clear();

        for (DisplayPage page : displayConfiguration.getPages()) {
            for (DisplayElement displayElement : page.getFlattenedElements()) {
                // Only elements with a workoutState property are sorted into the lists, and the
                // match ignores case; any other value is logged and ignored.
                String workoutState = displayElement.getCustomProperty("workoutState");
                if (workoutState != null) {
                    if (workoutState.equalsIgnoreCase(WORKOUT_STATE_ACTIVE)) {
                        LOG.info("prepDisplayConfig visibleWhenActive", displayElement);
                        visibleWhenActiveItems.add(displayElement);
                    } else if (workoutState.equalsIgnoreCase(WORKOUT_STATE_RFLKT_NOT_ACTIVE)) {
                        LOG.info("prepDisplayConfig visibleWhenNotActive", displayElement);
                        visibleWhenNotActiveItems.add(displayElement);
                    } else {
                        LOG.error("prepDisplayConfig unexpected workoutState", workoutState);
                    }
                }
            }

            for (GroupElement groupElement : page.getGroupElements()) {
                String key = groupElement.getKey();

                // A group keyed SystemTimeWithoutAMorPM is re-keyed in place to key 47's name, so
                // it shows the HH:mm format.
                if (key.equalsIgnoreCase(SYSTEM_TIME_NO_AMPM_KEY)) {
                    key = DisplayKeys.keyName(47);
                    groupElement.setKey(key);
                }

                // Keys that DisplayKeys does not recognise get no value and no unit changes; they
                // are only logged.
                Integer keyId = DisplayKeys.keyFor(key);

                if (keyId != null) {
                    // Key 54 gets no value slot and no unit rewrite, so it is never refreshed.
                    if (keyId == 54) {
                        continue;
                    }

                    StringElement valueElement = null;
                    // Only groups whose value element is a StringElement get a slot in
                    // displayValuesByKey; other groups keep their key but are never updated.
                    DisplayElement displayElement = groupElement.findElement("value");
                    if (displayElement instanceof StringElement) {
                        valueElement = (StringElement) displayElement;
                        valueElement.setValue("");
                        displayValuesByKey.put(keyId, "");
                    }


                    // Unit labels are rewritten token by token, in place, from their template
                    // text, based on workout type and the metric setting.
                    StringElement unitsElement = null;
                    displayElement = groupElement.findElement("units");
                    if (displayElement instanceof StringElement) {
                        unitsElement = (StringElement) displayElement;

                        final int keyIdInt = keyId;
                        switch (keyIdInt) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                // Cadence keys 0 to 9 show SPM instead of RPM when the workout
                                // type counts as a run.
                                int workoutType = StdCfgManager.getInstance().getWorkoutType(null, null);
                                if (CruxWorkoutType.isRun(workoutType)) {
                                    unitsElement.setValue(replaceUnitToken(unitsElement.getValue(), "RPM", "SPM"));
                                }
                                break;
                            case 13:
                            case 14:
                            case 15:
                                // Distance keys 13 to 15 show MI instead of KM when speed and
                                // distance are not metric.
                                if (!isMetric) {
                                    unitsElement.setValue(replaceUnitToken(unitsElement.getValue(), "KM", "MI"));
                                }
                                break;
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
                                // Speed keys 34 to 43 in a run become pace units: "AVG SPEED KPH"
                                // turns into "AVG PACE /KM", or "/MI" when not metric. Outside
                                // runs, only non-metric changes KPH to MPH.
                                int workoutTypeRun = StdCfgManager.getInstance().getWorkoutType(null, null);
                                if (CruxWorkoutType.isRun(workoutTypeRun)) {
                                    unitsElement.setValue(replaceUnitToken(unitsElement.getValue(), "SPEED", "PACE"));

                                    if (isMetric) {
                                        unitsElement.setValue(replaceUnitToken(unitsElement.getValue(), "KPH", "/KM"));
                                    } else {
                                        unitsElement.setValue(replaceUnitToken(unitsElement.getValue(), "KPH", "/MI"));
                                    }
                                } else if (!isMetric) {
                                    unitsElement.setValue(replaceUnitToken(unitsElement.getValue(), "KPH", "MPH"));
                                }
                                break;
                        }
                    }
                } else {
                    LOG.debug("prepDisplayConfig unrecognized group key", key);
                }
            }

            // A page's custom trigger name is mapped to its WorkoutEvent number; unknown names are
            // skipped.
            String triggerStr = page.getCustom("trigger");
            if (triggerStr != null) {
                Integer trigger = WorkoutEvent.fromName(triggerStr);
                if (trigger != null) {
                    // When two pages declare the same trigger, the later page wins and a warning
                    // is logged.
                    Integer existing = pageIndexByTrigger.put(trigger, page.getPageIndex());
                    if (existing != null) {
                        LOG.warn("prepDisplayConfig trigger", trigger, "defined multiple times");
                    }
                }
            }
        }
    }

    /**
     * Sends changed values and sets element visibility. A null refreshItems refreshes every
     * registered key, and a collection limits the value refresh to those keys, but visibility is
     * always sent for both element lists.
     */
    private void refreshPages(@Nullable Collection<Integer> refreshItems) {

        // Nothing is sent while no configuration is loaded or while display.isEnabled() is true.
        if (display.getUnits() != null && !display.isEnabled()) {
            final Map<Integer, String> valuesByKey = new HashMap<>();

            for (Map.Entry<Integer, String> entry : displayValuesByKey.entrySet()) {
                final Integer key = entry.getKey();
                // Keys outside the requested set keep their old value and are not recomputed.
                if (refreshItems != null && !refreshItems.contains(key)) continue;

                final String oldValueStr = entry.getValue();

                String newValueStr = getValueForDisplayKey(key);
                // "n/a", matched ignoring case, is shown as "--", and the stored value is "--"
                // too, so a key that stays unavailable is not sent again.
                if (newValueStr.equalsIgnoreCase(NOT_AVAILABLE)) {
                    newValueStr = "--";
                }

                // Only changed strings are sent, and the stored copy is updated at once, so an
                // unchanged value costs no call to setCredentials.
                if (!newValueStr.equals(oldValueStr)) {
                    valuesByKey.put(key, newValueStr);

                    displayValuesByKey.put(key, newValueStr);
                }
            }

            if (valuesByKey.size() > 0) {
                for (Map.Entry<Integer, String> entry : valuesByKey.entrySet()) {

                    final String key = entry.getValue();
                    final Integer value = entry.getKey();

                    if (key == null || value == null) {
                        continue;
                    }

                    final String name = DisplayKeys.nameFor(value);
                    String valueStr = key;
                    // Values longer than 13 characters are cut. For example, "1234.5 / 567.8" is
                    // 14 long and is sent as "1234.5 / 567.", while the stored copy keeps the full
                    // string.
                    if (valueStr.length() > 13) {
                        valueStr = valueStr.substring(0, 13);
                    }

                    boolean success = display.setCredentials(name, valueStr);
                    LOG.verboseOrError(success, "refreshPages setValue", name, valueStr);
                }
            }

            // Visibility is sent on every call, whether or not the paused state changed.
            final boolean isWorkoutPaused = StdSessionManager.getInstance().isPaused();
            for (DisplayElement displayElement : visibleWhenActiveItems) {
                String type = displayElement.getTypeName();
                display.setOption(type, isWorkoutPaused);
            }

            for (DisplayElement displayElement : visibleWhenNotActiveItems) {
                String type = displayElement.getTypeName();
                display.setOption(type, !isWorkoutPaused);
            }
        } else {
            LOG.info("refreshPages load in progress");
        }
    }


    /**
     * Called with 6 when heart rate is stale and with 7 when it is fresh. It acts only when both 6
     * and 7 have pages; the trigger's own page gets false and the other page gets true.
     */
    private void showHeartratePageForTrigger(int trigger) {
        LOG.debug("showHeartratePageForTrigger", trigger);

        Integer pageIndexObj = pageIndexByTrigger.get(trigger);

        if (pageIndexObj != null) {
            // Values are refreshed before the page flags change, so the page that is flagged shows
            // current numbers.
            refreshPages(null);

            if (trigger == 7) {
                Integer hrIndex = pageIndexByTrigger.get(6);
                if (hrIndex != null) {
                    display.setFlag(pageIndexObj, false);
                    display.setFlag(hrIndex, true);
                } else {
                    LOG.error("showHeartratePageForTrigger", trigger, "pageIndexNotPresent integer is null");
                }

            } else if (trigger == 6) {
                Integer hrPwrZonePage = pageIndexByTrigger.get(7);
                if (hrPwrZonePage != null) {
                    display.setFlag(pageIndexObj, false);
                    display.setFlag(hrPwrZonePage, true);
                } else {
                    LOG.error("showHeartratePageForTrigger", trigger, "pageIndexPresent integer is null");
                }
            }
        }
    }


    /**
     * Does nothing when no page declared this trigger; otherwise it passes the page index with 5
     * to setRange.
     */
    private void showPopupPage(int trigger) {
        LOG.info("showPopupPage");

        Integer pageIndexObj = pageIndexByTrigger.get(trigger);

        if (pageIndexObj != null) {
            display.setRange(pageIndexObj, 5);
        }
    }


    /**
     * Replaces searchToken only where it stands as a whole space-separated word: in the middle, at
     * the end, at the start or as the entire string. For example, with KPH to MPH, "AVG KPH"
     * becomes "AVG MPH" but "KPHX" is unchanged.
     */
    @NonNull
    private static String replaceUnitToken(@NonNull String unitStr, @NonNull String searchToken, @NonNull String replaceToken) {
        // Both arguments go to replaceAll as regex text, so tokens with regex or replacement
        // metacharacters would need quoting; the tokens used here are only letters and '/'.
        unitStr = unitStr.replaceAll(" " + searchToken + " ", " " + replaceToken + " ");
        unitStr = unitStr.replaceAll(" " + searchToken + "$", " " + replaceToken);
        unitStr = unitStr.replaceAll("^" + searchToken + " ", replaceToken + " ");
        unitStr = unitStr.replaceAll("^" + searchToken + "$", replaceToken);
        return unitStr;
    }


    // BaseProcessor

    @Override
    public void onUpdate(long counter) {
        // The order within a tick matters: configuration check, then value refresh, then the
        // backlight deadline on odd ticks, then the heart-rate edge check.
        super.onUpdate(counter);

        // Parity of the host counter splits the work. For example, counter 4 does the
        // configuration check and a full refresh, and counter 5 refreshes only REFRESH_KEYS and
        // checks the backlight deadline.
        final boolean evenTick = (counter % 2) == 0;

        if (stdSensor == null) {
            LOG.error("onPoll mStdSensor is null");
        } else if (!checkForConfirmedConnection()) {
            LOG.error("onPoll connection not confirmed");
        } else {
            if (evenTick) {
                // The configuration choice depends on whether any sensor profile currently lists
                // this sensor, so adding or removing the sensor from profiles switches between the
                // current and empty configurations on the next even tick.
                checkForConfigUpdate(!StdSensorProfileManager.getInstance().getProfileIdsFor(stdSensor).isEmpty());

                refreshPages(null);
            } else {

                refreshPages(REFRESH_KEYS);
                checkBacklightOff();
            }
            // Runs on every confirmed tick, so the heart-rate page follows freshness within one
            // tick.
            checkHeartRateTrigger();
        }
    }

    /**
     * Every session event first refreshes all values, so a popup page never shows stale numbers.
     */
    @Override
    public void onDataReceived(@NonNull WorkoutId sessionId, @NonNull StdSessionManager.SessionEvent event) {
        refreshPages(null);

        switch (event) {
            case PAUSE_AUTO:
            case PAUSE_USER:
            case RESUME_AUTO:
            case RESUME_USER:
            case START:
            case STOP:
                // Start, stop, pause and resume share trigger 5 and lap uses trigger 4; other
                // events only refresh.
                showPopupPage(5);
                break;
            case LAP:
                showPopupPage(4);
                break;
        }
    }

    /**
     * This processor sources no data itself and answers every definition with a not-sourced
     * result.
     */
    @Override
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        return DataResults.createNotSourced(cruxDefn);
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }

    /**
     * Exposes the controller's last status and may return null.
     */
    @Nullable
    public TrainerController.Status getDisplayConfig() {
        return display.getError();
    }

    public int getBacklightLevel() {
        return display.getPriority();
    }

    @Override
    public void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState connectionState) {
        super.onConnectionStateChanged(connectionState);
        // A new connection marks the configuration for reload, so the next even tick sends it
        // again even when its name matches the one loaded before.
        if (connectionState == DeviceStatus.ConnectionState.CONNECTED) {
            configReloadNeeded = true;
        }
    }

}
