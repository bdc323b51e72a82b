/*
 * Lets the user move the start and end of one leg of a multisport workout, using a speed chart, a
 * range seek bar and a map. On resume the workout is observed through StdPeriodDao, and a reload
 * is posted one second later. The reload runs StdWorkoutDetailsDataTask, which builds a
 * CruxWorkoutPeriodEditor from the FIT file on a worker thread, then calls refreshView and
 * populateView on the main thread. The seek bar works in milliseconds over the leg plus optional
 * margins before and after it, and moving its thumbs updates the tooltip and trims the leg's
 * polyline on the map. Accept turns the thumb positions into absolute seconds, shifts the period
 * boundaries in the editor and runs WorkoutEditTask; ratio, session, the two offset flags and
 * pointIntervalMs are shared by the chart, map and save code.
 */
package com.ralrevio.support.ui.workoutedit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.core.content.ContextCompat;

import app.log.Log2;
import app.log.LogFormat;
import app.env.NamedHandler;
import app.averaging.RunningStats;
import app.units.TimePeriod;
import app.metrics.ChartMetric;
import app.metrics.StdWorkoutDetailsDataTask;
import app.metrics.StdWorkoutDetailsResult;
import app.metrics.WorkoutDetailsLineGraph;
import app.config2.FileManager;
import com.ralrevio.boltcompanion.R;
import app.fit.session.FitFile;
import app.fit.session.StdFormatter;
import app.fit.session.StdPeriod;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutEditTask;
import app.fit.session.WorkoutId;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineScatterCandleRadarDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.innovattic.rangeseekbar.RangeSeekBar;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.crux.workout.CruxWorkoutPeriodEditor;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.map.MapUtils;
import com.ralrevio.support.map.StdMapView;
import com.ralrevio.support.ui.common.UIChip;

import java.io.File;
import java.util.List;

public class MultisportLegEditFragment extends StdFragment {

    private static final double SHORT_LEG_RATIO = 0.10;  // in the case of multisport, fraction of the session added before and after it
    /**
     * Chosen over SHORT_LEG_RATIO for one workout type in refreshView; a 40 minute leg then gets a
     * 10 minute margin on each side instead of 4.
     */
    private static final double LONG_LEG_RATIO = 0.25;

    @NonNull
    private static final String TAG = "UIItemEditMultiSportCardEditLegFragment";
    @Nullable
    private LineChart lineChart;
    @Nullable
    private UIEditMultisportTooltip tooltip;
    @Nullable
    private RangeSeekBar rangeSeekBar;
    @Nullable
    private StdWorkoutDetailsResult workoutDetails;
    @Nullable
    private StdWorkoutDetailsDataTask detailsTask;
    @Nullable
    private CruxWorkoutPeriodEditor periodEditor;
    @Nullable
    private WorkoutEditTask workoutEditor;
    @Nullable
    private StdMapView mapView;
    @Nullable
    private View mapTypeContainer;
    @Nullable
    private UIChip standardChip;
    @Nullable
    private UIChip satelliteChip;
    /**
     * Set to true by sendWorkoutToMapView and never reset in this class, so the map is configured
     * with the workout at most once per fragment instance.
     */
    private boolean mapShown;
    /**
     * Margin fraction picked in refreshView and reused by the seek bar range, map index maths,
     * distance interpolation and boundary shifts on save.
     */
    private double ratio;
    @Nullable
    private StdPeriod session;
    /**
     * Filled by fitCameraToWorkout from the map's master polyline; masterLatLngs is the source
     * list that updateMapPolyline slices from.
     */
    private Polyline masterPolyline;
    private List<LatLng> masterLatLngs;
    /**
     * The leg's own polyline on the map, whose points are replaced on every seek bar change.
     */
    private Polyline sessionPolyline;
    /**
     * Whether a margin is added before or after the leg, decided in refreshView from the length of
     * the neighbouring segments.
     */
    private boolean hasLeadingOffset;
    private boolean hasTrailingOffset;
    private WorkoutDetailsLineGraph graphData;
    @NonNull
    private final ChartMetric graphType = ChartMetric.SPEED;
    /**
     * Index of the edited leg, read from the fragment arguments in onCreate.
     */
    private int sessionIndex = 0;
    private boolean chartStyled = false;
    /**
     * Replaced by the observed result in refreshWorkout before any reload is scheduled.
     */
    @Nullable
    private StdPeriodDao workoutDao = new StdPeriodDao();
    /**
     * Replaced in onCreate by the id read from the arguments, which may be null; every listener
     * compares events against this id.
     */
    @Nullable
    private WorkoutId stdWorkoutId = new WorkoutId("", 0);
    /**
     * Used only by reloadFitSoon to debounce reloads.
     */
    @NonNull
    private final NamedHandler handler = new NamedHandler("UIEditMultiSportGraphFragment");
    /**
     * -1 means not yet computed; fitCameraToWorkout sets it once to total workout ms divided by
     * the master point count, for example 3,600,000 ms over 1,800 points gives 2,000 ms per point,
     * and later reloads keep that value.
     */
    private long pointIntervalMs = -1;

