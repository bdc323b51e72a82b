package app.metrics;

import androidx.annotation.h0;

import segments.SegmentId;

/**
 * A labelled point on a workout timeline. The label can change later, while metric, index and time
 * stay fixed.
 */
public class WorkoutDataSegment {
    @h0
    public final SegmentId metric;
    @h0
    public String label;
    public final int index;
    public final long timeMs;

    public WorkoutDataSegment(@h0 SegmentId metric, @h0 String label, long timeMs, int index) {
        this.metric = metric;
        this.label = label;
        this.index = index;
        this.timeMs = timeMs;
    }

    @Override
    public String toString() {
        return "StdWorkoutDetailsDataSegment [" + this.metric + " " + label + "]";
    }
}
