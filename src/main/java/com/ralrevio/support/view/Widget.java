/*
 * Shows a title, a value and its units, or a pulsing progress bar in place of the value, and keeps
 * two label sets that a click switches between. The layout and XML attributes fill the primary set
 * at construction, and setters then change either both sets at once (the Pair and two-argument
 * forms, which make the widget clickable) or one shared value (the single forms, which force
 * primary mode and turn clicks off). Every setter stores its state and then calls refreshViews,
 * which copies the active set into the text views and swaps the value and the progress bar when
 * the indeterminate flag changes.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DecimalFormat;

import app.util.DisplayUtils;
import com.ralrevio.boltcompanion.R;

/**
 * A light-weight control that displays a title, a single value and its units.
 * Alternatively a progress indicator can be shown in place of the value.
 * Can be clicked to toggle between primary/secondary states.
 */
public class Widget extends FrameLayout {
    /**
     * One set of display strings; any field may become null when it is read from a missing
     * attribute or passed as null to a setter.
     */
    private static class Labels {
        String title = "";
        String units = "";
        String value = "";
    }

    private ProgressBar progressBar;
    private TextView titleView;
    private TextView valueView;
    private TextView unitsView;
    /**
     * Used by the double and float setters; the default "0.0" keeps one decimal, so 12.345 shows
     * as "12.3".
     */
    private DecimalFormat format = new DecimalFormat("0.0");
    /**
     * True while the value is unknown; the progress bar replaces the value view, and a null
     * primary value sets it.
     */
    private boolean indeterminate;
    @NonNull
    private final Labels primaryLabels = new Labels();
    @NonNull
    private final Labels secondaryLabels = new Labels();
    /**
     * Selects which label set refreshViews shows; performClick flips it.
     */
    private boolean showPrimary = true;

    public Widget(Context context) {
        super(context);
        initViews(null, 0);
    }

