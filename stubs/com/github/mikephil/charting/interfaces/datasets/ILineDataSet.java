// Stand-in for MPAndroidChart's ILineDataSet: what the line renderer reads from a line data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.formatter.IFillFormatter;

public interface ILineDataSet extends ILineScatterCandleRadarDataSet {
    float getLineWidth();

    boolean isDrawFilledEnabled();

    int getFillColor();

    int getFillAlpha();

    boolean isDrawCirclesEnabled();

    float getCircleRadius();

    int getCircleColor(int index);

    /** Where the fill below the line ends, or null for the bottom of the axis. */
    IFillFormatter getFillFormatter();
}
