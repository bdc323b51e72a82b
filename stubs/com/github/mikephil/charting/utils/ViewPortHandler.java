// Stand-in for MPAndroidChart's ViewPortHandler: the rectangle of a chart view that the data is drawn in.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF content = new RectF();
    private float chartWidth;
    private float chartHeight;

    public void setChartDimens(float width, float height) {
        chartWidth = width;
        chartHeight = height;
    }

    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        content.set(offsetLeft, offsetTop, Math.max(offsetLeft, chartWidth - offsetRight),
                Math.max(offsetTop, chartHeight - offsetBottom));
    }

    public RectF getContentRect() {
        return content;
    }

    /** Left edge of the content. */
    public float contentLeft() {
        return content.left;
    }

    /** Right edge of the content. */
    public float contentRight() {
        return content.right;
    }

    public float contentTop() {
        return content.top;
    }

    public float contentBottom() {
        return content.bottom;
    }

    /** Space between the content and the right edge of the view. */
    public float offsetRight() {
        return chartWidth - content.right;
    }

    /** Whether the x pixel lies within the content, with a pixel of slack. */
    public boolean isInBoundsX(float x) {
        return x >= content.left - 1f && x <= content.right + 1f;
    }
}
