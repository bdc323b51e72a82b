/*
 * Builds one workout-history card that plots a single ChartMetric as an MPAndroidChart line chart,
 * with up to five summary lines above it and a tooltip for the highlighted point. bindView finds
 * the child views and calls populateSummaryData, which also sets sportType, summaryLabel and
 * unitLabel. On the first bind it configures axes, formatters and custom renderers for the metric
 * before setting the data; later non-refresh binds only swap the data. Highlighting goes through
 * onPeriodicUpdate, which stores highlightX and fills the tooltip from the entry the chart
 * resolves for that x. For POWER, tabs swap the plotted series through updateGraphForTab.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.DistanceUnit;
import app.fit.session.StdFormatter;
import app.fit.session.StdPeriod;
import app.log.Log2;
import app.metrics.ChartMetric;
import app.metrics.StdWorkoutDetailsResult;
import app.metrics.WorkoutDetailsLineGraph;
import app.config2.StdCfgManager;
import app.fit.session.LevLabels;
import com.ralrevio.boltcompanion.R;
import app.util2.SafeList;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.material.tabs.TabLayout;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxUnitsUtils;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.ui.common.UIItemHeaderIcon;
import com.ralrevio.support.ui.common.UIItemSimpleLine2;
import com.ralrevio.support.ui.common.UILineGraphTooltip;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends WorkoutDetailsCard and uses its getHost(), getSession(), getGraphData(), getDataSource()
 * and getAllSessions() as inputs, overriding bindView and onPeriodicUpdate to draw and highlight
 * the chart.
 */
public class WorkoutDetailsCardLineGraph extends WorkoutDetailsCard {

    @NonNull
    private static final String TAG = "UIWorkoutDetailsCardLineGraph";

    /**
     * Metric fixed at construction; it selects the summary case, the axis setup, the axis
     * formatter branch and the tooltip formatting. Switching POWER tabs changes the plotted data
     * but never this field.
     */
    @NonNull
    private final ChartMetric graphType;

    /**
     * Workout type number copied from the session in populateSummaryData; it stays 0 until then.
     * SummaryAxisFormatter, the title choice in bindView and onPeriodicUpdate all read it, so it
     * must be set before the chart is drawn or highlighted.
     */
    private int sportType;

    @Nullable
    private LineChart lineChart;

    @Nullable
    private TabLayout tabLayout;

    @Nullable
    private UILineGraphTooltip tooltip;

    /**
     * Current highlight position in chart x units. null means no highlight and hides the tooltip;
     * onPeriodicUpdate overwrites it on every accepted call, and the bind paths fill it with half
     * of getXMax() only while it is still null.
     */
    @Nullable
    private Float highlightX;

    /**
     * Only onChartGestureStart and onChartGestureEnd act, forwarding to the host's onClickMore and
     * onStopTracking; the others do nothing.
     */
    @NonNull
    private final com.github.mikephil.charting.listener.OnChartGestureListener chartGestureListener = new com.github.mikephil.charting.listener.OnChartGestureListener() {
        @Override
        public void onChartGestureStart(MotionEvent me, com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture lastPerformedGesture) {
            getHost().onClickMore();
        }

        @Override
        public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

        }

        @Override
        public void onChartLongPressed(MotionEvent me) {

        }

        @Override
        public void onChartTranslate(MotionEvent me, float x, float y) {

        }

        @Override
        public void onChartGestureEnd(MotionEvent me, com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture lastPerformedGesture) {
            getHost().onStopTracking();
        }

