// Stand-in for MPAndroidChart's IFillFormatter: the y value where the fill below a line ends.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public interface IFillFormatter {
    /** The y value where the fill of the set ends. */
    float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider);
}
