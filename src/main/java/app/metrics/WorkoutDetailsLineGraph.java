/*
 * Collects per-snapshot workout samples into one chart data set per metric and builds chart data
 * from them, plus gear-change statistics, a power curve and travel-assist levels. A decoder calls
 * addDataPoint once per snapshot, which keeps the entry lists, timesMs, distances and labels
 * index-aligned, and may call addGearChange and addSwimmingData along the way. onDecodeComplete
 * must come last: it stores the power curve, unit mode and precision and derives the gear
 * statistics from the changes gathered so far. The build methods then read the shared dataSets map
 * and timesMs to produce LineData or BarData for whole workouts, single lengths or buffered
 * multi-sport sessions. Several of them pick an index range by scanning timesMs against start and
 * end times.
 */
package app.metrics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.GearProvider;
import app.fit.session.DataSnapshot;
import app.fit.session.StdPeriod;
import app.log.Log2;
import app.resources.ApiResources;
import app.util2.SafeList;

import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Std - Graph config for charting.
 */
public class WorkoutDetailsLineGraph {
    @NonNull
    private static final String TAG = "StdWorkoutDetailsDataLineGraph";

    /**
     * The fraction of a session's duration used as the buffer around it and as the minimum length
     * a neighbour needs. LONG_FRACTION applies to sessions of workout type 63 and SHORT_FRACTION
     * to all others.
     */
    private static final double SHORT_FRACTION = 0.1;
    private static final double LONG_FRACTION = 0.25;

    // GEAR
    @NonNull
    private final SafeList<GearChange> gearChanges = new SafeList<>();
    /**
     * Counts of front and rear changes, reset and recounted by each calculateGearData run.
     */
    private int frontGearChanges = 0;
    private int rearGearChanges = 0;
    /**
     * Stays empty until a gear-data pass finds durations for both the front and the rear, and a
     * later pass that finds none on one side keeps the old value.
     */
    @NonNull
    private String mostUsedGear = "";

    @Nullable
    private Map<Long, Float> powerCurve;
    private int unitMode;
    private int precision;

    @NonNull
    private final List<Float> distances = new ArrayList<>();

    /**
     * Raw snapshot times, one per addDataPoint call; the x value of entry i in every data set
     * matches index i here.
     */
    @NonNull
    private final List<Long> timesMs = new ArrayList<>();

    /**
     * Its size is the x value given to the next entry, so the labels read "0", "1", "2" and so on.
     */
    @NonNull
    private final List<String> labels = new ArrayList<>();

    @NonNull
    private final List<String> gearLabels = new ArrayList<>();

    /**
     * One value per snapshot, with 255 where the snapshot had no level, so an index from the chart
     * maps straight to a level.
     */
    @NonNull
    private final List<Integer> travelAssistLevels = new ArrayList<>();

    @NonNull
    private final List<Integer> distinctTravelAssistLevels = new ArrayList<>();

    /**
     * Metrics that had at least one non-null value, plus the two swim metrics once addSwimmingData
     * runs; display and metric-choice methods consult only this set.
     */
    @NonNull
    private final Set<ChartMetric> activeMetrics = EnumSet.noneOf(ChartMetric.class);

    /**
     * Each metric's data set is created lazily by the first addDataPoint call and receives one
     * entry per later call.
     */
    @NonNull
    private final Map<ChartMetric, LineDataSet> dataSets = new EnumMap<>(ChartMetric.class);

    /**
     * End time of the previous swim interval, used as the start of the next one.
     */
    private long lastTimeMs = 0;

    /**
     * Distance at the first snapshot of the current session, subtracted so distance restarts at 0
     * per session when requested.
     */
    private float distanceOffset = 0f;
    /**
     * Starts at -1 so the first snapshot always counts as a new session.
     */
    private int lastSegmentIndex = -1;

    protected WorkoutDetailsLineGraph() {}

