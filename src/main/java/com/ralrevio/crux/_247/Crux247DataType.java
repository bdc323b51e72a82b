/*
 * Integer codes for the kinds of daily activity data, annotated with IntDef so lint checks
 * arguments, with a lookup from code to name for logs.
 */
package com.ralrevio.crux._247;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.util2.EnumUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Crux247DataType {

    /**
     * The codes run consecutively from 0 to 6; a new code needs a case in toString and an entry in
     * the IntDef list, or it prints as UNKNOWN.
     */
    public static final int SESSION_COUNT   = 0;
    public static final int DURATION_MS     = 1;
    public static final int DISTANCE_M      = 2;
    public static final int CALORIES        = 3;
    public static final int STRIDES         = 4;
    public static final int BEATS           = 5;
    public static final int ASCENT          = 6;

    // @formatter:off
    @IntDef({
            SESSION_COUNT,
            DURATION_MS,
            DISTANCE_M,
            CALORIES,
            STRIDES,
            BEATS,
            ASCENT
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Crux247DataTypeEnum {}
    // @formatter:on

    @NonNull
    public static final int[] VALUES = EnumUtils.getIntConstants(Crux247DataType.class);

    /**
     * A code outside 0 to 6 returns UNKNOWN+ followed by the number, e.g. 9 gives UNKNOWN+9.
     */
    @NonNull
    public static String toString(@Crux247DataTypeEnum int value) {
        switch (value) {
            case SESSION_COUNT:
                return "SESSION_COUNT";
            case DURATION_MS:
                return "DURATION_MS";
            case DISTANCE_M:
                return "DISTANCE_M";
            case CALORIES:
                return "CALORIES";
            case STRIDES:
                return "STRIDES";
            case BEATS:
                return "BEATS";
            case ASCENT:
                return "ASCENT";
            default:
                return "UNKNOWN+" + value;
        }
    }

}
