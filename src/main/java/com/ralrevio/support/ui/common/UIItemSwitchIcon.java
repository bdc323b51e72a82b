/*
 * Row built on UIItemView with an icon, a title and a switch. Constructors call super and then
 * initView, and initLayout inflates the layout into this view before caching the title, switch and
 * icon. The three getter overrides return those cached views. They are annotated @Nullable because
 * findViewById returns null when an id is absent.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

/**
 * Displays a title, an icon, and a switch
 */
public class UIItemSwitchIcon extends UIItemView {

    /**
     * These three fields stay null until initLayout runs, and they are read only through the
     * getters.
     */
    private TextView titleView;
    private Switch switchView;
    private ImageView iconView;


    public UIItemSwitchIcon(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        // attachToRoot is true, so the inflated views become children of this row and findViewById
        // below can reach them.
        LayoutInflater.from(context).inflate(R.layout.uiitem_switch_icon, this, true);

        titleView = findViewById(R.id.uii_si_title);
        switchView = findViewById(R.id.uii_si_switch);
        iconView = findViewById(R.id.uii_si_icon);
    }

    @Nullable
    @Override
    protected ImageView getIconImageView() {
        return iconView;
    }

    @Nullable
    @Override
    protected Switch getSwitch() {
        return switchView;
    }

    @Nullable
    @Override
    protected TextView getTitleTextView() {
        return titleView;
    }

    /**
     * Creates a switch UIItem with an icon, a title and a switch
     */
    public UIItemSwitchIcon(@NonNull Context context,
                            @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIItemSwitchIcon(@NonNull Context context,
                            @Nullable AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }
}
