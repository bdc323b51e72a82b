/*
 * A UIItemView row pairing a title with an image button and a Switch, each found after inflation
 * and returned by an overridden getter, so the row exposes both controls.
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

public class ActionSwitchItem extends UIItemView {

    private TextView title;

    private ImageButton actionButton;

    /**
     * Holds the Switch found under uii_as_switch; null before initLayout or when the layout has no
     * such id.
     */
    private Switch switchView;

    public ActionSwitchItem(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public ActionSwitchItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public ActionSwitchItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_action_switch, this, true);

        // The title and action ids match ActionSortItem's, which is harmless because findViewById
        // looks only within this row's inflated children.
        title = findViewById(R.id.uii_as_title);
        actionButton = findViewById(R.id.uii_as_action);
        switchView = findViewById(R.id.uii_as_switch);
    }

    @Nullable
    @Override
    protected ImageButton getActionImageButton() {
        return actionButton;
    }

    @Nullable
    @Override
    protected Switch getSwitch() {
        return switchView;
    }

    @Nullable
    @Override
    protected TextView getTitleTextView() {
        return title;
    }

}
