/*
 * Lists the int codes for where a sensor is mounted and turns a code back into its constant name
 * for logging. Codes 0 to 16 are contiguous and UNKNOWN stands apart at 255. toString reports any
 * other value as an assertion through Log2 and returns a fixed marker string instead of throwing.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorLocation {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({OTHER, TOP_OF_SHOE, IN_SHOE, HIP, FRONT_WHEEL, LEFT_CRANK, RIGHT_CRANK, LEFT_PEDAL, RIGHT_PEDAL, FRONT_HUB,
            REAR_DROPOUT, CHAINSTAY, REAR_WHEEL, REAR_HUB, CHEST, SPIDER, CHAIN_RING, UNKNOWN})
    public @interface CruxSensorLocationEnum {}

    public static final int OTHER = 0;
    public static final int TOP_OF_SHOE = 1;
    public static final int IN_SHOE = 2;
    public static final int HIP = 3;
    public static final int FRONT_WHEEL = 4;
    public static final int LEFT_CRANK = 5;
    public static final int RIGHT_CRANK = 6;
    public static final int LEFT_PEDAL = 7;
    public static final int RIGHT_PEDAL = 8;
    public static final int FRONT_HUB = 9;
    public static final int REAR_DROPOUT = 10;
    public static final int CHAINSTAY = 11;
    public static final int REAR_WHEEL = 12;
    public static final int REAR_HUB = 13;
    public static final int CHEST = 14;
    public static final int SPIDER = 15;
    public static final int CHAIN_RING = 16;
    /**
     * UNKNOWN sits at 255, outside the 0..16 run, so the next free code after CHAIN_RING is 17,
     * not UNKNOWN + 1.
     */
    public static final int UNKNOWN = 255;

    /**
     * Returns the constant's own name, e.g. 14 gives "CHEST" and 255 gives "UNKNOWN"; the result
     * is never null, as the annotation promises.
     */
    @NonNull public static String toString(int cruxSensorLocation) {
        switch (cruxSensorLocation) {            
            case OTHER:         return "OTHER";
            case TOP_OF_SHOE:   return "TOP_OF_SHOE";
            case IN_SHOE:       return "IN_SHOE";
            case HIP:           return "HIP";
            case FRONT_WHEEL:   return "FRONT_WHEEL";
            case LEFT_CRANK:    return "LEFT_CRANK";
            case RIGHT_CRANK:   return "RIGHT_CRANK";
            case LEFT_PEDAL:    return "LEFT_PEDAL";
            case RIGHT_PEDAL:   return "RIGHT_PEDAL";
            case FRONT_HUB:     return "FRONT_HUB";
            case REAR_DROPOUT:  return "REAR_DROPOUT";
            case CHAINSTAY:     return "CHAINSTAY";
            case REAR_WHEEL:    return "REAR_WHEEL";
            case REAR_HUB:      return "REAR_HUB";
            case CHEST:         return "CHEST";
            case SPIDER:        return "SPIDER";
            case CHAIN_RING:    return "CHAIN_RING";
            case UNKNOWN:       return "UNKNOWN";
        }
        // Reached only for a value the switch does not list, such as 17 or -1: the value is
        // reported through Log2 and "ERR" is returned, so callers still get a printable string.
        Log2.reportAssertion(cruxSensorLocation);
        return "ERR";
    }
}
