/*
 * Declares the interface for working with a device: groups of int constants for modes, states and
 * message codes, enums that map device settings, profile fields and bike settings to numeric codes
 * and back, an immutable map tile pack status, and a listener whose callbacks carry those same
 * types. Requests go through the set, send and request methods, which return boolean. Values
 * arrive through BoltEventListener, which is attached with setListener and detached with
 * removeListener. The only shared mutable state is the two static code maps, which DeviceSetting
 * and ProfileField fill once when each class is initialized.
 */
package app.bolt.transfer;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.TimeInstant;
import app.device.api.BaseDevice;

import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Set;
import java.util.TimeZone;

/**
 * Types nested in an interface are implicitly public and static, so each constant group and enum
 * here is reached as BoltDeviceApi.X without needing a device instance.
 */
public interface BoltDeviceApi extends BaseDevice {

    /**
     * The four modes use 0 to 3, so BOTH (3) equals ANT | BLE (1 | 2) as a number.
     */
    class ChannelMode {
        public static final int NONE = 0,
                ANT = 1,
                BLE = 2,
                BOTH = 3;

        /**
         * This marker annotation has SOURCE retention and no elements, so it lists no allowed
         * values and the compiler drops it; it documents intent and checks nothing at runtime,
         * like the other Def annotations here.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ChannelModeDef {
        }
    }

    /**
     * Codes are not checked for uniqueness, unlike DeviceSetting and ProfileField, and there is a
     * gap at 8; a duplicate code would make fromCode always resolve to the earlier constant.
     */
    enum BikeSetting {
        DISPLAY_NAME(0x01),
        WHEEL_CIRC_MM(0x00),
        WHEEL_CIRC_AUTO_CAL(0x02),
        FRONT_GEAR_CFG(0x03),
        REAR_GEAR_CFG(0x04),
        CRANK_LENGTH_M(0x05),
        SENSOR_LOCATION(0x06),
        CTF_OFFSET_HZ(7),
        ODOMETER_M(9),
        CHARGE_COUNT(10);

        /**
         * values() builds a new array on every call, so the array is cached once for fromCode to
         * scan.
         */
        @NonNull
        public static final BikeSetting[] VALUES = BikeSetting.values();

        private final int code;

        BikeSetting(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear scan in declaration order that returns the first constant whose code matches; for
         * example fromCode(0x00) gives WHEEL_CIRC_MM and fromCode(8) gives null, so callers must
         * handle null.
         */
        @Nullable
        public static BikeSetting fromCode(int code) {
            for (BikeSetting bikeSetting : VALUES) {
                if (bikeSetting.code == code) {
                    return bikeSetting;
                }
            }

            return null;
        }
    }

    class ConnectionMode {
        public static final int DISCONNECTED = 0,
                CONNECTING = 1,
                CONNECTED = 2,
                PAIRING = 3;

        @Retention(RetentionPolicy.SOURCE)
        public @interface ConnectionModeDef {
        }
    }

    /**
     * Only 1 and 2 are defined, so 0 is not a valid directory here.
     */
    class StorageDir {
        public static final int APP_DATA = 1,
                MAPS = 2;

