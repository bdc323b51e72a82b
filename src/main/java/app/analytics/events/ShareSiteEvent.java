/*
 * Records a share action. It stores the site key name, the action, and a combined key that pairs
 * the two.
 */
package app.analytics.events;

import androidx.annotation.NonNull;

import com.ralrevio.support.share.ShareSite;

public class ShareSiteEvent extends StdAnalyticsEvent {

    public ShareSiteEvent(@NonNull ShareSite shareSite, @NonNull String action) {
        super(1, "ShareSite");

        String siteString = ShareSite.getKeyName(shareSite);

        putProperty("ShareSite", siteString);
        putProperty("Action", action);

        // If getKeyName returns "Mail" and the action is "Sent", this stores "Mail-Action" =
        // "Sent".
        putProperty(siteString + "-Action", action);
    }

}
