/*
 * A row built on UIItemView with a title, a detail text and an action button. initLayout finds the
 * three views, and the overridden getters hand them to the base class, which fills and styles
 * them. Each constructor runs initView with its attrs after the superclass constructor.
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

public class UIItemActionDetail extends UIItemView {

    private ImageButton actionButton;

    private TextView detailView;

    private TextView titleView;

    @Override
    protected void initLayout(@NonNull Context context) {
        // The fields are not annotated, but each stays null if its ID is absent from this layout.
        LayoutInflater.from(context).inflate(R.layout.uiitem_action_detail, this, true);

        this.titleView = findViewById(R.id.uii_ad_title);
        this.detailView = findViewById(R.id.uii_ad_detail);
        this.actionButton = findViewById(R.id.uii_ad_action);
    }

    @Override
    protected @Nullable
    ImageButton getActionImageButton() {
        return this.actionButton;
    }

    /**
     * Exposes the detail text as the base class detail view, while the other items here override
     * the second-line getter.
     */
    @Override
    protected @Nullable
    TextView getDetailTextView() {
        return this.detailView;
    }

    @Override
    protected @Nullable
    TextView getTitleTextView() {
        return this.titleView;
    }

    public UIItemActionDetail(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public UIItemActionDetail(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIItemActionDetail(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }
}
