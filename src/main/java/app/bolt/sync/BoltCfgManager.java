/*
 * Stores and serves three families of settings: device settings keyed by device id and app profile
 * in one SharedPrefs file, companion values (ProfileField) kept in a second SharedPrefs file or
 * forwarded to the superclass's user settings, and per-sensor values forwarded to the superclass.
 * getBoltCfgValue and getCfgValue store a default the first time a key is missing, then switch on
 * the setting to read the stored type or the superclass value. setBoltValue and setCompValue store
 * by type and broadcast through CfgChangeReceiver only when the stored value changed.
 * notifyCfgChanged and notifySensorCfgChanged turn superclass change events into the same
 * broadcasts, and a debug receiver, attached from onStart3 to onStop, lets intents set values or
 * dump them all to CSV.
 */
package app.bolt.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.share.device.BoltCfgHelper;
import app.config2.ProfileSettingKey;
import app.config2.SettingKey;
import app.config2.StdCfgManager;
import app.config2.StdDeviceIdManager;
import app.geo.LocationSample;
import app.log.CsvWriter;
import app.log.Log2;
import app.log.LogFormat;
import app.bolt.transfer.BoltDeviceApi.BikeSetting;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.bolt.transfer.BoltDeviceApi.ProfileField;
import app.protocol.config.BoltTimeInfoImpl;
import app.receiver.SimpleReceiver;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.units.WeatherConditions;
import app.util.AppEnv;
import app.util.SharedPrefs;

import broadcast.BroadcastSender;

import com.ralrevio.crux.codecs.bolt.CruxBoltPairedElemntCfg;
import com.ralrevio.crux.data_types.CruxElvaRexCfg;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.location.CruxLocation;
import com.ralrevio.crux.track.CruxCfgDefaults;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSiteMapper;
import com.ralrevio.support.share.SpecializedClient;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Manages the storage of all Bolt config
 * <p>
 * Note: use 65535 as the profileId when you want to apply the value to every element profile
 */
public class BoltCfgManager extends StdCfgManager {

    /**
     * TAG also names both SharedPrefs files, the CSV dump file and every broadcast action built
     * below. Renaming it moves all of them, so values already stored under the old file names
     * would no longer be found.
     */
    @NonNull
    private static final String TAG = "BCfgManager";

    static final int MAX_RETRY = 15;
    /**
     * Profile id handed to PageDefnBuilder when building DEFAULT_PAGE_DEFN; it is not the 65535
     * all-profile id used in storage keys.
     */
    static final int DEFAULT_PROFILE_ID = 0;

    /**
     * Holds the manager returned by getInstance2. The lint suppression covers the application
     * Context that the manager keeps for its whole life.
     */
    @SuppressLint("StaticFieldLeak")
    private static BoltCfgManager instance;

    /**
     * Built once when the class loads. applyBoltDefault stores this same array whenever a
     * PAGE_DEFN key is missing, so every profile starts from identical bytes.
     */
    @NonNull
    static final byte[] DEFAULT_PAGE_DEFN = new PageDefnBuilder(40,
            DEFAULT_PROFILE_ID).build();

    /**
     * This mask and the three below are the stored defaults for DND_MASK, SOUNDS_MASK, _247_MASK
     * and VIBRATIONS_MASK. applyBoltDefault writes them only when the key is absent, so any value
     * the device reports later replaces them for good.
     */
    @NonNull
    static final byte[] DEFAULT_DND_MASK = {0x04};

    @NonNull
    static final byte[] DEFAULT_SOUNDS_MASK = {(byte) 0xff};

    @NonNull
    static final byte[] DEFAULT_247_MASK = {(byte) 0xff};

    @NonNull
    static final byte[] DEFAULT_VIBRATIONS_MASK = {(byte) 0xff};

    /**
     * Zero-length array shared by getBoltCfgValue's byte-array cases and by setUserLocation(null).
     * It holds no elements, so handing out one instance leaves callers nothing to change.
     */
    @NonNull
    private static final byte[] EMPTY_BYTES2 = new byte[0];

    /**
     * Default for BACKLIGHT, read only when a BACKLIGHT key is first defaulted. Changing it
     * through setDefaultBacklight leaves keys that already hold a value untouched.
     */
    private static int defaultBacklight = 1;

    /**
     * Local store for ProfileField values that are not forwarded to the superclass (phone battery,
     * location, paired config, week summary), plus the "-updateTime" entry that setCompValue
     * writes for every field.
     */
    @NonNull
    private final SharedPrefs compStore;

    /**
     * Local store for DeviceSetting values. Each key embeds the setting code, the device id and,
     * for per-profile values, the app profile id (see CfgKey.buildKey).
     */
    @NonNull
    private final SharedPrefs boltStore;

    //
    // CONSTRUCTION
    //

    protected BoltCfgManager(@NonNull Context appContext) {
        // The superclass is set up first, so getAppContext and the superclass stores exist before
        // the two local stores are opened.
        super(appContext);
        // Opens the file "BCfgManager-Comp" here and "BCfgManager-Bolt" on the next line; the
        // names follow TAG.
        compStore = new SharedPrefs(appContext, TAG + "-Comp");
        boltStore = new SharedPrefs(appContext, TAG + "-Bolt");
    }

    /**
     * @return the single instance of the manager
     */
    @NonNull
    public synchronized static BoltCfgManager getInstance2() {
        // Created on first use through StdApp's manager registry rather than by calling the
        // protected constructor. The static synchronized method keeps two threads from each
        // resolving an instance.
        if (instance == null) {
            instance = StdApp.getManager(BoltCfgManager.class);
        }
        return instance;
    }

    /**
     * Which profiles is this cfg value global for, or does it apply to the current app profile only
     *
     * @return 1 if the value applies to all profiles, 2 if it is stored per app profile
     */
    public static int getProfileScope(@NonNull DeviceSetting boltCfg) {
        // Scope 1 marks a value stored once under the all-profile id 65535; scope 2 marks a value
        // stored per app profile. setBoltValue logs a warning when the profile id passed in does
        // not match this scope, and resetProfileCfg removes only scope-2 values. A new
        // DeviceSetting must be listed here, or it hits the default branch.
        switch (boltCfg) {

            case BOLTAPP_VERSION:
            case SERIAL_NUMBER:

            case FOLLOW_WITH_HEADING:
            case MELNOMEX_MODE_OVERRIDE_ALLOWED:

            case TOP_LED_NOTIF:
            case TOP_LED_WORKOUT:
            case TOP_LED_NAV:

            case BUZZ_NOTIF:
            case BUZZ_WORKOUT:
            case BUZZ_NAV:
            case BUZZ_MARIO:

            case ALERT_PHONE:
            case ALERT_MSG:
            case ALERT_EMAIL:

            case SEGMENTS_ENABLED:
            case SEGMENTS_AUTO_PAGE_CHANGE:
            case SEGMENTS_NOTIF_ON_OTHER_PAGES:
            case SEGMENTS_LEDS:

            case SEGMENTS_MUTED:
            case MUTE:
            case AUTO_UPDATE:

            case PLANS_NOTIF_ON_OTHER_PAGES:
            case PLANS_BUZZER:
            case PLANS_LEDS:

            case SEGMENTS_DURING_PLAN:

            case AUTO_REROUTE:

            case GPS_POS_ASSIST_VALID:
            case GPS_POS_ASSIST_DATA_REQ:

            case BOLTAPP_WSM_MULTISPORT_ENABLED:

                // One setting to hide/show the header/footer titles in display cfg
            case DISPLAY_CFG_HIDE_TITLES:

                // Board state
            case UPGRADE_DOWNLOAD_PERCENT:
            case BOLT_BATTERY:
            case BOLT_BATTERY_STATUS:

                // Settings
            case BACKLIGHT_DURATION_SEC:
            case ZOOM_MIN_LEVEL:
            case WIFI_NW_COUNT:
            case USER_OUTDOOR_MODE:
            case AUTO_SHUTDOWN_DURATION:
            case LED_MODE:
            case LED_MODE_OVERRIDE:
            case THEME_COLOR:

                // Upgradable fields
            case UPGRADE_STATE:
            case UPGRADE_STATE_ROM:

                // Settings
            case BACKLIGHT:
            case RUNNING_MODE:
            case POOL_LENGTH_CM:
            case RACE_LENGTH:
            case TRACK_LENGTH:
            case BODY_POSITION:
            case ALARM_NOTIF_TYPE:

                // do not disturb
            case SCHEDULED_DND_START_TIME_MIN:
            case SCHEDULED_DND_END_TIME_MIN:

            case WORKOUT_PAGE_COLOR_MODE:

                // do not disturb and button squeeze
            case BUTTON_SQUEEZE_CONFIG:
            case DND_INTERVAL:
            case DND_END_TIME:

                // 247 settings
            case LAST_INTERACTION_TIME_SEC:
            case FIRST_RUN_STATE:

                // page definition
            case WATCHFACE_CFG:
            case PAGE_DEFN:

            case SOUNDS_MASK:
            case VIBRATIONS_MASK:
            case DND_MASK:
            case _247_MASK:

            case SPECIALIZED_AUTH_KEY:
            case SPECIALIZED_STAGING_URL:

            case AUTO_UPLOAD_ENABLED:
            case INCLUDE_ZERO_IN_AVG_CADENCE:
            case INCLUDE_ZERO_IN_AVG_POWER:
            case PLAN_AUTO_LAP_ON_INTERVAL:
            case PROFILE_IDS:
            case PROFILE_ID:
            case PROFILE_ID_NEXT:
            case RADAR_CFG:
            case PMS_SESSION_INDEX:
            case APP_PROFILE:
            case LOG_LEVEL:
            case RELEASE_CHANNEL:
            case ENABLED_CLM_TYPES:
                // All cases above share this scope; for example SERIAL_NUMBER yields 1, so its key
                // is built without a cfgProfileId field.
                return 1;

            // GPS_OVERRIDE and AUTO_SET_ENABLED fall through to the per-profile group below and
            // return 2 like PMS_CFG.
            case GPS_OVERRIDE:
            case AUTO_SET_ENABLED:

                // PER PROFILE SETTINGS
            case PMS_CFG:
            case AUTO_PAUSE_SPEED:
            case AUTO_LAP_TIME:
            case AUTO_LAP_DIST:
            case AUTO_LAP_MODE:
            case ENABLE_OPTICAL_HR:

            case WORKOUT_TYPE:
            case PROFILE_NAME:

                // The set of enabled pages are switchable per profile
            case DISPLAY_CFG:
                // DISPLAY_CFG returns 2, so each app profile keeps its own page layout and
                // resetProfileCfg clears it.
                return 2;

            default:
                // An unlisted setting is reported, then treated as scope 1 so callers still get a
                // usable answer.
                Log2.reportAssertion(boltCfg);
                return 1;
        }
    }

    //
    // COMP FIELDS
    //

    /**
     * Maps a comp cfg to the user cfg type it is stored as
     *
     * @return the user cfg type, or null if the value is not stored as a user cfg
     */
    @Nullable
    private static ProfileSettingKey toDisplayType(@NonNull ProfileField compCfg) {
        // Returns the superclass user key that holds a companion field. getCfgUpdateTime uses it
        // to decide whether the update time comes from the superclass or from compStore; null
        // means the field lives in compStore or is computed on every read.
        switch (compCfg) {
            case AUTO_UPLOAD_MASK:
                return ProfileSettingKey.AUTO_UPLOAD_MASK;
            case BOLT_TIME_ZONE:
                return ProfileSettingKey.TIME_ZONE;
            case DOB:
                return ProfileSettingKey.DOB;
            case HEIGHT_CM:
                return ProfileSettingKey.HEIGHT_CM;
            case HR_BURN_RATE:
                return ProfileSettingKey.HR_BURN_RATE;
            case HR_BURST_RATE:
                return ProfileSettingKey.HR_BURST_RATE;
            case HR_MAX:
                return ProfileSettingKey.HR_MAX;
            case HR_RESTING:
                return ProfileSettingKey.HR_RESTING;
            case HR_ZONE_1_CEIL:
                return ProfileSettingKey.HR_ZONE_1_CEIL;
            case HR_ZONE_2_CEIL:
                return ProfileSettingKey.HR_ZONE_2_CEIL;
            case HR_ZONE_3_CEIL:
                return ProfileSettingKey.HR_ZONE_3_CEIL;
            case HR_ZONE_4_CEIL:
                return ProfileSettingKey.HR_ZONE_4_CEIL;
            case POWER_FTP:
                return ProfileSettingKey.POWER_FTP;
            case PWR_ZONE_1_CEIL:
                return ProfileSettingKey.PWR_ZONE_1_CEIL;
            case PWR_ZONE_2_CEIL:
                return ProfileSettingKey.PWR_ZONE_2_CEIL;
            case PWR_ZONE_3_CEIL:
                return ProfileSettingKey.PWR_ZONE_3_CEIL;
            case PWR_ZONE_4_CEIL:
                return ProfileSettingKey.PWR_ZONE_4_CEIL;
            case PWR_ZONE_5_CEIL:
                return ProfileSettingKey.PWR_ZONE_5_CEIL;
            case PWR_ZONE_6_CEIL:
                return ProfileSettingKey.PWR_ZONE_6_CEIL;
            case PWR_ZONE_7_CEIL:
                return ProfileSettingKey.PWR_ZONE_7_CEIL;
            case PWR_ZONE_COUNT:
                return ProfileSettingKey.PWR_ZONE_COUNT;
            case FIRST_DAY_OF_WEEK:
                return ProfileSettingKey.FIRST_DAY_OF_WEEK;
            case WEIGHT_HG:
                return ProfileSettingKey.WEIGHT_HG;
            // MALE has no key of its own: it maps to GENDER, matching getCfgValue, which derives
            // MALE from the gender value.
            case MALE:
            case GENDER:
                return ProfileSettingKey.GENDER;
            case TODAYS_PLAN_WORLD_TOUR:
                return ProfileSettingKey.TODAYS_PLAN_WORLD_TOUR;
            case AUTO_RIVAL_DATA_BROADCAST:
                return ProfileSettingKey.AUTO_RIVAL_DATA_BROADCAST;
            case METRIC_SPEED_DISTANCE:
                return ProfileSettingKey.METRIC_SPEED_DISTANCE;
            case METRIC_ELEVATION:
                return ProfileSettingKey.METRIC_ELEVATION;
            case METRIC_TEMPERATURE:
                return ProfileSettingKey.METRIC_TEMPERATURE;
            case METRIC_WEIGHT:
                return ProfileSettingKey.METRIC_WEIGHT;
            case LIFESTYLE:
                return ProfileSettingKey.LIFESTYLE;
            case TIME_FMT:
                return ProfileSettingKey.TIME_FMT;
            case SPD_ZONE_1_CEIL:
                return ProfileSettingKey.SPD_ZONE_1_CEIL;
            case SPD_ZONE_2_CEIL:
                return ProfileSettingKey.SPD_ZONE_2_CEIL;
            case SPD_ZONE_3_CEIL:
                return ProfileSettingKey.SPD_ZONE_3_CEIL;
            case SPD_ZONE_4_CEIL:
                return ProfileSettingKey.SPD_ZONE_4_CEIL;
            case LOCALE:
                return ProfileSettingKey.LOCALE;
            case TARGET_DAILY_CALORIES:
                return ProfileSettingKey.TARGET_DAILY_CALORIES;
            case TARGET_WEEKLY_CALORIES:
                return ProfileSettingKey.TARGET_WEEKLY_CALORIES;
            case TARGET_WEEKLY_ACTIVE_TIME:
                return ProfileSettingKey.TARGET_WEEKLY_ACTIVE_TIME;
            case TARGET_WEEKLY_BIKE_DISTANCE:
                return ProfileSettingKey.TARGET_WEEKLY_BIKE_DISTANCE;
            case TARGET_DAILY_STEPS:
                return ProfileSettingKey.TARGET_DAILY_STEPS;
            case TARGET_WEEKLY_SWIM_DISTANCE:
                return ProfileSettingKey.TARGET_WEEKLY_SWIM_DISTANCE;
            case TARGET_WEEKLY_RUN_DISTANCE:
                return ProfileSettingKey.TARGET_WEEKLY_RUN_DISTANCE;
            // These fields are computed on read (time, time info) or kept in compStore (battery,
            // location, byte arrays), so no user key exists for them.
            case BOLT_TIME:
            case BOLT_TIME_INFO:
            case PHONE_BATTERY:
            case LOCATION_LAT:
            case LOCATION_LON:
            case PAIRED_ELEMNT_CFG:
            case _247_WEEK_SUMMARY:
            case LOCATION:
                return null;
            default:
                // An unlisted field is reported and treated like a locally stored one, so its
                // update time is read from compStore.
                Log2.reportAssertion(compCfg);
                return null;
        }
    }

