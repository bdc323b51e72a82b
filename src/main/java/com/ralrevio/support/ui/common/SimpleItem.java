/*
 * Single-label row that inflates its own layout into itself, gives the title view to the base
 * class through getTitleTextView, and lets callers change the label's alignment. Each constructor
 * calls the matching base constructor and then initView.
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
 * An list item with a single text label
 */
public class SimpleItem extends UIItemView {

    private TextView titleView;

    public SimpleItem(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public SimpleItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public SimpleItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater inflator = LayoutInflater.from(context);
        inflator.inflate(R.layout.uiitem_simple, this, true);

        titleView = findViewById(R.id.uii_title);
    }

    @Override
    protected @Nullable TextView getTitleTextView() {
        return titleView;
    }

    /**
     * Sets the alignment of the title text
     * @param gravity a {@link android.view.Gravity} value
     */
    public void setTitleGravity(int gravity) {
        // This sets where the text sits inside the title view, not where the view sits in the row.
        titleView.setGravity(gravity);
    }
}
