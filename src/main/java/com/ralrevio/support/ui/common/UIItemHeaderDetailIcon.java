/*
 * Builds a header with a title, a detail text, an icon and a border, inflated from one layout. The
 * initLayout override fills the four fields, and the detail, icon and title accessors expose three
 * of them to UIItemView. The public methods toggle the icon, restyle the detail text, pass a
 * detail value to updateText and show the border. Each constructor calls the superclass
 * constructor and then initView.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.ralrevio.boltcompanion.R;

/*
Header item with a title, a detail text, an icon and an optional border.

<com.ralrevio.support.ui.common.UIItemHeaderDetailIcon
    android:id="@+id/this"
    android:layout_width="match_parent"
    android:layout_height="wrap_content"/>
 */

public class UIItemHeaderDetailIcon extends UIItemView {

    private TextView titleView;
    private TextView detailView;
    private ImageView iconView;
    /**
     * The only field marked Nullable and checked before use, so the border may be absent from the
     * layout.
     */
    @Nullable private View borderView;

    //**********************************************************************************************
    // UIITEMVIEW OVERRIDES
    //**********************************************************************************************

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_header_detail_icon, this, true);
        titleView  = (TextView) findViewById(R.id.uii_hdi_title);
        iconView   = (ImageView) findViewById(R.id.uii_hdi_icon);
        detailView = (TextView) findViewById(R.id.uii_hdi_detail);
        // If the layout has no uii_hdi_border, findViewById returns null and showBorder then does
        // nothing.
        borderView = findViewById(R.id.uii_hdi_border);
    }

    @Override @Nullable protected TextView getDetailTextView() { return detailView; }
    @Override @Nullable protected ImageView getIconImageView() { return iconView; }
    @Override @Nullable protected TextView getTitleTextView() { return titleView; }

    //**********************************************************************************************
    // PUBLIC API
    //**********************************************************************************************

    /* Hides the icon when true, shows it otherwise */
    public void setIconVisible(boolean isVisible){
        // The flag works in reverse: true sets the icon to GONE and false sets it to VISIBLE,
        // matching the comment above.
        if (isVisible){
            iconView.setVisibility(GONE);
        } else {
            iconView.setVisibility(VISIBLE);
        }
    }

    /* Sets the text size and typeface of the detail text */
    public void setDetailTypeface(@NonNull Typeface font, int textSize) {
        // TextView.setTextSize with one argument reads the size in sp, so 14 means 14 sp. The
        // typeface is applied afterwards and does not change the size.
        detailView.setTextSize(textSize);
        detailView.setTypeface(font);
    }

    /**
     * Any object is accepted; it goes with the animation flag to updateText for the detail
     * view.
     */
    public void setDetailValue(@NonNull Object value, boolean isAnimated) {updateText(detailView, value, isAnimated);}

    /**
     * The border is only ever set VISIBLE here; the null check covers a layout without the border
     * view.
     */
    public void showBorder() { if (borderView != null) borderView.setVisibility(VISIBLE); }



    //**********************************************************************************************

    public UIItemHeaderDetailIcon(@NonNull Context context) {
        super(context);
        // Built in code: null attributes and a default style attribute of 0 go to initView.
        initView(context, null, 0);
    }

    public UIItemHeaderDetailIcon(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The XML attributes are forwarded with a default style attribute of 0.
        initView(context, attrs, 0);
    }

    public UIItemHeaderDetailIcon(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The caller's default style attribute is forwarded unchanged.
        initView(context, attrs, defStyleAttr);
    }
}
