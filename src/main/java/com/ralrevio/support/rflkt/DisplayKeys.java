package com.ralrevio.support.rflkt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;

/**
 * The data keys a display shows. A data group on a page is keyed by the key's name (for example
 * "SPEED_CURRENT"), and the device updates the group's text element named "name.value". Codes run
 * 0 to 56 in the order of DisplayStrings.getDataTypeName.
 */
public final class DisplayKeys {

    @NonNull
    private static final String[] NAMES = {
            "BIKE_CAD_CURRENT", "BIKE_CAD_LAP_AV", "BIKE_CAD_LAP_AVMAX", "BIKE_CAD_LAP_MAX",
            "BIKE_CAD_PREVLAP_AV", "BIKE_CAD_PREVLAP_AVMAX", "BIKE_CAD_PREVLAP_MAX",
            "BIKE_CAD_WORKOUT_AV", "BIKE_CAD_WORKOUT_AVMAX", "BIKE_CAD_WORKOUT_MAX",
            "BIKE_POWER_CURRENT", "CALORIES", "CALORIES_PER_HR",
            "DISTANCE_LAP", "DISTANCE_PREVLAP", "DISTANCE_WORKOUT",
            "ELEVATION", "GRADE", "TEMPERATURE", "CLIMB", "SMOOTHNESS", "GCT", "VERTOSC",
            "HR_CURRENT", "HR_LAP_AV", "HR_LAP_AVMAX", "HR_LAP_MAX", "HR_PREVLAP_AV",
            "HR_PREVLAP_AVMAX", "HR_PREVLAP_MAX", "HR_WORKOUT_AV", "HR_WORKOUT_AVMAX", "HR_WORKOUT_MAX",
            "LAP_NUMBER",
            "SPEED_CURRENT", "SPEED_LAP_AV", "SPEED_LAP_AVMAX", "SPEED_LAP_MAX", "SPEED_PREVLAP_AV",
            "SPEED_PREVLAP_AVMAX", "SPEED_PREVLAP_MAX", "SPEED_WORKOUT_AV", "SPEED_WORKOUT_AVMAX",
            "SPEED_WORKOUT_MAX",
            "TEMPLATE",
            "TIME_CURRENT_12H", "TIME_CURRENT_12H_NOAMPM", "TIME_CURRENT_24H", "TIME_CURRENT_SYS",
            "TIME_CURRENT_HHMMSS", "TIME_LAP", "TIME_PREVLAP", "TIME_WORKOUT",
            "WORKOUT_STATE", "PLAIN_TEXT", "ANCS_NOTIF_COUNT", "PREVLAP_NUMBER"
    };

    /** Number of keys; codes run from 0 to COUNT - 1. */
    public static final int COUNT = NAMES.length;

    private DisplayKeys() {
    }

    /** The group key for a code; unknown codes are logged and give "UNKNOWN_" plus the code. */
    @NonNull
    public static String keyName(int key) {
        if (key >= 0 && key < NAMES.length) {
            return NAMES[key];
        }
        PrefixLogger.logStatic(key);
        return "UNKNOWN_" + key;
    }

    /** The code for a group key, ignoring case; null for an unknown or null key. */
    @Nullable
    public static Integer keyFor(@Nullable String keyName) {
        if (keyName == null) return null;
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(keyName)) return i;
        }
        return null;
    }

    /** The qualified name of the value element the device updates for a code, e.g. "GRADE.value". */
    @NonNull
    public static String nameFor(int key) {
        return keyName(key) + ".value";
    }
}
