package com.ralrevio.support.share;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.SafeList;
import com.ralrevio.boltcompanion.R;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.ui.share.ShareSiteFragment;
import com.ralrevio.support.ui.share.UIShareSiteActivity;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdListViewTitle;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;

/**
 * Fragment that contains a fixed title and list of sites available for fit file uploading.
 *
 * Enables the user to mask sites from the list of available shares.
 */
public class ShareSiteUploadMaskFragment extends StdListFragment {

    /** Debugging entry */
    @NonNull
    private static final String TAG = "ShareSiteUploadMaskFragment";

    /** Application token */
    @Nullable
    private String appToken;

    /** Source of the known share sites */
    private ShareSiteDataStore adapter;

    /** Sites listed for masking. */
    @NonNull
    private final SafeList<ShareSite> sites = new SafeList<>();

    /** Number of authorized, real sites */
    private int authorizedCount = 0;

    /** Installs itself as a listener for update events */
    private final StdCfgManager.CfgChangeReceiver syncListener = new StdCfgManager.CfgChangeReceiver() {

        // Any configuration change reloads the list, whatever the key. Site masks and auto-upload
        // changes made elsewhere therefore show up while the fragment is started.
        @Override
        protected void onCfgChanged(@Nullable String name,
                                    int seqno,
                                    @NonNull ProfileSettingKey key,
                                    @Nullable String value) {
            super.onCfgChanged(name, seqno, key, value);

            reloadSites();
        }
    };

    /**
     * Constructs a copy of the page with the title set from the launch intent.
     *
     * @return newly constructed fragment with content to be displayed when the fragment resumes.
     */
    @NonNull
    public static ShareSiteUploadMaskFragment newInstance(@Nullable String appToken, @Nullable String titleLine1, @Nullable String titleLine2) {
        ShareSiteUploadMaskFragment fragment = new ShareSiteUploadMaskFragment();

        Bundle bundle = new Bundle();
        // Null arguments are left out of the bundle, so getString returns null for them when they
        // are read back.
        if (appToken != null) {
            bundle.putString("appToken", appToken);
        }
        if (titleLine1 != null) {
            bundle.putString("titleLine1", titleLine1);
        }
        if (titleLine2 != null) {
            bundle.putString("titleLine2", titleLine2);
        }
        fragment.setArguments(bundle);

        return fragment;
    }

    //
    //  Mask toggle interface
    //

    /**
     * Enables or disables uploading for the requested site.
     *
     * @param site to be modified.
     * @param enabled true if the site is to be authorized.
     */
    final void setSiteEnabled(@NonNull ShareSite site, boolean enabled) {
        StdCfgManager.getInstance().setAutoUploadMask(site, enabled);
    }

    /**
     * Queries the adapter class for all stored shares, then filter to the intended subset.
     */
    private void reloadSites() {
        // The list and the count are both reset first, so a reload never keeps entries from an
        // earlier pass. When auto upload is disabled they stay empty.
        sites.clear();
        authorizedCount = 0;

        ArrayList<ShareSite> it = adapter.getAuthorizedSites();

        if (StdCfgManager.getInstance().isAutoUploadEnabled(appToken)) {
            // Listing and counting use different tests. A row needs an exportable site, while the
            // launch-row count needs a shareable site that is not own-cloud, so the two numbers
            // can differ.
            for (ShareSite site : it) {
                if (site.isExportable()) {
                    sites.add(site);
                }
                if (site.isShareable()) {
                    if (!site.isVendorCloud()) {
                        authorizedCount++;
                    }
                }
            }
        }

        this.updateListState();
    }

    //
    //  Include child items in list
    //

