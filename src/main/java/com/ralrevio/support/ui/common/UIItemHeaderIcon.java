/*
 * Builds a header with an icon, a title, an action image button and a collapse/expand text,
 * inflated from one layout. The initLayout override fills the four fields. Three of them go to
 * UIItemView through accessor overrides; the collapse text is reached only through this class's
 * own methods. Most public methods do nothing when their view is null, and each constructor calls
 * the superclass constructor and then initView.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import app.util.DisplayUtils;
import com.ralrevio.boltcompanion.R;

/*
Header item in the UIItem format: an icon, a title, an action icon and a collapse/expand text.

<com.ralrevio.support.ui.common.UIItemHeaderIcon
    android:id="@+id/this"
    android:layout_width="match_parent"
    android:layout_height="wrap_content"
    app:layout_constraintTop_toTopOf="parent"
    app:layout_constraintStart_toStartOf="parent"
    app:layout_constraintEnd_toEndOf="parent"/>
 */

public class UIItemHeaderIcon extends UIItemView {

    /**
     * All four views are marked Nullable because they are set only in initLayout, by lookups that
     * return null when an id is missing.
     */
    @Nullable private TextView  titleView;
    @Nullable private ImageView iconView;
    @Nullable private ImageButton actionButton;
    @Nullable private TextView  collapseView;

    private boolean locked = false;

    //**********************************************************************************************
    // UIITEMVIEW OVERRIDES
    //**********************************************************************************************

    @Override
    protected void initLayout(@NonNull Context context) {
        // The inflate must come before the lookups, since they search only the children it
        // attaches to this view.
        LayoutInflater.from(context).inflate(R.layout.uiitem_header_icon, this, true);
        titleView  = (TextView) findViewById(R.id.uii_hi_title);
        iconView   = (ImageView) findViewById(R.id.uii_hi_icon);
        actionButton = (ImageButton) findViewById(R.id.uii_hi_actionicon);
        collapseView = (TextView) findViewById(R.id.uii_hi_collapse);
    }

    @Override @Nullable protected ImageButton getActionImageButton() { return actionButton; }
    @Override @Nullable protected ImageView getIconImageView() { return iconView; }
    @Override @Nullable protected TextView getTitleTextView() { return titleView; }

    //**********************************************************************************************
    // PUBLIC API
    //**********************************************************************************************

    public void setIconBottomMargin(@NonNull Context context, int bottomMargin) {
        // Returns early when the icon is missing or its params are not
        // ConstraintLayout.LayoutParams. The instanceof test also fails on null params.
        if (iconView == null || !(iconView.getLayoutParams() instanceof ConstraintLayout.LayoutParams)) {
            return;
        }
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) iconView.getLayoutParams();
        if (lp != null) {
            // The margin is given in dp and converted to pixels; for example, 6 gives a 6 dp
            // bottom margin.
            lp.bottomMargin = DisplayUtils.dpToPx(context, bottomMargin);
            iconView.setLayoutParams(lp);
        }
    }

    /*
    * Shows or hides the collapse/expand view and sets its listener
    */

    public void setCollapseListener(boolean show, @NonNull OnClickListener listener){
        // Without a collapse view there is nothing to show or wire up, so the call returns.
        if (collapseView == null) {
            return;
        }

        // Hiding also removes the listener, so the hidden view keeps no reference to it and a
        // stray click does nothing.
        if (!show) {
            collapseView.setOnClickListener(null);
            collapseView.setVisibility(GONE);
        } else {
            // Showing sets the view VISIBLE and attaches the given listener, replacing any
            // listener set before.
            collapseView.setVisibility(VISIBLE);
            collapseView.setOnClickListener(listener);
        }
    }

    public boolean setIconClickable(boolean clickable) {
        if (!clickable && locked) {
            return false;
        }
        // Clickable and focusable are set together, so the icon takes keyboard focus only while it
        // can be clicked. The icon view is used without a null check here.
        iconView.setClickable(clickable);
        iconView.setFocusable(clickable);
        return true;
    }

    /** Sets the click listener of the action icon button **/
    public void setActionIconOnClickListener(@NonNull OnClickListener listener){ if (actionButton!=null) this.actionButton.setOnClickListener(listener); }

    /** Sets the text of the collapse/expand button from a string resource **/
    public void setExpandAllTitle(@StringRes int collpse) { if (collapseView!=null)this.collapseView.setText(collpse);}

    //**********************************************************************************************

    public UIItemHeaderIcon(@NonNull Context context) {
        // Built in code: null attributes and a default style attribute of 0 go to initView.
        super(context);
        initView(context, null, 0);
    }

    public UIItemHeaderIcon(@NonNull Context context, @Nullable AttributeSet attrs) {
        // The XML attributes go to initView with a default style attribute of 0.
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIItemHeaderIcon(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // The caller's default style attribute goes to initView.
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }


}
