// Stand-in for innovattic RangeSeekBar: a seek bar with a lower and an upper thumb that can be dragged.
package com.innovattic.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {
    public interface SeekBarChangeListener {
        /** Dragging a thumb starts. */
        void onStartedSeeking();

        /** Dragging a thumb ends. */
        void onStoppedSeeking();

        void onValueChanged(int minThumbValue, int maxThumbValue);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int max = 100;
    private int minRange = 1;
    private int minThumbValue = 0;
    private int maxThumbValue = 100;
    private int draggedThumb = -1;
    private SeekBarChangeListener listener;

    /**
     * Here attrs go only to View, and the library's own XML attributes are not read, so colours,
     * sizes, max 100 and minRange 1 are fixed.
     */
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(2 * density);
        rangePaint.setColor(Color.rgb(0, 152, 206));
        rangePaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(Color.rgb(0, 120, 164));
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getMax() {
        return max;
    }

    /** Sets the highest value; an upper thumb at the old end moves to the new end. */
    public void setMax(int max) {
        boolean atEnd = maxThumbValue >= this.max;
        this.max = Math.max(0, max);
        maxThumbValue = atEnd ? this.max : Math.min(maxThumbValue, this.max);
        minThumbValue = Math.min(minThumbValue, Math.max(0, maxThumbValue - minRange));
        invalidate();
    }

    public int getMinRange() {
        return minRange;
    }

    public int getMinThumbValue() {
        return minThumbValue;
    }

    public int getMaxThumbValue() {
        return maxThumbValue;
    }

    /** Sets the lower thumb, kept at least minRange below the upper thumb. */
    public void setMinThumbValue(int value) {
        minThumbValue = Math.max(0, Math.min(value, maxThumbValue - minRange));
        invalidate();
    }

    /** Sets the upper thumb, kept at least minRange above the lower thumb. */
    public void setMaxThumbValue(int value) {
        maxThumbValue = Math.min(max, Math.max(value, minThumbValue + minRange));
        invalidate();
    }

    private float left() {
        return getPaddingLeft() + thumbRadius;
    }

    private float width() {
        return Math.max(1f, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius);
    }

    private float xOf(int value) {
        return left() + (max == 0 ? 0f : width() * value / max);
    }

    private int valueAt(float x) {
        return Math.round((x - left()) / width() * max);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(left(), cy, left() + width(), cy, trackPaint);
        canvas.drawLine(xOf(minThumbValue), cy, xOf(maxThumbValue), cy, rangePaint);
        canvas.drawCircle(xOf(minThumbValue), cy, thumbRadius, thumbPaint);
        canvas.drawCircle(xOf(maxThumbValue), cy, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(event.getX() - xOf(minThumbValue));
                float toMax = Math.abs(event.getX() - xOf(maxThumbValue));
                draggedThumb = toMin < toMax || (toMin == toMax && event.getX() < xOf(minThumbValue)) ? 0 : 1;
                if (listener != null) listener.onStartedSeeking();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedThumb == 0) {
                    setMinThumbValue(valueAt(event.getX()));
                } else if (draggedThumb == 1) {
                    setMaxThumbValue(valueAt(event.getX()));
                }
                if (listener != null) listener.onValueChanged(minThumbValue, maxThumbValue);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedThumb = -1;
                if (listener != null) listener.onStoppedSeeking();
                performClick();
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
