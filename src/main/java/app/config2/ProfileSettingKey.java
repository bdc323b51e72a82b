/*
 * Enumerates profile settings, each bound to a numeric code. The codes are checked for uniqueness
 * when the class loads and indexed for reverse lookup by fromCode. buildKey turns a key into a
 * storage string, either for a profile index or without a prefix, and updateTimeKey derives the
 * matching update-time key from it. getDataType places every key in group 0, 1 or 2, and the is...
 * methods mark the heart-rate zone, power zone and metric-unit subsets.
 */
package app.config2;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

/**
 * Keys of the profile settings, each with a unique numeric code.
 */
public enum ProfileSettingKey {

    /**
     * Codes are neither contiguous nor in declaration order. The codes 3, 26, 29, 30, 35, 42, 44,
     * 46 and 61 are unused, and PWR_ZONE_COUNT (43) is declared before ceilings whose codes run
     * from 17 to 41. A new key needs a code that no other key uses, or loading the class fails.
     */
    AUTO_LAP_MODE(0),
    AUTO_LAP_DIST(1),
    AUTO_LAP_TIME(2),

    AUTO_PAUSE_SPEED(4),

    DOB(5),

    POWER_FTP(6),

    HEIGHT_CM(7),
    HR_BURN_RATE(8),
    HR_BURST_RATE(9),
    HR_MAX(10),
    HR_RESTING(11),
    HR_ZONE_1_CEIL(12),
    HR_ZONE_2_CEIL(13),
    HR_ZONE_3_CEIL(14),
    HR_ZONE_4_CEIL(15),
    LIFESTYLE(16),

    PWR_ZONE_COUNT(43),

    PWR_ZONE_1_CEIL(17),
    PWR_ZONE_2_CEIL(18),
    PWR_ZONE_3_CEIL(19),
    PWR_ZONE_4_CEIL(20),
    PWR_ZONE_5_CEIL(39),
    PWR_ZONE_6_CEIL(40),
    PWR_ZONE_7_CEIL(41),

    SPD_ZONE_1_CEIL(21),
    SPD_ZONE_2_CEIL(22),
    SPD_ZONE_3_CEIL(23),
    SPD_ZONE_4_CEIL(24),

    TIME_FMT(25),

    WEIGHT_HG(27),

    AUTO_UPLOAD_ENABLED(28),
    AUTO_UPLOAD_MASK(59),

    GENDER(84),

    METRIC_SPEED_DISTANCE(31),
    METRIC_ELEVATION(32),

    METRIC_TEMPERATURE(33),
    METRIC_WEIGHT(34),

    EMAIL(36),

    FIRST_NAME(37),
    LAST_NAME(38),

    TODAYS_PLAN_WORLD_TOUR(80),

    WAHOOCLOUD_STAGING_PERMITTED(48),

    WORKOUT_TYPE(45),

    INCLUDE_ZERO_IN_AVG_CADENCE(49),

    INCLUDE_ZERO_IN_AVG_POWER(60),

    FIRST_DAY_OF_WEEK(50),

    AVATAR_PATH(51),

    /**
     * Deprecated keys are still in VALUES and CODE_MAP, so fromCode(52) and fromCode(53) still
     * resolve.
     */
    @Deprecated
    AUTO_POST_LT_URL_TO_FACEBOOK(52),

    @Deprecated
    AUTO_POST_LT_URL_TO_TWITTER(53),

    AUTO_POST_LT_URL_TO_EMAILS(54),

    LIVE_TRACKING_ENABLED(55),

    LIVE_TRACK_SHOW_ON_MAP(56),

    DOUBLE_TAP_ACTION(57),
    PLAN_AUTO_LAP_ON_INTERVAL(58),

    PROFILE_IDS(74),
    PROFILE_ID(62),

