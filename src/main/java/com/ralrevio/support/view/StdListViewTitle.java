/*
 * A card-style section header with an icon and two text lines, each hidden when it has no content.
 * Construction inflates the title layout, then fills the icon, lines and caps flags from XML
 * attributes, or hides all three when there are none. The public setters change them later, with
 * no animation.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.LogFormat;
import com.ralrevio.boltcompanion.R;

public class StdListViewTitle extends StdCardView {
    @NonNull
    private TextView line1View;
    @NonNull
    private TextView line2View;
    @NonNull
    private ImageView iconView;

    public StdListViewTitle(@NonNull Context context) {
        super(context);
        applyAttributes(context, null, 0);
    }

    public StdListViewTitle(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public StdListViewTitle(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs, defStyleAttr);
    }

    @NonNull
    private Context getContextNonNull() {
        return getContext();
    }

    private void applyAttributes(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        View v = LayoutInflater.from(context).inflate(R.layout.std_listview_title, this, true);
        this.line1View = v.findViewById(R.id.slvt_line1);
        this.line2View = v.findViewById(R.id.slvt_line2);
        this.iconView = v.findViewById(R.id.slvt_icon);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StdListViewTitle, defStyle, 0);
            setIcon(ta.getDrawable(R.styleable.StdListViewTitle_slvt_icon));
            setLine1(ta.getText(R.styleable.StdListViewTitle_slvt_line1));
            setLine2(ta.getText(R.styleable.StdListViewTitle_slvt_line2));
            boolean line1AllCaps = ta.getBoolean(R.styleable.StdListViewTitle_slvt_line1_all_caps, false);
            boolean line2AllCaps = ta.getBoolean(R.styleable.StdListViewTitle_slvt_line2_all_caps, false);
            this.line1View.setAllCaps(line1AllCaps);
            this.line2View.setAllCaps(line2AllCaps);
            ta.recycle();
            return;
        }
        // Without attributes, the icon and both lines start hidden.
        setIcon(null);
        setLine1(null);
        setLine2(null);
    }

    /**
     * Sets all three parts in one call; an icon of 0 hides the icon.
     */
    public void setIconAndLines(@DrawableRes int icon, @Nullable Object line1Text, @Nullable Object line2Text) {
        setIcon(icon);
        setLine1(line1Text);
        setLine2(line2Text);
    }

    public void setIcon(@DrawableRes int icon) {
        // 0 means no drawable and hides the view.
        if (icon != 0) {
            this.iconView.setVisibility(0);
            this.iconView.setImageResource(icon);
            return;
        }
        this.iconView.setVisibility(8);
    }

    public void setIcon(@Nullable Drawable icon) {
        // Used for the XML drawable, where an absent attribute gives null and so hides the icon.
        if (icon != null) {
            this.iconView.setVisibility(0);
            this.iconView.setImageDrawable(icon);
            return;
        }
        this.iconView.setVisibility(8);
    }

    public void setLine1(@Nullable Object line1Text) {
        // equals(0) compares against a boxed Integer, so only null or an Integer 0 hides the line;
        // a Long 0L or the string "0" is shown as text.
        if (line1Text == null || line1Text.equals(0)) {
            this.line1View.setVisibility(8);
            return;
        }
        this.line1View.setVisibility(0);
        // Formatted by LogFormat.toText and shown without fading; an empty string still leaves the
        // line visible.
        this.line1View.setText(LogFormat.toText(getContextNonNull(), line1Text));
    }

    public void setLine2(@Nullable Object line2Text) {
        // Applies the same hiding rule as setLine1 to the second line.
        if (line2Text == null || line2Text.equals(0)) {
            this.line2View.setVisibility(8);
            return;
        }
        this.line2View.setVisibility(0);
        this.line2View.setText(LogFormat.toText(getContextNonNull(), line2Text));
    }
}
