// Stand-in for MPAndroidChart's OnChartValueSelectedListener: a tap selected an entry, or nothing.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    /** An entry was selected. */
    void onValueSelected(Entry e, Highlight h);

    /** The selection was cleared. */
    void onNothingSelected();
}
