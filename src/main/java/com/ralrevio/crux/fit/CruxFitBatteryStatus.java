/*
 * Holds battery status codes as plain int constants checked by the IntDef annotation, and maps a
 * speed sensor's BatteryLevel onto them. Only CRITICAL, LOW, GOOD and UNKNOWN can come out of
 * fromBatteryLevel; NEW, OK, CHARGING and INVALID are never produced there.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;
import app.device.api.SpeedSensor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxFitBatteryStatus {

    @IntDef({
            NEW,
            GOOD,
            OK,
            LOW,
            CRITICAL,
            CHARGING,
            UNKNOWN,
            INVALID,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxFitBatteryStatusEnum {
    }

    public static final int NEW = 1;
    public static final int GOOD = 2;
    public static final int OK = 3;
    public static final int LOW = 4;
    public static final int CRITICAL = 5;
    public static final int CHARGING = 6;
    public static final int UNKNOWN = 7;
    public static final int INVALID = 255;


    @CruxFitBatteryStatusEnum
    public static int fromBatteryLevel(@NonNull SpeedSensor.BatteryLevel batteryLevel) {
        // Switching on a null batteryLevel throws NullPointerException; any enum value not listed
        // is reported through Log2.reportAssertion and mapped to UNKNOWN rather than failing.
        switch (batteryLevel) {
            case CRITICAL:
                return CRITICAL;
            case LOW:
                return LOW;
            case GOOD:
                return GOOD;
            case UNKNOWN:
                return UNKNOWN;
            default:
                Log2.reportAssertion(batteryLevel);
                return UNKNOWN;
        }

    }
}
