/*
 * Shows a paired Bolt's Wi-Fi networks as a list and sends its scan, allow, connect and forget
 * requests through the bolt's BoltWifiProcessor. onCreate looks up that processor by the boltId
 * argument, onStart attaches the broadcast listener and starts a ten-second scan poller, and
 * onStop undoes both. Broadcasts for this bolt set the shared allowWifi and hasNewScanResult
 * fields or close the busy overlay. rebuildItems turns the processor's scan results into the flat
 * items list that the StdListFragment adapter methods read by position. Each request that is sent
 * shows a 10000 ms busy overlay, and each one that fails to send is reported to the host activity
 * through onRequestFailed.
 */
package com.ralrevio.boltcompanion.ui.wifi;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.MainThread;
import androidx.annotation.UiThread;

import app.bolt.transfer.WifiControl;
import app.env.Poller;
import app.log.Log2;
import app.log.LogFormat;
import app.sensor.std.StdSensor;
import app.util2.SafeList;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltWifiProcessor;
import com.ralrevio.boltcompanion.service.BoltWorkoutProcessor;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.ui.common.UIItemSwitch;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter methods, broadcast callbacks and dialog callbacks all read and rewrite the same
 * networks, items and allowWifi fields.
 */
public class BoltWifiFragment extends StdListFragment {

    @NonNull
    private static final String TAG = "BCWifiFragment";

    /**
     * viewType is the adapter view-type code shared by createViewHolder, bindViewHolder,
     * getItemViewType and isHeaderDividerEnabled: 0 header, 1 network, 2 mid header, 3 footer, 4
     * progress.
     */
    private static class ListItem {
        final int viewType;

        ListItem(int viewType) {
            this.viewType = viewType;
        }
    }

    private static class HeaderItem extends ListItem {

        public HeaderItem() {
            super(0);
        }

    }

    private static class MidHeaderItem extends ListItem {

        public MidHeaderItem() {
            super(2);
        }

    }

    /**
     * The only row type that carries data; bindViewHolder reads its network to fill a WifiItemView
     * and to open the details dialog on click.
     */
    private static class NetworkItem extends ListItem {

        @NonNull
        private WifiControl.WifiNetwork network;

        public NetworkItem(@NonNull WifiControl.WifiNetwork network) {
            super(1);
            this.network = network;
        }
    }

    private static class FooterItem extends ListItem {

        public FooterItem() {
            super(3);
        }
    }

    private static class ProgressItem extends ListItem {

        public ProgressItem() {
            super(4);
        }
    }

    /**
     * Scratch list that rebuildItems clears, refills from the processor and sorts on every
     * rebuild; it stays empty while Wi-Fi is not allowed.
     */
    @NonNull
    private final SafeList<WifiControl.WifiNetwork> networks = new SafeList<>();

    /**
     * Adapter model; getItemCount, getItemViewType and bindViewHolder index it directly, so it
     * must only change inside rebuildItems, which ends by calling updateListState.
     */
    @NonNull
    private List<ListItem> items = new ArrayList<>();


    // Used to ignore responses that belong to other bolts
    @NonNull
    private String boltId = "";

    /**
     * The allowed state shown on the header switch; it is set by onResume, by the switch listener
     * and by the bolt's allow response, and it controls whether scan results are listed at all.
     */
    private boolean allowWifi;

    /**
     * Set by the scan-result broadcast and cleared by refreshData, which rebuilds the list once
     * per batch of results.
     */
    private boolean hasNewScanResult;

    /**
     * Stays null when onCreate fails, so every user of it reads it into a local and returns early
     * on null.
     */
    private BoltWifiProcessor wifiProcessor;

    private BoltWorkoutProcessor workoutProcessor;


    /**
     * Polls every 10000 ms and asks the bolt for a new scan; the results arrive later through
     * onWifiScanResult.
     */
    private final Poller pollTimer = new Poller(10000, TAG) {

        @Override
        protected void onPoll() {
            BoltWifiProcessor wifiProcessor = BoltWifiFragment.this.wifiProcessor;
            if (wifiProcessor == null) {
                return;
            }

            // A false result means the request was not sent, and the next poll comes after 1000 ms
            // instead of 10000 ms.
            boolean started = wifiProcessor.startWifiScan();
            Log2.logResult(TAG, started, "onPoll sendStartWifiScan", LogFormat.okOrFailed(started));

            // Retry sooner when the scan request failed
            setInterval(started ? 10000 : 1000);
        }
    };