    @SuppressLint("UseSparseArrays")
    private void calculateGearData() {
        this.frontGearChanges = 0;
        this.rearGearChanges = 0;
        Log2.debug(TAG, "calculateGearData", gearChanges.size(), "gear changes");

        if (this.gearChanges.isEmpty()) {
            return;
        }

        // Discard the second recorded change when it is the other side's status that the decoder
        // records at the time of the first change; a later session's graph holds no such entry.
        if (gearChanges.size() > 1 && gearChanges.get(1).timeMs == gearChanges.get(0).timeMs) {
            gearChanges.remove(1);
        }

        // Keyed by the gear count reported by the status, with values summed in milliseconds.
        Map<Integer, Long> frontGearDurationsMs = new HashMap<>();
        Map<Integer, Long> rearGearDurationsMs = new HashMap<>();

        // -1 marks that no change has been seen yet on that side, so the first change on each side
        // adds a duration of 0.
        long previousPointTimeMsFront = -1;
        long previousPointTimeMsRear = -1;

        Iterator<GearChange> gearChangeIterator = this.gearChanges.iterator();
        while (gearChangeIterator.hasNext()) {
            GearChange gearChange = gearChangeIterator.next();
            // A total of 1 is treated as the rear and 0 as the front; any other total is skipped
            // and adds to neither count.
            switch (gearChange.gear.getTotal()) {
                default:
                    break;
                case 1:
                    // Rear
                    this.rearGearChanges++;
                    if (previousPointTimeMsRear == -1) {
                        previousPointTimeMsRear = gearChange.timeMs;
                    }
                    long durationRearMs = gearChange.timeMs - previousPointTimeMsRear;
                    Integer rearIndex = gearChange.gear.getCount();
                    Long rearDurationMs = rearGearDurationsMs.get(rearIndex);
                    if (rearDurationMs == null) {
                        rearDurationMs = 0L;
                    }
                    rearDurationMs += durationRearMs;
                    rearGearDurationsMs.put(rearIndex, rearDurationMs);
                    previousPointTimeMsRear = gearChange.timeMs;
                    break;
                case 0:
                    // Front
                    this.frontGearChanges++;
                    if (previousPointTimeMsFront == -1) {
                        previousPointTimeMsFront = gearChange.timeMs;
                    }
                    long durationFrontMs = gearChange.timeMs - previousPointTimeMsFront;
                    Integer frontIndex = gearChange.gear.getCount();
                    Long frontDurationMs = frontGearDurationsMs.get(frontIndex);
                    if (frontDurationMs == null) {
                        frontDurationMs = 0L;
                    }
                    frontDurationMs += durationFrontMs;
                    frontGearDurationsMs.put(frontIndex, frontDurationMs);
                    previousPointTimeMsFront = gearChange.timeMs;
                    break;
            }

        }
        Log2.info(TAG, "calculateGearData", this.frontGearChanges, "front", this.rearGearChanges, "rear changes");
        Integer mostUsedGearIndexFront = null;
        Integer mostUsedGearIndexRear = null;
        long mostUsedGearDurationMsFront = -1;
        // The strict comparison keeps the first of several equal durations in the order the
        // HashMap yields them.
        for (Map.Entry<Integer, Long> durationEntry : frontGearDurationsMs.entrySet()) {
            if (durationEntry.getValue() != null && durationEntry.getValue() > mostUsedGearDurationMsFront) {
                mostUsedGearDurationMsFront = durationEntry.getValue();
                mostUsedGearIndexFront = durationEntry.getKey();
            }
        }
        Log2.verbose(TAG, "calculateGearData mostUsedGearIndexFront=" + mostUsedGearIndexFront);

        long mostUsedGearDurationMsRear = -1;
        for (Map.Entry<Integer, Long> durationEntry : rearGearDurationsMs.entrySet()) {
            if (durationEntry.getValue() != null && durationEntry.getValue() > mostUsedGearDurationMsRear) {
                mostUsedGearDurationMsRear = durationEntry.getValue();
                mostUsedGearIndexRear = durationEntry.getKey();
            }
        }
        Log2.verbose(TAG, "calculateGearData mostUsedGearIndexRear=" + mostUsedGearIndexRear);

        // Needs both sides; with changes on only one side the label is left as it was.
        if (mostUsedGearIndexFront != null && mostUsedGearIndexRear != null) {
            this.mostUsedGear = mostUsedGearIndexFront + "x" + mostUsedGearIndexRear;
        }
    }

    /**
     * Changes are only stored here, and statistics are computed later by onDecodeComplete.
     */
    public void addGearChange(long timeMs, @NonNull GearProvider.GearStatus gear) {
        this.gearChanges.add(new GearChange(timeMs, gear));
    }

