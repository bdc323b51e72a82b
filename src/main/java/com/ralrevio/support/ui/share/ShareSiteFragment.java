/*
 * Lists the share sites a user can connect, filtered by a mode taken from the fragment arguments,
 * and routes taps either to a login screen or to a deauthorize confirmation. rebuildItems fills
 * the shared items list with a header first and then one SiteItem per matching site. getItemCount,
 * getItemViewType and bindViewHolder read that list by position. The list is rebuilt on every
 * resume, and also whenever the attached SiteChangeReceiver reports a change, which can only
 * happen between onStart and onStop. The header view built in createViewHolder is cached in fields
 * so later binds can toggle the cloud login warning. The bottom next button leaves its visibility
 * and its click handling to the host activity.
 */
package com.ralrevio.support.ui.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.log.Log2;
import app.analytics.events.ShareSiteEvent;
import app.analytics.events.StdAnalyticsManager;
import app.cloud.CloudId;
import app.config2.FileManager;
import app.config2.StdDeviceIdManager;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteClient;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSiteGoogleFitLoginActivity;
import com.ralrevio.support.share.ShareSiteOAuthLoginActivity;
import com.ralrevio.support.share.ShareSiteTwitterLoginActivity;
import com.ralrevio.support.ui.cloud.UICloudActivity;
import com.ralrevio.support.ui.common.UIAutomaticUploadItem;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdRecyclerView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of share sites with their login status. 
 */
@SuppressWarnings("WeakerAccess")
public class ShareSiteFragment extends StdListFragment {
    
    //--------------------------------------------------------------------------------------------
    // STATIC
    //--------------------------------------------------------------------------------------------
    
    @NonNull
    private static final String TAG = "UIShareSiteFragment";

    /**
     * Mode values stored under the "mode" argument; rebuildItems picks its site filter from them
     * and the header picks its text from them.
     */
    public static class ShareSiteModes {
        public static final int MODE_DEFAULT = 0;
        public static final int MODE_ROUTES = 1;
        public static final int MODE_PLANS = 2;

        /**
         * Retained only in source, so it documents which ints are modes but adds no runtime check.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Mode {
        }
    }
    
    /**
     * Shows a two-button dialog whose message puts the site's account label into a format string,
     * with the deauthorize button tinted error red. Both outcomes go to the caller's callback, so
     * the caller is the one that performs any deauthorization.
     */
    public static void confirmDeauthorize(@NonNull Context context, @NonNull ShareSiteClient site, 
                                          @NonNull Dialogs.ButtonCallback callback) {
        
        String msgFormat = context.getString(R.string.share_site_deauthorize_confirm_android);
        String msg = String.format(msgFormat, site.getAccount().getLabel(context));
        int colorInt = ContextCompat.getColor(context, R.color.error_red);
        
        Dialogs.showDialogWithButtonColors(context, 0, null, msg,
                R.string.share_site_deauthorize, colorInt,
                R.string.Cancel, null, 
                callback);
    }
    
