/*
 * Turns integer codes and RemoteButton values into user-facing labels and drawable ids for display
 * settings, reading text from Android string resources. Every method is static, keeps no state
 * between calls and needs no particular call order; the text methods fetch Resources from the
 * given Context on each call, so labels follow that Context's current configuration. Data-type
 * codes share one 0 to 56 numbering across a generic table and two per-device tables chosen by a
 * device-type code. Unrecognized codes never throw: the value is passed to PrefixLogger.logStatic
 * and a placeholder is returned instead, "UNKNOWN_" plus the number for the code lookups and "ERR"
 * or null for button names.
 */
package com.ralrevio.support.rflkt;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;
import com.ralrevio.boltcompanion.R;

/**
 * Has no fields and only static methods, so there is nothing to construct or share. Each result
 * depends only on the arguments and the resources the Context supplies at call time.
 */
public class DisplayStrings {

    /**
     * Maps a data-type code to the generic DisplayDataType_ label, the one without a device
     * prefix, through a flat switch. Codes 0 to 56 each have a case, and every other int,
     * negatives included, goes to the default branch. The same numbering indexes both tables in
     * getDeviceDataTypeName, so a new code needs a matching case in all three tables to keep them
     * aligned.
     */
    @NonNull
    public static String getDataTypeName(@NonNull Context context, int type) {
        // Resources is fetched once and used by whichever case matches, so each call makes exactly
        // one getString lookup or none.
        Resources res = context.getResources();

        switch (type) {
            // Codes 0 to 9 form the BIKE_CAD_ group in the order current, then lap, previous lap
            // and workout, each as average, average/max and max; code 10 is BIKE_POWER_CURRENT.
            case 0:
                return res.getString(R.string.DisplayDataType_BIKE_CAD_CURRENT);
            case 1:
                return res.getString(R.string.DisplayDataType_BIKE_CAD_LAP_AV);
            case 2:
                return res.getString(R.string.DisplayDataType_BIKE_CAD_LAP_AVMAX);
            case 3:
                return res.getString(R.string.DisplayDataType_BIKE_CAD_LAP_MAX);
            case 4:
                return res.getString(R.string.DisplayDataType_BIKE_CAD_PREVLAP_AV);
            case 5:
                return res.getString(R.string.DisplayDataType_BIKE_CAD_PREVLAP_AVMAX);
            case 6:
                return res.getString(R.string.DisplayDataType_BIKE_CAD_PREVLAP_MAX);
            case 7:
                return res.getString(R.string.DisplayDataType_BIKE_CAD_WORKOUT_AV);
            case 8:
                return res.getString(R.string.DisplayDataType_BIKE_CAD_WORKOUT_AVMAX);
            case 9:
                return res.getString(R.string.DisplayDataType_BIKE_CAD_WORKOUT_MAX);
            case 10:
                return res.getString(R.string.DisplayDataType_BIKE_POWER_CURRENT);
            // Codes 11 and 12 are the two calorie labels, 13 to 15 are distance for lap, previous
            // lap and workout, and 16 to 22 have one label each.
            case 11:
                return res.getString(R.string.DisplayDataType_CALORIES);
            case 12:
                return res.getString(R.string.DisplayDataType_CALORIES_PER_HR);
            case 13:
                return res.getString(R.string.DisplayDataType_DISTANCE_LAP);
            case 14:
                return res.getString(R.string.DisplayDataType_DISTANCE_PREVLAP);
            case 15:
                return res.getString(R.string.DisplayDataType_DISTANCE_WORKOUT);
            case 16:
                return res.getString(R.string.DisplayDataType_ELEVATION);
            case 17:
                return res.getString(R.string.DisplayDataType_GRADE);
            case 18:
                return res.getString(R.string.DisplayDataType_TEMPERATURE);
            case 19:
                return res.getString(R.string.DisplayDataType_CLIMB);
            case 20:
                return res.getString(R.string.DisplayDataType_SMOOTHNESS);
            case 21:
                return res.getString(R.string.DisplayDataType_GCT);
            case 22:
                return res.getString(R.string.DisplayDataType_VERTOSC);
            // Codes 23 to 32 repeat the ten-step pattern of codes 0 to 9 for the HR_ labels, and
            // 34 to 43 repeat it for SPEED_. An offset within a group therefore means the same
            // thing in each group: 24 is 23 plus 1, the lap average, just as code 1 is for
            // cadence.
            case 23:
                return res.getString(R.string.DisplayDataType_HR_CURRENT);
            case 24:
                return res.getString(R.string.DisplayDataType_HR_LAP_AV);
            case 25:
                return res.getString(R.string.DisplayDataType_HR_LAP_AVMAX);
            case 26:
                return res.getString(R.string.DisplayDataType_HR_LAP_MAX);
            case 27:
                return res.getString(R.string.DisplayDataType_HR_PREVLAP_AV);
            case 28:
                return res.getString(R.string.DisplayDataType_HR_PREVLAP_AVMAX);
            case 29:
                return res.getString(R.string.DisplayDataType_HR_PREVLAP_MAX);
            case 30:
                return res.getString(R.string.DisplayDataType_HR_WORKOUT_AV);
            case 31:
                return res.getString(R.string.DisplayDataType_HR_WORKOUT_AVMAX);
            case 32:
                return res.getString(R.string.DisplayDataType_HR_WORKOUT_MAX);
            // Code 33 is LAP_NUMBER, but the matching PREVLAP_NUMBER label is code 56 at the end
            // of the table, not next to it.
            case 33:
                return res.getString(R.string.DisplayDataType_LAP_NUMBER);
            case 34:
                return res.getString(R.string.DisplayDataType_SPEED_CURRENT);
            case 35:
                return res.getString(R.string.DisplayDataType_SPEED_LAP_AV);
            case 36:
                return res.getString(R.string.DisplayDataType_SPEED_LAP_AVMAX);
            case 37:
                return res.getString(R.string.DisplayDataType_SPEED_LAP_MAX);
            case 38:
                return res.getString(R.string.DisplayDataType_SPEED_PREVLAP_AV);
            case 39:
                return res.getString(R.string.DisplayDataType_SPEED_PREVLAP_AVMAX);
            case 40:
                return res.getString(R.string.DisplayDataType_SPEED_PREVLAP_MAX);
            case 41:
                return res.getString(R.string.DisplayDataType_SPEED_WORKOUT_AV);
            case 42:
                return res.getString(R.string.DisplayDataType_SPEED_WORKOUT_AVMAX);
            case 43:
                return res.getString(R.string.DisplayDataType_SPEED_WORKOUT_MAX);
            case 44:
                return res.getString(R.string.DisplayDataType_TEMPLATE);
            // Codes 45 to 49 are the TIME_CURRENT_ format variants and 50 to 52 are elapsed time
            // for lap, previous lap and workout.
            case 45:
                return res.getString(R.string.DisplayDataType_TIME_CURRENT_12H);
            case 46:
                return res.getString(R.string.DisplayDataType_TIME_CURRENT_12H_NOAMPM);
            case 47:
                return res.getString(R.string.DisplayDataType_TIME_CURRENT_24H);
            case 48:
                return res.getString(R.string.DisplayDataType_TIME_CURRENT_SYS);
            case 49:
                return res.getString(R.string.DisplayDataType_TIME_CURRENT_HHMMSS);
            case 50:
                return res.getString(R.string.DisplayDataType_TIME_LAP);
            case 51:
                return res.getString(R.string.DisplayDataType_TIME_PREVLAP);
            case 52:
                return res.getString(R.string.DisplayDataType_TIME_WORKOUT);
            case 53:
                return res.getString(R.string.DisplayDataType_WORKOUT_STATE);
            case 54:
                return res.getString(R.string.DisplayDataType_PLAIN_TEXT);
            // In this generic table code 55 has its own ANCS_NOTIF_COUNT label. Both device tables
            // below return their plain-text string for 55 instead, so the same code can read
            // differently depending on which method a caller uses.
            case 55:
                return res.getString(R.string.DisplayDataType_ANCS_NOTIF_COUNT);
            case 56:
                return res.getString(R.string.DisplayDataType_PREVLAP_NUMBER);

            // Out-of-range codes do not throw. The code goes to PrefixLogger.logStatic and then
            // into the label, so 57 gives "UNKNOWN_57" and -1 gives "UNKNOWN_-1". Callers can
            // always show the result, which keeps the @NonNull contract.
            default:
                PrefixLogger.logStatic(type);
                return "UNKNOWN_" + type;
        }
    }