    /**
     * Used to add data points (x-y data) to the graph. Its used for showing
     * linear data, like heart rate, with respect to time.
     */
    protected void addDataPoint(@NonNull DataSnapshot snapshot, boolean resetOnSessionChange) {
        // Every metric gets exactly one entry per call, null values included, so all data sets
        // stay the same length as timesMs.
        for (ChartMetric chartMetric : ChartMetric.ALL) {
            // Get the points for each data type, data, time
            LineDataSet chartMetricDataSet = dataSets.get(chartMetric);
            if (chartMetricDataSet == null) {
                chartMetricDataSet = chartMetric.createLineDataSet();
                dataSets.put(chartMetric, chartMetricDataSet);
            }
            Double value = snapshot.getValue(chartMetric.getDataType());
            switch (chartMetric) {
                // Only these two metrics override the value read from the snapshot; every other
                // metric keeps the value from its own data type.
                case LEV_TRAVEL_ASSIST_LEVEL:
                    // For travel assist levels, store the levels as ints
                    Double asFloat = snapshot.getValue(CruxDataType.LEV_TRAVEL_ASSIST_LEVEL);
                    if (asFloat != null) {
                        int value2 = asFloat.intValue();
                        travelAssistLevels.add(value2);
                        if (!distinctTravelAssistLevels.contains(value2)) {
                            distinctTravelAssistLevels.add(value2);
                        }
                        value = asFloat;
                    } else {
                        // encode the Nil value so has right size
                        travelAssistLevels.add(255);
                    }
                    break;
                case GEAR:
                    Double front = snapshot.getValue(CruxDataType.GEAR_COUNT_FRONT);
                    Double rear = snapshot.getValue(CruxDataType.GEAR_COUNT_REAR);
                    if (front != null && rear != null) {
                        double wheelSize = 27f;
                        // For example front 2 and rear 11 give 27 * 2 / 11, about 4.91, before the
                        // display scale is applied.
                        value = wheelSize * front / rear;
                        gearLabels.add(front.intValue() + "x" + rear.intValue());
                    } else {
                        value = null;
                        gearLabels.add("- x -");
                    }
                    break;
            }
            float valueF;
            if (value != null) {
                // Only a present value scales by the metric's display scale and marks the metric
                // as active.
                valueF = value.floatValue() * chartMetric.getDisplayScale();
                activeMetrics.add(chartMetric);
            } else {
                if (chartMetric == ChartMetric.LEV_TRAVEL_ASSIST_LEVEL) {
                    // Store the Nil value so has right size and map travel assist level names
                    valueF = 255f;
                } else {
                    valueF = 0f;
                }
            }
            // The x value is the label count before this snapshot's label is appended below, which
            // equals this snapshot's index.
            BarEntry chartDataPoint = new BarEntry(labels.size(), valueF);
            chartMetricDataSet.addEntry(chartDataPoint);
        }

        // Store the distance; when requested it restarts from 0 at each new session
        float distance = (float) snapshot.getValue(CruxDataType.DISTANCE, 0.0);
        // Example: if the first snapshot of session 2 reports 5200, the offset becomes 5200 and
        // that point is stored as 0. Without the reset flag the offset keeps its current value.
        if (resetOnSessionChange && snapshot.getSessionNum() != lastSegmentIndex) {
            distanceOffset = distance;
        }
        lastSegmentIndex = snapshot.getSessionNum();
        this.distances.add(distance - distanceOffset);

        // Show duration values over x-axis
        this.timesMs.add(snapshot.getTimeMs());
        this.labels.add(String.valueOf(labels.size()));
    }

    /**
     * Fills stroke rate and speed with constant values over the snapshots between the previous
     * call's time and timeMs. It relies on addDataPoint having already created both data sets,
     * otherwise it only logs an error, though both metrics are still marked active.
     */
    public void addSwimmingData(long timeMs, float strokeRate, float speed) {
        this.activeMetrics.add(ChartMetric.STROKE_RATE);
        this.activeMetrics.add(ChartMetric.SPEED);
        LineDataSet strokeRateDataSet = dataSets.get(ChartMetric.STROKE_RATE);
        LineDataSet speedDataSet = dataSets.get(ChartMetric.SPEED);

        if (strokeRateDataSet != null && speedDataSet != null) {
            int startIndex = 0;
            int endIndex = 0;
            // startIndex ends as the last index whose time is below lastTimeMs and endIndex the
            // last below timeMs, and the loop below covers startIndex up to but not including
            // endIndex.
            for (int i = 0; i < timesMs.size(); i++) {
                Long durationValue = timesMs.get(i);
                if (durationValue == null) {
                    Log2.warn(TAG, "addSwimmingData durationValue null");
                } else {
                    if (lastTimeMs > durationValue) {
                        startIndex = i;
                    }
                    if (timeMs > durationValue) {
                        endIndex = i;
                    }
                }
            }
            for (int i = startIndex; i < endIndex; i++) {
                strokeRateDataSet.getEntryForIndex(i).setY(strokeRate);
                speedDataSet.getEntryForIndex(i).setY(speed);
            }
            lastTimeMs = timeMs;
            // Recomputes the y bounds, since the values were changed after the entries were added.
            strokeRateDataSet.calcMinMax();
            speedDataSet.calcMinMax();
        } else {
            Log2.error(TAG, "addSwimmingData no LineDataSet's");
        }
    }

