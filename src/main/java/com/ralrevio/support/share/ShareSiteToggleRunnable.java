package com.ralrevio.support.share;

/**
 * Defines the time-delayed action to perform when a share site is enabled / disabled.
 */
class ShareSiteToggleRunnable implements Runnable {

    /** Listener holding the fragment and the site */
    final ShareSiteToggleListener toggleListener;
    /**
     * This is the state captured when the switch changed. It is applied even if the switch moved
     * again before the runnable ran; a later runnable then overrides it.
     */
    final boolean checked;

    /**
     * Creates a fixed binding for each element.
     *
     * @param disableListener defines the functor.
     * @param enabledMode informs the new disposition of the share site.
     */
    ShareSiteToggleRunnable(ShareSiteToggleListener disableListener, boolean enabledMode) {
        this.toggleListener = disableListener;
        this.checked = enabledMode;
    }

    /**
     * Enables / disables the requested share site.
     */
    @Override
    public void run() {
        this.toggleListener.fragment.setSiteEnabled(this.toggleListener.site, this.checked);
    }
}
