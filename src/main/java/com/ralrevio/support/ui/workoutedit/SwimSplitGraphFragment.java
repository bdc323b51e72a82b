/*
 * Shows a line graph of one swim lap's length data, with a seek bar that moves a marker and a
 * tooltip along it, and lets the user split the lap at the seek bar position. The host activity
 * supplies the laps, the workout editor and a reload hook through GraphHost. newInstance stores
 * the graph data, length number and lap index, and onCreate sets the title from the length number.
 * createViewHolder then finds the lap, sizes the seek bar and builds the chart. Seek bar changes
 * feed setTooltip, and the split menu action turns the same progress into whole seconds, edits the
 * FIT file asynchronously and then asks the host to reload.
 */
package com.ralrevio.support.ui.workoutedit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.log.Log2;
import app.metrics.StdWorkoutDetailsResult;
import app.metrics.WorkoutDetailsLineGraph;
import app.fit.session.StdFitWorkoutEditor;
import app.fit.session.StdFormatter;
import app.fit.session.StdPeriod;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import com.ralrevio.boltcompanion.R;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.ralrevio.crux.fit.CruxFitWorkoutImporterEditJobs;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.workout.CruxWorkoutPeriodEditor;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.ui.common.UILineGraphTooltip;
import com.ralrevio.support.view.StdRecyclerView;

import java.io.File;

/**
 * A one-item list fragment: the chart, seek bar and tooltip all belong to the single holder built
 * in createViewHolder, and the fields below keep references to those views between callbacks.
 */
public class SwimSplitGraphFragment extends StdListFragment {

    @NonNull
    private static final String TAG = "UIEditSwimSplitGraphFragment";

    /**
     * Compared with StdPeriod.getLapIndex of the host's active laps to pick the lap that is
     * graphed.
     */
    private int lapIndex;
    /**
     * Only used to format the app bar title in onCreate.
     */
    private int lengthNumber;

    @Nullable
    private UILineGraphTooltip tooltip;

    @Nullable
    private LineChart lineChart;

    @Nullable
    private WorkoutId workoutId;

    /**
     * The first active lap whose lap index equals lapIndex; its duration sets the seek bar range
     * and its start time anchors the split time.
     */
    @Nullable
    private StdPeriod selectedInterval;

    /**
     * Its progress counts milliseconds into the lap, because its maximum is set to the lap
     * duration in ms.
     */
    @Nullable
    private SeekBar seekBar;

    /**
     * Reset to false each time createViewHolder runs and set to true at the start of setupChart.
     */
    private boolean chartInitialized = false;

    /**
     * Largest x value of the chart data, so that full seek bar progress lands on the right end of
     * the graph.
     */
    private float dataMax; // max value for SeekBar mapping

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // APP FLOW
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public interface GraphHost {
        /**
         * May return null; the fallback host in getEditHost always does.
         */
        @Nullable
        WorkoutId getEditedWorkoutId();

        @Nullable
        StdPeriodDao getEditedWorkoutDao();

        @Nullable
        StdWorkoutDetailsResult getData();

        /**
         * Used by insertSplitBoundary to read the current FIT file and to run the edit.
         */
        StdFitWorkoutEditor getWorkoutEditor();

        /**
         * Called once an asynchronous split edit has finished.
         */
        void reload();
    }

