/*
 * Header row built on UIItemView that shows a title and a progress bar. Each constructor runs the
 * matching super constructor and then calls the inherited initView with its context, attributes
 * and style. initLayout inflates the layout into this view and caches the title and progress bar,
 * and getTitleTextView returns the title. Callers show or hide the bar with setProgressVisible.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

/**
 * Displays a title and progress bar
 */
public class UIItemHeaderProgress extends UIItemView {

    private TextView titleView;
    private ProgressBar progressBar;

    public UIItemHeaderProgress(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_header_progress, this, true);

        titleView = findViewById(R.id.uii_hp_title);
        progressBar = findViewById(R.id.uii_hp_progress);
    }

    @Nullable
    @Override
    protected TextView getTitleTextView() {
        return titleView;
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout, so hiding it does not shift
     * the title.
     */
    public void setProgressVisible(final boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public UIItemHeaderProgress(@NonNull Context context,
                                @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }


    public UIItemHeaderProgress(@NonNull Context context,
                                @Nullable AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }
}
