package com.ralrevio.support.ui.workoutedit;

/**
 * The cards of the workout edit screen. The id of each is its ordinal, so an id given out as a
 * view type maps back through values().
 */
public enum WorkoutCardType {
    SUMMARY_MULTI,
    SUMMARY_SWIM,
    SUMMARY,
    TRIM,
    ACTIONS;

    public int getId() {
        return ordinal();
    }
}