    @NonNull
    private StdMapView.PathAddedListener pathAddedCallback = new StdMapView.PathAddedListener() {
        @Override
        public void onPathAdded(@NonNull String workoutName, boolean backPath) {
            if (backPath) {
                return;
            }
            checkAddWorkoutToMapView();
        }
    };

    @NonNull
    private final StdPeriodDao.ChangeReceiver workoutChangeListener = new StdPeriodDao.ChangeReceiver() {
        @Override
        protected void onSessionChanged(@NonNull WorkoutId workoutId, int sessionIndex) {
            if (!stdWorkoutId.equals(workoutId)) return;
            Log2.debug(TAG, "<< StdPeriodDao onSessionChanged", workoutId, sessionIndex);
            reloadFitSoon("onSessionChanged");
        }

        @Override
        protected void onWorkoutChanged(@NonNull WorkoutId workoutId, @Nullable String reason) {
            if (!stdWorkoutId.equals(workoutId)) return;
            Log2.debug(TAG, "<< StdPeriodDao onWorkoutChanged", workoutId);
            reloadFitSoon("onWorkoutChanged");
        }

        @Override
        protected void onWorkoutDeleted(@NonNull WorkoutId workoutId) {
            if (!stdWorkoutId.equals(workoutId)) return;
            Log2.info(TAG, "<< StdPeriodDao onWorkoutDeleted", workoutId);
            Activity activity = getHostActivity();
            activity.setResult(99);
            activity.finish();
        }
    };

