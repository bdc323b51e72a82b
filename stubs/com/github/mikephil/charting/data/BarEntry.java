// Stand-in for MPAndroidChart's BarEntry: the x/y point of one bar.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}
