// Stand-in for MPAndroidChart's LineChart: a chart view that draws its data sets as plain lines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.renderer.LineChartRenderer;

/**
 * Delegates only to the settable renderer's drawData and drawHighlighted; the library chart also
 * runs its value and extras passes.
 */
public class LineChart extends Chart implements LineDataProvider {
    private LineChartRenderer renderer = new LineChartRenderer(this, animator, viewPortHandler);

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(LineChartRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public LineData getLineData() {
        return data instanceof LineData ? (LineData) data : null;
    }

    @Override
    protected void drawData(Canvas canvas) {
        renderer.drawData(canvas);
    }

    @Override
    protected void drawHighlightMarks(Canvas canvas, Highlight[] highlights) {
        renderer.drawHighlighted(canvas, highlights);
    }
}
