/*
 * Integer codes for the auto-lap modes OFF, DISTANCE and DURATION, with an IntDef for lint checks.
 */
package com.ralrevio.crux.data_types;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxAutoLapMode {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({OFF, DISTANCE, DURATION})
    public @interface CruxAutoLapModeEnum {}

    public static final int OFF         = 0x0;
    public static final int DISTANCE    = 0x1;
    public static final int DURATION    = 0x2;

    @NonNull
    public static String toString(int mode) {
        switch (mode) {
            case OFF:       return "OFF";
            case DISTANCE:  return "DISTANCE";
            case DURATION:  return "DURATION";
        }
        // Any other code gives its number, for example "UNKNOWN_3", and nothing is logged.
        return "UNKNOWN_" + mode;
    }

}
