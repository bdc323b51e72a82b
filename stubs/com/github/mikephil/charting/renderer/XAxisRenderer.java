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
    protected Path mRenderGridLinesPath = new Path();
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
    public void renderGridLines(Canvas c) {
        if (!axisX.isDrawGridLinesEnabled() || !axisX.isEnabled()) {
            return;
        }
        int restoreCount = c.save();
        c.clipRect(getGridClippingRect());
        float[] entries = axisX.getEntries();
        float[] positions = new float[entries.length * 2];
        for (int k = 0; k < positions.length; k += 2) {
            positions[k] = entries[k / 2];
            positions[k + 1] = entries[k / 2];
        }
        trans.pointValuesToPixel(positions);
        setupGridPaint();
        mRenderGridLinesPath.reset();
        for (int k = 0; k < positions.length; k += 2) {
            drawGridLine(c, positions[k], positions[k + 1], mRenderGridLinesPath);
        }
        c.restoreToCount(restoreCount);
    }

    /** Sets up the grid paint from the axis. */
    protected void setupGridPaint() {
        styleGridPaint();
    }

    /** The rectangle the grid lines are clipped to. */
    public RectF getGridClippingRect() {
        gridClippingRect.set(mViewPortHandler.getContentRect());
        gridClippingRect.inset(-mGridPaint.getStrokeWidth(), 0f);
        return gridClippingRect;
    }

    /** Draws one vertical grid line at the x pixel. */
    protected void drawGridLine(Canvas c, float x, float y, Path path) {
        path.moveTo(x, mViewPortHandler.contentBottom());
        path.lineTo(x, mViewPortHandler.contentTop());
        c.drawPath(path, mGridPaint);
        path.reset();
    }

    /** Draws the labels above or below the content. */
    public void renderAxisLabels(Canvas c) {
        if (!axisX.isEnabled() || !axisX.isDrawLabelsEnabled()) {
            return;
        }
        styleLabelPaint();
        mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
        float yOffset = Utils.dpToPx(4f);
        // Only TOP puts the labels above the content; every other position, including TOP_INSIDE,
        // BOTTOM_INSIDE and BOTH_SIDED, falls through to the bottom. The gap is a fixed 4 dp, and
        // the axis's own y offset is ignored. The library reads that offset and places each of
        // those positions separately.
        if (axisX.getPosition() == XAxis.XAxisPosition.TOP) {
            drawLabels(c, mViewPortHandler.contentTop() - yOffset, new MPPointF(0.5f, 1f));
        } else {
            drawLabels(c, mViewPortHandler.contentBottom() + yOffset, new MPPointF(0.5f, 0f));
        }
        // The axis line is drawn here using the grid color. The library draws it in
        // renderAxisLine, with the axis line color and width.
        if (axisX.isDrawAxisLineEnabled()) {
            axisLinePaint.setColor(axisX.getGridColor());
            float y = axisX.getPosition() == XAxis.XAxisPosition.TOP ? mViewPortHandler.contentTop() : mViewPortHandler.contentBottom();
            c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, axisLinePaint);
        }
    }

    /** Draws the labels at the fixed y position. */
    protected void drawLabels(Canvas c, float fixedPosition, MPPointF anchor) {
        float[] entries = axisX.getEntries();
        float[] positions = new float[entries.length * 2];
        for (int k = 0; k < positions.length; k += 2) {
            positions[k] = entries[k / 2];
        }
        trans.pointValuesToPixel(positions);
        for (int k = 0; k < positions.length; k += 2) {
            float x = positions[k];
            if (!mViewPortHandler.isInBoundsX(x)) {
                continue;
            }
            String label = axisX.getValueFormatter().getFormattedValue(entries[k / 2], axisX);
            if (label != null) {
                drawLabel(c, label, x, fixedPosition, anchor, axisX.getLabelRotationAngle());
            }
        }
    }

    /** Draws one label; the anchor says which part of the text sits on the point. */
    protected void drawLabel(Canvas c, String text, float x, float y, MPPointF anchor, float angleDegrees) {
        mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = mAxisLabelPaint.getFontMetrics();
        float width = mAxisLabelPaint.measureText(text);
        float height = fm.descent - fm.ascent;
        int restoreCount = c.save();
        if (angleDegrees != 0f) {
            c.rotate(angleDegrees, x, y);
        }
        c.drawText(text, x - width * anchor.x, y - height * anchor.y - fm.ascent, mAxisLabelPaint);
        c.restoreToCount(restoreCount);
    }
}
