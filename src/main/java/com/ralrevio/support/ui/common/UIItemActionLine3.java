/*
 * Builds a list row with a title, two secondary text lines and an action image button, inflated
 * from one layout into this view. As in the other item classes, each constructor calls the
 * superclass constructor and then initView. The initLayout override fills the four view fields,
 * and the accessor overrides expose them to UIItemView.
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

/*
Display a title and up to 2 lines of text with an action icon.

<com.ralrevio.support.ui.common.UIItemActionLine3
    android:id="@+id/this"
    android:layout_width="0dp"
    android:layout_height="wrap_content"
    app:layout_constraintTop_toTopOf="parent"
    app:layout_constraintStart_toStartOf="parent"
    app:layout_constraintEnd_toEndOf="parent"/>
*/
public class UIItemActionLine3 extends UIItemView {
    
    private TextView titleView;
    private TextView line2View;
    private TextView line3View;
    private ImageButton actionButton;

    //**********************************************************************************************
    // UIITEMVIEW OVERRIDES
    //**********************************************************************************************

    @Override
    protected void initLayout(@NonNull Context context) {
        // The layout must be inflated into this view first, because the lookups below search only
        // this item's children.
        LayoutInflater.from(context).inflate(R.layout.uiitem_action_line3, this, true);
        titleView = (TextView) findViewById(R.id.uii_al3_title);
        line2View = (TextView) findViewById(R.id.uii_al3_line2);
        // This row also looks up a third text view, uii_al3_line3.
        line3View = (TextView) findViewById(R.id.uii_al3_line3);
        actionButton = (ImageButton) findViewById(R.id.uii_al3_action);
    }

    @Override @Nullable protected ImageButton getActionImageButton() { return actionButton; }
    @Override @Nullable protected TextView getLine2TextView() { return line2View; }
    /**
     * This row also overrides the line-3 accessor, so UIItemView can reach a third text view. It
     * returns null until initLayout has run.
     */
    @Override @Nullable protected TextView getLine3TextView() { return line3View; }
    @Override @Nullable protected TextView getTitleTextView() { return titleView; }

    //**********************************************************************************************

    public UIItemActionLine3(@NonNull Context context) {
        super(context);
        // Built in code: null attributes and a default style attribute of 0 go to initView.
        initView(context, null, 0);
    }

    public UIItemActionLine3(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The XML attributes are forwarded; the default style attribute is 0.
        initView(context, attrs, 0);
    }

    public UIItemActionLine3(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The caller's default style attribute is passed to initView unchanged.
        initView(context, attrs, defStyleAttr);
    }
}
