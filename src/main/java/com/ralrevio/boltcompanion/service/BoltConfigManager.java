/*
 * Exposes typed get and set accessors over the device settings kept by BoltCfgManager. Each
 * accessor casts the untyped value from getBoltCfgValue, or hands a value to setBoltValue, under
 * an app token and a profile id. Bit-flag settings are stored as byte arrays and are changed by
 * reading the array, setting one bit and writing the whole array back. The paired-ELEMNT field is
 * not read from storage: getCfgValue rebuilds it from the sensor-finder queries, and a receiver
 * attached in onStart3 and detached in onStop marks that field changed on pairing events.
 * getDefaultAppToken sends scoped settings to the primary Bolt's short name when a primary Bolt
 * exists.
 */
package com.ralrevio.boltcompanion.service;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.codecs.bolt.CruxBoltPairedElemntCfg;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceCfg;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.managers.StdApp;

import app.bolt.sync.BoltCfgManager;
import app.codec.ByteUtils;
import app.codec.ByteWriter;
import app.log.Log2;
import app.units.TimePeriod;
import app.util2.Pair;
import app.bolt.transfer.BoltDeviceApi;
import app.sensor.model.DeviceType;
import app.config2.ProfileSettingKey;
import app.sensor.std.BCSensorUtils;
import app.sensor.std.BoltSensor;
import app.sensor.std.SensorFinder;
import app.sensor.std.SensorFinderQuery;
import app.sensor.std.StdSensorProfileManager;

public class BoltConfigManager extends BoltCfgManager {

    /**
     * Log tag passed to every Log2 call in this class.
     */
    @NonNull
    private static final String TAG = "BCCfgManager";

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // SINGLETON
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressLint("StaticFieldLeak")
    private static BoltConfigManager instance;

