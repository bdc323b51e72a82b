// Stand-in for MPAndroidChart's IAxisValueFormatter: writes an axis label value as text.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    /** The label text for the value. */
    String getFormattedValue(float value, AxisBase axis);
}
