// Stand-in for MPAndroidChart's Highlight: a selected x value in one data set.
package com.github.mikephil.charting.highlight;

/**
 * Unlike the library's Highlight, this stub has no getY or getStackIndex, and toString omits y.
 */
public class Highlight {
    private final float x;
    private final float y;
    private final int dataSetIndex;
    private final int stackIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
        this.stackIndex = -1;
    }

    public Highlight(float x, int dataSetIndex, int stackIndex) {
        this.x = x;
        this.y = Float.NaN;
        this.dataSetIndex = dataSetIndex;
        this.stackIndex = stackIndex;
    }

    public float getX() {
        return x;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }

    @Override
    public String toString() {
        return "Highlight x=" + x + " dataSetIndex=" + dataSetIndex;
    }
}
