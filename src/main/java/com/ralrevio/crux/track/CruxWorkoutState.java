package com.ralrevio.crux.track;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Workout state codes, checked only by lint through the source-retained IntDef. They do not line
 * up with CruxWorkoutStateEventType: IMMINENT is 5 here and 6 there.
 */
public class CruxWorkoutState {

    public final static int NONE        = 0;    // The workout is not started
    public final static int READY       = 1;    // The workout is ready
    public final static int ACTIVE      = 2;    // The workout is active
    public final static int PAUSED_USER = 3;    // The workout is paused by the user
    public final static int PAUSED_AUTO = 4;    // The workout is paused automatically
    public final static int IMMINENT    = 5;
    public final static int RECOVERING  = 6;    // The workout is recovering

    public static @NonNull String toString(@CruxWorkoutStateEnum int state) {
        switch (state) {
        case NONE:          return "NONE";
        case READY:         return "READY";
        case ACTIVE:        return "ACTIVE";
        case PAUSED_USER:   return "PAUSED_USER";
        case PAUSED_AUTO:   return "PAUSED_AUTO";
        case IMMINENT:      return "IMMINENT";
        case RECOVERING:    return "RECOVERING";
        // Out-of-range states report an assertion but still return a string, e.g. "UNKNOWN_9".
        default:
            Log2.reportAssertion(state);
            return "UNKNOWN_" + state;
        }
    }

    @IntDef({NONE, READY, ACTIVE, PAUSED_USER, PAUSED_AUTO, IMMINENT, RECOVERING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxWorkoutStateEnum {}
}
