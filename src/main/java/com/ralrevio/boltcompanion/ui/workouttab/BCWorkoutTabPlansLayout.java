/*
 * Shows the workout plan chosen for the workout tab, or an empty prompt when none is set. setPlan
 * switches between the empty views and the plan views and calls refreshView. refreshView draws the
 * plan's graph points as a filled line chart with an optional reference line and builds a summary
 * line of provider and metrics. A PlansLayoutListener receives change and clear requests. A click
 * on the whole layout asks for a change only while no plan is shown, and once a plan is shown the
 * icon opens a popup menu with change and clear.
 */
package com.ralrevio.boltcompanion.ui.workouttab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.log.Log2;
import app.units.TimePeriod;
import app.config2.StdCfgManager;
import app.fit.session.StdFormatter;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanGraphPoint;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.plan.PlanLabels;

import java.util.ArrayList;
import java.util.List;

public class BCWorkoutTabPlansLayout extends ConstraintLayout implements PopupMenu.OnMenuItemClickListener {

    @NonNull
    private static final String TAG = "BCWorkoutTabPlansLayout";

    @Nullable
    private TextView emptyTitleView;
    @Nullable
    private AppCompatImageView emptyIconView;
    @Nullable
    private TextView plansTitleView;
    @Nullable
    private TextView plansSubtitleView;
    @Nullable
    private TextView plansLine3View;
    @Nullable
    private AppCompatImageView plansIconView;
    @Nullable
    private LineChart chartView;
    @Nullable
    private PlansLayoutListener listener;

    // Whether a click on the whole layout asks to pick a plan (only while no plan is shown)
    private boolean clickEnabled = true;

    public BCWorkoutTabPlansLayout(@NonNull Context context) {
        super(context);
        setupViews(context);
    }

