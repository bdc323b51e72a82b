/*
 * Row built on UIItemView with a title, a subtitle, a switch and an image button. Each constructor
 * runs super and then initView. initLayout inflates the layout into this view and caches the four
 * children, and the getter overrides return them, with the button returned by
 * getAction2ImageButton. disableSwitch acts on the cached switch field directly and leaves the
 * other views unchanged.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

/**
 * Displays a title, a subtitle, a switch and an optional image button.
 */
public class UIItemSwitchLine2 extends UIItemView {

    private TextView titleView;
    private TextView line2View;
    private ImageButton actionButton;
    private Switch switchView;

    public UIItemSwitchLine2(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_switch_line2, this, true);

        titleView = findViewById(R.id.uii_sl2_title);
        line2View = findViewById(R.id.uii_sl2_line2);
        switchView = findViewById(R.id.uii_sl2_switch);
        // The button has its own id, so a layout without it leaves actionButton null and
        // getAction2ImageButton then returns null.
        actionButton = findViewById(R.id.uii_sl2_action2);
    }

    @Nullable
    @Override
    protected ImageButton getAction2ImageButton() {
        return actionButton;
    }

    @Nullable
    @Override
    protected TextView getLine2TextView() {
        return line2View;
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
        // Guards against a layout without the switch. Nothing in this class enables the switch
        // again once it has been disabled.
        if (switchView != null) {
            switchView.setEnabled(false);
        }
    }

    public UIItemSwitchLine2(@NonNull Context context,
                             @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIItemSwitchLine2(@NonNull Context context,
                             @Nullable AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }
}