    /**
     * Keeps exactly one of the standard and satellite map chips checked
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Checking one chip switches the map style and unchecks the other. Unchecking a chip
            // while the other is also unchecked checks it again, so one of the two always stays
            // checked; the nested setChecked calls re-enter this listener but then find the other
            // chip in the expected state.
            int id = buttonView.getId();

            if (id == R.id.emw_el_chip_map_standard) {

                if (isChecked) {
                    mapView.setShowSatelliteView(false);
                    satelliteChip.setChecked(false);
                } else {
                    if (!satelliteChip.isChecked()) standardChip.setChecked(true);
                }

            } else if (id == R.id.emw_el_chip_map_satellite) {

                if (isChecked) {
                    mapView.setShowSatelliteView(true);
                    standardChip.setChecked(false);
                } else {
                    if (!standardChip.isChecked()) satelliteChip.setChecked(true);
                }
            }
        }
    };

    @UiThread
    private void refreshView() {
        if (workoutDetails == null || workoutDao == null) {
            Log2.error(TAG, "refreshView no mData/mWorkoutDao");
            return;
        }
        graphData = workoutDetails.getGraphData(sessionIndex);

        session = workoutDetails.getSession(sessionIndex);

        // workout type 63 gets the larger margin
        ratio = (session.getCruxWorkoutType() == 63) ? LONG_LEG_RATIO : SHORT_LEG_RATIO;

        // A margin before the leg is only shown when graphData reports the previous segment as
        // long; the trailing check below works the same way for the next segment.
        hasLeadingOffset = graphData.hasLongPreviousSegment(workoutDetails, sessionIndex);

        hasTrailingOffset = graphData.hasLongNextSegment(workoutDetails, sessionIndex);

        View view = getView();

        Activity activity = getHostActivity();

        // The title comes from the leg's workout type, not from the whole workout.
        activity.setTitle(CruxWorkoutTypeUtils.getStringId(session.getCruxWorkoutType()));

        populateView(view);
    }

    @UiThread
    private void refreshWorkout() {
        if (stdWorkoutId == null) {
            Log2.error(TAG, "refreshWorkout no mStdWorkoutId");
            return;
        }
        Log2.verbose(TAG, ">> StdPeriod queryWorkout in refreshWorkout");
        StdPeriodDao.observeWorkout(stdWorkoutId, new StdPeriodDao.PeriodCallback() {
            @Override
            public void onResult(@Nullable StdPeriodDao workout) {
                Log2.verboseOrError(TAG, workout != null, "<< StdPeriodDao queryWorkout onComplete in refreshWorkout", workout);
                if (workout == null) return;
                workoutDao = workout;
                reloadFitSoon("onCreate workout found");
            }
        });
    }

    @Nullable
    @WorkerThread
    private static CruxWorkoutPeriodEditor reloadCruxWorkoutPeriodEditor(@Nullable WorkoutId stdWorkoutId) {
        Log2.verbose(TAG, "reloadCruxWorkoutPeriodEditor");
        long t = TimePeriod.upTimeMs();

        if (stdWorkoutId == null) {
            Log2.error(TAG, "reloadCruxWorkoutPeriodEditor no mStdWorkoutId");
            return null;
        }

        File fitDir = FileManager.getInstance().getFitDir();
        if (fitDir == null) {
            Log2.error(TAG, "reloadCruxWorkoutPeriodEditor FS error");
            return null;
        }

        FitFile fitFile = FitFile.queryFirstByKey(fitDir, stdWorkoutId);
        if (fitFile == null) {
            Log2.error(TAG, "reloadCruxWorkoutPeriodEditor queryFirst FAILED", stdWorkoutId);
            return null;
        }

        File file = fitFile.getFile();
        Log2.verbose(TAG, "reloadCruxWorkoutPeriodEditor", file);
        CruxWorkoutPeriodEditor ret = new CruxWorkoutPeriodEditor();
        if (!ret.buildFromFit(file)) {
            Log2.error(TAG, "reloadCruxWorkoutPeriodEditor buildFromFit FAILED");
            return null;
        }

        Log2.verbose(TAG, "reloadCruxWorkoutPeriodEditor took", TimePeriod.msSince(t), "ms");
        return ret;
    }

    @UiThread
    @SuppressLint("StaticFieldLeak")
    private void reloadFit(@NonNull final String reason) {
        final Activity activity = getLiveActivity();

        if (activity == null) {
            Log2.error(TAG, "reloadFit no activity", reason);
            return;
        }

        if (detailsTask != null) {
            Log2.warn(TAG, "reloadFit already in progress", reason);
            return;
        }

        if (workoutDao == null) {
            Log2.error(TAG, "reloadFit no mWorkoutDao");
            return;
        }

        // onDataReady runs on the worker thread before onResult, so periodEditor is already
        // rebuilt when onResult checks it together with the details.
        detailsTask = new StdWorkoutDetailsDataTask(TAG, activity, workoutDao) {
            @MainThread
            @Override
            protected void onResult(@Nullable StdWorkoutDetailsResult data) {
                Log2.verbose(TAG, "<< StdWorkoutDetailsDataTask onComplete in reloadFit");

                Activity activity = getLiveActivity();
                if (activity == null) {
                    Log2.error(TAG, "reloadFit no activity");
                    return;
                }

                workoutDetails = data;

                detailsTask = null;

                // Without details or an editor the leg cannot be edited, so the activity is
                // closed.
                if (workoutDetails == null || periodEditor == null) {
                    Log2.error(TAG, "reloadFit no mData/mCruxWorkoutPeriodEditor");
                    activity.finish();
                    return;
                }

                refreshView();

                // The map may have become ready before the data, so configuring it is attempted
                // again here.
                checkAddWorkoutToMapView();

                // With no map objects there are no points to show, so the map is destroyed and
                // nulled. Later code checks mapView before touching it, this callback included on a
                // later reload, and createMapView then returns null.
                if (mapView == null) return;
                if (mapView.getObjectManager().polylineCount() == 0) {

                    mapView.setVisibility(View.GONE);
                    mapTypeContainer.setVisibility(View.GONE);

                    // Get rid of map as no points
                    mapView.onDestroy();
                    mapView = null;

                } else {
                    // Only a map that has polylines gets its camera moved to the leg.
                    fitCameraToWorkout();
                }
            }

            @WorkerThread
            @Override
            protected void onDataReady(@NonNull StdWorkoutDetailsResult data) {
                Log2.verbose(TAG, "<< StdWorkoutDetailsDataTask onPreComplete in reloadFit");
                periodEditor = reloadCruxWorkoutPeriodEditor(stdWorkoutId);
            }
        };

        Log2.verbose(TAG, ">> StdWorkoutDetailsDataTask start in reloadFit", reason);
        detailsTask.startAsync(activity);
    }

    @UiThread
    private void reloadFitSoon(@NonNull final String reason) {
        Log2.verbose(TAG, ">> Handler postDelayed in reloadFitSoon", reason);
        handler.removeCallbacksAndMessages(null);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log2.verbose(TAG, "<< Handler run in reloadFitSoon", reason);
                reloadFit(reason);
            }
        }, 1000);
    }

    /**
     * Returns false with no map. mapShown is set before configure, so re-entrant callbacks do not
     * configure twice; the bundle carries the workout id and session index, and its last flag is
     * true unless sessionIndex is -1.
     */
    private boolean sendWorkoutToMapView() {
        Log2.verbose(TAG, "sendWorkoutToMapView", stdWorkoutId);

        if (mapView == null) {
            Log2.error(TAG, "sendWorkoutToMapView no mStdMapView");
            return false;
        }

        mapShown = true;

        Bundle bundle = StdMapView.buildConfigBundle(false, false, false, false, true, false, stdWorkoutId, sessionIndex, null, sessionIndex != -1);
        mapView.configure(bundle);

        return true;
    }

