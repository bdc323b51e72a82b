/*
 * Compound list item that draws a plan as a grey filled line chart of its graph points, with a
 * provider header, a name line, a duration and optional TSS and IF labels. initLayout inflates the
 * layout into this view and binds the child views that showPlan later fills. showPlan is one full
 * render pass: it configures the chart and its reference line from the plan's primary action type,
 * builds the data set, then sets each text. Because the same chart is reused across calls, axis
 * limits and limit lines are reset on each pass before new ones are added.
 */
package com.ralrevio.support.ui.plannedworkout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanGraphPoint;
import com.ralrevio.support.plan.PlanLabels;
import com.ralrevio.support.ui.common.UIItemView;
import app.fit.session.StdFormatter;
import app.config2.StdCfgManager;
import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import app.units.TimeInstant;
import app.units.TimePeriod;

import java.util.ArrayList;
import java.util.List;

/**
 *	Used to display a CruxPlan.
 */
public class UIPlannedWorkoutItem extends UIItemView {
    
    private static final String TAG = "UIPlannedWorkoutItem";
    
	/**
	 * Bound in initLayout; showPlan uses every view field without null checks, so it must run only
	 * after the layout has been inflated.
	 */
	@Nullable
    private TextView headerText, durationText;
    
    @Nullable
    private TextView detailsText, tssText, ifText;

    @Nullable
    private LineChart chart;
    
    //-----------------------------------------------------------------------------------
    // Lifecycle
    //-----------------------------------------------------------------------------------
    
