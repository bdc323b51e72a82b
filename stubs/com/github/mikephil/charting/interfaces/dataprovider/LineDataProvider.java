// Stand-in for MPAndroidChart's LineDataProvider: what the line renderer reads from its chart.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.utils.Transformer;

public interface LineDataProvider {
    LineData getLineData();

    YAxis getAxis(YAxis.AxisDependency dependency);

    Transformer getTransformer(YAxis.AxisDependency dependency);
}