    /**
     * Set through newInstance or setWorkoutData; createViewHolder builds the lap's chart data from
     * it, and setTooltip shows a time only while it is non-null.
     */
    private WorkoutDetailsLineGraph workoutData;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // DOMAIN
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private GraphHost getEditHost() {
        Activity act = getHostActivity();

        // If the activity does not implement GraphHost, an anonymous host is returned whose
        // getters all return null and whose reload does nothing, so the result itself is never
        // null.
        if (act instanceof GraphHost) {
            return (GraphHost) act;
        } else {
            return new GraphHost() {
                @Nullable
                @Override
                public WorkoutId getEditedWorkoutId() {
                    return null;
                }

                @Nullable
                @Override
                public StdPeriodDao getEditedWorkoutDao() {
                    return null;
                }

                @Nullable
                @Override
                public StdWorkoutDetailsResult getData() {
                    return null;
                }

                @Nullable
                @Override
                public StdFitWorkoutEditor getWorkoutEditor() {
                    return null;
                }

                @Override
                public void reload() {
                }
            };
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // GRAPH
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Update the tooltip with the value at xValue
    private void setTooltip(@NonNull Float xValue) {
        // Needs both the chart and the tooltip views, which exist only after createViewHolder has
        // run.
        if (lineChart == null) {
            Log2.error(TAG, "setTooltip no mLineChart");
            return;
        }

        if (tooltip == null) {
            Log2.error(TAG, "setTooltip no tooltip");
            return;
        }

        // Made visible before the data check, so the tooltip stays shown even if the method
        // returns early below.
        tooltip.setVisibility(View.VISIBLE);

        com.github.mikephil.charting.data.ChartData lineData = lineChart.getLineData();
        // The highlight built below uses the last data set (count - 1), so with several sets the
        // speed is read from the last one.
        if (lineData == null || lineData.getDataSetCount() == 0) {
            Log2.error(TAG, "setTooltip no line data");
            return;
        }

        // Need to set the highlight for mLineChart to move the tooltip marker to the right position
        lineChart.highlightValue(new com.github.mikephil.charting.highlight.Highlight(xValue, 0, lineData.getDataSetCount() - 1));

        // After setting the highlight, get the draw info for the marker
        com.github.mikephil.charting.highlight.Highlight[] high = lineChart.getHighlighted();
        // high[0] is the highlight just set, and the y value of its entry is shown as the speed.
        if (high == null) {
            Log2.error(TAG, "setTooltip highlight value null");
            return;
        }

        // Calculate the selected split speed
        final float summaryFactor = 10;
        // Rounds to one decimal: a y of 1.234 gives round(12.34) = 12, then 1.2.
        final float speed = Math.round(((LineData) lineChart.getData()).getEntryForHighlight(high[0]).getY() * summaryFactor) / summaryFactor;
        // Whole values drop the decimal part: 2.04 rounds to 2.0 and is shown as "2".
        String speedText = speed % 1 == 0 ? String.valueOf((int) speed) : String.valueOf(speed);
        final String timeText;

        StdFormatter.UnitFormatter uf = StdFormatter.getFormatterFor(25);

        if (workoutData != null) {
            // The time comes from the seek bar progress, not from xValue, so it is the offset into
            // the lap in milliseconds.
            final double time = seekBar.getProgress();
            timeText = uf.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, time, "[v]");
        } else {
            timeText = "";
        }

        final String speedUnits = uf.getUnitsString(CruxDataType.SPEED_SWIM, false);
        final String timeUnits = uf.getUnitsString(CruxDataType.DURATION_TOTAL, false);

        tooltip.setValues(timeText, timeUnits, speedText, speedUnits);
    }

    // Initialise the line chart the first time the fragment is shown
    private void setupChart(@NonNull LineData lineChartData) {
        // Set first, so each chart view is configured once even though
        // createViewHolder can run again.
        chartInitialized = true;

        // setupChart runs before setData, so the axis limits below come from the data passed in,
        // not from the chart.
        Activity hostActivity = getHostActivity();

        int bgColor = ContextCompat.getColor(hostActivity, R.color.std_background);
        {
            lineChart.setPinchZoom(false);
            lineChart.setDoubleTapToZoomEnabled(false);
            lineChart.setScaleYEnabled(true);
            lineChart.setDescription(null);
            lineChart.setDrawBorders(false);
            lineChart.setDrawGridBackground(false);
            lineChart.setDrawingCacheBackgroundColor(bgColor);
            lineChart.setNoDataText("");
            lineChart.setSoundEffectsEnabled(false);

            lineChart.setMinOffset(0);
            lineChart.setExtraTopOffset(5);
            lineChart.setExtraLeftOffset(0);
            lineChart.setExtraRightOffset(0);

            // Highlight lines are drawn as nothing, so the TriangleMarker alone marks the selected
            // point.
            lineChart.setRenderer(new com.github.mikephil.charting.renderer.LineChartRenderer(lineChart, lineChart.getAnimator(), lineChart.getViewPortHandler()) {
                @Override
                protected void drawHighlightLines(@NonNull Canvas c, float x, float y, @NonNull com.github.mikephil.charting.interfaces.datasets.ILineScatterCandleRadarDataSet highlight) { /* NOP */ }
            });
            // Taps and drags cannot move the highlight, which leaves the seek bar as its only
            // driver.
            lineChart.setHighlightPerTapEnabled(false);
            lineChart.setHighlightPerDragEnabled(false);
            lineChart.getLegend().setEnabled(false);
        }

        {
            com.github.mikephil.charting.components.YAxis leftAxis = lineChart.getAxisLeft();
            // The left axis is hidden, but its limits set below still scale the plotted line.
            leftAxis.setEnabled(false);
            leftAxis.setDrawGridLines(true);
            leftAxis.setGridColor(Color.LTGRAY);
            leftAxis.setDrawAxisLine(false);
            leftAxis.setDrawLabels(false);
            leftAxis.setDrawZeroLine(false);

            LineDataSet data = (LineDataSet) lineChartData.getDataSetByIndex(0);
            com.github.mikephil.charting.components.YAxis rightAxis = lineChart.getAxisRight();
            if (data != null) {
                // The right-axis limit is 1.5 times getYMax() of the first data set. For example, 40
                // gives 60.
                rightAxis.setAxisMaximum(data.getYMax() * 1.5F);
            }
            rightAxis.setEnabled(false);
            rightAxis.resetAxisMinimum();

            com.github.mikephil.charting.components.XAxis xaxis = lineChart.getXAxis();
            xaxis.setEnabled(false);

            lineChart.setExtraBottomOffset(10);
            lineChart.setExtraRightOffset(5);

            // With a yMin of 25 this gives 15, and a yMin of 4 gives 0 because of the max with 0.
            float minValue = Math.max(lineChartData.getYMin() - 10, 0);
            leftAxis.setAxisMinimum(minValue);
            leftAxis.setAxisMaximum(lineChartData.getYMax() + 10);

            // The x axis disabled above is turned back on, ending with dashed vertical grid lines
            // (10 on, 10 off), no axis line and no labels.
            xaxis.setEnabled(true);
            xaxis.setDrawAxisLine(false);
            xaxis.setDrawGridLines(true);
            xaxis.setDrawLabels(false);
            xaxis.enableGridDashedLine(10, 10, 0);

            // This last call leaves the left minimum at 0 whatever the lines above computed, so
            // with yMin 25 and yMax 40 the range is 0 to 50.
            leftAxis.setAxisMinimum(0);
        }

        // Draws the triangle at the highlighted x, positioned by TriangleMarker.draw.
        lineChart.setMarker(new TriangleMarker(hostActivity));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // VIEW
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    public static SwimSplitGraphFragment newInstance(WorkoutDetailsLineGraph lineGraphData, int lengthNumber, int lapIndex) {
        // Values are written straight into fields: onCreate reads lengthNumber, and
        // createViewHolder reads lapIndex and the graph data.
        SwimSplitGraphFragment fragment = new SwimSplitGraphFragment();
        fragment.setWorkoutData(lineGraphData);
        fragment.lengthNumber = lengthNumber;
        fragment.lapIndex = lapIndex;
        return fragment;
    }


    @NonNull
    @Override
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {

        // Order matters here: the lap must be found before the seek bar is sized and the chart
        // data built, and dataMax must be set before the listener can map any progress.
        Activity activity = getHostActivity();
        View view = activity.getLayoutInflater().inflate(
                R.layout.ui_edit_swim_interval_graph_trim, parent, false);

        seekBar = view.findViewById(R.id.espi_seekbar);

        // Keeps the first active lap with a matching index and stops looking there.
        for (StdPeriod lap : getEditHost().getData().getActiveLaps(true)) {
            if (lap.getLapIndex() == lapIndex) {
                selectedInterval = lap;
                break;
            }
        }
        long intervalDuration = selectedInterval.getDurationTotalMs();

        // Progress runs from 0 to the lap length in ms, so a 65.5 s lap gives a maximum of 65500.
        seekBar.setMax((int) intervalDuration);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean arg2) {
                // Progress changes are ignored until the chart has data.
                if (lineChart.getData() == null)
                    return;

                // Map the 0-maxProgress range of the seekbar to the 0-[time range]
                // of the graph.
                float xValue = (float) progress * dataMax / seekBar.getMax();
                // With progress 30000, a maximum of 60000 and a dataMax of 50, xValue is 25, and
                // that point is highlighted.
                setTooltip(xValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) { /* NOP */ }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) { /* NOP */ }
        });