    /**
     * Apply the in app default for a comp cfg
     */
    private void applyCompDefault(@NonNull ProfileField compCfg) {
        // Only called when the field's key is absent, or from resetCompCfg. Fields without a case
        // here write nothing, so they keep returning getCfgValue's built-in fallback.
        final String key = compKey(compCfg);

        SharedPrefs store = compStore;

        switch (compCfg) {
            // Reported phone battery items
            case PHONE_BATTERY:
                // A phone battery of 50 is reported until setCompValue stores a real reading.
                store.putInt2(key, 50);
                break;

            // Reported location items
            case LOCATION_LAT:
            case LOCATION_LON:
                // Float.MAX_VALUE stands for "no location"; setUserLocation(null) writes the same
                // value, so readers can treat both cases alike.
                store.putFloat2(key, Float.MAX_VALUE);
                break;
                
            // Forwarded and computed fields need no local default; their value comes from the
            // superclass or from the clock.
            default:
                break;
        }
    }

    /**
     * Writes the first stored value for a device setting whose key is missing; getBoltCfgValue
     * calls it before reading. It writes straight to boltStore and sends no change broadcast.
     * boltId and appProfileId are used only to pick the optical HR default.
     */
    private void applyBoltDefault(@Nullable String boltId, @Nullable Integer appProfileId, @NonNull DeviceSetting boltCfg,
                                  @NonNull String key) {

        SharedPrefs store = boltStore;

        switch (boltCfg) {

            case BOLTAPP_VERSION:
            case SERIAL_NUMBER:
                // An empty version string is what getBoltAppVersion2 turns into null, so callers
                // see "version not yet known" until the device reports one.
                store.putString2(key, "");
                break;

            case FOLLOW_WITH_HEADING:
            case MELNOMEX_MODE_OVERRIDE_ALLOWED:

            case TOP_LED_NOTIF:
            case TOP_LED_WORKOUT:
            case TOP_LED_NAV:

            case BUZZ_NOTIF:
            case BUZZ_WORKOUT:
            case BUZZ_NAV:

            case SEGMENTS_ENABLED:
            case SEGMENTS_AUTO_PAGE_CHANGE:
            case SEGMENTS_NOTIF_ON_OTHER_PAGES:
            case SEGMENTS_LEDS:

            case PLANS_NOTIF_ON_OTHER_PAGES:
            case PLANS_BUZZER:
            case PLANS_LEDS:

            case AUTO_REROUTE:

            case AUTO_SET_ENABLED:

            case GPS_POS_ASSIST_VALID:
            case GPS_POS_ASSIST_DATA_REQ:
                // Every setting in this group reads as true until it is set otherwise.
                store.putBoolean2(key, true);
                break;

            case BUZZ_MARIO:

            case ALERT_PHONE:
            case ALERT_MSG:
            case ALERT_EMAIL:

            case SEGMENTS_MUTED:
            case MUTE:
            case AUTO_UPDATE:

            case SEGMENTS_DURING_PLAN:

            case BOLTAPP_WSM_MULTISPORT_ENABLED:

            case DISPLAY_CFG_HIDE_TITLES:
                // Every setting in this group reads as false until it is set otherwise.
                store.putBoolean2(key, false);
                break;

            // PER PROFILE DEFAULTS

            case ENABLE_OPTICAL_HR:
                // Unlike the other defaults, this one depends on the profile's workout type, so
                // two profiles with different workout types can start with different optical HR
                // settings.
                boolean value = CruxCfgDefaults.getOpticalHrEnabled(getWorkoutType(boltId, appProfileId));
                store.putBoolean2(key, value);
                break;

            // Board state
            case UPGRADE_DOWNLOAD_PERCENT:
                // 255 is stored as the initial download percent, distinct from any real 0–100
                // progress value.
                store.putInt2(key, 255);
                break;
            case BOLT_BATTERY:
                store.putInt2(key, 50);
                break;
            case BOLT_BATTERY_STATUS:
                store.putInt2(key, 0);
                break;
            case BACKLIGHT_DURATION_SEC:
                store.putInt2(key, 5);
                break;
            case ZOOM_MIN_LEVEL:
            case USER_OUTDOOR_MODE:
                store.putInt2(key, 1);
                break;
            case WIFI_NW_COUNT:
                store.putInt2(key, 0);
                break;
            case AUTO_SHUTDOWN_DURATION:
                // Debuggable builds get 60 and release builds get 15 as the initial shutdown
                // duration.
                store.putInt2(key, AppEnv.isDebuggable(getAppContext()) ? 60 : 15);
                break;
            case LED_MODE:
                store.putInt2(key, 0);
                break;
            case LED_MODE_OVERRIDE:
                store.putInt2(key, 0);
                break;
            case THEME_COLOR:
                store.putInt2(key, 0);
                break;

            // Upgrade state
            case UPGRADE_STATE:
            case UPGRADE_STATE_ROM:
                store.putInt2(key, 0);
                break;
            case BACKLIGHT:
                // Uses whatever setDefaultBacklight last stored (1 if it was never called) at the
                // moment this key is first defaulted.
                store.putInt2(key, defaultBacklight);
                break;

            // Settings
            case RUNNING_MODE:
                store.putInt2(key, 0);
                break;

            case POOL_LENGTH_CM:
                store.putInt2(key, 2500);
                break;
            case RACE_LENGTH:
            case TRACK_LENGTH:
            case BODY_POSITION:
                store.putInt2(key, 0);
                break;

            case ALARM_NOTIF_TYPE:
                store.putInt2(key, 3);
                break;

            case SCHEDULED_DND_START_TIME_MIN:
                store.putInt2(key, 1320);
                break;

            case SCHEDULED_DND_END_TIME_MIN:
                store.putInt2(key, 420);
                break;

            case WORKOUT_PAGE_COLOR_MODE:
                store.putInt2(key, 2);
                break;

            case BUTTON_SQUEEZE_CONFIG:
                store.putInt2(key, 0);
                break;

            // do not disturb
            case DND_INTERVAL:
            case DND_END_TIME:

            case LAST_INTERACTION_TIME_SEC:
                // Both cases above share this zero: DND_INTERVAL then reads as a zero-length
                // period and DND_END_TIME and LAST_INTERACTION_TIME_SEC as epoch millisecond 0.
                store.putLong2(key, 0L);
                break;
            case FIRST_RUN_STATE:
                store.putInt2(key, 0);
                break;

            case PAGE_DEFN:
                // The shared array built at class load; SharedPrefs.putByteArray decides how it is
                // stored.
                store.putByteArray(key, DEFAULT_PAGE_DEFN);
                break;

            case SOUNDS_MASK:
                store.putByteArray(key, DEFAULT_SOUNDS_MASK);
                break;
            case VIBRATIONS_MASK:
                store.putByteArray(key, DEFAULT_VIBRATIONS_MASK);
                break;
            case DND_MASK:
                store.putByteArray(key, DEFAULT_DND_MASK);
                break;
            case _247_MASK:
                store.putByteArray(key, DEFAULT_247_MASK);
                break;
            // Settings with no case here (forwarded per-profile values, DISPLAY_CFG,
            // WATCHFACE_CFG, the share-site values) get no stored key, so every later read repeats
            // the missing-key check and falls back to the type default in getBoltCfgValue.
            default:
                // No default
        }
    }

    /**
     * Changes only the value applyBoltDefault will use for BACKLIGHT keys that are still unset;
     * stored backlight values and already defaulted keys keep their value.
     */
    public static void setDefaultBacklight(int nBacklightCfg) {
        Log2.debug(TAG, "setDefaultBBacklightCfg", nBacklightCfg);
        defaultBacklight = nBacklightCfg;
    }

    //
    // STORAGE KEYS
    //

    @NonNull
    private static String compKey(@NonNull ProfileField compCfg) {
        // Storage key for a companion field, e.g. a field whose code is 12 is stored under
        // "BCompCfg-12".
        return "BCompCfg-" + compCfg.getCode();
    }

    @NonNull
    private static String compUpdateTimeKey(@NonNull ProfileField compCfg) {
        // Same field, suffixed "-updateTime", e.g. "BCompCfg-12-updateTime"; it is written by
        // setCompValue and read by getCfgUpdateTime.
        return compKey(compCfg) + "-updateTime";
    }

    //
    // BOLT CFG
    //

    public synchronized boolean hasBoltValue(@NonNull String boltId, @NonNull DeviceSetting boltCfg) {
        // Checks only the all-profile key and applies no default. It returns true after an
        // explicit write, and also after any getBoltCfgValue read with profile 65535, because that
        // read stores a default.
        String key = CfgKey.buildKey(boltId, 65535, boltCfg);
        return boltStore.contains(key);
    }

    @Nullable
    public synchronized String getBoltAppVersion2(@Nullable String boltId) {
        // return null if the version is empty, otherwise return the string
        final String version = (String) getBoltCfgValue(boltId, 65535, DeviceSetting.BOLTAPP_VERSION);
        // BOLTAPP_VERSION defaults to "", so before the device reports a version this returns null
        // rather than an empty string.
        return version.isEmpty() ? null : version;
    }

    /**
     * Returns defaultValue when no version is stored; otherwise BoltCfgHelper parses the string
     * and supplies defaultValue for strings it cannot parse.
     */
    public synchronized int getBoltAppVersionCode(@Nullable String boltId, int defaultValue) {
        @Nullable
        String boltAppVersion = getBoltAppVersion2(boltId);
        if (boltAppVersion == null) {
            Log2.error(TAG, "getBoltAppVersionCode getBoltAppVersion() returned null");
            return defaultValue;
        }
        // The full version string is passed on unsplit; the ROM variant below does its own
        // splitting.
        return BoltCfgHelper.parseBoltAppVersionCode(boltAppVersion, defaultValue);
    }

    public synchronized int getDefaultBoltAppVersionCodeRom(int defaultValue) {
        // A null device id makes CfgKey use "" as the id, so this reads the version stored for
        // that empty id.
        return getBoltAppVersionCodeRom(null, defaultValue);
    }

    public synchronized int getBoltAppVersionCodeRom(@Nullable String boltId, int defaultValue) {
        @Nullable
        final String boltAppVersion = getBoltAppVersion2(boltId);
        if (boltAppVersion == null) {
            Log2.error(TAG, "getBoltAppVersionCodeRom getBoltAppVersion() returned null");
            return defaultValue;
        }

        // Exactly two parts separated by "-" are required; for "12-34-56" there are three parts
        // and defaultValue is returned.
        String[] parts = boltAppVersion.split("-");
        if (parts.length != 2) {
            Log2.error(TAG, "getBoltAppVersionCodeRom unrecognized version", boltAppVersion);
            return defaultValue;
        }

        try {
            // "^W." removes a leading W plus the one character after it from the first part, then
            // the rest is parsed: "Wx42-7" gives 42. Without a leading W the part is parsed as is,
            // so "42-7" also gives 42. Non-numeric leftovers are caught and yield defaultValue.
            return Integer.parseInt(parts[0].replaceAll("^W.", ""));
        } catch (Exception e) {
            Log2.error(TAG, "getBoltAppVersionCodeRom unrecognized version", boltAppVersion);
            return defaultValue;
        }
    }