    /**
     * Each callback first compares the broadcast's boltId with this fragment's boltId and only
     * logs responses for other bolts.
     */
    @NonNull
    private final BoltWifiProcessor.WifiBroadcastReceiver processorListener = new BoltWifiProcessor.WifiBroadcastReceiver() {

        @Override
        protected void onAllowedRsp(@NonNull String boltId, boolean allowed) {
            if (!BoltWifiFragment.this.boltId.equals(boltId)) {
                Log2.verbosePair(TAG, "<< BCProcessorBoltWifi onAllowRsp (not mine)", boltId, allowed);
                return;
            }

            Log2.verbosePair(TAG, "<< BCProcessorBoltWifi onAllowRsp", boltId, allowed);

            // Updates the switch state, the list and the first-launch menu button, then closes the
            // overlay shown when the allow request was sent.
            applyAllowState(allowed);
        }

        @Override
        protected void onConnectRsp(@NonNull String boltId, @NonNull String ssid, @NonNull WifiControl.WifiErrorCode wifiErrorCode) {
            if (!BoltWifiFragment.this.boltId.equals(boltId)) {
                Log2.verboseTriple(TAG, "<< BCProcessorBoltWifi onConnectRsp (not mine)", boltId, ssid, wifiErrorCode);
                return;
            }

            Log2.verboseTriple(TAG, "<< BCProcessorBoltWifi onConnectRsp", boltId, ssid, wifiErrorCode);

            // Connect and forget responses only close the busy overlay; the list is redrawn later
            // by the status broadcast or by a new scan result.
            hideBusyOverlay();
        }

        @Override
        protected void onForgetRsp(@NonNull String boltId, @NonNull String ssid, @NonNull WifiControl.WifiScanResult wifiScanResult) {
            if (!BoltWifiFragment.this.boltId.equals(boltId)) {
                Log2.verboseTriple(TAG, "<< BCProcessorBoltWifi onForgetRsp (not mine)", boltId, ssid, wifiScanResult);
                return;
            }

            Log2.verboseTriple(TAG, "<< BCProcessorBoltWifi onForgetRsp", boltId, ssid, wifiScanResult);

            hideBusyOverlay();
        }

        @Override
        protected void onWifiScanResult(@NonNull String boltId) {
            if (!BoltWifiFragment.this.boltId.equals(boltId)) {
                Log2.verbose(TAG, "<< BCProcessorBoltWifi onWifiScanResult (not mine)", boltId);
                return;
            }

            Log2.verbose(TAG, "<< BCProcessorBoltWifi onWifiScanResult", boltId);

            // The list is not rebuilt here; refreshData checks this flag and rebuilds.
            hasNewScanResult = true;
        }

        @MainThread
        @Override
        protected void onWifiStatus(@NonNull String boltId) {
            BoltWifiProcessor wifiProcessor = BoltWifiFragment.this.wifiProcessor;
            if (wifiProcessor == null) {
                return;
            }

            if (!BoltWifiFragment.this.boltId.equals(boltId)) {
                Log2.verbose(TAG, "<< BCProcessorBoltWifi onWifiStatus (not mine)", boltId);
                return;
            }

            Log2.verbose(TAG, "<< BCProcessorBoltWifi onWifiStatus", boltId);

            // Check actual vs desired allowed states
            final boolean appAllowed = allowWifi;
            // The bolt's scanning flag is taken as its allowed state; if it differs from the app's
            // choice, or no status is known, the app's choice is sent again, so the bolt follows
            // the switch rather than the reverse.
            final WifiControl.WifiScanStatus wifiStatus = wifiProcessor.getWifiStatus();
            if ((wifiStatus == null) || (wifiStatus.isScanning() != appAllowed)) {
                Log2.warnWith(TAG, "onWifiStatus mismatch between actual and desired allowed states, setting", appAllowed);
                boolean sent = wifiProcessor.allowWifi(appAllowed);
                Log2.logResult(TAG, sent, "onWifiStatus sendAllowWifi", LogFormat.okOrFailed(sent));
            }

            // Rebuilds on every matching status broadcast, whether or not a correction was sent.
            rebuildItems();
        }

    };


