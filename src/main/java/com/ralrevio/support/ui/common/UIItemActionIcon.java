/*
 * A row built on UIItemView with a title, a leading icon, an action button and an indicator image.
 * initLayout finds the views, and the getters hand the title, icon and action button to the base
 * class for filling. setIconSize and setIndicatorVisible act on the icon and indicator directly.
 * Each constructor runs initView after the superclass.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

public class UIItemActionIcon extends UIItemView {

    @Nullable
    private ImageButton actionButton;

    @Nullable
    private ImageView iconView;

    @Nullable
    private ImageView indicatorView;

    @Nullable
    private TextView titleView;

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_action_icon, this, true);
        titleView = findViewById(R.id.uii_ai_title);
        actionButton = findViewById(R.id.uii_ai_action);
        iconView = findViewById(R.id.uii_ai_icon);
        indicatorView = findViewById(R.id.uii_ai_indicator);
    }

    @Override
    protected @Nullable
    ImageButton getActionImageButton() {
        return actionButton;
    }

    @Override
    protected @Nullable
    ImageView getIconImageView() {
        return iconView;
    }

    @Override
    protected @Nullable
    TextView getTitleTextView() {
        return titleView;
    }

    /**
     * Writes the pixel size into the existing layout params without calling setLayoutParams, so
     * the new size shows at the next layout pass. It needs initLayout to have found the icon.
     */
    public void setIconSize(int iconSize) {
        ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = iconSize;
            layoutParams.height = iconSize;
        }
    }

    public void setIndicatorVisible(boolean isVisible) {
        if (this.indicatorView != null) {
            // 0 and 8 are View.VISIBLE and View.GONE, so a hidden indicator takes no space.
            this.indicatorView.setVisibility(isVisible ? 0 : 8);
        }
    }

    public UIItemActionIcon(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public UIItemActionIcon(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIItemActionIcon(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }
}
