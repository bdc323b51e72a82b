/*
 * Defines the integer codes that select which kind of period the editor works on. It also defines
 * an IntDef annotation that lets lint check callers pass one of those codes, and a name lookup for
 * logging.
 */
package com.ralrevio.crux.workout;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxWorkoutPeriodEditorPeriodType {
    public static final int WORKOUT = 0;
    public static final int SESSION = 1;
    public static final int LAP = 2;
    public static final int LENGTH = 3;
    public static final int INTERVAL = 4;

    @NonNull
    public static String toString(@CruxWorkoutPeriodEditorPeriodTypeEnum int periodType) {
        // Codes outside the five constants are reported through Log2.reportAssertion and still get
        // a name; 7, for example, gives UNKNOWN_7.
        switch (periodType) {
            case WORKOUT:
                return "WORKOUT";
            case SESSION:
                return "SESSION";
            case LAP:
                return "LAP";
            case LENGTH:
                return "LENGTH";
            case INTERVAL:
                return "INTERVAL";
            default:
                Log2.reportAssertion(periodType);
                return "UNKNOWN_" + periodType;
        }
    }

    /**
     * SOURCE retention keeps the annotation for compile-time checks only, with nothing left at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {
            WORKOUT,
            SESSION,
            LAP,
            LENGTH,
            INTERVAL,
    })
    public @interface CruxWorkoutPeriodEditorPeriodTypeEnum {
    }
}