    /**
     * Applies an allowed state reported by the bolt, for example after an allowWifi request, to
     * the field, the list and the menu button.
     */
    @UiThread
    private void applyAllowState(boolean allowState) {
        allowWifi = allowState;
        rebuildItems();
        // On first launch the forward menu button appears only once Wi-Fi is allowed, so the user
        // cannot go on with it off.
        if (isFirstLaunch()) {
            setMenuButtonVisible(allowState, true);
        }
        reattachEmptyView();
        hideBusyOverlay();
    }

    // CONNECT DIALOG ----------------------------------------------------------------------------------

    private void onConnectWifiSelected(@NonNull WifiControl.WifiNetwork networkToConnect,
                                       @NonNull String ssid,
                                       @NonNull CharSequence message) {
        // Connects to a network picked in the details dialog; secured networks first ask for a
        // password in a second dialog that reuses the details title, icon and message, while open
        // networks connect at once.
        Activity host = getLiveActivity();
        if (host == null) {
            Log2.error(TAG, "onConnectWifiSelected no activity");
            return;
        }

        Log2.infoWith(TAG, "onConnectWifiSelected", networkToConnect);

        // Any security other than open needs a password; the request is sent only from the
        // dialog's onSubmit.
        if (!networkToConnect.getSecurity().isOpen()) {
            Dialogs.showPasswordDialog(
                    host,
                    signalIconFor(networkToConnect),
                    ssid,
                    message,
                    null,
                    null,
                    getStringResUpper(R.string.connect),
                    getStringResUpper(R.string.Cancel),
                    new Dialogs.TextInputCallback() {
                        @Override
                        public void onSubmit(@NonNull String value) {
                            // Read again at submit time, because the dialog can outlive the state
                            // it was opened in.
                            final BoltWifiProcessor wifiProcessor = BoltWifiFragment.this.wifiProcessor;
                            if (wifiProcessor == null) {
                                return;
                            }

                            boolean sent = wifiProcessor.connectWifi(networkToConnect, value);
                            Log2.logResult(TAG, sent, "onConnectWifiSelected sendConnectWifi", LogFormat.okOrFailed(sent));
                            if (sent) {
                                // The overlay stays up until onConnectRsp hides it or 10000 ms
                                // pass and onBusyOverlayTimeout rebuilds the list.
                                showBusyOverlay(10000);
                            } else {
                                getHostListener().onRequestFailed();
                            }
                        }
                    });
        } else {
            BoltWifiProcessor wifiProcessor = this.wifiProcessor;
            if (wifiProcessor == null) {
                return;
            }

            // Open networks are joined with an empty password.
            boolean sent = wifiProcessor.connectWifi(networkToConnect, "");
            Log2.logResult(TAG, sent, "onConnectWifiSelected sendConnectWifi", LogFormat.okOrFailed(sent));
            if (sent) {
                showBusyOverlay(10000);
            } else {
                getHostListener().onRequestFailed();
            }
        }

    }


    /**
     * Asks the bolt to drop a saved network; onForgetRsp closes the busy overlay.
     */
    private void onForgetWifiSelected(@NonNull WifiControl.WifiNetwork networkToForget) {

        BoltWifiProcessor wifiProcessor = BoltWifiFragment.this.wifiProcessor;
        if (wifiProcessor == null) {
            return;
        }

        boolean sent = wifiProcessor.forgetWifi(networkToForget);
        Log2.logResult(TAG, sent, "onConnectWifiSelected sendForgetWifi", LogFormat.okOrFailed(sent));
        if (sent) {
            showBusyOverlay(10000);
        } else {
            getHostListener().onRequestFailed();
        }
    }


    /**
     * Rejoins a saved network with an empty password, so the bolt must use the credentials it
     * already stores.
     */
    private void onSwitchToWifiSelected(@NonNull WifiControl.WifiNetwork networkToSwitchTo) {
        BoltWifiProcessor wifiProcessor = BoltWifiFragment.this.wifiProcessor;
        if (wifiProcessor == null) {
            return;
        }

        boolean sent = wifiProcessor.connectWifi(networkToSwitchTo, "");
        Log2.logResult(TAG, sent, "onSwitchToWifiSelected sendConnectWifi", LogFormat.okOrFailed(sent));
        if (sent) {
            showBusyOverlay(10000);
        } else {
            getHostListener().onRequestFailed();
        }

    }


