/*
 * A UIItemView row holding an icon, a title, a detail line and an image button, inflated from one
 * layout and returned through four overridden getters. The constructors forward to super and then
 * to initView with the same arguments.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

public class ActionDetailIconItem extends UIItemView {

    /**
     * These fields carry no Nullable mark, yet they are null until initLayout fills them and
     * whenever the layout lacks a matching id, as the getters' Nullable results allow.
     */
    private ImageView icon;

    private TextView title;

    private TextView detail;

    private ImageButton actionButton;

    public ActionDetailIconItem(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public ActionDetailIconItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public ActionDetailIconItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        // Attaching to this view is what lets the four lookups below see the inflated children.
        LayoutInflater.from(context).inflate(R.layout.uiitem_action_detail_icon, this, true);

        icon = findViewById(R.id.uii_adi_icon);
        title = findViewById(R.id.uii_adi_title);
        detail = findViewById(R.id.uii_adi_detail);
        actionButton = findViewById(R.id.uii_adi_action);
    }

    @Nullable
    @Override
    protected ImageButton getActionImageButton() {
        return actionButton;
    }

    @Nullable
    @Override
    protected TextView getDetailTextView() {
        return detail;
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
