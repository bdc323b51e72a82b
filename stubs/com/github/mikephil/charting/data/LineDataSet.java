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
    public void setFillColor(int color) {
        fillColor = color;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    /** Sets the alpha (0..255) of the area below the line. */
    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    @Override
    public int getFillAlpha() {
        return fillAlpha;
    }

    /** Whether the area below the line is filled. */
    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    /** Sets the line width. */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    /** Whether each entry gets a circle. */
    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    /** Whether the circles have a hole. */
    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    /** Sets the radius of the circle holes. */
    public void setCircleHoleRadius(float radius) {
        circleHoleRadius = radius;
    }

    /** Sets the circle radius. */
    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    @Override
    public float getCircleRadius() {
        return circleRadius;
    }

    /** Sets one circle color for all entries. */
    public void setCircleColor(int color) {
        circleColors.clear();
        circleColors.add(color);
    }

    /** Sets the circle colors that the entries take in turn. */
    public void setCircleColors(List<Integer> colors) {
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
    public void setFillFormatter(IFillFormatter formatter) {
        fillFormatter = formatter;
    }

    @Override
    public IFillFormatter getFillFormatter() {
        return fillFormatter;
    }
}
