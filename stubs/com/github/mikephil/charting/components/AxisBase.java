// Stand-in for MPAndroidChart's AxisBase: range, labels, grid and limit lines of one chart axis.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    /** Number of label values in use. */
    public int mEntryCount;
    private float[] entries = new float[0];
    private int labelCount = 6;
    private boolean forceLabels = false;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private int gridColor = Color.GRAY;
    private DashPathEffect gridDashPathEffect;
    private boolean customMin = false;
    private boolean customMax = false;
    private float axisMinimum = 0f;
    private float axisMaximum = 0f;
    private boolean centerAxisLabels = false;
    private final List<LimitLine> limitLines = new ArrayList<>();
    private IAxisValueFormatter valueFormatter;

    /** Whether grid lines are drawn. */
    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    /** Whether grid lines are drawn. */
    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    /** Whether the axis line is drawn. */
    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    /** Whether labels are drawn. */
    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    /** Whether labels are drawn. */
    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /** Sets the grid line color. */
    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    /** Draws the grid lines dashed. */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashPathEffect = new DashPathEffect(new float[] {lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDashPathEffect;
    }

    /** Fixes the lowest value of the axis. */
    public void setAxisMinimum(float min) {
        customMin = true;
        axisMinimum = min;
    }

    /** Fixes the highest value of the axis. */
    public void setAxisMaximum(float max) {
        customMax = true;
        axisMaximum = max;
    }

    /** Lets the data set the highest value again. */
    public void resetAxisMaximum() {
        customMax = false;
    }

    /** Lets the data set the lowest value again. */
    public void resetAxisMinimum() {
        customMin = false;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** Adds a limit line. */
    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    /** Removes all limit lines. */
    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    /** Sets the number of labels. */
    public void setLabelCount(int count) {
        labelCount = Math.max(2, count);
        forceLabels = false;
    }

    /** Sets the number of labels; when forced they are spread evenly from minimum to maximum. */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(force ? 0 : 2, count);
        forceLabels = force;
    }

    /** Whether labels sit between grid lines. */
    public boolean isCenterAxisLabelsEnabled() {
        return centerAxisLabels;
    }

    /** Sets how label values are written. */
    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** How label values are written. */
    public IAxisValueFormatter getValueFormatter() {
        if (valueFormatter == null) {
            valueFormatter = (value, axis) -> {
                if (value == Math.rint(value)) return String.valueOf((int) value);
                return String.format(java.util.Locale.US, "%.1f", value);
            };
        }
        return valueFormatter;
    }

    /**
     * Sets the range in effect from the data range, keeping a fixed minimum or maximum, and
     * computes the labels for it.
     */
    public void calculate(float dataMin, float dataMax) {
        float min = customMin ? axisMinimum : dataMin;
        float max = customMax ? axisMaximum : dataMax;
        if (max < min) {
            if (customMin) max = min + 1f; else min = max - 1f;
        }
        if (max == min) {
            max += 1f;
            if (!customMin) min -= 1f;
        }
        axisMinimum = min;
        axisMaximum = max;
        computeEntries(min, max);
    }

    /** The label values that were last computed. */
    public float[] getEntries() {
        return entries;
    }

    /** Computes the label values for the range that is shown. */
    public void computeEntries(float min, float max) {
        int count = labelCount;
        if (count <= 0 || max < min) {
            entries = new float[0];
        } else if (forceLabels || count == 1 || max == min) {
            entries = new float[count == 1 || max == min ? 1 : count];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = entries.length == 1 ? min : min + (max - min) * i / (entries.length - 1);
            }
        } else {
            double step = niceStep((max - min) / (count - 1));
            double first = Math.ceil(min / step) * step;
            List<Float> values = new ArrayList<>();
            for (double v = first; v <= max + step * 1e-6; v += step) {
                values.add((float) v);
            }
            entries = new float[values.size()];
            for (int i = 0; i < entries.length; i++) entries[i] = values.get(i);
        }
        mEntryCount = entries.length;
    }

    private static double niceStep(double raw) {
        if (raw <= 0) return 1;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double norm = raw / magnitude;
        double nice = norm <= 1 ? 1 : norm <= 2 ? 2 : norm <= 5 ? 5 : 10;
        return nice * magnitude;
    }
}