    /**
     * Allocates a standard view for use in displaying sites.
     *
     * @param context host for the site element.
     * @param parent is the parent element for the recycler view
     * @param viewType is an indication of the view being used.
     *
     * @return fully constructed UI element for frame reuse.
     */
    @NonNull
    @Override
    public StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        // Every row uses the same view class. viewType is ignored, and bindViewHolder switches
        // each holder between launch mode and switch mode.
        final StdListViewItem item = new StdListViewItem(context, true);
        return new StdRecyclerView.ItemHolder(item, null);
    }

    /**
     * Prepares a list element tile on demand for display to the user.
     *
     * @param holder A ViewHolder which should be updated to represent the contents of the
     * given item in the list.
     * @param index is the offset into the array that is targeted to be set.
     */
    @Override
    public void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int index) {
        // While no live activity is attached, binding is skipped and the row keeps its last
        // content.
        if (this.getLiveActivity() == null) {
            return;
        }
        // Index sites.size() is the extra row added by getItemCount. It must be handled before
        // sites.get is reached.
        if (index == sites.size()) {
            // Trailing element is the launch item
            StdListViewItem item = (StdListViewItem) holder.getContentView();
            // A recycled row may still hold a listener from an earlier bind. It is cleared before
            // the row is reconfigured and set again at the end.
            item.setOnStdListViewItemClickListener(null);
            item.setLaunchMode();
            item.setIcon(0);
            item.setLine1Value(this.getStringRes(R.string.LINKED_ACCOUNTS), false);
            item.setLine2Value(
                String.format(this.getStringRes(R.string.AUTHORIZED),
                authorizedCount), false);
            item.setOnStdListViewItemClickListener(new StdListViewItem.ClickListener() {
                @Override
                public void onItemClick(@NonNull StdListViewItem stdListViewItem) {
                    // Craft the title string from the header, if available
                    String title = null;
                    // A title is passed on only when a first header line was supplied. Even then
                    // it is the linked-accounts string, not the header text.
                    final Bundle bundle = ShareSiteUploadMaskFragment.this.getArgumentsOrNew();
                    if (bundle.getString("titleLine1") != null) {
                        title = ShareSiteUploadMaskFragment.this.getStringRes(R.string.LINKED_ACCOUNTS);
                    }

                    UIShareSiteActivity.start(ShareSiteUploadMaskFragment.this.getHostActivity(), ShareSiteFragment.ShareSiteModes.MODE_DEFAULT, title, null);
                }
            });
        } else {
            // Other resident shares
            ShareSite site = sites.get(index);
            // Rows for which sites.get yields null are left as they were.
            if (site != null) {
                StdListViewItem item = (StdListViewItem) holder.getContentView();
                // The listener is cleared before setChecked. Otherwise restoring a recycled row's
                // state would be reported as a user toggle on the site it showed before.
                item.setOnStdListViewItemCheckedChangedListener(null);
                item.setSwitchMode();
                item.setChecked(StdCfgManager.getInstance().isAutoUploadPermitted(site));
                item.setIcon(site.getIconRes());
                item.setLine1Value(site.getLabelRes(), false);
                item.setLine2("");
                item.setOnStdListViewItemCheckedChangedListener(new ShareSiteToggleListener(this, site));
            }
        }
    }

    /**
     * Appends the final argument to support the addition of an element to link to sites.
     *
     * @return total number of elements to be presented to the user.
     */
    @Override
    public int getItemCount() {
        // The extra row is the trailing launch item. With auto upload off, nothing is shown, not
        // even that row.
        return StdCfgManager.getInstance().isAutoUploadEnabled(appToken) ? sites.size() + 1 : 0;
    }

    //
    //  Fragment interface
    //

    /**
     * Loads site related arguments to the activity.
     *
     * @param savedInstanceState bundle not utilized.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The data store is created here, so reloadSites must not run before onCreate.
        this.adapter = new ShareSiteDataStore(this.getHostActivity());

        // Pull out the app token used for the auto upload settings
        final Bundle bundle = this.getArgumentsOrNew();
        // A missing token leaves appToken null, and that null is passed as is to every auto-upload
        // query.
        this.appToken = bundle.getString("appToken");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume picks up accounts linked in the activity started from the
        // launch row.
        this.reloadSites();
    }

    /**
     * Starts listening for configuration changes.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Attaching in onStart and detaching in onStop keep each attach paired with one detach.
        this.syncListener.attach(this.getHostActivity());
    }

    /**
     * Stops listening for configuration changes.
     */
    @Override
    public void onStop() {
        super.onStop();

        this.syncListener.detach();
    }

    /**
     * Collects the textual arguments from the launch intent to build a title.
     *
     * @return pointer to element responsible for header presentation.
     */
    @Override
    @Nullable
    protected View getHeaderView() {
        final LayoutInflater inflater = LayoutInflater.from(this.getHostActivity());
        final Bundle bundle = this.getArgumentsOrNew();

        // Fragment has the title encoded into its argument bundle
        final String title1 = bundle.getString("titleLine1");
        final String title2 = bundle.getString("titleLine2");

        // Build the header view from the immutable header data
        final View filledView = inflater.inflate(R.layout.share_site_upload_mask_fragment_title, null, false);
        StdListViewTitle header = (StdListViewTitle) filledView.findViewById(R.id.ssumft_text);
        if (header != null) {
            header.setLine1(title1);
            header.setLine2(title2);
        }

        // The switch should toggle auto upload on and off
        StdListViewItem item = (StdListViewItem) filledView.findViewById(R.id.ssumft_switch);
        // The state is set before the listener is installed, so the initial value is not written
        // back as a change.
        item.setChecked(StdCfgManager.getInstance().isAutoUploadEnabled(appToken));
        item.setOnStdListViewItemCheckedChangedListener(new StdListViewItem.CheckedChangedListener() {
            @Override
            public void onCheckedChanged2(@NonNull StdListViewItem item, boolean isChecked) {
                StdCfgManager.getInstance().setAutoUploadEnabled(appToken, isChecked);
            }
        });

        return filledView;
    }

    //
    //  Logging interface
    //

    /**
     * Non-null constant string used for logging.
     */
    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }
}