    /**
     * Does a two-level lookup. The outer switch picks a resource family by device type, and the
     * inner switch maps the data-type code within that family using the same 0 to 56 numbering as
     * getDataTypeName. Device types 0 and 2 use the ECHO_ family, 1 uses the RFLKT_ family, and
     * any other device type returns before the data-type code is looked at.
     */
    @NonNull
    public static String getDeviceDataTypeName(@NonNull Context context, int type, int deviceType) {
        Resources res = context.getResources();

        // The device type is checked first, so an unknown device type wins over an unknown data
        // type: deviceType 5 with type 3 yields "UNKNOWN_5", never a data label.
        switch (deviceType) {
            // Cases 0 and 2 are stacked labels with no statement between them, so both run the
            // ECHO_ table.
            case 0:
            case 2:
                switch (type) {
                    // The ECHO_ table follows the generic table's code order exactly, so code 0 is
                    // cadence current and 44 is TEMPLATE in both.
                    case 0:
                        return res.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_CURRENT);
                    case 1:
                        return res.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_LAP_AV);
                    case 2:
                        return res.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_LAP_AVMAX);
                    case 3:
                        return res.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_LAP_MAX);
                    case 4:
                        return res.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_PREVLAP_AV);
                    case 5:
                        return res.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_PREVLAP_AVMAX);
                    case 6:
                        return res.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_PREVLAP_MAX);
                    case 7:
                        return res.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_WORKOUT_AV);
                    case 8:
                        return res.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_WORKOUT_AVMAX);
                    case 9:
                        return res.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_WORKOUT_MAX);
                    case 10:
                        return res.getString(R.string.DisplayDataType_ECHO_BIKE_POWER_CURRENT);
                    case 11:
                        return res.getString(R.string.DisplayDataType_ECHO_CALORIES);
                    case 12:
                        return res.getString(R.string.DisplayDataType_ECHO_CALORIES_PER_HR);
                    case 13:
                        return res.getString(R.string.DisplayDataType_ECHO_DISTANCE_LAP);
                    case 14:
                        return res.getString(R.string.DisplayDataType_ECHO_DISTANCE_PREVLAP);
                    case 15:
                        return res.getString(R.string.DisplayDataType_ECHO_DISTANCE_WORKOUT);
                    case 16:
                        return res.getString(R.string.DisplayDataType_ECHO_ELEVATION);
                    case 17:
                        return res.getString(R.string.DisplayDataType_ECHO_GRADE);
                    case 18:
                        return res.getString(R.string.DisplayDataType_ECHO_TEMPERATURE);
                    case 19:
                        return res.getString(R.string.DisplayDataType_ECHO_CLIMB);
                    case 20:
                        return res.getString(R.string.DisplayDataType_ECHO_SMOOTHNESS);
                    case 21:
                        return res.getString(R.string.DisplayDataType_ECHO_GCT);
                    case 22:
                        return res.getString(R.string.DisplayDataType_ECHO_VERTOSC);
                    case 23:
                        return res.getString(R.string.DisplayDataType_ECHO_HR_CURRENT);
                    case 24:
                        return res.getString(R.string.DisplayDataType_ECHO_HR_LAP_AV);
                    case 25:
                        return res.getString(R.string.DisplayDataType_ECHO_HR_LAP_AVMAX);
                    case 26:
                        return res.getString(R.string.DisplayDataType_ECHO_HR_LAP_MAX);
                    case 27:
                        return res.getString(R.string.DisplayDataType_ECHO_HR_PREVLAP_AV);
                    case 28:
                        return res.getString(R.string.DisplayDataType_ECHO_HR_PREVLAP_AVMAX);
                    case 29:
                        return res.getString(R.string.DisplayDataType_ECHO_HR_PREVLAP_MAX);
                    case 30:
                        return res.getString(R.string.DisplayDataType_ECHO_HR_WORKOUT_AV);
                    case 31:
                        return res.getString(R.string.DisplayDataType_ECHO_HR_WORKOUT_AVMAX);
                    case 32:
                        return res.getString(R.string.DisplayDataType_ECHO_HR_WORKOUT_MAX);
                    case 33:
                        return res.getString(R.string.DisplayDataType_ECHO_LAP_NUMBER);
                    case 34:
                        return res.getString(R.string.DisplayDataType_ECHO_SPEED_CURRENT);
                    case 35:
                        return res.getString(R.string.DisplayDataType_ECHO_SPEED_LAP_AV);
                    case 36:
                        return res.getString(R.string.DisplayDataType_ECHO_SPEED_LAP_AVMAX);
                    case 37:
                        return res.getString(R.string.DisplayDataType_ECHO_SPEED_LAP_MAX);
                    case 38:
                        return res.getString(R.string.DisplayDataType_ECHO_SPEED_PREVLAP_AV);
                    case 39:
                        return res.getString(R.string.DisplayDataType_ECHO_SPEED_PREVLAP_AVMAX);
                    case 40:
                        return res.getString(R.string.DisplayDataType_ECHO_SPEED_PREVLAP_MAX);
                    case 41:
                        return res.getString(R.string.DisplayDataType_ECHO_SPEED_WORKOUT_AV);
                    case 42:
                        return res.getString(R.string.DisplayDataType_ECHO_SPEED_WORKOUT_AVMAX);
                    case 43:
                        return res.getString(R.string.DisplayDataType_ECHO_SPEED_WORKOUT_MAX);
                    case 44:
                        return res.getString(R.string.DisplayDataType_ECHO_TEMPLATE);
                    case 45:
                        return res.getString(R.string.DisplayDataType_ECHO_TIME_CURRENT_12H);
                    case 46:
                        return res.getString(R.string.DisplayDataType_ECHO_TIME_CURRENT_12H_NOAMPM);
                    case 47:
                        return res.getString(R.string.DisplayDataType_ECHO_TIME_CURRENT_24H);
                    case 48:
                        return res.getString(R.string.DisplayDataType_ECHO_TIME_CURRENT_SYS);
                    case 49:
                        return res.getString(R.string.DisplayDataType_ECHO_TIME_CURRENT_HHMMSS);
                    case 50:
                        return res.getString(R.string.DisplayDataType_ECHO_TIME_LAP);
                    case 51:
                        return res.getString(R.string.DisplayDataType_ECHO_TIME_PREVLAP);
                    case 52:
                        return res.getString(R.string.DisplayDataType_ECHO_TIME_WORKOUT);
                    case 53:
                        return res.getString(R.string.DisplayDataType_ECHO_WORKOUT_STATE);
                    // Codes 54, 55 and 56 all return the same ECHO_PLAIN_TEXT string here. For
                    // device types 0 and 2 these three codes therefore produce identical labels
                    // and cannot be told apart by text.
                    case 54:
                        return res.getString(R.string.DisplayDataType_ECHO_PLAIN_TEXT);
                    case 55:
                        return res.getString(R.string.DisplayDataType_ECHO_PLAIN_TEXT);
                    case 56:
                        return res.getString(R.string.DisplayDataType_ECHO_PLAIN_TEXT);
                    // On a known device, an unknown data type reports the data-type code:
                    // deviceType 0 with type 60 gives "UNKNOWN_60". Every inner branch, this
                    // default included, ends in return, which is what keeps control from falling
                    // into the outer case 1.
                    default:
                        PrefixLogger.logStatic(type);
                        return "UNKNOWN_" + type;
                }

            // Only device type 1 reaches the RFLKT_ table, which uses the same code order as the
            // ECHO_ table.
            case 1:
                switch (type) {
                    case 0:
                        return res.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_CURRENT);
                    case 1:
                        return res.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_LAP_AV);
                    case 2:
                        return res.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_LAP_AVMAX);
                    case 3:
                        return res.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_LAP_MAX);
                    case 4:
                        return res.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_PREVLAP_AV);
                    case 5:
                        return res.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_PREVLAP_AVMAX);
                    case 6:
                        return res.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_PREVLAP_MAX);
                    case 7:
                        return res.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_WORKOUT_AV);
                    case 8:
                        return res.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_WORKOUT_AVMAX);
                    case 9:
                        return res.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_WORKOUT_MAX);
                    case 10:
                        return res.getString(R.string.DisplayDataType_RFLKT_BIKE_POWER_CURRENT);
                    case 11:
                        return res.getString(R.string.DisplayDataType_RFLKT_CALORIES);
                    case 12:
                        return res.getString(R.string.DisplayDataType_RFLKT_CALORIES_PER_HR);
                    case 13:
                        return res.getString(R.string.DisplayDataType_RFLKT_DISTANCE_LAP);
                    case 14:
                        return res.getString(R.string.DisplayDataType_RFLKT_DISTANCE_PREVLAP);
                    case 15:
                        return res.getString(R.string.DisplayDataType_RFLKT_DISTANCE_WORKOUT);
                    case 16:
                        return res.getString(R.string.DisplayDataType_RFLKT_ELEVATION);
                    case 17:
                        return res.getString(R.string.DisplayDataType_RFLKT_GRADE);
                    case 18:
                        return res.getString(R.string.DisplayDataType_RFLKT_TEMPERATURE);
                    case 19:
                        return res.getString(R.string.DisplayDataType_RFLKT_CLIMB);
                    case 20:
                        return res.getString(R.string.DisplayDataType_RFLKT_SMOOTHNESS);
                    case 21:
                        return res.getString(R.string.DisplayDataType_RFLKT_GCT);
                    case 22:
                        return res.getString(R.string.DisplayDataType_RFLKT_VERTOSC);
                    case 23:
                        return res.getString(R.string.DisplayDataType_RFLKT_HR_CURRENT);
                    case 24:
                        return res.getString(R.string.DisplayDataType_RFLKT_HR_LAP_AV);
                    case 25:
                        return res.getString(R.string.DisplayDataType_RFLKT_HR_LAP_AVMAX);
                    case 26:
                        return res.getString(R.string.DisplayDataType_RFLKT_HR_LAP_MAX);
                    case 27:
                        return res.getString(R.string.DisplayDataType_RFLKT_HR_PREVLAP_AV);
                    case 28:
                        return res.getString(R.string.DisplayDataType_RFLKT_HR_PREVLAP_AVMAX);
                    case 29:
                        return res.getString(R.string.DisplayDataType_RFLKT_HR_PREVLAP_MAX);
                    case 30:
                        return res.getString(R.string.DisplayDataType_RFLKT_HR_WORKOUT_AV);
                    case 31:
                        return res.getString(R.string.DisplayDataType_RFLKT_HR_WORKOUT_AVMAX);
                    case 32:
                        return res.getString(R.string.DisplayDataType_RFLKT_HR_WORKOUT_MAX);
                    case 33:
                        return res.getString(R.string.DisplayDataType_RFLKT_LAP_NUMBER);
                    case 34:
                        return res.getString(R.string.DisplayDataType_RFLKT_SPEED_CURRENT);
                    case 35:
                        return res.getString(R.string.DisplayDataType_RFLKT_SPEED_LAP_AV);
                    case 36:
                        return res.getString(R.string.DisplayDataType_RFLKT_SPEED_LAP_AVMAX);
                    case 37:
                        return res.getString(R.string.DisplayDataType_RFLKT_SPEED_LAP_MAX);
                    case 38:
                        return res.getString(R.string.DisplayDataType_RFLKT_SPEED_PREVLAP_AV);
                    case 39:
                        return res.getString(R.string.DisplayDataType_RFLKT_SPEED_PREVLAP_AVMAX);
                    case 40:
                        return res.getString(R.string.DisplayDataType_RFLKT_SPEED_PREVLAP_MAX);
                    case 41:
                        return res.getString(R.string.DisplayDataType_RFLKT_SPEED_WORKOUT_AV);
                    case 42:
                        return res.getString(R.string.DisplayDataType_RFLKT_SPEED_WORKOUT_AVMAX);
                    case 43:
                        return res.getString(R.string.DisplayDataType_RFLKT_SPEED_WORKOUT_MAX);
                    case 44:
                        return res.getString(R.string.DisplayDataType_RFLKT_TEMPLATE);
                    case 45:
                        return res.getString(R.string.DisplayDataType_RFLKT_TIME_CURRENT_12H);
                    case 46:
                        return res.getString(R.string.DisplayDataType_RFLKT_TIME_CURRENT_12H_NOAMPM);
                    case 47:
                        return res.getString(R.string.DisplayDataType_RFLKT_TIME_CURRENT_24H);
                    case 48:
                        return res.getString(R.string.DisplayDataType_RFLKT_TIME_CURRENT_SYS);
                    case 49:
                        return res.getString(R.string.DisplayDataType_RFLKT_TIME_CURRENT_HHMMSS);
                    case 50:
                        return res.getString(R.string.DisplayDataType_RFLKT_TIME_LAP);
                    case 51:
                        return res.getString(R.string.DisplayDataType_RFLKT_TIME_PREVLAP);
                    case 52:
                        return res.getString(R.string.DisplayDataType_RFLKT_TIME_WORKOUT);
                    case 53:
                        return res.getString(R.string.DisplayDataType_RFLKT_WORKOUT_STATE);
                    // Codes 54 and 55 share RFLKT_PLAIN_TEXT here, while 56 has its own
                    // PREVLAP_NUMBER label. That last code is where this table's mapping departs
                    // from the ECHO_ one.
                    case 54:
                        return res.getString(R.string.DisplayDataType_RFLKT_PLAIN_TEXT);
                    case 55:
                        return res.getString(R.string.DisplayDataType_RFLKT_PLAIN_TEXT);
                    case 56:
                        return res.getString(R.string.DisplayDataType_RFLKT_PREVLAP_NUMBER);
                    default:
                        PrefixLogger.logStatic(type);
                        return "UNKNOWN_" + type;
                }

            // This placeholder carries the device type, not the data type. "UNKNOWN_3" from this
            // method can therefore mean an unknown device type 3 or, through an inner default, an
            // unknown data type 3 on a known device.
            default:
                PrefixLogger.logStatic(deviceType);
                return "UNKNOWN_" + deviceType;
        }
    }

    /**
     * Maps icon codes 0 to 16 to DisplayIcon_ labels. There is no device split, so every device
     * type shares these names. Code 16 maps to the NONE label, which is a valid code handled by
     * its own case, not by the default branch.
     */
    @NonNull
    public static String getIconName(@NonNull Context context, int icon) {
        Resources res = context.getResources();

        // Each case returns right away, so the blank lines between cases are only spacing and
        // nothing falls through.
        switch (icon) {
            case 0:
                return res.getString(R.string.DisplayIcon_BATTERY);

            case 1:
                return res.getString(R.string.DisplayIcon_CLOCK);

            case 2:
                return res.getString(R.string.DisplayIcon_HEART);

            case 3:
                return res.getString(R.string.DisplayIcon_HILL);

            case 4:
                return res.getString(R.string.DisplayIcon_LAP);

            case 5:
                return res.getString(R.string.DisplayIcon_LIGHTNING);

            case 6:
                return res.getString(R.string.DisplayIcon_MAP_ARROW);

            case 7:
                return res.getString(R.string.DisplayIcon_MOUNTAIN);

            case 8:
                return res.getString(R.string.DisplayIcon_MUSIC);

            case 9:
                return res.getString(R.string.DisplayIcon_PEDAL);

            case 10:
                return res.getString(R.string.DisplayIcon_QUESTION_MARK);

            case 11:
                return res.getString(R.string.DisplayIcon_SPEEDO);

            case 12:
                return res.getString(R.string.DisplayIcon_THERMOSTAT);

            case 13:
                return res.getString(R.string.DisplayIcon_UP_ARROW);

            case 14:
                return res.getString(R.string.DisplayIcon_WORKOUT);

            case 15:
                return res.getString(R.string.DisplayIcon_EXCLIMATION);

            case 16:
                return res.getString(R.string.DisplayIcon_NONE);

            // Any other code, such as 17 or -1, is logged and returns "UNKNOWN_17" or
            // "UNKNOWN_-1", the same placeholder form the data-type methods use.
            default:
                PrefixLogger.logStatic(icon);
                return "UNKNOWN_" + icon;
        }
    }

    /**
     * Maps trigger codes 0 to 7 to DisplayTrigger_ labels. Codes 0 to 3 are workout start, pause,
     * resume and stop, 4 is lap, 5 is workout state, and 6 and 7 are the no-HR and HR-present
     * pair. Like the icon names, these take no device type.
     */
    @NonNull
    public static String getTriggerName(@NonNull Context context, int trigger) {
        Resources res = context.getResources();

        switch (trigger) {
            case 0:
                return res.getString(R.string.DisplayTrigger_WORKOUT_START);

            case 1:
                return res.getString(R.string.DisplayTrigger_WORKOUT_PAUSE);

            case 2:
                return res.getString(R.string.DisplayTrigger_WORKOUT_RESUME);

            case 3:
                return res.getString(R.string.DisplayTrigger_WORKOUT_STOP);

            case 4:
                return res.getString(R.string.DisplayTrigger_LAP);

            case 5:
                return res.getString(R.string.DisplayTrigger_WORKOUT_STATE);

            case 6:
                return res.getString(R.string.DisplayTrigger_NO_HR_PRESENT);

            case 7:
                return res.getString(R.string.DisplayTrigger_HR_PRESENT);

            // Codes outside 0 to 7 are logged and come back as "UNKNOWN_" plus the code, so 8
            // gives "UNKNOWN_8".
            default:
                PrefixLogger.logStatic(trigger);
                return "UNKNOWN_" + trigger;
        }
    }

    /**
     * @return ERR on error
     */
    @Nullable
    public static String getButtonFunctionName(@NonNull Context context,
                                               @Nullable RemoteButton remoteButton,
                                               @Nullable Integer deviceType) {
        // A null device type returns null before Resources is touched. This check also keeps the
        // switches below from unboxing a null Integer, which would throw NullPointerException.
        // Callers can therefore get three kinds of result: null when there is no device type,
        // "ERR" for an unknown device type or button, and a resource string otherwise.
        if (deviceType == null) {
            return null;
        }
        // Resources is fetched only after the null check, so a null device type costs no resource
        // access.
        Resources res = context.getResources();

        // A null button is treated as "nothing assigned", so the label is the device's assign
        // prompt rather than a function name. Handling null here also avoids the
        // NullPointerException that switching on a null enum value would throw.
        if (remoteButton == null) {
            switch (deviceType) {
                case 0:
                    return res.getString(R.string.DisplayButtonFunction_ECHO_assign);

                // Device type 0 gets the ECHO_ prompt, while 1 and 2 share the RFLKT_ one.
                // getDeviceDataTypeName groups 2 with 0 instead, so device type 2 gets ECHO_ data
                // labels but RFLKT_ button labels; changing the grouping means editing both
                // methods.
                case 1:
                case 2:
                    return res.getString(R.string.DisplayButtonFunction_RFLKT_assign);

                // An unknown device type gives "ERR" here, not an "UNKNOWN_" placeholder, and the
                // device type is what gets passed to logStatic.
                default:
                    PrefixLogger.logStatic(deviceType);
                    return "ERR";
            }
        } else {
            // Uses the same device grouping as the null-button branch: 0 reads ECHO_ strings, and
            // 1 and 2 read RFLKT_ strings.
            switch (deviceType) {
                case 0:
                    // Each listed constant has its own label. hardwarePageLeft and
                    // hardwarePageRight have labels separate from PAGE_LEFT and PAGE_RIGHT, even
                    // though getButtonFunctionIcon gives each pair the same icon.
                    switch (remoteButton) {
                        case PAGE_LEFT:
                            return res.getString(R.string.DisplayButtonFunction_ECHO_PAGE_LEFT);

                        case PAGE_RIGHT:
                            return res.getString(R.string.DisplayButtonFunction_ECHO_PAGE_RIGHT);

                        case START_STOP_WORKOUT:
                            return res.getString(R.string.DisplayButtonFunction_ECHO_START_STOP_WORKOUT);

                        case LAP:
                            return res.getString(R.string.DisplayButtonFunction_ECHO_LAP);

                        case TOGGLE_BACKLIGHT:
                            return res.getString(R.string.DisplayButtonFunction_ECHO_TOGGLE_BACKLIGHT);

                        case PLAY_PAUSE_SONG:
                            return res.getString(R.string.DisplayButtonFunction_ECHO_PLAY_PAUSE_SONG);

                        case SKIP_SONG:
                            return res.getString(R.string.DisplayButtonFunction_ECHO_SKIP_SONG);

                        case hardwarePageLeft:
                            return res.getString(R.string.DisplayButtonFunction_ECHO_hardwarePageLeft);

                        case hardwarePageRight:
                            return res.getString(R.string.DisplayButtonFunction_ECHO_hardwarePageRight);

                        // Reached by any RemoteButton constant not listed above. The label falls
                        // back to "ERR" instead of throwing, and this return keeps control from
                        // falling into the outer case 1 and 2 branch.
                        default:
                            PrefixLogger.logStatic(remoteButton);
                            return "ERR";
                    }

                case 1:
                case 2:
                    // Lists the same constants in the same order as the ECHO_ switch. A new
                    // RemoteButton constant needs a case here, in that switch and in
                    // getButtonFunctionIcon, or it lands in the defaults and shows "ERR" and the
                    // generic icon.
                    switch (remoteButton) {
                        case PAGE_LEFT:
                            return res.getString(R.string.DisplayButtonFunction_RFLKT_PAGE_LEFT);

                        case PAGE_RIGHT:
                            return res.getString(R.string.DisplayButtonFunction_RFLKT_PAGE_RIGHT);

                        case START_STOP_WORKOUT:
                            return res.getString(R.string.DisplayButtonFunction_RFLKT_START_STOP_WORKOUT);

                        case LAP:
                            return res.getString(R.string.DisplayButtonFunction_RFLKT_LAP);

                        case TOGGLE_BACKLIGHT:
                            return res.getString(R.string.DisplayButtonFunction_RFLKT_TOGGLE_BACKLIGHT);

                        case PLAY_PAUSE_SONG:
                            return res.getString(R.string.DisplayButtonFunction_RFLKT_PLAY_PAUSE_SONG);

                        case SKIP_SONG:
                            return res.getString(R.string.DisplayButtonFunction_RFLKT_SKIP_SONG);

                        case hardwarePageLeft:
                            return res.getString(R.string.DisplayButtonFunction_RFLKT_hardwarePageLeft);

                        case hardwarePageRight:
                            return res.getString(R.string.DisplayButtonFunction_RFLKT_hardwarePageRight);

                        // An unlisted constant is logged and returns "ERR", the same behaviour as
                        // the ECHO_ branch.
                        default:
                            PrefixLogger.logStatic(remoteButton);
                            return "ERR";
                    }

                // Any device type other than 0, 1 or 2 with a non-null button ends here, so
                // deviceType 7 returns "ERR" whichever button is passed.
                default:
                    PrefixLogger.logStatic(deviceType);
                    return "ERR";
            }
        }

    }

    /**
     * Returns a drawable resource id rather than text, so it needs no Context and does not vary by
     * device type. A null button gets ic_action_new, the same id the default branch returns, so an
     * unassigned button and an unrecognized constant show the same icon.
     */
    @DrawableRes
    public static int getButtonFunctionIcon(@Nullable RemoteButton remoteButton) {
        if (remoteButton == null) {
            return R.drawable.ic_action_new;
        } else {
            // No null check is needed before this switch because the null case returned above.
            switch (remoteButton) {
                case PAGE_LEFT:
                    return R.drawable.ic_action_back;

                case PAGE_RIGHT:
                    return R.drawable.ic_action_forward;

                // START_STOP_WORKOUT and PLAY_PAUSE_SONG get different play-style drawables,
                // ic_action_play_over_video and ic_action_play, so the two start-like functions
                // remain visually distinct.
                case START_STOP_WORKOUT:
                    return R.drawable.ic_action_play_over_video;

                case LAP:
                    return R.drawable.ic_action_repeat;

                case TOGGLE_BACKLIGHT:
                    return R.drawable.ic_action_brightness_medium;

                case PLAY_PAUSE_SONG:
                    return R.drawable.ic_action_play;

                case SKIP_SONG:
                    return R.drawable.ic_action_next;

                // The hardware page buttons reuse the PAGE_LEFT and PAGE_RIGHT drawables, so only
                // their text labels tell the two kinds of paging apart.
                case hardwarePageLeft:
                    return R.drawable.ic_action_back;

                case hardwarePageRight:
                    return R.drawable.ic_action_forward;

                // Logs the unexpected constant and falls back to ic_action_new, matching the null
                // case, so the caller always gets a usable drawable id.
                default:
                    PrefixLogger.logStatic(remoteButton);
                    return R.drawable.ic_action_new;
            }
        }

    }

}