    /**
     * Titles that are null are left out of the bundle. No "requestCode" key is set, so onCreate
     * keeps the default request code.
     */
    @NonNull
    public static ShareSiteFragment newInstance(@ShareSiteModes.Mode int mode, boolean isFirstLaunch, 
                                                @Nullable String titleLine1,
                                                @Nullable String titleLine2) {
        ShareSiteFragment fragment = new ShareSiteFragment();

        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putBoolean("isFirstLaunch", isFirstLaunch);
        if (titleLine1 != null) args.putString("titleLine1", titleLine1);
        if (titleLine2 != null) args.putString("titleLine2", titleLine2);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    /**
     * Builds the same bundle as newInstance plus "requestCode", which onCreate copies into
     * requestCode for the login screens; passing -1 is treated as absent and keeps the default.
     */
    @NonNull
    public static ShareSiteFragment newInstanceWithRequestCode(@ShareSiteModes.Mode int mode, boolean isFirstLaunch,
                                                @Nullable String titleLine1,
                                                @Nullable String titleLine2,
                                                int requestCode) {
        ShareSiteFragment fragment = new ShareSiteFragment();

        final Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putBoolean("isFirstLaunch", isFirstLaunch);
        if (titleLine1 != null) args.putString("titleLine1", titleLine1);
        if (titleLine2 != null) args.putString("titleLine2", titleLine2);
        args.putInt("requestCode", requestCode);
        fragment.setArguments(args);

        return fragment;
    }

    //--------------------------------------------------------------------------------------------
    // HOST
    //--------------------------------------------------------------------------------------------
    
    /**
     * Implemented by the host activity to provide the next button
     */
    public interface ShareSiteHost {
        /**
         * Called when the fragment's bottom button is tapped.
         */
        void onNextClicked();
        /**
         * Controls whether the bottom button is shown, and also selects the background color and
         * the page size.
         */
        boolean hasNextButton();
    }

    //--------------------------------------------------------------------------------------------
    // LISTITEM
    //--------------------------------------------------------------------------------------------
    
    private static final int CFG_HEADER_ITEM = 1;
    /**
     * These are RecyclerView view types returned by getItemViewType and switched on in
     * createViewHolder, so the values must stay distinct. Any type other than header or
     * cloud-authorize is built as a ShareSiteItemView.
     */
    private static final int CFG_CLOUD_AUTHORIZE_ITEM = 3;
    private static final int CFG_SHARE_SITE_ITEM = 2;
    
    /**
     * Row model; type is the RecyclerView view type that getItemViewType returns for its position.
     */
    private static class ListItem {
        final int type;

        ListItem(int type) {
            this.type = type;
        }
    }

    private static class HeaderItem extends ListItem {
        HeaderItem() {
            super(CFG_HEADER_ITEM);
        }
    }

    private static class SiteItem extends ListItem {
        @NonNull
        final ShareSite site;

        SiteItem(@NonNull ShareSite site) {
            super(CFG_SHARE_SITE_ITEM);
            this.site = site;
        }
    }
    
    //--------------------------------------------------------------------------------------------
    // LOCALS
    //--------------------------------------------------------------------------------------------

    @NonNull
    private final List<ListItem> items = new ArrayList<>();

    /**
     * Request code handed to every login screen; onCreate replaces it when the arguments carry
     * "requestCode".
     */
    private int requestCode = 1234;

    /**
     * Header widgets, assigned when the header view holder is created and null until then;
     * bindViewHolder checks all three before using them.
     */
    @Nullable
    private UIAutomaticUploadItem autoUploadItem;

    @Nullable
    private TextView firstLine;

    @Nullable
    private TextView secondLine;
    
    /**
     * Assigned in onViewCreated; rebuildItems sets its label.
     */
    @Nullable
    private UIButton nextButton;

    /**
     * Attached in onStart and detached in onStop; each site change reported while attached
     * rebuilds the whole list.
     */
    private final ShareSiteDataStore.SiteChangeReceiver authListener = new ShareSiteDataStore.SiteChangeReceiver() {
        
        @Override
        protected void onSiteChanged(@NonNull ShareSite site) {
            Log2.infoWith(TAG, "<< ShareSiteDataStore onAuthChanged", site);
            rebuildItems();
        }
    };

    /**
     * Read from a config flag in onCreate. When it is true and no cloud account is signed in, the
     * header shows the cloud login warning instead of its text lines.
     */
    private boolean forceCloudId = false;
    
    //--------------------------------------------------------------------------------------------
    
    @NonNull
    private ShareSiteHost getHostListener() {
        // The host is the live activity. If that activity does not implement ShareSiteHost, an
        // error is logged and a no-op host without a next button is returned, so callers never get
        // null.
        Activity activity = getLiveActivity();
        
        if (activity instanceof ShareSiteHost) {
            return (ShareSiteHost) activity;
        }
        
        Log2.error(TAG, "getParent no parent");

        return new ShareSiteHost() {

            @Override
            public void onNextClicked() {
                // Empty
            }

            @Override
            public boolean hasNextButton() {
                return false;
            }
        };
    }
    
    private void startLogin(@NonNull final ShareSiteClient site) {
        Activity actv = getLiveActivity();
        
        if (actv == null) {
            Log2.error(TAG, "onShareSiteItemClicked no activity");
            return;
        }

        final ShareSite shareSite = site.getAccount();

        Log2.info(TAG, "onShareSiteItemClicked while not yet authorized");

        // The auth type picks the login screen. Each screen is started with requestCode, so its
        // result returns to the activity.
        switch (shareSite.getAuthType()) {
            default:
                break;
            case OAUTH:
                ShareSiteOAuthLoginActivity.start(actv, shareSite, requestCode);
                break;
            case USERNAME_PASSWORD:
            // Both username/password variants share one basic-auth login screen.
            case USERNAME_PASSWORD_ACCESSTOKEN:
                UIShareSiteBasicAuthLoginActivity.startLogin(actv, shareSite, requestCode);
                break;
            case TWITTER:
                ShareSiteTwitterLoginActivity.start(actv, requestCode);
                break;
            case GOOGLEFIT:
                ShareSiteGoogleFitLoginActivity.launch(actv, requestCode);
                break;
        }

        StdAnalyticsManager.trackEvent(new ShareSiteEvent(shareSite, "LogIn"));
    }

    /**
     * Tapping a site that is already authorized asks for confirmation before logging it out.
     */
    private void onAuthorizedItemClicked(@NonNull final ShareSiteClient site) {
        Activity actv = getLiveActivity();

        if (actv == null) {
            Log2.error(TAG, "onShareSiteItemClicked no activity");
            return;
        }
        
        final ShareSite shareSite = site.getAccount();

        Log2.info(TAG, "onShareSiteItemClicked while authorized");

        confirmDeauthorize(actv, site, new Dialogs.ButtonCallback() {

            @Override
            protected void onPositive() {
                // Deauthorizes and tracks LogOut only on confirmation; this branch does not call
                // rebuildItems itself.
                Log2.info(TAG, "onConfirmation");
                site.deauthorize();
                StdAnalyticsManager.trackEvent(new ShareSiteEvent(shareSite, "LogOut"));
            }

            @Override
            protected void onDismiss3() {
                // Dismissing or cancelling rebuilds the list so the row shows its current state
                // again.
                Log2.info(TAG, "onDismiss");
                rebuildItems();
            }
            
            @Override
            protected void onNegative() {
                Log2.info(TAG, "onNegative");
                rebuildItems();
            }
        });
    }

    /**
     * A missing mode (-1) counts as default, so the first line is visible only in default mode.
     * The second line's visibility depends only on the app id.
     */
    private void showHeaderLines(@NonNull TextView line1, @NonNull TextView line2) {
        final int mode = getArgumentsOrNew().getInt("mode", -1);
        final boolean isDefault = mode == -1 || mode == ShareSiteModes.MODE_DEFAULT;
        line1.setVisibility(isDefault ? View.VISIBLE : View.GONE);
        line2.setVisibility(StdDeviceIdManager.getInstance().getAppId() == 7 ? View.GONE : View.VISIBLE);
    }

    /**
     * Build all the items from the arguments and the available share sites
     */
    private void rebuildItems() {
        // Clearing first means every call rebuilds from scratch, so repeated calls from onResume
        // and from site changes never duplicate rows.
        items.clear();

        // Always add header item
        items.add(new HeaderItem());

        // Add site items for the requested mode
        final Bundle bundle = getArgumentsOrNew();

        @ShareSiteModes.Mode int mode = bundle.getInt("mode", -1);

        // A missing mode is reported as an assertion and then treated as default, so the list
        // still shows the shareable sites.
        if (mode == -1) {
            Log2.reportAssertion();
            mode = ShareSiteModes.MODE_DEFAULT;
        }

        for (ShareSite site : ShareSite.sortedByOrder()) {
            // Vendor cloud sites are never listed. A specialized site appears only when a live
            // activity exists and a share target created for it is already authorized.
            if (site.isVendorCloud()) {
                continue;
            } else if (site.isSpecialized()) {
                Activity actv = getLiveActivity();
                if (actv == null) {
                    // Cannot determine if the site is valid at this time, ignore it
                    continue;
                }
                ShareSiteClient shareSite2 = site.createShareTarget(actv);
                if (!shareSite2.isAuthorized()) {
                    continue;
                }
            }

            // Each mode filters on a different capability; for example, in routes mode a site that
            // supports file upload is added even if it is not shareable. A mode outside the three
            // adds no site rows, which leaves just the header.
            switch (mode) {
                default:
                    break;
                case ShareSiteModes.MODE_DEFAULT:
                    if (site.isShareable()) {
                        items.add(new SiteItem(site));
                    }
                    break;
                case ShareSiteModes.MODE_ROUTES:
                    if (site.supportsFileUpload()) {
                        items.add(new SiteItem(site));
                    }
                    break;
                case ShareSiteModes.MODE_PLANS:
                    if (site.isAvailable()) {
                        items.add(new SiteItem(site));
                    }
                    break;
            }
        }

        // Now we have all the data, update the fragment bottom button
        Activity actv = getLiveActivity();
        // The bottom button reads Skip when no site is authorized and the next label otherwise.
        // The update is skipped if there is no activity or no button yet.
        if(actv != null) {
            ShareSiteDataStore shareSiteDataStore = new ShareSiteDataStore(actv);
            if(nextButton != null) {
                List<ShareSite> sites = shareSiteDataStore.getAuthorizedSites(false, false);
                if(sites.size() == 0) {
                    nextButton.setText(R.string.Skip);
                } else {
                    nextButton.setText(R.string.ba_fa_next);
                }
            }
        }
        updateListState();
        
    }
    
    //--------------------------------------------------------------------------------------------
    // StdListFragment
    //--------------------------------------------------------------------------------------------

    @Override
    @NonNull
    public StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        ShareSiteItemView itemView;
        
        final LayoutInflater inflater = LayoutInflater.from(context);
        
        // A header inflates its layout and caches its three widgets in fields, and the
        // cloud-authorize type inflates the button layout. Every other type falls through to a new
        // ShareSiteItemView, which bindViewHolder casts back.
        switch (viewType) {
            case CFG_HEADER_ITEM:
                View view = inflater.inflate(R.layout.ui_share_site_fragment_header, parent, false);
                autoUploadItem = (UIAutomaticUploadItem) StdFragment.findView(view, R.id.ui_ssfh_not_logged_warn);
                firstLine = (TextView) StdFragment.findView(view, R.id.ui_ssfh_text1);
                secondLine = (TextView) StdFragment.findView(view, R.id.ui_ssfh_text2);

                // Check requested configuration text to show
                final Bundle bundle = getArgumentsOrNew();
                @ShareSiteModes.Mode int mode = bundle.getInt("mode", -1);
                if (mode == -1) {
                    Log2.reportAssertionValue(mode);
                    mode = ShareSiteModes.MODE_DEFAULT;
                }
                
                // Outside default mode the first line is hidden and the host activity's title is
                // changed to the sync-from-web string.
                if (mode == ShareSiteModes.MODE_DEFAULT) {
                    firstLine.setVisibility(View.VISIBLE);
                } else {
                    firstLine.setVisibility(View.GONE);
                    getHostActivity().setTitle(R.string.SYNC_FROM_WEB);
                }

                // Only default mode sets both text lines; routes and plans modes set just the
                // second one.
                switch (mode) {
                    default:
                        break;
                    case ShareSiteModes.MODE_DEFAULT:
                        firstLine.setText(getStringRes(R.string.share_site_screen_desc_1));
                        secondLine.setText(getStringRes(R.string.share_site_screen_desc_2));
                        break;
                    case ShareSiteModes.MODE_ROUTES:
                        secondLine.setText(getStringRes(R.string.share_site_routes_auto_sync));
                        break;
                    case ShareSiteModes.MODE_PLANS:
                        secondLine.setText(getStringRes(R.string.share_site_plans_auto_sync));
                        break;
                }

                // The second line is hidden for app id 7
                if (StdDeviceIdManager.getInstance().getAppId() == 7) {
                    secondLine.setVisibility(View.GONE);
                } else {
                    secondLine.setVisibility(View.VISIBLE);
                }

                final boolean isCloudLoggedIn = (CloudId.getCurrent() != null);
                // The warning, with its login and sign-up actions, shows only when forceCloudId is
                // on and no cloud account exists. Otherwise showHeaderLines decides, and it
                // overrides the visibility set above.
                if (isCloudLoggedIn || !forceCloudId) {
                    autoUploadItem.setVisibility(View.GONE);
                    showHeaderLines(firstLine, secondLine);
                } else {
                    autoUploadItem.setOnInteractionCallbackListener(new UIAutomaticUploadItem.InteractionCallbackListener() {
                        @Override public void onSwitchClicked() { }
                        @Override public void onCheckedChanged(boolean checked) { }
                        // Login and sign-up each open the cloud activity with the matching flag
                        // set; the switch and checked callbacks do nothing.
                        @Override public void onLoginClicked() {
                            Log2.verbose(getLogTag(), "onLoginClicked");
                            UICloudActivity.start(getHostActivity(), Boolean.TRUE, null, 0);
                        }
                        @Override public void onSignUpClicked() {
                            Log2.verbose(getLogTag(), "onSignUpClicked");
                            UICloudActivity.start(getHostActivity(), null, Boolean.TRUE, 0);
                        }
                    });
                    autoUploadItem.setVisibility(View.VISIBLE);
                    firstLine.setVisibility(View.GONE);
                    secondLine.setVisibility(View.GONE);
                }

                return new StdRecyclerView.ItemHolder(view, null);
            case CFG_CLOUD_AUTHORIZE_ITEM:
                view = inflater.inflate(R.layout.ui_share_site_fragment_next_button, parent, false);
                return new StdRecyclerView.ItemHolder(view, null); 
            default:
                break;
        }

        itemView = new ShareSiteItemView(context);
        
        return new StdRecyclerView.ItemHolder(itemView, null);
    }

