/*
 * Builds a row that shows a title with a detail text, inflated from one layout. The initLayout
 * override fills the two text view fields, and the title and detail accessor overrides expose them
 * to UIItemView. Each constructor calls the superclass constructor and then initView with the same
 * arguments.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.ralrevio.boltcompanion.R;

/*
Display a title with detail text.

<com.ralrevio.support.ui.common.UIItemDetail
    android:id="@+id/this"
    android:layout_width="match_parent"
    android:layout_height="wrap_content"
    app:layout_constraintTop_toTopOf="parent"
    app:layout_constraintStart_toStartOf="parent"
    app:layout_constraintEnd_toEndOf="parent" />
*/
public class UIItemDetail extends UIItemView {
    
    private TextView titleView;
    private TextView detailView;

    //**********************************************************************************************
    // UIITEMVIEW OVERRIDES
    //**********************************************************************************************

    @Override
    protected void initLayout(@NonNull Context context) {
        // The inflate must come before the lookups, since findViewById searches only the children
        // it has just attached.
        LayoutInflater.from(context).inflate(R.layout.uiitem_detail, this, true);
        titleView = (TextView) findViewById(R.id.uii_d_title);
        detailView = (TextView) findViewById(R.id.uii_d_detail);
    }

    /**
     * Returns the detail view found in initLayout, or null before that method has run.
     */
    @Override @Nullable protected TextView getDetailTextView() { return detailView; }
    @Override @Nullable protected TextView getTitleTextView() { return titleView; }

    //**********************************************************************************************
    
    public UIItemDetail(@NonNull Context context) {
        super(context);
        // Built in code: null attributes and a default style attribute of 0.
        initView(context, null, 0);
    }

    public UIItemDetail(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The XML attributes go to initView with a default style attribute of 0.
        initView(context, attrs, 0);
    }

    public UIItemDetail(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The caller's default style attribute goes to initView.
        initView(context, attrs, defStyleAttr);
    }
}
