/*
 * A UIItemView row with a title, a detail line and a separate number text, inflated from one
 * layout; it is the only row here that overrides getNumberTextView.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

public class DetailNumberItem extends UIItemView {

    private TextView title;

    private TextView detail;

    /**
     * Text view for the number; the override below returns it, null before initLayout or if
     * uii_dn_number is absent.
     */
    private TextView number;

    public DetailNumberItem(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public DetailNumberItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public DetailNumberItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        // Inflation must come before the three lookups, since they search the children just
        // attached to this view.
        LayoutInflater.from(context).inflate(R.layout.uiitem_detail_number, this, true);

        title = findViewById(R.id.uii_dn_title);
        detail = findViewById(R.id.uii_dn_detail);
        number = findViewById(R.id.uii_dn_number);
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

    @Nullable
    @Override
    protected TextView getNumberTextView() {
        return number;
    }
}