    /**
     * Needs every view bound by setupViews. The chart is fully reconfigured on each call, so one
     * plan can replace another without leaving old lines or limits behind. The time the call takes
     * is logged at verbose level.
     */
    private void refreshView(@NonNull CruxPlan cruxPlan) {
        long upTimeMs = TimePeriod.upTimeMs();

        Context context = getContext();
        CruxPlanActionType actionType = cruxPlan.getPrimaryActionType();

        // A plan without a primary action type has nothing to plot, so the chart is emptied,
        // hidden and the case logged as an error.
        if (actionType.isNone()) {
            chartView.clear();
            chartView.setVisibility(GONE);

            Log2.error(TAG, "refreshView", cruxPlan, "no primaryActionType");
        }
        else {
            int color = ContextCompat.getColor(context, R.color.grey_1);

            com.github.mikephil.charting.components.AxisBase yAxisRight = chartView.getAxisRight();
            if (yAxisRight != null) {
                yAxisRight.setDrawLabels(false);
                yAxisRight.setDrawGridLines(false);
                yAxisRight.setDrawAxisLine(false);
            }

            com.github.mikephil.charting.components.AxisBase yAxisLeft = chartView.getAxisLeft();
            if (yAxisLeft != null) {
                yAxisLeft.setDrawLabels(false);
                yAxisLeft.setDrawGridLines(false);
                yAxisLeft.setDrawAxisLine(false);

                // The y axis is pinned to start at zero. Limit lines and any maximum from a
                // previous plan are cleared before this plan's values are applied.
                yAxisLeft.setAxisMinimum(0);
                yAxisLeft.removeAllLimitLines();
                yAxisLeft.resetAxisMaximum();
            }

            com.github.mikephil.charting.components.AxisBase xAxis = chartView.getXAxis();
            if (xAxis != null) {
                xAxis.setDrawLabels(false);
                xAxis.setDrawGridLines(false);
                xAxis.setDrawAxisLine(false);
            }
            
            com.github.mikephil.charting.components.Legend legend = chartView.getLegend();
            if (legend != null) {
                legend.setEnabled(false);
            }

            if (chartView.getDescription() != null) {
                chartView.getDescription().setEnabled(false);
            }

            // The reference line marks a threshold that depends on the action type. Absolute power
            // targets use the configured power FTP, percent-of-FTP targets use 100, and RPE
            // targets use 8. Any other type gets no line.
            Integer limitValue;
            switch (actionType) {
                case PWR_LO:
                case PWR_HI:
                    StdCfgManager stdCfgManager = StdCfgManager.getInstance();
                    limitValue = stdCfgManager.getPowerFtp();
                    break;

                case PERCENT_FTP_LO:
                case PERCENT_FTP_HI:
                    limitValue = 100;
                    break;

                case RPE_HI:
                case RPE_LO:
                    limitValue = 8;
                    break;

                default:
                    limitValue = null;
                    break;
            }

            if (limitValue != null) {
                LimitLine limitLine = new LimitLine(limitValue);
                limitLine.setLineColor(color);

                if (yAxisLeft != null) {
                    yAxisLeft.addLimitLine(limitLine);
                }
            }

            int count = cruxPlan.getGraphPointCount();

            if (count > 0) {
                LineDataSet dataSet = new LineDataSet(new ArrayList<>(), "");
                double actionMax = 0;

                // Each point becomes an entry with progress seconds on x and the action value on
                // y. The largest y is tracked to size the axis.
                for (int ii=0; ii<count; ii++) {
                    CruxPlanGraphPoint graphPoint = cruxPlan.getGraphPoint(ii);

                    double x = graphPoint.getProgressSec();
                    double y = graphPoint.getActionValue();

                    dataSet.addEntry(new Entry((float) x, (float) y));

                    if (actionMax < y) {
                        actionMax = y;
                    }
                }

                // Raising the axis maximum to the limit keeps the reference line in view when the
                // plan never reaches it. For example, percent-FTP points peaking at 85.7 truncate
                // to 85, which is below 100, so the axis tops out at 100. A peak of 120 leaves the
                // axis to size itself.
                if (limitValue != null) {
                    if (limitValue > (int) actionMax && yAxisLeft != null) {
                        yAxisLeft.setAxisMaximum(limitValue);
                    }
                }

                // The data set is drawn as one opaque filled shape, in the same grey as the limit
                // line, with no point markers or value labels.
                dataSet.setColor(color);
                dataSet.setDrawCircles(false);
                dataSet.setDrawFilled(true);
                dataSet.setFillAlpha(255);
                dataSet.setFillColor(color);
                dataSet.setDrawValues(false);

                List<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataSet);

                LineData lineData = new  LineData(dataSets);
                chartView.setData(lineData);

                chartView.setVisibility(VISIBLE);
            }
            else {
                // A graphable type without points is handled like the no-type case: it is logged,
                // and the chart is cleared and hidden.
                Log2.error(TAG, "refreshView", cruxPlan, "graphable actionType but no data");
                chartView.clear();
                chartView.setVisibility(GONE);
            }
        }

        // These chart settings apply whether or not data was plotted. Touch is turned off, so the
        // chart only displays.
        chartView.setDrawGridBackground(false);
        chartView.setDrawBorders(false);
        chartView.setTouchEnabled(false);

        chartView.setExtraOffsets(15, 0, 15, 15);

        chartView.invalidate();

        plansSubtitleView.setText(cruxPlan.getNameNonNull());

        String line3 = PlanLabels.getProviderName(context, cruxPlan.getCruxPlanProviderType());

        // -1 is the default for metrics the plan lacks, so the >= 0 checks below append only the
        // metrics it actually has.
        double tss = cruxPlan.getActionValueNum(CruxPlanActionType.TSS, -1);
        double if_ = cruxPlan.getActionValueNum(CruxPlanActionType.IF, -1);
        double tscore = cruxPlan.getActionValueNum(CruxPlanActionType.TSCORE, -1);

        StdFormatter formatter = StdFormatter.getInstance();
        StdFormatter.UnitFormatter unitFormatter = StdFormatter.getFormatterFor(0);

        if (tss >= 0) {
            // The line always begins with the provider name. Each present metric is appended after
            // three tab characters, in the fixed order TSS, IF, TS, distance and duration.
            String subline3 = formatter.formatTss(tss) + " TSS";
            line3 += "\t\t\t" + subline3;
        }

        if (if_ >= 0) {
            String subline3 = formatter.formatIntensityFactor(if_) + " IF";
            line3 += "\t\t\t" + subline3;
        }

