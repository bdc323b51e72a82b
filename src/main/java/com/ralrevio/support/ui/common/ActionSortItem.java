/*
 * A UIItemView row with only a title and an image button; initLayout inflates the layout into this
 * view and the two overridden getters return what it found.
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

public class ActionSortItem extends UIItemView {

    private TextView title;

    private ImageButton actionButton;

    /**
     * All three constructors call super first and then initView, passing null attributes and a
     * zero default style where the caller gave none.
     */
    public ActionSortItem(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public ActionSortItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public ActionSortItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_action_sort, this, true);

        title = findViewById(R.id.uii_as_title);
        // The uii_as ids also appear in the switch row; each lookup searches only this view's own
        // children, so the two rows do not clash.
        actionButton = findViewById(R.id.uii_as_action);
    }

    @Nullable
    @Override
    protected TextView getTitleTextView() {
        return title;
    }

    @Nullable
    @Override
    protected ImageButton getActionImageButton() {
        return actionButton;
    }
}
