package com.ralrevio.support.rflkt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.display2.Icons;

/**
 * The data types a page widget can show, by the codes of DisplayKeys. A widget's data field is
 * the key of its group (DisplayKeys.keyName). For the page editor each type also has a sample
 * value to preview and a default icon.
 */
public final class DisplayDataType {

    /** Every data type, in code order. */
    @NonNull
    public static final int[] DATA = buildData();

    private DisplayDataType() {
    }

    @NonNull
    private static int[] buildData() {
        int[] data = new int[DisplayKeys.COUNT];
        for (int i = 0; i < data.length; i++) data[i] = i;
        return data;
    }

    /** The data field (group key) for a type. */
    @NonNull
    public static String getDataField(int type) {
        return DisplayKeys.keyName(type);
    }

    /** The type of a data field (group key); null when the field names no type. */
    @Nullable
    public static Integer fromDataField(@Nullable String dataField) {
        return DisplayKeys.keyFor(dataField);
    }

    /**
     * The icon (an Icons id) that goes with a type: pedal for cadence, lightning for power, heart
     * for heart rate, speedo for speed, clock for times, and so on.
     */
    @Icons.IconId
    public static int getIcon(int type) {
        if (type >= 0 && type <= 9) return Icons.PEDAL;             // cadence
        if (type == 10) return Icons.LIGHTNING;                      // power
        if (type == 11 || type == 12) return Icons.WORKOUT;         // calories
        if (type >= 13 && type <= 15) return Icons.MAP_ARROW;       // distance
        if (type == 16) return Icons.MOUNTAIN;                       // elevation
        if (type == 17) return Icons.HILL;                           // grade
        if (type == 18) return Icons.THERMOSTAT;                     // temperature
        if (type == 19) return Icons.UP_ARROW;                       // climb
        if (type >= 20 && type <= 22) return Icons.WORKOUT;         // running dynamics
        if (type >= 23 && type <= 32) return Icons.HEART;           // heart rate
        if (type == 33 || type == 56) return Icons.LAP;             // lap numbers
        if (type >= 34 && type <= 43) return Icons.SPEEDO;          // speed
        if (type >= 45 && type <= 52) return Icons.CLOCK;           // clock and timers
        if (type == 53) return Icons.WORKOUT;                        // workout state
        if (type == 55) return Icons.EXCLAMATION;                    // notifications
        return Icons.NONE;                                           // template, plain text, unknown
    }

    /** The encoded bitmap of the type's icon, as a BitmapElement value; null if it can't be encoded. */
    @Nullable
    public static String getDefaultIconString(int type) {
        return Icons.iconData(getIcon(type));
    }

    /**
     * A typical value of the type, shown in the page editor's preview in place of live data. Null
     * for codes outside the known types.
     */
    @Nullable
    public static String getSampleValue(int type) {
        if (type < 0 || type >= DisplayKeys.COUNT) return null;
        if (type == 0) return "90";                                 // cadence now
        if (type >= 1 && type <= 9) return (type % 3 == 0) ? "110" : "88"; // cadence max / averages
        switch (type) {
            case 10: return "250";
            case 11: return "540";
            case 12: return "620";
            case 13: return "5.20";
            case 14: return "4.80";
            case 15: return "42.3";
            case 16: return "350";
            case 17: return "4.5";
            case 18: return "21";
            case 19: return "420";
            case 20: return "8.2";
            case 21: return "245";
            case 22: return "8.4";
            case 23: return "145";
            case 33: return "3";
            case 34: return "32.5";
            case 44: return "";
            case 45: return "10:45 AM";
            case 46: return "10:45";
            case 47: return "22:45";
            case 48: return "22:45";
            case 49: return "22:45:30";
            case 50: return "12:34";
            case 51: return "11:58";
            case 52: return "1:23:45";
            case 53: return "ACTIVE";
            case 54: return "TEXT";
            case 55: return "2";
            case 56: return "2";
        }
        if (type >= 24 && type <= 32) return (type % 3 == 2) ? "172" : "138";  // heart rate max / averages
        return (type % 3 == 1) ? "38.0" : "29.5";                            // speed max / averages (35..43)
    }
}
