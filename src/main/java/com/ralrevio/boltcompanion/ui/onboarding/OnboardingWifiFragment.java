/*
 * Shows the Wi-Fi networks that a Bolt device reports as an onboarding list step, and lets the
 * user connect to, switch to or forget a network before moving on. onCreate gets the device from
 * the host activity and looks up its Wi-Fi processor, which every later action goes through.
 * onStart attaches a broadcast receiver and starts a poller that keeps asking for scans, and
 * onStop undoes both. Responses for this device's id rebuild the sorted list of one header
 * followed by networks, while scan results are only flagged and picked up on the next refreshData.
 * The Next button finishes the step with verification when any listed network is connected, and
 * otherwise skips it.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.MainThread;
import androidx.annotation.UiThread;

import app.env.Poller;
import app.log.Log2;
import app.log.LogFormat;
import app.util2.SafeList;
import app.bolt.transfer.WifiControl;
import app.sensor.std.BoltSensor;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.BoltWifiProcessor;
import com.ralrevio.boltcompanion.ui.wifi.WifiItemView;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Show a standard list fragment with Wi-Fi items.
 */
public class OnboardingWifiFragment extends StdListFragment {

    @NonNull private static final String TAG = "BCOnboardingWifiFragment";

    /**
     * View types for the list: the item at position 0 is always a header, and every item after it
     * is a network.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_NETWORK = 1;

    //----------------------------------------------
    // ParentListener
    //----------------------------------------------

    public interface ParentListener {
        /**
         * Called with true only from onNextClicked when a listed network is connected; every other
         * caller passes false to leave the Wi-Fi step.
         */
        void finishStep(boolean verifyAndRestore);

