// Stand-in for MPAndroidChart's Transformer: turns chart values into pixels of the view and back.
package com.github.mikephil.charting.utils;

public class Transformer {
    private final ViewPortHandler viewPortHandler;
    private float xMin;
    private float xRange = 1f;
    private float yMin;
    private float yRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    public void prepareMatrixValuePx(float xMin, float xRange, float yMin, float yRange) {
        this.xMin = xMin;
        this.xRange = xRange == 0f ? 1f : xRange;
        this.yMin = yMin;
        this.yRange = yRange == 0f ? 1f : yRange;
    }

    /**
     * Values map straight onto the content rectangle, so any zoom or pan is ignored, unlike the
     * matrices the library uses.
     */
    public float toPixelX(float x) {
        return viewPortHandler.contentLeft() + (x - xMin) / xRange * (viewPortHandler.contentRight() - viewPortHandler.contentLeft());
    }

    public float toPixelY(float y) {
        return viewPortHandler.contentBottom()
                - (y - yMin) / yRange * (viewPortHandler.contentBottom() - viewPortHandler.contentTop());
    }

    public float toValueX(float px) {
        float width = viewPortHandler.contentRight() - viewPortHandler.contentLeft();
        return width <= 0f ? xMin : xMin + (px - viewPortHandler.contentLeft()) / width * xRange;
    }

    /** Turns x, y value pairs into pixel pairs, in place. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = toPixelX(pts[i]);
            pts[i + 1] = toPixelY(pts[i + 1]);
        }
    }
}