    @Override
    public void bindViewHolder(@NonNull StdRecyclerView.ItemHolder itemHolder, final int position) {
        // Binding is skipped entirely when there is no live activity, because site rows need one
        // to create their share target.
        Activity actv = getLiveActivity();

        if (actv == null) {
            Log2.verbose(getLogTag(), "onItemPopulate activity is null");
            return;
        }

        ListItem item = items.get(position);

        if (item == null) {
            Log2.error(getLogTag(), "onItemPopulate item null");
            return;
        }

        if (item.type == CFG_HEADER_ITEM) {
            // The header is re-checked on each bind only when forceCloudId is on. Once the header
            // is rebound after a cloud login, the warning is hidden and the text lines return.
            if (forceCloudId) {
                if (autoUploadItem != null && firstLine != null && secondLine != null) {
                    final boolean isCloudLoggedIn = (CloudId.getCurrent() != null);
                    if (isCloudLoggedIn) {
                        autoUploadItem.setVisibility(View.GONE);
                        showHeaderLines(firstLine, secondLine);
                    } else {
                        autoUploadItem.setVisibility(View.VISIBLE);
                        firstLine.setVisibility(View.GONE);
                        secondLine.setVisibility(View.GONE);
                    }
                }
            }
            return;
        } 

        if (items.get(position) instanceof SiteItem) {
            // A fresh ShareSiteClient is created on each bind. The click listener captures that target,
            // so login and deauthorize act on the state seen at bind time.
            final ShareSiteClient site = ((SiteItem) items.get(position)).site.createShareTarget(actv);
            final ShareSiteItemView itemView = (ShareSiteItemView)itemHolder.getContentView();
            itemView.bindItem(site);
            // The click listener chooses between login and deauthorize using the authenticated
            // state the item view recorded in bindItem.
            itemView.setOnClickListener(new ShareSiteItemView.ShareSiteItemListener() {
                @Override
                public void onUnauthorizedClicked() {
                    startLogin(site);
                }
                @Override
                public void onAuthorizedClicked() {
                    onAuthorizedItemClicked(site);
                }
            });
        }
    }
    
