// Stand-in for MPAndroidChart's IDataSet: what the chart reads from any data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

public interface IDataSet {
    /** The entry at the index, or null. */
    Entry getEntryForIndex(int index);

    /** Number of entries. */
    int getEntryCount();

    /** Largest y value. */
    float getYMax();

    /** Smallest y value. */
    float getYMin();

    float getXMin();

    float getXMax();

    int getColor(int index);

    int getHighLightColor();

    float getHighlightLineWidth();

    boolean isHighlightEnabled();

    YAxis.AxisDependency getAxisDependency();

    String getLabel();

    /** The entry whose x value is closest to x, or null when the set is empty. */
    Entry getEntryForXValue(float x);
}
