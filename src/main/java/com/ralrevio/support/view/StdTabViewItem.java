/*
 * A card used as a tab item, holding an optional icon and optional text inside a container. Every
 * constructor inflates the layout and then applies either the layout attributes or empty defaults.
 * The icon and text can each be set from a resource id or from an object, and a zero id or a null
 * value hides that child. Changing the icon also changes the container padding, and setHighlighted
 * tints the icon and text with one shared colour.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.ralrevio.boltcompanion.R;

/***
 * Generic CardView item layout that contains an ImageView and optionally
 * TextView as its children.
 */
public class StdTabViewItem extends StdCardView {

    /**
     * These three are assigned in applyAttributes, which every constructor calls, so the setters
     * can rely on them.
     */
    private ViewGroup container;
    private ImageView icon;
    private TextView text;

    // CTOR
    public StdTabViewItem(@NonNull Context context) {
        super(context);
        applyAttributes(context, null, 0);
    }

    // CTOR
    public StdTabViewItem(@NonNull Context context, AttributeSet attr) {
        super(context, attr);
        applyAttributes(context, attr, 0);
    }

    // CTOR
    public StdTabViewItem(@NonNull Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        applyAttributes(context, attr, defStyle);
    }

    private void applyAttributes(@NonNull Context context, @Nullable AttributeSet attr, int defStyle) {

        LayoutInflater.from(context).inflate(R.layout.std_tabview_item, this, true);

        container = findViewById(R.id.stvi_layout);
        icon = findViewById(R.id.stvi_icon);
        text = findViewById(R.id.stvi_text);

        setCardMode(true);

        // Without attributes, both children are hidden through the id-0 setters. With attributes,
        // any that are missing come back as null from the TypedArray and hide the child just the
        // same.
        if (attr != null) {
            TypedArray a = context.obtainStyledAttributes(attr, R.styleable.StdTabViewItem, defStyle, 0);
            setIcon(a.getDrawable(R.styleable.StdTabViewItem_stvi_icon));
            setText(a.getText(R.styleable.StdTabViewItem_stvi_text));
            a.recycle();
        } else {
            setIcon(0);
            setText(0);
        }
    }

    public void setIconAndText(@DrawableRes int iconId, @StringRes int textId) {
        setIcon(iconId);
        setText(textId);
    }

    public void setHighlighted(boolean highlight) {
        final Context context = getContext();
        final int color;
        if (highlight) {
            color = ContextCompat.getColor(context, R.color.wahoo_blue);
        } else {
            color = ContextCompat.getColor(context, R.color.std_foreground_faint);
        }
        // The same colour goes to the icon's filter and the text, blue when highlighted and faint
        // otherwise.
        icon.setColorFilter(color);
        text.setTextColor(color);
    }

    public void setIcon(@DrawableRes int drawable) {
        // Valid resource ids are positive, so 0 means no icon. With an icon the container has 2 px
        // padding on every side, and without one it has 10 px top and bottom.
        if (drawable > 0) {
            icon.setVisibility(VISIBLE);
            icon.setImageResource(drawable);
            container.setPadding(2, 2, 2, 2);
        } else {
            icon.setVisibility(GONE);
            container.setPadding(2, 10, 2, 10);
        }
    }

    /**
     * Follows the same rule as the id version, with null meaning no icon.
     */
    public void setIcon(@Nullable Drawable drawable) {
        if (drawable != null) {
            icon.setVisibility(VISIBLE);
            icon.setImageDrawable(drawable);
            container.setPadding(2, 2, 2, 2);
        } else {
            icon.setVisibility(GONE);
            container.setPadding(2, 10, 2, 10);
        }
    }

    public void setText(@StringRes int string) {
        // An id of 0 or less hides the text rather than looking up a string.
        if (string > 0) {
            text.setVisibility(VISIBLE);
            text.setText(string);
        } else {
            text.setVisibility(GONE);
        }
    }

    /**
     * A null value hides the text, while any other value, including an empty one, shows it.
     */
    public void setText(@Nullable CharSequence string) {
        if (string != null) {
            text.setVisibility(VISIBLE);
            text.setText(string);
        } else {
            text.setVisibility(GONE);
        }
    }

}
