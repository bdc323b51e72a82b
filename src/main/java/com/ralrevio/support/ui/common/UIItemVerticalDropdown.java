/*
 * Row built on UIItemView with a title and a Spinner. Constructors call super and then initView,
 * and initLayout inflates the layout into this view and caches the title and the spinner. Unlike
 * the title getter, getSpinner is public, so callers outside the package can reach the spinner to
 * set its adapter and listeners.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

public class UIItemVerticalDropdown extends UIItemView {

    private TextView titleView;
    private Spinner   spinner;

    public UIItemVerticalDropdown(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_verticaldropdown, this, true);

        titleView = findViewById(R.id.uii_vdd_title);
        spinner  = findViewById(R.id.uii_vdd_spinner);
    }

    /**
     * Returns null if the layout has no view with the spinner id.
     */
    @Nullable
    @Override
    public Spinner getSpinner() {return spinner;}

    @Nullable
    @Override
    protected TextView getTitleTextView() {return titleView;}

    public UIItemVerticalDropdown(@NonNull Context context,
                                  @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIItemVerticalDropdown(@NonNull Context context,
                                  @Nullable AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

}