    public Widget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs, 0);
    }

    public Widget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(attrs, defStyle);
    }

    private void initViews(AttributeSet attrs, int defStyle) {
        Context context = getContext();

        LayoutInflater.from(getContext()).inflate(R.layout.widget, this, true);

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Widget, defStyle, 0);

        // Only the primary set is filled from XML, so the secondary set stays empty until a Pair
        // setter is called.
        primaryLabels.title = a.getString(R.styleable.Widget_Widget_Title);
        primaryLabels.value = a.getString(R.styleable.Widget_Widget_Value);
        primaryLabels.units = a.getString(R.styleable.Widget_Widget_Units);

        // Size
        int defValueSize = DisplayUtils.spToPx(context, 300);
        // Taken from the attribute in pixels, or 300 sp converted to pixels when the attribute is
        // absent.
        float valueSize = a.getDimensionPixelSize(R.styleable.Widget_Widget_ValueSize, defValueSize);

        // All the views ...
        setPadding(20, 10, 20, 10);
        setBackgroundResource(R.drawable.button_wahoo_blue_bg);
        titleView = findViewById(R.id.wid_title);
        titleView.setTextColor(Color.WHITE);
        titleView.setSingleLine();

        valueView = findViewById(R.id.wid_value);
        valueView.setGravity(Gravity.CENTER);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueSize); // Pixels
        valueView.setTextColor(Color.WHITE);
        progressBar = findViewById(R.id.wid_wait);

        unitsView = findViewById(R.id.wid_units);
        unitsView.setTextColor(Color.WHITE);
        unitsView.setSingleLine();

        // The value view starts hidden, so the first refreshViews call, with indeterminate false,
        // sees a change and shows it.
        valueView.setVisibility(View.INVISIBLE);

        a.recycle();

        ExportCallbacks.register(this);

        refreshViews();
    }

    /**
     * Copies the active label set into the views, hides the units view when its text is empty, and
     * swaps the value and the progress bar.
     */
    private void refreshViews() {
        if (showPrimary) {
            titleView.setText(primaryLabels.title);
            valueView.setText(primaryLabels.value);
            unitsView.setText(primaryLabels.units);

        } else {
            titleView.setText(secondaryLabels.title);
            valueView.setText(secondaryLabels.value);
            unitsView.setText(secondaryLabels.units);
        }

        // Hide units view if not nec.
        if (unitsView.getText().toString().isEmpty()) {
            unitsView.setVisibility(View.GONE);
        } else {
            unitsView.setVisibility(View.VISIBLE);
        }

        // Toggle between value/ProgressBar as nec.
        if (indeterminate && (valueView.getVisibility() == View.VISIBLE)) {
            // The value view's visibility records the current mode, so the pulse is started and
            // stopped only on a change, not on every refresh.
            valueView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            ViewAnimations.startPulse(0.4f, null, -1, this);

        } else if (!indeterminate && (valueView.getVisibility() == View.INVISIBLE)) {
            valueView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            ViewAnimations.stopPulse(this);
        }
    }

    /**
     * Sets the titles for primary and secondary modes.
     */
    public void setTitlePair(String primaryTitle, String secondaryTitle) {
        primaryLabels.title = primaryTitle;
        secondaryLabels.title = secondaryTitle;
        // Pair setters make the widget clickable so that a click can switch between the two sets.
        setClickable(true);
        refreshViews();
    }

    /**
     * Sets the units for primary and secondary modes.
     */
    public void setUnitsPair(String primaryUnits, String secondaryUnits) {
        primaryLabels.units = primaryUnits;
        secondaryLabels.units = secondaryUnits;
        setClickable(true);
        refreshViews();
    }

    public void setDoubleValues(double primaryValue, double secondaryValue) {
        // Both values pass through the current format, so 3.0 and 7.25 become "3.0" and "7.2" with
        // the default pattern.
        setValueStrings(format.format(primaryValue), format.format(secondaryValue));
    }

    public void setFloatValues(float primaryValue, float secondaryValue) {
        setValueStrings(format.format(primaryValue), format.format(secondaryValue));
    }

    public void setLongValues(long primaryValue, long secondaryValue) {
        setValueStrings("" + primaryValue, "" + secondaryValue);
    }

    /**
     * Sets the values for primary and secondary modes.
     * @param primaryValue If null will show spinner.
     */
    public void setValueStrings(@Nullable String primaryValue, @Nullable String secondaryValue) {
        primaryLabels.value = primaryValue;
        secondaryLabels.value = secondaryValue;
        setClickable(true);
        // Only the primary value decides whether the spinner shows; a null secondary value alone
        // does not.
        indeterminate = (primaryValue == null);
        refreshViews();
    }

    @Override
    public boolean performClick() {
        // The flip and refresh run inside ViewAnimations.fadeInThen instead of at once.
        ViewAnimations.fadeInThen(new Runnable() {
            @Override
            public void run() {
                showPrimary = !showPrimary;
                refreshViews();
            }
        }, this);

        // The base class runs any registered click listener and accessibility handling, and its
        // result is returned.
        return super.performClick();
    }

    public void setFormat(String formatStr) {
        // Affects only later numeric setter calls; text already shown is not reformatted.
        format = new DecimalFormat(formatStr);
    }

    public void setIndeterminant(boolean indeterminant) {
        // Unlike the value setters, this sets the spinner state directly without changing any
        // labels.
        this.indeterminate = indeterminant;
        refreshViews();
    }

    public void setPrimary(boolean showPrimary) {
        this.showPrimary = showPrimary;
        refreshViews();
    }

    public void setTitle(String title) {
        // Single setters show the same text in both sets and turn clicks off, so the widget stays
        // in primary mode.
        showPrimary = true;
        primaryLabels.title = title;
        secondaryLabels.title = title;
        setClickable(false);
        refreshViews();
    }

    public void setUnits(String units) {
        showPrimary = true;
        primaryLabels.units = units;
        secondaryLabels.units = units;
        setClickable(false);
        refreshViews();
    }

    public void setValue(double value) {
        // Formatted with the current pattern, then handled like a string value.
        setValue(format.format(value));
    }

    public void setValue(float value) {
        setValue(format.format(value));
    }

    public void setValue(long value) {
        setValue("" + value);
    }

    /**
     * Sets the value for primary and secondary modes.
     * @param value If null will show spinner.
     */
    public void setValue(@Nullable String value) {
        // Both sets receive the same value, and a null value turns on the spinner.
        showPrimary = true;
        primaryLabels.value = value;
        secondaryLabels.value = value;
        setClickable(false);
        indeterminate = (value == null);
        refreshViews();
    }
}