    /**
     * rangeMinimum and rangeMaximum are chart x values, not milliseconds. The left and right
     * speeds come from chart entries, while the times and distance come from the seek bar thumbs;
     * sport code 0 uses bike distance, 25 and 26 swim distance, and every other code run distance.
     */
    private void setTooltip(@NonNull Float rangeMinimum, @NonNull Float rangeMaximum, int sport) {

        if (lineChart == null) {
            Log2.error(TAG, "setTooltip no linechart");
            return;
        }

        if (tooltip == null) {
            Log2.error(TAG, "setTooltip no tooltip");
            return;
        }

        tooltip.setVisibility(View.VISIBLE);
        ChartData lineData = lineChart.getLineData();

        if (lineData == null || lineData.getDataSetCount() == 0) {
            Log2.error(TAG, "setTooltip no line data");
            return;
        }

        // Both highlights target the last data set; the marker view draws its triangle at each of
        // them.
        Highlight[] highlightedValues = new Highlight[]
                {
                        new Highlight(rangeMinimum, 0, lineData.getDataSetCount() - 1),
                        new Highlight(rangeMaximum, 0, lineData.getDataSetCount() - 1)
                };

        lineChart.highlightValues(highlightedValues);

        // The highlights are read back from the chart so that the entries, and their y values as
        // speed, are looked up from what the chart actually accepted.
        highlightedValues = lineChart.getHighlighted();

        if (highlightedValues == null) {
            Log2.error(TAG, "setTooltip highlight value null");
            return;
        }

        Entry leftbound = ((LineData) lineChart.getData()).getEntryForHighlight(highlightedValues[0]);
        Entry rightbound = ((LineData) lineChart.getData()).getEntryForHighlight(highlightedValues[1]);

        CruxDataType distanceType;
        StdFormatter.UnitFormatter uf;

        switch (sport) {
            case 0:
                distanceType = CruxDataType.DISTANCE_BIKE;
                uf = StdFormatter.getFormatterFor(0);
                break;
            case 25:
            case 26:
                distanceType = CruxDataType.DISTANCE_SWIM;
                uf = StdFormatter.getFormatterFor(25);
                break;
            default:
                distanceType = CruxDataType.DISTANCE_RUN;
                uf = StdFormatter.getFormatterFor(1);
                break;
        }

        // left bound
        String leftRangeTime = uf.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, rangeSeekBar.getMinThumbValue() - rangeSeekBar.getMinRange(), "[v]");
        String leftSpeedFormatted = uf.formatValueWithUnitsString(CruxDataType.SPEED, leftbound.getY(), "[v]");
        String leftSpeedUnits = uf.getUnitsString(CruxDataType.SPEED, false);

        // right bound
        String rightSpeedFormatted = uf.formatValueWithUnitsString(CruxDataType.SPEED, rightbound.getY(), "[v]");
        String rightSpeedUnits = uf.getUnitsString(CruxDataType.SPEED, false);

