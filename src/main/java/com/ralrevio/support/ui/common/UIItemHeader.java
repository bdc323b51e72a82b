/*
 * Builds a section header with a title and a border view, inflated from one layout. The initLayout
 * override sets both fields, and the public title accessor exposes the title. The public methods
 * change the title's bottom margin and show the border; applyHeaderStyle only calls showBorder.
 * Each constructor calls the superclass constructor and then initView.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import app.util.DisplayUtils;
import com.ralrevio.boltcompanion.R;

/*
Header item in the UIItem format: a title with an optional border.
example of how to call the widget in xml

<com.ralrevio.support.ui.common.UIItemHeader
    android:id="@+id/this"
    android:layout_width="match_parent"
    android:layout_height="wrap_content"/>
 */

public class UIItemHeader extends UIItemView {

    /**
     * Both fields are marked NonNull, but they only get their values in initLayout, so the layout
     * must contain both ids.
     */
    @NonNull private TextView       titleView;
    @NonNull private View           borderView;

    //**********************************************************************************************
    // UIITEMVIEW OVERRIDES
    //**********************************************************************************************

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_header, this, true);
        titleView          = (TextView) findViewById(R.id.uii_h_title);
        // The border is kept as a plain View, since this class only changes its visibility.
        borderView          = findViewById(R.id.uii_h_border);
    }
    /**
     * This override is public, so callers can style or set the title view directly.
     */
    @Override @NonNull public TextView getTitleTextView() { return titleView; }

    //**********************************************************************************************
    // PUBLIC API
    //**********************************************************************************************

    public void setBottomMargin(@NonNull Context context, int bottomMargin) {
        // The margin is set only when the title's params are ConstraintLayout.LayoutParams;
        // otherwise the call does nothing. For example, 12 becomes 12 dp in pixels.
        ViewGroup.LayoutParams lp = titleView.getLayoutParams();
        // The instanceof test also fails on null params, so there is no need for a separate null
        // check.
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ((ConstraintLayout.LayoutParams) lp).bottomMargin = DisplayUtils.dpToPx(context, bottomMargin);
            titleView.setLayoutParams(lp);
        }
    }

    /**
     * Nothing in this class hides the border again; this only sets it VISIBLE.
     */
    public void showBorder() { borderView.setVisibility(VISIBLE); }

    /**
     * Styles the item as a section header: the border under the title is shown.
     */
    public void applyHeaderStyle() { showBorder(); }

    //**********************************************************************************************

    public UIItemHeader(@NonNull Context context) {
        super(context);
        // Built in code: null attributes and a default style attribute of 0 go to initView.
        initView(context, null, 0);
    }

    public UIItemHeader(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The XML attributes go to initView with a default style attribute of 0.
        initView(context, attrs, 0);
    }

    public UIItemHeader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The caller's default style attribute goes to initView.
        initView(context, attrs, defStyleAttr);
    }
}
