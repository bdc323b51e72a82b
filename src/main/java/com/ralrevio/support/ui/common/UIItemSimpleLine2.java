/*
 * Row built on UIItemView that shows a title, a value and its unit of measure. Each constructor
 * runs super and then initView. initLayout inflates the layout into this view and caches the three
 * text views, which the title, value and unit getter overrides return. Any of these fields stays
 * null if its id is missing from the layout, which matches the @Nullable getters.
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
 * Displays a title, a value and a unit of measure.
 */
public class UIItemSimpleLine2 extends UIItemView {

    @Nullable
    private TextView titleView;
    @Nullable
    private TextView unitView;
    @Nullable
    private TextView valueView;

    public UIItemSimpleLine2(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_simpleline2, this, true);

        titleView = findViewById(R.id.uii_sl2_title);
        valueView = findViewById(R.id.uii_sl2_value);
        // The unit is its own view, separate from the value, so each can be set and styled
        // independently.
        unitView = findViewById(R.id.uii_sl2_unit_of_measure);
    }

    @Nullable
    @Override
    protected TextView getTitleTextView() {
        return titleView;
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

    public UIItemSimpleLine2(@NonNull Context context,
                             @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }


    public UIItemSimpleLine2(@NonNull Context context,
                             @Nullable AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }
}