    /**
     * Opens a details dialog for a tapped network, whose title is its SSID and whose message gives
     * its status and security; the positive button connects and the neutral one forgets.
     */
    private void onWifiNetworkClicked(@NonNull WifiControl.WifiNetwork network) {
        Log2.infoWith(TAG, "onWifiNetworkClicked", network);

        final int signalIcon = signalIconFor(network);

        final String ssid = networkNameOf(network);
        final String status;
        final String security;
        final String button1Text;
        final String button2Text;

        // The checks run in order, so a connected network that is also saved gets the connected
        // status and only a forget action; null button text marks an action the state does not
        // offer.
        if (network.isConnected()) {
            status = getStringResUpper(R.string.Connected1);
            button1Text = null;
            button2Text = getStringResUpper(R.string.FORGET);
        } else if (network.isSaved()) {
            status = getStringResUpper(R.string.Saved);
            button1Text = getStringResUpper(R.string.connect);
            button2Text = getStringResUpper(R.string.FORGET);
        } else if (network.isHidden()) {
            status = getStringResUpper(R.string.Invalid_password);
            button1Text = getStringResUpper(R.string.connect);
            button2Text = null;
        } else if (!network.isAvailable()) {
            status = getStringResUpper(R.string.NOT_AVAILABLE);
            button1Text = null;
            button2Text = null;
        } else {
            status = getStringResUpper(R.string.AVAILABLE);
            button1Text = getStringResUpper(R.string.connect);
            button2Text = null;
        }

        // Only WEP and WPA are named; every other security value is shown as OPEN.
        switch (network.getSecurity()) {
            case WEP:
                security = "WEP";
                break;
            case WPA:
                security = "WPA";
                break;
            default:
                security = "OPEN";
                break;
        }

        // Both values are HTML-escaped before they go into the markup, so their characters show as
        // text rather than as tags.
        CharSequence message = Html.fromHtml(
                "STATUS<br/>" +
                        "<b>" + Html.escapeHtml(status) + "</b><br/>" +
                        "<br/>" +
                        "SECURITY<br/>" +
                        "<b>" + Html.escapeHtml(security) + "</b>");

        // Cancel is given as a fixed string resource while the other two button labels are the
        // upper-cased texts chosen above.
        Dialogs.showDialogWithNeutral(getHostActivity(),
                signalIcon,
                ssid,
                message,
                button1Text,
                button2Text,
                R.string.Cancel,
                new Dialogs.ButtonCallback() {
                    @Override
                    protected void onPositive() {
                        // Saved networks rejoin without a password prompt; all others go through
                        // onConnectWifiSelected, which asks for a password if they are secured.
                        if (network.isSaved()) {
                            onSwitchToWifiSelected(network);
                        } else {
                            onConnectWifiSelected(network, ssid, message);
                        }
                    }

                    @Override
                    protected void onNeutral() {
                        onForgetWifiSelected(network);
                    }
                });
    }

    // UI ----------------------------------------------------------------------------------

    @UiThread
    private void rebuildItems() {
        // Rebuilds networks and items from scratch on every call; with no processor nothing
        // changes.
        if (wifiProcessor == null) {
            return;
        }

        // Stops any pull-to-refresh spinner, since a rebuild means fresh data or a final state.
        setRefreshingState(false);

        networks.clear();
        items.clear();

        // With Wi-Fi off, networks stays empty and the list shows only the header and a hidden
        // progress row.
        if (allowWifi) {
            networks.addAll(wifiProcessor.getWifiScanResults().values());
        }

        // Sort networks by the following rules:
        // Available & connected & saved networks on top
        // Available & un-connected & saved networks return sorted by signal strength next
        // Everything else last sorted by signal strength
        networks.sortKeepDups(new Comparator<WifiControl.WifiNetwork>() {
            @Override
            public int compare(@NonNull WifiControl.WifiNetwork o1, @NonNull WifiControl.WifiNetwork o2) {
                // Reversed subtraction sorts by descending rank.
                return rank(o2) - rank(o1);
            }

            // Each of available, connected and saved adds 10000 to the signal strength, so while
            // strengths stay below 10000 the number of flags decides order first. Example:
            // available, connected, saved at strength 80 ranks 30080, above available and saved at
            // strength 200, which ranks 20200.
            int rank(@NonNull WifiControl.WifiNetwork network) {
                int score = network.getSignalStrength();
                if (network.isAvailable()) {
                    score += 10000;
                }
                if (network.isConnected()) {
                    score += 10000;
                }
                if (network.isSaved()) {
                    score += 10000;
                }
                return score;
            }
        });

        // The mid header is added at most once.
        boolean unsavedHeaderAdded = false;

        // Saved networks
        items.add(new HeaderItem());
        // The header is always items[0]; networks follow in sorted order.
        for (int ii = 0; ii < networks.size(); ++ii) {
            WifiControl.WifiNetwork network = networks.get(ii);
            if (network.isSaved()) {
                items.add(new NetworkItem(network));
            } else {
                // The mid header goes just before the first unsaved network in sorted order; any
                // later network, saved or not, comes after it.
                if (!unsavedHeaderAdded) {
                    unsavedHeaderAdded = true;
                    items.add(new MidHeaderItem());
                }
                items.add(new NetworkItem(network));
            }
        }

        // Size 1 means only the header was added, so no networks are known yet and a progress row
        // takes their place.
        if (items.size() == 1) {
            items.add(new ProgressItem());
        } else {
            // The add-network footer appears only when there is at least one network and Wi-Fi is
            // allowed.
            if (allowWifi) {
                items.add(new FooterItem());
            }
        }

        // Lets the base list refresh its views from the new items.
        updateListState();

    }