    public UIPlannedWorkoutItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIPlannedWorkoutItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }
    
    public UIPlannedWorkoutItem(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }
    
    @Override
    protected void initLayout(@NonNull Context context) {
        // attachToRoot is true, so the inflated children become children of this view and
        // findViewById below can find them.
        LayoutInflater.from(context).inflate(R.layout.ui_planned_workout_item, this, true);
        
        headerText = (TextView) findViewById(R.id.ui_pwo_li_header);
        detailsText = (TextView) findViewById(R.id.ui_pwo_li_details);
        durationText = (TextView) findViewById(R.id.ui_pwo_li_value);

        tssText = (TextView) findViewById(R.id.ui_pwo_tff);
        ifText = (TextView) findViewById(R.id.ui_pwo_if);

        chart = (LineChart) findViewById(R.id.ui_pwo_li_chart);
    }
    
    //-----------------------------------------------------------------------------------
    // View 
    //-----------------------------------------------------------------------------------
    
    public void showPlan(@NonNull CruxPlan cruxPlan, boolean dateInTitle) {
        // Start time for the verbose timing log at the end of the method.
        long t0 = TimePeriod.upTimeMs();

        Context context = getContext();
        
        CruxPlanActionType primaryActionType = cruxPlan.getPrimaryActionType();

        // A plan with no primary action type has nothing to plot, so the chart is cleared and
        // hidden, while the header and labels below are still filled.
        if (primaryActionType.isNone()) {
            chart.clear();
            chart.setVisibility(View.GONE);
            Log2.error(TAG, "refreshView", cruxPlan, "no primaryActionType");
        } else {

            final int greyColor = ContextCompat.getColor(context, R.color.grey_1);

            //------------------------------------------
            // Apply common graph attributes
            //------------------------------------------

            AxisBase leftAxis = null;

            // Right axis
            {
                AxisBase rightAxis = chart.getAxisRight();
                if (rightAxis != null) {
                    rightAxis.setDrawLabels(false);
                    rightAxis.setDrawGridLines(false);
                    rightAxis.setDrawAxisLine(false);
                }
            }

            // Left axis
            {
                leftAxis = chart.getAxisLeft();
                if (leftAxis != null) {
                    leftAxis.setDrawLabels(false);
                    leftAxis.setDrawGridLines(false);
                    leftAxis.setDrawAxisLine(false);

                    // The floor is fixed at 0, and the limit lines and maximum from an earlier
                    // showPlan are removed, so values from the plan drawn before do not carry
                    // over.
                    leftAxis.setAxisMinimum(0);
                    leftAxis.removeAllLimitLines();
                    leftAxis.resetAxisMaximum();
                }
            }

            // X axis
            {
                AxisBase xAxis = chart.getXAxis();
                if (xAxis != null) {
                    xAxis.setDrawLabels(false);
                    xAxis.setDrawGridLines(false);
                    xAxis.setDrawAxisLine(false);
                }
            }

            // Legend
            {
                Legend legend = chart.getLegend();
                if (legend != null) {
                    legend.setEnabled(false);
                }
            }

            // Description
            {
                if (chart.getDescription() != null) {
                    chart.getDescription().setEnabled(false);
                }
            }

            Integer referenceLine;

            // Picks the reference level by action type: the configured power FTP for absolute
            // power, 100 for percent of FTP, 8 for RPE; any other type gets no line.
            switch (primaryActionType) {
                case PWR_HI:
                case PWR_LO:
                    referenceLine = Integer.valueOf(StdCfgManager.getInstance().getPowerFtp());
                    break;
                case PERCENT_FTP_HI:
                case PERCENT_FTP_LO:
                    referenceLine = Integer.valueOf(100);
                    break;
                case RPE_HI:
                case RPE_LO:
                    referenceLine = Integer.valueOf(8);
                    break;
                default:
                    referenceLine = null;
                    break;
            }

            if (referenceLine != null) {
                // The reference is drawn as a grey horizontal line on the left axis; the axis can
                // be null, and then no line is added.
                LimitLine ll = new LimitLine(referenceLine);
                ll.setLineColor(greyColor);
                if (leftAxis != null) {
                    leftAxis.addLimitLine(ll);
                }
            }

            int graphPointCount = cruxPlan.getGraphPointCount();

            // Each point becomes an entry with x = progress seconds and y = action value.
            if (graphPointCount > 0) {
                LineDataSet dataSet = new LineDataSet(new ArrayList<>(), "");

                // Starting at 0 means the maximum stays 0 when all values are negative; it is only
                // compared with the reference line.
                double maxValue = 0;

                for (int ii = 0; ii < graphPointCount; ++ii) {
                    CruxPlanGraphPoint gp = cruxPlan.getGraphPoint(ii);
                    double progressSec = gp.getProgressSec();
                    double actionValue = gp.getActionValue();
                    Entry entry = new Entry((float) progressSec, (float) actionValue);
                    dataSet.addEntry(entry);

                    if (maxValue < actionValue) {
                        maxValue = actionValue;
                    }
                }

                // Raises the axis top to the reference level when every point is below it, so the
                // line stays in view. Example: a percent-of-FTP plan peaking at 85 gets a maximum
                // of 100. The cast truncates, so a peak of 99.6 compares as 99 and the axis is
                // still set to 100.
                if (referenceLine != null && referenceLine.intValue() > (int) maxValue) {
                    if (leftAxis != null) {
                        leftAxis.setAxisMaximum(referenceLine);
                    }
                }

                dataSet.setColor(greyColor);

                dataSet.setDrawCircles(false);
                // The fill uses full alpha in the line colour, so the area under the curve reads
                // as one solid grey profile.
                dataSet.setDrawFilled(true);

                dataSet.setFillAlpha(255);
                dataSet.setFillColor(greyColor);
                dataSet.setDrawValues(false);

                List<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataSet);

                LineData chartData = new LineData(dataSets);

                chart.setData(chartData);
                chart.setVisibility(View.VISIBLE);

            } else {
                Log2.error(TAG, "refreshView", cruxPlan, "graphable actionType but no data");
                chart.clear();
                chart.setVisibility(View.GONE);
            }
        }

        // These settings run on every path, including when the chart is hidden. Touch is off so
        // the item cannot pan or zoom, and the 15-unit offsets add space left, right and at the
        // bottom.
        chart.setDrawGridBackground(false);

        chart.setDrawBorders(false);
        chart.setTouchEnabled(false);
        chart.setExtraOffsets(15, 0, 15, 15);
        // Forces a redraw so the new data and axis settings appear.
        chart.invalidate();

        //------------------------------------------
        // Header
        //------------------------------------------

        String plannedBy = PlanLabels.getProviderName(context, cruxPlan.getCruxPlanProviderType());

        // The day label is appended only when dateInTitle is set and the start is at or after the
        // start of tomorrow. Plans for today or earlier, and plans with no start time, show the
        // provider name alone.
        if (dateInTitle) {
            final TimeInstant scheduledStartTime = cruxPlan.getScheduledStartTime();

            if (scheduledStartTime != null) {
                if (scheduledStartTime.getEpochMillis() >= TimeInstant.startOfTomorrow().getEpochMillis()) {
                    plannedBy += " - " + PlanLabels.getDayLabelString(context, scheduledStartTime);
                }
            }
        }

        headerText.setText(plannedBy);

        //------------------------------------------
        // Details
        //------------------------------------------

        double tss = cruxPlan.getActionValueNum(CruxPlanActionType.TSS, -1);
        // -1 is the default when the plan has no value, and it selects the hidden branches below.
        double intensityFactor = cruxPlan.getActionValueNum(CruxPlanActionType.IF, -1);

        String details = cruxPlan.getNameNonNull();

        // The suffixes need a strictly positive value, but the labels below need only >= 0. So a
        // TSS of 0 gets a "TSS:" label but no " + TSS" suffix.
        if (tss > 0)
            details += " + TSS";

        if (intensityFactor > 0)
            details += " + IF";

        detailsText.setText(details);

        //------------------------------------------
        // Duration
        //------------------------------------------

        final double durationSec = cruxPlan.getDurationSec(true);

        // A negative duration hides the text; zero still shows, as a formatted zero period.
        if (durationSec >= 0) {
            durationText.setText(TimePeriod.ofSeconds(durationSec).format("[H]:[mm]:[ss]"));
            durationText.setVisibility(View.VISIBLE);
        } else {
            durationText.setVisibility(View.GONE);
        }

        //-----------------------------------------------------
        // Labels
        //-----------------------------------------------------

        StdFormatter formatter = StdFormatter.getInstance();

        // TSS
        if (tss >= 0) {
            // Shown only when the plan carries a TSS value; the -1 default hides the label.
            String tssStr = "TSS: " + formatter.formatTss(tss);
            tssText.setVisibility(View.VISIBLE);
            tssText.setText(tssStr);
        } else {
            tssText.setVisibility(View.GONE);
        }

        // IF
        if (intensityFactor >= 0) {
            // Same rule as TSS: an IF of 0 is shown and the -1 default hides the label.
            String ifStr = "IF: " + formatter.formatIntensityFactor(intensityFactor);
            ifText.setVisibility(View.VISIBLE);
            ifText.setText(ifStr);
        } else {
            ifText.setVisibility(View.GONE);
        }

        // Logs the time spent on the whole render, measured from t0.
        Log2.verbose(TAG, "refreshView took", TimePeriod.msSince(t0), "ms");
    }

}
