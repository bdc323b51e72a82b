/*
 * A list row built on UIItemView, with a title, a second line, an action button, an inner action
 * button, a divider and a highlight image. initLayout finds these views, and the overridden
 * getters hand the title, second line and action button to the base class, which does the text and
 * icon work that the public wrappers forward to. The remaining views are driven directly, and each
 * method checks for null first. Inner-button methods log an error when that view is missing.
 * prepareForBind and the show methods group these calls for rows that are reused.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

public class UIItemAction extends UIItemView {
    @NonNull
    public static final String TAG = "UIItemAction";

    @Nullable
    private ImageButton actionButton;

    @Nullable
    private ImageButton actionInnerButton;

    @Nullable
    private View dividerView;

    @Nullable
    private ImageView highlightView;

    @Nullable
    private TextView line2View;

    @Nullable
    private TextView titleView;

    /* Override methods section*/
    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (this.getResources() != null) {
            this.applyTextColor(enabled ? R.color.grey_1 : R.color.grey_3, this.titleView);
            this.setActionIconTint(enabled ? R.color.wahoo_blue : R.color.grey_3);
            this.setClickable(enabled);
        }
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        // A view absent from the layout leaves its field null, which is why the helpers below
        // check before use.
        LayoutInflater.from(context).inflate(R.layout.uiitem_action, this, true);
        titleView = findViewById(R.id.uii_a_title);

        line2View = findViewById(R.id.uii_a_title2);
        actionButton = findViewById(R.id.uii_a_action);
        actionInnerButton = findViewById(R.id.uii_a_action_inner);
        dividerView = findViewById(R.id.uii_a_divider);
        highlightView = findViewById(R.id.uii_a_highlight);
    }

    /**
     * Lets the base class reach the action button for icon, tint and listener work.
     */
    @Override
    protected @Nullable
    ImageButton getActionImageButton() {
        return actionButton;
    }

    /* Access methods section*/
    @Override
    protected @Nullable
    TextView getLine2TextView() {
        return line2View;
    }

    @Override
    protected @Nullable
    TextView getTitleTextView() {
        return titleView;
    }

    public void hideActionInnerButton() {
        if (this.actionInnerButton != null) {
            this.actionInnerButton.setVisibility(View.GONE);
        } else {
            Log.e(TAG, "hideActionInnerImageButton null pointer error");
        }
    }

    public void hideHighlight() {
        if (this.highlightView != null) {
            this.highlightView.setVisibility(View.GONE);
        }
    }

    /**
     * A null listener also makes the inner button unclickable and unfocusable, so touches on it
     * are not taken when it has no action.
     */
    public void setOnActionInnerClickListener(@Nullable OnClickListener listener) {
        if (this.actionInnerButton != null) {
            boolean enableButton = listener != null;
            this.actionInnerButton.setClickable(enableButton);
            this.actionInnerButton.setFocusable(enableButton);
            this.actionInnerButton.setOnClickListener(listener);
            return;
        }
        Log.e(TAG, "setOnActionInnerClickListener null pointer error");
    }

    public void showActionInnerButton() {
        if (this.actionInnerButton != null) {
            this.actionInnerButton.setVisibility(View.VISIBLE);
        } else {
            Log.e(TAG, "showActionInnerImageButton null pointer error");
        }
    }

    public void showDivider() {
        if (this.dividerView != null) {
            this.dividerView.setVisibility(View.VISIBLE);
        }
    }

    public void showHighlight() {
        if (this.highlightView != null) {
            this.highlightView.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(@Nullable String title, boolean animate) {
        setTitleText(title, animate);
    }

    public void setDescriptionText(@Nullable String description, boolean animate) {
        setLine2Text(description, animate);
    }

    /**
     * Sets the icon of the action button; 0 hides the button.
     */
    public void setIcon(@DrawableRes int resId) {
        setActionIcon(resId);
    }

    public void setActionClickListener(@Nullable OnClickListener listener) {
        setActionOnClickListener(listener);
    }

    /**
     * Clears what a recycled item may still show: the inner button, the highlight and the action
     * listener.
     */
    public void prepareForBind() {
        // Leaves the title, description, divider and action button visibility as they were, so
        // whoever binds the row sets those.
        hideActionInnerButton();
        hideHighlight();
        setActionOnClickListener(null);
    }

    /**
     * Shows both buttons: the inner one and the action one.
     */
    public void showEditControls() {
        showActionInnerButton();
        setActionVisible(true);
    }

    /**
     * Shows the action button alone.
     */
    public void showGoIcon() {
        hideActionInnerButton();
        setActionVisible(true);
    }

    /**
     * Each constructor calls initView after the superclass is built, passing its attrs and style.
     */
    public UIItemAction(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public UIItemAction(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIItemAction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }
}
