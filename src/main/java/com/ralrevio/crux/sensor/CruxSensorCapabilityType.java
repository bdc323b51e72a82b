/*
 * Lists the kinds of sensor capability as int constants 0 through 9, with a source-only IntDef for
 * lint checks. CruxSensor's get_value_double checks the core's capabilities for RADAR when it
 * reports the radar device state.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Sensor capability types.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class CruxSensorCapabilityType {

    public static final int TRAINER = 0;

    public static final int SPINDOWN = 1;

    public static final int MANUAL_ZERO = 2;

    public static final int FIRMWARE_VERSION = 3;

    public static final int BATTERY = 4;

    public static final int CRANK_LENGTH = 5;

    public static final int RADAR = 6;

    public static final int LEV = 7;

    public static final int MOXY = 8;

    public static final int SHIFTING = 9;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TRAINER, SPINDOWN, MANUAL_ZERO, FIRMWARE_VERSION, BATTERY, CRANK_LENGTH, RADAR,
            LEV, MOXY, SHIFTING})
    public @interface CruxSensorCapabilityTypeEnum {
    }

}
