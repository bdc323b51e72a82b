// Stand-in for MPAndroidChart's LineDataSet: entries drawn as a line, optionally filled below and with circles.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet extends DataSet implements ILineDataSet {
    private int fillColor = Color.rgb(140, 234, 255);
    private int fillAlpha = 85;
    private boolean drawFilled = false;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private float circleRadius = 4f;
    private float circleHoleRadius = 2f;
    private final List<Integer> circleColors = new ArrayList<>();
    private IFillFormatter fillFormatter;

    public LineDataSet(List<? extends Entry> entries, String label) {
        super(entries, label);
        circleColors.add(Color.rgb(140, 234, 255));
    }

    /** Sets the color of the area below the line. */
    public void V1(int color) {
        fillColor = color;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    /** Sets the alpha (0..255) of the area below the line. */
    public void U1(int alpha) {
        fillAlpha = alpha;
    }

    @Override
    public int getFillAlpha() {
        return fillAlpha;
    }

    /** Whether the area below the line is filled. */
    public void O0(boolean filled) {
        drawFilled = filled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    /** Sets the line width. */
    public void X1(float width) {
        lineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    /** Whether each entry gets a circle. */
    public void n2(boolean enabled) {
        drawCircles = enabled;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    /** Whether the circles have a hole. */
    public void m2(boolean enabled) {
        drawCircleHole = enabled;
    }

    /** Sets the radius of the circle holes. */
    public void l2(float radius) {
        circleHoleRadius = radius;
    }

    /** Sets the circle radius. */
    public void j2(float radius) {
        circleRadius = radius;
    }

    @Override
    public float getCircleRadius() {
        return circleRadius;
    }

    /** Sets one circle color for all entries. */
    public void d2(int color) {
        circleColors.clear();
        circleColors.add(color);
    }

    /** Sets the circle colors that the entries take in turn. */
    public void f2(List<Integer> colors) {
        circleColors.clear();
        circleColors.addAll(colors);
        if (circleColors.isEmpty()) {
            circleColors.add(Color.TRANSPARENT);
        }
    }

    @Override
    public int getCircleColor(int index) {
        return circleColors.get(Math.abs(index) % circleColors.size());
    }

    /** Sets where the fill below the line ends. */
    public void o2(IFillFormatter formatter) {
        fillFormatter = formatter;
    }

    @Override
    public IFillFormatter l0() {
        return fillFormatter;
    }
}