        // right bound time
        double currentTotalTime = rangeSeekBar.getMax() - (rangeSeekBar.getMax() - rangeSeekBar.getMaxThumbValue());
        String rightRangeTime = uf.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, currentTotalTime, "[v]");

        // Total time calculations
        double totaltime = rangeSeekBar.getMaxThumbValue() - rangeSeekBar.getMinThumbValue();
        String totaltimeformatted = uf.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, totaltime, "[v]");

        // Calculate interpolated distance
        double distance = interpolateDistance(rangeSeekBar.getMax(), rangeSeekBar.getMinThumbValue(), rangeSeekBar.getMaxThumbValue());
        String totaldistanceformatted = uf.formatValueWithUnitsString(distanceType, distance, "[v]");
        String totaldistanceformattedunits = uf.getUnitsString(distanceType, false);

        tooltip.setValues(leftRangeTime, leftSpeedFormatted, rightRangeTime, rightSpeedFormatted, totaltimeformatted, totaldistanceformatted, leftSpeedUnits, rightSpeedUnits, totaldistanceformattedunits);
    }

    /**
     * Called once per fragment, guarded by chartStyled; it sets the renderer and marker, which
     * need not be replaced when the data changes.
     */
    private void styleLineChart(@NonNull LineData lineData) {

        chartStyled = true;

        Activity activity = getHostActivity();
        int bgcolor = ContextCompat.getColor(activity, R.color.std_background);

        // General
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

        lineChart.setExtraTopOffset(5f);
        lineChart.setExtraLeftOffset(0f);
        lineChart.setExtraRightOffset(0f);

        // The renderer draws no highlight lines, so the triangles of HighlightMarkerView are the
        // only sign of the selected bounds.
        lineChart.setRenderer(new LineChartRenderer(lineChart, lineChart.getAnimator(), lineChart.getViewPortHandler()) {
            @Override
            protected void drawHighlightLines(@NonNull Canvas c, float positionX, float positionY, @NonNull ILineScatterCandleRadarDataSet target) {
                // Highlight lines are not drawn
            }
        });

        lineChart.setHighlightPerTapEnabled(false);  // values are selected through the range seek bar
        lineChart.setHighlightPerDragEnabled(false);

        // Legend
        lineChart.getLegend().setEnabled(false);

        // Left YAxis
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setEnabled(false);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(Color.LTGRAY);
        leftAxis.setDrawAxisLine(false);

        leftAxis.setDrawLabels(false);
        leftAxis.setDrawZeroLine(false);

        // Right YAxis
        DataSet lineDataSet = (LineDataSet) lineData.getDataSetByIndex(0);

        YAxis rightAxis = lineChart.getAxisRight();

        // Headroom above the curve: a first data set peaking at 10 gives a right axis maximum of
        // 15.
        if (lineDataSet != null) {
            // Change the multiplier here to change scaling
            rightAxis.setAxisMaximum(lineDataSet.getYMax() * 1.5f);
        }

        rightAxis.setEnabled(false);
        rightAxis.resetAxisMinimum();

        // Configure Xaxis
        XAxis xAxis = lineChart.getXAxis();
        // The axis ends enabled, drawing only dashed vertical grid lines, with no axis line and no
        // labels.
        xAxis.setEnabled(false);

        lineChart.setExtraRightOffset(5f);

        xAxis.setEnabled(true);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawLabels(false);

        xAxis.enableGridDashedLine(10, 10, 0f);

        leftAxis.setAxisMinimum(0f);

        HighlightMarkerView markerView = new HighlightMarkerView(activity);

        lineChart.setMarker(markerView);
    }

    private void fitCameraToWorkout() {

        masterPolyline = mapView.getObjectManager().getPolyline("MasterWorkoutPolyline");
        masterLatLngs = masterPolyline.getPoints();

        String polyLineKey = MapUtils.buildSessionImageName(stdWorkoutId, sessionIndex);
        sessionPolyline = mapView.getObjectManager().getPolyline(polyLineKey);

        // Milliseconds from the start of the whole workout to the start of this leg.
        long timeOffsetFromStartOfWorkout = session.getStartTimeMs() - workoutDetails.getSummarySession().getStartTimeMs();

        long workoutTime = workoutDetails.getSummarySession().getDurationTotalMs();

        int pointNumber = masterLatLngs.size();

        if (pointIntervalMs == -1) {
            pointIntervalMs = workoutTime / pointNumber;
        }

        // For a 1,800,000 ms leg and ratio 0.10 the margin is 180,000 ms.
        int additionalOffsetTime = (int) (ratio * session.getDurationTotalMs());

        // Map the leg's time range, margins included, onto indices of the master polyline
        int offsetStart = (int) (timeOffsetFromStartOfWorkout);
        if (hasLeadingOffset) {
            offsetStart -= additionalOffsetTime;
        }

        // With a trailing margin the end is the next leg's start plus the margin. Otherwise it is
        // the leg duration added to offsetStart, which already includes any leading shift: a leg
        // starting at 1,200,000 with a leading margin gives 1,020,000 + 1,800,000 = 2,820,000.
        int offsetEnd;

        if (hasTrailingOffset) {
            offsetEnd = (int) (workoutDetails.getSession(sessionIndex + 1).getStartTimeMs() - workoutDetails.getSummarySession().getStartTimeMs()) + additionalOffsetTime;
        } else {
            offsetEnd = (int) (session.getDurationTotalMs() + offsetStart);
        }

        // At 2,000 ms per point the example window 1,020,000 to 2,820,000 covers indices 510 up
        // to, but not including, 1,410.
        int startIndex = (int) (offsetStart / pointIntervalMs);
        int endIndex = (int) (offsetEnd / pointIntervalMs);

        RunningStats rs = new RunningStats();

        if (masterLatLngs != null) {
            for (int i = startIndex; i < endIndex; ++i) {

                LatLng point = masterLatLngs.get(i);

                if (point != null) {
                    rs.add2(point.getLongitude(), point.getLatitude());
                }

            }
        }

        LatLngBounds polylineBounds = MapUtils.computeBounds(rs);

        mapView.getCameraManager().moveCameraToBounds(polylineBounds, true, 0);
    }

    private void updateMapPolyline(int rangeMinimum, int rangeMaximum) {

        List<LatLng> sessionLatLngs = sessionPolyline.getPoints();

        long timeOffsetFromStartOfWorkout = session.getStartTimeMs() - workoutDetails.getSummarySession().getStartTimeMs();

        if (hasLeadingOffset) {
            timeOffsetFromStartOfWorkout -= (long) (session.getDurationTotalMs() * ratio);
        }

        long offsetStart = rangeMinimum + timeOffsetFromStartOfWorkout;
        long offsetEnd = rangeMaximum + timeOffsetFromStartOfWorkout;

        int startIndex = (int) (offsetStart / pointIntervalMs);
        int endIndex = (int) (offsetEnd / pointIntervalMs);

        // The end index is capped at the master list size; subList excludes the end index.
        endIndex = (endIndex > masterLatLngs.size()) ? masterLatLngs.size() : endIndex;
        List<LatLng> latLngs = masterLatLngs.subList(startIndex, endIndex);

        // The leg polyline's point list is cleared and refilled from the master slice, then handed
        // back to the polyline.
        sessionLatLngs.clear();
        sessionLatLngs.addAll(latLngs);
        sessionPolyline.setPoints(sessionLatLngs);
    }

    /**
     * Reached from onMapReady, the path-added callback and the reload result; only the first call
     * made while a map exists configures it.
     */
    private void checkAddWorkoutToMapView() {
        Log2.info(TAG, "checkAddWorkoutToMapview");
        if (mapShown) {
            return;
        }

        Log2.verbose(TAG, "checkAddWorkoutToMapview WorkoutID", stdWorkoutId, "session", sessionIndex);
        sendWorkoutToMapView();
    }

    /**
     * The argument keys written here are the ones onCreate reads back.
     */
    public static MultisportLegEditFragment newInstance(@NonNull WorkoutId stdWorkoutId, int sessionIndex) {
        MultisportLegEditFragment fragment = new MultisportLegEditFragment();

        Bundle args = new Bundle();

        stdWorkoutId.saveToBundle(args, "stdWorkoutId");
        args.putInt("sessionIndex", sessionIndex);

        fragment.setArguments(args);
        return fragment;
    }

    private double interpolateDistance(double max, double minT, double maxT) {

        double sessionDistance = session.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);
        if (hasLeadingOffset) {
            sessionDistance += ratio * sessionDistance;
        }

        if (hasTrailingOffset) {
            sessionDistance += ratio * sessionDistance;
        }

        return ((maxT * sessionDistance) / max) - ((minT * sessionDistance) / max);
    }

    private void populateView(@NonNull View view) {

        if (session == null) {
            Log2.error(TAG, "initLineChart no session");
            return;
        }

        tooltip = (UIEditMultisportTooltip) view.findViewById(R.id.emw_el_tooltip);

        lineChart = (LineChart) view.findViewById(R.id.emw_el_chart);

        final View loading = view.findViewById(R.id.emw_el_loading);

        if (graphData == null) {
            loading.setVisibility(View.VISIBLE);
            Log2.info(TAG, "populateView no graph data yet");
            return;
        }

        loading.setVisibility(View.GONE);

        LineData lineData = graphData.buildSessionLineData(graphType, workoutDetails, sessionIndex);

        long originalTotalTime = session.getDurationTotalMs();

        rangeSeekBar = (RangeSeekBar) view.findViewById(R.id.emw_el_seekbar);
        // Each thumb move rebuilds the session line data only to read its x maximum, then maps the
        // thumbs to chart x values for the tooltip and, when a map exists, trims the map polyline.
        rangeSeekBar.setSeekBarChangeListener(new RangeSeekBar.SeekBarChangeListener() {
            @Override
            public void onStoppedSeeking() {
            }

            @Override
            public void onStartedSeeking() {
            }

            @Override
            public void onValueChanged(final int rangeMinimum, final int rangeMaximum) {

                if (graphData == null) {
                    Log2.error(TAG, "onValueChanged no mGraphData");
                    return;
                }

                if (lineChart.getData() != null) {

                    // Grab new lineData array
                    ChartData data = graphData.buildSessionLineData(graphType, workoutDetails, sessionIndex);

                    // Seek bar milliseconds become chart x values by the same fraction of the
                    // range, scaled by data.getXMax().
                    float leftDataValue = ((float) rangeMinimum / rangeSeekBar.getMax()) * data.getXMax();
                    float rightDataValue = ((float) rangeMaximum / rangeSeekBar.getMax()) * data.getXMax();

                    // Set data for the inset
                    setTooltip(leftDataValue, rightDataValue, session.getCruxWorkoutType());

                    if (mapView != null) {
                        updateMapPolyline(rangeMinimum, rangeMaximum);
                    }

                }
            }
        });

        // One margin in ms: a 1,800,000 ms leg at 0.10 gives 180,000, so with both margins the bar
        // runs to 2,160,000, with thumbs at 180,000 and 1,980,000.
        long rangeTimeMax = (long) (originalTotalTime * ratio);

        long totalTime = originalTotalTime;
        totalTime = hasLeadingOffset ? totalTime + rangeTimeMax : totalTime;
        totalTime = hasTrailingOffset ? totalTime + rangeTimeMax : totalTime;

        rangeSeekBar.setMax((int) Math.ceil(totalTime));

        if (hasLeadingOffset) {
            rangeSeekBar.setMinThumbValue((int) rangeTimeMax);
        }

        if (hasTrailingOffset) {
            rangeSeekBar.setMaxThumbValue((int) (totalTime - rangeTimeMax));
        }

        if (!chartStyled) styleLineChart(lineData);

        lineChart.setData(lineData);

        // The initial tooltip uses the same thumb to chart x mapping as the listener: with the
        // thumbs above and an x maximum of 216, minX is 18 and maxX is 198.
        float minX = ((float) rangeSeekBar.getMinThumbValue() / rangeSeekBar.getMax()) * lineData.getXMax();
        float maxX = ((float) rangeSeekBar.getMaxThumbValue() / rangeSeekBar.getMax()) * lineData.getXMax();
        setTooltip(minX, maxX, session.getCruxWorkoutType());

        lineChart.invalidate();
    }

    @Override
    @NonNull
    public String getLogTag() {
        return TAG;
    }

    @Override
    protected void refreshData() {
        if (mapView != null) mapView.onMapMoved();
    }

    @Override
    @Nullable
    protected StdMapView createMapView() {
        return this.mapView;
    }

    @Override
    protected void onMapReady(@NonNull StdMapView mapView) {
        Log2.verbose(TAG, "<< StdMapView onMapReady");
        this.mapView = mapView;
        mapView.setShowSatelliteView(true);
        this.mapView.setPathAddedCallback(pathAddedCallback);
        checkAddWorkoutToMapView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        stdWorkoutId = WorkoutId.fromBundle(getArgumentsOrNew(), "stdWorkoutId");
        sessionIndex = getArgumentsOrNew().getInt("sessionIndex", 0);

        if (stdWorkoutId == null) {
            Log2.error(TAG, "onCreate no stdWorkoutId");
            return;
        }

        workoutEditor = new WorkoutEditTask(stdWorkoutId, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log2.verbose(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.ui_edit_workout_fragment, menu);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ui_edit_multisport_graph_fragment, container, false);

        mapView = (StdMapView) view.findViewById(R.id.emw_el_map_view_container);

        mapTypeContainer = view.findViewById(R.id.emw_el_map_type_container);
        standardChip = (UIChip) view.findViewById(R.id.emw_el_chip_map_standard);
        satelliteChip = (UIChip) view.findViewById(R.id.emw_el_chip_map_satellite);

        standardChip.setOnCheckedChangeListener(checkedChangeListener);
        satelliteChip.setOnCheckedChangeListener(checkedChangeListener);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_accept) {
            saveWorkoutEdits();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.info(TAG, "onResume");
        refreshWorkout();
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getHostActivity();
        this.workoutChangeListener.attach(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.workoutChangeListener.detach();
    }

    /**
     * Converts the thumbs from ms to whole seconds, subtracts the leading margin and adds the
     * leg's absolute start second. For example: start 1,000 s, period duration 600 s at 0.10 gives
     * a 60 s margin, and a min thumb of 180,000 ms gives 180 − 60 = 120, so the left boundary
     * moves to 1,120. The editor is then registered and the edit is run asynchronously.
     */
    public void saveWorkoutEdits() {

        if (workoutDao == null) {
            Log2.error(TAG, "onOptionsItemAcceptSelected no mWorkoutDao");
            return;
        }

        if (workoutDetails == null) {
            Log2.error(TAG, "onOptionsItemAcceptSelected no mData");
            return;
        }

        if (graphData == null) {
            Log2.error(TAG, "onOptionsItemAcceptSelected no mGraphData");
            return;
        }

        // A thumb at 0 means that side is not shifted; when both are 0 nothing is saved.
        boolean updateMin = rangeSeekBar.getMinThumbValue() != 0;
        boolean updateMax = rangeSeekBar.getMaxThumbValue() != 0;

        if (!updateMin && !updateMax) {
            return;
        }

        int firstSessionStartTimeInSecs = periodEditor.getSessionStartAbsTimeSec(sessionIndex);
        // The margin in seconds is derived from the editor's period duration rather than from the
        // session's ms duration.
        long prevPeriodTimeMax = (long) ((long) periodEditor.getPeriodDurationSec(1, sessionIndex) * ratio);

        int lower_bound_abs = -1;
        int upper_bound_abs = -1;
        if (updateMin) {

            long lower_bound = rangeSeekBar.getMinThumbValue() / 1000;

            if (hasLeadingOffset) {
                lower_bound -= prevPeriodTimeMax;
            }

            lower_bound_abs = (int) (firstSessionStartTimeInSecs + lower_bound);

            periodEditor.shiftLhsBoundary(1, sessionIndex, lower_bound_abs);
        }

        if (updateMax) {

            long upper_bound = rangeSeekBar.getMaxThumbValue() / 1000;

            if (hasLeadingOffset) {
                upper_bound -= prevPeriodTimeMax;
            }

            upper_bound_abs = (int) (firstSessionStartTimeInSecs + upper_bound);

            periodEditor.shiftRhsBoundary(1, sessionIndex, upper_bound_abs);
        }

        if (periodEditor != null) {

            workoutEditor.getImporter().registerEdit_PeriodEditor(periodEditor);

            Log2.verbose(TAG, ">> StdWorkoutEditTask executeAsync in onOptionsItemAcceptSelected");
            // A false return from executeAsync and a failed completion both show the same toast; a
            // successful edit closes the activity with result code 98.
            if (!workoutEditor
                    .executeAsync(new WorkoutEditTask.EditCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            Log2.verboseOrError(TAG, success, "<< StdWorkoutEditTask onEditComplete", LogFormat.okOrFailed(success), "in onOptionsItemAcceptSelected");
                            Activity activity = getLiveActivity();
                            if (activity == null) {
                                Log2.error(TAG, "onOptionsItemAcceptSelected no activity");
                                return;
                            }
                            if (success) {
                                activity.setResult(98);
                                activity.finish();
                            } else {
                                showToast("Failed to edit workout");
                            }
                        }
                    })
            ) {
                showToast("Failed to edit workout");
            }

        } else {
            Log2.error(TAG, "onOptionsItemAcceptSelected no mCruxWorkoutPeriodEditor");
        }
    }


    /**
     * Draws the highlight triangle layout centred on each highlighted x, pinned to the top of the
     * chart because the y translation is 0 and posy is not used.
     */
    private static class HighlightMarkerView extends MarkerView {

        public HighlightMarkerView(Context context) {
            super(context, R.layout.ui_edit_workout_card_line_graph_highlight_triangle);
        }

        @Override
        public void draw(Canvas canvas, float posx, float posy) {
            // Half the view width to the left: a 40 px wide triangle is shifted 20 px so that its
            // middle lands on posx.
            MPPointF offset = new MPPointF(-getWidth() / 2.0f, 0f);

            // Saving and restoring keeps the translation from affecting whatever the chart draws
            // afterwards.
            int saveId = canvas.save();

            canvas.translate(posx + offset.x, 0);

            draw(canvas);

            canvas.restoreToCount(saveId);
        }

    }


}
