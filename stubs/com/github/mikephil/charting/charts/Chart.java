// Stand-in for MPAndroidChart's Chart and BarLineChartBase: a view that holds chart data, axes and highlights and draws them plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Holds the data, one x axis, two y axes and the highlights, recomputes ranges and offsets on
 * every draw, and turns taps and drags into highlights. Unlike the library, it never zooms or
 * pans, and it draws no legend or description text.
 */
public abstract class Chart extends View {
    protected ChartData data;
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected final ChartAnimator animator = new ChartAnimator();
    protected final XAxis xAxis = new XAxis();
    protected final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected final Transformer leftAxisTransformer = new Transformer(viewPortHandler);
    protected final Transformer rightAxisTransformer = new Transformer(viewPortHandler);
    protected YAxisRenderer rendererLeftYAxis = new YAxisRenderer(viewPortHandler, axisLeft, leftAxisTransformer);
    protected YAxisRenderer rendererRightYAxis = new YAxisRenderer(viewPortHandler, axisRight, rightAxisTransformer);
    protected XAxisRenderer xAxisRenderer = new XAxisRenderer(viewPortHandler, xAxis, leftAxisTransformer);
    /**
     * Kept only so callers can configure them: onDraw draws neither the legend nor the
     * description, while the library draws both by default.
     */
    private final Legend legend = new Legend();
    private Description description = new Description();
    private MarkerView marker;
    private Highlight[] highlighted;
    private OnChartValueSelectedListener selectionListener;
    private OnChartGestureListener gestureListener;
    private String noDataText = "No chart data available.";
    private boolean drawGridBackground = false;
    private boolean drawBorders = false;
    private boolean touchEnabled = true;
    private boolean highlightPerTapEnabled = true;
    private boolean highlightPerDragEnabled = true;
    /**
     * These three are only stored and never read here, so pinch zoom, double-tap zoom and y
     * scaling never happen, whereas the library zooms on a double tap by default.
     */
    private boolean pinchZoom = false;
    private boolean doubleTapToZoom = true;
    private boolean scaleYEnabled = true;
    private float minOffset = 15f;
    private float extraLeft;
    private float extraTop;
    private float extraRight;
    private float extraBottom;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchStartX;
    private float touchStartY;
    private boolean dragged;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        Utils.init(context);
    }

    public void setData(ChartData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public ChartData getData() {
        return data;
    }

    /** Removes the data and the highlights. */
    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency dependency) {
        return dependency == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    public Transformer getTransformer(YAxis.AxisDependency dependency) {
        return dependency == YAxis.AxisDependency.LEFT ? leftAxisTransformer : rightAxisTransformer;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public ChartAnimator getAnimator() {
        return animator;
    }

    public void setRendererLeftYAxis(YAxisRenderer renderer) {
        rendererLeftYAxis = renderer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        xAxisRenderer = renderer;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDragEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setMinOffset(float offset) {
        minOffset = offset;
    }

    public void setExtraLeftOffset(float offset) {
        extraLeft = offset;
    }

    public void setExtraTopOffset(float offset) {
        extraTop = offset;
    }

    public void setExtraRightOffset(float offset) {
        extraRight = offset;
    }

    public void setExtraBottomOffset(float offset) {
        extraBottom = offset;
    }

    /** Sets the extra offsets on all four sides, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    /** Highlights the given values; null or an empty array clears the highlights. */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    /** Highlights one value; null, or a value that is not in the data, clears the highlights. */
    public void highlightValue(Highlight high) {
        if (high == null || data == null || data.getEntryForHighlight(high) == null) {
            highlighted = null;
        } else {
            highlighted = new Highlight[] {high};
        }
        invalidate();
    }

    public Highlight[] getHighlighted() {
        return highlighted;
    }

    /** The x range that the x axis covers, before the axis settings are applied. */
    protected float dataXMin() {
        return data.getXMin();
    }

    protected float dataXMax() {
        return data.getXMax();
    }

    protected void calculateRanges() {
        xAxis.calculate(dataXMin(), dataXMax());
        float leftMin = data.getYMin(YAxis.AxisDependency.LEFT);
        float leftMax = data.getYMax(YAxis.AxisDependency.LEFT);
        float rightMin = data.getYMin(YAxis.AxisDependency.RIGHT);
        float rightMax = data.getYMax(YAxis.AxisDependency.RIGHT);
        axisLeft.calculate(Float.isNaN(leftMin) ? rightMin : leftMin, Float.isNaN(leftMax) ? rightMax : leftMax);
        axisRight.calculate(Float.isNaN(rightMin) ? leftMin : rightMin, Float.isNaN(rightMax) ? leftMax : rightMax);
    }

    private float labelWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled() || axis.getLabelPosition() != YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            return 0f;
        }
        paint.setTypeface(axis.getTypeface());
        paint.setTextSize(Utils.dpToPx(axis.getTextSize()));
        float width = 0f;
        for (float value : axis.getEntries()) {
            String text = axis.getValueFormatter().getFormattedValue(value, axis);
            if (text != null) width = Math.max(width, paint.measureText(text));
        }
        return Math.max(width + Utils.dpToPx(axis.getXOffset()) * 2f, axis.getMinWidth());
    }

    protected void calculateOffsets() {
        viewPortHandler.setChartDimens(getWidth(), getHeight());
        float left = Utils.dpToPx(minOffset + extraLeft) + labelWidth(axisLeft);
        float right = Utils.dpToPx(minOffset + extraRight) + labelWidth(axisRight);
        float top = Utils.dpToPx(minOffset + extraTop);
        float bottom = Utils.dpToPx(minOffset + extraBottom);
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            paint.setTextSize(Utils.dpToPx(xAxis.getTextSize()));
            float height = Utils.textHeight(paint) + Utils.dpToPx(4f);
            if (xAxis.getPosition() == XAxis.XAxisPosition.TOP) top += height; else bottom += height;
        }
        viewPortHandler.restrainViewPort(left, top, right, bottom);
        float xRange = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        leftAxisTransformer.prepareMatrixValuePx(xAxis.getAxisMinimum(), xRange,
                axisLeft.getAxisMinimum(), axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum());
        rightAxisTransformer.prepareMatrixValuePx(xAxis.getAxisMinimum(), xRange,
                axisRight.getAxisMinimum(), axisRight.getAxisMaximum() - axisRight.getAxisMinimum());
    }

    /** Draws the data sets. */
    protected abstract void drawData(Canvas canvas);

    /** Draws the marks of the highlighted values under the marker. */
    protected abstract void drawHighlightMarks(Canvas canvas, Highlight[] highlights);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            if (noDataText != null && !noDataText.isEmpty()) {
                paint.setColor(Color.rgb(247, 189, 51));
                paint.setTextSize(Utils.dpToPx(12f));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }
        calculateRanges();
        calculateOffsets();
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(viewPortHandler.getContentRect(), paint);
        }
        xAxisRenderer.renderGridLines(canvas);
        rendererLeftYAxis.renderGridLines(canvas);
        rendererRightYAxis.renderGridLines(canvas);
        drawData(canvas);
        rendererLeftYAxis.renderLimitLines(canvas);
        rendererRightYAxis.renderLimitLines(canvas);
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(Utils.dpToPx(1f));
            canvas.drawRect(viewPortHandler.getContentRect(), paint);
        }
        if (highlighted != null) {
            drawHighlightMarks(canvas, highlighted);
            drawMarkers(canvas);
        }
        xAxisRenderer.renderAxisLabels(canvas);
        rendererLeftYAxis.renderAxisLabels(canvas);
        rendererRightYAxis.renderAxisLabels(canvas);
    }

    private void drawMarkers(Canvas canvas) {
        if (marker == null) {
            return;
        }
        for (Highlight h : highlighted) {
            IDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
            Entry e = data.getEntryForHighlight(h);
            if (set == null || e == null) continue;
            Transformer trans = getTransformer(set.getAxisDependency());
            float x = trans.toPixelX(e.getX());
            if (viewPortHandler.isInBoundsX(x)) {
                marker.draw(canvas, x, trans.toPixelY(e.getY()));
            }
        }
    }

    /** The highlight for a touch at the pixel: the entry nearest in x, in the set nearest in y. */
    protected Highlight getHighlightByTouchPoint(float px, float py) {
        if (data == null) {
            return null;
        }
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IDataSet set = data.getDataSetByIndex(i);
            if (!set.isHighlightEnabled()) continue;
            Transformer trans = getTransformer(set.getAxisDependency());
            Entry e = set.getEntryForXValue(trans.toValueX(px));
            if (e == null) continue;
            float distance = Math.abs(trans.toPixelY(e.getY()) - py);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new Highlight(e.getX(), e.getY(), i);
            }
        }
        return best;
    }

    /**
     * Unlike the library's touch handling, tapping the value that is already highlighted selects
     * it again instead of clearing the highlight.
     */
    private void selectAt(float px, float py) {
        Highlight h = getHighlightByTouchPoint(px, py);
        highlightValue(h);
        if (selectionListener != null) {
            if (highlighted == null) {
                selectionListener.onNothingSelected();
            } else {
                selectionListener.onValueSelected(data.getEntryForHighlight(h), h);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();
                dragged = false;
                if (gestureListener != null) gestureListener.onChartGestureStart(event, ChartTouchListener.ChartGesture.NONE);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - touchStartX;
                float dy = event.getY() - touchStartY;
                if (dragged || Math.hypot(dx, dy) > Utils.dpToPx(8f)) {
                    dragged = true;
                    // The drag is only reported to the listener and may move the highlight; the
                    // view port never shifts, where the library pans a zoomed chart.
                    if (gestureListener != null) gestureListener.onChartTranslate(event, dx, dy);
                    if (highlightPerDragEnabled) selectAt(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    if (gestureListener != null) gestureListener.onChartSingleTapped(event);
                    if (highlightPerTapEnabled) selectAt(event.getX(), event.getY());
                    performClick();
                }
                if (gestureListener != null) {
                    gestureListener.onChartGestureEnd(event, dragged ? ChartTouchListener.ChartGesture.DRAG
                            : ChartTouchListener.ChartGesture.SINGLE_TAP);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (gestureListener != null) gestureListener.onChartGestureEnd(event, ChartTouchListener.ChartGesture.NONE);
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