    @Override
    protected int getItemViewType(int position) {
        // Returns the type stored in the row model; for example, position 0 is always the header
        // with type 1 after any rebuild.
        return items.get(position).type;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ui_share_site_fragment;
    }

    //--------------------------------------------------------------------------------------------
    // StdFragment
    //--------------------------------------------------------------------------------------------
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the requestCode argument is absent or -1, the default 1234 is kept.
        int request = getArgumentsOrNew().getInt("requestCode",-1);
        if(request != -1)
            requestCode = request;

        // Read once on each creation; the header reads this field when it is built and when it is
        // bound.
        forceCloudId = FileManager.isFlagEnabled("cfg_CloudId_ForceCloudId");
    }
    
    @Override
    public void onResume() {
        Log2.info(TAG, "onResume");
        super.onResume();
        // Rebuilding on each resume picks up authorization changes made while a login screen was
        // on top.
        rebuildItems();
    }

    @Override
    public void onStart() {
        Log2.info(TAG, "onStart");
        super.onStart();
        // Pairing attach in onStart with detach in onStop keeps the receiver registered only while
        // the fragment is started.
        authListener.attach(getHostActivity());
    }

    @Override
    public void onStop() {
        Log2.info(TAG, "onStop");
        super.onStop();
        authListener.detach();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The button's visibility and its click both go to the host; with the no-op fallback host
        // the button stays hidden.
        nextButton = (UIButton)StdFragment.findView(view, R.id.ui_ssf_next);
        nextButton.setVisibility(getHostListener().hasNextButton() ? View.VISIBLE : View.GONE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { getHostListener().onNextClicked(); }
        });
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected boolean isDividerEnabled() {
        return true;
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    @Override
    protected int getBackgroundColorRes() {
        // White when the host shows a next button, grey otherwise.
        return getHostListener().hasNextButton() ? R.color.white : R.color.grey_5;
    }

    @Override
    protected int getPageSize() {
        // Returns 54 when the host shows a next button, and 0 otherwise.
        return getHostListener().hasNextButton() ? 54 : 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
