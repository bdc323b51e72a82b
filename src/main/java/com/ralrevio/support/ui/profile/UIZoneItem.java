/*
 * A single zone row built on UIItemView: a title, a color indicator icon, and editable lower and
 * upper limit fields from its own layout. The overridden getters hand these child views to the
 * base class. The lower-limit field is returned as the line-2 view, so edit listeners set through
 * the base class follow that field.
 */
package com.ralrevio.support.ui.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.ColorInt;

import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.ui.common.UIItemView;

public class UIZoneItem extends UIItemView {
    @Nullable private TextView titleView;
    @Nullable private ImageView colorIndicator;
    @Nullable private EditText lowerLimitEdit;
    @Nullable private EditText upperLimitEdit;

    public UIZoneItem(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public UIZoneItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIZoneItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    /**
     * Finds the four child views that the getter overrides return; they stay null until this has
     * run. setIconResource comes after the lookup because it draws into the view that
     * getIconImageView returns.
     */
    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.ui_zone_item, this, true);
        titleView = findViewById(R.id.ui_zi_title);
        colorIndicator = findViewById(R.id.ui_zi_color_indentifier);
        lowerLimitEdit = findViewById(R.id.ui_zi_zone_lower_limit);
        upperLimitEdit = findViewById(R.id.ui_zi_zone_upper_limit);
        setIconResource(R.drawable.ui_zone_item_color_identifier);
    }

    @Nullable
    @Override
    protected ImageView getIconImageView() {
        return colorIndicator;
    }

    @Nullable
    @Override
    protected TextView getLine2TextView() {
        return lowerLimitEdit;
    }

    @Nullable
    @Override
    protected TextView getTitleTextView() {
        return titleView;
    }

    /**
     * A null value returns early and leaves the previous text; any other object goes to the base
     * updateText with the given animate flag.
     */
    public void setLowerLimitText(@Nullable Object value, boolean animate) {
        if (value == null) {
            return;
        }
        updateText(lowerLimitEdit, value, animate);
    }

    public void setUpperLimitText(@Nullable Object value, boolean animate) {
        if (value == null) {
            return;
        }
        updateText(upperLimitEdit, value, animate);
    }

    /**
     * Removes the background and turns off clicking and focusing, so the field can no longer be
     * edited. No method in this class turns editing back on.
     */
    public void makeLowerLimitReadOnly() {
        lowerLimitEdit.setBackgroundResource(R.color.Transparent);
        lowerLimitEdit.setClickable(false);
        lowerLimitEdit.setFocusable(false);
        lowerLimitEdit.setFocusableInTouchMode(false);
    }

    public void setIconColor(@ColorInt int color) {
        super.setIconTint(color);
    }

    /**
     * Shorthand for setting the text without animation; setUpperLimit below does the same for the
     * upper field.
     */
    public void setLowerLimit(@Nullable Object value) {
        setLowerLimitText(value, false);
    }

    public void setUpperLimit(@Nullable Object value) {
        setUpperLimitText(value, false);
    }
}
