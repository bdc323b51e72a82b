/*
 * Lists the authorized share sites that can be exported and lets the user switch automatic upload
 * on or off per site, between a fixed intro row and an all-apps action row. rebuildItems turns the
 * share-site store and StdCfgManager settings into the items list, and the recycler callbacks read
 * that list by position. Each Item's view type picks both the row view built in createViewHolder
 * and how bindViewHolder fills it. The list is rebuilt on resume, after each switch toggle, and on
 * every config change received while the fragment is started.
 */
package com.ralrevio.support.ui.autoupload;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.ui.common.UIItemAction;
import com.ralrevio.support.ui.common.UIItemHeader;
import com.ralrevio.support.ui.common.UIItemSwitchIcon;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.ui.share.UIShareSiteActivity;
import com.ralrevio.support.view.StdRecyclerView;

import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import com.ralrevio.boltcompanion.R;
import app.util2.SafeList;
import app.log.Log2;
import app.log.PrefixLogger;
import app.util.DisplayUtils;

import java.util.ArrayList;

public class AutomaticUploadFragment extends StdListFragment {

    @NonNull
    private static final String TAG = "UIAutomaticUploadFragment";

    @NonNull
    @Override
    protected String getFragmentLogTag() {
        return TAG;
    }

    /**
     * Argument key for the app token; newInstance writes the same literal "appToken", so the two
     * must stay equal or onCreate will read null.
     */
    private static final String KEY_APP_TOKEN = "appToken";

    // ///////////////////////////////////////////////////////////////////////////
    // Model
    // ///////////////////////////////////////////////////////////////////////////

    private class Item {
        /**
         * Type code shared with createViewHolder and bindViewHolder: 0 intro, 1 header, 2 site
         * switch, 3 spacer, 4 all-apps action.
         */
        final int viewType;

        Item(int viewType) {
            this.viewType = viewType;
        }
    }

    private class IntroItem extends Item {

        IntroItem() {
            super(0);
        }
    }

    private class HeaderItem extends Item {

        HeaderItem() {
            super(1);
        }
    }

    private class SiteItem extends Item {

        @NonNull
        final ShareSite site;

        SiteItem(@NonNull ShareSite site) {
            super(2);
            this.site = site;
        }
    }

    private class SpacerItem extends Item {

        SpacerItem() {
            super(3);
        }
    }

    private class AllAppsItem extends Item {

        AllAppsItem() {
            super(4);
        }
    }

    /**
     * Rows currently shown, in display order; cleared and refilled by rebuildItems and indexed by
     * position in the adapter callbacks, so its size is the item count.
     */
    @NonNull
    private final ArrayList<Item> items = new ArrayList<>();

    /**
     * The intro and all-apps rows carry no data and are reused across every rebuild, while header
     * and spacer rows are created fresh each time.
     */
    private final IntroItem introItem = new IntroItem();

    private final AllAppsItem allAppsItem = new AllAppsItem();

    private ShareSiteDataStore shareManager;

    /**
     * Null when the activity was started without a token; passed as is to isAutoUploadEnabled.
     */
    @Nullable
    private String appToken;

