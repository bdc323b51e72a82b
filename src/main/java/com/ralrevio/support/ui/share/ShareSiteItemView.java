/*
 * Renders one share site row with its label, its icon and an action icon that shows whether the
 * site is authorized, and turns row taps into authorized or unauthorized callbacks. bindItem sets
 * all three from a ShareSiteClient and records the authorization in the authenticated field. Both
 * the action icon and the click routing read that field. Each constructor calls initView, and the
 * widgets it uses are assigned in initLayout.
 */
package com.ralrevio.support.ui.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteClient;
import com.ralrevio.support.ui.common.UIItemView;

/**
 * Render a ShareSite logo, name and authorise button
 */
@SuppressWarnings("WeakerAccess")
public class ShareSiteItemView extends UIItemView {

    /**
     * Last value passed to setAuthenticated; it is read at tap time to choose the callback.
     */
    private boolean authenticated = false;
    private ImageButton actionButton;
    private ImageView iconView;
    private TextView titleView;
    
    //--------------------------------------------------------------------------------------------

    public ShareSiteItemView(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    //--------------------------------------------------------------------------------------------
    
    @Override
    protected void initLayout(@NonNull Context context) {
        // Inflates the layout into this view itself, then looks up the three widgets that the
        // getters below return. The row fills the width and wraps its height.
        LayoutInflater.from(context).inflate(R.layout.ui_sharesite_item, this, true);
        titleView = (TextView) findViewById(R.id.ui_ssi_title);
        actionButton = (ImageButton) findViewById(R.id.ui_ssi_action);
        iconView = (ImageView) findViewById(R.id.ui_ssi_icon); 

        setBackgroundResource(R.drawable.uiitem_selector);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Nullable
    @Override
    protected ImageButton getActionImageButton() {
        return actionButton;
    }

    @Nullable
    @Override
    protected ImageView getIconImageView() {
        return iconView;
    }

    @Nullable
    @Override
    protected TextView getTitleTextView() {
        return titleView;
    }
    
    //--------------------------------------------------------------------------------------------
    
    public void bindItem(@NonNull ShareSiteClient site) {
        // Title, icon and auth state all come from the ShareSiteClient given here. Rebinding with
        // another site fully replaces them.
        final ShareSite shareSite = site.getAccount();

        setTitleText(shareSite.getLabelRes(), false);
        setIconResource(shareSite.getIconRes());
        setAuthenticated(site.isAuthorized());
    }
    
    public void setAuthenticated(boolean connected) {
        // A check icon marks an authorized site; otherwise a disclosure arrow is shown.
        this.authenticated = connected;
        if (authenticated) {
            actionButton.setImageResource(R.drawable.ic_check);
        } else {
            actionButton.setImageResource(R.drawable.ic_detail_disclosure_indicator);
        }
    }

    /**
     * Wraps the base click listener with a typed one. Each tap calls onAuthorizedClicked or
     * onUnauthorizedClicked based on the authenticated value at tap time, and a null listener
     * makes taps do nothing.
     */
    public void setOnClickListener(@Nullable final ShareSiteItemListener listener) {
        setOnClickListener(new OnUIItemClickListener() {
            
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                if (listener != null) {
                    if (authenticated) {
                        listener.onAuthorizedClicked();
                    } else {
                        listener.onUnauthorizedClicked();
                    }
                }
            }
            
        });
    }
    
    /**
     * One of these callbacks is chosen on each tap, according to the row's authorization state.
     */
    public interface ShareSiteItemListener {
        void onUnauthorizedClicked();
        void onAuthorizedClicked();
    }
    
    //--------------------------------------------------------------------------------------------
    
    public ShareSiteItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public ShareSiteItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }
    
}
