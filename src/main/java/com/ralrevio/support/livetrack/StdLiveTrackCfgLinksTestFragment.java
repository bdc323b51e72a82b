/*
 * Shows the live-track links cached by LiveTrackLinksManager and lets the user fetch, create,
 * delete and share them. Pull-to-refresh fetches from the cloud, and the two menu options create a
 * permanent link or one that expires at the start of tomorrow. onItemTapped deletes a link, while
 * each item's own click listener shares its URL. Every network call reports to resultHandler,
 * which passes the result to the cloud error dialog helper and reloads the list from the manager's
 * cache.
 */
package com.ralrevio.support.livetrack;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.MainThread;
import androidx.annotation.UiThread;

import app.util2.ListWrapper;
import app.util2.SafeList;
import app.http.NetResult;
import app.log.PrefixLogger;
import app.units.TimeInstant;
import com.ralrevio.boltcompanion.R;
import app.cloud.CloudLiveTrackLink;

import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.share.TextShare;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdCardView;
import com.ralrevio.support.view.StdFloatingMenuButton;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdRecyclerView;
import com.ralrevio.support.view.StdTextView;

import java.util.List;

public class StdLiveTrackCfgLinksTestFragment extends StdListFragment {

    @NonNull
    private static final String TAG = "StdLiveTrackCfgLinksTestFragment";

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * A snapshot replaced on each refreshLinks call; adapter positions index into it.
     */
    @NonNull
    private ListWrapper<CloudLiveTrackLink> links = new ListWrapper<>();

    @NonNull
    private final NetResult.ResultHandler resultHandler = new NetResult.ResultHandler() {
        @Override
        public @MainThread
        void onResult(@NonNull NetResult result) {
            // Results arriving after the fragment has lost its activity are dropped.
            if (getLiveActivity() == null) return;
            LOG.verboseOrError(result.isSuccessful(), "<< NetResultCallback onComplete", result);
            // Every result, successful or not, is passed to showCloudError.
            Dialogs.showCloudError(hostActivity(), result);
            // The cache was already updated in the background callback, so reloading it shows the
            // change.
            refreshLinks();
        }
    };

    @Override
    protected int getMenuClosedIconRes() {
        return R.drawable.ic_add_white_48dp;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected boolean hasFixedSize() {
        return true;
    }

    @Nullable
    @Override
    protected Object getTitleLine1() {
        return "LIVE TRACK LINKS";
    }

    @Nullable
    @Override
    protected Object getTitleLine2() {
        return "MANAGE YOUR LIVE TRACK LINKS";
    }

    @Override
    protected int getRefreshTimeout() {
        // The same value is used for the busy overlay timeouts below.
        return 10000;
    }

    @Override
    protected boolean onPullRefresh() {
        LOG.verbose(">> StdLiveTrackLinksManager fetchLinks in onPullToRefresh");
        // Returns true after starting the fetch; the refreshing state is cleared in refreshLinks
        // once the handler fires.
        LiveTrackLinksManager.getInstance().fetchLinks(resultHandler);
        return true;
    }

    @UiThread
    private void refreshLinks() {
        // Taking the snapshot also clears the refreshing state and the busy overlay before the
        // list is redrawn.
        links = LiveTrackLinksManager.getInstance().getLinks();
        setRefreshingState(false);
        hideBusyOverlay();
        updateListState();
    }

    @Override
    @UiThread
    public void onStart() {
        super.onStart();
        // Shows the cached links on start without any network call.
        refreshLinks();
    }

    @Override
    protected @Nullable View getEmptyView() {
        TextView v = new StdTextView(hostActivity());
        v.setText("NO LIVE TRACK LINKS");
        return v;
    }

    @NonNull
    @Override
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        StdCardView in = new StdListViewItem(context);
        in.setCardMode(true);
        return new StdRecyclerView.ItemHolder(in, null);
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) {
        CloudLiveTrackLink link = links.getAt(position);
        // A position with no link leaves the holder unbound.
        if (link == null) return;

        String token = link.getToken();
        TimeInstant expiresAt = link.getExpiresAt();

        StdListViewItem item = (StdListViewItem) holder.getContentView();
        item.setLaunchMode();
        item.setLine1Value(token, false);

        if (expiresAt != null) {
            // Links with a null expiry show "Never expires" instead.
            String expiresAtStr = expiresAt.format2("yyyy/MM/dd HH:mm:ss");
            item.setLine2Value(expiresAtStr, false);
        } else {
            item.setLine2Value("Never expires", false);
        }

        // The click listener reads the link from the view's tag, so it always shares the link most
        // recently bound to that view.
        item.setTag(link);

        item.setOnStdListViewItemClickListener(new StdListViewItem.ClickListener() {
            @Override
            public void onItemClick(@NonNull StdListViewItem view) {
                CloudLiveTrackLink link = (CloudLiveTrackLink) view.getTag();
                String url = link.getUrl();
                TextShare.shareText(hostActivity(), "SHARE", "SHARE", url);
            }
        });
    }

    @Override
    protected void onItemTapped(int position) {
        LOG.info("onItemSwiped", position);

        // A missing link at the position is logged and nothing is deleted.
        CloudLiveTrackLink link = links.getAt(position);
        if (link == null) {
            LOG.error("onItemSwiped no item at", position);
            return;
        }

        LiveTrackLinksManager.getInstance().deleteLink(link, resultHandler);
        // The overlay stays until resultHandler refreshes the list, or until its timeout.
        showBusyOverlay(10000);
    }

    @Override
    protected int getItemCount() {
        return links.size();
    }

    @Override
    protected @Nullable List<StdFloatingMenuButton.MenuOption> getMenuOptions() {
        // The order here sets the indices that onMenuOptionSelected switches on.
        List<StdFloatingMenuButton.MenuOption> options = new SafeList<>();

        options.add(new StdFloatingMenuButton.SimpleMenuOption("PERMANENT"));
        options.add(new StdFloatingMenuButton.SimpleMenuOption("TODAY ONLY"));
        return options;
    }

    @Override
    protected void onMenuOptionSelected(int menuIndex, @NonNull StdFloatingMenuButton.MenuOption option) {
        // Index 0 (PERMANENT) keeps expiresAt null, and index 1 (TODAY ONLY) passes the start of
        // tomorrow, so the link lasts the rest of today. Any other index also leaves it null.
        TimeInstant expiresAt = null;

        switch (menuIndex) {
            case 0:
                break;
            case 1:
                expiresAt = TimeInstant.startOfTomorrow();
                break;
        }

        LOG.verbose(">> StdLiveTrackLinksManager createLink in onOptionSelected");
        // The new link appears once resultHandler reloads the cache that createLink's background
        // callback filled.
        LiveTrackLinksManager.getInstance().createLink(expiresAt, resultHandler);
        showBusyOverlay(10000);
    }

}