    @NonNull
    public static AutomaticUploadFragment newInstance(@Nullable String appToken) {
        AutomaticUploadFragment fragment = new AutomaticUploadFragment();
        Bundle args = new Bundle();
        // A null token is left out of the bundle instead of stored; onCreate reads the key with a
        // null default, so both cases give appToken null.
        if (appToken != null) {
            args.putString("appToken", appToken);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Persists the per-site permission and rebuilds the list at once, so the rows reflect the new
     * setting straight after the toggle.
     */
    private void setSiteAuthorized(@NonNull ShareSite site, boolean on) {
        StdCfgManager.getInstance().setAutoUploadMask(site, on);
        rebuildItems();
    }

    /**
     * Intro is always first and all-apps always last. Example: with automatic upload enabled and
     * three authorized sites of which two are exportable, the list becomes intro, header, site,
     * site, spacer, all-apps, six rows; with it disabled the list is just intro and all-apps.
     */
    private void rebuildItems() {
        items.clear();
        items.add(introItem);

        ArrayList<ShareSite> sites = shareManager.getAuthorizedSites();

        ArrayList<ShareSite> exportableSites = new SafeList<>();

        // When automatic upload is off for this token no site rows are listed at all, even though
        // sites stay authorized.
        final boolean automaticUploadEnabled = StdCfgManager.getInstance().isAutoUploadEnabled(appToken);
        if (automaticUploadEnabled) {
            for (ShareSite site : sites) {
                if (site.isExportable()) {
                    exportableSites.add(site);
                }
            }
        }

        // Header and spacer are added only around a non-empty site group, so no empty section
        // appears.
        if (exportableSites.size() > 0) {
            items.add(new HeaderItem());
            for (ShareSite site : exportableSites) {
                items.add(new SiteItem(site));
            }
            items.add(new SpacerItem());
        }

        items.add(allAppsItem);

        updateListState();
    }

    @Override
    @NonNull
    public StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        // Views are built without any position data; only the intro comes from a layout resource,
        // the other types are built in code at full width.
        switch (viewType) {
            case 0:
                View introView = LayoutInflater.from(context).inflate(R.layout.ui_automatic_upload_fragment, parent, false);
                return new StdRecyclerView.ItemHolder(introView, null);
            case 1:
                UIItemHeader headerView = new UIItemHeader(context);
                headerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                headerView.setTitleText(R.string.share_site_authorized_apps_title, false);
                headerView.setBackgroundResource(R.color.white);
                return new StdRecyclerView.ItemHolder(headerView, null);
            case 2:
                UIItemSwitchIcon switchIcon = new UIItemSwitchIcon(context);
                switchIcon.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                switchIcon.setBackgroundResource(R.drawable.uiitem_selector);
                return new StdRecyclerView.ItemHolder(switchIcon, null);
            case 3:
                View spacerView = new View(context);
                // Blank 8 dp strip separating the site group from the all-apps row.
                int height = DisplayUtils.dpToPx(context, 8);
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
                spacerView.setLayoutParams(layoutParams);
                return new StdRecyclerView.ItemHolder(spacerView, null);
            case 4:
                UIItemAction uiItemAction = new UIItemAction(context);
                uiItemAction.setBackgroundResource(R.drawable.uiitem_selector);
                layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                uiItemAction.setLayoutParams(layoutParams);

                return new StdRecyclerView.ItemHolder(uiItemAction, null);
        }

        // Unknown view types end up here: the event is logged and an empty View is returned so the
        // recycler still gets a holder.
        PrefixLogger.logStatic();

        return new StdRecyclerView.ItemHolder(new View(context), null);
    }

    @Override
    public void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) {

        final Item item = items.get(position);

        // Binding stops when there is no live activity, leaving a recycled view showing whatever
        // it held before.
        if (getLiveActivity() == null) {
            return;
        }

        switch (item.viewType) {
            // Intro, header and spacer rows need no per-position binding; their content is fixed
            // when the view is created.
            case 0:

                break;

            case 1:

                break;

            case 2:

                final ShareSite site = ((SiteItem) items.get(position)).site;
                final UIItemSwitchIcon uiItemSwitchIcon = (UIItemSwitchIcon) holder.getContentView();

                // The switch state is set before the new listener is attached; on a recycled row
                // the previous listener, tied to another site, is still present here, so setting
                // the state must not fire it.
                uiItemSwitchIcon.setCheckedNoCallback(StdCfgManager.getInstance().isAutoUploadPermitted(site));
                uiItemSwitchIcon.setIconResource(site.getIconRes());
                uiItemSwitchIcon.setTitleText(site.getLabelRes(), false);
                uiItemSwitchIcon.setLine2Text("", false);
                uiItemSwitchIcon.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                    @Override
                    public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean checked) {
                        setSiteAuthorized(site, checked);
                    }
                });

                break;

            case 3:
                break;

            case 4:
                UIItemAction uiItemAction = ((UIItemAction) holder.getContentView());

                uiItemAction.setTitleText(R.string.settings_All_apps, false);

                uiItemAction.setOnClickListener(new UIItemView.OnUIItemClickListener() {
                    @Override
                    public void onUIItemClick(@NonNull UIItemView uiItemView) {
                        UIShareSiteActivity.start(getHostActivity(), 0, null, null);
                    }
                });

                break;
        }
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.grey_5;
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    @Override
    protected int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    protected int getPageSize() {
        return 0;
    }

    @Override
    protected boolean isDividerEnabled() {
        return true;
    }

    @Override
    protected boolean isHeaderDividerEnabled() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Store and token must be ready here, before onResume calls rebuildItems, which uses both.
        shareManager = new ShareSiteDataStore(getHostActivity());
        appToken = getArgumentsOrNew().getString(KEY_APP_TOKEN, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on every resume picks up config changes made while stopped, since the config
        // listener is detached during that time.
        rebuildItems();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attach and detach are paired with start and stop, so config changes are only received
        // while the fragment is started.
        configListener.attach(getHostActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        configListener.detach();
    }

    private final StdCfgManager.CfgChangeReceiver configListener = new StdCfgManager.CfgChangeReceiver() {

        @Override
        protected void onCfgChanged(@Nullable String driverUUID, int source, @NonNull ProfileSettingKey key, @Nullable String value) {
            Log2.verbose(TAG, "<< StdCfgManager onCfgChanged", key);
            rebuildItems();
        }
    };
}
