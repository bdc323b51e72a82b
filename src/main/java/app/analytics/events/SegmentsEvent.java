/*
 * Builds a one-off event for the result of a single segment. The result text and a completion band
 * are stored under keys built from the segment id, and a further key also appends the result text.
 */
package app.analytics.events;

import androidx.annotation.NonNull;

/**
 * Records the result of a segment
 */
public class SegmentsEvent extends StdAnalyticsEvent {

    public SegmentsEvent(int completionPercentage, @NonNull String segmentResult, int segmentId) {
        super(1, "Segments");

        // For segment id 7 the key is "SegmentOnRouteResult-7". With the result "Done", the last
        // key is "SegmentOnRouteResult-7Done", with no separator.
        String segmentResultKey = "SegmentOnRouteResult-" + segmentId;

        putProperty(segmentResultKey, segmentResult);

        String segmentCompletion = completionBucket(completionPercentage);

        putProperty(segmentResultKey, segmentCompletion);
        putProperty(segmentResultKey + segmentResult, segmentCompletion);
    }

    @NonNull
    public static String completionBucket(int completionPercent) {
        // Bands are checked from the top with inclusive lower bounds. So 95 gives "95-100%",
        // anything at or above 100 gives "COMPLETE", and negatives give "0-10%".
        if (completionPercent >= 100) {
            return "COMPLETE";
        } else if (completionPercent >= 95){
            return "95-100%";
        } else if (completionPercent >= 90){
            return "90-95%";
        } else if (completionPercent >= 80){
            return "80-90%";
        } else if (completionPercent >= 70) {
            return "70-80%";
        } else if (completionPercent >= 60) {
            return "60-70%";
        } else if (completionPercent >= 50) {
            return "50-60%";
        } else if (completionPercent >= 40) {
            return "40-50%";
        } else if (completionPercent >= 30) {
            return"30-40%";
        } else if (completionPercent >= 20) {
            return "20-30%";
        } else if (completionPercent >= 10) {
            return "10-20%";
        } else {
            return "0-10%";
        }

    }
}