        @Nullable BoltDevice getBolt();
    }

    /**
     * Returns the host activity when it implements ParentListener. Otherwise it logs and returns a
     * no-op listener whose getBolt is null, so callers never need a null check, but finishStep
     * then has no effect.
     */
    @NonNull
    private ParentListener getParent() {
        Activity liveActivity = getLiveActivity();
        if (liveActivity instanceof ParentListener) {
            return (ParentListener) liveActivity;
        } else {
            Log2.error(TAG, "getParent no parent");
            return new ParentListener() {
                @Override
                public void finishStep(boolean verifyAndRestore) {
                }

                @Nullable
                @Override
                public BoltDevice getBolt() {
                    return null;
                }
            };
        }
    }

    //----------------------------------------------
    // View references
    //----------------------------------------------

    private static class ViewHolderRefs {
        /**
         * Assigned in onCreateView and read by updateNextButton to switch its label between Next
         * and Skip.
         */
        @NonNull private UIButton nextButton;
    }

    @NonNull private ViewHolderRefs viewRefs = new ViewHolderRefs();

    //----------------------------------------------
    // List state
    //----------------------------------------------

    /**
     * List of WifiNetworks in order currently being displayed (excluding header).
     */
    private final SafeList<WifiControl.WifiNetwork> networks = new SafeList<>();

    /**
     * Position 0 is a ScanHeaderItem, followed by one WifiNetworkItem per entry of networks in the
     * same order. Only rebuildItems replaces the contents, and getItemCount, getItemViewType and
     * bindViewHolder all index into it.
     */
    @NonNull private List<ListItem> items = new ArrayList<>();

    //----------------------------------------------
    // Internal state
    //----------------------------------------------

    @Nullable private BoltWifiProcessor wifiService;

    /**
     * Short name of the device, left empty until onCreate finds a ready device. Every listener
     * callback compares the incoming sensorId with it, so responses from other devices are
     * ignored.
     */
    @NonNull private String boltId = "";
    /**
     * Cached allowed state. It is the desired state that onWifiStatus enforces, and when it is
     * false rebuildItems shows only the header. It is refreshed in onResume and onAllowedRsp.
     */
    private boolean wifiAllowed;
    /**
     * Set by onWifiScanResult and cleared by refreshData, so new scan results reach the list on
     * the next refresh rather than straight from the receiver.
     */
    private boolean scanResultPending;

    //----------------------------------------------
    // Poller to regularly start a Wi-Fi scan
    //----------------------------------------------

    @NonNull
    private final Poller wifiPoller = new Poller(10000, TAG) {
        // Asks the device for a scan on each tick. A failed send shortens the interval to 1 second
        // so it retries quickly, and a successful one restores 10 seconds. Nothing happens while
        // no processor is known.
        @Override
        protected void onPoll() {
            if (wifiService == null) return;
            boolean ok = wifiService.startWifiScan();
            Log2.infoOrError(TAG, ok, "onPoll sendStartWifiScan", LogFormat.okOrFailed(ok));
            setInterval(ok ? 10_000 : 1000);
        }
    };

    //----------------------------------------------
    // Wifi listener (for changes to Wifi Scan State)
    //----------------------------------------------

    @NonNull
    private final BoltWifiProcessor.WifiBroadcastReceiver wifiListener = new BoltWifiProcessor.WifiBroadcastReceiver() {

        // A change in the allowed state for this device updates the cache and rebuilds the list,
        // adding or removing the networks.
        @Override
        protected void onAllowedRsp(@NonNull String sensorId, boolean isWifiAllowed) {
            if (!boltId.equals(sensorId)) {
                Log2.verbose(TAG, "<< BCProcessorBoltWifi onAllowRsp (not mine)", sensorId, isWifiAllowed);
                return;
            }
            Log2.verbose(TAG, "<< BCProcessorBoltWifi onAllowRsp", sensorId, isWifiAllowed);

            setWifiAllowed(isWifiAllowed);
        }

        // The list is rebuilt whatever connectResult is, so the connected flags shown come from
        // the processor's current scan results.
        @Override
        protected void onConnectRsp(@NonNull String sensorId, @NonNull String ssid,
                                    @NonNull WifiControl.WifiErrorCode connectResult) {
            if (!boltId.equals(sensorId)) {
                Log2.verbose(TAG, "<< BCProcessorBoltWifi onConnectRsp (not mine)", sensorId, ssid,
                        connectResult);
                return;
            }
            Log2.verbose(TAG, "<< BCProcessorBoltWifi onConnectRsp", sensorId, ssid,
                    connectResult);

            rebuildItems();
        }

        // As with connect, a forget response only triggers a rebuild, whatever forgetResult says.
        @Override
        protected void onForgetRsp(@NonNull String sensorId, @NonNull String ssid,
                                   @NonNull WifiControl.WifiScanResult forgetResult) {
            if (!boltId.equals(sensorId)) {
                Log2.verbose(TAG, "<< BCProcessorBoltWifi onForgetRsp (not mine)", sensorId, ssid,
                        forgetResult);
                return;
            }
            Log2.verbose(TAG, "<< BCProcessorBoltWifi onForgetRsp", sensorId, ssid, forgetResult);

            rebuildItems();
        }

        // Only sets the pending flag, so several results that arrive between refreshes cause a
        // single rebuild.
        @Override
        protected void onWifiScanResult(@NonNull String sensorId) {
            if (!boltId.equals(sensorId)) {
                Log2.verbose(TAG, "<< BCProcessorBoltWifi onWifiScanResult (not mine)", sensorId);
                return;
            }
            Log2.verbose(TAG, "<< BCProcessorBoltWifi onWifiScanResult", sensorId);

            scanResultPending = true;
        }

        @Override
        @MainThread
        protected void onWifiStatus(@NonNull String sensorId) {
            // Unlike the other callbacks, this returns before the id check when there is no
            // processor, because it needs wifiService to read the status.
            if (wifiService == null) return;
            if (!boltId.equals(sensorId)) {
                Log2.verbose(TAG, "<< BCProcessorBoltWifi onWifiStatus (not mine)", sensorId);
                return;
            }
            Log2.verbose(TAG, "<< BCProcessorBoltWifi onWifiStatus", sensorId);

            // Reconciles the device with the cached wifiAllowed. For example, if wifiAllowed is
            // true but the status reports isScanning false, or there is no status at all,
            // allowWifi(true) is sent. The list is rebuilt either way.
            boolean desiredAllowWifi = wifiAllowed;

            WifiControl.WifiScanStatus actualActiveStatus = wifiService.getWifiStatus();
            if ((actualActiveStatus == null) || (actualActiveStatus.isScanning() != desiredAllowWifi)) {
                Log2.warn(TAG, "onWifiStatus mismatch between actual and desired allowed states, setting",
                        desiredAllowWifi);

                boolean ok = wifiService.allowWifi(desiredAllowWifi);
                Log2.infoOrError(TAG, ok, "onWifiStatus sendAllowWifi", LogFormat.okOrFailed(ok));
            }

            rebuildItems();
        }
    };

    //----------------------------------------------
    // StdListFragment / StdRecyclerView
    //----------------------------------------------

    @Override
    protected void refreshData() {
        // The superclass refresh runs first. Then any pending scan result is applied, and the
        // Next/Skip label is re-evaluated on every refresh.
        super.refreshData();
        if (scanResultPending) {
            scanResultPending = false;
            rebuildItems();
        }

        updateNextButton();
    }

    @Override
    @UiThread
    protected void onBusyOverlayTimeout() {
        // A connect or forget response did not arrive within the busy overlay timeout, so the list
        // is rebuilt from whatever the processor holds now.
        Log2.error(TAG, "onBusyOverlayTimeout");
        rebuildItems();
    }

    @Override
    @NonNull
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent,
                                                          int viewType) {
        // Headers inflate their own layout, and networks use a fresh WifiItemView. Any unknown
        // view type gets an empty View so that the adapter always receives a holder.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        switch (viewType) {
            case TYPE_HEADER: {
                View v = layoutInflater.inflate(R.layout.bc_onboarding_wifi_header_fragment, parent, false);
                return new StdRecyclerView.ItemHolder(v, null);
            }
            case TYPE_NETWORK: {
                WifiItemView wifiItemView = new WifiItemView(getHostActivity());
                return new StdRecyclerView.ItemHolder(wifiItemView, null);
            }
            default:
                return new StdRecyclerView.ItemHolder(new View(context), null);
        }
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) {
        ListItem listItem = items.get(position);
        switch (listItem.viewType) {
            case TYPE_HEADER: {
                ProgressBar progressBar = (ProgressBar) StdFragment.findView(holder.getContentView(),
                        R.id.bc_obwifi_progress);
                // The progress bar is visible only while the header is the sole item, that is,
                // until a rebuild has added at least one network.
                if (items.size() == 1) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case TYPE_NETWORK: {
                final WifiNetworkItem item = (WifiNetworkItem) items.get(position);
                final WifiItemView wifiItemView = (WifiItemView) holder.getContentView();

                final WifiControl.WifiNetwork network = item.network;

                String networkName = networkName(network);
                wifiItemView.setTitleText(networkName, false);
                wifiItemView.setSignalIcon(signalIconRes(network));
                wifiItemView.setConnected(network.isConnected());
                wifiItemView.setSecurity(network.getSecurity().isOpen());

                // The click listener captures this row's network, so tapping opens the details
                // dialog for the network that was bound here.
                wifiItemView.setOnClickListener(new UIItemView.OnUIItemClickListener() {
                    @Override
                    public void onUIItemClick(@NonNull UIItemView uiItemView) {
                        showNetworkDetails(network);
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected boolean onPullRefresh() {
        // The return value reports whether the scan request was sent. It is false when there is no
        // processor or the send fails.
        if (wifiService == null) {
            Log2.error(TAG, "onPullToRefresh no wifi");
            return false;
        }

        boolean ok = wifiService.startWifiScan();
        Log2.infoOrError(TAG, ok, "onPullToRefresh sendStartWifiScan", LogFormat.okOrFailed(ok));
        return ok;
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    @Override
    protected int getItemViewType(int position) {
        ListItem item = items.get(position);
        // A null entry is treated as a header rather than causing a failure.
        return item == null ? TYPE_HEADER : item.viewType;
    }

    //----------------------------------------------
    // Fragment
    //----------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the device is missing or not ready, the step ends and wifiService stays null, so
        // every Wi-Fi action and rebuild returns early.
        final ParentListener parentListener = getParent();
        final BoltDevice bolt = parentListener.getBolt();
        if (bolt == null || !bolt.isBoltStateReady()) {
            Log2.error(TAG, "onCreate no bolt");
            getParent().finishStep(false);
        } else {
            boltId = bolt.getShortName();

            // The processor may be absent. In that case no status is requested and the fragment
            // behaves as in the no-device case.
            wifiService = bolt.getProcessor(BoltWifiProcessor.class);
            if (wifiService != null) {
                boolean ok = wifiService.requestWifiStatus();
                Log2.infoOrError(TAG, ok, "onCreate sendGetWifiStatus", boltId, ok);
            }
        }
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The superclass inflates getLayoutId, and the Next button is looked up in that view.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        viewRefs.nextButton = (UIButton) StdFragment.findView(v, R.id.bc_obwifi_next);
        viewRefs.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClicked();
            }
        });
        return v;
    }

    @UiThread
    @Override
    public void onResume() {
        super.onResume();

        // This rebuild uses the wifiAllowed value cached before the query on the next line, so the
        // refreshed value shows up on the next rebuild.
        rebuildItems();
        wifiAllowed = queryWifiAllowed();

        reattachEmptyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getHostActivity();
        // Attaching the receiver and starting the poller here pairs with detaching and stopping in
        // onStop, so scans run only while the fragment is started.
        wifiListener.attach(context);
        wifiPoller.start(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        wifiListener.detach();

        if (wifiService != null) {
            // Tells the device to stop scanning, as well as stopping the local poller below.
            wifiService.stopWifiScan();
        }
        wifiPoller.stop();
    }

    //----------------------------------------------
    // View config
    //----------------------------------------------

    @Override
    protected int getBackgroundColorRes() {
        return R.color.white;
    }

    @Override
    protected int getBusyOverlayId() {
        return R.id.bc_obwifi_busy_overlay;
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    @Override
    protected boolean isDividerEnabled() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bc_onboarding_wifi_fragment;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected int getListId() {
        return R.id.bc_obwifi_list;
    }

    @Override
    protected int getRefreshPullerId() {
        return R.id.bc_obwifi_refresh_puller;
    }

    @Override
    protected int getRefreshTimeout() {
        // The pull-to-refresh timeout is 20 seconds, twice the poller's normal interval.
        return 20 * 1000;
    }

    //----------------------------------------------
    // Network display helpers
    //----------------------------------------------

    @DrawableRes
    private static int signalIconRes(@NonNull WifiControl.WifiNetwork wifiNetwork) {
        // The comparisons are strict. For example, a strength of 120 gives ic_wifi_2, a strength
        // of exactly 175 also gives ic_wifi_2, and 50 or below gives ic_wifi_0.
        int strength = wifiNetwork.getSignalStrength();
        if (strength > 175) {
            return R.drawable.ic_wifi_3;
        } else if (strength > 100) {
            return R.drawable.ic_wifi_2;
        } else if (strength > 50) {
            return R.drawable.ic_wifi_1;
        } else {
            return R.drawable.ic_wifi_0;
        }
    }

    @NonNull
    private static String networkName(@NonNull WifiControl.WifiNetwork network) {
        String ssid = network.getSsid();
        // A null or empty SSID is shown with a fixed placeholder name.
        return TextUtils.isEmpty(ssid) ? "<Unnamed Network>" : ssid;
    }

    private boolean isAnyNetworkConnected() {
        // Scans the displayed networks, which are empty when Wi-Fi is not allowed, so in that case
        // Next always behaves as Skip.
        for (WifiControl.WifiNetwork n : networks) {
            if (n.isConnected()) return true;
        }
        return false;
    }

    //----------------------------------------------
    // items
    //----------------------------------------------

    private class ListItem {
        /**
         * Set once by each subclass constructor and returned by getItemViewType for that position.
         */
        final int viewType;

        ListItem(int viewType) {
            this.viewType = viewType;
        }
    }

    private class ScanHeaderItem extends ListItem {
        public ScanHeaderItem() {
            super(TYPE_HEADER);
        }
    }

    private class WifiNetworkItem extends ListItem {
        @NonNull private WifiControl.WifiNetwork network;

        public WifiNetworkItem(@NonNull WifiControl.WifiNetwork network) {
            super(TYPE_NETWORK);
            this.network = network;
        }
    }

    //----------------------------------------------
    // Wifi state and actions
    //----------------------------------------------

    private boolean queryWifiAllowed() {
        // Reports false when there is no processor.
        if (wifiService == null) return false;
        return wifiService.isWifiAllowed();
    }

    private void setWifiAllowed(boolean isWifiAllowed) {
        // The cache is updated before rebuilding because rebuildItems reads wifiAllowed to decide
        // whether to list networks.
        wifiAllowed = isWifiAllowed;
        rebuildItems();
    }

    private void connectToNetwork(@NonNull final WifiControl.WifiNetwork network,
                                  @NonNull final String networkName,
                                  @NonNull final CharSequence networkDetails) {
        // Returns early without an activity, because the password dialog needs one.
        final Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "onConnectWifiSelected no activity");
            return;
        }

        Log2.info(TAG, "onConnectWifiSelected", network);

        // Open networks connect without asking for a password
        if (network.getSecurity().isOpen()) {
            // Open networks are sent an empty password straight away, with no dialog.
            if (wifiService == null) return;

            boolean ok = wifiService.connectWifi(network, "");
            Log2.infoOrError(TAG, ok, "onConnectWifiSelected sendConnectWifi",
                    LogFormat.okOrFailed(ok));
            if (ok) {
                // Shows the busy overlay with a 10 second timeout until the connect response
                // arrives. A failed send exits the Wi-Fi step instead.
                showBusyOverlay(CONNECT_TIMEOUT_MS);
            } else {
                getParent().finishStep(false); // exit Wifi
            }
        } else {
            // Secured networks ask for a password first, and the connect request is sent only when
            // the dialog is submitted.
            Dialogs.showPasswordDialog(activity, signalIconRes(network),
                    networkName, networkDetails, null, null,
                    getStringResUpper(R.string.connect), getStringResUpper(R.string.Cancel),
                    new Dialogs.TextInputCallback() {
                        @Override
                        public void onSubmit(@NonNull String password) {
                            if (wifiService == null) return;

                            boolean ok = wifiService.connectWifi(network, password);
                            Log2.infoOrError(TAG, ok, "onConnectWifiSelected sendConnectWifi",
                                    LogFormat.okOrFailed(ok));
                            if (ok) {
                                showBusyOverlay(CONNECT_TIMEOUT_MS);
                            } else {
                                getParent().finishStep(false); // exit Wifi
                            }
                        }
                    });
        }

        // Runs right after the request is sent or the dialog is shown, before any response, so the
        // label still reflects the connection state from before.
        updateNextButton();
    }

    private void forgetNetwork(@NonNull WifiControl.WifiNetwork network) {
        if (wifiService == null) return;

        // Follows the same pattern as connecting: a busy overlay while waiting for the response,
        // or leaving the step if the send fails.
        boolean ok = wifiService.forgetWifi(network);
        Log2.infoOrError(TAG, ok, "onConnectWifiSelected sendForgetWifi",
                LogFormat.okOrFailed(ok));
        if (ok) {
            showBusyOverlay(CONNECT_TIMEOUT_MS);
        } else {
            getParent().finishStep(false); // exit Wifi
        }
    }

    /**
     * Busy overlay timeout in milliseconds, shared by connect, switch and forget. When it expires,
     * onBusyOverlayTimeout rebuilds the list.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;

    private void onNextClicked() {
        Activity activity = getLiveActivity();
        if (activity == null) return;

        // With a connected network the step finishes with verification. Otherwise the device is
        // looked up again by boltId.
        if (isAnyNetworkConnected()) {
            ParentListener parentListener = getParent();
            parentListener.finishStep(true);
        } else {
            final BoltSensor sensor = BCSensorManager.getInstance4().getBoltByBoltId(boltId, true);
            // Only for a sensor whose type equals 4 does skipping need confirmation, and
            // finishStep(false) then runs only on the positive button. For any other sensor, or
            // none, the step is skipped at once.
            if ((sensor != null) && (sensor.getType() == 4)) {
                Dialogs.showConfirmDialog(activity, 0,
                        getStringRes(R.string.onboarding_Skip_Wifi_setup),
                        getStringRes(R.string.onboarding_no_wifi_warning),
                        getStringRes(R.string.ba_fa_skip),
                        getStringRes(R.string.cancel),
                        new Dialogs.ButtonCallback() {
                            @Override
                            protected void onPositive() {
                                getParent().finishStep(false);
                            }
                        });
            } else {
                getParent().finishStep(false);
            }
        }
    }

    private void updateNextButton() {
        // The label follows the same connected check that onNextClicked uses, so the text matches
        // what a tap will do.
        if (isAnyNetworkConnected()) {
            viewRefs.nextButton.setText(R.string.ba_fa_next);
        } else {
            viewRefs.nextButton.setText(R.string.ba_fa_skip);
        }
    }

    private void switchToNetwork(@NonNull WifiControl.WifiNetwork network) {
        if (wifiService == null) return;

        // Used for saved networks, which are sent an empty password on the assumption that the
        // device already holds the credentials.
        boolean ok = wifiService.connectWifi(network, "");
        Log2.infoOrError(TAG, ok, "onSwitchToWifiSelected sendConnectWifi",
                LogFormat.okOrFailed(ok));
        if (ok) {
            showBusyOverlay(CONNECT_TIMEOUT_MS);
        } else {
            getParent().finishStep(false); // exit Wifi
        }
    }

    private void showNetworkDetails(@NonNull final WifiControl.WifiNetwork network) {
        Log2.info(TAG, "onWifiNetworkClicked", network);

        final int signalIcon = signalIconRes(network);
        final String networkName = networkName(network);

        final String status;
        final String positiveButtonText;
        final String negativeButtonText;

        // The checks run in order and the first match wins. For example, a network that is both
        // connected and saved shows CONNECTED with only FORGET, and a saved network is never
        // reported as hidden. A null button text is left for states that do not offer that action.
        if (network.isConnected()) {
            positiveButtonText = null;
            negativeButtonText = getStringResUpper(R.string.FORGET);
            status = getStringResUpper(R.string.Connected1);
        } else if (network.isSaved()) {
            positiveButtonText = getStringResUpper(R.string.connect);
            negativeButtonText = getStringResUpper(R.string.FORGET);
            status = getStringResUpper(R.string.Saved);
        } else if (network.isHidden()) {
            positiveButtonText = getStringResUpper(R.string.connect);
            negativeButtonText = null;
            status = getStringResUpper(R.string.Invalid_password);
        } else if (!network.isAvailable()) {
            positiveButtonText = null;
            negativeButtonText = null;
            status = getStringResUpper(R.string.NOT_AVAILABLE);
        } else {
            positiveButtonText = getStringResUpper(R.string.connect);
            negativeButtonText = null;
            status = getStringResUpper(R.string.AVAILABLE);
        }

        final String security;
        // Any security value other than OPEN, WEP or WPA is shown as an empty string.
        switch (network.getSecurity()) {
            case OPEN:
                security = "OPEN";
                break;
            case WEP:
                security = "WEP";
                break;
            case WPA:
                security = "WPA";
                break;
            default:
                security = "";
                break;
        }

        // The status and security strings are HTML-escaped before being wrapped in markup. The
        // same message becomes the details text of the password dialog.
        final CharSequence message =
                Html.fromHtml("STATUS<br/>" + "<b>" + Html.escapeHtml(status) + "</b>" + "<br/><br/>"
                        + "SECURITY<br/>" + "<b>" + Html.escapeHtml(security) + "</b>");

        Dialogs.showDialogWithNeutral(getHostActivity(), signalIcon, networkName, message,
                positiveButtonText, negativeButtonText, R.string.Cancel, new Dialogs.ButtonCallback() {
                    @Override
                    protected void onPositive() {
                        // Saved networks switch without a password, and all others go through
                        // connectToNetwork, which may ask for one.
                        if (network.isSaved()) {
                            switchToNetwork(network);
                        } else {
                            connectToNetwork(network, networkName, message);
                        }
                    }

                    @Override
                    protected void onNegative() {
                        forgetNetwork(network);
                    }
                });
    }

    /**
     * Rebuild the list of items from the list of Wi-Fi scan results.
     */
    @UiThread
    private void rebuildItems() {
        // Without a processor the current items are left unchanged.
        if (wifiService == null) return;

        // Every rebuild clears the pull-to-refresh state, including the rebuilds started by
        // responses and timeouts.
        setRefreshingState(false);

        // Both lists are cleared together so that items always mirror networks after the header.
        networks.clear();
        items.clear();

        boolean isWifiAllowed = wifiAllowed;
        // When Wi-Fi is not allowed, networks stays empty and only the header is shown, with its
        // progress bar visible.
        if (isWifiAllowed) {
            networks.addAll(wifiService.getWifiScanResults().values());
        }

        // Rank based on connected, saved, available, signal strength

        networks.sortKeepDups(new Comparator<WifiControl.WifiNetwork>() {

            @Override
            public int compare(@NonNull WifiControl.WifiNetwork lhs, @NonNull WifiControl.WifiNetwork rhs) {
                // Subtracting the left rank from the right one sorts by descending rank.
                return rank(rhs) - rank(lhs);
            }

            int rank(@NonNull WifiControl.WifiNetwork network) {
                // Each flag adds 10000, so the flags outweigh signal strength as long as strengths
                // stay below 10000. For example, a connected, available and saved network with
                // strength 50 scores 30050 and sorts ahead of an available saved one with strength
                // 200, which scores 20200.
                int rank = network.getSignalStrength();
                if (network.isAvailable()) rank += 10000;
                if (network.isConnected()) rank += 10000;
                if (network.isSaved()) rank += 10000;
                return rank;
            }
        });

        {
            // The header is always added first, even when there are no networks.
            items.add(new ScanHeaderItem());
        }

        for (int i = 0; i < networks.size(); i++) {
            WifiControl.WifiNetwork wifiNetwork = networks.get(i);
            items.add(new WifiNetworkItem(wifiNetwork));
        }

        // Applied after both lists are complete so that the view sees a consistent set of items.
        updateListState();
    }
}