    /**
     * Check that a metric is available (within the active metrics set).
     */
    public boolean hasMetric(@NonNull ChartMetric chartMetric) {
        return this.activeMetrics.contains(chartMetric);
    }

    /**
     * Attempts to check if the requested metric is available otherwise returns the prefered
     * display type.
     */
    @NonNull
    public ChartMetric getDisplayMetric(@NonNull ChartMetric chartMetric) {
        // Falls back from the requested metric to heart rate, then to speed, and returns the
        // request unchanged when none of them is active.
        if (this.activeMetrics.contains(chartMetric)) {
            return chartMetric;
        }
        if (this.activeMetrics.contains(ChartMetric.HEARTRATE)) {
            return ChartMetric.HEARTRATE;
        }
        if (this.activeMetrics.contains(ChartMetric.SPEED)) {
            return ChartMetric.SPEED;
        }
        return chartMetric;
    }

    @Nullable
    public Map<Long, Float> getPowerCurve() {
        if (this.powerCurve != null) {
            // Returns a new map in the same key order, so callers cannot alter the stored curve.
            return new LinkedHashMap<>(this.powerCurve);
        }
        return null;
    }

    public float getDistance(int i) {
        // Returns 0 for an index past the end, so callers may ask for any index within the chart
        // range.
        int size = this.distances.size();
        if (i >= size) {
            return 0f;
        }
        Float dist = this.distances.get(i);
        return dist != null ? dist : 0f;
    }

    /**
     * Gives the time elapsed from the first snapshot, e.g. times 1000 and 4000 give 3000 for index
     * 1; 0 for an index past the end.
     */
    public long getDurationValue(int i) {
        int size = this.timesMs.size();
        if (i >= size) {
            return 0L;
        }

        Long startDuration = this.timesMs.get(0);
        if (startDuration == null) {
            Log2.warn(TAG, "getDurationValue startDuration null");
            startDuration = 0L;
        }

        Long durationAtIndex = this.timesMs.get(i);
        if (durationAtIndex == null) {
            Log2.warn(TAG, "getDurationValue durationAtIndex time null");
            durationAtIndex = 0L;
        }

        return durationAtIndex - startDuration;
    }

    @NonNull
    public String getMostUsedGear() {
        return mostUsedGear;
    }

    public int getFrontGearChanges() {
        return frontGearChanges;
    }

    public int getRearGearChanges() {
        return rearGearChanges;
    }

    @NonNull
    public String getGearLabel(int i) {
        int size = this.gearLabels.size();
        if (i >= size) {
            return "- x -";
        }
        String gear = this.gearLabels.get(i);
        return gear != null ? gear : "- x -";
    }

    @Nullable
    public com.github.mikephil.charting.data.BarData buildSpeedLineData(@NonNull List<StdPeriod> sessions, boolean useAverage) {
        com.github.mikephil.charting.data.BarDataSet dataSet = ChartMetric.SPEED.createBarDataSet();
        dataSet.setBarBorderWidth(0f);
        if (sessions.isEmpty()) {
            com.github.mikephil.charting.data.BarData data = new com.github.mikephil.charting.data.BarData(dataSet);
            data.setDrawValues(false);
            return data;
        }

        int k = 0;
        for (int i = 0; i < sessions.size(); i++) {
            StdPeriod session = sessions.get(i);
            float speed;
            if (useAverage) {
                speed = (float) session.getValue(CruxDataType.SPEED, CruxAvgType.AVG, 0.0);
            } else {
                speed = session.getDurationTotalMs();
            }
            // Add a new data point
            BarEntry data = new BarEntry(k, speed);
            dataSet.addEntry(data);
            k++;
        }
        dataSet.setHighlightEnabled(true);
        com.github.mikephil.charting.data.BarData lineData = new com.github.mikephil.charting.data.BarData(dataSet);
        lineData.setBarWidth(1f);
        lineData.setDrawValues(false);
        return lineData;
    }