        if (tscore >= 0) {
            String subline3 = formatter.formatRounded(tscore) + " TS";
            line3 += "\t\t\t" + subline3;
        }

        double distanceM = cruxPlan.getDistanceM(false);
        if (distanceM >= 0) {
            String subline3 = unitFormatter.formatValueWithUnitsString(CruxDataType.DISTANCE, distanceM, "[v][u]");
            line3 += "\t\t\t" + subline3;
        }

        double durationS = cruxPlan.getDurationSec(true);
        if (durationS >= 0) {
            String subline3 = TimePeriod.ofSeconds(durationS).format("[H]:[mm]:[ss]");
            line3 += "\t\t\t" + subline3;
        }

        plansLine3View.setText(line3);

        Log2.verbose(TAG, "refreshView took", TimePeriod.msSince(upTimeMs), "ms");
    }

    private void setupViews(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.bc_workout_tab_plans_layout, this, true);

        emptyTitleView = findViewById(R.id.bc_wtpl_empty_title);
        emptyIconView = findViewById(R.id.bc_wtpl_empty_icon);

        plansTitleView = findViewById(R.id.bc_wtpl_plans_title);
        plansSubtitleView = findViewById(R.id.bc_wtpl_plans_subtitle);
        plansLine3View = findViewById(R.id.bc_wtpl_plans_line3);
        plansIconView  = findViewById(R.id.bc_wtpl_plans_icon);
        chartView = findViewById(R.id.bc_wtpl_plans_chart);
        
        // The request is sent only when a listener is set and clickEnabled is true.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (clickEnabled) {
                        listener.onChangeRequested();
                    }
                }
            }
        });

        // Each tap builds a fresh popup menu, themed through a ContextThemeWrapper, and sends item
        // clicks to onMenuItemClick on this layout.
        plansIconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();

                if (context == null) {
                    return;
                }

                ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.BCPopupMenu);

                PopupMenu popupMenu = new PopupMenu(wrapper, plansIconView);

                MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.bc_workout_tab_plans_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(BCWorkoutTabPlansLayout.this);
                popupMenu.show();
            }
        });
    }

    /**
     * A non-null plan hides the empty views, shows the plan views and redraws. The chart's
     * visibility is left to refreshView, because the chart stays hidden when the plan has nothing
     * to plot. Null restores the empty state and also hides the chart.
     */
    public void setPlan(@Nullable CruxPlan cruxPlan) {
        if (cruxPlan != null) {
            emptyTitleView.setVisibility(GONE);
            emptyIconView.setVisibility(GONE);

            plansTitleView.setVisibility(VISIBLE);
            plansSubtitleView.setVisibility(VISIBLE);
            plansLine3View.setVisibility(VISIBLE);
            plansIconView.setVisibility(VISIBLE);

            refreshView(cruxPlan);

            clickEnabled = false;
        }
        else {
            emptyTitleView.setVisibility(VISIBLE);
            emptyIconView.setVisibility(VISIBLE);

            plansTitleView.setVisibility(GONE);
            plansSubtitleView.setVisibility(GONE);
            plansLine3View.setVisibility(GONE);
            plansIconView.setVisibility(GONE);
            chartView.setVisibility(GONE);

            clickEnabled = true;
        }
    }

    /**
     * Returns true only when a listener is set and the item is change or clear. Otherwise the
     * click is reported as unhandled.
     */
    @Override
    public boolean onMenuItemClick(@NonNull MenuItem item) {
        if (listener != null) {
            switch (item.getItemId()) {
                case R.id.bc_wtpm_change:
                    listener.onChangeRequested();
                    return true;

                case R.id.bc_wtpm_clear:
                    listener.onClearRequested();
                    return true;

                default:
                    break;
            }
        }

        return false;
    }

    public void setEmptyTitle(@StringRes int res) {
        emptyTitleView.setText(res);
    }
    
    /**
     * Passing null removes the listener, after which layout clicks and menu items send nothing.
     */
    public void setOnPlansLayoutClickListener(@Nullable PlansLayoutListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the two requests this layout can raise, fired from the layout click and the
     * popup menu.
     */
    public interface PlansLayoutListener {
        void onChangeRequested();
        void onClearRequested();
    }

    public BCWorkoutTabPlansLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public BCWorkoutTabPlansLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }
}