        tooltip = view.findViewById(R.id.espi_tooltip);
        lineChart = view.findViewById(R.id.espi_chart);
        // Cleared so that setupChart configures the chart view just looked up.
        chartInitialized = false;

        View loadingIndicatorView = view.findViewById(R.id.espi_loading);

        // Hidden at once, since the chart data is built synchronously below.
        loadingIndicatorView.setVisibility(View.GONE);

        workoutId = getEditHost().getEditedWorkoutId();

        // Setup Data

        LineData lineChartData = workoutData.buildLengthData(selectedInterval);
        dataMax = lineChartData.getXMax();

        if (!chartInitialized) {
            setupChart(lineChartData);
        }

        // Data is attached after setupChart so the chart draws with the axis settings already in
        // place.
        lineChart.setData(lineChartData);

        // Starts the marker at the left end of the graph; the tooltip's time shows the current
        // seek bar progress.
        setTooltip(lineChartData.getXMin());

        lineChart.invalidate();


        return new StdRecyclerView.ItemHolder(view, null);
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.grey_5;
    }

    // Marker view drawn at the highlighted position on the graph
    private static class TriangleMarker extends com.github.mikephil.charting.components.MarkerView {

        /**
         * Constructor. Sets up the MarkerView
         */
        public TriangleMarker(Context ctx) {
            // The marker's look comes from the inflated layout.
            super(ctx, R.layout.ui_edit_workout_card_line_graph_highlight_triangle);
        }

        @Override
        public void draw(Canvas canvas, float xpos, float ypos) {

            // Centres the marker on xpos; a 20 px wide marker starts at xpos - 10. The y value is
            // ignored, so the marker always sits at the top of the chart.
            com.github.mikephil.charting.utils.MPPointF offset = new com.github.mikephil.charting.utils.MPPointF(-getWidth() / 2.0F, 0);

            int saveId = canvas.save();
            // translate to the correct position and draw
            canvas.translate(xpos + offset.x, 0);
            // The one-argument draw is View.draw, which renders the layout at the translated
            // origin; restoreToCount undoes the translation for later chart drawing.
            draw(canvas);
            canvas.restoreToCount(saveId);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // OPTIONS MENU
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Called when the split button is pressed
    public void insertSplitBoundary() {
        // The busy overlay goes up before the FIT file is read and the edit is queued.
        showBusyOverlay(1000);
        StdFitWorkoutEditor workout = getEditHost().getWorkoutEditor();
        // The two parts are added in milliseconds, then truncated to whole seconds. For example,
        // progress 12750 ms and start 3600500 ms give 3613.
        int time = (int) ((seekBar.getProgress() + selectedInterval.getStartTimeMs()) / 1000);


        // Find out where the current interval boundaries are
        CruxWorkoutPeriodEditor editor = new CruxWorkoutPeriodEditor();
        // Rebuilds the period boundaries from the current FIT file; if that fails it logs and
        // returns, and neither the edit nor the reload happens.
        boolean result = editor.buildFromFit(workout.getCurrentFitFile());
        if (!result) {
            Log2.error(TAG, "reloadCruxWorkoutPeriodEditor buildFromFit FAILED");
            return;
        }

        // Split the currently selected interval (lap) by inserting a boundary
        editor.insertBoundaryAt(3, time);
        Log2.verbose(TAG, "onOptionsItemAcceptSelected inserting boundary at: " + time);

        // Apply the edit and reload the host when it is done
        CruxFitWorkoutImporterEditJobs editJobs = new CruxFitWorkoutImporterEditJobs();
        // The period editor with the new boundary is the only edit registered for this job.
        editJobs.registerEdit_PeriodEditor(editor);

        // The host reloads whenever the callback runs, even when the returned file is null.
        workout.editAsync(editJobs, new StdFitWorkoutEditor.EditCallback() {
            @Override
            public void onResult(@Nullable File fitFile) {
                getEditHost().reload();
            }
        });
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) { /* NOP */ }

    @Override
    protected int getPageSize() {
        // A page size of 0 goes with the fixed single item below.
        return 0;
    }

    @Override
    protected int getItemCount() {
        // Exactly one item, the graph holder; bindViewHolder has nothing to do because
        // createViewHolder fills everything in.
        return 1;
    }

    /**
     * Null is accepted, in which case setTooltip shows an empty time.
     */
    public void setWorkoutData(@Nullable WorkoutDetailsLineGraph lineGraphData) {
        this.workoutData = lineGraphData;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    public SwimSplitGraphFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.verbose("UIEditSwimSplitGraphFragment", "onCreate");
        super.onCreate(savedInstanceState);
        // Without this, the split menu item and onOptionsItemSelected would not be used.
        setHasOptionsMenu(true);
        // The title takes lengthNumber, so newInstance must set it before onCreate runs.
        String title = String.format(getString(R.string.bxca_swimming_split_length_number_format), lengthNumber);
        applyAppBarTitle(title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log2.verbose("UIEditSwimSplitGraphFragment", "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.ui_edit_lengths_split_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The split action starts the edit, and the item is still passed to super, whose result is
        // returned.
        if (item.getItemId() == R.id.action_split) {
            insertSplitBoundary();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The busy overlay shown during a split gets a white background here.
        View busyOverlay = view.findViewById(getBusyOverlayId());
        busyOverlay.setBackgroundColor(ContextCompat.getColor(getHostActivity(), R.color.white));

    }


}
