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
    protected ViewPortHandler a_5;
    protected Transformer trans;
    /** Paint of the labels. */
    protected Paint e;
    /** Paint of the grid lines. */
    protected Paint f;
    /** Paint of the limit lines and their labels. */
    protected Paint g;
    protected Paint axisLinePaint;

    protected AxisRenderer(ViewPortHandler viewPortHandler, Transformer trans) {
        this.a_5 = viewPortHandler;
        this.trans = trans;
        e = new Paint(Paint.ANTI_ALIAS_FLAG);
        f = new Paint();
        f.setStyle(Paint.Style.STROKE);
        g = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisLinePaint = new Paint();
        axisLinePaint.setStyle(Paint.Style.STROKE);
    }

    protected abstract AxisBase axis();

    protected void styleLabelPaint() {
        AxisBase axis = axis();
        e.setTypeface(axis.getTypeface());
        e.setTextSize(Utils.dpToPx(axis.getTextSize()));
        e.setColor(axis.getTextColor());
    }

    protected void styleGridPaint() {
        AxisBase axis = axis();
        f.setColor(axis.getGridColor());
        f.setStrokeWidth(Utils.dpToPx(1f));
        f.setPathEffect(axis.getGridDashPathEffect());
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
            g.setStyle(Paint.Style.STROKE);
            g.setColor(line.getLineColor());
            g.setStrokeWidth(Utils.dpToPx(1f));
            path.reset();
            path.moveTo(a_5.contentLeft(), pt[1]);
            path.lineTo(a_5.contentRight(), pt[1]);
            c.drawPath(path, g);
            if (!line.getLabel().isEmpty()) {
                g.setStyle(Paint.Style.FILL);
                g.setTextSize(Utils.dpToPx(line.getTextSize()));
                float textHeight = Utils.textHeight(g);
                boolean left = line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP
                        || line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_BOTTOM;
                boolean top = line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP
                        || line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP;
                g.setTextAlign(left ? Paint.Align.LEFT : Paint.Align.RIGHT);
                float x = left ? a_5.contentLeft() + Utils.dpToPx(4f) : a_5.contentRight() - Utils.dpToPx(4f);
                float y = top ? pt[1] - Utils.dpToPx(2f) : pt[1] + textHeight;
                c.drawText(line.getLabel(), x, y, g);
            }
        }
    }
}