    @Nullable
    public LineData buildLengthData(StdPeriod session) {
        List<ILineDataSet> dataSets = new ArrayList<>();

        DataSet existingSpeedLineData = this.dataSets.get(ChartMetric.SPEED);
        if (existingSpeedLineData == null) {
            Log2.error(TAG, "addLengthData no LineDataSet's");
            return null;
        }

        long lengthStartTimeMs = session.getStartTimeMs();
        long lengthEndTimeMs = lengthStartTimeMs + session.getDurationTotalMs();

        int startIndex = 0;
        int endIndex = 0;
        // Example: times 0, 1000, 2000, 3000 with start 1500 and end 2500 give startIndex 1 and
        // endIndex 2, so only entry 1 is copied.
        for (int i = 0; i < this.timesMs.size(); i++) {
            Long durationValue = this.timesMs.get(i);
            if (durationValue == null) {
                Log2.warn(TAG, "addLengthData durationValue null");
            } else {
                if (lengthStartTimeMs > durationValue) {
                    startIndex = i;
                }
                if (lengthEndTimeMs > durationValue) {
                    endIndex = i;
                }
            }
        }

        // Copy the entries in range into a new data set, re-indexed from 0
        LineDataSet lengthSet = ChartMetric.SPEED.createLineDataSet();
        int k = 0;
        for (int i = startIndex; i < endIndex; i++) {
            Entry data = existingSpeedLineData.getEntryForIndex(i);
            data.setX(k);
            lengthSet.addEntry(data);
            k++;
        }

        lengthSet.setHighlightEnabled(true);
        lengthSet.setHighlightLineWidth(1f);
        lengthSet.setHighLightColor(Color.BLACK);

        dataSets.add(lengthSet);

        LineData lineData = new LineData(dataSets);
        lineData.setDrawValues(false);
        return lineData;
    }

    public int getUnitMode() {
        return this.unitMode;
    }

    @NonNull
    public LineData buildLineData(@NonNull ChartMetric chartMetric) {
        List<ILineDataSet> dataSets = new ArrayList<>();
        if (chartMetric == ChartMetric.POWER_CURVE) {
            LineDataSet powerCurveSet = chartMetric.createLineDataSet();
            if (this.powerCurve != null) {
                for (Long key : this.powerCurve.keySet()) {
                    // create a data object with the data entry
                    float x = (float) Math.log10(key.longValue() / 1000.0F);
                    if (x < 0f) {
                        x = 0f;
                    }
                    Float pwr = this.powerCurve.get(key);
                    if (pwr != null) {
                        BarEntry data = new BarEntry(x, pwr);
                        powerCurveSet.addEntry(data);
                    }
                }
            }
            powerCurveSet.setHighlightEnabled(true);
            powerCurveSet.setHighlightLineWidth(1f);
            powerCurveSet.setHighLightColor(Color.BLACK);
            dataSets.add(powerCurveSet);
        } else {
            if (chartMetric != ChartMetric.CLIMBING && this.activeMetrics.contains(ChartMetric.ELEVATION)) {
                // Include elevation alongside the selected metric
                LineDataSet elevationLineChart = this.dataSets.get(ChartMetric.ELEVATION);
                if (elevationLineChart != null) {
                    // Elevation is added without highlighting so taps land on the selected metric.
                    elevationLineChart.setHighlightEnabled(false);
                    dataSets.add(elevationLineChart);
                }
            }

            LineDataSet lengthLineChart = this.dataSets.get(chartMetric);
            if (lengthLineChart != null) {
                lengthLineChart.setHighlightEnabled(true);
                lengthLineChart.setHighlightLineWidth(1f);
                lengthLineChart.setHighLightColor(Color.BLACK);
                if (chartMetric == ChartMetric.CLIMBING) {
                    // The climbing fill is drawn from a line derived from the set's lowest y value
                    // rather than from zero.
                    lengthLineChart.setFillFormatter(new ShiftingFormatter(lengthLineChart.getYMin()));
                }
                dataSets.add(lengthLineChart);
            }
        }

        LineData lineData = new LineData(dataSets);
        lineData.setDrawValues(false);
        return lineData;
    }

