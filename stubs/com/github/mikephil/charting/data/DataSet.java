// Stand-in for MPAndroidChart's DataSet: a labelled list of entries with the style the chart draws it in.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet implements IDataSet {
    protected final List<Entry> entries;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private float yMin = Float.MAX_VALUE;
    private float yMax = -Float.MAX_VALUE;
    private float xMin = Float.MAX_VALUE;
    private float xMax = -Float.MAX_VALUE;
    private boolean highlightEnabled = true;
    private int highLightColor = Color.rgb(255, 187, 115);
    private float highlightLineWidth = 0.5f;
    private boolean drawValues = true;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public DataSet(List<? extends Entry> entries, String label) {
        this.entries = new ArrayList<>(entries == null ? new ArrayList<Entry>() : entries);
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
        calcMinMax();
    }

    /** Adds an entry at the end and widens the bounds. */
    public boolean addEntry(Entry e) {
        if (e == null) {
            return false;
        }
        entries.add(e);
        include(e);
        return true;
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public float getYMax() {
        return yMax;
    }

    @Override
    public float getYMin() {
        return yMin;
    }

    @Override
    public float getXMin() {
        return xMin;
    }

    @Override
    public float getXMax() {
        return xMax;
    }

    /** Recomputes the bounds after entries were changed in place. */
    public void calcMinMax() {
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        for (Entry e : entries) {
            include(e);
        }
    }

    private void include(Entry e) {
        yMin = Math.min(yMin, e.getY());
        yMax = Math.max(yMax, e.getY());
        xMin = Math.min(xMin, e.getX());
        xMax = Math.max(xMax, e.getX());
    }

    @Override
    public Entry getEntryForXValue(float x) {
        Entry best = null;
        for (Entry e : entries) {
            if (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x)) {
                best = e;
            }
        }
        return best;
    }

    /** Sets one color for the whole set. */
    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    /** Sets the colors that the entries take in turn. */
    public void setColors(int... newColors) {
        colors.clear();
        for (int c : newColors) {
            colors.add(c);
        }
    }

    @Override
    public int getColor(int index) {
        return colors.get(Math.abs(index) % colors.size());
    }

    /** Enables or disables highlighting of this set. */
    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    @Override
    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    /** Sets the color of the highlight line. */
    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    @Override
    public int getHighLightColor() {
        return highLightColor;
    }

    /** Sets the width of the highlight line. */
    public void setHighlightLineWidth(float width) {
        highlightLineWidth = width;
    }

    @Override
    public float getHighlightLineWidth() {
        return highlightLineWidth;
    }

    /** Whether the values are written beside the points. */
    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    /** Which y axis the set is drawn against. */
    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    @Override
    public String getLabel() {
        return label;
    }
}
