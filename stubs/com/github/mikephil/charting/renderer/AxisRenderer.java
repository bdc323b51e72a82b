// Stand-in for MPAndroidChart's AxisRenderer: the paints and view port shared by the axis renderers.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class AxisRenderer {
    /** The view port. */
    protected ViewPortHandler mViewPortHandler;
    protected Transformer trans;
    /** Paint of the labels. */
    protected Paint mAxisLabelPaint;
    /** Paint of the grid lines. */
    protected Paint mGridPaint;
    /** Paint of the limit lines and their labels. */
    protected Paint mLimitLinePaint;
    protected Paint axisLinePaint;

    protected AxisRenderer(ViewPortHandler viewPortHandler, Transformer trans) {
        this.mViewPortHandler = viewPortHandler;
        this.trans = trans;
        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaint = new Paint();
        mGridPaint.setStyle(Paint.Style.STROKE);
        mLimitLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisLinePaint = new Paint();
        axisLinePaint.setStyle(Paint.Style.STROKE);
    }

    protected abstract AxisBase axis();

    protected void styleLabelPaint() {
        AxisBase axis = axis();
        mAxisLabelPaint.setTypeface(axis.getTypeface());
        mAxisLabelPaint.setTextSize(Utils.dpToPx(axis.getTextSize()));
        mAxisLabelPaint.setColor(axis.getTextColor());
    }

    protected void styleGridPaint() {
        AxisBase axis = axis();
        mGridPaint.setColor(axis.getGridColor());
        // The width is fixed at 1 dp here, while the library takes it from the axis grid line
        // width setting.
        mGridPaint.setStrokeWidth(Utils.dpToPx(1f));
        mGridPaint.setPathEffect(axis.getGridDashPathEffect());
    }

    /** Draws the horizontal limit lines of a value axis. */
    public void renderLimitLines(Canvas c) {
        AxisBase axis = axis();
        if (!axis.isEnabled()) {
            return;
        }
        Path path = new Path();
        for (LimitLine line : axis.getLimitLines()) {
            if (!line.isEnabled()) continue;
            float[] pt = {0f, line.getLimit()};
            trans.pointValuesToPixel(pt);
            mLimitLinePaint.setStyle(Paint.Style.STROKE);
            mLimitLinePaint.setColor(line.getLineColor());
            // The width is fixed at 1 dp with no dash effect, where the library uses the limit
            // line's own width and dash path effect.
            mLimitLinePaint.setStrokeWidth(Utils.dpToPx(1f));
            path.reset();
            path.moveTo(mViewPortHandler.contentLeft(), pt[1]);
            path.lineTo(mViewPortHandler.contentRight(), pt[1]);
            c.drawPath(path, mLimitLinePaint);
            if (!line.getLabel().isEmpty()) {
                // The label keeps the line color here, while the library switches the paint to the
                // limit line's text color and typeface.
                mLimitLinePaint.setStyle(Paint.Style.FILL);
                mLimitLinePaint.setTextSize(Utils.dpToPx(line.getTextSize()));
                float textHeight = Utils.textHeight(mLimitLinePaint);
                boolean left = line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP
                        || line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_BOTTOM;
                boolean top = line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP
                        || line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP;
                mLimitLinePaint.setTextAlign(left ? Paint.Align.LEFT : Paint.Align.RIGHT);
                float x = left ? mViewPortHandler.contentLeft() + Utils.dpToPx(4f) : mViewPortHandler.contentRight() - Utils.dpToPx(4f);
                float y = top ? pt[1] - Utils.dpToPx(2f) : pt[1] + textHeight;
                c.drawText(line.getLabel(), x, y, mLimitLinePaint);
            }
        }
    }
}
