/*
 * Shows one heart-rate zone as a row holding a label, a range text and a coloured shape painted
 * behind the child views. The colour, label and bounds come either from a ResourceEntry passed to
 * setZone, which refresh then applies, or directly from layout attributes in the XML constructor.
 * onSizeChanged rebuilds the shape for the current size, and onDraw paints a full background
 * rectangle and then that shape. The label's text colour is picked from the fill colour's
 * luminance, and showOpenEnded switches the range text to a lower bound only.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ralrevio.boltcompanion.R;
import app.resources.ResourceEntry;

import java.util.Locale;

/**
 * This view displays a single zone: colour, name and range.
 */
public class HeartRateZoneView extends RelativeLayout {

    @NonNull
    private final TextView label;

    @NonNull
    private final TextView value;

    @NonNull
    private final ViewFinder finder = new ViewFinder(this);

    @Nullable
    private ResourceEntry zone;

    /**
     * When true, refresh shows only the lower bound with a plus sign. Only showOpenEnded sets it,
     * and nothing here clears it.
     */
    private boolean open;

    // Painting the view
    @NonNull
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @NonNull
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @NonNull
    private final Path arrowPath = new Path();

    // CTOR
    public HeartRateZoneView(@NonNull Context context, @NonNull ResourceEntry zone) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.std_zone_view_item, this, true);
        label = finder.findView(R.id.szvi_label);
        value = finder.findView(R.id.szvi_value);

        // A ViewGroup skips onDraw by default, so without this neither the background nor the
        // shape would be painted.
        setWillNotDraw(false);

        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.std_background_inverted));
        // This must run last because refresh writes to the inflated text views and to fillPaint.
        setZone(zone);
    }

    // CTOR
    public HeartRateZoneView(@NonNull Context context, AttributeSet attr) {
        super(context, attr);
        LayoutInflater.from(context).inflate(R.layout.std_zone_view_item, this, true);
        label = finder.findView(R.id.szvi_label);
        value = finder.findView(R.id.szvi_value);

        setWillNotDraw(false);

        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.std_background_inverted));

        // This path holds no ResourceEntry, so zone stays null and refresh does nothing until
        // setZone is called. Missing attributes fall back to a white fill and the range 0-50.
        TypedArray attrs = context.obtainStyledAttributes(attr, R.styleable.StdZoneViewItem, 0, 0);
        if (attrs != null) {
            String name = attrs.getString(R.styleable.StdZoneViewItem_zoneViewLabel);
            int color = attrs.getColor(R.styleable.StdZoneViewItem_zoneViewColor, 0xffffffff);
            int high = attrs.getInt(R.styleable.StdZoneViewItem_zoneViewUpperLimit, 50);
            int low = attrs.getInt(R.styleable.StdZoneViewItem_zoneViewLowerLimit, 00);

            label.setText(name);
            label.setTextColor(textColorFor(luminance(color)));
            value.setText(String.format(Locale.getDefault(), "%d-%d", low, high));
            fillPaint.setColor(color);
            fillPaint.setStyle(Paint.Style.FILL);
            attrs.recycle();
        }
    }

    /**
     * Weights the 0..1 red, green and blue values by the Rec. 709 coefficients, with no gamma
     * correction, giving a value from 0 to 1. For example, pure red gives 0.2126 and pure green
     * gives 0.7152.
     */
    private float luminance(int color) {
        return (float) ((Color.red(color) / 255.0f) * 0.2126 +
                (Color.green(color) / 255.0f) * 0.7152 +
                (Color.blue(color) / 255.0f) * 0.0722);
    }

    /**
     * Light fills (above 0.5) get std_foreground and darker ones get the inverted colour. Pure
     * green (0.7152) takes the first and pure red (0.2126) the second.
     */
    private int textColorFor(float luminance) {
        return ContextCompat.getColor(getContext(), luminance > 0.5 ?
                R.color.std_foreground :
                R.color.std_foreground_inverted);
    }

    /**
     * Update the visuals for the current zone.
     */
    protected void refresh() {
        ResourceEntry r = this.zone;
        // Without a zone the current visuals stay as they are, including any set from layout
        // attributes.
        if (r == null) return;

        final int color = ContextCompat.getColor(getContext(), r.getColorRes());
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);

        label.setText(r.getLabelRes());

        final int low = r.getLowerBound();
        final int high = r.getUpperBound();
        // With low 171 and high 180, an open-ended view shows "171+" and a closed one shows
        // "171-180".
        if (open) {
            value.setText(String.format(Locale.getDefault(), "%d+", low));
        } else {
            value.setText(String.format(Locale.getDefault(), "%d-%d", low, high));
        }
        label.setTextColor(textColorFor(luminance(color)));
    }

    public void showOpenEnded() {
        open = true;
        refresh();
    }

    //
    // Painting the canvas
    //

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // The background goes first so that the shape is drawn over it.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
        canvas.drawPath(arrowPath, fillPaint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        // The shape spans 60% of the width, and its right edge slants out by half the height at
        // the top. With width 200 and height 40, xw is 120 and ww is 20, giving the points (0,0),
        // (0,40), (120,40) and (140,0).
        int xw = (int) (width * 0.6f);
        int ww = (int) (height * 0.5);

        arrowPath.reset();
        arrowPath.moveTo(0, 0);
        arrowPath.lineTo(0, height);
        arrowPath.lineTo(xw, height);
        arrowPath.lineTo(xw + ww, 0);
        arrowPath.close();
    }

    /**
     * Display the configured zone.
     */
    public void setZone(@NonNull ResourceEntry zone) {
        this.zone = zone;
        refresh();
    }

}