        /**
         * Unknown values are reported through Log2.reportAssertion and map to "ERR" instead of
         * throwing; dirToString(0), for example, returns "ERR".
         */
        @NonNull
        public static String dirToString(int dir) {
            switch (dir) {
                case APP_DATA:
                    return "APP_DATA_DIR";
                case MAPS:
                    return "MAPS_DIR";
                default:
                    Log2.reportAssertion(dir);
                    return "ERR";
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface StorageDirDef {
        }
    }

    class PrideTecMessage {
        public static final int GET_ALL_STATUSES = 0,
                FINISHED_GET_ALL_STATUSES = 1,
                DOWNLOAD = 2,
                DELETE = 3,
                STATUS = 4,
                MAP_PACK_VERSION = 5,
                CANCEL_DOWNLOAD = 6;

        /**
         * Same pattern as dirToString: each defined type maps to its constant name, and any other
         * value is reported and returns "ERR".
         */
        @NonNull
        public static String typeToString(int type) {
            switch(type) {
                case GET_ALL_STATUSES:
                    return "GET_ALL_STATUSES";
                case FINISHED_GET_ALL_STATUSES:
                    return "FINISHED_GET_ALL_STATUSES";
                case DOWNLOAD:
                    return "DOWNLOAD";
                case DELETE:
                    return "DELETE";
                case STATUS:
                    return "STATUS";
                case MAP_PACK_VERSION:
                    return "MAP_PACK_VERSION";
                case CANCEL_DOWNLOAD:
                    return "CANCEL_DOWNLOAD";
                default:
                    Log2.reportAssertion(type);
                    return "ERR";
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface PrideTecMessageDef {
        }
    }

    class MessageCode {
        public static final int
                NONE = 0x0,
                DATA = 0x1,
                REQUEST = 0x2,
                ACK = 0x3,
                STATUS = 0x4,
                EVENT = 0x5,
                NACK = 0x6;

        @Retention(RetentionPolicy.SOURCE)
        public @interface MessageCodeDef {
        }
    }

    /**
     * Immutable snapshot of one pack: all fields are final and there are no setters, so a status
     * change means building a new instance.
     */
    class MapTilePackStatus {
        private final long id;
        private final int status;
        /**
         * Being a byte, progress holds -128 to 127; toString prints it followed by "%".
         */
        private final byte progress;
        private final int version;
        /**
         * Null when no size is known; toString then prints sizeOnDiskKb as -1.
         */
        @Nullable
        private final Long sizeOnDisk;

        /**
         * The parameter order (id, status, version, progress, sizeOnDisk) differs from the field
         * order, so callers must pass version third and progress fourth.
         */
        public MapTilePackStatus(long id, int status, int version, byte progress, @Nullable Long sizeOnDisk) {
            this.id = id;
            this.status = status;
            this.progress = progress;
            this.version = version;
            this.sizeOnDisk = sizeOnDisk;
        }

        public byte getProgress() {
            return progress;
        }

        @Nullable
        public Long getSizeOnDisk() {
            return sizeOnDisk;
        }

        public int getStatus() {
            return status;
        }

        public long getId() {
            return id;
        }

        public int getVersion() {
            return version;
        }

        /**
         * Returns true only for FAILED, DOWNLOADING, QUEUED and LOADING; NONE, SAVED and the two
         * REQUESTED_ states give false.
         */
        public boolean isDownloadable() {
            switch (status) {
                case MapTileState.NONE:
                case MapTileState.SAVED:
                    return false;
                case MapTileState.FAILED:
                case MapTileState.DOWNLOADING:
                case MapTileState.QUEUED:
                case MapTileState.LOADING:
                    return true;
                case MapTileState.REQUESTED_DOWNLOAD:
                case MapTileState.REQUESTED_DELETE:
                    return false;
                // A status outside MapTileState is reported and treated as not downloadable rather
                // than throwing.
                default:
                    Log2.reportAssertion(status);
                    return false;
            }
        }

        /**
         * Only SAVED counts here, so a pack in DOWNLOADING or LOADING is not saved even if part of
         * it is already stored.
         */
        public boolean isSaved() {
            return status == MapTileState.SAVED;
        }

        @NonNull
        @Override
        public String toString() {
            // Starts at -1 so that a null size prints as -1 instead of failing on unboxing.
            long sizeOnDiskKb = -1;
            if (sizeOnDisk != null) {
                // Integer division by 1000 truncates: 2,500,000 bytes prints as 2500 and 1,999
                // prints as 1.
                sizeOnDiskKb = sizeOnDisk / 1000;
            }
            return "BMapTilePackStatus [id=" + id + " " + MapTileState.stateToString(status)
                    + " version=" + version + " progress=" + progress + "% sizeOnDiskKb=" + sizeOnDiskKb + "]";
        }
    }

    /**
     * States 0 to 5 are one contiguous range; REQUESTED_DOWNLOAD and REQUESTED_DELETE sit apart at
     * 100 and 101, so no new state in the low range can collide with them.
     */
    class MapTileState {
        public static final int NONE = 0,
                SAVED = 1,
                FAILED = 2,
                DOWNLOADING = 3,
                QUEUED = 4,
                LOADING = 5,
                REQUESTED_DOWNLOAD = 100,
                REQUESTED_DELETE = 101;

        /**
         * Unknown states are reported and return "ERR", which also means toString of
         * MapTilePackStatus never throws on a bad status.
         */
        @NonNull
        public static String stateToString(int state) {
            switch (state) {
                case NONE:
                    return "NONE";
                case SAVED:
                    return "SAVED";
                case FAILED:
                    return "FAILED";
                case DOWNLOADING:
                    return "DOWNLOADING";
                case QUEUED:
                    return "QUEUED";
                case LOADING:
                    return "LOADING";
                case REQUESTED_DOWNLOAD:
                    return "REQUESTED_DOWNLOAD";
                case REQUESTED_DELETE:
                    return "REQUESTED_DELETE";
                default:
                    Log2.reportAssertion(state);
                    return "ERR";
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface MapTileStateDef {
        }
    }

    class SyncStatus {
        public static final int NOT_SYNCED = 0,
                SYNC_IN_PROGRESS = 1,
                SYNCED = 2;

        /**
         * Maps the three sync states to names; any other value is reported and returns "ERR".
         */
        @NonNull
        public static String statusToString(int status) {
            switch (status) {
                case NOT_SYNCED:
                    return "NOT_SYNCED";
                case SYNC_IN_PROGRESS:
                    return "SYNC_IN_PROGRESS";
                case SYNCED:
                    return "SYNCED";
                default:
                    Log2.reportAssertion(status);
                    return "ERR";
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface SyncStatusDef {
        }
    }

    /**
     * Constants are not listed in code order, so code lookups go through codeMap and never through
     * ordinal().
     */
    enum DeviceSetting {
        SEGMENTS_ENABLED(0x21),
        SEGMENTS_AUTO_PAGE_CHANGE(0x22),
        SEGMENTS_NOTIF_ON_OTHER_PAGES(0x23),
        SEGMENTS_LEDS(0x24),
        SEGMENTS_MUTED(0x25),
        UPGRADE_STATE(0x1C),
        UPGRADE_STATE_ROM(0x5B),
        UPGRADE_DOWNLOAD_PERCENT(0x1D),
        DND_END_TIME(0x1E),
        DND_INTERVAL(0x1F),
        AUTO_LAP_MODE(0x18),
        AUTO_LAP_DIST(0x19),
        AUTO_LAP_TIME(0x1A),
        ALERT_EMAIL(0x0F),
        ALERT_MSG(0x0E),
        ALERT_PHONE(0x0D),
        AUTO_PAUSE_SPEED(0x0C),
        AUTO_SHUTDOWN_DURATION(0x11),
        AUTO_UPLOAD_ENABLED(0x01),
        BACKLIGHT(0x00),
        BACKLIGHT_DURATION_SEC(0x1B),
        BOLT_BATTERY(0x02),
        BOLT_BATTERY_STATUS(0x4A),
        BOLTAPP_VERSION(0x13),
        BUZZ_MARIO(0x0B),
        BUZZ_NAV(0x0A),
        BUZZ_NOTIF(0x09),
        BUZZ_WORKOUT(0x08),
        FIRST_RUN_STATE(0x17),
        FOLLOW_WITH_HEADING(0x20),
        MELNOMEX_MODE_OVERRIDE_ALLOWED(0x14),
        LED_MODE(0x04),
        LED_MODE_OVERRIDE(0x15),
        MUTE(0x12),
        TOP_LED_NAV(0x07),
        TOP_LED_NOTIF(0x06),
        TOP_LED_WORKOUT(0x05),
        ZOOM_MIN_LEVEL(0x16),
        WORKOUT_TYPE(0x26),
        USER_OUTDOOR_MODE(0x27),
        PAGE_DEFN(0x29),
        WIFI_NW_COUNT(0x2A),
        INCLUDE_ZERO_IN_AVG_CADENCE(0x2B),
        INCLUDE_ZERO_IN_AVG_POWER(0x31),
        PLANS_NOTIF_ON_OTHER_PAGES(0x2C),
        PLANS_BUZZER(0x2D),
        PLANS_LEDS(0x2E),
        SEGMENTS_DURING_PLAN(0x2F),
        PLAN_AUTO_LAP_ON_INTERVAL (0x30),
        PROFILE_IDS(0x32),
        PROFILE_ID(0x33),
        PROFILE_NAME (0x34),
        DISPLAY_CFG(0x35),
        WATCHFACE_CFG(0x39),
        POOL_LENGTH_CM(0x3A),
        THEME_COLOR(0x3B),
        ENABLED_CLM_TYPES(0x62),
        PROFILE_ID_NEXT(0x3F),
        GPS_OVERRIDE(0x40),
        ENABLE_OPTICAL_HR(0x41),
        RUNNING_MODE(0x43),
        RACE_LENGTH(0x44),
        TRACK_LENGTH(0x45),
        AUTO_UPDATE(0x38),
        LAST_INTERACTION_TIME_SEC(0x46),
        AUTO_SET_ENABLED(0x48),
        SERIAL_NUMBER(0x4B),
        AUTO_REROUTE(0x4C),
        ALARM_NOTIF_TYPE(0x4E),
        SOUNDS_MASK(0x4F),
        VIBRATIONS_MASK(0x50),
        DND_MASK(0x53),
        SCHEDULED_DND_START_TIME_MIN(0x51),
        SCHEDULED_DND_END_TIME_MIN(0x52),
        RADAR_CFG(0x54),
        PMS_CFG(0x55),
        PMS_SESSION_INDEX(0x56),
        BODY_POSITION(0x57),
        SPECIALIZED_AUTH_KEY(0x58),
        SPECIALIZED_STAGING_URL(0x59),
        GPS_POS_ASSIST_VALID(0x5A),
        GPS_POS_ASSIST_DATA_REQ(0x60),
        BOLTAPP_WSM_MULTISPORT_ENABLED(0x5C),
        APP_PROFILE(0x42),
        LOG_LEVEL(0x5D),
        RELEASE_CHANNEL(0x5E),
        _247_MASK (0x5F),
        WORKOUT_PAGE_COLOR_MODE(0x61),
        BUTTON_SQUEEZE_CONFIG(0x63),
        DISPLAY_CFG_HIDE_TITLES (0x64),

        /**
         * The lone semicolon ends the constant list, which lets a new constant be added after the
         * trailing comma without touching other lines.
         */
        ;

        private final int code;

        /**
         * Static fields initialize in textual order after the constants, so codeMap must stay
         * declared above the static block; if it were moved below, the block would run on a null
         * map.
         */
        @NonNull
        private static SparseArray<DeviceSetting> codeMap = new SparseArray<>();

        /**
         * Declared before the static block for the same reason, so the loop sees the filled array.
         */
        @NonNull
        public static final DeviceSetting[] VALUES = DeviceSetting.values();

        static {
            for (DeviceSetting value : VALUES) {
                // A repeated code throws AssertionError during class initialization, which makes
                // first use of DeviceSetting fail with ExceptionInInitializerError and later uses
                // fail with NoClassDefFoundError, so duplicate codes cannot go unnoticed.
                if (codeMap.indexOfKey(value.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                codeMap.put(value.code, value);
            }
        }

        DeviceSetting(int code) {
            this.code = code;
        }

        /**
         * SparseArray.get returns null for a missing key; for example fromCode(0x21) gives
         * SEGMENTS_ENABLED, while fromCode(0x03), which no constant uses, gives null.
         */
        @Nullable
        public static DeviceSetting fromCode(int code) {
            return codeMap.get(code);
        }

        public int getCode() {
            return code;
        }

        /**
         * True for exactly four constants: APP_PROFILE, RELEASE_CHANNEL, LOG_LEVEL and
         * ENABLED_CLM_TYPES; every other setting falls through to false.
         */
        public boolean isSpecialSetting() {
            switch (this) {
                case APP_PROFILE:
                case RELEASE_CHANNEL:
                case LOG_LEVEL:
                case ENABLED_CLM_TYPES:
                    return true;
            }
            return false;
        }

        /**
         * Accepts 0, 1, 3, 4 and 5 for any setting, and 2 only when isBooleanSetting holds;
         * ALERT_EMAIL with 2 gives true, BACKLIGHT with 2 gives false.
         */
        public boolean isValidValue(int value) {
            switch (value) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 5:
                    break;
                case 2:
                    if (!isBooleanSetting()) {
                        return false;
                    }
                    break;
                // Any value outside 0 to 5, for example 7, is reported through Log2 and rejected
                // whatever the setting.
                default:
                    Log2.reportAssertion(value);
                    return false;
            }
            return true;
        }

        /**
         * The set of constants that accept value 2 in isValidValue; a setting left out of this
         * switch rejects 2.
         */
        private boolean isBooleanSetting() {
            switch (this) {
                case ALERT_EMAIL:
                case ALERT_MSG:
                case ALERT_PHONE:
                case AUTO_PAUSE_SPEED:
                case AUTO_SHUTDOWN_DURATION:
                case AUTO_LAP_MODE:
                case AUTO_LAP_DIST:
                case AUTO_LAP_TIME:
                case BOLT_BATTERY:
                case DISPLAY_CFG:
                case DND_END_TIME:
                case DND_INTERVAL:
                case BOLTAPP_VERSION:
                case PAGE_DEFN:
                    return true;
                default:
                    return false;
            }
        }
    }

    class AntMode {
        public static final int OFF = 0,
                ON = 1,
                PAIRED = 2;

        @Retention(RetentionPolicy.SOURCE)
        public @interface AntModeDef {
        }
    }

    /**
     * Like DeviceSetting, codes are not in declaration order and lookups go through codeMap.
     */
    enum ProfileField {

        BOLT_TIME(0x17),
        BOLT_TIME_ZONE(0x18),
        BOLT_TIME_INFO(0x2B),
        DOB(0x03),
        HEIGHT_CM(0x01),
        HR_BURN_RATE(0x13),
        HR_BURST_RATE(0x14),
        HR_MAX(0x0d),
        HR_RESTING(0x08),
        HR_ZONE_1_CEIL(0x09),
        HR_ZONE_2_CEIL(0x0a),
        HR_ZONE_3_CEIL(0x0b),
        HR_ZONE_4_CEIL(0x0c),
        LIFESTYLE(0x0f),
        LOCALE(0x06),
        MALE(0x04),
        GENDER (0x3C),
        METRIC_SPEED_DISTANCE(0x05),
        METRIC_ELEVATION(0x23),
        METRIC_TEMPERATURE(0x24),
        METRIC_WEIGHT(0x25),
        PHONE_BATTERY(0x16),
        POWER_FTP(0x07),
        PWR_ZONE_1_CEIL(0x1D),
        PWR_ZONE_2_CEIL(0x1E),
        PWR_ZONE_3_CEIL(0x1F),
        PWR_ZONE_4_CEIL(0x20),
        PWR_ZONE_5_CEIL(0x26),
        PWR_ZONE_6_CEIL(0x27),
        PWR_ZONE_7_CEIL(0x28),
        PWR_ZONE_COUNT(0x2A),
        SPD_ZONE_1_CEIL(0x19),
        SPD_ZONE_2_CEIL(0x1A),
        SPD_ZONE_3_CEIL(0x1B),
        SPD_ZONE_4_CEIL(0x1C),
        TIME_FMT(0x11),
        WEIGHT_HG(0x02),
        FIRST_DAY_OF_WEEK(0x2d),
        AUTO_UPLOAD_MASK(0x2e),
        TARGET_DAILY_STEPS(0x2f),
        TARGET_WEEKLY_BIKE_DISTANCE(0x30),
        TARGET_DAILY_CALORIES(0x31),
        TARGET_WEEKLY_RUN_DISTANCE(0x32),
        TARGET_WEEKLY_SWIM_DISTANCE(0x33),
        TARGET_WEEKLY_CALORIES(0x34),
        TARGET_WEEKLY_ACTIVE_TIME(0x35),
        LOCATION_LAT(0x37),
        LOCATION_LON(0x38),
        PAIRED_ELEMNT_CFG (0x39),
        _247_WEEK_SUMMARY (0x3A),
        TODAYS_PLAN_WORLD_TOUR (0x3b),
        AUTO_RIVAL_DATA_BROADCAST(0x3d),
        LOCATION(0x3e),
        ;

        /**
         * Must stay above the static block that fills it, for the same field-order reason as in
         * DeviceSetting.
         */
        @NonNull
        private static SparseArray<ProfileField> codeMap = new SparseArray<>();

        @NonNull
        public static final ProfileField[] VALUES = ProfileField.values();

        static {
            for (ProfileField value : VALUES) {
                if (codeMap.indexOfKey(value.code) >= 0) {
                    // Includes the clashing code in the message, for example "Non unique code 23"
                    // if two constants shared 0x17.
                    throw new AssertionError("Non unique code " + value.code);
                }
                codeMap.put(value.code, value);
            }
        }

        private final int code;

        ProfileField(int code) {
            this.code = code;
        }

        /**
         * Every current constant appears in one of the two groups; a new constant left out of both
         * is reported through Log2 and treated as false, so it would then reject value 2 in
         * isValidValue.
         */
        private boolean isUnsigned() {
            switch (this) {
                case AUTO_RIVAL_DATA_BROADCAST:
                case AUTO_UPLOAD_MASK:
                case BOLT_TIME:
                case BOLT_TIME_ZONE:
                case FIRST_DAY_OF_WEEK:
                case HR_BURN_RATE:
                case HR_BURST_RATE:
                case LIFESTYLE:
                case PHONE_BATTERY:
                case POWER_FTP:
                case PWR_ZONE_1_CEIL:
                case PWR_ZONE_2_CEIL:
                case PWR_ZONE_3_CEIL:
                case PWR_ZONE_4_CEIL:
                case PWR_ZONE_5_CEIL:
                case PWR_ZONE_6_CEIL:
                case PWR_ZONE_7_CEIL:
                case PWR_ZONE_COUNT:
                case SPD_ZONE_1_CEIL:
                case SPD_ZONE_2_CEIL:
                case SPD_ZONE_3_CEIL:
                case SPD_ZONE_4_CEIL:
                case TARGET_DAILY_STEPS:
                case TARGET_WEEKLY_BIKE_DISTANCE:
                case TARGET_DAILY_CALORIES:
                case TARGET_WEEKLY_RUN_DISTANCE:
                case TARGET_WEEKLY_SWIM_DISTANCE:
                case TARGET_WEEKLY_CALORIES:
                case TARGET_WEEKLY_ACTIVE_TIME:
                case LOCATION_LAT:
                case LOCATION_LON:
                case PAIRED_ELEMNT_CFG:
                case _247_WEEK_SUMMARY:
                case TODAYS_PLAN_WORLD_TOUR:
                case GENDER:
                case LOCATION:
                    return false;

                case BOLT_TIME_INFO:
                case DOB:
                case HEIGHT_CM:
                case HR_MAX:
                case HR_RESTING:
                case HR_ZONE_1_CEIL:
                case HR_ZONE_2_CEIL:
                case HR_ZONE_3_CEIL:
                case HR_ZONE_4_CEIL:
                case LOCALE:
                case MALE:
                case METRIC_ELEVATION:
                case METRIC_SPEED_DISTANCE:
                case METRIC_TEMPERATURE:
                case METRIC_WEIGHT:
                case TIME_FMT:
                case WEIGHT_HG:
                    return true;

                default:
                    Log2.reportAssertion(this);
                    return false;
            }
        }

        public int getCode() {
            return code;
        }

        /**
         * Only POWER_FTP and AUTO_RIVAL_DATA_BROADCAST return true; every other field falls
         * through to false.
         */
        public boolean isAckRequired() {
            switch (this) {
                case POWER_FTP:
                case AUTO_RIVAL_DATA_BROADCAST:
                    return true;
            }

            return false;
        }

        /**
         * Gives the same answer as isAckRequired in every case, so changing one changes both.
         */
        public boolean isAckRequiredAlt() {
            return isAckRequired();
        }

        /**
         * Same rule as DeviceSetting.isValidValue but keyed on isUnsigned: HEIGHT_CM with 2 gives
         * true, POWER_FTP with 2 gives false, and 6 is reported and rejected.
         */
        public boolean isValidValue(int value) {
            switch (value) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 5:
                    break;
                case 2:
                    if (!isUnsigned()) {
                        return false;
                    }
                    break;
                default:
                    Log2.reportAssertion(value);
                    return false;
            }

            return true;
        }

        /**
         * Returns null for codes that no constant has, such as 0x10, so callers must handle null.
         */
        @Nullable
        public static ProfileField fromCode(int code) {
            return codeMap.get(code);
        }
    }

    interface ClockSource {
        int getOffset();

        @NonNull
        TimeZone getTimeZone();

        @NonNull
        TimeInstant getSnapshot();
    }

    /**
     * Only exactly 1 counts as on, so isOn(2) is false rather than true.
     */
    class Toggle {
        public static final int OFF = 0x0,
                ON = 0x1;

        @Retention(RetentionPolicy.SOURCE)
        public @interface ToggleDef {
        }

        public static boolean isOn(int value) {
            return value == ON;
        }
    }

    /**
     * Here ON is 0 and OFF is 2, unlike Toggle where OFF is 0, so the two constant groups must not
     * be mixed.
     */
    class BacklightMode {
        public static final int ON = 0x0,
                BUTTON = 0x1,
                OFF = 0x2,
                AUTO = 0x3;

        @Retention(RetentionPolicy.SOURCE)
        public @interface BacklightModeDef {
        }

        /**
         * Unlike the other converters, an unknown mode is still reported but keeps its number in
         * the result, for example "UNKNOWN_7".
         */
        @NonNull
        public static String modeToString(int mode) {
            switch (mode) {
                case ON:
                    return "ON";
                case BUTTON:
                    return "BUTTON";
                case OFF:
                    return "OFF";
                case AUTO:
                    return "AUTO";
                default:
                    Log2.reportAssertion(mode);
                    return "UNKNOWN_" + mode;
            }
        }
    }

    class PairingMode {
        public static final int OFF = 0x0,
                ON = 0x1,
                AUTO = 0x2;

        @Retention(RetentionPolicy.SOURCE)
        public @interface PairingModeDef {
        }
    }

    class SyncMode {
        public static final int OFF = 0x0,
                ON = 0x1,
                AUTO = 0x2,
                MANUAL = 0x3;

        @Retention(RetentionPolicy.SOURCE)
        public @interface SyncModeDef {
        }
    }

    class ProfileMode {
        public static final int NONE = 0x0,
                READ = 0x1,
                WRITE = 0x2,
                BOTH = 0x3;

        @Retention(RetentionPolicy.SOURCE)
        public @interface ProfileModeDef {
        }
    }

    class DownloadMode {
        public static final int NONE = 0x0,
                WIFI = 0x1,
                ALWAYS = 0x2;

        @Retention(RetentionPolicy.SOURCE)
        public @interface DownloadModeDef {
        }
    }

    class TransferMode {
        public static final int NONE = 0x0,
                PULL = 0x1,
                PUSH = 0x2;

        @Retention(RetentionPolicy.SOURCE)
        public @interface TransferModeDef {
        }

    }

    /**
     * Despite the group name, the constants run 0 to 3, and toZeroBased shifts by one.
     */
    class ZeroBasedIndex {
        public static final int ZERO = 0,
                ONE = 1,
                TWO = 2,
                THREE = 3;

        @Retention(RetentionPolicy.SOURCE)
        public @interface ZeroBasedIndexDef {
        }

        /**
         * Subtracts one without a bounds check: 1 gives 0, 3 gives 2, and 0 gives -1.
         */
        public static int toZeroBased(int index) {
            return index - 1;
        }
    }

    class PlanMode {
        public static final int NONE = 0x0,
                ACTIVE = 0x1,
                PAUSED = 0x2,
                RUNNING = 0x3,
                ENDED = 0x4;

        @Retention(RetentionPolicy.SOURCE)
        public @interface PlanModeDef {
        }
    }

    /**
     * The callbacks carry the same types the request methods take (ProfileField, DeviceSetting,
     * BikeSetting, MapTilePackStatus), so these enums and classes are shared in both directions.
     */
    interface BoltEventListener {

        void onProfileValue(@NonNull ProfileField profileField, @NonNull Object value, @Nullable TimeInstant timeInstant);

        void onFileData(int fileId, @NonNull byte[] data);

        void onFileChunk(int fileId, @NonNull byte[] data);

        void onIntValue(int code, int value);

        void onIntSetting(int code, int value);

        void onLongPair(int code, long low, long high);

        void onStatus(int status);

        void onPlanSelected(int offset, @NonNull CruxPlanManager.CruxPlanManagerSelectPlanResult result);

        void onAck(int code);

        void onPrefs(int code, @NonNull CruxBoltPrefs boltPrefs);

        void onPlanId(int code, @Nullable CruxPlanId boltPlanId);

        void onBoolean(int code, boolean value);

        void onSettingValue(@NonNull DeviceSetting setting, @NonNull Object value);

        /**
         * previous is nullable, so the first status seen for a pack can arrive with no prior
         * value.
         */
        void onPackStatus(@Nullable MapTilePackStatus previous, @NonNull MapTilePackStatus status);

        void onBikeSetting(@NonNull BikeSetting bikeSetting, int rimSize, @NonNull Object data);

        void onIntPair(int low, int high);
    }

    boolean isConnected2();

    boolean sendGetDisplayCfg(int displayType);

    /**
     * The value is typed as Object, so the compiler does not check that it matches the setting;
     * isValidValue covers only int values.
     */
    boolean setSetting(@NonNull DeviceSetting setting, @NonNull Object value);
    boolean requestSetting(@NonNull DeviceSetting setting);

    /**
     * The time instant is nullable, and onProfileValue also passes a nullable TimeInstant.
     */
    boolean setProfileValue(@NonNull ProfileField profileField, @NonNull Object value, @Nullable TimeInstant timeInstant);

    boolean setBikeSetting(int wheelCircMm, @NonNull BikeSetting bikeSetting, @NonNull Object value);

    boolean setBikeSettingInt(@NonNull BikeSetting bikeSetting, int value);

    boolean sendGetAppCfg(int requestId);

    /**
     * Nullable Long, so callers must check for null before unboxing.
     */
    @Nullable Long getLongTotalValue(int partition);

    boolean setActivePlan(int offset, @Nullable CruxPlanId boltPlanId);

    boolean setLongSetting(int code, long value);

    boolean applyPrefs(int settingsFlag, @NonNull CruxBoltPrefs prefs);

    boolean writeFile(int file, @NonNull byte[] data);

    boolean sendFile(int file, @NonNull byte[] data);

    Object getSetting(@NonNull DeviceSetting setting);

    boolean hasProfileValue(@NonNull ProfileField profileField);

    Object getProfileValue(@NonNull ProfileField profileField);

    boolean sendGetPlanId(int requestId);

    boolean startMapSync();

    /**
     * Paired with removeListener, which takes the same BoltEventListener instance to detach it.
     */
    void setListener(@NonNull BoltEventListener listener);

    void removeListener(@NonNull BoltEventListener listener);

    @Nullable Integer getPrideTecVersion();

    boolean setLongValue(int requestId, long value);

    @Nullable Long getPartitionFreeBytes(int partition);

    boolean setIntValue(int requestId, int value);

    boolean isDownloadDone(long packId);

    boolean isPackSaved(long packId);

    /**
     * Nullable, so a pack id with no known status gives null, which callers must handle.
     */
    @Nullable MapTilePackStatus getPrideTecStatus(long packId);

    /**
     * Declared NonNull, so callers can iterate the result without a null check.
     */
    @NonNull Set<Long> getPackIds();

    int getMapSyncState();

    /**
     * Returns an int id, and several send methods take an int requestId parameter.
     */
    int nextRequestId();

    boolean sendGetRouteInfo(int requestId);

    boolean sendGetPartitionInfo(int partition);

    boolean sendUpgradeAction(int upgradeAction);

}
