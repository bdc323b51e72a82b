/*
 * Shows a workout's graph with a two-thumb range bar, and reports the part of the workout to keep
 * while the thumbs move. The constructor only stores the listener, the graph data and the metric.
 * bindWorkout, called with the workout, draws the graph, sizes the bar to the workout's total
 * duration, starts the thumbs at both ends and wires the listener. Each thumb change updates the
 * range text and passes both thumb values on through onWorkoutTrimmed.
 */
package com.ralrevio.support.ui.workoutedit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.StdFormatter;
import app.fit.session.StdPeriodDao;
import app.metrics.ChartMetric;
import app.metrics.WorkoutDetailsLineGraph;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.crux.track.CruxDataType;

import com.github.mikephil.charting.charts.LineChart;
import com.innovattic.rangeseekbar.RangeSeekBar;

/**
 * Trim card of the workout edit screen: the workout's graph with a range bar below it. Moving the
 * ends of the range reports the part of the workout to keep, as offsets from its start.
 */
@SuppressLint("ViewConstructor")
public class UIItemEditWorkoutCardTrim extends EditWorkoutCard {

    @NonNull
    private final static String TAG = "UIItemEditWorkoutCardTrim";

    public interface ParentListener {
        /**
         * @param startMs start of the part to keep, from the workout start
         * @param endMs   end of the part to keep, from the workout start
         */
        void onWorkoutTrimmed(long startMs, long endMs);
    }

    @Nullable
    private final ParentListener parentListener;

    @Nullable
    private final WorkoutDetailsLineGraph graphData;

    @NonNull
    private final ChartMetric chartMetric;

    public UIItemEditWorkoutCardTrim(@NonNull Context context, @Nullable ParentListener parentListener,
                                     @Nullable WorkoutDetailsLineGraph graphData, @NonNull ChartMetric chartMetric) {
        super(context);
        this.parentListener = parentListener;
        this.graphData = graphData;
        this.chartMetric = chartMetric;
    }

    @Override
    @NonNull
    public String getTAG() {
        return TAG;
    }

    @Override
    @NonNull
    public WorkoutCardType getCardType() {
        return WorkoutCardType.TRIM;
    }

    @Override
    @LayoutRes
    protected int getLayoutId() {
        return R.layout.ui_edit_workout_card_trim;
    }

    @Override
    public void bindWorkout(@NonNull StdPeriodDao workout) {
        LineChart chart = findViewById(R.id.ew_tc_chart);
        // Without graph data the chart gets no data, but the range bar below it still works.
        if (graphData != null) {
            chart.setData(graphData.buildLineData(chartMetric));
        }

        final TextView rangeText = findViewById(R.id.ew_tc_range);
        final StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(workout.getCruxWorkoutType());
        // The range bar holds milliseconds, like the leg editor's.
        final int totalMs = (int) workout.getDurationTotalMs();

        RangeSeekBar seekBar = findViewById(R.id.ew_tc_seekbar);
        // A one-hour workout gives 3,600,000 as the bar's maximum.
        seekBar.setMax(totalMs);
        // Both thumbs start at the ends, so the text first shows the whole workout, from 0 to the
        // total.
        seekBar.setMinThumbValue(0);
        seekBar.setMaxThumbValue(totalMs);
        rangeText.setText(formatRange(formatter, 0, totalMs));
        seekBar.setSeekBarChangeListener(new RangeSeekBar.SeekBarChangeListener() {
            @Override
            public void onStartedSeeking() {
            }

            @Override
            public void onStoppedSeeking() {
            }

            @Override
            public void onValueChanged(int minThumbValue, int maxThumbValue) {
                // The start and stop callbacks do nothing, so the text and the listener follow
                // every value change rather than only the end of a drag.
                rangeText.setText(formatRange(formatter, minThumbValue, maxThumbValue));
                // With no listener, only the range text changes.
                if (parentListener != null) {
                    parentListener.onWorkoutTrimmed(minThumbValue, maxThumbValue);
                }
            }
        });
    }

    @NonNull
    private static String formatRange(@NonNull StdFormatter.UnitFormatter formatter, int startMs, int endMs) {
        // Both ends are formatted as durations with the value-only pattern and joined by a dash; 0
        // and 3,600,000 give two formatted times.
        return formatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, startMs, "[v]")
                + " - " + formatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, endMs, "[v]");
    }
}
