/*
 * A list row built on UIItemView that inflates an icon, a title and a checkbox into itself and
 * returns them from the overridden getters. Each constructor passes its arguments to super and
 * then to initView; setCheckboxClickable is the row's one extra control.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

public class ActionCheckboxItem extends UIItemView {

    /**
     * Each view field stays null until initLayout runs, and findViewById also leaves it null when
     * the inflated layout lacks that id, hence the Nullable marks.
     */
    @Nullable
    private ImageView icon;

    @Nullable
    private TextView title;

    @Nullable
    private CheckBox checkBox;

    public ActionCheckboxItem(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public ActionCheckboxItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public ActionCheckboxItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        // Inflating with attachToRoot true adds the layout's children to this view, so the lookups
        // below must come after it.
        LayoutInflater.from(context).inflate(R.layout.uiitem_action_checkbox, this, true);

        icon = findViewById(R.id.uii_ac_icon);
        title = findViewById(R.id.uii_ac_title);
        checkBox = findViewById(R.id.uii_ac_action);
    }

    /**
     * Sets the checkbox clickable state.
     * @param clickable - true to enable the checkbox to be clickable, false to disable it.
     */
    public void setCheckboxClickable(boolean clickable) {
        // The guard makes the call a no-op when no checkbox was found.
        if (checkBox != null) {
            checkBox.setClickable(clickable);
        }
    }

    @Nullable
    @Override
    protected CheckBox getCheckBox() {
        return checkBox;
    }

    @Nullable
    @Override
    protected ImageView getIconImageView() {
        return icon;
    }

    @Nullable
    @Override
    protected TextView getTitleTextView() {
        return title;
    }
}
