package com.ralrevio.support.share;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.ralrevio.support.view.StdListViewItem;

/**
 * Installs itself as a handler of events from switches on that shall disable sites when set.
 */
class ShareSiteToggleListener implements StdListViewItem.CheckedChangedListener {

    /** Defines the enclosing class */
    final ShareSiteUploadMaskFragment fragment;
    /**
     * This is the site bound at construction, so each bind creates a new listener. Each check
     * event posts its own runnable 500 ms later on the Handler of the reporting thread. Equal
     * delays keep the order, so the last state posted is applied last.
     */
    final ShareSite site;

    /**
     * Installs the fragment management class in preparation for callback when modifying share
     * preferences.
     *
     * @param fragment is the masking class.
     * @param site is the share site being manipulated.
     */
    ShareSiteToggleListener(ShareSiteUploadMaskFragment fragment, ShareSite site) {
        this.fragment = fragment;
        this.site = site;
    }

    /**
     * Applies the new state of the site after a short delay.
     *
     * @param item that was clicked and is a shareable element.
     * @param checked is the learned state of the element.
     */
    @Override
    public void onCheckedChanged2(@NonNull StdListViewItem item, boolean checked) {
        // Post a delayed runnable
        new Handler().postDelayed(new ShareSiteToggleRunnable(this, checked), 500);
    }
}
