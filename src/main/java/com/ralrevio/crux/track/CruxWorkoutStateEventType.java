/*
 * Names the integer codes for workout state transition events (start, pause, resume, stop,
 * imminent pause and recovery) and converts each to a fixed string for logging. The IntDef checks
 * callers at lint time only; at run time toString accepts any int and falls back to a generated
 * name.
 */
package com.ralrevio.crux.track;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxWorkoutStateEventType {

    public final static int STARTED              = 0;    // Workout has started
    public final static int USER_PAUSED          = 1;    // User has paused
    public final static int AUTO_PAUSED          = 2;    // Workout has auto paused
    /**
     * Pause and resume each have a user code and an automatic code, 1 and 3 versus 2 and 4. A
     * handler that treats both kinds alike must test both codes.
     */
    public final static int USER_RESUMED         = 3;    // User has resumed
    public final static int AUTO_RESUMED         = 4;    // Workout has auto resumed
    public final static int STOPPED              = 5;    // Workout has stopped
    public final static int IMMINENT             = 6;    // Pause is imminent
    public final static int NOT_IMMINENT         = 7;    // Pause is not imminent
    /**
     * The three recovery codes, 8 to 10, describe one recovery: it starts and then ends either
     * cancelled or completed.
     */
    public final static int RECOVERY_STARTED     = 8;    // Recovery has started
    public final static int RECOVERY_CANCELLED   = 9;    // Recovery has been cancelled
    public final static int RECOVERY_COMPLETED   = 10;   // Recovery has been completed

    public static @NonNull String toString(@CruxWorkoutStateEventTypeEnum int eventType) {
        switch (eventType) {
        case STARTED:               return "STARTED";
        case USER_PAUSED:           return "USER_PAUSED";
        case AUTO_PAUSED:           return "AUTO_PAUSED";
        case USER_RESUMED:          return "USER_RESUMED";
        case AUTO_RESUMED:          return "AUTO_RESUMED";
        case STOPPED:               return "STOPPED";

        case IMMINENT:              return "IMMINENT";
        case NOT_IMMINENT:          return "NOT_IMMINENT";

        case RECOVERY_STARTED:      return "RECOVERY_STARTED";
        case RECOVERY_CANCELLED:    return "RECOVERY_CANCELLED";
        case RECOVERY_COMPLETED:    return "RECOVERY_COMPLETED";
        default:
            // Any code outside 0 to 10 is reported as an assertion and still named: 11 gives
            // "UNKNOWN_11".
            Log2.reportAssertion(eventType);
            return "UNKNOWN_" + eventType;
        }
    }

    @IntDef({STARTED, USER_PAUSED, AUTO_PAUSED, USER_RESUMED, AUTO_RESUMED, STOPPED, IMMINENT, NOT_IMMINENT, RECOVERY_STARTED, RECOVERY_CANCELLED, RECOVERY_COMPLETED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxWorkoutStateEventTypeEnum {}
}