    PROFILE_NAME(63),
    TARGET_DAILY_STEPS(64),
    TARGET_WEEKLY_BIKE_DISTANCE(65),
    TARGET_DAILY_CALORIES(66),
    TARGET_WEEKLY_RUN_DISTANCE(67),
    TARGET_WEEKLY_SWIM_DISTANCE(68),
    TARGET_WEEKLY_CALORIES(69),
    TARGET_WEEKLY_ACTIVE_TIME(70),
    PROFILE_ID_NEXT(71),
    GPS_OVERRIDE(72),

    WORKOUT_START_COUNTDOWN_SEC(76),
    RADAR_CFG(77),
    PMS_CFG(78),
    PMS_SESSION_INDEX(79),

    LOCALE(81),

    APP_PROFILE(73),
    LOG_LEVEL(47),
    RELEASE_CHANNEL(75),

    TIME_ZONE(82),

    ENABLED_CLM_TYPES(83),

    AUTO_RIVAL_DATA_BROADCAST(85);

    /**
     * Cached copy of values(), which returns a new array on each call. It must be declared before
     * the static block because that block reads it.
     */
    @NonNull
    public static final ProfileSettingKey[] VALUES = values();

    /**
     * Filled once by the static block below, keyed by code.
     */
    @NonNull
    private static SparseArray<ProfileSettingKey> CODE_MAP = new SparseArray<>();

    static {
        // Enum constants are built before this block runs, so every key is present. A repeated
        // code throws AssertionError during class initialisation, which makes the whole enum
        // unusable instead of letting one key silently replace another in the map.
        for (ProfileSettingKey key : VALUES) {
            if (CODE_MAP.indexOfKey(key.code) >= 0)
                throw new AssertionError("Non unique code " + key.code);

            CODE_MAP.put(key.code, key);
        }
    }

    private final int code;

    ProfileSettingKey(int code) {
        this.code = code;
    }

    /**
     * @return The key for the specified code, or null if there is none
     */
    @Nullable
    public static ProfileSettingKey fromCode(int code) {
        // Returns null for an unused code such as fromCode(3), because SparseArray.get yields null
        // for a missing key.
        return CODE_MAP.get(code);
    }

    public int getCode() {
        return code;
    }

    /**
     * @return The key for the specified profile index.
     */
    @NonNull
    public String buildKey(int index) {
        // index 65535 yields the key without a profile prefix
        if (index == 65535) {
            // For POWER_FTP (code 6) this gives "6", while index 2 gives "p2-6" below. No other
            // index is treated specially, so index -1 produces "p-1-6".
            return code + "";
        } else {
            return "p" + index + "-" + code;
        }
    }

