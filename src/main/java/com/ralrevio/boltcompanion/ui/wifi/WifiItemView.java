/*
 * Shows one Wi-Fi network as a full-width list row built on UIItemView. initLayout inflates the
 * row layout and caches its child views, and the overridden getters expose those views to the base
 * class. The public setters switch the connection, security and signal indicators. Every
 * constructor calls initView, and each setter checks its views for null, so calling a setter while
 * the views are missing does nothing.
 */
package com.ralrevio.boltcompanion.ui.wifi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.common.UIItemView;

public class WifiItemView extends UIItemView {

    private TextView titleView;
    private ImageView iconView;
    private ImageButton actionButton;
    private ImageView securityView;
    private ImageView signalView;

    /**
     * Only this code-built constructor sets layout params, giving the row its parent's full width
     * and a height that wraps its content.
     */
    public WifiItemView(@NonNull Context context) {
        super(context);
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layoutParams);

        this.initView(context, null, 0);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        // Passing this with attachToRoot true adds the inflated children straight into the row, so
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.bc_wifi_item, this, true);

        titleView = findViewById(R.id.bc_wi_title);
        iconView = findViewById(R.id.bc_wi_icon);
        actionButton = findViewById(R.id.bc_wi_action);
        securityView = findViewById(R.id.bc_wi_security);
        signalView = findViewById(R.id.uii_wifi_signal);

        setBackgroundResource(R.drawable.uiitem_selector);
    }

    @Override
    @Nullable
    protected ImageButton getActionImageButton() {
        return actionButton;
    }

    @Override
    @Nullable
    protected ImageView getIconImageView() {
        return iconView;
    }

    @Override
    @Nullable
    protected TextView getTitleTextView() {
        return titleView;
    }

    /**
     * Both views must exist or the call is ignored. A connected row shows the icon and an info
     * image on the action button. Any other row removes the icon with GONE, so it takes no space,
     * and shows a disclosure indicator instead.
     */
    public void setConnected(boolean connected) {
        if (iconView == null || actionButton == null) {
            return;
        }

        if (connected) {
            actionButton.setImageResource(R.drawable.ic_info);
            iconView.setVisibility(View.VISIBLE);
        }
        else {
            actionButton.setImageResource(R.drawable.ic_detail_disclosure_indicator);
            iconView.setVisibility(View.GONE);
        }
    }


    /**
     * A true value hides the security view and false shows it. A missing view is skipped.
     */
    public void setSecurity(boolean secure) {
        if (securityView != null) {
            if (secure) {
                securityView.setVisibility(View.GONE);
            }
            else {
                securityView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setSignalIcon(@DrawableRes int icon) {
        if (signalView == null) {
            return;
        }

        // 0 is never a valid drawable id, so it means no signal icon, and the view is removed from
        // layout instead of being given an image.
        if (icon == 0) {
            signalView.setVisibility(View.GONE);
        }
        else {
            signalView.setVisibility(View.VISIBLE);
            signalView.setImageResource(icon);
        }
    }

    public WifiItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public WifiItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }
}
