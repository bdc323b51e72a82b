package app.averaging;

import androidx.annotation.NonNull;

import app.log.Log2;

import com.ralrevio.crux.track.CruxAvgType;

/**
 * Utility class for maintaining min, max, and average in an accumulative manner.
 * <p>
 * Available stats:
 * <ul>
 *     <li>avg
 *     <li>min
 *     <li>max
 *     <li>first value
 *     <li>latest/last added value
 * </ul>
 */
public class RunningStats {

    /**
     * Sentinel for "no data yet". A real sample equal to Double.MAX_VALUE cannot be told apart
     * from an unset field, so add2 would treat it as missing.
     */
    public static final double UNSET = Double.MAX_VALUE;

    /**
     * Start is the sample with the smallest x seen, and end is the one with the largest x. Neither
     * depends on the order in which samples were added.
     */
    private double startTime = UNSET, startValue = UNSET;

    private double endTime = UNSET, endValue = UNSET;

    private double minValueTime = UNSET, minValue = UNSET;

    private double maxValueTime = UNSET, maxValue = UNSET;

    private double latestTime = UNSET, latestValue = UNSET;

    /**
     * First and latest follow insertion order, whatever their x values.
     */
    private double firstTime = UNSET, firstValue = UNSET;

    private double sum = 0;

    private long count = 0;

    public RunningStats() {
    }

    public RunningStats(double firstValue, double value) {
        add2(firstValue, value);
    }

    /**
     * Returns the avg of the values added via add();<br>
     * Unset if no samples have been added.
     */
    public double getAverage() {
        // Returns UNSET rather than 0 when empty, so callers can tell "no data" from a real zero
        // average.
        if (count > 0) {
            return sum / count;
        } else {
            return UNSET;
        }
    }

    public double getAverageOr(double defaultValue) {
        if (count > 0) {
            return sum / count;
        } else {
            return defaultValue;
        }
    }

    /**
     * The value of the last minimum value added via add();<br>
     * Unset if no sample have been added.
     */
    public double getMinValue() {
        return minValue;
    }

    public double getMinValueOr(double defaultValue) {
        return (count > 0) ? minValue : defaultValue;
    }

    /**
     * The x value of the minimum value added via add();<br>
     * Unset if no samples have been added.
     */
    public double getMinValueTime() {
        return minValueTime;
    }

    /**
     * The minimum value from all the values added via add();<br>
     * Unset if no samples have been added.
     */
    public double getMin() {
        return minValue;
    }

    public double getMinOr(double defaultValue) {
        return count > 0 ? minValue : defaultValue;
    }

    public double getEndTime() {
        return endTime;
    }

    public double getEndValue() {
        return endValue;
    }

    public double getEndValueOr(double defaultValue) {
        return (count > 0) ? getEndValue() : defaultValue;
    }

    /**
     * @return the sum of the values added via add().
     */
    public double getSum() {
        return sum;
    }

    /**
     * The x value of the maximum value added via add();<br>
     * Unset if no samples have been added.
     */
    public double getMaxValueTime() {
        return maxValueTime;
    }

    /**
     * @return the max value seen via add();<br>
     * Unset if no samples have been added.
     */
    public double getMax() {
        return maxValue;
    }

