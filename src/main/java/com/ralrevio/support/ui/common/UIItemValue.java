/*
 * Shows a value and an optional unit of measure, built on UIItemView and without a title.
 * Constructors call super and then initView. initLayout inflates the value layout into this view
 * and caches both text views for the getValueTextView and getValueUnitMeasureTextView overrides.
 * UILineGraphTooltip holds two of these and fills them through setValueTextAnimated and
 * setValueUnitText.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

/**
 * Displays a value and optionally a unit of measure
 */
public class UIItemValue extends UIItemView {

    /**
     * Both fields stay null if initLayout finds no view with the matching id.
     */
    @Nullable
    private TextView unitView;
    @Nullable
    private TextView valueView;

    public UIItemValue(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_value, this, true);

        valueView = findViewById(R.id.uii_value_value);
        unitView = findViewById(R.id.uii_value_unit_measure);
    }

    @Nullable
    @Override
    protected TextView getValueTextView() {
        return valueView;
    }

    @Nullable
    @Override
    protected TextView getValueUnitMeasureTextView() {
        return unitView;
    }

    public UIItemValue(@NonNull Context context,
                       @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIItemValue(@NonNull Context context,
                       @Nullable AttributeSet attrs,
                       int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }
}
