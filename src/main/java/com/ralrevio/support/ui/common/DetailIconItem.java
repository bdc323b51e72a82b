/*
 * A UIItemView row showing an icon, a title and a detail line. Unlike the other rows, initLayout
 * takes its layout from the overridable getLayoutRes, so a subclass can swap the layout while
 * keeping the same lookups and three getters.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

public class DetailIconItem extends UIItemView {

    @Nullable
    private ImageView icon;

    @Nullable
    private TextView title;

    @Nullable
    private TextView detail;

    public DetailIconItem(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public DetailIconItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public DetailIconItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        // Whatever getLayoutRes returns must contain uii_di_icon, uii_di_title and uii_di_detail,
        // or the matching fields stay null and their getters return null.
        LayoutInflater.from(context).inflate(getLayoutRes(), this, true);

        icon = findViewById(R.id.uii_di_icon);
        title = findViewById(R.id.uii_di_title);
        detail = findViewById(R.id.uii_di_detail);
    }

    /**
     * Default layout; an override replaces it for every inflation this class performs.
     */
    @LayoutRes
    protected int getLayoutRes() {
        return R.layout.uiitem_detail_icon;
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

    @Nullable
    @Override
    protected TextView getDetailTextView() {
        return detail;
    }
}
