/*
 * List row that inflates a title and an action button from its own layout into itself, then hands
 * both views to the base class through getTitleTextView and getActionImageButton. Each constructor
 * calls the matching base constructor and then initView with the same context and attributes,
 * using zero as the style when none is given.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

/**
 * An list item with a single text label, and an optional action button
 */
public class HeaderActionItem extends UIItemView {

    /**
     * Public type-name string for this kind of row; nothing in this class reads it.
     */
    public static final @NonNull String TYPE_NAME = "UIItemHeaderAction";

    private @Nullable TextView titleView;

    private @Nullable ImageButton actionButton;


    public HeaderActionItem(@NonNull Context context) {
        super(context);

        initView(context, null, 0);
    }

    public HeaderActionItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs, 0);
    }

    public HeaderActionItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs, defStyleAttr);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater inflator = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's views become children of this item, which is why
        // findViewById on this item can find the title and button right after.
        inflator.inflate(R.layout.uiitem_header_action, this, true);

        titleView = findViewById(R.id.uii_ha_title);
        actionButton = findViewById(R.id.uii_ha_action);
    }

    @Override
    protected @Nullable ImageButton getActionImageButton() {
        return actionButton;
    }

    @Override
    protected @Nullable TextView getTitleTextView() {
        return titleView;
    }
}
