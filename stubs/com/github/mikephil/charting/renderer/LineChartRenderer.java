// Stand-in for MPAndroidChart's LineChartRenderer: draws line data sets as plain lines, fills and circles.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineScatterCandleRadarDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * This stub ignores the animator and the library's line modes: every set is drawn as straight
 * segments, as if fully animated, with no value labels and no circle holes.
 */
public class LineChartRenderer {
    protected final LineDataProvider chart;
    protected final ChartAnimator animator;
    protected final ViewPortHandler viewPortHandler;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        this.chart = chart;
        this.animator = animator;
        this.viewPortHandler = viewPortHandler;
    }

    public void drawData(Canvas c) {
        LineData data = chart.getLineData();
        if (data == null) {
            return;
        }
        for (IDataSet set : data.getDataSets()) {
            if (set instanceof ILineDataSet && set.getEntryCount() > 0) {
                drawDataSet(c, (ILineDataSet) set);
            }
        }
    }

    protected void drawDataSet(Canvas c, ILineDataSet set) {
        Transformer trans = chart.getTransformer(set.getAxisDependency());
        int count = set.getEntryCount();
        Path line = new Path();
        float firstX = 0f;
        float lastX = 0f;
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = trans.toPixelX(e.getX());
            float y = trans.toPixelY(e.getY());
            if (i == 0) {
                line.moveTo(x, y);
                firstX = x;
            } else {
                line.lineTo(x, y);
            }
            lastX = x;
        }
        if (set.isDrawFilledEnabled() && count > 1) {
            // A null formatter falls back to the axis minimum here, while in the library every
            // line set carries a default formatter that can end the fill at zero or at the axis
            // maximum, depending on the signs of the values.
            float fillMin = set.getFillFormatter() != null
                    ? set.getFillFormatter().getFillLinePosition(set, chart)
                    : chart.getAxis(set.getAxisDependency()).getAxisMinimum();
            float baseline = trans.toPixelY(fillMin);
            Path fill = new Path(line);
            fill.lineTo(lastX, baseline);
            fill.lineTo(firstX, baseline);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            int color = set.getFillColor();
            paint.setColor(Color.argb(set.getFillAlpha(), Color.red(color), Color.green(color), Color.blue(color)));
            c.drawPath(fill, paint);
        }
        if (set.getLineWidth() > 0f && Color.alpha(set.getColor(0)) != 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Utils.dpToPx(set.getLineWidth()));
            paint.setColor(set.getColor(0));
            c.drawPath(line, paint);
        }
        if (set.isDrawCirclesEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            float radius = Utils.dpToPx(set.getCircleRadius());
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                paint.setColor(set.getCircleColor(i));
                c.drawCircle(trans.toPixelX(e.getX()), trans.toPixelY(e.getY()), radius, paint);
            }
        }
    }

    /** Draws the highlight lines of the highlighted entries. */
    public void drawHighlighted(Canvas c, Highlight[] highlights) {
        LineData data = chart.getLineData();
        if (data == null || highlights == null) {
            return;
        }
        for (Highlight h : highlights) {
            IDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
            if (!(set instanceof ILineScatterCandleRadarDataSet) || !set.isHighlightEnabled()) {
                continue;
            }
            Entry e = set.getEntryForXValue(h.getX());
            if (e == null) {
                continue;
            }
            Transformer trans = chart.getTransformer(set.getAxisDependency());
            drawHighlightLines(c, trans.toPixelX(e.getX()), trans.toPixelY(e.getY()), (ILineScatterCandleRadarDataSet) set);
        }
    }

    protected void drawHighlightLines(Canvas c, float x, float y, ILineScatterCandleRadarDataSet set) {
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setColor(set.getHighLightColor());
        highlightPaint.setStrokeWidth(Utils.dpToPx(set.getHighlightLineWidth()));
        // Only the vertical line is drawn here, while the library can also draw a horizontal
        // highlight line through the point.
        c.drawLine(x, viewPortHandler.contentTop(), x, viewPortHandler.contentBottom(), highlightPaint);
    }
}
