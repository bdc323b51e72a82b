/*
 * One tab of a tab bar: an icon, a label and an indicator inflated from a layout, with
 * setHighlighted switching both the icon tint and the label between two colors and sizes. Both
 * colors are resolved once in initView, which every constructor calls, and each setter does
 * nothing when its child view was not found.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.ralrevio.boltcompanion.R;

public class UITabBarItem extends ConstraintLayout {
    private @Nullable ImageView iconView;

    private @Nullable ImageView indicatorView;

    private @Nullable TextView textView;

    /**
     * Loaded in initView from color resources: highlightColor for the selected tab, normalColor
     * for the others.
     */
    private @ColorInt
    int highlightColor;
    private @ColorInt
    int normalColor;

    private @Nullable Context context;

    public UITabBarItem(@NonNull Context context) {
        super(context);
        initView(context);
    }

    /**
     * Highlighted tabs use highlightColor at size 14, others normalColor at 12; setTextSize with
     * one argument reads the number as scaled pixels, and the icon gets the same color as a
     * filter.
     */
    public void setHighlighted(boolean highlighted) {
        int color;
        int fontSize;

        if (highlighted) {
            color = highlightColor;
            fontSize = 14;
        } else {
            color = normalColor;
            fontSize = 12;
        }

        if (iconView != null) {
            iconView.setColorFilter(color);
        }

        if (textView != null) {
            textView.setTextColor(color);
            textView.setTextSize(fontSize);
        }
    }

    public void setIcon(@DrawableRes int icon) {
        if (iconView != null) {
            iconView.setImageResource(icon);
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden indicator takes no space in the layout.
     */
    public void setIndicatorVisible(boolean visible) {
        if (indicatorView != null) {
            indicatorView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setText(@StringRes int resid) {
        if (textView != null) {
            textView.setText(resid);
        }
    }

    /**
     * Inflates the tab layout into this view, sets the selectable background, looks up the three
     * children and loads both colors.
     */
    protected void initView(@NonNull Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);

        this.context = context;

        inflater.inflate(R.layout.ui_tab_bar_item, this, true);
        setBackgroundResource(R.drawable.uiitem_selector);

        iconView = findViewById(R.id.ui_tbi_icon);
        indicatorView = findViewById(R.id.ui_tbi_indicator);
        textView = findViewById(R.id.ui_tbi_text);

        highlightColor = ContextCompat.getColor(context, R.color.wahoo_blue);
        normalColor = ContextCompat.getColor(context, R.color.grey_2);
    }


    public UITabBarItem(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public UITabBarItem(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
}
