// Stand-in for MPAndroidChart's Entry: one x/y point of a chart data set.
package com.github.mikephil.charting.data;

public class Entry {
    private float x;
    private float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** The x value. */
    public float getX() {
        return x;
    }

    /** The y value. */
    public float getY() {
        return y;
    }

    /** Sets the x value. */
    public void setX(float x) {
        this.x = x;
    }

    /** Sets the y value. */
    public void setY(float y) {
        this.y = y;
    }

    @Override
    public String toString() {
        return "Entry x=" + x + " y=" + y;
    }
}
