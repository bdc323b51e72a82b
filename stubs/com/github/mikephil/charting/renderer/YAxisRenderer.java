// Stand-in for MPAndroidChart's YAxisRenderer: draws the labels, grid lines and limit lines of a value axis.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class YAxisRenderer extends AxisRenderer {
    /** The axis. */
    protected YAxis h;

    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        super(viewPortHandler, trans);
        this.h = yAxis;
    }

    @Override
    protected AxisBase axis() {
        return h;
    }

    /** Draws the labels. */
    public void g(Canvas c) {
        if (h == null || !h.isEnabled() || !h.isDrawLabelsEnabled()) {
            return;
        }
        float[] positions = n();
        styleLabelPaint();
        boolean left = h.getAxisDependency() == YAxis.AxisDependency.LEFT;
        boolean outside = h.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        float xOffset = Utils.dpToPx(h.getXOffset());
        float x;
        if (left == outside) {
            e.setTextAlign(Paint.Align.RIGHT);
            x = (left ? a_5.contentLeft() : a_5.contentRight()) - xOffset;
        } else {
            e.setTextAlign(Paint.Align.LEFT);
            x = (left ? a_5.contentLeft() : a_5.contentRight()) + xOffset;
        }
        k(c, x, positions, Utils.textHeight(e) / 3f);
    }

    /** The pixel positions of the labels, as x, y pairs. */
    protected float[] n() {
        float[] entries = h.getEntries();
        float[] positions = new float[entries.length * 2];
        for (int i = 0; i < entries.length; i++) {
            positions[i * 2 + 1] = entries[i];
        }
        trans.pointValuesToPixel(positions);
        return positions;
    }

    /** Draws each label at the fixed x position and its own y position plus the offset. */
    protected void k(Canvas c, float fixedPosition, float[] positions, float offset) {
        float[] entries = h.getEntries();
        int count = h.isDrawTopYLabelEntryEnabled() ? entries.length : entries.length - 1;
        for (int i = 0; i < count && i * 2 + 1 < positions.length; i++) {
            String text = h.getValueFormatter().getFormattedValue(entries[i], h);
            if (text != null) {
                c.drawText(text, fixedPosition, positions[i * 2 + 1] + offset, e);
            }
        }
    }

    /** Draws the horizontal grid lines, the zero line and the axis line. */
    public void renderGridLines(Canvas c) {
        if (!h.isEnabled()) {
            return;
        }
        if (h.isDrawGridLinesEnabled()) {
            styleGridPaint();
            float[] positions = n();
            for (int i = 1; i < positions.length; i += 2) {
                c.drawLine(a_5.contentLeft(), positions[i], a_5.contentRight(), positions[i], f);
            }
        }
        if (h.isDrawZeroLineEnabled()) {
            float[] zero = {0f, 0f};
            trans.pointValuesToPixel(zero);
            f.setPathEffect(null);
            c.drawLine(a_5.contentLeft(), zero[1], a_5.contentRight(), zero[1], f);
        }
        if (h.isDrawAxisLineEnabled()) {
            axisLinePaint.setColor(h.getGridColor());
            float x = h.getAxisDependency() == YAxis.AxisDependency.LEFT ? a_5.contentLeft() : a_5.contentRight();
            c.drawLine(x, a_5.contentTop(), x, a_5.contentBottom(), axisLinePaint);
        }
    }
}
