/*
 * Builds a row with a title and an EditText that stands in the line-2 slot, so the second line can
 * be typed into. The initLayout override finds both views, and the line-2 accessor returns the
 * EditText to UIItemView. The public methods switch editing on and off by focusability and adjust
 * margins given in dp. The margin setters read the current ConstraintLayout.LayoutParams, change
 * one margin and set the params back.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import app.util.DisplayUtils;
import com.ralrevio.boltcompanion.R;

/**
 * widget UIItem containing a title and editable Line2
 *
 * <com.ralrevio.support.ui.common.UIItemEditLine2
 *      android:id="@+id/this"
 *      android:layout_width="match_parent"
 *      android:layout_height="wrap_content"
 *      app:layout_constraintTop_toTopOf="parent"
 *      app:layout_constraintStart_toStartOf="parent"
 *      app:layout_constraintEnd_toEndOf="parent"
 *      android:padding="4dp" />
 */

public class UIItemEditLine2 extends UIItemView {

    //**********************************************************************************************
    // DATA MEMBERS
    //**********************************************************************************************

    @Nullable private TextView titleView;
    /**
     * The EditText is returned by getLine2TextView, so the line-2 text that UIItemView handles
     * ends up in this editable field.
     */
    @Nullable private EditText editView;

    //**********************************************************************************************
    // UIITEMVIEW OVERRIDES
    //**********************************************************************************************

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_editline2, this, true);
        titleView = (TextView) findViewById(R.id.uii_el2_title);
        editView = (EditText) findViewById(R.id.uii_el2_line2);
    }

    /**
     * EditText extends TextView, so the edit field can be returned where the base class expects a
     * plain text view.
     */
    @Override @Nullable protected TextView getLine2TextView() { return editView; }
    @Override @Nullable protected TextView getTitleTextView() { return titleView; }

    //**********************************************************************************************
    // PUBLIC API
    //**********************************************************************************************

    /** Updates the edit view focus to allow editable field or not.**/
    public void setEditable(boolean bEditable){
        // Editing is switched by focusability alone: once both flags are false, touch and keys
        // cannot focus the field, so no typing can reach it. Its text stays as it was.
        if (bEditable) {
            editView.setFocusable(true);
            editView.setFocusableInTouchMode(true);
        } else {
            editView.setFocusable(false);
            editView.setFocusableInTouchMode(false);
        }
    }

    /** Alters the spacing between the title and the line2 views.**/
    public void setLine2TopSpacing(boolean bOption){
        // getContext gives the context DisplayUtils.dpToPx needs to turn a dp value into pixels.
        Context context = getContext();
        // The cast needs the edit view's layout params to be ConstraintLayout.LayoutParams, so its
        // parent in the layout must be a ConstraintLayout. Any other params type throws
        // ClassCastException.
        ConstraintLayout.LayoutParams eq = (ConstraintLayout.LayoutParams) editView.getLayoutParams();
        if (eq != null && context != null) {
            if (bOption) {
                // The two options give a top margin of 20 dp or 2 dp, each converted to pixels for
                // the current screen.
                eq.topMargin = DisplayUtils.dpToPx(context, 20);
            } else {
                eq.topMargin = DisplayUtils.dpToPx(context, 2);
            }
            // Setting the changed params back on the view makes it lay itself out again, so the
            // new margin takes effect.
            editView.setLayoutParams(eq);
        }
    }

    /** Sets the bottom margin of the line2 view, in dp **/
    public void setBottomPadding(int padding){
        // Despite the name, this changes the edit view's bottom margin and not its padding. For
        // example, 8 gives an 8 dp margin converted to pixels.
        Context context = getContext();
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) editView.getLayoutParams();
        if (lp != null && context != null) {
            // The value is taken in dp; 0 removes the bottom margin.
            lp.bottomMargin = DisplayUtils.dpToPx(context, padding);
            editView.setLayoutParams(lp);
        }
    }

    /** Sets the top margin of the title view, in dp **/
    public void setTopPadding(int padding){
        Context context = getContext();
        // This changes the title's top margin. The same ConstraintLayout.LayoutParams cast applies
        // to the title view.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
        if (lp != null && context != null) {
            lp.topMargin = DisplayUtils.dpToPx(context, padding);
            titleView.setLayoutParams(lp);
        }
    }

    //**********************************************************************************************

    public UIItemEditLine2(@NonNull Context context) {
        super(context);
        // Built in code: null attributes and a default style attribute of 0 go to initView.
        initView(context, null, 0);
    }

    public UIItemEditLine2(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The XML attributes go to initView with a default style attribute of 0.
        initView(context, attrs, 0);
    }

    public UIItemEditLine2(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The caller's default style attribute goes to initView.
        initView(context, attrs, defStyleAttr);
    }
}
