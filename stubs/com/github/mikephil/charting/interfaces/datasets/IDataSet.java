// Stand-in for MPAndroidChart's IDataSet: what the chart reads from any data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

public interface IDataSet {
    /** The entry at the index, or null. */
    Entry H(int index);

    /** Number of entries. */
    int g1();

    /** Largest y value. */
    float w();

    /** Smallest y value. */
    float C();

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