    public synchronized int getBoltBattery(@Nullable String boltId) {
        // Reads the all-profile key; 50 is returned until the device reports a battery level,
        // because that is the stored default.
        return (Integer) getBoltCfgValue(boltId, 65535, DeviceSetting.BOLT_BATTERY);
    }

    @NonNull
    public synchronized CruxBoltPairedElemntCfg getPairedElemntCfg() {
        // An unset paired config comes back from getCfgValue as an empty array, so the constructor
        // receives zero bytes rather than null.
        byte[] bytes = (byte[]) getCfgValue(ProfileField.PAIRED_ELEMNT_CFG);
        return new CruxBoltPairedElemntCfg(bytes);
    }

    /**
     * Combines the two values by a fixed lookup table; unknown values are reported and give 0
     */
    public synchronized int normalizeCfgValue(int cfgValue, int displayType) {
        // A fixed table with no stored state. 7, 9 and 10 on either side give 0, and values
        // outside 0–10 are reported and also give 0. Example: cfgValue 4 with displayType 1 gives
        // 1, while cfgValue 4 with displayType 5 gives 4.
        switch (cfgValue) {
            // For 0 and 2, displayType passes through unchanged (0→0 … 6→6, 8→8), except that 7, 9
            // and 10 give 0.
            case 0:
            case 2:
                switch (displayType) {
                    case 0:
                        return 0;
                    case 1:
                        return 1;
                    case 2:
                        return 2;
                    case 3:
                        return 3;
                    case 4:
                        return 4;
                    case 5:
                        return 5;
                    case 6:
                        return 6;
                    case 7:
                    case 9:
                    case 10:
                        return 0;
                    case 8:
                        return 8;
                    default:
                        Log2.reportAssertion(displayType);
                        return 0;
                }
            // For 1, displayType 3 or 6 wins; every other valid type (0, 1, 2, 4, 5, 8) gives 1.
            case 1:
                switch (displayType) {
                    case 0:
                        return 1;
                    case 1:
                        return 1;
                    case 2:
                        return 1;
                    case 3:
                        return 3;
                    case 4:
                        return 1;
                    case 5:
                    case 8:
                        return 1;
                    case 6:
                        return 6;
                    case 7:
                    case 9:
                    case 10:
                        return 0;
                    default:
                        Log2.reportAssertion(displayType);
                        return 0;
                }
            // For 3, only displayType 6 overrides it; the others give 3.
            case 3:
                switch (displayType) {
                    case 0:
                        return 3;
                    case 1:
                        return 3;
                    case 2:
                        return 3;
                    case 3:
                        return 3;
                    case 4:
                        return 3;
                    case 5:
                    case 8:
                        return 3;
                    case 6:
                        return 6;
                    case 7:
                    case 9:
                    case 10:
                        return 0;
                    default:
                        Log2.reportAssertion(displayType);
                        return 0;
                }
            // For 4, displayType 1, 3 or 6 wins; 0, 2, 4, 5 and 8 give 4.
            case 4:
                switch (displayType) {
                    case 0:
                        return 4;
                    case 1:
                        return 1;
                    case 2:
                        return 4;
                    case 3:
                        return 3;
                    case 4:
                        return 4;
                    case 5:
                    case 8:
                        return 4;
                    case 6:
                        return 6;
                    case 7:
                    case 9:
                    case 10:
                        return 0;
                    default:
                        Log2.reportAssertion(displayType);
                        return 0;
                }
            // For 5, every valid displayType except 7, 9 and 10 gives 5, including 6; in this
            // respect it differs from cfgValue 1, 3, 4 and 8.
            case 5:
                switch (displayType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                        return 5;
                    case 7:
                    case 9:
                    case 10:
                        return 0;
                    default:
                        Log2.reportAssertion(displayType);
                        return 0;
                }
            // For 6, every valid displayType except 7, 9 and 10 gives 6.
            case 6:
                switch (displayType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                        return 6;
                    case 7:
                    case 9:
                    case 10:
                        return 0;
                    default:
                        Log2.reportAssertion(displayType);
                        return 0;
                }
            // These cfgValues give 0 before displayType is looked at, so an out-of-range
            // displayType is not reported here.
            case 7:
            case 9:
            case 10:
                return 0;
            // For 8, displayType 6 wins; the others, including 8, give 8.
            case 8:
                switch (displayType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 8:
                        return 8;
                    case 6:
                        return 6;
                    case 7:
                    case 9:
                    case 10:
                        return 0;
                    default:
                        Log2.reportAssertion(displayType);
                        return 0;
                }
            // A cfgValue outside 0–10 is reported and mapped to 0.
            default:
                Log2.reportAssertion(cfgValue);
                return 0;
        }
    }

    public synchronized int getPhoneBattery() {
        // The stored default is 50, so this unboxes 50 until setCompValue records a real reading.
        return (int) getCfgValue(ProfileField.PHONE_BATTERY);
    }

    @Override
    @CallSuper
    protected void onStart3() {
        // The superclass start runs first; the debug receiver is attached afterwards with the
        // application context, and onStop detaches it.
        super.onStart3();

        final Context appContext = getAppContext();

        receiver.attach(appContext);
    }

    /**
     * @return the stored display cfg, or the default if it cannot be decoded
     */
    @NonNull
    public synchronized CruxDisplayCfg getDisplayCfg(@Nullable String boltId, int appProfileId, int selectedElemCount) {
        // Start time for the decode-duration debug log below.
        long t0 = TimePeriod.upTimeMs();

        // DISPLAY_CFG has no stored default, so an unset profile yields the empty byte array here.
        byte[] bytes = (byte[]) getBoltCfgValue(boltId, appProfileId, DeviceSetting.DISPLAY_CFG);

        CruxDisplayCfg cruxDisplayCfg = new CruxDisplayCfg();

        // decode fills the fresh object in place and reports success, so the same object is
        // returned only when decoding worked.
        if (cruxDisplayCfg.decode(bytes)) {
            Log2.debug(TAG, "getCruxDisplayCfg took", TimePeriod.msSince(t0), "ms");
            return cruxDisplayCfg;

        } else {
            Log2.error(TAG, "getCruxDisplayCfg failed");
            // On failure a default layout sized for selectedElemCount is returned; the 0 is passed
            // to getDefault as is and nothing is written back to storage.
            return CruxDisplayCfg.getDefault(selectedElemCount, 0);
        }
    }

    @Override
    @CallSuper
    protected void onStop() {
        // The superclass stop runs first, then the debug receiver attached in onStart3 is
        // detached.
        super.onStop();
        receiver.detach();
    }

    @NonNull
    public synchronized Locale getLocale2() {
        // The superclass LOCALE user value, forwarded through getCfgValue and cast.
        return (Locale) getCfgValue(ProfileField.LOCALE);
    }

    @NonNull
    private final SimpleReceiver receiver = new SimpleReceiver() {

        // Actions are a fixed namespace followed by TAG and ".", so they follow any rename of TAG.
        private static final String ACTION_PREFIX = "com.ralrevio.boltcommon.cfg." + TAG + '.';

        private static final String ACTION_SET_BOOL = ACTION_PREFIX + "SET_BOOL";
        private static final String ACTION_SET_INT = ACTION_PREFIX + "SET_INT";
        private static final String ACTION_SET_FLOAT = ACTION_PREFIX + "SET_FLOAT";
        private static final String ACTION_DUMP_CSV = ACTION_PREFIX + "DUMP_CSV";

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            // The receiver reacts only to these four actions; SET_BOOL, SET_INT and SET_FLOAT
            // share one handler.
            filter.addAction(ACTION_SET_BOOL);
            filter.addAction(ACTION_SET_INT);
            filter.addAction(ACTION_SET_FLOAT);
            filter.addAction(ACTION_DUMP_CSV);
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Each received action is logged at warn level, so debug writes leave a trace in the
            // log.
            Log2.warn(TAG, "onReceive", action);

            switch (action) {
                case ACTION_SET_BOOL:
                case ACTION_SET_INT:
                case ACTION_SET_FLOAT: {

                    // The action itself tells handleSetValue how to read the "val" extra.
                    handleSetValue(action, intent);
                    break;
                }
                case ACTION_DUMP_CSV: {

                    // Writes one CSV row per companion field and one per device setting, each
                    // tagged with the app token so dumps from different installs can be told
                    // apart.
                    String appToken = StdDeviceIdManager.getInstance().getAppToken();
                    // Written to the app's private files directory as "BCfgManager.csv".
                    File extFile = new File(BoltCfgManager.this.getAppContext().getFilesDir(), TAG + ".csv");

                    // Columns are declared on the builder before build; setValue below fills them
                    // by name and flush ends each row.
                    CsvWriter.Builder builder = new CsvWriter.Builder(extFile, false);
                    builder.addValue("appToken");
                    builder.addValue("stdCfgCategory");
                    builder.addValue("stdCfgType");
                    builder.addValue("value");
                    builder.addValue("updateTime");

                    try {
                        CsvWriter csvWriter = builder.build();

                        // Rows for every ProfileField; getCfgValue may store defaults for unset
                        // fields as a side effect of the dump.
                        for (ProfileField compCfg : ProfileField.VALUES) {
                            csvWriter.setValue("appToken", appToken);
                            csvWriter.setValue("stdCfgCategory", "user-centric");
                            csvWriter.setValue("stdCfgType", compCfg);
                            csvWriter.setValue("value", getCfgValue(compCfg));
                            // getCfgUpdateTime returns -1 for never-set local fields, so those
                            // rows show the instant one millisecond before the epoch.
                            csvWriter.setValue("updateTime", TimeInstant.ofEpochMillis(getCfgUpdateTime(compCfg)));
                            csvWriter.flush();
                        }

                        // Device rows use a null device id and null profile, so each value comes
                        // from the current app profile's key built with "" as the id. No
                        // updateTime is set for these rows.
                        for (DeviceSetting boltCfg : DeviceSetting.VALUES) {
                            csvWriter.setValue("appToken", appToken);
                            csvWriter.setValue("stdCfgCategory", "app-centric");
                            csvWriter.setValue("stdCfgType", boltCfg);
                            // The share-site access token is masked so the file never contains it.
                            csvWriter.setValue("value", boltCfg == DeviceSetting.SPECIALIZED_AUTH_KEY
                                    ? "***" : getBoltCfgValue(null, null, boltCfg));
                            csvWriter.flush();
                        }

                        // Only reached if no IOException was thrown; the catch below logs and the
                        // file is left as it stands.
                        csvWriter.close();

                    } catch (IOException e) {
                        Log2.error(TAG, "onReceive IOException", e);
                        e.printStackTrace();
                    }

                    break;
                }
            }
        }

