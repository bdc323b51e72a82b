/*
 * Lists the codes for the pedal-monitor graph styles a page can use, with NONE at 0 and six real
 * graph types from 1 to 6. isValid accepts only the six real types, size counts all seven codes
 * including NONE, and toString gives each code's constant name.
 */
package com.ralrevio.crux.display;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("all")
public class CruxPedalMonitorGraphType {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = false, value = {NONE, FORCE_VECTORS_POWER_LR, FORCE_VECTORS_BALANCE_LR, FORCE_VECTORS_EFFICIENCY_LR, TORQUE_CHART_POWER_LR, TORQUE_CHART_BALANCE_LR, TORQUE_CHART_EFFICIENCY_LR})
    public @interface CruxPedalMonitorGraphTypeEnum {
    }

    public static final int NONE = 0;
    public static final int FORCE_VECTORS_POWER_LR = 1;
    public static final int FORCE_VECTORS_BALANCE_LR = 2;
    public static final int FORCE_VECTORS_EFFICIENCY_LR = 3;
    public static final int TORQUE_CHART_POWER_LR = 4;
    public static final int TORQUE_CHART_BALANCE_LR = 5;
    public static final int TORQUE_CHART_EFFICIENCY_LR = 6;

    public static boolean isValid(@CruxPedalMonitorGraphTypeEnum int graphType) {
        // NONE and any unknown value are invalid, so isValid(0) is false and isValid(4) is true.
        switch (graphType) {
            case FORCE_VECTORS_POWER_LR:
            case FORCE_VECTORS_BALANCE_LR:
            case FORCE_VECTORS_EFFICIENCY_LR:
            case TORQUE_CHART_POWER_LR:
            case TORQUE_CHART_BALANCE_LR:
            case TORQUE_CHART_EFFICIENCY_LR:
                return true;
            default:
                return false;
        }
    }

    public static int size() {
        // Counts NONE plus the six graph types, which matches the codes 0 to 6.
        return 7;
    }

    @NonNull
    public static String toString(@CruxPedalMonitorGraphTypeEnum int x) {
        switch (x) {
            case NONE:
                return "NONE";
            case FORCE_VECTORS_POWER_LR:
                return "FORCE_VECTORS_POWER_LR";
            case FORCE_VECTORS_BALANCE_LR:
                return "FORCE_VECTORS_BALANCE_LR";
            case FORCE_VECTORS_EFFICIENCY_LR:
                return "FORCE_VECTORS_EFFICIENCY_LR";
            case TORQUE_CHART_POWER_LR:
                return "TORQUE_CHART_POWER_LR";
            case TORQUE_CHART_BALANCE_LR:
                return "TORQUE_CHART_BALANCE_LR";
            case TORQUE_CHART_EFFICIENCY_LR:
                return "TORQUE_CHART_EFFICIENCY_LR";
        }
        // An unknown code is reported as an assertion and shown as "ERR" instead of throwing.
        Log2.reportAssertion(x);
        return "ERR";
    }

}
