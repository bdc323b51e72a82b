/*
 * Offers four live-track link actions: share a link expiring at the start of tomorrow, share one
 * with no expiry, hand automatic sharing to the host activity, and delete every existing link
 * after confirmation. One progress dialog is reused for both network operations. It is retitled
 * before each show and cancelled from their callbacks. Link work goes through the
 * LiveTrackLinksManager singleton, and each callback checks for a live activity before showing
 * dialogs or the share sheet.
 */
package com.ralrevio.support.ui.livetrack;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.ListWrapper;
import app.http.NetResult;
import app.log.PrefixLogger;
import app.units.TimeInstant;
import app.analytics.events.LiveTrackEvent;
import app.analytics.events.StdAnalyticsManager;
import app.cloud.CloudLiveTrackLink;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.livetrack.LiveTrackLinksManager;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.share.TextShare;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemAction;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdProgressDialog;

public class LinksFragment extends StdFragment {

    @NonNull
    private static final String TAG = "UILiveTrackCfgLinksFragment";

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    public static
    Fragment newInstance() {
        return new LinksFragment();
    }

    //
    // LiveTrack Links Listener
    //

    public interface LinksHost {

        void onShareAutomatic();
    }

    /**
     * Returns the host activity when it implements LinksHost; otherwise logs and returns a
     * do-nothing host, so the automatic-share row can still be tapped.
     */
    private
    @NonNull
    LinksHost getListener() {
        Activity activity = getHostActivity();
        if (activity instanceof LinksHost) {
            return ((LinksHost) activity);
        } else {
            LOG.error("getParent no parent");
            return new LinksHost() {
                @Override
                public void onShareAutomatic() {
                }
            };
        }
    }

    //
    // View
    //

    private final
    @NonNull
    StdProgressDialog progressItem = new StdProgressDialog(R.string.REQUESTING_LIVE_TRACK_LINK);

    private void shareAutomatically() {
        getListener().onShareAutomatic();
    }

    /**
     * Only the positive button starts the reset; cancelling leaves every link in place.
     */
    private void confirmResetLinks() {
        int title = R.string.RESET_ALL_LINKS;
        String text = getString(R.string.live_track_Are_you_sure_you_reset_links);
        Dialogs.showOkCancelDialog(getHostActivity(), 0, title, text, new Dialogs.ButtonCallback() {
            @Override
            protected void onPositive() {
                resetAllLinks();
            }

        });
    }

    /**
     * Fetches the link list first so the manager holds the current links, then issues one delete
     * per link. The dialog is cancelled when the fetch fails, when no links exist, or when a
     * delete callback finds the manager's list empty.
     */
    private void resetAllLinks() {
        final LiveTrackLinksManager manager = LiveTrackLinksManager.getInstance();

        progressItem.setTitle(R.string.RESETTING_LIVE_TRACK_LINKS);
        progressItem.show(getHostActivity(), 10000);

        LOG.v(">> StdLiveTrackLinksManager fetchLinks in onResetLinksConfirmed");
        manager.fetchLinks(new NetResult.ResultHandler() {

            @Override
            public void onResult(@NonNull NetResult result) {
                boolean ok = result.isSuccessful();
                LOG.vOrE(ok, "<< StdLiveTrackLinksManager fetchLinks in onResetLinksConfirmed", result);

                Activity activity = getLiveActivity();
                if (activity == null) {
                    LOG.error("onResetLinksConfirmed no activity");
                    return;
                }

                // A failed fetch closes the dialog and shows the cloud error, and no deletes are
                // tried.
                if (!ok) {
                    progressItem.cancel();
                    Dialogs.showCloudError(activity, result);
                    return;
                }

                final LiveTrackLinksManager linksManager = LiveTrackLinksManager.getInstance();
                final ListWrapper<CloudLiveTrackLink> links = linksManager.getLinks();
                // The count is taken once, before any delete is issued.
                final int count = links.size();

                LOG.v("onResetLinksConfirmed", count, "links to delete");

                if (count == 0) {
                    progressItem.cancel();
                    return;
                }

                // Deletes are started one after another without waiting for earlier results.
                for (int i = 0; i < count; i++) {
                    CloudLiveTrackLink link = links.getNonNullAt(i);

                    LOG.v(">> StdLiveTrackLinksManager deleteLink in onResetLinksConfirmed");
                    linksManager.deleteLink(link, new NetResult.ResultHandler() {

                        @Override
                        public void onResult(@NonNull NetResult result) {
                            boolean ok = result.isSuccessful();
                            LOG.vOrE(ok, "<< StdLiveTrackLinksManager deleteLink in onResetLinksConfirmed", result);

                            Activity activity = getLiveActivity();
                            if (activity == null) {
                                LOG.error("onResetLinksConfirmed no activity");
                                return;
                            }

                            // Read afresh on every result, so whichever callback finds the list
                            // empty closes the dialog. Example: with three links, the dialog stays
                            // up until a callback reads a size of zero.
                            final int remaining = linksManager.getLinks().size();
                            LOG.v("onResetLinksConfirmed", remaining, "remaining");

                            if (remaining == 0) {
                                progressItem.cancel();
                            }
                        }

                    });

                }

            }

        });
    }

