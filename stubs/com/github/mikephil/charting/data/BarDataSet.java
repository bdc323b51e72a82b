// Stand-in for MPAndroidChart's BarDataSet: entries drawn as bars.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet {
    private int barBorderColor;
    private float barBorderWidth = 0f;
    private int highLightAlpha = 120;

    public BarDataSet(List<? extends Entry> entries, String label) {
        super(entries, label);
    }

    /** Sets the color of the bar borders. */
    public void setBarBorderColor(int color) {
        barBorderColor = color;
    }

    public int getBarBorderColor() {
        return barBorderColor;
    }

    /** Sets the width of the bar borders. */
    public void setBarBorderWidth(float width) {
        barBorderWidth = width;
    }

    public float getBarBorderWidth() {
        return barBorderWidth;
    }

    /** Sets the alpha (0..255) of a highlighted bar. */
    public void setHighLightAlpha(int alpha) {
        highLightAlpha = alpha;
    }

    public int getHighLightAlpha() {
        return highLightAlpha;
    }
}