    /**
     * @return The data type of this key.
     */
    public int getDataType() {
        // Every constant has a case here, so the default branch is reached only by a key added
        // without one; it reports an assertion and falls back to 0. A new key therefore has to be
        // placed in one of the three groups.
        switch (this) {
            case PROFILE_IDS:
            case PROFILE_ID:
            case PROFILE_ID_NEXT:
            case INCLUDE_ZERO_IN_AVG_CADENCE:
            case INCLUDE_ZERO_IN_AVG_POWER:
            case PLAN_AUTO_LAP_ON_INTERVAL:
            case AUTO_UPLOAD_ENABLED:
            case APP_PROFILE:
            case LOG_LEVEL:
            case RELEASE_CHANNEL:
            case RADAR_CFG:
            case ENABLED_CLM_TYPES:
            case PMS_SESSION_INDEX:
                return 1;

            case PROFILE_NAME:
            case WORKOUT_TYPE:
            case AUTO_LAP_MODE:
            case AUTO_LAP_DIST:
            case AUTO_LAP_TIME:
            case AUTO_PAUSE_SPEED:
            case GPS_OVERRIDE:
            case WORKOUT_START_COUNTDOWN_SEC:
            case PMS_CFG:
                return 2;

            case DOB:
            case POWER_FTP:
            case HEIGHT_CM:
            case HR_BURN_RATE:
            case HR_BURST_RATE:
            case HR_MAX:
            case HR_RESTING:
            case HR_ZONE_1_CEIL:
            case HR_ZONE_2_CEIL:
            case HR_ZONE_3_CEIL:
            case HR_ZONE_4_CEIL:
            case LIFESTYLE:
            case PWR_ZONE_COUNT:
            case SPD_ZONE_1_CEIL:
            case SPD_ZONE_2_CEIL:
            case SPD_ZONE_3_CEIL:
            case SPD_ZONE_4_CEIL:
            case PWR_ZONE_1_CEIL:
            case PWR_ZONE_2_CEIL:
            case PWR_ZONE_3_CEIL:
            case PWR_ZONE_4_CEIL:
            case PWR_ZONE_5_CEIL:
            case PWR_ZONE_6_CEIL:
            case PWR_ZONE_7_CEIL:
            case WEIGHT_HG:
            case TIME_FMT:
            case AUTO_UPLOAD_MASK:
            case METRIC_SPEED_DISTANCE:
            case METRIC_ELEVATION:
            case METRIC_TEMPERATURE:
            case METRIC_WEIGHT:
            case EMAIL:
            case FIRST_NAME:
            case LAST_NAME:
            case TODAYS_PLAN_WORLD_TOUR:
            case AUTO_RIVAL_DATA_BROADCAST:
            case WAHOOCLOUD_STAGING_PERMITTED:
            case FIRST_DAY_OF_WEEK:
            case AVATAR_PATH:
            case AUTO_POST_LT_URL_TO_FACEBOOK:
            case AUTO_POST_LT_URL_TO_TWITTER:
            case AUTO_POST_LT_URL_TO_EMAILS:
            case LIVE_TRACKING_ENABLED:
            case LIVE_TRACK_SHOW_ON_MAP:
            case DOUBLE_TAP_ACTION:
            case TARGET_DAILY_STEPS:
            case TARGET_WEEKLY_BIKE_DISTANCE:
            case TARGET_DAILY_CALORIES:
            case TARGET_WEEKLY_RUN_DISTANCE:
            case TARGET_WEEKLY_SWIM_DISTANCE:
            case TARGET_WEEKLY_CALORIES:
            case TARGET_WEEKLY_ACTIVE_TIME:
            case LOCALE:
            case TIME_ZONE:
            case GENDER:
                return 0;

            default:
                Log2.reportAssertion(this);
                return 0;
        }
    }

    /**
     * @return The update time key for the specified profile index.
     */
    @NonNull
    public String updateTimeKey(int index) {
        // Example: POWER_FTP with index 2 yields "p2-6-updateTime", and with index 65535 it yields
        // "6-updateTime".
        return buildKey(index) + "-updateTime";
    }

    /**
     * True only for the four heart-rate ceilings; HR_MAX and HR_RESTING return false.
     */
    public boolean isHeartRateZoneCeil() {
        switch (this) {
            case HR_ZONE_1_CEIL:
            case HR_ZONE_2_CEIL:
            case HR_ZONE_3_CEIL:
            case HR_ZONE_4_CEIL:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for exactly three keys: speed/distance, elevation and temperature. METRIC_WEIGHT
     * returns false.
     */
    public boolean isMetricUnitSetting() {
        switch (this) {
            case METRIC_SPEED_DISTANCE:
            case METRIC_ELEVATION:
            case METRIC_TEMPERATURE:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for all seven power ceilings; PWR_ZONE_COUNT is not a ceiling and returns false.
     */
    public boolean isPowerZoneCeil() {
        switch (this) {
            case PWR_ZONE_1_CEIL:
            case PWR_ZONE_2_CEIL:
            case PWR_ZONE_3_CEIL:
            case PWR_ZONE_4_CEIL:
            case PWR_ZONE_5_CEIL:
            case PWR_ZONE_6_CEIL:
            case PWR_ZONE_7_CEIL:
                return true;
            default:
                return false;
        }
    }
}
