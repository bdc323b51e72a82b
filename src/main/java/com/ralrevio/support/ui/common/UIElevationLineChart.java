/*
 * A UIItemView that inflates a layout holding a MPAndroidChart LineChart and draws an elevation
 * profile on it. initLayout assigns the chart, and setElevationData later uses it. That call hides
 * the axes, grid, legend and description, adds a labelled limit line at the maximum, fills the
 * area under the line and disables touch. Because the limit lines and the axis maximum are reset
 * on each call, it can be called again with new data without stacking limit lines.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

import com.ralrevio.boltcompanion.R;

public class UIElevationLineChart extends UIItemView {
    @Nullable
    private LineChart chart;

    @Override protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.ui_elevation_line_chart, this, true);
        chart = findViewById(R.id.ui_elevation_line_chart);
    }

    public void setElevationData(@NonNull ArrayList<Entry> entries, double maxElevation) {
        // An empty list clears the data and redraws, but leaves the axis setup from any earlier
        // call as it was.
        if (entries.size() == 0) {
            chart.clear();
            chart.invalidate();
            return;
        }

        Context context = this.getContext();

        // Without a context, the color cannot be resolved, so the chart stays as it was.
        if (context == null) {
            return;
        }

        final int color = ContextCompat.getColor(context, R.color.grey_3);

        AxisBase rightAxis = chart.getAxisRight();
        if (rightAxis != null) {
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawAxisLine(false);
        }

        AxisBase leftAxis = chart.getAxisLeft();
        if (leftAxis != null) {
            leftAxis.setDrawLabels(false);
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawAxisLine(false);
            // Old limit lines are removed and the maximum reset so a repeated call does not stack
            // lines; a new maximum is set below.
            leftAxis.setAxisMinimum(0f);
            leftAxis.removeAllLimitLines();
            leftAxis.resetAxisMaximum();
        }

        AxisBase xAxis = chart.getXAxis();
        if (xAxis != null) {
            xAxis.setDrawLabels(false);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
        }

        Legend legend = chart.getLegend();
        if (legend != null) {
            legend.setEnabled(false);
        }

        // Limit line at the maximum elevation, labelled with its value
        LimitLine ll = new LimitLine((float) maxElevation);
        ll.setLineColor(color);
        // The label truncates toward zero, so 123.9 shows as "123".
        ll.setLabel(Integer.valueOf((int)maxElevation).toString());
        ll.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);

        if (leftAxis != null) {
            leftAxis.addLimitLine(ll);
            // Leaves 35% headroom above the limit line for its label; a maximum of 200 gives an
            // axis top of 270.
            leftAxis.setAxisMaximum((float) (maxElevation + (0.35 * maxElevation)));
        }

        if (chart.getDescription() != null) {
            chart.getDescription().setEnabled(false);
        }

        // The label stays empty because the legend is disabled.
        LineDataSet lineDataSet = new LineDataSet(entries, "");
        lineDataSet.setColor(color);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawFilled(true);
        // A fully opaque fill in the line color draws the profile as a solid silhouette.
        lineDataSet.setFillAlpha(255);
        lineDataSet.setFillColor(color);
        lineDataSet.setDrawValues(false);

        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(lineDataSet);

        LineData data = new LineData(dataSets);

        chart.setData(data);

        chart.setDrawGridBackground(false);
        chart.setDrawBorders(false);
        chart.setTouchEnabled(false);
        // Zero minimum offset lets the plot reach the view edges, since no axes or labels are
        // drawn.
        chart.setMinOffset(0f);
        chart.invalidate();
    }

    public UIElevationLineChart(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public UIElevationLineChart(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIElevationLineChart(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }
}
