/*
 * Information row built on UIItemView with a headline, a description and an icon. Constructors
 * call super and then initView, and initLayout inflates the layout and caches the three views,
 * which the getter overrides return. setDetailVisibility and setIconVisibility read those getters
 * rather than the fields, so a subclass that overrides a getter also redirects the visibility
 * call. Both methods do nothing when the view is null.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

/**
 * Displays a headline, description and icon.
 */
public class UIItemInformation extends UIItemView {

    @Nullable
    private TextView titleView;
    @Nullable
    private TextView detailView;
    @Nullable
    private ImageView iconView;

    public UIItemInformation(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        // Inflating into this view makes the title, description and icon its children, so the
        // lookups below can find them.
        LayoutInflater.from(context).inflate(R.layout.uiitem_information, this, true);

        titleView = findViewById(R.id.uii_info_title);
        detailView = findViewById(R.id.uii_info_desc);
        iconView = findViewById(R.id.uii_info_icon);
    }

    @Nullable
    @Override
    protected TextView getDetailTextView() {
        return detailView;
    }

    @Nullable
    @Override
    protected ImageView getIconImageView() {
        return iconView;
    }

    @Nullable
    @Override
    protected TextView getTitleTextView() {
        return titleView;
    }

    /**
     * visibility takes View.VISIBLE, View.INVISIBLE or View.GONE; INVISIBLE keeps the
     * description's space, while GONE removes it from the layout.
     */
    public void setDetailVisibility(final int visibility) {
        final TextView detailTextView = getDetailTextView();
        if (detailTextView != null) {
            detailTextView.setVisibility(visibility);
        }
    }

    public void setIconVisibility(final int visibility) {
        final ImageView iconImageView = getIconImageView();
        if (iconImageView != null) {
            iconImageView.setVisibility(visibility);
        }
    }

    public UIItemInformation(@NonNull Context context,
                             @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }


    public UIItemInformation(@NonNull Context context,
                             @Nullable AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }
}
