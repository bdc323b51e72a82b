/*
 * Row built on UIItemView with a title, two subtitle lines, a switch and a highlight image.
 * Constructors call super and then initView. initLayout inflates the layout and caches the five
 * children. The getter overrides return the text views and the switch, while the highlight image
 * stays private. The highlight changes only through showHighlight and hideHighlight, and
 * disableSwitch disables the switch.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

/**
 * Displays a title, two subtitles, a switch and a highlight image.
 */
public class UIItemSwitchLine3 extends UIItemView {

    private TextView titleView;
    private TextView line2View;
    private TextView line3View;
    private Switch switchView;
    @Nullable
    private ImageView highlightView;

    public UIItemSwitchLine3(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_switch_line3, this, true);

        titleView = findViewById(R.id.uii_sl3_title);
        line2View = findViewById(R.id.uii_sl3_line2);
        line3View = findViewById(R.id.uii_sl3_line3);
        switchView = findViewById(R.id.uii_sl3_switch);
        // The highlight has no getter override, so it is reached only through the show and hide
        // methods below.
        highlightView = findViewById(R.id.uii_sl3_highlight);
    }

    @Nullable
    @Override
    protected TextView getLine2TextView() {
        return line2View;
    }

    @Nullable
    @Override
    protected TextView getLine3TextView() {
        return line3View;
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
     * Disables the switch shown in this view
     */
    public void disableSwitch() {
        // This only disables the switch; the class has no method that enables it again.
        if (switchView != null) {
            switchView.setEnabled(false);
        }
    }

    /**
     * Hides the highlight view
     */
    public void hideHighlight() {
        if (highlightView != null) {
            // GONE removes the image from the layout entirely so the other views can take its
            // space, and showHighlight restores it with VISIBLE.
            highlightView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the highlight view
     */
    public void showHighlight() {
        if (highlightView != null) {
            highlightView.setVisibility(View.VISIBLE);
        }
    }

    public UIItemSwitchLine3(@NonNull Context context,
                             @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIItemSwitchLine3(@NonNull Context context,
                             @Nullable AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

}