    public double getMaxOr(double defaultValue) {
        return (count > 0) ? maxValue : defaultValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getMaxValueOr(double defaultValue) {
        return (count > 0) ? maxValue : defaultValue;
    }

    /**
     * Returns the accumulated change since creation (i.e. first value added).
     */
    public double getAccum() {
        // With no samples both fields are UNSET, so this returns 0 rather than UNSET.
        return endValue - startValue;
    }

    public double getAccumOverTime() {
        // Treats x as milliseconds. Example: x from 0 to 5000 with values 10 to 40 gives 30 / 5 =
        // 6 per second. A span of zero or less returns 0.
        double timeSec = getSpan() / 1000d;
        return timeSec > 0 ? (endValue - startValue) / timeSec : 0;
    }

    public double getAccumPlusTime() {
        double timeSec = getSpan() / 1000d;
        // Adds elapsed seconds to the value change. Example: an accum of 30 over a span of 5000
        // gives 35.
        return getAccum() + timeSec;
    }

    /**
     * @param x       x value
     * @param value   value to add to the average calculation.
     */
    @NonNull
    public RunningStats add2(double x, double value) {
        // The strict comparison keeps the earlier-added sample as start when x ties. The >= below
        // lets the later-added sample win at the end.
        if ((startTime == UNSET) || (x < startTime)) {
            startTime = x;
            startValue = value;
        }

        if ((endTime == UNSET) || (x >= endTime)) {
            endTime = x;
            endValue = value;
        }

        // Strict comparisons keep the time of the first-added sample among equal extremes.
        if ((minValue == UNSET) || (value < minValue)) {
            minValueTime = x;
            minValue = value;
        }

        if ((maxValue == UNSET) || (value > maxValue)) {
            maxValueTime = x;
            maxValue = value;
        }

        if (firstValue == UNSET) {
            firstTime = x;
            firstValue = value;
        }

        latestTime = x;
        latestValue = value;

        sum += value;
        count++;

        return this;
    }

    @NonNull
    public final RunningStats addOffsets(double x_offset, double y_offset) {
        // With no prior sample, this reports the problem and seeds (0, 0). The call then adds
        // (x_offset, y_offset), so count goes up by 2.
        if (latestTime == UNSET || latestValue == UNSET) {
            Log2.reportAssertion("add_Dx_Dy() requires an initialisation call to add()");
            add2(0, 0);
        }

        return add2(latestTime + x_offset, latestValue + y_offset);
    }

    @NonNull
    public final RunningStats addTimeOffset(double x_offset, double y) {
        if (latestTime == UNSET) {
            Log2.reportAssertion("add_Dx_Y() requires an initialisation call to add()");
            // Seeds (0, y), so an uninitialised call leaves two samples, the second at (x_offset,
            // y).
            add2(0, y);
        }

        return add2(latestTime + x_offset, y);
    }

    @NonNull
    public final RunningStats addValueOffset(double x, double y_offset) {
        if (latestValue == UNSET) {
            Log2.reportAssertion("add_X_Dy() requires an initialisation call to add()");
            // Seeds (x, 0), then adds (x, y_offset) at the same x.
            add2(x, 0);
        }

        return add2(x, latestValue + y_offset);
    }

    /**
     * @return the latest x value
     */
    public double getLatestTime() {
        return latestTime;
    }

    /**
     * @return the latest y value
     */
    public double getLatestValue() {
        return latestValue;
    }

    /**
     * @return the first/min x value
     */
    public double getStartTime() {
        return startTime;
    }

    /**
     * @return the value at the first/min x value
     */
    public double getStartValue() {
        return startValue;
    }

    public double getStartValueOr(double defaultValue) {
        return (count > 0) ? getStartValue() : defaultValue;
    }

    /**
     * @return the number of values averaged to generate the avg value.
     */
    public long getCount() {
        return count;
    }

    /**
     * @return endTime - startTime
     */
    public double getSpan() {
        return endTime - startTime;
    }

    /**
     * @return maxValue - minValue
     */
    public double getRange() {
        return maxValue - minValue;
    }

    public boolean hasSamples() {
        return count > 0;
    }

    /**
     * @return the first value added. Use with care in special circumstances vs {@link #getMin()} or {@link #getStartValue} etc.
     */
    public double getFirstValue() {
        return firstValue;
    }

    /**
     * @return the first value x value.
     */
    public double getFirstTime() {
        return firstTime;
    }

    /**
     * @return the accumulation according to the specified type.
     */
    public double get(@NonNull CruxAvgType averagingMethod) {
        // An unhandled type reports an assertion and returns 0.
        switch (averagingMethod) {
            case ACCUM:
                return getAccum();
            case ACCUM_OVER_TIME:
                return getAccumOverTime();
            case AVG:
                return getAverage();
            case FIRST:
                return getStartValue();
            case LAST:
                return getEndValue();
            case MAX:
                return getMax();
            case MIN:
                return getMin();
            case RANGE:
                return getRange();
            case ACCUM_PLUS_TIME:
                return getAccumPlusTime();
        }

        Log2.reportAssertion(averagingMethod);
        return 0;
    }

    public double getOr(@NonNull CruxAvgType averagingMethod, double defaultValue) {
        if (isValid(averagingMethod)) {
            return get(averagingMethod);
        } else {
            return defaultValue;
        }
    }

    /**
     * ACCUM_OVER_TIME needs at least two distinct x values, because the span must be positive.
     * With no samples the span is 0. Every other type needs only one sample.
     */
    public boolean isValid(@NonNull CruxAvgType averagingMethod) {
        switch (averagingMethod) {
            case ACCUM:
            case AVG:
            case FIRST:
            case LAST:
            case MAX:
            case MIN:
            case RANGE:
            case ACCUM_PLUS_TIME:
                return count > 0;

            case ACCUM_OVER_TIME:
                return getSpan() > 0;
        }

        Log2.reportAssertion(averagingMethod);
        return false;
    }

    /**
     * Merges two RunningStats into one.
     * <p>
     * The start (also used as the min) and the first entry come from the first, the latest entry from the second.
     * The end (also used as the max) is offset from the first's start by the first's span/range
     * plus the second's range. Sums and counts are added.
     */
    @NonNull
    public static RunningStats merge(@NonNull RunningStats first,
                                     @NonNull RunningStats second) {
        // Min and max are not taken from either input's samples. They are derived from starts and
        // ranges. Example: first has start (0, 10), span 100 and range 5, and second has range 3.
        // The end and max become (103, 18).
        RunningStats merged = new RunningStats();
        merged.startTime = merged.minValueTime = first.startTime;
        merged.startValue = merged.minValue = first.startValue;

        merged.endTime = first.startTime + first.getSpan() + second.getRange(); // Grr, semantics

        merged.endValue = first.startValue + first.getRange() + second.getRange();
        merged.maxValueTime = merged.endTime;
        merged.maxValue = merged.endValue;

        merged.firstTime = first.firstTime;
        merged.firstValue = first.firstValue;

        merged.latestTime = second.latestTime;
        merged.latestValue = second.latestValue;

        // The merged average is the combined sum over the combined count.
        merged.sum = first.sum + second.sum;

        merged.count = first.count + second.count;
        return merged;
    }
}
