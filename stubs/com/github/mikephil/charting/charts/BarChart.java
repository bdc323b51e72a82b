// Stand-in for MPAndroidChart's BarChart: a chart view that draws its data sets as plain bars.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

/**
 * Draws entries as filled bars with optional borders, and highlighted entries as translucent bars
 * on top. Unlike the library, where this padding needs setFitBars(true), it always widens the x
 * range by half a bar on each side, and it never draws value labels.
 */
public class BarChart extends Chart {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getBarData() {
        return data instanceof BarData ? (BarData) data : null;
    }

    private float barWidth() {
        return data instanceof BarData ? ((BarData) data).getBarWidth() : 0.85f;
    }

    @Override
    protected float dataXMin() {
        return data.getXMin() - barWidth() / 2f;
    }

    @Override
    protected float dataXMax() {
        return data.getXMax() + barWidth() / 2f;
    }

    private RectF barRect(IDataSet set, Entry e) {
        Transformer trans = getTransformer(set.getAxisDependency());
        float half = barWidth() / 2f;
        float base = Math.max(0f, getAxis(set.getAxisDependency()).getAxisMinimum());
        return new RectF(trans.toPixelX(e.getX() - half), trans.toPixelY(Math.max(e.getY(), base)),
                trans.toPixelX(e.getX() + half), trans.toPixelY(Math.min(e.getY(), base)));
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (IDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                RectF bar = barRect(set, set.getEntryForIndex(i));
                barPaint.setStyle(Paint.Style.FILL);
                barPaint.setColor(set.getColor(i));
                canvas.drawRect(bar, barPaint);
                if (set instanceof BarDataSet && ((BarDataSet) set).getBarBorderWidth() > 0f) {
                    barPaint.setStyle(Paint.Style.STROKE);
                    barPaint.setStrokeWidth(Utils.dpToPx(((BarDataSet) set).getBarBorderWidth()));
                    barPaint.setColor(((BarDataSet) set).getBarBorderColor());
                    canvas.drawRect(bar, barPaint);
                }
            }
        }
    }

    @Override
    protected void drawHighlightMarks(Canvas canvas, Highlight[] highlights) {
        for (Highlight h : highlights) {
            IDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
            Entry e = data.getEntryForHighlight(h);
            if (set == null || e == null || !set.isHighlightEnabled()) continue;
            int color = set.getHighLightColor();
            int alpha = set instanceof BarDataSet ? ((BarDataSet) set).getHighLightAlpha() : 120;
            barPaint.setStyle(Paint.Style.FILL);
            barPaint.setColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
            canvas.drawRect(barRect(set, e), barPaint);
        }
    }
}