    public int getPrecision() {
        return this.precision;
    }

    @Nullable
    public LineData buildSessionLineData(ChartMetric chartMetric, StdWorkoutDetailsResult workoutResult, int sessionIndex) {
        if (workoutResult.getSummarySession().getCruxWorkoutType() != 62) {
            Log2.error(TAG, "getSessionLineDataWithPercentBuffer not a multi-sport");
            return null;
        }

        boolean hasLongPreviousSession = hasLongPreviousSegment(workoutResult, sessionIndex);
        boolean hasLongNextSession = hasLongNextSegment(workoutResult, sessionIndex);
        List<StdPeriod> sessions = workoutResult.getSessions();
        StdPeriod segment = workoutResult.getSession(sessionIndex);

        double percentOfSegment = (segment.getCruxWorkoutType() == 63) ? LONG_FRACTION : SHORT_FRACTION;
        long bufferDurationMs = (long) (segment.getDurationTotalMs() * percentOfSegment);

        // Position of the session within the list, which may differ from its session index; it
        // stays 0 if no session matches.
        int segmentIndex = 0;
        for (int i = 0; i < sessions.size(); i++) {
            StdPeriod session = sessions.get(i);
            if (session.getSessionIndex() == sessionIndex) {
                segmentIndex = i;
                break;
            }
        }

        List<ILineDataSet> dataSets = new ArrayList<>();

        DataSet lineDataObject = this.dataSets.get(chartMetric);

        long segmentStartTimeMs = segment.getStartTimeMs();

        // buffer the left of the data
        if (hasLongPreviousSession) {
            StdPeriod previousSession = sessions.get(segmentIndex - 1);
            long endTimeMs = previousSession.getStartTimeMs();
            long newStartTimeMs = endTimeMs + previousSession.getDurationTotalMs() - bufferDurationMs;
            segmentStartTimeMs = newStartTimeMs;
        }
        long segmentEndTimeMs;
        // buffer the right of the data
        if (hasLongNextSession) {
            StdPeriod nextSession = sessions.get(segmentIndex + 1);
            long startTimeMs = nextSession.getStartTimeMs();
            segmentEndTimeMs = startTimeMs + bufferDurationMs;
        } else {
            // Adds the duration to segmentStartTimeMs, which the previous step may already have
            // moved back by the buffer.
            segmentEndTimeMs = segment.getDurationTotalMs() + segmentStartTimeMs;
        }

        int startIndex = 0;
        int endIndex = 0;
        // The same last-index-below scan as buildLengthData, over the buffered window.
        for (int i = 0; i < this.timesMs.size(); i++) {
            Long durationValue = this.timesMs.get(i);
            if (durationValue == null) {
                Log2.warn(TAG, "addLengthData durationValue null");
            } else {
                if (segmentStartTimeMs > durationValue) {
                    startIndex = i;
                }
                if (segmentEndTimeMs > durationValue) {
                    endIndex = i;
                }
            }
        }

        // Copy the entries in range into a new data set, re-indexed from 0
        LineDataSet lengthSet = chartMetric.createLineDataSet();
        int k = 0;
        for (int i = startIndex; i < endIndex; i++) {
            Entry data = lineDataObject.getEntryForIndex(i);
            data.setX(k);
            lengthSet.addEntry(data);
            k++;
        }

        lengthSet.setHighlightEnabled(true);
        lengthSet.setHighlightLineWidth(1f);
        lengthSet.setHighLightColor(Color.BLACK);

        dataSets.add(lengthSet);

        LineData lineData = new LineData(dataSets);
        lineData.setDrawValues(false);
        return lineData;
    }

    // TravelAssist

    @NonNull
    public String getTravelAssistLevelMode(@Nullable Context context, int index, int unitMode) {
        if (context == null) {
            Log2.error(TAG, "getTravelAssistLevelMode context is null");
            return "";
        }

        if (index >= this.travelAssistLevels.size()) {
            Log2.errorValue(TAG, "getTravelAssistLevelMode index out of bounds", index);
            return "";
        }

        Integer travelAssistLevelValue = this.travelAssistLevels.get(index);
        if (travelAssistLevelValue == null) {
            Log2.error(TAG, "getTravelAssistLevelMode travelAssistLevelValue is null");
            return "";
        }

        return ApiResources.getCapitalizedLabel(context, this.unitMode, travelAssistLevelValue, unitMode);
    }

