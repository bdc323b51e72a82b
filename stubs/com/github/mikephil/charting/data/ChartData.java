// Stand-in for MPAndroidChart's ChartData: the data sets that one chart shows, with their joint bounds.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData {
    protected final List<IDataSet> dataSets = new ArrayList<>();

    protected ChartData(List<? extends IDataSet> sets) {
        if (sets != null) {
            dataSets.addAll(sets);
        }
    }

    /** Number of data sets. */
    public int getDataSetCount() {
        return dataSets.size();
    }

    public List<IDataSet> getDataSets() {
        return dataSets;
    }

    public IDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    /** Number of entries over all data sets. */
    public int getEntryCount() {
        int count = 0;
        for (IDataSet set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    /** Largest x value. */
    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (IDataSet set : dataSets) {
            if (set.getEntryCount() > 0) max = Math.max(max, set.getXMax());
        }
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    /** Smallest x value. */
    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (IDataSet set : dataSets) {
            if (set.getEntryCount() > 0) min = Math.min(min, set.getXMin());
        }
        return min == Float.MAX_VALUE ? 0f : min;
    }

    /** Largest y value. */
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (IDataSet set : dataSets) {
            if (set.getEntryCount() > 0) max = Math.max(max, set.getYMax());
        }
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    /** Smallest y value. */
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (IDataSet set : dataSets) {
            if (set.getEntryCount() > 0) min = Math.min(min, set.getYMin());
        }
        return min == Float.MAX_VALUE ? 0f : min;
    }

    /** Largest y value of the sets drawn against one axis, or NaN when there are none. */
    public float getYMax(YAxis.AxisDependency dependency) {
        float max = Float.NaN;
        for (IDataSet set : dataSets) {
            if (set.getEntryCount() > 0 && set.getAxisDependency() == dependency) {
                max = Float.isNaN(max) ? set.getYMax() : Math.max(max, set.getYMax());
            }
        }
        return max;
    }

    /** Smallest y value of the sets drawn against one axis, or NaN when there are none. */
    public float getYMin(YAxis.AxisDependency dependency) {
        float min = Float.NaN;
        for (IDataSet set : dataSets) {
            if (set.getEntryCount() > 0 && set.getAxisDependency() == dependency) {
                min = Float.isNaN(min) ? set.getYMin() : Math.min(min, set.getYMin());
            }
        }
        return min;
    }

    public Entry getEntryForHighlight(Highlight highlight) {
        IDataSet set = getDataSetByIndex(highlight.getDataSetIndex());
        return set == null ? null : set.getEntryForXValue(highlight.getX());
    }

    /** Whether the values are written beside the points, for every data set. */
    public void setDrawValues(boolean enabled) {
        for (IDataSet set : dataSets) {
            if (set instanceof DataSet) {
                ((DataSet) set).setDrawValues(enabled);
            }
        }
    }
}