    private void shareForDay() {
        // Passes the start of tomorrow as the expiry for the new link.
        TimeInstant tomorrow = TimeInstant.startOfTomorrow();
        createShareLink(tomorrow);
    }

    private void shareForever() {
        // A null expiry is the no-expiry case.
        createShareLink(null);
    }

    /**
     * Asks the manager for a share URL with the given expiry. On its callback it closes the dialog
     * and records an analytics event built from the result code. It then shows a cloud error when
     * no URL came back, or opens the text share sheet with the URL.
     */
    private void createShareLink(@Nullable TimeInstant expiry) {
        final LiveTrackLinksManager manager = LiveTrackLinksManager.getInstance();

        progressItem.setTitle(R.string.REQUESTING_LIVE_TRACK_LINK);
        progressItem.show(getHostActivity(), 10000);

        LOG.v(">> StdLiveTrackLinksManager checkCreateShareUrl in onShareLinkWithExpiry");
        manager.checkCreateShareUrl(expiry, new LiveTrackLinksManager.LinkCreateCallback() {

            @Override
            public void onUrl(@NonNull NetResult result, @Nullable String shareUrl) {
                progressItem.cancel();

                // Tracked before the activity check, so the event is recorded even when the
                // fragment has no live activity.
                StdAnalyticsManager.trackEvent(new LiveTrackEvent(NetResult.NetStatus.describe(result.getCode()), null));

                Activity activity = getLiveActivity();
                if (activity == null) {
                    LOG.error("<< StdLiveTrackLinksManager checkCreateShareUrl in onShareLinkWithExpiry no activity", result);
                    return;
                }

                if (shareUrl == null) {
                    LOG.error("<< StdLiveTrackLinksManager checkCreateShareUrl in onShareLinkWithExpiry", result);
                    Dialogs.showCloudError(activity, result);
                    return;
                }

                LOG.v("<< StdLiveTrackLinksManager checkCreateShareUrl in onShareLinkWithExpiry", result);

                int shareTitle = R.string.SHARE_LIVE_TRACK_LINK;
                int shareSubject = R.string.wahoo_fitness_live_tracking_website;
                TextShare.shareText(activity, shareTitle, shareSubject, shareUrl);
            }

        });
    }

    //
    // Android Lifecycle
    //

    @Override
    public
    @NonNull
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Wires the four rows to their actions; each handler just calls the matching private
        // method.
        View v = inflater.inflate(R.layout.ui_livetrack_links_fragment, container, false);

        UIItemAction shareForDay = (UIItemAction) findView(v, R.id.ui_ltlf_share_day);
        shareForDay.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView clicked) {
                shareForDay();
            }
        });

        UIItemAction shareForever = (UIItemAction) findView(v, R.id.ui_ltlf_share_forever);
        shareForever.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView clicked) {
                shareForever();
            }
        });


        UIItemAction shareAutomatic = (UIItemAction) findView(v, R.id.ui_ltlf_share_automatic);
        shareAutomatic.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView clicked) {
                shareAutomatically();
            }
        });

        UIButton resetLinks = (UIButton) findView(v, R.id.ui_ltlf_reset_links);
        resetLinks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                confirmResetLinks();
            }
        });

        return v;
    }

    //
    // PrefixLogger
    //

    @Override
    protected
    @NonNull
    String getLogTag() {
        return TAG;
    }

}
