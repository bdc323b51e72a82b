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
    protected YAxis mYAxis;

    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        super(viewPortHandler, trans);
        this.mYAxis = yAxis;
    }

    @Override
    protected AxisBase axis() {
        return mYAxis;
    }

    /** Draws the labels. */
    public void renderAxisLabels(Canvas c) {
        if (mYAxis == null || !mYAxis.isEnabled() || !mYAxis.isDrawLabelsEnabled()) {
            return;
        }
        float[] positions = getTransformedPositions();
        styleLabelPaint();
        boolean left = mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        boolean outside = mYAxis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        float xOffset = Utils.dpToPx(mYAxis.getXOffset());
        float x;
        if (left == outside) {
            mAxisLabelPaint.setTextAlign(Paint.Align.RIGHT);
            x = (left ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight()) - xOffset;
        } else {
            mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
            x = (left ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight()) + xOffset;
        }
        drawYLabels(c, x, positions, Utils.textHeight(mAxisLabelPaint) / 3f);
    }

    /** The pixel positions of the labels, as x, y pairs. */
    protected float[] getTransformedPositions() {
        float[] entries = mYAxis.getEntries();
        float[] positions = new float[entries.length * 2];
        for (int i = 0; i < entries.length; i++) {
            positions[i * 2 + 1] = entries[i];
        }
        trans.pointValuesToPixel(positions);
        return positions;
    }

    /** Draws each label at the fixed x position and its own y position plus the offset. */
    protected void drawYLabels(Canvas c, float fixedPosition, float[] positions, float offset) {
        float[] entries = mYAxis.getEntries();
        int count = mYAxis.isDrawTopYLabelEntryEnabled() ? entries.length : entries.length - 1;
        for (int i = 0; i < count && i * 2 + 1 < positions.length; i++) {
            String text = mYAxis.getValueFormatter().getFormattedValue(entries[i], mYAxis);
            if (text != null) {
                c.drawText(text, fixedPosition, positions[i * 2 + 1] + offset, mAxisLabelPaint);
            }
        }
    }

    /** Draws the horizontal grid lines, the zero line and the axis line. */
    public void renderGridLines(Canvas c) {
        if (!mYAxis.isEnabled()) {
            return;
        }
        if (mYAxis.isDrawGridLinesEnabled()) {
            styleGridPaint();
            float[] positions = getTransformedPositions();
            for (int i = 1; i < positions.length; i += 2) {
                c.drawLine(mViewPortHandler.contentLeft(), positions[i], mViewPortHandler.contentRight(), positions[i], mGridPaint);
            }
        }
        // The zero line reuses the grid paint with its dash effect cleared, and the axis line
        // takes the grid color, both drawn here. The library draws the zero line with its own
        // zero-line color and width, and draws the axis line in renderAxisLine with the axis line
        // color.
        if (mYAxis.isDrawZeroLineEnabled()) {
            float[] zero = {0f, 0f};
            trans.pointValuesToPixel(zero);
            mGridPaint.setPathEffect(null);
            c.drawLine(mViewPortHandler.contentLeft(), zero[1], mViewPortHandler.contentRight(), zero[1], mGridPaint);
        }
        if (mYAxis.isDrawAxisLineEnabled()) {
            axisLinePaint.setColor(mYAxis.getGridColor());
            float x = mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
            c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), axisLinePaint);
        }
    }
}