    // CALLBACKS ----------------------------------------------------------------------------------

    @NonNull
    private View.OnClickListener addNetworkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onAddWifiSelected();
        }
    };

    /**
     * The header switch calls this listener.
     */
    @NonNull
    private UIItemView.OnCheckedChangedListener allowSwitchListener = new UIItemView.OnCheckedChangedListener() {
        @UiThread
        @Override
        public void onCheckedChanged(@NonNull UIItemView item, boolean isChecked) {
            // The field is set before the request goes out, so the rebuild in
            // onAllowWifiCheckedChanged already uses the new state.
            allowWifi = isChecked;
            onAllowWifiCheckedChanged(isChecked);
        }

    };

    // MODEL ----------------------------------------------------------------------------------

    @DrawableRes
    private static int signalIconFor(@NonNull WifiControl.WifiNetwork network) {
        // Maps signal strength to one of four icons; values equal to a threshold fall into the
        // lower band. Example: 175 gives ic_wifi_2 and 176 gives ic_wifi_3.
        int signalStrength = network.getSignalStrength();
        if (signalStrength > 175) {
            return R.drawable.ic_wifi_3;
        } else if (signalStrength > 100) {
            return R.drawable.ic_wifi_2;
        } else if (signalStrength > 50) {
            return R.drawable.ic_wifi_1;
        } else {
            return R.drawable.ic_wifi_0;
        }
    }


    /**
     * Stores the bolt id and first-launch flag as arguments, which onCreate and isFirstLaunch read
     * back under the same keys.
     */
    public static @NonNull
    BoltWifiFragment newInstance(
            @NonNull String boltId,
            boolean firstLaunch) {
        BoltWifiFragment f = new BoltWifiFragment();
        Bundle b = new Bundle();
        b.putString("boltId", boltId);
        b.putBoolean("isFirstLaunch", firstLaunch);
        f.setArguments(b);
        return f;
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
    protected int getBackgroundColorRes() {
        return R.color.grey_5;
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    /**
     * Returns a 20000 ms refresh timeout for the base list.
     */
    @Override
    protected int getRefreshTimeout() {
        return 20000;
    }

    // STDLISTFRAGMENT ----------------------------------------------------------------------------------

    @Override
    @NonNull
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        // Builds a row view for each viewType code used by the ListItem subclasses; the header,
        // mid header and footer are inflated from layouts, the network and progress rows are built
        // in code.
        final LayoutInflater inflater = LayoutInflater.from(context);

        switch (viewType) {
            case 0: //HeaderItem
                return new StdRecyclerView.ItemHolder(
                        inflater.inflate(R.layout.bc_bolt_wifi_fragment_header, parent, false), null);

            case 1: //NetworkItem
                // Network rows are built as WifiItemView, and bindViewHolder casts the content
                // view back to that type.
                WifiItemView wifiItemView = new WifiItemView(getHostActivity());
                return new StdRecyclerView.ItemHolder(wifiItemView, null);

            case 2: //MidHeaderItem
                return new StdRecyclerView.ItemHolder(
                        inflater.inflate(R.layout.bc_bolt_wifi_fragment_midheader, parent, false), null);

            case 3: //FooterItem
                return new StdRecyclerView.ItemHolder(
                        inflater.inflate(R.layout.bc_bolt_wifi_fragment_footer, parent, false), null);


            case 4:  //ProgressItem
                ProgressBar view = new ProgressBar(getHostActivity());
                return new StdRecyclerView.ItemHolder(view, null);

            // Any other code is unexpected; it is logged as an assert failure and gets an empty
            // placeholder view so the list can still draw.
            default: {
                Log2.assertFailed();
                return new StdRecyclerView.ItemHolder(new View(context), null);
            }
        }
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) {
        // Positions map one-to-one to items, which rebuildItems keeps in sync with
        // updateListState.
        ListItem item = items.get(position);
        View contentView = holder.getContentView();

        switch (item.viewType) {
            case 0: //HeaderItem
                UIItemSwitch allowWifiSwitch = (UIItemSwitch) contentView.findViewById(R.id.bc_bwfh_wifi_switch);
                // Sets the switch from allowWifi through setCheckedNoCallback before attaching the
                // listener.
                allowWifiSwitch.setCheckedNoCallback(allowWifi);
                allowWifiSwitch.setOnCheckedChangedListener(allowSwitchListener);
                break;
            case 1: //NetworkItem
                // Captured as a final local so the click listener opens the dialog for this row's
                // network even after the list is rebuilt.
                final WifiControl.WifiNetwork wifiNetwork = ((NetworkItem) items.get(position)).network;

                WifiItemView wifiItemView = (WifiItemView) holder.getContentView();
                wifiItemView.setTitleText(networkNameOf(wifiNetwork), false);
                wifiItemView.setSignalIcon(signalIconFor(wifiNetwork));
                wifiItemView.setConnected(wifiNetwork.isConnected());
                wifiItemView.setSecurity(wifiNetwork.getSecurity().isOpen());

                wifiItemView.setOnClickListener(new UIItemView.OnUIItemClickListener() {
                    @Override
                    public void onUIItemClick(@NonNull UIItemView __) {
                        onWifiNetworkClicked(wifiNetwork);
                    }
                });
                break;
            case 2: //MidHeaderItem
                break;
            case 3: //FooterItem
                contentView.findViewById(R.id.bc_bwff_add_network).setOnClickListener(addNetworkClickListener);
                break;


            case 4:  //ProgressItem
                final ProgressBar progressBar = (ProgressBar) holder.getContentView();
                // Layout and padding are applied on every bind because the ProgressBar is created
                // without layout parameters.
                progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                progressBar.setPadding(2, 2, 2, 2);
                // View.setForegroundGravity exists on plain views only from API 23, so older
                // devices skip centring.
                if (Build.VERSION.SDK_INT >= 23) {
                    progressBar.setForegroundGravity(Gravity.CENTER_HORIZONTAL);
                }

                // The progress row stays in items even with Wi-Fi off, but is hidden then, because
                // no scan is expected.
                if (allowWifi) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }

                break;
            default:
                break;

        }
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    @Override
    protected int getItemViewType(int position) {
        ListItem item = items.get(position);
        // A null entry is logged and treated as a header row.
        if (item == null) {
            Log2.assertFailed();
            return 0;
        } else {
            return item.viewType;
        }
    }

    @Override
    protected boolean isHeaderDividerEnabled() {
        // The divider should exist except when the progress item is shown
        for (ListItem item : items) {
            // A progress row means no networks are listed, so the header divider is turned off.
            if (item.viewType == 4) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected int getPageSize() {
        // Outside the first launch the base class gets a page size of 0.
        if (isFirstLaunch()) {
            return super.getPageSize();
        } else {
            return 0;
        }
    }

    @Override
    protected int getMenuClosedIconRes() {
        // Only the first launch shows a forward arrow as the closed menu icon; 0 means no icon.
        if (isFirstLaunch()) {
            return R.drawable.ic_arrow_forward_white_48dp;
        } else {
            return 0;
        }
    }

    // FRAGMENT ----------------------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArgumentsOrNew is used so that a missing bundle reads as missing keys.
        Bundle b = getArgumentsOrNew();
        String boltId = b.getString("boltId");
        // Without a bolt id, or without the bolt or either processor below, the host is told
        // through onRequestFailed and the processor fields stay null, leaving every later method
        // to return early.
        if (boltId == null) {
            Log2.error(TAG, "onCreate no boltId");
            getHostListener().onRequestFailed();
            return;
        }
        this.boltId = boltId;

        BCSensorManager bcSensorManager = BCSensorManager.getInstance4();
        // Looks up the bolt sensor for this id in the shared sensor manager.
        StdSensor boltSensor = bcSensorManager.getBoltByBoltId(boltId, true);
        if (boltSensor == null) {
            Log2.errorWith(TAG, "onCreate no bolt", boltId);
            getHostListener().onRequestFailed();
            return;
        }

        // Both processors are required: wifi for every request, workout for the check in
        // refreshData.
        wifiProcessor = boltSensor.getProcessor(BoltWifiProcessor.class);
        workoutProcessor = boltSensor.getProcessor(BoltWorkoutProcessor.class);

        if ((wifiProcessor == null) || (workoutProcessor == null)) {
            Log2.errorWith(TAG, "onCreate no processor", boltId);
            getHostListener().onRequestFailed();
            return;
        }

    }

    @UiThread
    @Override
    public void onResume() {
        super.onResume();
        // Takes the allowed state from the processor on each resume, replacing whatever the switch
        // showed before.
        allowWifi = isProcessorAllowed();
        rebuildItems();
        reattachEmptyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is attached before polling starts so responses to the first scan request
        // are received.
        processorListener.attach(getHostActivity());
        pollTimer.start(true);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Detaching first stops broadcasts to this fragment, then the bolt's scan is stopped and
        // polling ends.
        processorListener.detach();
        BoltWifiProcessor wifiProcessor = BoltWifiFragment.this.wifiProcessor;
        if (wifiProcessor != null) {
            wifiProcessor.stopWifiScan();
        }
        pollTimer.stop();
    }

    /**
     * Never returns null: an activity that does not implement WifiFragmentHost gets a host whose
     * methods do nothing, so callers can call it directly.
     */
    @NonNull
    private WifiFragmentHost getHostListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof WifiFragmentHost) {
            return (WifiFragmentHost) activity;
        } else {
            Log2.error(TAG, "getParent no parent");
            return new BoltWifiFragment.WifiFragmentHost() {
                @Override
                public void onAddRequested() {
                }

                @Override
                public void onRequestFailed() {
                }
            };
        }
    }

    // ------------------------------------------------------------------------------------------------------------------

    @NonNull
    private static String networkNameOf(@NonNull WifiControl.WifiNetwork network) {
        // TextUtils.isEmpty covers both null and empty SSIDs, which get a fixed placeholder name.
        String ssid = network.getSsid();
        if (!TextUtils.isEmpty(ssid)) {
            return ssid;
        } else {
            return "<Unnamed Network>";
        }
    }

    /**
     * Reports false when the processor is missing.
     */
    private boolean isProcessorAllowed() {
        BoltWifiProcessor wifiProcessor = BoltWifiFragment.this.wifiProcessor;
        if (wifiProcessor == null) {
            return false;
        }
        return wifiProcessor.isWifiAllowed();
    }


    /**
     * Reads the flag set by newInstance; it defaults to false when the argument is absent.
     */
    private boolean isFirstLaunch() {
        Bundle b = getArgumentsOrNew();
        return b.getBoolean("isFirstLaunch", false);
    }


    private void onAddWifiSelected() {
        Log2.info(TAG, "onAddWifiSelected");

        // The footer's add action is passed to the host activity.
        getHostListener().onAddRequested();
    }

    @UiThread
    private void onAllowWifiCheckedChanged(boolean allowWifi) {
        // Sends the switch's new allowed state to the bolt; the overlay stays until onAllowedRsp
        // calls applyAllowState or the timeout fires.
        BoltWifiProcessor wifiProcessor = BoltWifiFragment.this.wifiProcessor;
        if (wifiProcessor == null) {
            return;
        }

        boolean sent = wifiProcessor.allowWifi(allowWifi);
        Log2.logResultPair(TAG, sent, "onAllowWifiCheckedChanged sendAllowWifi", allowWifi, LogFormat.okOrFailed(sent));
        if (sent) {
            showBusyOverlay(10000);
        } else {
            getHostListener().onRequestFailed();
        }

        // On first launch the forward button follows the switch at once, before the bolt confirms.
        if (isFirstLaunch()) {
            setMenuButtonVisible(allowWifi, true);
        }

        // Rebuilds with the new state, so switching off clears the list right away.
        rebuildItems();
        reattachEmptyView();
    }

    /**
     * Refresh hook of the base list; it adds the workout check and consumes the scan-result flag.
     */
    @UiThread
    @Override
    protected void refreshData() {
        super.refreshData();

        // Wi-Fi settings are refused while the bolt has an active workout; the host is told
        // through onRequestFailed.
        if ((workoutProcessor != null) && (workoutProcessor.currentWorkoutId() != null)) {
            Log2.warn(TAG, "onPoll wifi only allowed when out of workout");
            getHostListener().onRequestFailed();
            return;
        }

        // Clears the flag before rebuilding, so several scan broadcasts between refreshes cause
        // one rebuild.
        if (hasNewScanResult) {
            hasNewScanResult = false;
            rebuildItems();
        }
    }

    @Override
    @UiThread
    protected void onBusyOverlayTimeout() {
        // When no response arrives within the overlay timeout, the list is redrawn from the
        // processor's current data.
        Log2.error(TAG, "onBusyOverlayTimeout");
        rebuildItems();
    }

    @Override
    protected void onMenuClicked() {
        // On first launch the menu button is passed to the host through onRequestFailed.
        if (isFirstLaunch()) {
            getHostListener().onRequestFailed();
        }
    }

    @Override
    protected boolean onPullRefresh() {
        // Pull-to-refresh requests a scan right away; its result tells the base list whether the
        // request was sent.
        BoltWifiProcessor wifiProcessor = BoltWifiFragment.this.wifiProcessor;
        if (wifiProcessor == null) {
            Log2.error(TAG, "onPullToRefresh no wifi");
            return false;
        }

        boolean started = wifiProcessor.startWifiScan();
        Log2.logResult(TAG, started, "onPullToRefresh sendStartWifiScan", LogFormat.okOrFailed(started));
        return started;
    }


    // ------------------------------------------------------------------------------------------------------------------

    public void showAddNetworkDialog() {
        // Adds a network by name in two dialogs: the first asks for the SSID, the second for the
        // password, and then connectHiddenWifi is sent.
        final Activity activity = getLiveActivity();
        if (activity == null) {
            return;
        }
        Dialogs.showTextInput(activity,
                0,
                R.string.ADD_WIFI_NETWORK,
                R.string.NETWORK_NAME,
                null,
                R.string.NETWORK_NAME,
                new Dialogs.TextInputCallback() {
                    @Override
                    protected void onSubmit(@NonNull final String ssid) {
                        final Activity activity = getLiveActivity();
                        if (activity == null) {
                            return;
                        }

                        // An empty SSID or, below, an empty password closes the flow without
                        // sending anything.
                        if (ssid.isEmpty()) {
                            return;
                        }

                        final String networkNameLabel = Html.escapeHtml(getStringResUpper(R.string.NETWORK_NAME));

                        // The SSID is user input, so it is escaped before going into the HTML
                        // message to show characters like < literally.
                        final String escapedSsid = Html.escapeHtml(ssid);

                        final String password_hint = getStringResUpper(R.string.PASSWORD);

                        final String viewMessage =
                                networkNameLabel + "<br/>" +
                                        "<b>" + escapedSsid + "</b><br/>" +
                                        "<br/>" +
                                        Html.escapeHtml(password_hint);

                        // The same password hint string is both the last line of the message and
                        // the hint of the input field.
                        Dialogs.showPasswordDialog(
                                activity,
                                0,
                                R.string.ADD_WIFI_NETWORK,
                                Html.fromHtml(viewMessage),
                                null,
                                password_hint,
                                R.string.connect,
                                R.string.Cancel,
                                new Dialogs.TextInputCallback() {
                                    @Override
                                    protected void onSubmit(@NonNull String password) {
                                        if (password.isEmpty()) {
                                            return;
                                        }

                                        BoltWifiProcessor wifiProcessor = BoltWifiFragment.this.wifiProcessor;
                                        if (wifiProcessor == null) {
                                            return;
                                        }

                                        // Sends the typed SSID and password as a hidden network,
                                        // so it need not appear in the scan results.
                                        boolean sent = wifiProcessor.connectHiddenWifi(ssid, password);
                                        Log2.logResult(TAG, sent, "onAddWifiSelected sendConnectHiddenWifi", LogFormat.toDisplayString(sent));
                                        if (sent) {
                                            showBusyOverlay(10000);
                                        } else {
                                            getHostListener().onRequestFailed();
                                        }
                                    }
                                });

                    }
                });
    }

    /**
     * Callbacks to the hosting activity; getHostListener casts the activity to this type or
     * returns a no-op.
     */
    public interface WifiFragmentHost {

        void onAddRequested();

        void onRequestFailed();

    }

}
