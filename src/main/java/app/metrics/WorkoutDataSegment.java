/*
 * Holds one labelled chart segment for a metric, with its time in milliseconds and its position
 * index, where only the label can change after construction.
 */
package app.metrics;

import androidx.annotation.NonNull;

import segments.SegmentId;

public class WorkoutDataSegment {
    @NonNull
    public final SegmentId metric;
    @NonNull
    public String label;
    public final int index;
    public final long timeMs;

    public WorkoutDataSegment(@NonNull SegmentId metric, @NonNull String label, long timeMs, int index) {
        this.metric = metric;
        this.label = label;
        this.index = index;
        this.timeMs = timeMs;
    }

    @Override
    public String toString() {
        // The text starts with a tag differing from the class name and shows only the metric and
        // label, not the time or index.
        return "StdWorkoutDetailsDataSegment [" + this.metric + " " + label + "]";
    }
}
