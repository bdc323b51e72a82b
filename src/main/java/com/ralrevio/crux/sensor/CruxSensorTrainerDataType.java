/*
 * Numbers the kinds of trainer data, a mode value followed by settings grouped by trainer mode,
 * and names each code for logging. The codes 0 to 9 are contiguous. The prefix of each name (ERG,
 * RES, LEVEL, SIM) tells which mode the value belongs to, and the suffix gives its unit.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorTrainerDataType {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MODE, ERG_MODE_POWER_WATTS, RES_MODE_RES_PERC, LEVEL_MODE_LEVEL, SIM_MODE_WEIGHT_KG,
            SIM_MODE_WIND_RESIS_COEF, SIM_MODE_WIND_SPEED_MPS, SIM_MODE_GRADE_PERC,
            SIM_MODE_ROLL_RESIS_COEF, SIM_MODE_WHEEL_CIRC_MM })
    public @interface CruxSensorTrainerDataTypeEnum {}

    /**
     * The current trainer mode.
     */
    public static final int MODE = 0;
    public static final int ERG_MODE_POWER_WATTS = 1;
    public static final int RES_MODE_RES_PERC = 2;
    public static final int LEVEL_MODE_LEVEL = 3;
    public static final int SIM_MODE_WEIGHT_KG = 4;
    public static final int SIM_MODE_WIND_RESIS_COEF = 5;
    public static final int SIM_MODE_WIND_SPEED_MPS = 6;
    public static final int SIM_MODE_GRADE_PERC = 7;
    public static final int SIM_MODE_ROLL_RESIS_COEF = 8;
    public static final int SIM_MODE_WHEEL_CIRC_MM = 9;

    /**
     * Unlike the location lookup, an unlisted code is not reported as an assertion: it comes back
     * as "UNKNOWN_" plus the number, e.g. 12 gives "UNKNOWN_12", so the raw value stays visible in
     * logs.
     */
    @NonNull
    public static String toString(int dataType) {
        switch (dataType) {
            case MODE:
                return "MODE";
            case ERG_MODE_POWER_WATTS:
                return "ERG_MODE_POWER_WATTS";
            case RES_MODE_RES_PERC:
                return "RES_MODE_RES_PERC";
            case LEVEL_MODE_LEVEL:
                return "LEVEL_MODE_LEVEL";
            case SIM_MODE_WEIGHT_KG:
                return "SIM_MODE_WEIGHT_KG";
            case SIM_MODE_WIND_RESIS_COEF:
                return "SIM_MODE_WIND_RESIS_COEF";
            case SIM_MODE_WIND_SPEED_MPS:
                return "SIM_MODE_WIND_SPEED_MPS";
            case SIM_MODE_GRADE_PERC:
                return "SIM_MODE_GRADE_PERC";
            case SIM_MODE_ROLL_RESIS_COEF:
                return "SIM_MODE_ROLL_RESIS_COEF";
            case SIM_MODE_WHEEL_CIRC_MM:
                return "SIM_MODE_WHEEL_CIRC_MM";
            default:
                return "UNKNOWN_" + dataType;
        }

    }
}