    /**
     * Fetched from StdApp on first use and cached afterwards; synchronized, so two first callers
     * cannot both fetch and overwrite the cached instance.
     */
    @NonNull
    public static synchronized BoltConfigManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(BoltConfigManager.class);
        }
        return instance;
    }

    /**
     * Returns the same cached instance as getInstance; it only delegates.
     */
    @NonNull
    public static BoltConfigManager getInstance6() {
        return getInstance();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // CALLED BY MANAGER
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public BoltConfigManager(@NonNull Context context) {
        super(context);
    }

    /**
     * The receiver is attached after the base start, and from then on pairing events mark
     * PAIRED_ELEMNT_CFG changed.
     */
    @Override
    protected void onStart3() {
        super.onStart3();
        sensorFinderListener.attach(getAppContext());
    }

    /**
     * Detach pairs with the attach in onStart3; leaving it attached would keep the
     * receiver registered on the context.
     */
    @Override
    protected void onStop() {
        super.onStop();
        sensorFinderListener.detach();
    }

    /**
     * After the base class syncs locale and time format for the token, both time profile fields
     * are marked changed through notifyCompCfgChanged.
     */
    @Override
    protected void syncLocaleAndTimeFmt(@NonNull String token) {
        super.syncLocaleAndTimeFmt(token);

        notifyCompCfgChanged(BoltDeviceApi.ProfileField.BOLT_TIME);
        notifyCompCfgChanged(BoltDeviceApi.ProfileField.BOLT_TIME_INFO);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // OVERRIDES
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    public synchronized Object getCfgValue(@NonNull BoltDeviceApi.ProfileField field) {
        // Only PAIRED_ELEMNT_CFG is handled here, and it is encoded from the current sensor-finder
        // queries on each call rather than read from storage. Every other field falls through to
        // the base class.
        switch (field) {
            case PAIRED_ELEMNT_CFG:
                byte[] encoded = getCruxBoltPairedElemntCfg().encode();
                // A failed encode becomes an empty array, so this field never returns null to
                // callers.
                return encoded == null ? new byte[]{} : encoded;
        }

        return super.getCfgValue(field);
    }

    /**
     * The base clone returns the id of the new profile. Each DeviceSetting whose profile scope is
     * 2 is then read from the source profileId and written to that new id, with skipAppToken used
     * for both the read and the write. The method returns the new id, not the source one.
     */
    @Override
    public int cloneAppProfile(@Nullable String skipAppToken, int profileId) {
        int versionId = super.cloneAppProfile(skipAppToken, profileId);

        for (BoltDeviceApi.DeviceSetting boltPref : BoltDeviceApi.DeviceSetting.VALUES) {
            // Copy the per-profile settings over to the new profile
            if (BoltCfgManager.getProfileScope(boltPref) == 2) {
                setBoltValue(skipAppToken, versionId, boltPref, getBoltCfgValue(skipAppToken, profileId, boltPref), null);
            }
        }
        return versionId;
    }

    /**
     * Returns the app token a setting is read or written under, or null to fall back to the local
     * app config. The three keys listed first always stay local, and the rest are routed by their
     * data type.
     */
    @Nullable
    @Override
    protected String getDefaultAppToken(@NonNull ProfileSettingKey key) {
        switch (key) {
            case APP_PROFILE:
            case RELEASE_CHANNEL:
            case LOG_LEVEL:
                // Local only
                break;

            default:
                // Data type 0 stays local and 1 and 2 follow the primary Bolt. Any other value is
                // reported as an assertion and then treated as local, because the method returns
                // null.
                int scope = key.getDataType();

                switch (scope) {
                    case 0:
                        // Local only
                        break;

                    case 1:
                    case 2:
                        // With no primary Bolt the key falls back to local. The same setting can
                        // therefore resolve to different stores depending on whether a Bolt is
                        // known when it is accessed.
                        BoltSensor boltSensor = PrimaryBoltManager.getInstance().getPrimaryBolt(false);
                        if (boltSensor != null) {
                            @NonNull String appToken = boltSensor.getShortName();
                            Log2.verboseDetails(TAG, "getAppTokenOverride using", appToken, "for", key);
                            return appToken;

                        } else {
                            Log2.verboseValue(TAG, "getAppTokenOverride no bolt, using local app cfg for", key);
                        }
                        break;

                    default:
                        Log2.reportAssertion(scope);
                }
                break;
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE / PROTECTED
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final StdSensorProfileManager.ProfileBroadcasts sensorFinderListener = new StdSensorProfileManager.ProfileBroadcasts() {

        // Pairing a device whose name maps to an ELEMNT DeviceType marks PAIRED_ELEMNT_CFG
        // changed, and names that map to no type or to another type are ignored. No stored copy
        // needs updating, since getCfgValue rebuilds the field from the queries.
        @Override
        protected void onFinderPaired(@NonNull String name, @Nullable String address) {
            Log2.info(TAG, "<< StdSensor onSensorFinderQueryPaired", name);

            DeviceType deviceType = DeviceType.fromDeviceName(name);

            if (deviceType != null && deviceType.isElemnt()) {
                notifyCompCfgChanged(BoltDeviceApi.ProfileField.PAIRED_ELEMNT_CFG);
            }
        }

        // Mirrors onFinderPaired, because removing a device changes the same encoded list of
        // paired devices.
        @Override
        protected void onFinderUnpaired(@NonNull String name, @Nullable String address) {
            Log2.info(TAG, "<< StdSensor onSensorFinderQueryUnpaired", name);

            DeviceType deviceType = DeviceType.fromDeviceName(name);

            if (deviceType != null && deviceType.isElemnt()) {
                notifyCompCfgChanged(BoltDeviceApi.ProfileField.PAIRED_ELEMNT_CFG);
            }
        }
    };

    /**
     * Walks every sensor-finder query and skips those whose key starts with "MINI-". For each
     * remaining query it maps the device name to a DeviceType and then to a CruxBoltType, and adds
     * that type together with the short address parsed from the hex id in the name. A query whose
     * name maps to no type is logged and left out, so an empty query list yields an empty config
     * that still encodes.
     */
    @NonNull
    private static CruxBoltPairedElemntCfg getCruxBoltPairedElemntCfg() {
        CruxBoltPairedElemntCfg cfg = new CruxBoltPairedElemntCfg();

        for (SensorFinderQuery query : SensorFinder.getInstance().getQueries()) {
            if (query.getKey().startsWith("MINI-")) continue;

            String deviceName = query.getQuery().getName();
            DeviceType productType = DeviceType.fromDeviceName(deviceName);
            if (productType != null) {
                Integer cruxBoltType = CruxBoltType.fromProductType(productType);
                if (cruxBoltType != null) {
                    long shortAddress = BCSensorUtils.parseHexId(deviceName);
                    cfg.addPariedElemnt(cruxBoltType, shortAddress);
                } else {
                    Log2.error(TAG, "getCruxBoltPairedElemntCfg cruxBoltType is null");
                }
            } else {
                Log2.error(TAG, "getCruxBoltPairedElemntCfg productType is null");
            }
        }

        return cfg;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Bolt COMPONENT
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public synchronized int getWifiNwCount(@NonNull String appToken) {
        // The device-wide accessors from here on pass the constant 65535 as the profile id; only
        // the methods that take a profileId address a given profile. Each cast assumes the stored
        // value has the matching boxed type.
        return (int) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.WIFI_NW_COUNT);
    }

    public synchronized int getBoltBatteryStatus(@NonNull String appToken) {
        return (int) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.BOLT_BATTERY_STATUS);
    }

    @Nullable
    public synchronized String getSerialNumber(@Nullable String appToken) {
        String serial = (String) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.SERIAL_NUMBER);
        // An empty stored serial is returned as null, so callers only need a null check.
        if (serial.isEmpty()) serial = null;
        return serial;
    }

    @NonNull
    public synchronized CruxBoltWatchfaceCfg getCruxWatchfaceCfg(@NonNull String appToken) {
        // Decodes the stored WATCHFACE_CFG bytes into a config constructed with false. On a failed
        // decode or any exception it returns a new config constructed with true instead, so
        // callers always get a non-null object. The uptime taken here only feeds the debug timing
        // log on success.
        long startTimeMs = TimePeriod.upTimeMs();

        byte[] buffer = (byte[]) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.WATCHFACE_CFG);

        try {
            CruxBoltWatchfaceCfg cruxBoltWatchfaceCfg = new CruxBoltWatchfaceCfg(false);
            if (cruxBoltWatchfaceCfg.decode(buffer)) {
                Log2.debug(TAG, "getCruxWatchfaceCfg took", TimePeriod.msSince(startTimeMs), "ms");
                return cruxBoltWatchfaceCfg;
            } else {
                Log2.error(TAG, "getCruxWatchfaceCfg decode failed");
                return new CruxBoltWatchfaceCfg(true);
            }
        } catch (Exception e) {
            Log2.errorValue(TAG, "getCruxWatchfaceCfg Exception", e);
            e.printStackTrace();
            return new CruxBoltWatchfaceCfg(true);
        }
    }

    @Nullable
    public synchronized Boolean setCruxWatchfaceCfg(@NonNull String token, @NonNull CruxBoltWatchfaceCfg cruxBoltWatchfaceCfg) {
        // Returns null when encoding fails, and in that case nothing is written. Otherwise it
        // returns whatever setBoltValue returns for the write.
        byte[] buffer = cruxBoltWatchfaceCfg.encode();
        if (buffer == null) {
            Log2.error(TAG, "setCruxWatchfaceCfg encode FAILED");
            return null;
        } else {
            return setBoltValue(token, 65535, BoltDeviceApi.DeviceSetting.WATCHFACE_CFG, buffer, null);
        }
    }

    public synchronized void setDisplayCfgHideTitles(@NonNull String appToken, boolean hideTitles) {
        setBoltValue(appToken, 65535, BoltDeviceApi.DeviceSetting.DISPLAY_CFG_HIDE_TITLES, hideTitles, null);
    }

    public synchronized boolean getDisplayCfgHideTitles(@NonNull String appToken) {
        return (Boolean) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.DISPLAY_CFG_HIDE_TITLES);
    }

    public synchronized void setFitMaskBit(@NonNull String appToken, int bitIndex, boolean enabled) {
        // Read-modify-write of one bit: the mask is fetched, the bit is set on the fetched array,
        // and the array is stored whole. The monitor is held across both steps, so two
        // synchronized bit setters cannot overwrite each other's change.
        byte[] mask = (byte[]) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting._247_MASK);
        ByteWriter.setBit(mask, bitIndex, enabled);
        setBoltValue(appToken, 65535, BoltDeviceApi.DeviceSetting._247_MASK, mask, null);
    }

    public synchronized void setSerialNumber(@Nullable String appToken, @NonNull String serial) {
        setBoltValue(appToken, 65535, BoltDeviceApi.DeviceSetting.SERIAL_NUMBER, serial, null);
    }

    public synchronized void setBoltAppVersion(@Nullable String appToken, @NonNull String appVersion) {
        setBoltValue(appToken, 65535, BoltDeviceApi.DeviceSetting.BOLTAPP_VERSION, appVersion, null);
    }

    public synchronized void setPhoneBattery(int phoneBattery) {
        // Written through setCompValue as a profile field rather than as a per-token device
        // setting, so no app token is involved.
        setCompValue(BoltDeviceApi.ProfileField.PHONE_BATTERY, phoneBattery, null);
    }

    public synchronized boolean isAutoUpdate(@NonNull String appToken) {
        return (boolean) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.AUTO_UPDATE);
    }

    public synchronized void setAutoUpdate(@NonNull String appToken, boolean enable) {
        setBoltValue(appToken, 65535, BoltDeviceApi.DeviceSetting.AUTO_UPDATE, enable, null);
    }

    public synchronized void setAlarmNotifType(@NonNull String appToken, int newValue) {
        setBoltValue(appToken, 65535, BoltDeviceApi.DeviceSetting.ALARM_NOTIF_TYPE, newValue, null);
    }

    public synchronized int getAlarmNotifType(@NonNull String appToken) {
        return (Integer) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.ALARM_NOTIF_TYPE);
    }

    public synchronized void setButtonSqueezeConfig(@NonNull String appToken, int newValue) {
        setBoltValue(appToken, 65535, BoltDeviceApi.DeviceSetting.BUTTON_SQUEEZE_CONFIG, newValue, null);
    }

    public synchronized int getButtonSqueezeConfig(@NonNull String appToken) {
        return (Integer) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.BUTTON_SQUEEZE_CONFIG);
    }

    /**
     * Same read-modify-write as setFitMaskBit, applied to VIBRATIONS_MASK.
     */
    public synchronized void setVibrationsMaskBit(@NonNull String appToken, int bitIndex, boolean enabled) {
        byte[] vibLengths = (byte[]) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.VIBRATIONS_MASK);
        ByteWriter.setBit(vibLengths, bitIndex, enabled);

        setBoltValue(appToken, 65535, BoltDeviceApi.DeviceSetting.VIBRATIONS_MASK, vibLengths, null);
    }

    public synchronized boolean isVibrationBitSet(@NonNull String appToken, int bitIndex) {
        // Reads the bit that setVibrationsMaskBit writes for the same index.
        byte[] vibLengths = (byte[]) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.VIBRATIONS_MASK);
        return ByteUtils.getBit(vibLengths, bitIndex);
    }

    /**
     * Same read-modify-write as setFitMaskBit, applied to SOUNDS_MASK.
     */
    public synchronized void setSoundsMaskBit(@NonNull String appToken, int bitIndex, boolean enabled) {
        byte[] soundsCombo = (byte[]) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.SOUNDS_MASK);
        ByteWriter.setBit(soundsCombo, bitIndex, enabled);

        setBoltValue(appToken, 65535, BoltDeviceApi.DeviceSetting.SOUNDS_MASK, soundsCombo, null);
    }

    public synchronized boolean isSoundsBitSet(@NonNull String appToken, int bitIndex) {
        byte[] soundsCombo = (byte[]) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.SOUNDS_MASK);
        return ByteUtils.getBit(soundsCombo, bitIndex);
    }

    public synchronized boolean is247Enabled(@NonNull String appToken, int bitIndex) {
        // Reads the _247_MASK bit that setFitMaskBit writes for the same index.
        byte[] mask = (byte[]) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting._247_MASK);
        return ByteUtils.getBit(mask, bitIndex);
    }

    public synchronized boolean isAlertPhone(@NonNull String appToken) {
        return (boolean) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.ALERT_PHONE);
    }

    public synchronized boolean isAlertMsg(@NonNull String appToken) {
        return (boolean) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.ALERT_MSG);
    }

    public synchronized boolean isAlertEmail(@NonNull String appToken) {
        return (boolean) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.ALERT_EMAIL);
    }

    public synchronized int getBodyPosition(@NonNull String appToken) {
        return (int) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.BODY_POSITION);
    }

    public synchronized void setBodyPosition(@NonNull String appToken, int format) {
        setBoltValue(appToken, 65535, BoltDeviceApi.DeviceSetting.BODY_POSITION, format, null);
    }

    /**
     * Stores the flag as int 1 or 0 rather than as a boolean, and isUserOutdoorMode reads it back
     * by comparing with 1.
     */
    public synchronized void setUserOutdoorMode(@NonNull String appToken, int profileId, boolean isOutdoor) {
        setBoltValue(appToken, profileId, BoltDeviceApi.DeviceSetting.USER_OUTDOOR_MODE, isOutdoor ? 1 : 0, null);
    }

    /**
     * Profile-scoped, unlike the device-wide setters above: the caller's profileId is used in
     * place of 65535.
     */
    public synchronized void setAutoSetEnabled(@NonNull String appToken, int profileId, boolean enable) {
        setBoltValue(appToken, profileId, BoltDeviceApi.DeviceSetting.AUTO_SET_ENABLED, enable, null);
    }

    public void setEnableOpticalHr(@NonNull String appToken, int profileId, boolean enable) {
        setBoltValue(appToken, profileId, BoltDeviceApi.DeviceSetting.ENABLE_OPTICAL_HR, enable, null);
    }

    public void setAutoReroute(@NonNull String appToken, int profileId, boolean enable) {
        setBoltValue(appToken, profileId, BoltDeviceApi.DeviceSetting.AUTO_REROUTE, enable, null);
    }

    public boolean isPlansLeds(@NonNull String appToken) {
        return (boolean) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.PLANS_LEDS);
    }

    public boolean isPlansBuzzer(@NonNull String appToken) {
        return (boolean) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.PLANS_BUZZER);
    }

    public synchronized boolean isPlansNotifOnOtherPages(@NonNull String appToken) {
        return (boolean) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.PLANS_NOTIF_ON_OTHER_PAGES);
    }

    public boolean isSegmentsDuringPlan(@NonNull String appToken) {
        return (boolean) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.SEGMENTS_DURING_PLAN);
    }

    public synchronized boolean isSegmentsEnabled(@NonNull String appToken) {
        return (boolean) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.SEGMENTS_ENABLED);
    }

    public synchronized boolean isSegmentsAutoPageChange(@NonNull String appToken) {
        return (boolean) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.SEGMENTS_AUTO_PAGE_CHANGE);
    }

    public synchronized boolean isSegmentsLeds(@NonNull String appToken) {
        return (boolean) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.SEGMENTS_LEDS);
    }

    public synchronized boolean isSegmentsNotifOnOtherPages(@NonNull String appToken) {
        return (boolean) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.SEGMENTS_NOTIF_ON_OTHER_PAGES);
    }

    /**
     * Live tracking needs GPS enabled for the profile and a workout type that is neither swim nor
     * multisport. For example, a profile with GPS on whose workout type is a swim type fails at
     * the second check, and with GPS off the workout type is never read.
     */
    public synchronized boolean isLiveTrackAllowed(@NonNull String appToken, int profileId) {
        if (!isGpsEnabled(appToken, profileId)) {
            Log2.verboseValues(TAG, "isLiveTrackAllowed profileId", profileId, "Gps not available");

            return false;
        }

        int workoutType = getWorkoutType(appToken, profileId);
        if (CruxWorkoutType.isSwim(workoutType) || CruxWorkoutType.isMultiSport(workoutType)) {
            Log2.verbose(TAG, "isLiveTrackAllowed swim or multisport workout, Livetrack not allowed");
            return false;
        }

        return true;
    }

    @NonNull
    public synchronized Pair<Integer, Integer> getScheduledDndTimes(@NonNull String appToken) {
        // Both values are read inside one synchronized call, so the pair cannot mix a start and an
        // end from different writes made through the synchronized setter.
        int startTime = (int) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.SCHEDULED_DND_START_TIME_MIN);
        int endTime = (int) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.SCHEDULED_DND_END_TIME_MIN);

        return new Pair<>(startTime, endTime);
    }

    /**
     * For example, setScheduledDndTime(token, 1320, true) writes only the start field.
     * getScheduledDndTimes then returns 1320 as the pair's first value and leaves the end value as
     * it was.
     */
    public synchronized void setScheduledDndTime(@NonNull String appToken, int timeInMin, boolean isStartTime) {
        if (isStartTime) {
            setBoltValue(appToken, 65535, BoltDeviceApi.DeviceSetting.SCHEDULED_DND_START_TIME_MIN, timeInMin, null);
        } else {
            setBoltValue(appToken, 65535, BoltDeviceApi.DeviceSetting.SCHEDULED_DND_END_TIME_MIN, timeInMin, null);
        }
    }

    /**
     * Same read-modify-write as setFitMaskBit, applied to DND_MASK.
     */
    public synchronized void setDndMaskBit(@NonNull String appToken, int bitIndex, boolean enabled) {
        byte[] mask = (byte[]) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.DND_MASK);
        ByteWriter.setBit(mask, bitIndex, enabled);
        setBoltValue(appToken, 65535, BoltDeviceApi.DeviceSetting.DND_MASK, mask, null);
    }

    public synchronized boolean isDndBitSet(@NonNull String appToken, int bitIndex) {
        byte[] mask = (byte[]) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.DND_MASK);
        return ByteUtils.getBit(mask, bitIndex);
    }

    @NonNull
    public synchronized TimePeriod getDndInterval(@NonNull String appToken) {
        return (TimePeriod) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.DND_INTERVAL);
    }

    public synchronized boolean isFollowWithHeading(@NonNull String appToken) {
        return (boolean) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.FOLLOW_WITH_HEADING);
    }

    public synchronized boolean isUserOutdoorMode(@NonNull String appToken, int profileId) {
        // Any stored value other than 1, including 0, reads as false.
        return (int) getBoltCfgValue(appToken, profileId, BoltDeviceApi.DeviceSetting.USER_OUTDOOR_MODE) == 1;
    }

    public synchronized int getThemeColor(@NonNull String appToken) {
        return (int) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.THEME_COLOR);
    }

    public synchronized void setThemeColor(@NonNull String appToken, int val) {
        setBoltValue(appToken, 65535, BoltDeviceApi.DeviceSetting.THEME_COLOR, val, null);
    }

    public synchronized int getBacklight(@NonNull String appToken) {
        return (int) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.BACKLIGHT);
    }

    public synchronized int getBacklightDurationSec(@NonNull String appToken) {
        return (int) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.BACKLIGHT_DURATION_SEC);
    }

    public synchronized int getAutoShutdownDuration(@NonNull String appToken) {
        return (int) getBoltCfgValue(appToken, 65535, BoltDeviceApi.DeviceSetting.AUTO_SHUTDOWN_DURATION);
    }

    public synchronized int getLedMode(@NonNull String appToken, int profileId) {
        // Read per profile, like the outdoor-mode setting, instead of through the fixed 65535 id.
        return (int) getBoltCfgValue(appToken, profileId, BoltDeviceApi.DeviceSetting.LED_MODE);
    }
}
