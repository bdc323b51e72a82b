// Stand-in for MPAndroidChart's LimitLine: a labelled horizontal line at one axis value.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine extends ComponentBase {
    public enum LimitLabelPosition { LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM }

    private final float limit;
    private int lineColor = Color.rgb(237, 91, 91);
    private String label = "";
    private LimitLabelPosition labelPosition = LimitLabelPosition.RIGHT_TOP;

    public LimitLine(float limit) {
        this.limit = limit;
    }

    public float getLimit() {
        return limit;
    }

    /** Sets the line color. */
    public void setLineColor(int color) {
        lineColor = color;
    }

    public int getLineColor() {
        return lineColor;
    }

    /** Sets the label text. */
    public void setLabel(String label) {
        this.label = label == null ? "" : label;
    }

    public String getLabel() {
        return label;
    }

    /** Sets where the label sits. */
    public void setLabelPosition(LimitLabelPosition position) {
        labelPosition = position;
    }

    public LimitLabelPosition getLabelPosition() {
        return labelPosition;
    }
}
