/*
 * Assigns an int key to each configuration item a track or workout can be given: rider profile,
 * power and heart-rate zones, wheel and crank sizes, auto-lap and auto-pause, folder paths and
 * device identity. The keys are neither contiguous nor declared in value order, and the unit in
 * each name tells how the value is meant to be read. A source-only IntDef limits fields and
 * parameters to the listed keys at lint time.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxTrackCfgType {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FTP, WEIGHT_KG, PWR_ZONE_1_CEIL_WATTS, PWR_ZONE_2_CEIL_WATTS, PWR_ZONE_3_CEIL_WATTS, PWR_ZONE_4_CEIL_WATTS, PWR_ZONE_5_CEIL_WATTS, PWR_ZONE_6_CEIL_WATTS, PWR_ZONE_7_CEIL_WATTS, PWR_ZONE_COUNT, AUTO_LAP_MODE, HR_MAX_BPM, WHEEL_CIRC_M, WHEEL_CIRC_AUTO, HR_ZONE_1_CEIL_BPM, HR_ZONE_2_CEIL_BPM, HR_ZONE_3_CEIL_BPM, HR_ZONE_4_CEIL_BPM, AGE_YRS, HEIGHT_M, WAHOO_PRODUCT_TYPE, WORKOUT_TYPE, POOL_LENGTH_M, INCLUDE_ZERO_CADENCE, INCLUDE_ZERO_POWER, APP_TOKEN, WAHOO_APP_TYPE, AUTO_PAUSE_ENABLED, UTC_OFFSET_SEC, AUTO_LAP_DISTANCE_M, AUTO_LAP_DURATION_SEC, SW_VERSION_CODE, SERIAL_NUMBER, FIT_FOLDER_PATH, SUMMARY_FOLDER_PATH, CALIB_RUN, CRANK_LENGTH_M, METRIC_SPEED_DISTANCE, CTF_OFFSET_HZ, ODOMETER_M, CHARGE_COUNT, AUTO_SET_ENABLED, PMS_CFG, PMS_SESSION_INDEX, HW_VERSION_CODE, WORKOUT_NAME, FRONT_BIKE_GEAR_CFG, REAR_BIKE_GEAR_CFG, FIRST_DAY_OF_WEEK, _247_FOLDER_PATH, _247_WEEK_SUMMARY, BATTERY_LEVEL, SENSOR_LOCATION, GENDER, CONFIG_FOLDER_PATH, LOCATION, NEXT })
    public @interface CruxTrackCfgTypeEnum { }

    public static final int FTP                    =  0;
    public static final int WEIGHT_KG              =  1;

    public static final int PWR_ZONE_1_CEIL_WATTS  =  2;
    public static final int PWR_ZONE_2_CEIL_WATTS  =  3;
    public static final int PWR_ZONE_3_CEIL_WATTS  =  4;
    public static final int PWR_ZONE_4_CEIL_WATTS  =  5;
    public static final int PWR_ZONE_5_CEIL_WATTS  =  6;
    public static final int PWR_ZONE_6_CEIL_WATTS  =  7;
    public static final int PWR_ZONE_7_CEIL_WATTS  =  8;
    /**
     * PWR_ZONE_COUNT follows the seven zone ceilings at 2..8, so zone n's ceiling key is
     * PWR_ZONE_1_CEIL_WATTS + n - 1; e.g. zone 5 gives 2 + 4 = 6.
     */
    public static final int PWR_ZONE_COUNT         =  9;

    public static final int AUTO_LAP_MODE          = 10;
    public static final int HR_MAX_BPM             = 11;

    public static final int WHEEL_CIRC_M           = 12;
    public static final int WHEEL_CIRC_AUTO        = 13;

    public static final int HR_ZONE_1_CEIL_BPM     = 14;
    public static final int HR_ZONE_2_CEIL_BPM     = 15;
    public static final int HR_ZONE_3_CEIL_BPM     = 16;
    /**
     * Only four heart-rate zone ceilings exist, with keys 14 to 17. No constant uses 18, so
     * AGE_YRS starts at 19.
     */
    public static final int HR_ZONE_4_CEIL_BPM     = 17;

    public static final int AGE_YRS                = 19;
    public static final int HEIGHT_M               = 20;

    public static final int WAHOO_PRODUCT_TYPE     = 21;
    
    /**
     * No constant uses 23, so POOL_LENGTH_M comes next at 24.
     */
    public static final int WORKOUT_TYPE           = 22;

    public static final int POOL_LENGTH_M          = 24;

    public static final int INCLUDE_ZERO_CADENCE   = 25;

    public static final int INCLUDE_ZERO_POWER     = 26;

    /**
     * APP_TOKEN (28) is declared before WAHOO_APP_TYPE (27), so source order is not value order;
     * check the numbers, not the positions, when picking a new key.
     */
    public static final int APP_TOKEN              = 28;

    public static final int WAHOO_APP_TYPE         = 27;
    public static final int AUTO_PAUSE_ENABLED     = 29;

    public static final int UTC_OFFSET_SEC         = 30;
    public static final int AUTO_LAP_DISTANCE_M    = 31;
    public static final int AUTO_LAP_DURATION_SEC  = 32;
    
    public static final int SW_VERSION_CODE        = 33;
    public static final int SERIAL_NUMBER          = 34;
    public static final int FIT_FOLDER_PATH        = 35;
    public static final int SUMMARY_FOLDER_PATH    = 36;
    public static final int CALIB_RUN              = 37;
    public static final int CRANK_LENGTH_M         = 38;
    public static final int METRIC_SPEED_DISTANCE  = 39;
    public static final int CTF_OFFSET_HZ          = 40;
    public static final int ODOMETER_M             = 41;
    public static final int CHARGE_COUNT           = 42;
    public static final int AUTO_SET_ENABLED       = 43;
    public static final int PMS_CFG                = 44;
    public static final int PMS_SESSION_INDEX      = 45;
    public static final int HW_VERSION_CODE        = 46;
    public static final int WORKOUT_NAME           = 47;
    public static final int FRONT_BIKE_GEAR_CFG    = 48;
    public static final int REAR_BIKE_GEAR_CFG     = 49;
    public static final int FIRST_DAY_OF_WEEK      = 50;
    public static final int _247_FOLDER_PATH       = 51;
    public static final int _247_WEEK_SUMMARY      = 52;
    public static final int BATTERY_LEVEL          = 53;
    public static final int SENSOR_LOCATION        = 54;
    public static final int GENDER                 = 55;
    public static final int CONFIG_FOLDER_PATH     = 56;
    public static final int LOCATION               = 57;
    /**
     * NEXT (58) is one past the highest key, LOCATION at 57, and is itself in the IntDef list.
     * Because of the gaps at 18 and 23, NEXT is not a count of the keys: 0..57 holds 56 keys.
     */
    public static final int NEXT                   = 58;
}