        void handleSetValue(@NonNull String action, @NonNull Intent intent) {
            // A missing cfgType aborts before anything else is read.
            String cfgType = intent.getStringExtra("cfgType");
            if (cfgType == null) {
                Log2.error(TAG, "setValue invalid cfgType");
                return;
            }
            Log2.warn(TAG, "setValue cfgType=" + cfgType);

            final String boltId;
            {
                String boltIdExtra = intent.getStringExtra("boltId");
                if (boltIdExtra == null) {
                    Log2.error(TAG, "setValue invalid boltId");
                    return;
                } else {
                    // Underscores in the extra become spaces, so an id containing spaces can be
                    // passed as a single token; for example "AB_12" becomes "AB 12".
                    boltId = boltIdExtra.replace("_", " ");
                    Log2.verbose(TAG, "setValue boltId=" + boltId);
                }
            }

            // -1 marks a missing code; fromCode decides what that maps to.
            int cfgCode = intent.getIntExtra("cfgCode", -1);

            DeviceSetting boltCfg = null;
            // Only cfgType "B" resolves a device setting; any other type leaves boltCfg null and
            // ends at the skip branch.
            if (cfgType.equals("B")) {
                boltCfg = DeviceSetting.fromCode(cfgCode);
                Log2.warn(TAG, "setValue boltCfg=" + boltCfg);
            }

            Object cfgVal = null;

            // Without a "val" extra cfgVal stays null and nothing is written.
            if (intent.hasExtra("val")) {
                if (action.equals(ACTION_SET_BOOL)) {
                    // A boolean is sent as an int: only 1 means true, and any other number,
                    // including 2, means false.
                    boolean boolVal = intent.getIntExtra("val", 0) == 1;
                    cfgVal = boolVal;
                    Log2.debug(TAG, "setValue boolVal=" + boolVal);
                }

                if (action.equals(ACTION_SET_INT)) {
                    int intVal = intent.getIntExtra("val", 0);
                    cfgVal = intVal;
                    Log2.debug(TAG, "setValue intVal=" + intVal);
                }

                if (action.equals(ACTION_SET_FLOAT)) {
                    // Boxed so it can be stored in cfgVal like the other types.
                    Float floatVal = intent.getFloatExtra("val", 0);
                    cfgVal = floatVal;
                    Log2.debug(TAG, "setValue floatVal=" + floatVal);
                }
            }

            // All three conditions are required; a bad code, an unknown action or a missing value
            // only logs.
            if (cfgType.equals("B") && boltCfg != null && cfgVal != null) {
                Log2.warn(TAG, "setValue setting", boltCfg, cfgVal);
                // Always writes under the all-profile id 65535, so a per-profile setting set this
                // way triggers setBoltValue's scope warning and lands in the all-profile key.
                setBoltValue(boltId, 65535, boltCfg, cfgVal, null);
            } else {
                Log2.error(TAG, "setValue skipped cfgType=" + cfgType, "cfgCode=" + cfgCode, "val=" + cfgVal);
            }
        }
    };

    //
    // GETTERS
    //

    public synchronized int getWorkoutPageColorMode(@Nullable String boltId) {
        // WORKOUT_PAGE_COLOR_MODE defaults to 2 and is kept once for all profiles.
        return (int) getBoltCfgValue(boltId, 65535, DeviceSetting.WORKOUT_PAGE_COLOR_MODE);
    }

    public boolean isAutoReroute(@Nullable String boltId, int appProfileId) {
        // AUTO_REROUTE is scope 1, so the result depends on appProfileId only if a caller stored
        // it per profile.
        return (boolean) getBoltCfgValue(boltId, appProfileId, DeviceSetting.AUTO_REROUTE);
    }

    public boolean isAutoSetEnabled(@Nullable String boltId, int appProfileId) {
        // Per-profile value; the default is true.
        return (boolean) getBoltCfgValue(boltId, appProfileId, DeviceSetting.AUTO_SET_ENABLED);
    }

    public boolean isBoltappWsmMultisportEnabled(@Nullable String boltId) {
        // Goes through getInstance2(), so it reads the shared instance's store whichever object it
        // is called on.
        return (boolean) getInstance2().getBoltCfgValue(boltId, 65535, DeviceSetting.BOLTAPP_WSM_MULTISPORT_ENABLED);
    }

    public boolean isGpsPosAssistDataReq(@Nullable String boltId) {
        // All-profile key; the default is true.
        return (boolean) getInstance2().getBoltCfgValue(boltId, 65535, DeviceSetting.GPS_POS_ASSIST_DATA_REQ);
    }

    @Deprecated
    public boolean isGpsPosAssistValid(@Nullable String boltId) {
        // All-profile key; the default is true.
        return (boolean) getInstance2().getBoltCfgValue(boltId, 65535, DeviceSetting.GPS_POS_ASSIST_VALID);
    }

    public boolean isEnableOpticalHr(@Nullable String boltId, int appProfileId) {
        // Reads the stored flag; its first default comes from the profile's workout type (see
        // applyBoltDefault).
        return (boolean) getBoltCfgValue(boltId, appProfileId, DeviceSetting.ENABLE_OPTICAL_HR);
    }

    //
    // MANAGER ACTIONS
    //

    @CallSuper
    protected void notifyBoltCfgChanged(@Nullable String boltId, int appProfileId, @NonNull DeviceSetting boltCfg,
                                        @Nullable String intentTag) {
        // Broadcasts to every CfgChangeReceiver. Subclasses may add work but must call through, as
        // @CallSuper requires.
        CfgChangeReceiver.broadcastBoltCfg(getAppContext(), boltId, appProfileId, boltCfg, intentTag);
    }

    @CallSuper
    protected void notifyCompCfgChanged(@NonNull ProfileField compCfg) {
        // Broadcasts a companion field change; it carries only the field, with no device or
        // profile.
        CfgChangeReceiver.broadcastCompCfg(getAppContext(), compCfg);
    }

    @CallSuper
    protected void notifySensorCfgChanged(@Nullable String boltId, int sensorId, @NonNull BikeSetting sensorCfg,
                                          @Nullable String intentTag) {
        // Broadcasts a sensor setting change in the device's own BikeSetting terms.
        CfgChangeReceiver.broadcastSensorCfg(getAppContext(), boltId, sensorId, sensorCfg, intentTag);
    }

    //
    // GETTERS
    //

    @Nullable
    public TimeInstant getCfgDate(@NonNull ProfileField compCfg) {
        // getCfgUpdateTime returns -1 for never-set local values; any value that is not positive
        // gives null instead of a 1970 instant.
        long savedTime = getCfgUpdateTime(compCfg);
        return savedTime > 0 ? TimeInstant.ofEpochMillis(savedTime) : null;
    }

    @Override
    protected void notifyCfgChanged(@Nullable String boltId, int appProfileId, @NonNull ProfileSettingKey cfgType,
                                @Nullable String intentTag) {
        // Superclass listeners are told first; the switch then repeats the event as a companion or
        // device-setting broadcast.
        super.notifyCfgChanged(boltId, appProfileId, cfgType, intentTag);
        // User keys that back a ProfileField are broadcast as that field, and per-profile keys
        // that back a DeviceSetting are broadcast with the same device, profile and tag. Keys with
        // no counterpart reach only the superclass.
        switch (cfgType) {
            case AUTO_UPLOAD_MASK:
                notifyCompCfgChanged(ProfileField.AUTO_UPLOAD_MASK);
                break;

            case TARGET_DAILY_CALORIES:
                notifyCompCfgChanged(ProfileField.TARGET_DAILY_CALORIES);
                break;
            case TARGET_WEEKLY_CALORIES:
                notifyCompCfgChanged(ProfileField.TARGET_WEEKLY_CALORIES);
                break;
            case TARGET_WEEKLY_ACTIVE_TIME:
                notifyCompCfgChanged(ProfileField.TARGET_WEEKLY_ACTIVE_TIME);
                break;
            case TARGET_WEEKLY_BIKE_DISTANCE:
                notifyCompCfgChanged(ProfileField.TARGET_WEEKLY_BIKE_DISTANCE);
                break;
            case TARGET_DAILY_STEPS:
                notifyCompCfgChanged(ProfileField.TARGET_DAILY_STEPS);
                break;
            case TARGET_WEEKLY_SWIM_DISTANCE:
                notifyCompCfgChanged(ProfileField.TARGET_WEEKLY_SWIM_DISTANCE);
                break;
            case TARGET_WEEKLY_RUN_DISTANCE:
                notifyCompCfgChanged(ProfileField.TARGET_WEEKLY_RUN_DISTANCE);
                break;

            case DOB:
                notifyCompCfgChanged(ProfileField.DOB);
                break;
            case POWER_FTP:
                notifyCompCfgChanged(ProfileField.POWER_FTP);
                break;
            case HEIGHT_CM:
                notifyCompCfgChanged(ProfileField.HEIGHT_CM);
                break;
            case HR_BURN_RATE:
                notifyCompCfgChanged(ProfileField.HR_BURN_RATE);
                break;
            case HR_BURST_RATE:
                notifyCompCfgChanged(ProfileField.HR_BURST_RATE);
                break;
            case HR_MAX:
                notifyCompCfgChanged(ProfileField.HR_MAX);
                break;
            case HR_RESTING:
                notifyCompCfgChanged(ProfileField.HR_RESTING);
                break;
            case HR_ZONE_1_CEIL:
                notifyCompCfgChanged(ProfileField.HR_ZONE_1_CEIL);
                break;
            case HR_ZONE_2_CEIL:
                notifyCompCfgChanged(ProfileField.HR_ZONE_2_CEIL);
                break;
            case HR_ZONE_3_CEIL:
                notifyCompCfgChanged(ProfileField.HR_ZONE_3_CEIL);
                break;
            case HR_ZONE_4_CEIL:
                notifyCompCfgChanged(ProfileField.HR_ZONE_4_CEIL);
                break;
            case LIFESTYLE:
                notifyCompCfgChanged(ProfileField.LIFESTYLE);
                break;
            case PWR_ZONE_1_CEIL:
                notifyCompCfgChanged(ProfileField.PWR_ZONE_1_CEIL);
                break;
            case PWR_ZONE_2_CEIL:
                notifyCompCfgChanged(ProfileField.PWR_ZONE_2_CEIL);
                break;
            case PWR_ZONE_3_CEIL:
                notifyCompCfgChanged(ProfileField.PWR_ZONE_3_CEIL);
                break;
            case PWR_ZONE_4_CEIL:
                notifyCompCfgChanged(ProfileField.PWR_ZONE_4_CEIL);
                break;
            case PWR_ZONE_5_CEIL:
                notifyCompCfgChanged(ProfileField.PWR_ZONE_5_CEIL);
                break;
            case PWR_ZONE_6_CEIL:
                notifyCompCfgChanged(ProfileField.PWR_ZONE_6_CEIL);
                break;
            case PWR_ZONE_7_CEIL:
                notifyCompCfgChanged(ProfileField.PWR_ZONE_7_CEIL);
                break;
            case PWR_ZONE_COUNT:
                notifyCompCfgChanged(ProfileField.PWR_ZONE_COUNT);
                break;
            case FIRST_DAY_OF_WEEK:
                notifyCompCfgChanged(ProfileField.FIRST_DAY_OF_WEEK);
                break;
            case SPD_ZONE_1_CEIL:
                notifyCompCfgChanged(ProfileField.SPD_ZONE_1_CEIL);
                break;
            case SPD_ZONE_2_CEIL:
                notifyCompCfgChanged(ProfileField.SPD_ZONE_2_CEIL);
                break;
            case SPD_ZONE_3_CEIL:
                notifyCompCfgChanged(ProfileField.SPD_ZONE_3_CEIL);
                break;
            case SPD_ZONE_4_CEIL:
                notifyCompCfgChanged(ProfileField.SPD_ZONE_4_CEIL);
                break;
            case TIME_FMT:
                notifyCompCfgChanged(ProfileField.TIME_FMT);
                break;
            case WEIGHT_HG:
                notifyCompCfgChanged(ProfileField.WEIGHT_HG);
                break;
            // MALE is derived from gender in getCfgValue, so both fields are announced whenever
            // gender changes.
            case GENDER:
                notifyCompCfgChanged(ProfileField.GENDER);
                notifyCompCfgChanged(ProfileField.MALE);
                break;
            case TODAYS_PLAN_WORLD_TOUR:
                notifyCompCfgChanged(ProfileField.TODAYS_PLAN_WORLD_TOUR);
                break;
            case AUTO_RIVAL_DATA_BROADCAST:
                notifyCompCfgChanged(ProfileField.AUTO_RIVAL_DATA_BROADCAST);
                break;
            case METRIC_SPEED_DISTANCE:
                notifyCompCfgChanged(ProfileField.METRIC_SPEED_DISTANCE);
                break;
            case METRIC_ELEVATION:
                notifyCompCfgChanged(ProfileField.METRIC_ELEVATION);
                break;
            case METRIC_TEMPERATURE:
                notifyCompCfgChanged(ProfileField.METRIC_TEMPERATURE);
                break;
            case METRIC_WEIGHT:
                notifyCompCfgChanged(ProfileField.METRIC_WEIGHT);
                break;
            case LOCALE:
                notifyCompCfgChanged(ProfileField.LOCALE);
                break;
            // The user TIME_ZONE key is announced under the companion name BOLT_TIME_ZONE,
            // matching toDisplayType.
            case TIME_ZONE:
                notifyCompCfgChanged(ProfileField.BOLT_TIME_ZONE);
                break;

            // Per app profile settings that are bolt cfg
            case INCLUDE_ZERO_IN_AVG_CADENCE:
                // setBoltValue writes these per-profile values through setValueInternal and does
                // not notify itself; if the superclass reports the change through
                // notifyCfgChanged, the device-setting broadcast is sent here.
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.INCLUDE_ZERO_IN_AVG_CADENCE, intentTag);
                break;
            case INCLUDE_ZERO_IN_AVG_POWER:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.INCLUDE_ZERO_IN_AVG_POWER, intentTag);
                break;
            case AUTO_LAP_MODE:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.AUTO_LAP_MODE, intentTag);
                break;
            case AUTO_LAP_DIST:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.AUTO_LAP_DIST, intentTag);
                break;
            case AUTO_LAP_TIME:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.AUTO_LAP_TIME, intentTag);
                break;
            case AUTO_PAUSE_SPEED:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.AUTO_PAUSE_SPEED, intentTag);
                break;
            case AUTO_UPLOAD_ENABLED:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.AUTO_UPLOAD_ENABLED, intentTag);
                break;
            case WORKOUT_TYPE:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.WORKOUT_TYPE, intentTag);
                break;
            case PLAN_AUTO_LAP_ON_INTERVAL:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.PLAN_AUTO_LAP_ON_INTERVAL, intentTag);
                break;
            case PROFILE_IDS:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.PROFILE_IDS, intentTag);
                break;
            case PROFILE_ID:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.PROFILE_ID, intentTag);
                break;
            case PROFILE_ID_NEXT:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.PROFILE_ID_NEXT, intentTag);
                break;
            case PROFILE_NAME:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.PROFILE_NAME, intentTag);
                break;
            case GPS_OVERRIDE:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.GPS_OVERRIDE, intentTag);
                break;
            case RADAR_CFG:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.RADAR_CFG, intentTag);
                break;
            case PMS_CFG:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.PMS_CFG, intentTag);
                break;
            case PMS_SESSION_INDEX:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.PMS_SESSION_INDEX, intentTag);
                break;
            case APP_PROFILE:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.APP_PROFILE, intentTag);
                break;
            case LOG_LEVEL:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.LOG_LEVEL, intentTag);
                break;
            case RELEASE_CHANNEL:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.RELEASE_CHANNEL, intentTag);
                break;
            case ENABLED_CLM_TYPES:
                notifyBoltCfgChanged(boltId, appProfileId, DeviceSetting.ENABLED_CLM_TYPES, intentTag);
                break;
            // Other user keys have no companion or device counterpart and reach only the
            // superclass listeners.
            default:
                break;
        }
    }

    @Override
    protected void notifySensorCfgChanged(@Nullable String boltId, int sensorId, @NonNull SettingKey cfgType,
                                      @Nullable String intentTag) {
        // Superclass listeners first, then the same change is repeated as a BikeSetting broadcast.
        // Keys without a case get only the superclass notification.
        super.notifySensorCfgChanged(boltId, sensorId, cfgType, intentTag);
        switch (cfgType) {
            case DISPLAY_NAME:
                notifySensorCfgChanged(boltId, sensorId, BikeSetting.DISPLAY_NAME, intentTag);
                break;
            case WHEEL_CIRC_MM:
                notifySensorCfgChanged(boltId, sensorId, BikeSetting.WHEEL_CIRC_MM, intentTag);
                break;
            case WHEEL_CIRC_AUTO_CAL:
                notifySensorCfgChanged(boltId, sensorId, BikeSetting.WHEEL_CIRC_AUTO_CAL, intentTag);
                break;
            case SENSOR_LOCATION:
                notifySensorCfgChanged(boltId, sensorId, BikeSetting.SENSOR_LOCATION, intentTag);
                break;
            case FRONT_GEAR_CFG:
                notifySensorCfgChanged(boltId, sensorId, BikeSetting.FRONT_GEAR_CFG, intentTag);
                break;
            case REAR_GEAR_CFG:
                notifySensorCfgChanged(boltId, sensorId, BikeSetting.REAR_GEAR_CFG, intentTag);
                break;
            case CRANK_LENGTH_M:
                notifySensorCfgChanged(boltId, sensorId, BikeSetting.CRANK_LENGTH_M, intentTag);
                break;
            case CTF_OFFSET_HZ:
                notifySensorCfgChanged(boltId, sensorId, BikeSetting.CTF_OFFSET_HZ, intentTag);
                break;
            case ODOMETER_M:
                notifySensorCfgChanged(boltId, sensorId, BikeSetting.ODOMETER_M, intentTag);
                break;
            case CHARGE_COUNT:
                notifySensorCfgChanged(boltId, sensorId, BikeSetting.CHARGE_COUNT, intentTag);
                break;
        }
    }

    /**
     * @return the millis time the value was last updated, or -1 if a locally stored value has never been set
     */
    public long getCfgUpdateTime(@NonNull ProfileField compCfg) {
        // A field backed by a user key takes its time from the superclass, which is kept with that
        // value.
        ProfileSettingKey displayCfgType = toDisplayType(compCfg);
        if (displayCfgType != null) {
            return getUserUpdateTime(displayCfgType);
        }
        // Locally stored or computed fields read the time setCompValue wrote, or -1 if none was
        // written.
        return compStore.getLong(compUpdateTimeKey(compCfg), -1L);
    }

    public synchronized int getUpgradeDownloadPercent(@NonNull String boltId) {
        // 255 until the device reports progress (see applyBoltDefault).
        return (int) getBoltCfgValue(boltId, 65535, DeviceSetting.UPGRADE_DOWNLOAD_PERCENT);
    }

    public synchronized int getUpgradeState(@NonNull String boltId) {
        // All-profile key; the default is 0.
        return (int) getBoltCfgValue(boltId, 65535, DeviceSetting.UPGRADE_STATE);
    }

    public synchronized int getUpgradeStateRom(@NonNull String boltId) {
        // Same as getUpgradeState, but for the ROM state key.
        return (int) getBoltCfgValue(boltId, 65535, DeviceSetting.UPGRADE_STATE_ROM);
    }

    @NonNull
    public synchronized WeatherConditions asCfgSource() {
        // Returns this manager typed as WeatherConditions, which the class hierarchy implements;
        // no copy is made.
        return this;
    }

    @Override
    protected void resetAllCfg(@Nullable String boltId) {
        // Clears the superclass settings, then both local files. No change broadcasts are sent,
        // and the next read of any key stores its default again.
        Log2.warn(TAG, "resetAllCfg");
        super.resetAllCfg(boltId);
        compStore.clear2();
        boltStore.clear2();
    }

    @NonNull
    public synchronized Object getCfgValue(@NonNull ProfileField compCfg) {
        // A missing key gets its default stored first; only fields with a case in applyCompDefault
        // actually write anything.
        String key = compKey(compCfg);
        if (!compStore.contains(key)) {
            applyCompDefault(compCfg);
        }

        SharedPrefs store = compStore;

        switch (compCfg) {

            // The stored mask is kept in the superclass's order; ShareSiteMapper reorders it for
            // the share-site list. setCompValue applies the reverse mapping.
            case AUTO_UPLOAD_MASK: {
                // The auto upload mask is remapped to order supported by the shared site
                byte[] bytes = (byte[]) getProfileValue(null, 65535, ProfileSettingKey.AUTO_UPLOAD_MASK);
                return ShareSiteMapper.remapToShareOrder(bytes);
            }
            case BOLT_TIME:
                // Computed on every read and never stored; setCompValue rejects writes to it.
                return TimeInstant.now();
            case BOLT_TIME_INFO:
                // Uses the phone's current zone and the offset at this instant, so daylight saving
                // is included; for a zone at UTC+5:30 the offset is 19800000 ms, i.e. 19800 s.
                TimeZone tz = TimeZone.getDefault();
                TimeInstant now = TimeInstant.now();
                int tzOffsetSec = tz.getOffset(now.getEpochMillis()) / 1000;
                return new BoltTimeInfoImpl(now, tz, tzOffsetSec);

            case BOLT_TIME_ZONE:
                // Forwarded fields read the superclass value shared by all profiles (id 65535,
                // null device).
                return super.getProfileValue(null, 65535, ProfileSettingKey.TIME_ZONE);
            case DOB:
                return super.getProfileValue(null, 65535, ProfileSettingKey.DOB);
            case HEIGHT_CM:
                return super.getProfileValue(null, 65535, ProfileSettingKey.HEIGHT_CM);
            case HR_BURN_RATE:
                return super.getProfileValue(null, 65535, ProfileSettingKey.HR_BURN_RATE);
            case HR_BURST_RATE:
                return super.getProfileValue(null, 65535, ProfileSettingKey.HR_BURST_RATE);
            case HR_MAX:
                return super.getProfileValue(null, 65535, ProfileSettingKey.HR_MAX);
            case HR_RESTING:
                return super.getProfileValue(null, 65535, ProfileSettingKey.HR_RESTING);
            case HR_ZONE_1_CEIL:
                return super.getProfileValue(null, 65535, ProfileSettingKey.HR_ZONE_1_CEIL);
            case HR_ZONE_2_CEIL:
                return super.getProfileValue(null, 65535, ProfileSettingKey.HR_ZONE_2_CEIL);
            case HR_ZONE_3_CEIL:
                return super.getProfileValue(null, 65535, ProfileSettingKey.HR_ZONE_3_CEIL);
            case HR_ZONE_4_CEIL:
                return super.getProfileValue(null, 65535, ProfileSettingKey.HR_ZONE_4_CEIL);
            case POWER_FTP:
                return super.getProfileValue(null, 65535, ProfileSettingKey.POWER_FTP);
            case PWR_ZONE_1_CEIL:
                return super.getProfileValue(null, 65535, ProfileSettingKey.PWR_ZONE_1_CEIL);
            case PWR_ZONE_2_CEIL:
                return super.getProfileValue(null, 65535, ProfileSettingKey.PWR_ZONE_2_CEIL);
            case PWR_ZONE_3_CEIL:
                return super.getProfileValue(null, 65535, ProfileSettingKey.PWR_ZONE_3_CEIL);
            case PWR_ZONE_4_CEIL:
                return super.getProfileValue(null, 65535, ProfileSettingKey.PWR_ZONE_4_CEIL);
            case PWR_ZONE_5_CEIL:
                return super.getProfileValue(null, 65535, ProfileSettingKey.PWR_ZONE_5_CEIL);
            case PWR_ZONE_6_CEIL:
                return super.getProfileValue(null, 65535, ProfileSettingKey.PWR_ZONE_6_CEIL);
            case PWR_ZONE_7_CEIL:
                return super.getProfileValue(null, 65535, ProfileSettingKey.PWR_ZONE_7_CEIL);
            case PWR_ZONE_COUNT:
                return super.getProfileValue(null, 65535, ProfileSettingKey.PWR_ZONE_COUNT);
            case FIRST_DAY_OF_WEEK:
                return super.getProfileValue(null, 65535, ProfileSettingKey.FIRST_DAY_OF_WEEK);
            case WEIGHT_HG:
                return super.getProfileValue(null, 65535, ProfileSettingKey.WEIGHT_HG);
            case MALE:
                // Derived, not stored: true only when the superclass gender is 0.
                return (super.getGender() == 0);
            case GENDER:
                return super.getProfileValue(null, 65535, ProfileSettingKey.GENDER);
            case TODAYS_PLAN_WORLD_TOUR:
                return super.getProfileValue(null, 65535, ProfileSettingKey.TODAYS_PLAN_WORLD_TOUR);
            case AUTO_RIVAL_DATA_BROADCAST:
                return super.getProfileValue(null, 65535, ProfileSettingKey.AUTO_RIVAL_DATA_BROADCAST);
            case METRIC_SPEED_DISTANCE:
                return super.getProfileValue(null, 65535, ProfileSettingKey.METRIC_SPEED_DISTANCE);
            case METRIC_ELEVATION:
                return super.getProfileValue(null, 65535, ProfileSettingKey.METRIC_ELEVATION);
            case METRIC_TEMPERATURE:
                return super.getProfileValue(null, 65535, ProfileSettingKey.METRIC_TEMPERATURE);
            case METRIC_WEIGHT:
                return super.getProfileValue(null, 65535, ProfileSettingKey.METRIC_WEIGHT);
            case LIFESTYLE:
                return super.getProfileValue(null, 65535, ProfileSettingKey.LIFESTYLE);
            case TIME_FMT:
                return super.getProfileValue(null, 65535, ProfileSettingKey.TIME_FMT);
            case SPD_ZONE_1_CEIL:
                return super.getProfileValue(null, 65535, ProfileSettingKey.SPD_ZONE_1_CEIL);
            case SPD_ZONE_2_CEIL:
                return super.getProfileValue(null, 65535, ProfileSettingKey.SPD_ZONE_2_CEIL);
            case SPD_ZONE_3_CEIL:
                return super.getProfileValue(null, 65535, ProfileSettingKey.SPD_ZONE_3_CEIL);
            case SPD_ZONE_4_CEIL:
                return super.getProfileValue(null, 65535, ProfileSettingKey.SPD_ZONE_4_CEIL);

            case PHONE_BATTERY:
                // The fallback 0 applies only if the default write above did not take effect.
                return store.getInt(key, 0);
            case LOCALE:
                return super.getProfileValue(null, 65535, ProfileSettingKey.LOCALE);
            case LOCATION_LAT:
            case LOCATION_LON:
                // Float.MAX_VALUE here means no location, the same sentinel applyCompDefault and
                // setUserLocation(null) write.
                return store.getFloat(key, Float.MAX_VALUE);

            case TARGET_DAILY_CALORIES:
                return super.getProfileValue(null, 65535, ProfileSettingKey.TARGET_DAILY_CALORIES);
            case TARGET_WEEKLY_CALORIES:
                return super.getProfileValue(null, 65535, ProfileSettingKey.TARGET_WEEKLY_CALORIES);
            case TARGET_WEEKLY_ACTIVE_TIME:
                return super.getProfileValue(null, 65535, ProfileSettingKey.TARGET_WEEKLY_ACTIVE_TIME);
            case TARGET_WEEKLY_BIKE_DISTANCE:
                return super.getProfileValue(null, 65535, ProfileSettingKey.TARGET_WEEKLY_BIKE_DISTANCE);
            case TARGET_DAILY_STEPS:
                return super.getProfileValue(null, 65535, ProfileSettingKey.TARGET_DAILY_STEPS);
            case TARGET_WEEKLY_SWIM_DISTANCE:
                return super.getProfileValue(null, 65535, ProfileSettingKey.TARGET_WEEKLY_SWIM_DISTANCE);
            case TARGET_WEEKLY_RUN_DISTANCE:
                return super.getProfileValue(null, 65535, ProfileSettingKey.TARGET_WEEKLY_RUN_DISTANCE);

            case PAIRED_ELEMNT_CFG:
            case _247_WEEK_SUMMARY:
            case LOCATION:
                // These fields have no stored default, so a missing value becomes a new empty
                // array; callers never receive null.
                byte[] value = store.getByteArray(key);
                return value == null ? new byte[0] : value;
        }

        // Reached only for a ProfileField with no case above; adding a field requires a case here.
        throw new AssertionError(key);
    }

    @NonNull
    public synchronized Object getSensorCfgValue(@Nullable String boltId, int sensorId, @NonNull BikeSetting sensorCfg) {

        // Sensor values live only in the superclass; this maps each device-side setting to its
        // superclass key.
        switch (sensorCfg) {
            case DISPLAY_NAME:
                return super.getSensorCfg(boltId, sensorId, SettingKey.DISPLAY_NAME);
            case WHEEL_CIRC_MM:
                return super.getSensorCfg(boltId, sensorId, SettingKey.WHEEL_CIRC_MM);
            case WHEEL_CIRC_AUTO_CAL:
                return super.getSensorCfg(boltId, sensorId, SettingKey.WHEEL_CIRC_AUTO_CAL);
            case SENSOR_LOCATION:
                return super.getSensorCfg(boltId, sensorId, SettingKey.SENSOR_LOCATION);
            case FRONT_GEAR_CFG:
                // Gear configs are kept as objects and returned encoded as bytes; setSensorValue
                // decodes the same bytes with the front flag.
                return ((CruxElvaRexCfg) super.getSensorCfg(boltId, sensorId, SettingKey.FRONT_GEAR_CFG)).encode();
            case REAR_GEAR_CFG:
                return ((CruxElvaRexCfg) super.getSensorCfg(boltId, sensorId, SettingKey.REAR_GEAR_CFG)).encode();
            case CRANK_LENGTH_M:
                return super.getSensorCfg(boltId, sensorId, SettingKey.CRANK_LENGTH_M);
            case CTF_OFFSET_HZ:
                return super.getSensorCfg(boltId, sensorId, SettingKey.CTF_OFFSET_HZ);
            case ODOMETER_M:
                return super.getSensorCfg(boltId, sensorId, SettingKey.ODOMETER_M);
            case CHARGE_COUNT:
                return super.getSensorCfg(boltId, sensorId, SettingKey.CHARGE_COUNT);
            default:
                String item = sensorCfg.name();
                // Reached only for a BikeSetting not listed above.
                throw new AssertionError(item);
        }
    }

    @NonNull
    public Object getBoltCfgValue(@Nullable String boltId, @Nullable Integer appProfileId, @NonNull DeviceSetting bCfg) {
        // A null profile means the device's current profile as reported by getProfileId; the
        // resolved id then builds the key.
        if (appProfileId == null) {
            appProfileId = getProfileId(boltId);
        }

        // Example: a setting with code 5 for device "AB", profile 3, gets the key
        // {"type":5,"boltId":"AB","cfgProfileId":3}.
        final String key = CfgKey.buildKey(boltId, appProfileId, bCfg);

        // The default is stored before reading, so the value returned here is the same one
        // hasBoltValue and later reads will see.
        if (!boltStore.contains(key)) {
            applyBoltDefault(boltId, appProfileId, bCfg, key);
        }

        SharedPrefs store = boltStore;

        // Locally stored settings are read with their own SharedPrefs type; per-profile values
        // owned by the superclass are forwarded, and the share-site values are read from their own
        // stores. Getters cast the returned Object, so the stored type must match the cast.
        switch (bCfg) {

            case FOLLOW_WITH_HEADING:
            case MELNOMEX_MODE_OVERRIDE_ALLOWED:
                return store.getBoolean(key, false);

            case BUZZ_MARIO:
            case ALERT_PHONE:
            case ALERT_MSG:
            case ALERT_EMAIL:
                return store.getBoolean(key, false);

            case SEGMENTS_MUTED:
            case MUTE:
            case AUTO_UPDATE:
                return store.getBoolean(key, false);

            case SEGMENTS_DURING_PLAN:

            case BOLTAPP_WSM_MULTISPORT_ENABLED:
                return store.getBoolean(key, false);

            case TOP_LED_NOTIF:
            case TOP_LED_WORKOUT:
            case TOP_LED_NAV:
            case BUZZ_NOTIF:
            case BUZZ_WORKOUT:
            case BUZZ_NAV:
            case SEGMENTS_ENABLED:
            case SEGMENTS_AUTO_PAGE_CHANGE:
            case SEGMENTS_NOTIF_ON_OTHER_PAGES:
            case SEGMENTS_LEDS:
            case PLANS_NOTIF_ON_OTHER_PAGES:
            case PLANS_BUZZER:
            case PLANS_LEDS:
            case AUTO_REROUTE:
            case AUTO_SET_ENABLED:
            case GPS_POS_ASSIST_VALID:
            case GPS_POS_ASSIST_DATA_REQ:
                return store.getBoolean(key, false);

            case BOLTAPP_VERSION:
            case SERIAL_NUMBER:
                return store.getString(key, "");

            case UPGRADE_DOWNLOAD_PERCENT:
            case BOLT_BATTERY:
            case BOLT_BATTERY_STATUS:

            case BACKLIGHT_DURATION_SEC:
            case ZOOM_MIN_LEVEL:
            case WIFI_NW_COUNT:
            case USER_OUTDOOR_MODE:
            case AUTO_SHUTDOWN_DURATION:
            case LED_MODE:
            case LED_MODE_OVERRIDE:
            case THEME_COLOR:

            case UPGRADE_STATE:
            case UPGRADE_STATE_ROM:
            case BACKLIGHT:
            case RUNNING_MODE:
            case POOL_LENGTH_CM:
            case RACE_LENGTH:
            case TRACK_LENGTH:
            case BODY_POSITION:
            case ALARM_NOTIF_TYPE:

            case SCHEDULED_DND_START_TIME_MIN:
            case SCHEDULED_DND_END_TIME_MIN:

            case WORKOUT_PAGE_COLOR_MODE:

                return store.getInt(key, 0);

            case BUTTON_SQUEEZE_CONFIG:

            case FIRST_RUN_STATE:
                return store.getInt(key, 0);

            // do not disturb
            case DND_INTERVAL:
                // Stored as milliseconds and returned as a TimePeriod, mirroring setBoltValue.
                return TimePeriod.fromMillis(store.getLong(key, 0L));

            // do not disturb
            case DND_END_TIME:

            case LAST_INTERACTION_TIME_SEC:
                // Both are stored as epoch milliseconds and returned as a TimeInstant, despite the
                // _SEC in one name.
                return TimeInstant.ofEpochMillis(store.getLong(key, 0L));

            case DISPLAY_CFG:
            case WATCHFACE_CFG:
            case PAGE_DEFN:

            case SOUNDS_MASK:
            case VIBRATIONS_MASK:
            case DND_MASK:
            case _247_MASK:

                // DISPLAY_CFG and WATCHFACE_CFG have no default, so an unset one returns this
                // shared empty array.
                return store.getByteArrayOrDefault(key, EMPTY_BYTES2);

            case SPECIALIZED_AUTH_KEY:
                // Read from the share-site store on every call; an absent token becomes "".
                String accessToken = new ShareSiteDataStore(getAppContext()).getAccessToken(ShareSite.SPECIALIZED);
                return accessToken != null ? accessToken : "";

            case SPECIALIZED_STAGING_URL:
                // Kept by SpecializedClient rather than boltStore; null becomes "".
                String stagingUrl = SpecializedClient.getStagingUrl();
                return stagingUrl != null ? stagingUrl : "";

            case AUTO_UPLOAD_ENABLED:
                // These cases ignore the boltStore key and return the superclass per-profile value
                // for the same device and profile.
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.AUTO_UPLOAD_ENABLED);
            case INCLUDE_ZERO_IN_AVG_CADENCE:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.INCLUDE_ZERO_IN_AVG_CADENCE);
            case INCLUDE_ZERO_IN_AVG_POWER:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.INCLUDE_ZERO_IN_AVG_POWER);
            case PLAN_AUTO_LAP_ON_INTERVAL:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.PLAN_AUTO_LAP_ON_INTERVAL);
            case AUTO_LAP_TIME:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.AUTO_LAP_TIME);
            case AUTO_LAP_DIST:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.AUTO_LAP_DIST);
            case AUTO_LAP_MODE:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.AUTO_LAP_MODE);
            case WORKOUT_TYPE:
                // Unboxed and reboxed, so the value must be an Integer or the cast throws.
                return (int) super.getProfileValue(boltId, appProfileId, ProfileSettingKey.WORKOUT_TYPE);
            case GPS_OVERRIDE:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.GPS_OVERRIDE);
            case PROFILE_IDS:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.PROFILE_IDS);
            case PROFILE_ID:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.PROFILE_ID);
            case PROFILE_ID_NEXT:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.PROFILE_ID_NEXT);
            case PROFILE_NAME:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.PROFILE_NAME);
            case AUTO_PAUSE_SPEED:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.AUTO_PAUSE_SPEED);
            case RADAR_CFG:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.RADAR_CFG);
            case PMS_CFG:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.PMS_CFG);
            case PMS_SESSION_INDEX:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.PMS_SESSION_INDEX);
            case APP_PROFILE:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.APP_PROFILE);
            case LOG_LEVEL:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.LOG_LEVEL);
            case RELEASE_CHANNEL:
                return super.getProfileValue(boltId, appProfileId, ProfileSettingKey.RELEASE_CHANNEL);
            case ENABLED_CLM_TYPES:
                return  super.getProfileValue(boltId, appProfileId, ProfileSettingKey.ENABLED_CLM_TYPES);

            // PER PROFILE DEFAULTS

            case ENABLE_OPTICAL_HR:
                // Stored locally even though it is per-profile, unlike the forwarded values above;
                // its default came from the workout type.
                return store.getBoolean(key, false);

            // DISPLAY CFG
            case DISPLAY_CFG_HIDE_TITLES:
                return store.getBoolean(key, false);
        }

        // Reached only for a DeviceSetting with no case above, so a new setting needs a case in
        // this switch as well.
        throw new AssertionError(key);
    }

    //
    // VALUE CHANGE BROADCAST RECEIVER
    //

    public abstract static class CfgChangeReceiver extends StdCfgManager.CfgChangeReceiver {

        /**
         * The change actions are TAG followed by ".", e.g. "BCfgManager.BOLT_CFG_CHANGED", so
         * sender and receivers agree as long as both use this class.
         */
        private static final String ACTION_PREFIX2 = TAG + '.';

        private static final String ACTION_BOLT_CFG_CHANGED = ACTION_PREFIX2 + "BOLT_CFG_CHANGED";
        private static final String ACTION_COMP_CFG_CHANGED = ACTION_PREFIX2 + "COMP_CFG_CHANGED";
        private static final String ACTION_SENSOR_CFG_CHANGED2 = ACTION_PREFIX2 + "SENSOR_CFG_CHANGED";

        /**
         * The static lock is the class's; boltId is added only when present, so receivers read
         * null for a device-less change.
         */
        private static synchronized void broadcastBoltCfg(@NonNull Context appContext, @Nullable String boltId,
                                                          int appProfileId, @NonNull DeviceSetting boltCfg, @Nullable String intentTag) {
            Intent intent = new Intent(ACTION_BOLT_CFG_CHANGED);
            if (boltId != null) {
                intent.putExtra("boltId", boltId);
            }
            // Enums travel as Serializable extras and are cast back on receipt.
            intent.putExtra("boltCfg", boltCfg);
            intent.putExtra("profileId", appProfileId);
            intent.putExtra("intentTag", intentTag);
            BroadcastSender.sendIntent(appContext, intent);
        }

        /**
         * Only the field is sent; receivers reload the value themselves.
         */
        private static synchronized void broadcastCompCfg(@NonNull Context appContext, @NonNull ProfileField compCfg) {
            Intent intent = new Intent(ACTION_COMP_CFG_CHANGED);
            intent.putExtra("compCfg", compCfg);
            BroadcastSender.sendIntent(appContext, intent);
        }

        /**
         * sensorId is always present; receivers treat -1 as invalid.
         */
        private static synchronized void broadcastSensorCfg(@NonNull Context appContext, @Nullable String boltId,
                                                            int sensorId, @NonNull BikeSetting sensorCfg, @Nullable String intentTag) {
            Intent intent = new Intent(ACTION_SENSOR_CFG_CHANGED2);
            if (boltId != null) {
                intent.putExtra("boltId", boltId);
            }
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("sensorCfg", sensorCfg);
            intent.putExtra("intentTag", intentTag);
            BroadcastSender.sendIntent(appContext, intent);
        }

        /**
         * Final so subclasses cannot drop these actions; the superclass actions are registered
         * first.
         */
        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            super.configureFilter(filter);
            filter.addAction(ACTION_COMP_CFG_CHANGED);
            filter.addAction(ACTION_BOLT_CFG_CHANGED);
            filter.addAction(ACTION_SENSOR_CFG_CHANGED2);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // The superclass handles its own actions first; the switch here ignores any action it
            // does not know.
            super.onIntentReceived(action, intent);

            switch (action) {

                case ACTION_COMP_CFG_CHANGED: {
                    // A missing field is logged with a stack trace and no hook is called.
                    ProfileField compCfg = (ProfileField) intent.getSerializableExtra("compCfg");
                    if (compCfg == null) {
                        Log2.errorWithStackTrace(TAG, "onReceive no type");
                    } else {
                        onCompCfgChanged(compCfg);
                    }
                    break;
                }

                case ACTION_BOLT_CFG_CHANGED: {
                    DeviceSetting boltCfg = (DeviceSetting) intent.getSerializableExtra("boltCfg");
                    // -1 marks a missing profile id; any negative id is rejected below, and boltId
                    // may still be null.
                    int appProfileId = intent.getIntExtra("profileId", -1);
                    if (boltCfg == null || appProfileId < 0) {
                        Log2.errorWithStackTrace(TAG, "onReceive invalid args", boltCfg, appProfileId);
                    } else {
                        String boltId = intent.getStringExtra("boltId");
                        String intentTag = intent.getStringExtra("intentTag");
                        onBoltCfgChanged(boltId, appProfileId, boltCfg, intentTag);
                    }
                    break;
                }

                case ACTION_SENSOR_CFG_CHANGED2: {
                    String boltId = intent.getStringExtra("boltId");
                    String intentTag = intent.getStringExtra("intentTag");

                    // Only -1 is rejected for sensorId; other negative ids reach the hook.
                    int sensorId = intent.getIntExtra("sensorId", -1);
                    BikeSetting cfgDefn = (BikeSetting) intent.getSerializableExtra("sensorCfg");

                    if (sensorId == -1 || cfgDefn == null) {
                        Log2.errorWithStackTrace(TAG, "onReceive invalid args", sensorId, cfgDefn);
                    } else {
                        onSensorCfgChanged(boltId, sensorId, cfgDefn, intentTag);
                    }
                    break;
                }
            }
        }

        /**
         * Hook for subclasses, called on the receiver's thread; it does nothing by default.
         */
        protected void onCompCfgChanged(@NonNull ProfileField compCfg) {
        }

        /**
         * Hook for device-setting changes; boltId is null when the change was not tied to a
         * device.
         */
        protected void onBoltCfgChanged(@Nullable String boltId, int appProfileId, @NonNull DeviceSetting boltCfg,
                                        @Nullable String intentTag) {
        }

        /**
         * Hook for sensor setting changes; it does nothing by default.
         */
        protected void onSensorCfgChanged(@Nullable String boltId, int sensorId, @NonNull BikeSetting sensorCfg,
                                          @Nullable String intentTag) {
        }

    }

    /**
     * Removes the key without a broadcast or update-time change; the next getPairedElemntCfg
     * builds from an empty array.
     */
    public synchronized void removePairedElemntCfg() {
        Log2.verbose(TAG, "removeBoltPairedElemntCfg");
        String key = compKey(ProfileField.PAIRED_ELEMNT_CFG);
        compStore.remove2(key);
    }

    /**
     * Not synchronized. A change is broadcast only when a key was actually removed, and the next
     * read stores the default again.
     */
    public void removeBoltValue(@Nullable String boltId, int appProfileId, @NonNull DeviceSetting boltCfg) {
        Log2.verbose(TAG, "removeValue", boltId, appProfileId, boltCfg);

        final String key = CfgKey.buildKey(boltId, appProfileId, boltCfg);

        // remove2 reports whether the key existed, so removing an unset value sends nothing.
        final boolean isChange = boltStore.remove2(key);
        if (isChange) {
            notifyBoltCfgChanged(boltId, appProfileId, boltCfg, null);
        }
    }

    /**
     * Only PHONE_BATTERY and the location coordinates have local defaults; for other fields this
     * just broadcasts the current value.
     */
    public synchronized void resetCompCfg(@NonNull ProfileField compCfg) {
        Log2.debug(TAG, "reset", compCfg);
        applyCompDefault(compCfg);
        notifyCompCfgChanged(compCfg);
    }

    @Override
    public synchronized void setLocale(@NonNull Locale newLocale) {
        // An unsupported locale is logged and ignored, leaving the old locale in place.
        if (!LanguageIds.supports(getAppProfile(null), newLocale)) {
            Log2.error(TAG, "setUserLocale locale not supported", newLocale.toString());
            return;
        }
        // Read before the change only for the log line that follows.
        Locale oldLocale = getLocale2();
        Log2.debug(TAG, "setUserLocale changing Locale from", oldLocale, "to", newLocale);
        super.setLocale(newLocale);
    }

    /**
     * Resets a profile in a fixed order: superclass values, then local per-profile device
     * settings, then a rebuilt display layout.
     */
    public void resetProfileCfg(@Nullable String boltId, int appProfileId, int selectedElemCount) {
        super.resetAppProfile(boltId, appProfileId);

        for (DeviceSetting bCfg : DeviceSetting.VALUES) {
            // WORKOUT_TYPE and PROFILE_NAME survive so the profile keeps its identity, and the
            // layout below can be rebuilt for the same workout type.
            if (bCfg != DeviceSetting.WORKOUT_TYPE && bCfg != DeviceSetting.PROFILE_NAME && getProfileScope(bCfg) == 2) {
                removeBoltValue(boltId, appProfileId, bCfg);
            }
        }

        // DISPLAY_CFG was removed above, so getDisplayCfg reads the empty default bytes at this
        // point; the rebuilt layout is then stored and broadcast.
        CruxDisplayCfg neatoCfg = CruxDisplayCfg.getDefault(selectedElemCount,
                getWorkoutType(boltId, appProfileId),
                getDisplayCfg(boltId, appProfileId, selectedElemCount));
        setDisplayCfg(boltId, appProfileId, neatoCfg);
    }

    /**
     * All-profile key; a broadcast is sent only if the flag changed.
     */
    public synchronized void setBoltappWsmMultisportEnabled(@Nullable String boltId, boolean bMultisportEnabled) {
        setBoltValue(boltId, 65535, DeviceSetting.BOLTAPP_WSM_MULTISPORT_ENABLED, bMultisportEnabled, null);
    }

    @Nullable
    public synchronized Boolean setDisplayCfg(@Nullable String boltId, int appProfileId, @NonNull CruxDisplayCfg cruxDisplayCfg) {
        byte[] bytes = cruxDisplayCfg.encode();
        // A null from encode returns null without writing, so callers can tell a failed encode
        // from an unchanged value (false).
        if (bytes == null) {
            return null;
        } else {
            return setBoltValue(boltId, appProfileId, DeviceSetting.DISPLAY_CFG, bytes, null);
        }
    }

    /**
     * LED_MODE is scope 1, so setBoltValue logs a scope warning unless appProfileId is 65535.
     */
    public synchronized void setLedMode(@Nullable String boltId, int appProfileId, int nLedMode) {
        setBoltValue(boltId, appProfileId, DeviceSetting.LED_MODE, nLedMode, null);
    }

    public synchronized void setUserLocation(@Nullable LocationSample locationSample) {
        Log2.verbose(TAG, "setUserLocation", locationSample);

        if (locationSample != null) {
            // The sample's own time becomes the update time of all three fields.
            Long timeMs = locationSample.getTimeMs();

            setCompValue(ProfileField.LOCATION_LAT, (float) locationSample.getLatDeg(), timeMs);
            setCompValue(ProfileField.LOCATION_LON, (float) locationSample.getLonDeg(), timeMs);

            // The encoded location is kept next to the two coordinates; each of the three writes
            // broadcasts on its own.
            CruxLocation cruxLocation = locationSample.toCruxLocation();
            setCompValue(ProfileField.LOCATION, cruxLocation.encode(), timeMs);

        } else {
            // Clearing writes the no-location sentinel and an empty array, with the current time
            // as update time.
            setCompValue(ProfileField.LOCATION_LAT, Float.MAX_VALUE, null);
            setCompValue(ProfileField.LOCATION_LON, Float.MAX_VALUE, null);
            setCompValue(ProfileField.LOCATION, EMPTY_BYTES2, null);
        }
    }

    //
    // SETTERS
    //

    @Nullable
    public synchronized Boolean setBoltValue(@Nullable String boltId, int appProfileId, @NonNull DeviceSetting bCfg,
                                             @NonNull Object value, @Nullable String intentTag) {
        // Returns true when a locally stored value changed, false when nothing changed or the
        // value lives elsewhere, and null when the write threw.
        int profileScope = BoltCfgManager.getProfileScope(bCfg);

        // 65535 implies scope 1 and any other id scope 2; a mismatch is only logged and the write
        // still goes ahead.
        int expectedProfileScope = appProfileId == 65535 ? 1 : 2;
        if (expectedProfileScope != profileScope) {
            Log2.warn(TAG, "setValue invalid profile", appProfileId, "for", bCfg);
        }

        // The access token is not written to the log
        Log2.debug(TAG, "setValue", boltId, appProfileId, bCfg,
                bCfg == DeviceSetting.SPECIALIZED_AUTH_KEY ? "***" : LogFormat.toDisplayString(value));

        try {
            // The same key getBoltCfgValue builds, so a read with the same device and profile sees
            // this write.
            final String key = CfgKey.buildKey(boltId, appProfileId, bCfg);

            final boolean isChange;

            switch (bCfg) {
                case FOLLOW_WITH_HEADING:
                case MELNOMEX_MODE_OVERRIDE_ALLOWED:
                case BUZZ_MARIO:
                case TOP_LED_NOTIF:
                case TOP_LED_WORKOUT:
                case TOP_LED_NAV:
                case BUZZ_NOTIF:
                case BUZZ_WORKOUT:
                case BUZZ_NAV:
                case ALERT_PHONE:
                case ALERT_MSG:
                case ALERT_EMAIL:
                case SEGMENTS_ENABLED:
                case SEGMENTS_AUTO_PAGE_CHANGE:
                case SEGMENTS_NOTIF_ON_OTHER_PAGES:
                case PLANS_NOTIF_ON_OTHER_PAGES:
                case PLANS_BUZZER:
                case AUTO_REROUTE:
                case AUTO_SET_ENABLED:
                case SEGMENTS_LEDS:
                case PLANS_LEDS:
                case BOLTAPP_WSM_MULTISPORT_ENABLED:
                case SEGMENTS_MUTED:
                case MUTE:
                case AUTO_UPDATE:
                case GPS_POS_ASSIST_VALID:
                case GPS_POS_ASSIST_DATA_REQ:
                case SEGMENTS_DURING_PLAN:
                case ENABLE_OPTICAL_HR:
                case DISPLAY_CFG_HIDE_TITLES:
                    // put* return whether the stored value changed; that flag alone decides
                    // whether a broadcast is sent.
                    isChange = boltStore.putBoolean2(key, (boolean) value);
                    break;

                case BOLT_BATTERY_STATUS:
                case BACKLIGHT_DURATION_SEC:
                case ZOOM_MIN_LEVEL:
                case USER_OUTDOOR_MODE:
                case AUTO_SHUTDOWN_DURATION:
                case LED_MODE:
                case LED_MODE_OVERRIDE:
                case THEME_COLOR:
                case UPGRADE_DOWNLOAD_PERCENT:
                case BOLT_BATTERY:
                case WIFI_NW_COUNT:
                case UPGRADE_STATE:
                case UPGRADE_STATE_ROM:
                case BACKLIGHT:
                case RUNNING_MODE:
                case POOL_LENGTH_CM:
                case RACE_LENGTH:
                case TRACK_LENGTH:
                case BODY_POSITION:
                case ALARM_NOTIF_TYPE:
                case SCHEDULED_DND_START_TIME_MIN:
                case SCHEDULED_DND_END_TIME_MIN:
                case WORKOUT_PAGE_COLOR_MODE:
                case BUTTON_SQUEEZE_CONFIG:
                    // The value must be an Integer; any other type throws a ClassCastException,
                    // which the catch below turns into a null result.
                    isChange = boltStore.putInt2(key, (int) value);
                    break;

                case FIRST_RUN_STATE:
                    isChange = boltStore.putInt2(key, (int) value);
                    break;

                case DND_END_TIME:

                case LAST_INTERACTION_TIME_SEC:
                    // Stored as epoch milliseconds, matching the TimeInstant returned on read.
                    isChange = boltStore.putLong2(key, ((TimeInstant) value).getEpochMillis());
                    break;

                case DND_INTERVAL:
                    // A TimePeriod is stored as its millisecond count.
                    isChange = boltStore.putLong2(key, ((TimePeriod) value).getMillisValue());
                    break;

                case BOLTAPP_VERSION:
                case SERIAL_NUMBER:
                    isChange = boltStore.putString2(key, (String) value);
                    break;

                case DISPLAY_CFG:

                case WATCHFACE_CFG:

                case PAGE_DEFN:

                case SOUNDS_MASK:
                case VIBRATIONS_MASK:
                case DND_MASK:
                case _247_MASK:
                    // The array is handed to SharedPrefs as is; a null value or another type ends
                    // in the catch block.
                    isChange = boltStore.putByteArray(key, (byte[]) value);
                    break;

                case SPECIALIZED_AUTH_KEY: {

                    // An empty token clears the share site, any other token replaces it; the
                    // share-site store reports whether anything changed.
                    final String token = (String) value;
                    ShareSiteDataStore shareSiteDataStore = new ShareSiteDataStore(getAppContext());
                    if (token.length() == 0) {
                        isChange = shareSiteDataStore.clearSite(ShareSite.SPECIALIZED.getCode());
                    } else {
                        isChange = shareSiteDataStore.setTokens(ShareSite.SPECIALIZED, token, null);
                    }
                    break;
                }

                case SPECIALIZED_STAGING_URL:
                    // Kept by SpecializedClient; no broadcast is sent for it.
                    SpecializedClient.setStagingUrl((String) value);
                    isChange = false;
                    break;

                case INCLUDE_ZERO_IN_AVG_CADENCE:
                    // Per-profile values owned by the superclass are written there; isChange stays
                    // false so this method sends no device-setting broadcast itself.
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.INCLUDE_ZERO_IN_AVG_CADENCE, value, null, null);
                    isChange = false;
                    break;
                case INCLUDE_ZERO_IN_AVG_POWER:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.INCLUDE_ZERO_IN_AVG_POWER, value, null, null);
                    isChange = false;
                    break;
                case PLAN_AUTO_LAP_ON_INTERVAL:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.PLAN_AUTO_LAP_ON_INTERVAL, value, null,
                            null);
                    isChange = false;
                    break;
                case AUTO_UPLOAD_ENABLED:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.AUTO_UPLOAD_ENABLED, value, null, null);
                    isChange = false;
                    break;
                case AUTO_LAP_TIME:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.AUTO_LAP_TIME, value, null, null);
                    isChange = false;
                    break;
                case AUTO_LAP_DIST:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.AUTO_LAP_DIST, value, null, null);
                    isChange = false;
                    break;
                case AUTO_LAP_MODE:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.AUTO_LAP_MODE, value, null, null);
                    isChange = false;
                    break;
                case WORKOUT_TYPE:
                    // WORKOUT_TYPE is unboxed to int first, so a non-Integer value throws here.
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.WORKOUT_TYPE, (int) value, null, null);
                    isChange = false;
                    break;
                case APP_PROFILE:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.APP_PROFILE, value, null, null);
                    isChange = false;
                    break;
                case LOG_LEVEL:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.LOG_LEVEL, value, null, null);
                    isChange = false;
                    break;
                case RELEASE_CHANNEL:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.RELEASE_CHANNEL, value, null, null);
                    isChange = false;
                    break;
                case ENABLED_CLM_TYPES:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.ENABLED_CLM_TYPES, value, null, null);
                    isChange = false;
                    break;
                case PMS_SESSION_INDEX:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.PMS_SESSION_INDEX, value, null, null);
                    isChange = false;
                    break;
                case GPS_OVERRIDE:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.GPS_OVERRIDE, value, null, null);
                    isChange = false;
                    break;
                case RADAR_CFG:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.RADAR_CFG, value, null, null);
                    isChange = false;
                    break;
                case PMS_CFG:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.PMS_CFG, value, null, null);
                    isChange = false;
                    break;
                case AUTO_PAUSE_SPEED:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.AUTO_PAUSE_SPEED, value, null, null);
                    isChange = false;
                    break;
                case PROFILE_ID_NEXT:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.PROFILE_ID_NEXT, value, null, null);
                    isChange = false;
                    break;
                case PROFILE_ID:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.PROFILE_ID, value, null, null);
                    isChange = false;
                    break;
                case PROFILE_IDS:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.PROFILE_IDS, value, null, null);
                    isChange = false;
                    break;
                case PROFILE_NAME:
                    setValueInternal(boltId, appProfileId, ProfileSettingKey.PROFILE_NAME, value, null, null);
                    isChange = false;
                    break;
                // An unlisted setting is ignored and returns false.
                default:
                    isChange = false;
                    break;
            }

            // Listeners hear only about real changes to local values, tagged with the caller's
            // intentTag.
            if (isChange) {
                notifyBoltCfgChanged(boltId, appProfileId, bCfg, intentTag);
            }

            return isChange;

        } catch (Exception e) {
            // Any failure, including a value of the wrong type, is logged and the method returns
            // null.
            Log2.debug(TAG, "setValue Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Forwarded fields go to the superclass user settings with the given time, while local fields
     * go to compStore. The local update time is written afterwards in every case.
     */
    public synchronized void setCompValue(@NonNull ProfileField compCfg, @NonNull Object value, @Nullable Long timeMs) {
        Log2.debug(TAG, "setValue", compCfg, LogFormat.toDisplayString(value), timeMs);

        try {
            final String key = compKey(compCfg);

            final boolean isChange;

            switch (compCfg) {
                case AUTO_UPLOAD_MASK:
                    // The incoming mask uses the share-site order; remapFromShareOrder applies it
                    // onto the stored mask, which is then saved in the superclass order.
                    byte[] existing = (byte[]) getProfileValue(null, 65535, ProfileSettingKey.AUTO_UPLOAD_MASK);
                    ShareSiteMapper.remapFromShareOrder(existing, (byte[]) value);
                    setUserValue(ProfileSettingKey.AUTO_UPLOAD_MASK, existing, timeMs);
                    isChange = false;
                    break;

                case DOB:
                    // Forwarded fields set isChange false; any broadcast for them comes from
                    // notifyCfgChanged when the superclass reports the user key.
                    setUserValue(ProfileSettingKey.DOB, value, timeMs);
                    isChange = false;
                    break;

                case HEIGHT_CM:
                    setUserValue(ProfileSettingKey.HEIGHT_CM, value, timeMs);
                    isChange = false;
                    break;

                case HR_BURN_RATE:
                    setUserValue(ProfileSettingKey.HR_BURN_RATE, value, timeMs);
                    isChange = false;
                    break;

                case HR_BURST_RATE:
                    setUserValue(ProfileSettingKey.HR_BURST_RATE, value, timeMs);
                    isChange = false;
                    break;

                case HR_MAX:
                    setUserValue(ProfileSettingKey.HR_MAX, value, timeMs);
                    isChange = false;
                    break;

                case HR_RESTING:
                    setUserValue(ProfileSettingKey.HR_RESTING, value, timeMs);
                    isChange = false;
                    break;

                case HR_ZONE_1_CEIL:
                    setUserValue(ProfileSettingKey.HR_ZONE_1_CEIL, value, timeMs);
                    isChange = false;
                    break;

                case HR_ZONE_2_CEIL:
                    setUserValue(ProfileSettingKey.HR_ZONE_2_CEIL, value, timeMs);
                    isChange = false;
                    break;

                case HR_ZONE_3_CEIL:
                    setUserValue(ProfileSettingKey.HR_ZONE_3_CEIL, value, timeMs);
                    isChange = false;
                    break;

                case HR_ZONE_4_CEIL:
                    setUserValue(ProfileSettingKey.HR_ZONE_4_CEIL, value, timeMs);
                    isChange = false;
                    break;

                case POWER_FTP:
                    setUserValue(ProfileSettingKey.POWER_FTP, value, timeMs);
                    isChange = false;
                    break;

                case PWR_ZONE_1_CEIL:
                    setUserValue(ProfileSettingKey.PWR_ZONE_1_CEIL, value, timeMs);
                    isChange = false;
                    break;

                case PWR_ZONE_2_CEIL:
                    setUserValue(ProfileSettingKey.PWR_ZONE_2_CEIL, value, timeMs);
                    isChange = false;
                    break;

                case PWR_ZONE_3_CEIL:
                    setUserValue(ProfileSettingKey.PWR_ZONE_3_CEIL, value, timeMs);
                    isChange = false;
                    break;

                case PWR_ZONE_4_CEIL:
                    setUserValue(ProfileSettingKey.PWR_ZONE_4_CEIL, value, timeMs);
                    isChange = false;
                    break;

                case PWR_ZONE_5_CEIL:
                    setUserValue(ProfileSettingKey.PWR_ZONE_5_CEIL, value, timeMs);
                    isChange = false;
                    break;

                case PWR_ZONE_6_CEIL:
                    setUserValue(ProfileSettingKey.PWR_ZONE_6_CEIL, value, timeMs);
                    isChange = false;
                    break;

                case PWR_ZONE_7_CEIL:
                    setUserValue(ProfileSettingKey.PWR_ZONE_7_CEIL, value, timeMs);
                    isChange = false;
                    break;

                case PWR_ZONE_COUNT:
                    setUserValue(ProfileSettingKey.PWR_ZONE_COUNT, value, timeMs);
                    isChange = false;
                    break;

                case FIRST_DAY_OF_WEEK:
                    setUserValue(ProfileSettingKey.FIRST_DAY_OF_WEEK, value, timeMs);
                    isChange = false;
                    break;

                case SPD_ZONE_1_CEIL:
                    setUserValue(ProfileSettingKey.SPD_ZONE_1_CEIL, value, timeMs);
                    isChange = false;
                    break;

                case SPD_ZONE_2_CEIL:
                    setUserValue(ProfileSettingKey.SPD_ZONE_2_CEIL, value, timeMs);
                    isChange = false;
                    break;

                case SPD_ZONE_3_CEIL:
                    setUserValue(ProfileSettingKey.SPD_ZONE_3_CEIL, value, timeMs);
                    isChange = false;
                    break;

                case SPD_ZONE_4_CEIL:
                    setUserValue(ProfileSettingKey.SPD_ZONE_4_CEIL, value, timeMs);
                    isChange = false;
                    break;

                case TIME_FMT:
                    setUserValue(ProfileSettingKey.TIME_FMT, value, timeMs);
                    isChange = false;
                    break;

                case WEIGHT_HG:
                    setUserValue(ProfileSettingKey.WEIGHT_HG, value, timeMs);
                    isChange = false;
                    break;

                case GENDER:
                    setUserValue(ProfileSettingKey.GENDER, value, timeMs);
                    isChange = false;
                    break;

                case MALE:
                    // MALE is read-only: it is derived from gender, so only the log line results.
                    Log2.warn(TAG, "setValue set MALE is no longer supported, set GENDER");
                    isChange = false;
                    break;

                case TODAYS_PLAN_WORLD_TOUR:
                    setUserValue(ProfileSettingKey.TODAYS_PLAN_WORLD_TOUR, value, timeMs);
                    isChange = false;
                    break;

                case AUTO_RIVAL_DATA_BROADCAST:
                    setUserValue(ProfileSettingKey.AUTO_RIVAL_DATA_BROADCAST, value, timeMs);
                    isChange = false;
                    break;

                case METRIC_SPEED_DISTANCE:
                    setUserValue(ProfileSettingKey.METRIC_SPEED_DISTANCE, value, timeMs);
                    isChange = false;
                    break;

                case METRIC_ELEVATION:
                    setUserValue(ProfileSettingKey.METRIC_ELEVATION, value, timeMs);
                    isChange = false;
                    break;

                case METRIC_TEMPERATURE:
                    setUserValue(ProfileSettingKey.METRIC_TEMPERATURE, value, timeMs);
                    isChange = false;
                    break;

                case METRIC_WEIGHT:
                    setUserValue(ProfileSettingKey.METRIC_WEIGHT, value, timeMs);
                    isChange = false;
                    break;

                case LIFESTYLE:
                    setUserValue(ProfileSettingKey.LIFESTYLE, value, timeMs);
                    isChange = false;
                    break;

                case BOLT_TIME:
                case BOLT_TIME_INFO:
                    // Time fields are computed on every read, so a write is reported and dropped.
                    Log2.reportAssertion("Set cfg is not supported " + compCfg);
                    isChange = false;
                    break;

                case BOLT_TIME_ZONE:
                    setUserValue(ProfileSettingKey.TIME_ZONE, value, timeMs);
                    isChange = false;
                    break;

                case LOCALE:
                    setUserValue(ProfileSettingKey.LOCALE, value, timeMs);
                    isChange = false;
                    break;

                case PHONE_BATTERY:
                    // The value must be an Integer; the stored default was 50.
                    isChange = compStore.putInt2(key, (Integer) value);
                    break;

                case LOCATION_LAT:
                case LOCATION_LON:
                    isChange = compStore.putFloat2(key, (Float) value);
                    break;

                case TARGET_DAILY_CALORIES:
                    setUserValue(ProfileSettingKey.TARGET_DAILY_CALORIES, value, timeMs);
                    isChange = false;
                    break;

                case TARGET_WEEKLY_CALORIES:
                    setUserValue(ProfileSettingKey.TARGET_WEEKLY_CALORIES, value, timeMs);
                    isChange = false;
                    break;

                case TARGET_WEEKLY_ACTIVE_TIME:
                    setUserValue(ProfileSettingKey.TARGET_WEEKLY_ACTIVE_TIME, value, timeMs);
                    isChange = false;
                    break;

                case TARGET_WEEKLY_BIKE_DISTANCE:
                    setUserValue(ProfileSettingKey.TARGET_WEEKLY_BIKE_DISTANCE, value, timeMs);
                    isChange = false;
                    break;

                case TARGET_DAILY_STEPS:
                    setUserValue(ProfileSettingKey.TARGET_DAILY_STEPS, value, timeMs);
                    isChange = false;
                    break;

                case TARGET_WEEKLY_SWIM_DISTANCE:
                    setUserValue(ProfileSettingKey.TARGET_WEEKLY_SWIM_DISTANCE, value, timeMs);
                    isChange = false;
                    break;

                case TARGET_WEEKLY_RUN_DISTANCE:
                    setUserValue(ProfileSettingKey.TARGET_WEEKLY_RUN_DISTANCE, value, timeMs);
                    isChange = false;
                    break;

                case PAIRED_ELEMNT_CFG:
                case _247_WEEK_SUMMARY:
                case LOCATION:
                    // Byte-array fields are stored locally and broadcast when their bytes change.
                    isChange = compStore.putByteArray(key, (byte[]) value);
                    break;

                default:
                    isChange = false;
            }

            // Without a caller time the current clock is used, e.g. setUserLocation(null) stamps
            // the clearing time.
            long updateTime = (timeMs == null ? TimeInstant.currentMillis() : timeMs);
            // Written even when nothing was stored, so getCfgUpdateTime for a local field reflects
            // the last call.
            compStore.putLong2(compUpdateTimeKey(compCfg), updateTime);

            // Only local fields can set isChange; forwarded ones rely on notifyCfgChanged.
            if (isChange) {
                notifyCompCfgChanged(compCfg);
            }
        } catch (Exception e) {
            Log2.debug(TAG, "setValue Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * Each device-side setting is passed to the superclass overload that takes a SettingKey; that
     * path ends in notifySensorCfgChanged, which repeats the change as a BikeSetting broadcast.
     */
    public synchronized void setSensorValue(@Nullable String boltId, int sensorId, @NonNull BikeSetting sensorCfg,
                                            @NonNull Object value, @Nullable String intentTag) {
        Log2.debug(TAG, "setValue", boltId, sensorId, sensorCfg, LogFormat.toDisplayString(value) + " " + intentTag);

        try {
            // BikeSetting values without a case are dropped silently.
            switch (sensorCfg) {
                case DISPLAY_NAME:
                    setSensorValue(boltId, sensorId, SettingKey.DISPLAY_NAME, value, intentTag);
                    break;
                case WHEEL_CIRC_MM:
                    setSensorValue(boltId, sensorId, SettingKey.WHEEL_CIRC_MM, value, intentTag);
                    break;
                case WHEEL_CIRC_AUTO_CAL:
                    setSensorValue(boltId, sensorId, SettingKey.WHEEL_CIRC_AUTO_CAL, value, intentTag);
                    break;
                case SENSOR_LOCATION:
                    setSensorValue(boltId, sensorId, SettingKey.SENSOR_LOCATION, value, intentTag);
                    break;
                case FRONT_GEAR_CFG:
                    // Gear configs arrive as bytes and are decoded; true marks the front set and
                    // false the rear.
                    CruxElvaRexCfg frontGearCfg = CruxElvaRexCfg.decode((byte[]) value, true);
                    // Bytes that cannot be decoded are ignored, leaving the previous config.
                    if (frontGearCfg != null) {
                        setSensorValue(boltId, sensorId, SettingKey.FRONT_GEAR_CFG, frontGearCfg, intentTag);
                    }
                    break;
                case REAR_GEAR_CFG:
                    CruxElvaRexCfg rearGearCfg = CruxElvaRexCfg.decode((byte[]) value, false);
                    if (rearGearCfg != null) {
                        setSensorValue(boltId, sensorId, SettingKey.REAR_GEAR_CFG, rearGearCfg, intentTag);
                    }
                    break;
                case CRANK_LENGTH_M:
                    setSensorValue(boltId, sensorId, SettingKey.CRANK_LENGTH_M, value, intentTag);
                    break;
                case CTF_OFFSET_HZ:
                    setSensorValue(boltId, sensorId, SettingKey.CTF_OFFSET_HZ, value, intentTag);
                    break;
                case ODOMETER_M:
                    setSensorValue(boltId, sensorId, SettingKey.ODOMETER_M, value, intentTag);
                    break;
                case CHARGE_COUNT:
                    setSensorValue(boltId, sensorId, SettingKey.CHARGE_COUNT, value, intentTag);
                    break;
            }
        } catch (Exception e) {
            Log2.debug(TAG, "setValue Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * All-profile key; broadcast only if the mode changed.
     */
    public synchronized void setWorkoutPageColorMode(@Nullable String boltId, int nWorkoutPageColorMode) {
        setBoltValue(boltId, 65535, DeviceSetting.WORKOUT_PAGE_COLOR_MODE, nWorkoutPageColorMode, null);
    }

    //
    // HELPER CLASS
    //

    private static class CfgKey {

        /**
         * The setting this key belongs to.
         */
        @NonNull
        final DeviceSetting type;

        /**
         * The storage string produced by buildKey.
         */
        @NonNull
        final String key;

        /**
         * @see CfgKey#buildKey
         */
        CfgKey(@NonNull DeviceSetting bCfg, @NonNull String key) {
            // Pairs a setting with its key; buildKey alone makes the strings used for storage.
            this.type = bCfg;
            this.key = key;
        }

        /**
         * Each bolt cfg with a unique per bolt appProfileId has its own key (type)
         */
        @NonNull
        static String buildKey(@Nullable String boltId, int appProfileId, @NonNull DeviceSetting type) {

            // A null device id is stored as "", so calls with null and with "" share the same key.
            if (boltId == null) {
                boltId = "";
            }

            // The all-profile id 65535 omits cfgProfileId: code 5 with device "AB" gives
            // {"type":5,"boltId":"AB"}, while profile 3 gives
            // {"type":5,"boltId":"AB","cfgProfileId":3}. Changing this format orphans every stored
            // device setting.
            return (appProfileId == 65535)
                    ? "{\"type\":" + type.getCode() + ",\"boltId\":\"" + boltId + "\"}"

                    : "{\"type\":" + type.getCode() + ",\"boltId\":\"" + boltId + "\",\"cfgProfileId\":" + appProfileId + "}";
        }
    }
}
