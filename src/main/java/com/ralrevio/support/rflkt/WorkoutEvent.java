package com.ralrevio.support.rflkt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;

/**
 * Workout events a display page can be tied to. A page carries its event by name in its "trigger"
 * custom value. The codes match DisplayStrings.getTriggerName.
 */
public final class WorkoutEvent {

    public static final int WORKOUT_START = 0;
    public static final int WORKOUT_PAUSE = 1;
    public static final int WORKOUT_RESUME = 2;
    public static final int WORKOUT_STOP = 3;
    public static final int LAP = 4;
    public static final int WORKOUT_STATE = 5;
    public static final int NO_HR_PRESENT = 6;
    public static final int HR_PRESENT = 7;

    /** Every event, in code order. */
    @NonNull
    public static final int[] VALUES = {WORKOUT_START, WORKOUT_PAUSE, WORKOUT_RESUME, WORKOUT_STOP,
            LAP, WORKOUT_STATE, NO_HR_PRESENT, HR_PRESENT};

    @NonNull
    private static final String[] NAMES = {"WORKOUT_START", "WORKOUT_PAUSE", "WORKOUT_RESUME", "WORKOUT_STOP",
            "LAP", "WORKOUT_STATE", "NO_HR_PRESENT", "HR_PRESENT"};

    private WorkoutEvent() {
    }

    /** The name stored in a page's "trigger" value; unknown codes give "UNKNOWN_" plus the code. */
    @NonNull
    public static String toName(int event) {
        if (event >= 0 && event < NAMES.length) {
            return NAMES[event];
        }
        PrefixLogger.logStatic(event);
        return "UNKNOWN_" + event;
    }

    /** The code for a trigger name, matched exactly; null for an unknown or null name. */
    @Nullable
    public static Integer fromName(@Nullable String name) {
        if (name == null) return null;
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) return VALUES[i];
        }
        return null;
    }

    /**
     * True for the events the display shows a page for while a workout runs:
     * lap, a change of workout state (start, pause, resume and stop all count as one), and heart
     * rate lost or found. The single start, pause, resume and stop events show no page of their
     * own, so they get no popup slot.
     */
    public static boolean isSampleEvent(int event) {
        switch (event) {
            case LAP:
            case WORKOUT_STATE:
            case NO_HR_PRESENT:
            case HR_PRESENT:
                return true;
            default:
                return false;
        }
    }
}