    @NonNull
    public List<Integer> getTravelAssistLevels() {
        return travelAssistLevels;
    }

    /**
     * Sorts the stored list in place and returns that list, not a copy, so the order holds for
     * later reads too.
     */
    @Nullable
    public List<Integer> getDistinctTravelAssistLevels() {
        Collections.sort(distinctTravelAssistLevels);
        return distinctTravelAssistLevels;
    }

    /**
     * True when the session before this one lasts at least the same fraction of this session used
     * as the buffer. The first session always gives false.
     */
    public boolean hasLongPreviousSegment(StdWorkoutDetailsResult workoutResult, int sessionIndex) {
        StdPeriod segment = workoutResult.getSession(sessionIndex);
        double percentOfSegment = (segment.getCruxWorkoutType() == 63) ? LONG_FRACTION : SHORT_FRACTION;
        long minDurationMs = (long) (segment.getDurationTotalMs() * percentOfSegment);

        // Check if it is long enough
        List<StdPeriod> sessions = workoutResult.getSessions();
        int firstSegmentIndex = sessions.get(0).getSessionIndex();
        if (sessionIndex == firstSegmentIndex) {
            return false;
        }
        StdPeriod previousSession = null;
        for (int i = 0; i < sessions.size(); i++) {
            StdPeriod session = sessions.get(i);
            if (session.getSessionIndex() == sessionIndex) {
                // Reading i - 1 relies on the first-session check above, which rules out a match
                // at position 0.
                previousSession = sessions.get(i - 1);
                break;
            }
        }
        return previousSession.getDurationTotalMs() >= minDurationMs;
    }

    /**
     * Mirrors hasLongPreviousSegment for the session that follows; the last session always gives
     * false.
     */
    public boolean hasLongNextSegment(@NonNull StdWorkoutDetailsResult workoutResult, int sessionIndex) {
        StdPeriod segment = workoutResult.getSession(sessionIndex);
        double percentOfSegment = (segment.getCruxWorkoutType() == 63) ? LONG_FRACTION : SHORT_FRACTION;
        long minDurationMs = (long) (segment.getDurationTotalMs() * percentOfSegment);

        // Check if it is long enough
        List<StdPeriod> sessions = workoutResult.getSessions();
        int lastSessionIndex = sessions.get(sessions.size() - 1).getSessionIndex();
        if (sessionIndex == lastSessionIndex) {
            return false;
        }
        StdPeriod nextSession = null;
        for (int i = 0; i < sessions.size(); i++) {
            StdPeriod session = sessions.get(i);
            if (session.getSessionIndex() == sessionIndex) {
                nextSession = sessions.get(i + 1);
                break;
            }
        }
        return nextSession.getDurationTotalMs() >= minDurationMs;
    }

    /**
     * Must be called once every snapshot and gear change has been added, since the gear statistics
     * are derived only here.
     */
    public void onDecodeComplete(@Nullable Map<Long, Float> powerCurve, int unitMode, int precision) {
        Log2.verbose(TAG, "onDecodeComplete");
        this.powerCurve = powerCurve;
        this.unitMode = unitMode;
        this.precision = precision;
        // Runs after all gear changes have been added.
        this.calculateGearData();
    }

    /**
     * Pairs one decoded gear status with the time it was recorded.
     */
    private static class GearChange {
        final long timeMs;
        @NonNull
        final GearProvider.GearStatus gear;

        public GearChange(long timeMs, @NonNull GearProvider.GearStatus gear) {
            this.gear = gear;
            this.timeMs = timeMs;
        }
    }

    /**
     * Sets where the fill under the climbing line is drawn, starting from the lowest y value of
     * that set.
     */
    private static class ShiftingFormatter implements com.github.mikephil.charting.formatter.IFillFormatter {
        float offset;

        ShiftingFormatter(float offset) {
            this.offset = offset;
        }

        @Override
        public float getFillLinePosition(@NonNull ILineDataSet baseDataSet, @NonNull LineDataProvider dataSetProvider) {
            // Values outside 0 to 10 are lowered by 5 before being returned, and the lowered value
            // is kept in the field.
            if (offset < 0 || offset > 10) {
                offset = offset - 5;
            }
            return offset;
        }
    }
}
