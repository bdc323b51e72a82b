// Stand-in for MPAndroidChart's ILineScatterCandleRadarDataSet: a data set drawn with highlight lines.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineScatterCandleRadarDataSet extends IDataSet {
}
