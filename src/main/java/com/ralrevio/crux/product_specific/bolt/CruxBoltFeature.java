/*
 * Lists numbered device capabilities and decides whether a device type running a given app version
 * has one. isSupported forwards to is_supported. That method first rejects an unknown version,
 * then branches on the device type. The watch type allows a fixed list of features. The
 * bike-computer types allow everything except a deny-list, with exceptions for map and Wi-Fi
 * features, and any other type supports nothing. Loading the class runs the shared library check
 * in the static block.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.IntDef;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltFeature {

    /**
     * Ids run from 0 to 36 with no gaps; a new id also belongs in the IntDef list below, or lint
     * flags callers that pass it.
     */
    public static final int MAP_ROTATE = 0;
    public static final int SWITCH_TO_WIFI = 1;
    public static final int SEGMENTS = 2;
    public static final int REMOTE_UPGRADE = 3;
    public static final int LED_PWR_ZONE = 4;
    public static final int NEW_FIELDS_1_5 = 5;
    public static final int NEW_FIELDS_GEAR_MOXY = 6;
    public static final int NEW_FIELDS_TORQUE = 7;
    public static final int WIFI = 8;
    public static final int SEND_ROUTE = 9;
    public static final int RENAME_REMOTE_SENSOR = 10;
    public static final int NEW_FIELDS_RELATIVE_EFFORT = 11;
    public static final int NEW_FIELDS_TYRE_PRESSURE = 12;
    public static final int NEW_FIELDS_VI = 13;
    public static final int PLANNED_WORKOUTS = 14;
    public static final int CFG_SYNC_V2 = 15;
    public static final int MAP_TILE_UPGRADE = 16;
    public static final int CFG_PROFILES = 17;
    public static final int ROUTES = 18;
    public static final int MAP_PACKS = 19;
    public static final int PIONEER_PM = 20;
    public static final int WHEEL_CIRC_AUTO_CALIBRATION = 21;
    public static final int BTLE_FWU = 22;
    public static final int POI = 23;
    public static final int ON_BOARD_ROUTING = 24;
    public static final int MAP_PAGE_ELEVATION = 25;
    public static final int BTLE_ROUTE_SYNC = 26;
    public static final int BTLE_EPO = 27;
    public static final int BTLE_LOGS = 28;
    public static final int LEV = 29;
    public static final int BTLE_GPS_POS_ASSIST = 30;
    public static final int BTLE_WORKOUT_DATA_V2 = 31;
    public static final int ANGI = 32;
    public static final int FILE_INFO_CRC_32 = 33;
    public static final int WATCH_SUPPORT_MODE = 34;
    public static final int SMS_V2 = 35;
    public static final int BTLE_247_FIT_TRANSFER = 36;

    /**
     * Kept only in source, so lint can check that callers of isSupported pass one of these
     * constants; nothing of it remains at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            MAP_ROTATE,
            SWITCH_TO_WIFI,
            SEGMENTS,
            REMOTE_UPGRADE,
            LED_PWR_ZONE,
            NEW_FIELDS_1_5,
            NEW_FIELDS_GEAR_MOXY,
            NEW_FIELDS_TORQUE,
            WIFI,
            SEND_ROUTE,
            RENAME_REMOTE_SENSOR,
            NEW_FIELDS_RELATIVE_EFFORT,
            NEW_FIELDS_TYRE_PRESSURE,
            NEW_FIELDS_VI,
            PLANNED_WORKOUTS,
            CFG_SYNC_V2,
            MAP_TILE_UPGRADE,
            CFG_PROFILES,
            ROUTES,
            MAP_PACKS,
            PIONEER_PM,
            WHEEL_CIRC_AUTO_CALIBRATION,
            BTLE_FWU,
            POI,
            ON_BOARD_ROUTING,
            MAP_PAGE_ELEVATION,
            BTLE_ROUTE_SYNC,
            BTLE_EPO,
            BTLE_LOGS,
            LEV,
            BTLE_GPS_POS_ASSIST,
            BTLE_WORKOUT_DATA_V2,
            ANGI,
            FILE_INFO_CRC_32,
            WATCH_SUPPORT_MODE,
            SMS_V2,
            BTLE_247_FIT_TRANSFER,
    })
    public @interface CruxBoltFeatureEnum {}

    /**
     * The version argument is only tested for sign, so every positive version gets the same answer
     * and no feature depends on a particular version number.
     */
    public static boolean isSupported(@CruxBoltFeatureEnum int feature, int from, int to) {
        return is_supported(feature, from, to);
    }

    private static boolean is_supported(int feature, int from, int to) {
        // from is the device's CruxBoltType and to its app version; a version of 0 or less is unknown.
        if (to <= 0) return false;
        // Worked example: feature 8 (WIFI) on type 3 goes to the first branch, is not in its list
        // and gives false, while on type 4 it reaches the Wi-Fi case below and gives true.
        switch (from) {
            case CruxBoltType.RIVAL:
                // The watch has no maps, routes, segments or trainer pages.
                switch (feature) {
                    case CFG_SYNC_V2:
                    case CFG_PROFILES:
                    case PLANNED_WORKOUTS:
                    case BTLE_FWU:
                    case BTLE_EPO:
                    case BTLE_LOGS:
                    case BTLE_GPS_POS_ASSIST:
                    case BTLE_WORKOUT_DATA_V2:
                    case FILE_INFO_CRC_32:
                    case WATCH_SUPPORT_MODE:
                    case SMS_V2:
                    case BTLE_247_FIT_TRANSFER:
                    case NEW_FIELDS_1_5:
                    case NEW_FIELDS_RELATIVE_EFFORT:
                    case NEW_FIELDS_VI:
                    case RENAME_REMOTE_SENSOR:
                        return true;
                    default:
                        return false;
                }
            case CruxBoltType.ELEMNT:
            case CruxBoltType.BOLT:
            case CruxBoltType.ROAM:
            case CruxBoltType.BOLT2:
            case CruxBoltType.MINI:
                // The order of cases sets the rules for this group. The first four features are
                // refused for every type here. The map group is refused only for one type, and the
                // Wi-Fi pair is allowed for three types only. Every other feature, including any
                // id added later, reaches default and is allowed.
                switch (feature) {
                    case WATCH_SUPPORT_MODE:
                    case BTLE_247_FIT_TRANSFER:
                    case BTLE_EPO:
                    case BTLE_GPS_POS_ASSIST:
                        return false;
                    case MAP_ROTATE:
                    case MAP_TILE_UPGRADE:
                    case MAP_PACKS:
                    case ROUTES:
                    case SEND_ROUTE:
                    case POI:
                    case ON_BOARD_ROUTING:
                    case MAP_PAGE_ELEVATION:
                    case BTLE_ROUTE_SYNC:
                    case SEGMENTS:
                        // The small device shows no map.
                        return from != CruxBoltType.MINI;
                    case WIFI:
                    case SWITCH_TO_WIFI:
                        // Types 1 and 2 fall outside this test, so they get false for both Wi-Fi
                        // features.
                        return from == CruxBoltType.ELEMNT || from == CruxBoltType.ROAM || from == CruxBoltType.BOLT2;
                    default:
                        return true;
                }
            default:
                // Types outside both groups, such as 255, support nothing.
                return false;
        }
    }

    static {
        // Runs once, when the class is first used, before any feature query.
        CruxObject.checkLoadCrux();
    }

}
