/*
 * Draws a five-bar signal meter from a strength fraction. setRssi maps a dBm reading onto that
 * fraction, onSizeChanged derives the bar width and gap from the padded size, and onDraw draws
 * either lit bars of rising height or five short bars in the off color. The initial strength can
 * also come from the signalStrength XML attribute.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevio.boltcompanion.R;

/**
 * View that draws 5 bars to reflect signal strength
 */
public class SignalStrengthView extends View {

    private final static int MIN_RSSI_DBM = -75;
    private final static int MAX_RSSI_DBM = -35;
    private static final int BAR_COUNT   = 5;
    private final static float LOW_BAR_FRACTION = 0.2f;
    private final static float MID_BAR_BASE_FRACTION = 0.6f;
    private final static float BAR_FRACTION_STEP = 0.1f;
    /**
     * Bar idx is drawn tall only when strength is greater than barThresholds[idx]. Strength must
     * exceed the first entry for any bar to use onColor.
     */
    private final float[] barThresholds = new float[]{ 0.1f, 0.2f, 0.3f, 0.5f, 0.7f };

    private static final float EMPTY_BAR_FRACTION = 0.2f;

    private int onColor;
    private int offColor;

    private float strength = 0f;

    private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bounds = new RectF();
    private RectF barRect = new RectF();

    private float barWidth = 0f;
    private float barGap = 0f;

    public SignalStrengthView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SignalStrengthView, 0, 0);
        try {
            strength = a.getFloat(R.styleable.SignalStrengthView_signalStrength, 0f);
            onColor = a.getColor(R.styleable.SignalStrengthView_onColor, Color.GREEN);
            offColor = a.getColor(R.styleable.SignalStrengthView_offColor, Color.TRANSPARENT);
        } finally {
            a.recycle();
        }

        barPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * rssi in dBM
     * @return false if no signal
     */
    public boolean setRssi(int rssi) {
        boolean hasSignal = false;
        // A reading of exactly 0 is the only case reported as no signal, and it sets strength to
        // 0.
        if(rssi == 0) {
            hasSignal = false;
            strength = 0f;
        } else {
            hasSignal = true;
            int range = MAX_RSSI_DBM - MIN_RSSI_DBM;
            // Maps -75..-35 dBm linearly onto 0..1 over a 40 dB range, so -55 dBm gives (-55 + 75)
            // / 40 = 0.5. Values are not clamped: -85 gives -0.25 and draws the off state, while
            // -25 gives 1.25 and lights every bar.
            strength = (rssi - MIN_RSSI_DBM) / (float)range;
        }

        invalidate();
        requestLayout();

        return hasSignal;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Above 0.1, every bar is drawn in onColor. A bar past its threshold gets 0.6 + 0.1·idx of
        // the height and the rest stay at 0.2. With strength 0.5, bars 0 to 2 reach 0.6, 0.7 and
        // 0.8, while bars 3 and 4 stay at 0.2 because 0.5 is not greater than 0.5.
        if(strength > barThresholds[0]) {
            barPaint.setColor(onColor);

            for (int idx = 0; idx < BAR_COUNT; idx++) {
                float barHeight = bounds.height() * LOW_BAR_FRACTION;
                if (strength > barThresholds[idx])
                    barHeight = bounds.height() * (MID_BAR_BASE_FRACTION + BAR_FRACTION_STEP * idx);
                barRect.set(0, 0, barWidth, barHeight);
                // Bars are bottom-aligned and laid out left to right, each one bar width plus one
                // gap further along.
                barRect.offsetTo(bounds.left + idx * (barWidth + barGap), bounds.bottom - barRect.height());
                canvas.drawRect(barRect, barPaint);
            }
        } else {
            barPaint.setColor(offColor);
            barRect.set(0, 0, barWidth, bounds.height() * EMPTY_BAR_FRACTION);
            for(int idx = 0; idx < BAR_COUNT; idx++) {
                barRect.offsetTo(bounds.left + idx * (barWidth + barGap), bounds.bottom - barRect.height());
                canvas.drawRect(barRect, barPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float width = w - (getPaddingLeft() + getPaddingRight());
        float height = h - (getPaddingTop() + getPaddingBottom());

        bounds = new RectF(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
        // Five bars plus four gaps of 0.2 bar width fill the content width, which is 5 + 4 × 0.2 =
        // 5.8 bar widths. For example, 58px gives bars 10px wide with 2px gaps. Until this method
        // runs, barWidth is 0 and the bars have no width.
        float xConstant = BAR_COUNT + (BAR_COUNT-1) * LOW_BAR_FRACTION;
        barWidth = width / xConstant;
        barGap = barWidth * LOW_BAR_FRACTION;
    }
}
