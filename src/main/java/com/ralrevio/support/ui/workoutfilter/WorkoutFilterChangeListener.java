package com.ralrevio.support.ui.workoutfilter;

/**
 * Told when a filter row's checkbox is toggled. type is 0 for a workout-type row and 1 for a
 * device row; id is the workout type or device (product) code of the row.
 */
public interface WorkoutFilterChangeListener {
    void onFilterChanged(int type, boolean selected, int id);
}
