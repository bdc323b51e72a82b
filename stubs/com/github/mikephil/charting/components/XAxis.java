// Stand-in for MPAndroidChart's XAxis: the horizontal axis of a chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;
    private float labelRotationAngle = 0f;
    private boolean avoidFirstLastClipping = false;

    /** Sets whether labels sit above or below the chart. */
    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    /** The label rotation angle in degrees. */
    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }

    /** Whether the first and last labels are kept inside the chart. */
    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }
}
