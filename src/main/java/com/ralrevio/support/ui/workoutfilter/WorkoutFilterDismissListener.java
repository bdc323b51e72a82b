package com.ralrevio.support.ui.workoutfilter;

/**
 * Told when the date filter's pickers are closed, so the chosen date can be applied.
 */
public interface WorkoutFilterDismissListener {
    void onDismissed();
}
