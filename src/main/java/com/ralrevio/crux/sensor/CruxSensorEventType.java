/*
 * Defines the int codes that tag a sensor event, with a source-only IntDef so that lint can check
 * that an int field or parameter holds one of the thirteen listed values. The codes run from 0 to
 * 12 with no gaps.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorEventType {

    /**
     * SOURCE retention drops the annotation at compile time, so it costs nothing at run time and
     * gives no run-time check.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CONNECTION_STATE_CHANGED, AVAILABILITY_CHANGED, SPINDOWN, MANUAL_ZERO, NEW_CAPABILITY, FIRMWARE, BATTERY, CRANK_LENGTH, RADAR, LEV, TRAINER, MOXY, SHIFTING })
    public @interface CruxSensorEventTypeEnum {}

    public static final int CONNECTION_STATE_CHANGED = 0;
    public static final int AVAILABILITY_CHANGED     = 1;
    
    public static final int SPINDOWN        = 2;
    public static final int MANUAL_ZERO     = 3;
    
    public static final int NEW_CAPABILITY  = 4;

    public static final int FIRMWARE        = 5;
    public static final int BATTERY         = 6;

    public static final int CRANK_LENGTH    = 7;
    public static final int RADAR           = 8;
    public static final int LEV             = 9;
    public static final int TRAINER         = 10;

    public static final int MOXY            = 11;

    public static final int SHIFTING        = 12;
}
