// Stand-in for MPAndroidChart's XAxisRenderer: draws the labels and vertical grid lines of the x axis.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer extends AxisRenderer {
    protected final XAxis axisX;
    /** Path reused for the grid lines. */
    protected Path i = new Path();
    private final RectF gridClippingRect = new RectF();

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, trans);
        this.axisX = xAxis;
    }

    @Override
    protected AxisBase axis() {
        return axisX;
    }

    /** Draws the vertical grid lines. */
    public void i(Canvas c) {
        if (!axisX.isDrawGridLinesEnabled() || !axisX.isEnabled()) {
            return;
        }
        int restoreCount = c.save();
        c.clipRect(o());
        float[] entries = axisX.getEntries();
        float[] positions = new float[entries.length * 2];
        for (int k = 0; k < positions.length; k += 2) {
            positions[k] = entries[k / 2];
            positions[k + 1] = entries[k / 2];
        }
        trans.pointValuesToPixel(positions);
        r();
        i.reset();
        for (int k = 0; k < positions.length; k += 2) {
            l(c, positions[k], positions[k + 1], i);
        }
        c.restoreToCount(restoreCount);
    }

    /** Sets up the grid paint from the axis. */
    protected void r() {
        styleGridPaint();
    }

    /** The rectangle the grid lines are clipped to. */
    public RectF o() {
        gridClippingRect.set(a_5.getContentRect());
        gridClippingRect.inset(-f.getStrokeWidth(), 0f);
        return gridClippingRect;
    }

    /** Draws one vertical grid line at the x pixel. */
    protected void l(Canvas c, float x, float y, Path path) {
        path.moveTo(x, a_5.contentBottom());
        path.lineTo(x, a_5.contentTop());
        c.drawPath(path, f);
        path.reset();
    }

    /** Draws the labels above or below the content. */
    public void renderAxisLabels(Canvas c) {
        if (!axisX.isEnabled() || !axisX.isDrawLabelsEnabled()) {
            return;
        }
        styleLabelPaint();
        e.setTextAlign(Paint.Align.LEFT);
        float yOffset = Utils.dpToPx(4f);
        if (axisX.getPosition() == XAxis.XAxisPosition.TOP) {
            n(c, a_5.contentTop() - yOffset, new MPPointF(0.5f, 1f));
        } else {
            n(c, a_5.contentBottom() + yOffset, new MPPointF(0.5f, 0f));
        }
        if (axisX.isDrawAxisLineEnabled()) {
            axisLinePaint.setColor(axisX.getGridColor());
            float y = axisX.getPosition() == XAxis.XAxisPosition.TOP ? a_5.contentTop() : a_5.contentBottom();
            c.drawLine(a_5.contentLeft(), y, a_5.contentRight(), y, axisLinePaint);
        }
    }

    /** Draws the labels at the fixed y position. */
    protected void n(Canvas c, float fixedPosition, MPPointF anchor) {
        float[] entries = axisX.getEntries();
        float[] positions = new float[entries.length * 2];
        for (int k = 0; k < positions.length; k += 2) {
            positions[k] = entries[k / 2];
        }
        trans.pointValuesToPixel(positions);
        for (int k = 0; k < positions.length; k += 2) {
            float x = positions[k];
            if (!a_5.isInBoundsX(x)) {
                continue;
            }
            String label = axisX.getValueFormatter().getFormattedValue(entries[k / 2], axisX);
            if (label != null) {
                m(c, label, x, fixedPosition, anchor, axisX.getLabelRotationAngle());
            }
        }
    }

    /** Draws one label; the anchor says which part of the text sits on the point. */
    protected void m(Canvas c, String text, float x, float y, MPPointF anchor, float angleDegrees) {
        e.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = e.getFontMetrics();
        float width = e.measureText(text);
        float height = fm.descent - fm.ascent;
        int restoreCount = c.save();
        if (angleDegrees != 0f) {
            c.rotate(angleDegrees, x, y);
        }
        c.drawText(text, x - width * anchor.x, y - height * anchor.y - fm.ascent, e);
        c.restoreToCount(restoreCount);
    }
}