        @Override
        public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

        }

        @Override
        public void onChartDoubleTapped(MotionEvent me) {
        }

        @Override
        public void onChartSingleTapped(MotionEvent me) {

        }
    };

    /**
     * Second tooltip label. It starts empty, populateSummaryData sets it to the distance units
     * string and switches it to the duration units string for some sports and metrics, and a power
     * curve tooltip clears it again.
     */
    @NonNull
    private String summaryLabel = "";

    /**
     * Unit text shared by the summary lines and the tooltip value. populateSummaryData sets it per
     * metric, and the POWER tab listener replaces it with watts or percent whenever a tab is
     * selected.
     */
    @NonNull
    private String unitLabel = "";

    /**
     * Set once the chart has been fully configured, or filled from a tab; while true, a bindView
     * with isRefresh false skips axis and renderer setup and only replaces the data and highlight.
     */
    private boolean graphReady = false;

    @Nullable
    private UIItemHeaderIcon headerIcon;

    /**
     * Marker that ignores the highlighted y position and draws its layout at the top of the chart,
     * centered horizontally on the highlighted x.
     */
    private static class TriangleMarker extends com.github.mikephil.charting.components.MarkerView {

        public TriangleMarker(Context ctx) {
            super(ctx, R.layout.ui_workout_detail_card_line_graph_highlight_triangle);
        }

        @Override
        public void draw(Canvas canvas, float posX, float posY) {
            // The x offset is minus half the marker width, so with a width of 20 and posX of 100
            // the canvas moves to 90 and the marker's middle lands on 100; y stays at 0. save and
            // restoreToCount undo the translate so later drawing is not shifted.
            com.github.mikephil.charting.utils.MPPointF offset = new com.github.mikephil.charting.utils.MPPointF(-(getWidth() / 2f), 0);
            int state = canvas.save();
            canvas.translate(posX + offset.x, 0);
            draw(canvas);
            canvas.restoreToCount(state);
        }
    }

    /**
     * Formats left-axis values as text labels taken from a list indexed by the axis value, which
     * matches the 0-based rows produced by remapLevelIndices. The per-entry variant returns null.
     */
    private static class LevelAxisFormatter implements com.github.mikephil.charting.formatter.IValueFormatter, com.github.mikephil.charting.formatter.IAxisValueFormatter {

        @NonNull
        private List<String> labels;

        @NonNull
        @Override
        public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
            // The cast truncates, so 2.9 reads label 2. An index at or beyond labels.size(), or a
            // null label, is logged and gives an empty string instead of failing.
            int index = (int) value;
            if (index >= labels.size()) {
                Log2.errorArgs(TAG, "getFormattedValue in LevYAxisValueFormatter, index out of bounds", index);
                return "";
            }
            String travelAssistLevelMode = labels.get(index);
            if (travelAssistLevelMode == null) {
                Log2.error(TAG, "getFormattedValue in LevYAxisValueFormatter, travelAssistLevelMode is null");
                return "";
            }
            return travelAssistLevelMode;
        }

        @Nullable
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
            return null;
        }

        public LevelAxisFormatter(@NonNull List<String> labels) {
            this.labels = labels;
        }
    }

    /**
     * Left-axis formatter for most metrics. It is an inner class so it reads graphType and
     * sportType each time a label is drawn, so a sportType set later by populateSummaryData shows
     * up in the labels.
     */
    private class SummaryAxisFormatter implements com.github.mikephil.charting.formatter.IValueFormatter, com.github.mikephil.charting.formatter.IAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
            int index = (int) value;
            // Any value that truncates to 0, such as 0.7 or -0.4, gets an empty label, so the zero
            // line carries no text.
            if (0 == index) {
                return "";
            }
            switch (graphType) {
                case SPEED:
                    // workout type 63 uses the formatter of workout type 1
                    StdFormatter.UnitFormatter formatter = sportType == 63 ?
                            StdFormatter.getFormatterFor(1) :
                            StdFormatter.getFormatterFor(sportType);
                    return formatter.formatValueWithUnitsString(CruxDataType.SPEED, value,"[v]");
                case CLIMBING:
                    return StdFormatter.getFormatterFor(sportType).formatValueWithUnitsString(CruxDataType.ELEVATION, value, "[v]");
                case STROKE_RATE:
                    return StdFormatter.getFormatterFor(sportType).formatValueWithUnitsString(CruxDataType.SWIM_STROKES, value, "[v]");
                case TEMPERATURE:
                    return StdFormatter.getFormatterFor(sportType).formatValueWithUnitsString(CruxDataType.TEMPERATURE, value, "[v]");
                default:
                    break;
            }
            // Metrics without a case print the truncated integer, so 153.7 shows as 153.
            return String.valueOf((int) value);
        }

        @Nullable
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
            return null;
        }

    }

    /**
     * X-axis renderer that draws grid lines and labels only at the given x values instead of the
     * axis's own computed steps; bindView installs it for the power curve with the values from
     * extractEntryValues.
     */
    private static class XAxisLabelRenderer extends com.github.mikephil.charting.renderer.XAxisRenderer {

        @NonNull
        final float[] values;

        @NonNull
        final com.github.mikephil.charting.components.XAxis xAxis;

        @NonNull
        final com.github.mikephil.charting.utils.Transformer transformer;

        public XAxisLabelRenderer(@NonNull com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler,
                                  @NonNull com.github.mikephil.charting.components.XAxis xAxis,
                                  @NonNull com.github.mikephil.charting.utils.Transformer transformer,
                                  @NonNull float[] values) {
            super(viewPortHandler, xAxis, transformer);
            this.values = values;
            this.xAxis = xAxis;
            this.transformer = transformer;
        }

        @Override
        public void renderGridLines(Canvas c) {
            // Grid lines are drawn only when the axis is enabled with grid lines on; otherwise
            // only an info log is written and nothing is drawn.
            if (xAxis.isDrawGridLinesEnabled() && xAxis.isEnabled()) {
                if (mRenderGridLinesPath == null) {
                    Log2.error(TAG, "renderGridLines path is null");
                    return;
                }
                // The saved canvas state is restored once the lines are drawn, so the grid clip
                // rectangle does not limit later drawing.
                int restoreCount = c.save();
                if (getGridClippingRect() == null) {
                    Log2.error(TAG, "renderGridLines rectangle co-ords null");
                    return;
                }
                c.clipRect(getGridClippingRect());
                // Each value fills both slots of its pair, so {1, 2} becomes {1, 1, 2, 2}; the
                // pairs go through transformer.pointValuesToPixel before drawing.
                int clipPathSize = values.length * 2 ;
                float[] pts = new float[clipPathSize];
                for (int i = 0; i < pts.length; i += 2 ) {
                    pts[i] = values[i/2];
                    pts[i + 1] = values[i/2];
                }
                transformer.pointValuesToPixel(pts);
                setupGridPaint();
                // The renderer's shared path is reset once here and handed to every drawGridLine
                // call, which draws one vertical line at each converted x.
                Path gridClippingPath = mRenderGridLinesPath;
                gridClippingPath.reset();
                for (int i = 0; i < pts.length; i += 2) {
                    super.drawGridLine(c, pts[i], pts[i + 1], gridClippingPath);
                }
                c.restoreToCount(restoreCount);
            } else {
                Log2.info(TAG, "renderGridLines XAxis not configured for custom labels");
            }
        }

        @Override
        protected void drawLabels(Canvas canvas, float fixedPosition, com.github.mikephil.charting.utils.MPPointF anchor) {
            if (mViewPortHandler == null) {
                Log2.error(TAG, "drawLabels mViewPortHandler null");
                return;
            }
            if (mAxisLabelPaint == null) {
                Log2.error(TAG, "drawLabels mAxisLabelPaint null");
                return;
            }

            com.github.mikephil.charting.formatter.IAxisValueFormatter valueFormatter = xAxis.getValueFormatter();
            if (valueFormatter == null) {
                Log2.error(TAG, "drawLabels axisValueFormatter null");
                return;
            }

            float labelRotationAngleDegrees = xAxis.getLabelRotationAngle();
            boolean centeringEnabled = xAxis.isCenterAxisLabelsEnabled();

            // Only the even slots receive x values; the odd slots stay 0, are converted along with
            // them and are never read.
            int valueCount = values.length;
            int clipPathSize = valueCount * 2;
            float[] positions = new float[clipPathSize];

            for (int i = 0; i < positions.length; i += 2) {
                if (centeringEnabled) {
                    positions[i] = values[i/2];
                } else {
                    positions[i] = values[i/2];
                }
            }

            transformer.pointValuesToPixel(positions);

            for (int i = 0; i < positions.length; i += 2) {
                float x = positions[i];
                // Labels whose converted x falls outside the viewport's horizontal bounds are
                // skipped, so values scrolled or clipped off the chart draw nothing.
                if (!mViewPortHandler.isInBoundsX(x)) {
                    // outside of axis range.
                    continue;
                }
                // The formatter receives the raw entry x, not its pixel position; with
                // PowerCurveFormatter that x is read as 10 raised to x seconds.
                String label = valueFormatter.getFormattedValue(values[i/2], xAxis);
                if (label != null) {

                    // With first/last clipping avoidance on, the label in slot 0 moves right by
                    // half its width; the slot equal to mEntryCount-1 moves left by half its
                    // width, but only when the label is wider than twice the right offset and
                    // would pass contentRight.
                    if (xAxis.isAvoidFirstLastClippingEnabled()) {
                        // avoid label from (0,0) to clipped on the right
                        if (i == xAxis.mEntryCount - 1 && xAxis.mEntryCount > 1) {
                            float width = com.github.mikephil.charting.utils.Utils.calcTextWidth(mAxisLabelPaint, label);

                            if (width > mViewPortHandler.offsetRight() * 2
                                    && x + width > mViewPortHandler.contentRight()) {
                                x -= width / 2;
                            }

                            // avoid clipping on the left
                        } else if (i == 0) {
                            float width = com.github.mikephil.charting.utils.Utils.calcTextWidth(mAxisLabelPaint, label);
                            x += width / 2;
                        }
                    }
                    super.drawLabel(canvas, label, x, fixedPosition, anchor, labelRotationAngleDegrees);
                }
            }
        }
    }

    /**
     * Formatter for the power curve x axis: it reads an axis value as a base-10 exponent of
     * seconds and shows the result through formatDuration.
     */
    private class PowerCurveFormatter implements com.github.mikephil.charting.formatter.IValueFormatter, com.github.mikephil.charting.formatter.IAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
            // For example 1.5 gives about 31.6 seconds, shown as 32s, and 2.5 gives about 316
            // seconds, shown as 5m.
            float seconds = (float) Math.pow(10, value);
            return formatDuration(seconds);
        }

        @Nullable
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
            return null;
        }
    }

    /**
     * highlightX may be null, in which case the bind paths pick half of the data's getXMax().
     * POWER_CURVE also sets isPowerCurve, which changes how taps and periodic updates are handled.
     */
    public WorkoutDetailsCardLineGraph(@NonNull WorkoutDetailsCard.CardHost host,
                                       @NonNull ChartMetric graphType,
                                       @NonNull HistoryCardType type,
                                       @Nullable Float highlightX) {
        super(host, type);
        this.graphType = graphType;
        this.highlightX = highlightX;
        if (graphType == ChartMetric.POWER_CURVE) {
            // The field initializer of isPowerCurve runs before this body, so the true written
            // here is not reset to false.
            isPowerCurve = true;
        }
    }

    /**
     * Y-axis renderer for the travel assist level graph. It draws labels left-aligned from the
     * content area's left edge, so they sit inside the plot rather than beside it, and left-aligns
     * limit line text as well.
     */
    private static class LeftAxisRenderer extends com.github.mikephil.charting.renderer.YAxisRenderer {

        public LeftAxisRenderer(@NonNull com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler,
                                @NonNull com.github.mikephil.charting.components.YAxis yAxis,
                                @NonNull com.github.mikephil.charting.utils.Transformer trans) {
            super(viewPortHandler, yAxis, trans);
            if (mLimitLinePaint != null) {
                mLimitLinePaint.setTextAlign(Paint.Align.LEFT);
            }
        }

        @Override
        public void renderAxisLabels(Canvas c) {
            // Returns without drawing when the axis is disabled, its labels are off, or the base
            // class has no label paint or viewport handler.
            if (mYAxis == null || !mYAxis.isEnabled() || !mYAxis.isDrawLabelsEnabled()) {
                return;
            }

            if (mAxisLabelPaint == null) {
                return;
            }
            if (mViewPortHandler == null) {
                return;
            }

            float[] positions = getTransformedPositions();
            mAxisLabelPaint.setTypeface(mYAxis.getTypeface());
            mAxisLabelPaint.setTextSize(mYAxis.getTextSize());
            mAxisLabelPaint.setColor(mYAxis.getTextColor());
            mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);

            // The x position passed is contentLeft; getXOffset() plus 4 is passed as drawYLabels'
            // offset argument.
            drawYLabels(c, mViewPortHandler.contentLeft(), positions, mYAxis.getXOffset() + 4.f);
        }
    }

    /**
     * Rewrites each entry's getY() value to its position in uniqueIndicesReported, so sparse level
     * numbers become consecutive rows. With {0, 3, 7}, the values 0, 3 and 7 become 0, 1 and 2,
     * which are the indices LevelAxisFormatter uses to look up labels. Values not in the list are
     * left as they are, and a duplicated level maps to its first position.
     */
    private void remapLevelIndices(@NonNull com.github.mikephil.charting.data.LineDataSet lineDataSet,
                                   @NonNull List<Integer> uniqueIndicesReported) {
        int size = lineDataSet.getEntryCount();
        for (int i = 0; i < size; i++) {
            int originalValue = (int) lineDataSet.getEntryForIndex(i).getY();
            if(uniqueIndicesReported.contains(originalValue)) {
                lineDataSet.getEntryForIndex(i).setY(uniqueIndicesReported.indexOf(originalValue));
            }
        }
    }

    /**
     * Returns the getX() values of data set 0's entries from index 1 through getEntryCount()-2,
     * leaving out entry 0 and the entry at getEntryCount()-1. With getEntryCount() of 5 this gives
     * three values, from entries 1, 2 and 3. A getEntryCount() below 2 gives an empty array, and a
     * missing set or entry leaves 0 in its slot.
     */
    @NonNull
    private float[] extractEntryValues(@NonNull com.github.mikephil.charting.data.LineData lineData) {
        int size = lineData.getEntryCount()-2;
        if (size < 0) {
            size = 0;
        }
        float[] pts = new float[size];
        com.github.mikephil.charting.interfaces.datasets.ILineDataSet set1 = (com.github.mikephil.charting.interfaces.datasets.ILineDataSet) lineData.getDataSetByIndex(0);
        if (set1 != null) {
            for (int i = 0; i < size; i++) {
                Entry e =  set1.getEntryForIndex(i+1);
                if (e != null) {
                    pts[i] = e.getX();
                }
            }
        }
        return pts;
    }

    /**
     * Rounds to whole seconds, then shows whole minutes when there is at least one and seconds
     * only below a minute, dropping any remainder: 45.4 gives 45s, 59.6 rounds to 60 and gives 1m,
     * and 125 gives 2m.
     */
    @NonNull
    private String formatDuration(float seconds) {
        int sec = Math.round(seconds);
        StringBuilder durationLabel = new StringBuilder();
        int minutes = sec / 60;
        if (minutes == 0) {
            // minutes is 0 in this branch, so remainingSeconds always equals sec.
            int remainingSeconds = sec - (minutes * 60);
            durationLabel.append(remainingSeconds).append("s");
        } else {
            durationLabel.append(minutes).append("m");
        }
        return durationLabel.toString();
    }

    /**
     * Fills the five summary placeholder lines for the given metric, sets their visibility per
     * case, and sets sportType, summaryLabel and unitLabel for the axis formatter and tooltip. A
     * missing session ends it before sportType is set, and a missing context ends it right after.
     * A metric with no case below leaves the five lines as they were.
     */
    private void populateSummaryData(@NonNull View heading, @NonNull ChartMetric graphType) {
        StdPeriod summaryData = getSession();
        if (summaryData == null) {
            Log2.error(TAG, "populateSummaryData no workout");
            return;
        }

        sportType = summaryData.getCruxWorkoutType();
        Context ctx = getHost().getContext();
        if (ctx == null) {
            Log2.error(TAG, "populateSummaryData no context");
            return;
        }
        UIItemSimpleLine2 first = heading.findViewById(R.id.wd_lg_placeholder_1);
        UIItemSimpleLine2 second = heading.findViewById(R.id.wd_lg_placeholder_2);
        UIItemSimpleLine2 third = heading.findViewById(R.id.wd_lg_placeholder_3);
        UIItemSimpleLine2 fourth = heading.findViewById(R.id.wd_lg_placeholder_4);
        UIItemSimpleLine2 fifth = heading.findViewById(R.id.wd_lg_placeholder_5);
        // The sport's own formatter and its distance units string are the defaults; later cases
        // may swap the formatter or switch summaryLabel to the duration units string.
        StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(sportType);
        summaryLabel = formatter.getUnitsString(CruxDataType.DISTANCE, false);
        String firstValue, secondValue, thirdValue, fourthValue;
        int unit;
        switch (graphType) {
            case SPEED:
                unitLabel = CruxUnitsUtils.getString(ctx, CruxWorkoutTypeUtils.getCruxUnitsForSpeed(sportType));
                // The first line shows the DISTANCE value averaged over time and the second the
                // SPEED maximum, both formatted as SPEED with the sport's formatter unless a
                // branch below reformats them with an explicit unit.
                double distanceSpeed = summaryData.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, 0.0);
                double avgSpeed = summaryData.getValue(CruxDataType.SPEED, CruxAvgType.MAX, 0.0);
                String maxSpeed;
                firstValue = formatter.formatValueWithUnitsString(CruxDataType.SPEED, distanceSpeed, "[v]");
                maxSpeed = formatter.formatValueWithUnitsString(CruxDataType.SPEED, avgSpeed, "[v]");
                // the numeric unit values below are CruxUnits ids
                if (sportType == 25) {
                    // For sport 25 the unit id follows the workout summary's DistanceUnit: STATUTE
                    // picks one id and any other value the other. If the data source or its
                    // summary is null, the defaults above are kept, including the distance
                    // summaryLabel.
                    StdWorkoutDetailsResult workoutDetails = getDataSource();
                    if (workoutDetails != null) {
                        DistanceUnit summaryUnits = workoutDetails.getWorkoutSummary();
                        if (summaryUnits != null) {
                            unit = summaryUnits == DistanceUnit.STATUTE ? 45 : 44;
                            unitLabel = CruxUnitsUtils.getString(ctx, unit);
                            summaryLabel = formatter.getUnitsString(CruxDataType.DURATION_TOTAL, false);
                            firstValue = formatter.formatValue(CruxDataType.SPEED, distanceSpeed, unit, "[v]");
                            maxSpeed = formatter.formatValue(CruxDataType.SPEED, avgSpeed, unit, "[v]");
                        }
                    }
                } else if (sportType == 26) {
                    // Sport 26 formats with sport 25's formatter and swim speed; the unit depends
                    // on StdCfgManager.isMetricSpeedDistance().
                    formatter = StdFormatter.getFormatterFor(25);
                    unit = StdCfgManager.getInstance().isMetricSpeedDistance() ? 31 : 32;
                    unitLabel = CruxUnitsUtils.getString(ctx, unit);
                    summaryLabel = formatter.getUnitsString(CruxDataType.DURATION_TOTAL, false);
                    firstValue = formatter.formatValue(CruxDataType.SPEED_SWIM, distanceSpeed, unit, "[v]");
                    maxSpeed = formatter.formatValue(CruxDataType.SPEED_SWIM, avgSpeed, unit, "[v]");
                } else if (sportType == 1 || sportType == 63) {
                    // Sports 1 and 63 both use sport 1's formatter with run speed and a unit
                    // chosen by the metric speed setting, in line with SummaryAxisFormatter, which
                    // also maps 63 to 1.
                    formatter = StdFormatter.getFormatterFor(1);
                    unit = StdCfgManager.getInstance().isMetricSpeedDistance() ? 31 : 32;
                    unitLabel = CruxUnitsUtils.getString(ctx, unit);
                    summaryLabel = formatter.getUnitsString(CruxDataType.DURATION_TOTAL, false);
                    firstValue = formatter.formatValue(CruxDataType.SPEED_RUN, distanceSpeed, unit, "[v]");
                    maxSpeed = formatter.formatValue(CruxDataType.SPEED_RUN, avgSpeed, unit, "[v]");
                }
                // Only the first two lines are used; the other three are GONE so they take no
                // layout space.
                first.setVisibility(View.VISIBLE);
                second.setVisibility(View.VISIBLE);
                third.setVisibility(View.GONE);
                fourth.setVisibility(View.GONE);
                fifth.setVisibility(View.GONE);
                first.setTitleText(R.string.history_lap_average, false);
                first.setValueTextAnimated(firstValue, false);
                first.setValueUnitText(unitLabel, false);
                second.setTitleText(R.string.history_lap_max, false);
                second.setValueTextAnimated(maxSpeed, false);
                second.setValueUnitText(unitLabel, false);
                break;
            case TEMPERATURE:
                // 18 and 19 are CruxUnits ids
                unitLabel = CruxUnitsUtils.getString(ctx, StdCfgManager.getInstance().isMetricTemperature() ? 18 : 19);
                // The fourth line is INVISIBLE rather than GONE, so it keeps its layout space
                // while the fifth collapses. The lines show average, maximum and minimum in that
                // order, even though the values are computed as min, avg and max.
                first.setVisibility(View.VISIBLE);
                second.setVisibility(View.VISIBLE);
                third.setVisibility(View.VISIBLE);
                fourth.setVisibility(View.INVISIBLE);
                fifth.setVisibility(View.GONE);
                double avgTemp = summaryData.getValue(CruxDataType.TEMPERATURE,
                        CruxAvgType.AVG, 0.0);
                double maxTemp = summaryData.getValue(CruxDataType.TEMPERATURE,
                        CruxAvgType.MAX, 0.0);
                double minTemp = summaryData.getValue(CruxDataType.TEMPERATURE,
                        CruxAvgType.MIN, 0.0);

                firstValue = formatter.formatValueWithUnitsString(CruxDataType.TEMPERATURE, minTemp, "[v]");
                secondValue = formatter.formatValueWithUnitsString(CruxDataType.TEMPERATURE, avgTemp, "[v]");
                thirdValue = formatter.formatValueWithUnitsString(CruxDataType.TEMPERATURE, maxTemp, "[v]");
                first.setTitleText(R.string.history_lap_average, false);
                first.setValueTextAnimated(secondValue, false);
                first.setValueUnitText(unitLabel, false);
                second.setTitleText(R.string.history_lap_max, false);
                second.setValueTextAnimated(thirdValue, false);
                second.setValueUnitText(unitLabel, false);
                third.setTitleText(R.string.Min, false);
                third.setValueTextAnimated(firstValue, false);
                third.setValueUnitText(unitLabel, false);
                break;
            case GEAR:
                // The gear case reads its counts from the graph data, not the session, and stops
                // with the five lines untouched when that data is not loaded yet.
                WorkoutDetailsLineGraph gearsWorkoutDetailsLineGraph = getGraphData();

                if (gearsWorkoutDetailsLineGraph == null) {
                    Log2.error(TAG, "populateSummaryData no graph data");
                    return;
                }

                first.setVisibility(View.VISIBLE);
                second.setVisibility(View.VISIBLE);
                third.setVisibility(View.VISIBLE);
                fourth.setVisibility(View.VISIBLE);
                fifth.setVisibility(View.GONE);

                Integer title1 = R.string.Total;
                // Total is the sum of front and rear changes, so 12 front and 30 rear changes show
                // 42. Every gear line reuses unitLabel, which this case does not set, so it holds
                // whatever an earlier call left, starting as an empty string.
                int totalCount = gearsWorkoutDetailsLineGraph.getFrontGearChanges() + gearsWorkoutDetailsLineGraph.getRearGearChanges();
                String total = String.valueOf(totalCount);
                first.setTitleText(title1, false);
                first.setValueTextAnimated(total, false);
                first.setValueUnitText(unitLabel, false);

                Integer title2 = R.string.Favorite;
                String fav = gearsWorkoutDetailsLineGraph.getMostUsedGear();
                second.setTitleText(title2, false);
                second.setValueTextAnimated(fav, false);
                second.setValueUnitText(unitLabel, false);

                Integer title3 = R.string.Front;
                String frontGearCount = String.valueOf(gearsWorkoutDetailsLineGraph.getFrontGearChanges());
                third.setTitleText(title3, false);
                third.setValueTextAnimated(frontGearCount, false);
                third.setValueUnitText(unitLabel, false);

                Integer title4 = R.string.Rear;
                String rearGearCount = String.valueOf(gearsWorkoutDetailsLineGraph.getRearGearChanges());
                fourth.setTitleText(title4, false);
                fourth.setValueTextAnimated(rearGearCount, false);
                fourth.setValueUnitText(unitLabel, false);
                break;
            case STROKE_RATE:
                first.setVisibility(View.VISIBLE);
                second.setVisibility(View.GONE);
                third.setVisibility(View.GONE);
                fourth.setVisibility(View.GONE);
                fifth.setVisibility(View.GONE);
                // The stroke rate average is total strokes over total active swim time across all
                // sessions from getAllSessions(), with each duration divided by 1000: 600 strokes
                // over a summed duration of 300000 gives 600 / 300 = 2.0.
                double totalStrokes = 0;
                double totalSeconds = 0;
                unitLabel = formatter.getUnitsString(CruxDataType.SWIM_STROKE_RATE, false);
                summaryLabel = formatter.getUnitsString(CruxDataType.DURATION_TOTAL, false);
                for (StdPeriod lap : getAllSessions()) {
                    totalStrokes += lap.getValue(CruxDataType.SWIM_STROKES,
                            CruxAvgType.ACCUM, 0.0);
                    totalSeconds += lap.getValue(CruxDataType.DURATION_SWIM_ACTIVE,
                            CruxAvgType.ACCUM, 0.0) / 1000.d;
                }
                double average = totalStrokes / totalSeconds;
                firstValue = formatter.formatValueWithUnitsString(CruxDataType.SWIM_STROKE_RATE, average, "[v]");
                first.setTitleText(R.string.history_lap_average, false);
                first.setValueTextAnimated(firstValue, false);
                first.setValueUnitText(unitLabel, false);
                break;
            case CADENCE_RUN:
            case CADENCE_BIKE:
                first.setVisibility(View.VISIBLE);
                second.setVisibility(View.VISIBLE);
                third.setVisibility(View.GONE);
                fourth.setVisibility(View.GONE);
                fifth.setVisibility(View.GONE);

                // The average comes from REVS averaged over time and the maximum from CADENCE,
                // both formatted as CADENCE; run and bike cadence share this case.
                double avgCadence = summaryData.getValue(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME, 0.0);
                double maxCadence = summaryData.getValue(CruxDataType.CADENCE, CruxAvgType.MAX, 0.0);
                unitLabel = formatter.getUnitsString(CruxDataType.CADENCE, false);

                secondValue = formatter.formatValueWithUnitsString(CruxDataType.CADENCE, avgCadence, "[v]");
                thirdValue = formatter.formatValueWithUnitsString(CruxDataType.CADENCE, maxCadence, "[v]");

                first.setTitleText(R.string.history_lap_average, false);
                first.setValueTextAnimated(secondValue, false);
                first.setValueUnitText(unitLabel, false);

                second.setTitleText(R.string.history_lap_max, false);
                second.setValueTextAnimated(thirdValue, false);
                second.setValueUnitText(unitLabel, false);
                break;
            case CLIMBING:
                first.setVisibility(View.VISIBLE);
                second.setVisibility(View.VISIBLE);
                third.setVisibility(View.VISIBLE);
                fourth.setVisibility(View.VISIBLE);
                fifth.setVisibility(View.VISIBLE);
                double minElv = summaryData.getValue(CruxDataType.ELEVATION, CruxAvgType.MIN, 0.0);
                double maxElv = summaryData.getValue(CruxDataType.ELEVATION, CruxAvgType.MAX, 0.0);
                double accumAscent = summaryData.getValue(CruxDataType.ASCENT, CruxAvgType.ACCUM, 0.0);
                double accumDescent = summaryData.getValue(CruxDataType.DESCENT, CruxAvgType.ACCUM, 0.0);
                // Active duration is divided by 1000 and VAM is ascent per hour, rounded: 500 of
                // ascent over 1800000 gives 1800 and 500 * 3600 / 1800 = 1000. An active time of 0
                // gives 0 instead of dividing.
                double accumActiveTime = summaryData.getValue(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, 0.0) / 1000;
                int vam = accumActiveTime > 0 ? (int) Math.round(accumAscent * 3600 / accumActiveTime) : 0;
                firstValue = formatter.formatValueWithUnitsString(CruxDataType.ELEVATION, minElv, "[v]");
                secondValue = formatter.formatValueWithUnitsString(CruxDataType.ELEVATION, maxElv, "[v]");
                thirdValue = formatter.formatValueWithUnitsString(CruxDataType.ASCENT, accumAscent, "[v]");
                fourthValue = formatter.formatValueWithUnitsString(CruxDataType.DESCENT, accumDescent, "[v]");
                unitLabel = formatter.getUnitsString(CruxDataType.ELEVATION, false);

                first.setTitleText(R.string.Min, false);
                first.setValueTextAnimated(firstValue, false);
                first.setValueUnitText(unitLabel, false);
                second.setTitleText(R.string.history_lap_max, false);
                second.setValueTextAnimated(secondValue, false);
                second.setValueUnitText(unitLabel, false);
                third.setTitleText(R.string.history_lap_ascent, false);
                third.setValueTextAnimated(thirdValue, false);
                third.setValueUnitText(unitLabel, false);
                fourth.setTitleText(R.string.Descent, false);
                fourth.setValueTextAnimated(fourthValue, false);
                fourth.setValueUnitText(unitLabel, false);
                fifth.setTitleText(R.string.Vam, false);
                fifth.setValueTextAnimated(String.valueOf(vam), false);
                // 30 is a CruxUnits id
                fifth.setValueUnitText(CruxUnitsUtils.getStringId(30), false);
                break;
            case HEARTRATE:
                // The calorie info icon is made visible only in this case and opens an OK dialog
                // on click; the listener captures the ctx of this call.
                final ImageView calorieIcon = heading.findViewById(R.id.wd_lg_cal_icon);
                calorieIcon.setVisibility(View.VISIBLE);
                calorieIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialogs.showOkDialog(ctx,
                                0,
                                R.string.calories_alert_title,
                                R.string.calories_alert_description);
                    }
                });
                first.setVisibility(View.VISIBLE);
                second.setVisibility(View.VISIBLE);
                third.setVisibility(View.VISIBLE);
                fourth.setVisibility(View.INVISIBLE);
                fifth.setVisibility(View.GONE);
                double avgHr = summaryData.getValue(CruxDataType.HEART_BEATS,
                        CruxAvgType.ACCUM_OVER_TIME, 0.0);
                double maxHr = summaryData.getValue(CruxDataType.HEARTRATE,
                        CruxAvgType.MAX, 0.0);
                double calories = summaryData.getValue(CruxDataType.CALORIES,
                        CruxAvgType.ACCUM, 0.0);
                secondValue = formatter.formatValueWithUnitsString(CruxDataType.HEARTRATE, avgHr, "[v]");
                thirdValue = formatter.formatValueWithUnitsString(CruxDataType.HEARTRATE, maxHr, "[v]");
                fourthValue = formatter.formatValueWithUnitsString(CruxDataType.CALORIES, calories, "[v]");
                unitLabel = formatter.getUnitsString(CruxDataType.HEARTRATE, false);
                // Sport 25 labels the tooltip position with duration units instead of distance.
                if (sportType == 25) {
                    summaryLabel = formatter.getUnitsString(CruxDataType.DURATION_TOTAL, false);
                }
                first.setTitleText(R.string.history_lap_average, false);
                first.setValueTextAnimated(secondValue, false);
                first.setValueUnitText(unitLabel, false);
                second.setTitleText(R.string.history_lap_max, false);
                second.setValueTextAnimated(thirdValue, false);
                second.setValueUnitText(unitLabel, false);
                third.setTitleText(R.string.history_lap_calories, false);
                third.setValueTextAnimated(fourthValue, false);
                third.setValueUnitText("", false);
                break;
            case LEV_TRAVEL_ASSIST_LEVEL:
                // This case requires the data source even though its values come from the session;
                // without it the function ends with the five lines as they were.
                if (getDataSource() == null) {
                    Log2.error(TAG, "populateSummaryData no workout details data");
                    return;
                }
                first.setVisibility(View.VISIBLE);
                second.setVisibility(View.GONE);
                third.setVisibility(View.GONE);
                fourth.setVisibility(View.GONE);
                fifth.setVisibility(View.GONE);
                double levTotal = summaryData.getValue(CruxDataType.LEV_BATTERY_0_PERC, CruxAvgType.ACCUM, 0.0);
                firstValue = formatter.formatValueWithUnitsString(CruxDataType.LEV_BATTERY_0_PERC, levTotal, "[v]");

                first.setTitleText(R.string.Battery_Used, false);
                first.setValueTextAnimated(firstValue, false);
                // The unit uses a percent string resource rather than unitLabel, so unitLabel
                // keeps whatever value it had before.
                first.setValueUnitText(R.string.percent, false);
                break;
            case VERTICAL_OSCILLATION:
                first.setVisibility(View.VISIBLE);
                second.setVisibility(View.VISIBLE);
                third.setVisibility(View.VISIBLE);
                fourth.setVisibility(View.GONE);
                fifth.setVisibility(View.GONE);
                double avgOscill = summaryData.getValue(CruxDataType.MA_VERT_OCS_CM, CruxAvgType.AVG, 0.0);
                double maxOscill = summaryData.getValue(CruxDataType.MA_VERT_OCS_CM, CruxAvgType.MAX, 0.0);
                double minOscill = summaryData.getValue(CruxDataType.MA_VERT_OCS_CM, CruxAvgType.MIN, 0.0);

                unitLabel = formatter.getUnitsString(CruxDataType.MA_VERT_OCS_CM, false);

                firstValue = formatter.formatValueWithUnitsString(CruxDataType.MA_VERT_OCS_CM, avgOscill, "[v]");
                secondValue = formatter.formatValueWithUnitsString(CruxDataType.MA_VERT_OCS_CM, maxOscill, "[v]");
                thirdValue = formatter.formatValueWithUnitsString(CruxDataType.MA_VERT_OCS_CM, minOscill, "[v]");

                title1 = R.string.history_lap_average;

                first.setTitleText(title1, false);
                first.setValueTextAnimated(firstValue, false);
                first.setValueUnitText(unitLabel, false);

                title2 = R.string.history_lap_max;
                second.setTitleText(title2, false);
                second.setValueTextAnimated(secondValue, false);
                second.setValueUnitText(unitLabel, false);

                title3 = R.string.Min;
                third.setTitleText(title3, false);
                third.setValueTextAnimated(thirdValue, false);
                third.setValueUnitText(unitLabel, false);
                break;
            case GROUND_CONTACT_TIME:
                first.setVisibility(View.VISIBLE);
                second.setVisibility(View.VISIBLE);
                third.setVisibility(View.VISIBLE);
                fourth.setVisibility(View.GONE);
                fifth.setVisibility(View.GONE);
                double avgTime = summaryData.getValue(CruxDataType.MA_GCT_MS, CruxAvgType.AVG, 0.0);
                double maxTime = summaryData.getValue(CruxDataType.MA_GCT_MS, CruxAvgType.MAX, 0.0);
                double minTime = summaryData.getValue(CruxDataType.MA_GCT_MS, CruxAvgType.MIN, 0.0);

                // The unit text comes from getUnitsString while the values are formatted with an
                // explicit unit id, so the two are chosen separately and must be kept in step by
                // hand.
                unitLabel = formatter.getUnitsString(CruxDataType.MA_GCT_MS, false);
                // 42 is a CruxUnits id
                firstValue = formatter.formatValue(CruxDataType.MA_GCT_MS, avgTime, 42, "[v]");
                secondValue = formatter.formatValue(CruxDataType.MA_GCT_MS, maxTime, 42, "[v]");
                thirdValue = formatter.formatValue(CruxDataType.MA_GCT_MS, minTime, 42, "[v]");

                first.setTitleText(R.string.history_lap_average, false);
                first.setValueTextAnimated(firstValue, false);
                first.setValueUnitText(unitLabel, false);

                second.setTitleText(R.string.history_lap_max, false);
                second.setValueTextAnimated(secondValue, false);
                second.setValueUnitText(unitLabel, false);

                third.setTitleText(R.string.Min, false);
                third.setValueTextAnimated(thirdValue, false);
                third.setValueUnitText(unitLabel, false);
                break;
            case RUNNING_SMOOTHNESS:
                first.setVisibility(View.VISIBLE);
                second.setVisibility(View.VISIBLE);
                third.setVisibility(View.VISIBLE);
                fourth.setVisibility(View.GONE);
                fifth.setVisibility(View.GONE);
                double avgSmoothness = summaryData.getValue(CruxDataType.MA_SMOOTHNESS, CruxAvgType.AVG, 0.0);
                double maxSmoothness = summaryData.getValue(CruxDataType.MA_SMOOTHNESS, CruxAvgType.MAX, 0.0);
                double minSmoothness = summaryData.getValue(CruxDataType.MA_SMOOTHNESS, CruxAvgType.MIN, 0.0);

                unitLabel = formatter.getUnitsString(CruxDataType.MA_SMOOTHNESS, false);
                firstValue = formatter.formatValueWithUnitsString(CruxDataType.MA_SMOOTHNESS, avgSmoothness, "[v]");
                secondValue = formatter.formatValueWithUnitsString(CruxDataType.MA_SMOOTHNESS, maxSmoothness, "[v]");
                thirdValue = formatter.formatValueWithUnitsString(CruxDataType.MA_SMOOTHNESS, minSmoothness, "[v]");

                first.setTitleText(R.string.history_lap_average, false);
                first.setValueTextAnimated(firstValue, false);
                first.setValueUnitText(unitLabel, false);

                second.setTitleText(R.string.history_lap_max, false);
                second.setValueTextAnimated(secondValue, false);
                second.setValueUnitText(unitLabel, false);

                third.setTitleText(R.string.Min, false);
                third.setValueTextAnimated(thirdValue, false);
                third.setValueUnitText(unitLabel, false);
                break;
            case HEMOGLOBIN_SATURATED_PERCENT:
                first.setVisibility(View.VISIBLE);
                second.setVisibility(View.VISIBLE);
                third.setVisibility(View.VISIBLE);
                fourth.setVisibility(View.GONE);
                fifth.setVisibility(View.GONE);
                double avgSmo2 = summaryData.getValue(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.AVG, 0.0);
                double maxSmo2 = summaryData.getValue(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MAX, 0.0);
                double minSmo2 = summaryData.getValue(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MIN, 0.0);

                unitLabel = formatter.getUnitsString(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, false);
                firstValue = formatter.formatValueWithUnitsString(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, avgSmo2, "[v]");
                secondValue = formatter.formatValueWithUnitsString(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, maxSmo2, "[v]");
                thirdValue = formatter.formatValueWithUnitsString(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, minSmo2, "[v]");

                title1 = R.string.history_lap_average;

                first.setTitleText(title1, false);
                first.setValueTextAnimated(firstValue, false);
                first.setValueUnitText(unitLabel, false);

                title2 = R.string.history_lap_max;
                second.setTitleText(title2, false);
                second.setValueTextAnimated(secondValue, false);
                second.setValueUnitText(unitLabel, false);

                title3 = R.string.Min;
                third.setTitleText(title3, false);
                third.setValueTextAnimated(thirdValue, false);
                third.setValueUnitText(unitLabel, false);
                break;
            case POWER_CURVE:
                first.setVisibility(View.GONE);
                second.setVisibility(View.GONE);
                third.setVisibility(View.GONE);
                fourth.setVisibility(View.GONE);
                fifth.setVisibility(View.GONE);
                // The power curve shows no summary lines; only unitLabel is set, for the tooltip.
                unitLabel = ctx.getString(R.string.watts);
                break;
            case POWER:
                first.setVisibility(View.VISIBLE);
                second.setVisibility(View.VISIBLE);
                third.setVisibility(View.GONE);
                fourth.setVisibility(View.GONE);
                fifth.setVisibility(View.GONE);
                // Average power comes from WORK_BIKE averaged over time and the maximum from
                // POWER_BIKE, both formatted as POWER_BIKE.
                double avgPower = summaryData.getValue(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME, 0.0);
                double maxPower = summaryData.getValue(CruxDataType.POWER_BIKE, CruxAvgType.MAX, 0.0);
                secondValue = formatter.formatValueWithUnitsString(CruxDataType.POWER_BIKE, avgPower, "[v]");
                thirdValue = formatter.formatValueWithUnitsString(CruxDataType.POWER_BIKE, maxPower, "[v]");

                unitLabel = ctx.getString(R.string.watts);
                title1 = R.string.history_lap_average;
                first.setTitleText(title1, false);
                first.setValueTextAnimated(secondValue, false);
                first.setValueUnitText(unitLabel, false);

                title2 = R.string.history_lap_max;
                second.setTitleText(title2, false);
                second.setValueTextAnimated(thirdValue, false);
                second.setValueUnitText(unitLabel, false);

                // Each optional metric counts as present when its LAST value is non-null; presence
                // decides both which balance lines appear and which tabs are created.
                boolean hasLeftRightBalance = summaryData.getValue(CruxDataType.POWER_BIKE_LR_BALANCE, CruxAvgType.LAST) != null;
                boolean hasPedalSmoothness = summaryData.getValue(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_LEFT, CruxAvgType.LAST) != null;
                boolean hasTorqueEffectiveness = summaryData.getValue(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, CruxAvgType.LAST) != null;

                // Present balance lines fill the third, fourth and fifth slots in the order
                // balance, smoothness, torque, without gaps: with only smoothness and torque
                // present, smoothness goes to the third line and torque to the fourth, and unused
                // slots stay GONE.
                if (hasLeftRightBalance) {
                    populateBalanceLine(third, ChartMetric.POWER_BIKE_LR_BALANCE, summaryData, formatter);
                }

                if (hasPedalSmoothness) {
                    if (hasLeftRightBalance) {
                        populateBalanceLine(fourth, ChartMetric.PEDAL_SMOOTHNESS, summaryData, formatter);
                    } else {
                        populateBalanceLine(third, ChartMetric.PEDAL_SMOOTHNESS, summaryData, formatter);
                    }
                }

                if (hasTorqueEffectiveness) {
                    if (hasLeftRightBalance && hasPedalSmoothness) {
                        populateBalanceLine(fifth, ChartMetric.TORQUE_EFFECTIVENESS, summaryData, formatter);
                    } else if (hasLeftRightBalance || hasPedalSmoothness) {
                        populateBalanceLine(fourth, ChartMetric.TORQUE_EFFECTIVENESS, summaryData, formatter);
                    } else {
                        populateBalanceLine(third, ChartMetric.TORQUE_EFFECTIVENESS, summaryData, formatter);
                    }
                }

                // Without a tab layout the function ends after the summary lines and no tab can
                // switch the plotted series.
                if (tabLayout == null) {
                    Log2.error(TAG, "populateSummaryData no Tab layout");
                    return;
                }

                tabLayout.setVisibility(View.VISIBLE);
                // Tabs and their listener are created only when the layout has no tabs, so
                // rebinding the same view adds no duplicates. The power tab is selected before the
                // listener is attached, so that first selection does not call updateGraphForTab.
                if (tabLayout.getTabCount() == 0) {
                    TabLayout.Tab powerTab = tabLayout.newTab()
                            .setText(ctx.getString(R.string.power));
                    tabLayout.addTab(powerTab, true);
                    if (hasLeftRightBalance) {
                        TabLayout.Tab lrBalanceTab = tabLayout.newTab()
                                .setText(ctx.getString(R.string.bdefn_name_pwr_lr_balance));
                        tabLayout.addTab(lrBalanceTab, false);
                    }
                    if (hasPedalSmoothness) {
                        TabLayout.Tab pedalSmoothness = tabLayout.newTab()
                                .setText(ctx.getString(R.string.bdefn_name_pwr_smoothness));
                        tabLayout.addTab(pedalSmoothness, false);
                    }
                    if (hasTorqueEffectiveness) {
                        TabLayout.Tab torqueEffectiveness = tabLayout.newTab()
                                .setText(ctx.getString(R.string.bdefn_name_torque_effectiveness));
                        tabLayout.addTab(torqueEffectiveness, false);
                    }
                    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            if (tab.getText() == null) {
                                Log2.error(TAG, "populateSummaryData onTabSelected no name");
                                return;
                            }

                            // Tabs are matched by comparing their text with the same localized
                            // strings they were created from. The power tab sets the watts label;
                            // the other three set percent before the graph is rebuilt.
                            if (tab.getText().toString().equals(ctx.getString(R.string.power))) {
                                unitLabel = ctx.getString(R.string.watts);
                                updateGraphForTab(ChartMetric.POWER);
                            } else if (tab.getText().toString().equals(ctx.getString(R.string.bdefn_name_pwr_lr_balance))) {
                                unitLabel = ctx.getString(R.string.percent);
                                updateGraphForTab(ChartMetric.POWER_BIKE_LR_BALANCE);
                            } else if (tab.getText().toString().equals(ctx.getString(R.string.bdefn_name_torque_effectiveness))) {
                                unitLabel = ctx.getString(R.string.percent);
                                updateGraphForTab(ChartMetric.TORQUE_EFFECTIVENESS);
                            } else if (tab.getText().toString().equals(ctx.getString(R.string.bdefn_name_pwr_smoothness))) {
                                unitLabel = ctx.getString(R.string.percent);
                                updateGraphForTab(ChartMetric.PEDAL_SMOOTHNESS);
                            }
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {
                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {
                        }
                    });

                }
                break;
        }
    }

    /**
     * Builds one circle color per non-null reported level and gives the list to the data set.
     * Levels 0 to 7 pick from the eight-color palette by index; 0xFF and any other value outside
     * that range are transparent; null levels are skipped, so the list can be shorter than the
     * input.
     */
    private void setLevGraphColors(@NonNull Context ctx,
                                   @Nullable com.github.mikephil.charting.data.LineDataSet lineDataSet,
                                   @NonNull List<Integer> travelAssistLevelsReported) {
        if (lineDataSet == null) {
            Log2.error(TAG, "setLevTravelAssistLevelGraphColors lineDataSet is null");
            return;
        }
        final List<Integer> travelAssistLevelColorList = new ArrayList<Integer>() {
            {
                add(androidx.core.content.ContextCompat.getColor(ctx, R.color.grey_4));
                add(androidx.core.content.ContextCompat.getColor(ctx, R.color.darker_blue));
                add(androidx.core.content.ContextCompat.getColor(ctx, R.color.wahoo_blue));
                add(androidx.core.content.ContextCompat.getColor(ctx, R.color.zone_green));
                add(androidx.core.content.ContextCompat.getColor(ctx, R.color.zone_yellow));
                add(androidx.core.content.ContextCompat.getColor(ctx, R.color.zone_orange));
                add(androidx.core.content.ContextCompat.getColor(ctx, R.color.zone_red));
                add(androidx.core.content.ContextCompat.getColor(ctx, R.color.zone_pink));
            }
        };
        List<Integer> colorList = new SafeList<>();
        int colorIndex;
        int numTravelAssistLevelColors = travelAssistLevelColorList.size();
        for (int i = 0; i < travelAssistLevelsReported.size(); i++) {
            Integer travelAssistLevel = travelAssistLevelsReported.get(i);
            if(travelAssistLevel == null) {
                continue;
            }
            if (travelAssistLevel == 0xFF) {
                colorIndex = Color.TRANSPARENT;
            } else if (travelAssistLevel >= 0 && travelAssistLevel < numTravelAssistLevelColors) {
                colorIndex = travelAssistLevelColorList.get(travelAssistLevel);
            } else {
                colorIndex = Color.TRANSPARENT;
            }
            colorList.add(colorIndex);
        }

        lineDataSet.setCircleColors(colorList);
    }

    /**
     * Makes the line visible and fills it with one averaged power metric. For torque effectiveness
     * and pedal smoothness, left and right averages that are both non-zero show as left / right
     * with the combined title; otherwise only the left value shows with the left title. LR balance
     * shows its single average. Any other metric reports an assertion and leaves the line visible
     * but unfilled.
     */
    private void
    populateBalanceLine(@NonNull UIItemSimpleLine2 lineToPopulate,
                        @NonNull ChartMetric balanceMetric,
                        @NonNull StdPeriod summaryData,
                        @NonNull StdFormatter.UnitFormatter formatter) {
        String firstValue, secondValue;
        lineToPopulate.setVisibility(View.VISIBLE);
        if (balanceMetric == ChartMetric.TORQUE_EFFECTIVENESS) {
            double torEffLeft = summaryData.getValue(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, CruxAvgType.AVG, 0.0);
            double torEffRight = summaryData.getValue(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT, CruxAvgType.AVG, 0.0);
            if (torEffLeft != 0.0 && torEffRight != 0.0) {
                firstValue = formatter.formatValueWithUnitsString(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, torEffLeft, "[v]");
                secondValue = formatter.formatValueWithUnitsString(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT, torEffRight, "[v]");
                lineToPopulate.setTitleText(R.string.workout_detail_average_left_right_torque_effectiveness, false);
                lineToPopulate.setValueTextAnimated(firstValue + " / " + secondValue, false);
                lineToPopulate.setValueUnitText(R.string.percent, false);
            } else {
                firstValue = formatter.formatValueWithUnitsString(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, torEffLeft, "[v]");
                lineToPopulate.setTitleText(R.string.workout_detail_average_left_torque_effectiveness, false);
                lineToPopulate.setValueTextAnimated(firstValue, false);
                lineToPopulate.setValueUnitText(R.string.percent, false);
            }
        } else if (balanceMetric == ChartMetric.PEDAL_SMOOTHNESS) {
            double pedalSmoothLeft = summaryData.getValue(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_LEFT, CruxAvgType.AVG, 0.0);
            double pedalSmoothRight = summaryData.getValue(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT, CruxAvgType.AVG, 0.0);
            if (pedalSmoothLeft != 0.0 && pedalSmoothRight != 0.0) {
                firstValue = formatter.formatValueWithUnitsString(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_LEFT, pedalSmoothLeft, "[v]");
                secondValue = formatter.formatValueWithUnitsString(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT, pedalSmoothRight, "[v]");
                lineToPopulate.setTitleText(R.string.workout_detail_average_left_right_pedal_smoothness, false);
                lineToPopulate.setValueTextAnimated(firstValue + " / " + secondValue, false);
                lineToPopulate.setValueUnitText(R.string.percent, false);
            } else {
                firstValue = formatter.formatValueWithUnitsString(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_LEFT, pedalSmoothLeft, "[v]");
                lineToPopulate.setTitleText(R.string.workout_detail_average_left_pedal_smoothness, false);
                lineToPopulate.setValueTextAnimated(firstValue, false);
                lineToPopulate.setValueUnitText(R.string.percent, false);
            }
        } else if (balanceMetric == ChartMetric.POWER_BIKE_LR_BALANCE) {
            double leftPower = summaryData.getValue(CruxDataType.POWER_BIKE_LR_BALANCE, CruxAvgType.AVG, 0.0);
            firstValue = formatter.formatValueWithUnitsString(CruxDataType.POWER_BIKE_LR_BALANCE, leftPower, "[v]");
            lineToPopulate.setTitleText(R.string.bdefn_pwr_lrbal_avg, false);
            lineToPopulate.setValueTextAnimated(firstValue, false);
            lineToPopulate.setValueUnitText(R.string.percent, false);
        } else {
            Log2.reportAssertion(balanceMetric);
        }
    }

    /**
     * Rebuilds the chart data for the selected power tab and re-applies the highlight. POWER,
     * PEDAL_SMOOTHNESS and POWER_BIKE_LR_BALANCE build their own data; any other metric builds
     * TORQUE_EFFECTIVENESS.
     */
    private void updateGraphForTab(@NonNull ChartMetric updatedMetric) {
        if (lineChart == null) {
            Log2.error(TAG, "updateGraphForTab mLineChart null");
            return;
        }
        WorkoutDetailsLineGraph summaryData = getGraphData();
        if (summaryData == null) {
            Log2.error(TAG, "updateGraphForTab graphData null");
            return;
        }
        com.github.mikephil.charting.data.ChartData updatedLineData;
        if (updatedMetric == ChartMetric.POWER) {
            updatedLineData = summaryData.buildLineData(ChartMetric.POWER);
        } else if (updatedMetric == ChartMetric.PEDAL_SMOOTHNESS) {
            updatedLineData = summaryData.buildLineData(ChartMetric.PEDAL_SMOOTHNESS);
        } else if (updatedMetric == ChartMetric.POWER_BIKE_LR_BALANCE) {
            updatedLineData = summaryData.buildLineData(ChartMetric.POWER_BIKE_LR_BALANCE);
        } else {
            updatedLineData = summaryData.buildLineData(ChartMetric.TORQUE_EFFECTIVENESS);
        }
        // A getEntryCount() of 0 or less keeps the data already shown.
        if (updatedLineData.getEntryCount() <= 0) {
            Log2.error(TAG, "updateGraphForTab lineData returned empty");
            return;
        }
        // From here the chart counts as ready. The left axis minimum is fixed at 0 for every tab
        // and the x labels are hidden.
        graphReady = true;
        lineChart.getAxisLeft().setAxisMinimum(0);
        com.github.mikephil.charting.components.YAxis rightLabelYAxis = lineChart.getAxisRight();
        com.github.mikephil.charting.interfaces.datasets.ILineDataSet powerData = (com.github.mikephil.charting.interfaces.datasets.ILineDataSet) updatedLineData.getDataSetByIndex(0);
        if (powerData != null) {
            float maxPower = powerData.getYMax();
            rightLabelYAxis.setAxisMaximum(maxPower * 1.5f);
        }
        rightLabelYAxis.setEnabled(false);
        rightLabelYAxis.setDrawTopYLabelEntry(false);
        lineChart.getXAxis().setDrawLabels(false);
        // The fallback highlight reads getXMax() from the data still on the chart, before setData
        // replaces it.
        if (highlightX == null && lineChart.getData() != null) {
            highlightX = ((com.github.mikephil.charting.data.LineData) lineChart.getData()).getXMax() / 2;
        }
        lineChart.setData(updatedLineData);
        // The POWER graph has isPowerCurve false, so this passes true and the update is not
        // filtered out.
        onPeriodicUpdate(highlightX, !isPowerCurve);
        lineChart.invalidate();
    }

    /**
     * Binds the card to a view: finds child views, fills the summary, sets title and icon, then
     * either shows the loading view, hides the chart, swaps data on an already configured chart,
     * or configures the chart from scratch. Passing isRefresh true forces the full setup even on a
     * ready chart.
     */
    @Override
    public void bindView(@NonNull final View heading, boolean isRefresh) {
        final Context ctx = getContext();
        if (ctx == null) {
            Log2.error(TAG, "populateView no context");
            return;
        }
        headerIcon = heading.findViewById(R.id.wd_lg_title);
        tabLayout = heading.findViewById(R.id.wd_lg_tab_tablayout);
        tooltip = heading.findViewById(R.id.wd_lg_tooltip);
        final View chartContainer = heading.findViewById(R.id.wd_lg_chart_container);
        lineChart = heading.findViewById(R.id.wd_lg_chart);
        final View loadingLayout = heading.findViewById(R.id.wd_lg_loading);
        HistoryCardType type = getType();
        // populateSummaryData must run before the title is chosen because it sets sportType, which
        // the pace title and the icon depend on.
        populateSummaryData(heading, graphType);

        int title = type.getTitleRes();
        if (type == HistoryCardType.LINE_GRAPH_SPEED) {
            // these workout types show the speed graph as a pace graph
            if (sportType == 25
                    || sportType == 26
                    || sportType == 63
                    || CruxWorkoutType.isRun(sportType)) {
                title = R.string.history_card_title_pace_graph;
            }
        }

        headerIcon.setTitleText(title, false);
        headerIcon.setIconResource(type.getIconRes(CruxWorkoutType.isRun(sportType)));

        WorkoutDetailsLineGraph graphData = getGraphData();
        // Without graph data only the loading view is shown and the chart is left untouched; a
        // later bind with data hides the loading view again.
        if (graphData == null) {
            loadingLayout.setVisibility(View.VISIBLE);
            Log2.info(TAG, "populateView no graph data yet");
            return;
        }

        loadingLayout.setVisibility(View.GONE);

        final com.github.mikephil.charting.data.LineData lineData = graphData.buildLineData(graphType);
        // A getDataSetCount() of 0 or less hides the whole chart container. A later bind with points
        // makes the container visible again.
        if (lineData.getDataSetCount() <= 0) {
            Log2.info(TAG, "populateView no graph points, hide graph");
            chartContainer.setVisibility(View.GONE);
            return;
        }
        chartContainer.setVisibility(View.VISIBLE);

        com.github.mikephil.charting.components.YAxis leftYAxis;
        com.github.mikephil.charting.data.LineDataSet levDataSet;

        // A ready chart on a non-refresh bind keeps its axes, renderers, formatters and listeners
        // and only takes the new data and highlight.
        if (graphReady && !isRefresh) {
            lineChart.setData(lineData);
            if (highlightX == null && lineChart.getData() != null) {
                highlightX = ((com.github.mikephil.charting.data.LineData) lineChart.getData()).getXMax() / 2;
            }
            onPeriodicUpdate(highlightX, !isPowerCurve);
            lineChart.invalidate();
            return;
        }
        graphReady = true;

        int bgcolor = androidx.core.content.ContextCompat.getColor(ctx, R.color.std_background);
        int fgcolor = androidx.core.content.ContextCompat.getColor(ctx, R.color.std_foreground);
        int axisColor = Color.LTGRAY;
        int axisLabelSize = 12;

        // Chart look: no pinch or double-tap zoom, no description, borders, grid background or
        // legend, minimal offsets, and gestures reported through chartGestureListener.
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setScaleYEnabled(true);
        lineChart.setDescription(null);
        lineChart.setDrawBorders(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setDrawingCacheBackgroundColor(bgcolor);
        lineChart.setNoDataText("");
        lineChart.setSoundEffectsEnabled(false);
        lineChart.setMinOffset(0f);
        lineChart.setExtraTopOffset(5);
        lineChart.setExtraRightOffset(10);
        lineChart.setOnChartGestureListener(chartGestureListener);
        lineChart.getLegend().setEnabled(false);

        leftYAxis = lineChart.getAxisLeft();
        // The left axis is hidden for GEAR, whose tooltip shows a gear label instead of a number.
        leftYAxis.setEnabled(graphType != ChartMetric.GEAR);
        leftYAxis.setDrawGridLines(true);
        leftYAxis.setGridColor(axisColor);
        leftYAxis.setDrawAxisLine(false);
        leftYAxis.setDrawLabels(true);
        leftYAxis.setDrawZeroLine(true);
        leftYAxis.setTextColor(fgcolor);
        leftYAxis.setPosition(com.github.mikephil.charting.components.YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftYAxis.setLabelCount(4);
        leftYAxis.setTextSize(axisLabelSize);
        leftYAxis.setValueFormatter(new SummaryAxisFormatter());
        float leftMin = 0f;
        com.github.mikephil.charting.data.LineDataSet set1 = (com.github.mikephil.charting.data.LineDataSet) lineData.getDataSetByIndex(0);

        com.github.mikephil.charting.components.YAxis rightLabelYAxis = lineChart.getAxisRight();
        if (set1 != null) {
            // Sets the right axis max to 1.5 times set 0's getYMax(): 400 gives 600. updateGraphForTab
            // repeats this for the new data.
            float maxPower = set1.getYMax();
            rightLabelYAxis.setAxisMaximum(maxPower * 1.5f);
        }
        rightLabelYAxis.setEnabled(false);
        rightLabelYAxis.setDrawTopYLabelEntry(false);

        com.github.mikephil.charting.components.XAxis bottomXAxis = lineChart.getXAxis();
        bottomXAxis.setEnabled(false);
        switch (graphType) {
            case CLIMBING:
                // Climbing starts the left axis at the position returned by set 0's fill
                // formatter, so the axis minimum matches the fill baseline; without a fill
                // formatter it stays 0.
                if (set1 != null && set1.getFillFormatter() != null) {
                    leftMin = set1.getFillFormatter().getFillLinePosition(set1, lineChart);
                }
                break;
            case POWER_CURVE:
                lineChart.setExtraBottomOffset(10);
                lineChart.setExtraRightOffset(5);
                // Pads the y range by 10 below lineData.getYMin() and above getYMax(), keeping the lower bound
                // at or above 0. getYMin() of 150 and getYMax() of 900 give 140 and 910.
                leftMin = Math.max(lineData.getYMin() - 10, 0);
                leftYAxis.setAxisMaximum(lineData.getYMax() + 10);
                // The power curve enables the bottom axis with dashed grid lines and small labels
                // at the bottom, formatted by PowerCurveFormatter.
                bottomXAxis.setEnabled(true);
                bottomXAxis.setDrawAxisLine(false);
                bottomXAxis.setDrawGridLines(true);
                bottomXAxis.setDrawLabels(true);
                bottomXAxis.enableGridDashedLine(10, 10, 0);
                bottomXAxis.setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
                bottomXAxis.setTextSize(8);
                // Uses the same getEntryCount()-2 clamp as extractEntryValues, so the label count matches the
                // number of values the custom renderer draws.
                int valueCount = lineData.getEntryCount()-2;
                if (valueCount < 0) {
                    valueCount = 0;
                }
                bottomXAxis.setLabelCount(valueCount, true);
                bottomXAxis.setValueFormatter(new PowerCurveFormatter());
                com.github.mikephil.charting.utils.ViewPortHandler xAxisViewPortHandler = lineChart.getViewPortHandler();
                float[] values = extractEntryValues(lineData);
                // The custom renderer is installed only when there is at least one value and a
                // viewport handler; otherwise the default renderer draws the forced label count.
                if (values.length > 0 && xAxisViewPortHandler != null) {
                    lineChart.setXAxisRenderer(new XAxisLabelRenderer(xAxisViewPortHandler, bottomXAxis, lineChart.getTransformer(
                            com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT), values));
                }
                break;
            case LEV_TRAVEL_ASSIST_LEVEL:
                // Travel assist levels live in data set 1; set 0 is left as built. A missing set
                // or level list skips the rest of this case, but the chart still receives its data
                // below.
                levDataSet = (com.github.mikephil.charting.data.LineDataSet) lineData.getDataSetByIndex(1);
                if (levDataSet == null) {
                    Log2.error(TAG, "populateView levDataSet is null");
                    break;
                }
                List<Integer> travelAssistLevels = graphData.getDistinctTravelAssistLevels();
                if (travelAssistLevels == null) {
                    Log2.error(TAG, "populateView levTravelAssistLevelsReported is null");
                    break;
                }
                List<String> travelAssistLevelLabels = LevLabels.getTravelAssistLabels(ctx, travelAssistLevels,
                        graphData.getUnitMode(), graphData.getPrecision());
                // Remapping runs before setData below, so the entries already sit on the rows 0 to
                // n-1 that LevelAxisFormatter indexes.
                remapLevelIndices(levDataSet, travelAssistLevels);
                int labelCount = travelAssistLevels.size();
                // With n distinct levels the axis spans 0 to n-1 with exactly n forced labels, one
                // per row: 4 levels give a maximum of 3. One or zero levels give a maximum of 1.
                leftYAxis.setAxisMaximum(labelCount > 1 ? labelCount -1 : 1);
                leftYAxis.setLabelCount(labelCount, true);
                leftYAxis.setTextSize(12);
                leftYAxis.setGridColor(axisColor);
                leftYAxis.setMinWidth(65);
                leftYAxis.setDrawAxisLine(false);
                leftYAxis.setValueFormatter(new LevelAxisFormatter(travelAssistLevelLabels));

                lineChart.getAxisRight().setGridColor(axisColor);
                lineChart.getAxisRight().setDrawAxisLine(true);
                bottomXAxis.setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
                bottomXAxis.setDrawAxisLine(false);
                bottomXAxis.setDrawLabels(false);
                bottomXAxis.setDrawGridLines(false);
                lineChart.setExtraTopOffset(20f);
                lineChart.setExtraBottomOffset(10f);
                com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler = lineChart.getViewPortHandler();
                if (viewPortHandler != null) {
                    lineChart.setRendererLeftYAxis(new LeftAxisRenderer(viewPortHandler, leftYAxis, lineChart.getTransformer(
                            com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT)));
                }
                // Colors are built from getTravelAssistLevels(), not from the distinct list used
                // for labels and remapping.
                setLevGraphColors(ctx, levDataSet, graphData.getTravelAssistLevels());
                break;
        }
        // Runs after the switch for every metric, so it replaces any minimum set inside the
        // switch. Only CLIMBING and POWER_CURVE change leftMin from 0.
        leftYAxis.setAxisMinimum(leftMin);

        // The value listener, marker and data are set after the axes are configured, and the
        // highlight is applied only after setData so that it can find entries.
        lineChart.setOnChartValueSelectedListener(valueSelectedListener);
        lineChart.setMarker(new TriangleMarker(ctx));
        lineChart.setData(lineData);

        // The default highlight is half of the data's getXMax(). It is set only when no position is
        // stored yet, so a position passed to the constructor or kept from earlier wins.
        if (highlightX == null && lineChart.getData() != null) {
            highlightX = ((com.github.mikephil.charting.data.LineData) lineChart.getData()).getXMax() / 2;
        }
        onPeriodicUpdate(highlightX, !isPowerCurve);
        lineChart.invalidate();
    }


    /**
     * True only for POWER_CURVE graphs. It turns chart taps into local tooltip updates and makes
     * onPeriodicUpdate ignore calls flagged fromSummaryPage.
     */
    private boolean isPowerCurve = false;

    /**
     * On a tapped value, the power curve moves its own tooltip to the entry's x; other graphs hand
     * the x to the host's setZoom. A missing entry, chart or tooltip is only logged.
     */
    @NonNull
    private final com.github.mikephil.charting.listener.OnChartValueSelectedListener valueSelectedListener = new com.github.mikephil.charting.listener.OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e,
                      com.github.mikephil.charting.highlight.Highlight h) {
            if (e == null) {
                Log2.error(TAG, "onValueSelected no entry");
                return;
            }
            if (lineChart == null) {
                Log2.error(TAG, "onValueSelected no chart");
                return;
            }
            if (tooltip == null) {
                Log2.error(TAG, "onValueSelected no tooltip");
                return;
            }
            if (isPowerCurve) {
                WorkoutDetailsCardLineGraph.this.onPeriodicUpdate(e.getX(), false);
            } else {
                getHost().setZoom(e.getX());
            }
        }

        @Override
        public void onNothingSelected() {
        }
    };


    /**
     * Moves the highlight to localLocation and fills the tooltip with position text, summaryLabel,
     * the formatted value and unitLabel. For the power curve, calls with fromSummaryPage true are
     * ignored, so only its own taps and binds, which pass false, move it.
     */
    @Override
    public void onPeriodicUpdate(@Nullable Float localLocation, boolean fromSummaryPage) {
        if (isPowerCurve && fromSummaryPage) {
            Log2.info(TAG, "setTooltip external call only local");
            return;
        }
        // The position is stored before the chart checks, so a call made before the view is bound
        // still sets the highlight the bind will use.
        highlightX = localLocation;
        if (lineChart == null) {
            Log2.error(TAG, "setTooltip no linechart");
            return;
        }
        if (tooltip == null) {
            Log2.error(TAG, "setTooltip no tooltip");
            return;
        }

        // null clears the chart highlight and hides the tooltip.
        if (localLocation == null) {
            lineChart.highlightValues(null);
            tooltip.setVisibility(View.GONE);
            return;
        }
        tooltip.setVisibility(View.VISIBLE);

        String time = "";

        com.github.mikephil.charting.data.ChartData data = lineChart.getLineData();
        if (data == null || data.getDataSetCount() == 0) {
            Log2.error(TAG, "setTooltip no line data");
            return;
        }
        // The highlight targets the last data set at that x with -1 as the stack index, so for
        // multi-set data such as the travel assist graph the tooltip reads the last set.
        com.github.mikephil.charting.highlight.Highlight dataValue = new com.github.mikephil.charting.highlight.Highlight(localLocation, data.getDataSetCount()-1, -1);

        lineChart.highlightValue(dataValue);
        com.github.mikephil.charting.highlight.Highlight[] highlightValue = lineChart.getHighlighted();

        // If the chart keeps no highlight, the tooltip stays visible with its previous values.
        if (highlightValue == null) {
            Log2.error(TAG, "setTooltip highlight value null");
            return;
        }
        com.github.mikephil.charting.data.LineData nLineData = (com.github.mikephil.charting.data.LineData) lineChart.getData();
        Entry entry = nLineData.getEntryForHighlight(highlightValue[0]);

        if (entry == null) {
            Log2.error(TAG, "setTooltip entry is null");
            return;
        }

        // Rounds to one decimal and drops a zero fraction: 12.34 shows 12.3, while 12.96 rounds to
        // 13.0 and shows 13.
        float entryValue = Math.round(entry.getY()*10f)/10f;
        boolean isInt = entryValue%1 == 0 ? true : false;
        String displayValue = isInt ? String.valueOf((int) entryValue) : String.valueOf(entryValue);

        StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(sportType);
        WorkoutDetailsLineGraph summaryData = getGraphData();
        if (summaryData != null) {
            // The power curve turns entry x into a duration and blanks summaryLabel for later
            // calls too; sports 25, 26, 1 and 63 read a duration at the location; others read a
            // distance, and only there do GEAR and LEV graphs replace the value with their own
            // label.
            if (graphType == ChartMetric.POWER_CURVE) {
                time = formatDuration((float) Math.pow(10, entry.getX()));
                summaryLabel = "";
            } else if (sportType == 25 ||
                    sportType == 26 ||
                    sportType == 1 ||
                    sportType == 63) {

                // The float location is truncated to an int index, so 12.8 reads index 12.
                float duration = summaryData.getDurationValue((int)localLocation.floatValue());
                time = formatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, duration, "[v]");
            } else {
                float distance = summaryData.getDistance((int)localLocation.floatValue());
                time = formatter.formatValueWithUnitsString(CruxDataType.DISTANCE, distance, "[v]");
                if (graphType == ChartMetric.GEAR) {
                    displayValue = summaryData.getGearLabel((int)localLocation.floatValue());
                }
                if (graphType == ChartMetric.LEV_TRAVEL_ASSIST_LEVEL) {
                    displayValue = summaryData.getTravelAssistLevelMode(getContext(),
                            (int)localLocation.floatValue(), summaryData.getPrecision());
                }

            }
        }

        switch (graphType) {
            case SPEED:
                // Speed first formats with the sport's formatter; sports 26, 1 and 63 then
                // reformat with the named formatter, and sport 25 reformats with the unit from the
                // workout summary when one exists.
                displayValue = formatter.formatValueWithUnitsString(CruxDataType.SPEED, entryValue, "[v]");
                if (sportType == 26) {
                    formatter = StdFormatter.getFormatterFor(26);
                    displayValue = formatter.formatValueWithUnitsString(CruxDataType.SPEED, entryValue, "[v]");
                } else if (sportType == 1 || sportType == 63) {
                    formatter = StdFormatter.getFormatterFor(1);
                    displayValue = formatter.formatValueWithUnitsString(CruxDataType.SPEED, entryValue, "[v]");
                } else if (sportType == 25) {
                    StdWorkoutDetailsResult lineGraphData = getDataSource();
                    if (lineGraphData != null) {
                        DistanceUnit summaryUnits = lineGraphData.getWorkoutSummary();
                        if (summaryUnits != null) {
                            // 45 and 44 are CruxUnits ids
                            int unit = summaryUnits == DistanceUnit.STATUTE ? 45 : 44;
                            displayValue = formatter.formatValue(CruxDataType.SPEED, entryValue, unit, "[v]");
                        }
                    }
                }
                break;
            case CLIMBING:
                displayValue = formatter.formatValueWithUnitsString(CruxDataType.ELEVATION, entryValue, "[v]");
                break;
            case TEMPERATURE:
                displayValue = formatter.formatValueWithUnitsString(CruxDataType.TEMPERATURE, entryValue, "[v]");
                break;
            case POWER_BIKE_LR_BALANCE:
                // LR balance shows the value and its complement to 100: 48.5 gives 48.5/51.5, 52
                // gives 52/48, and 0 gives 0/0.
                if (entryValue == 0) {
                    displayValue = "0/0";
                } else {
                    String firstHalf = isInt ? String.valueOf((int) entryValue) : String.valueOf(entryValue);
                    String otherHalf = isInt ? String.valueOf(100 - (int) entryValue) : String.valueOf(100 - entryValue);
                    displayValue = firstHalf + "/" + otherHalf;
                }
                break;
        }

        // Metrics without a case keep the rounded value, or the gear or level label chosen above.
        tooltip.setValues(time, summaryLabel, displayValue, unitLabel);
    }
}
