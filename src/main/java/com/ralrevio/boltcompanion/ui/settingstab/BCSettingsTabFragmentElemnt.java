/*
 * Builds the settings tab for a paired device and keeps its rows in step with stored
 * configuration. onCreateView inflates the layout, stores each row in the ViewHolder and wires row
 * clicks and toggles to handlers, many of them inherited from SettingsTabFragment. onBoltChanged
 * later fills those same rows from BoltConfigManager and the given BoltDevice, so it relies on
 * onCreateView having filled the holder first. Refreshes push values with setCheckedNoCallback, so
 * re-binding does not fire the change listeners. Several click handlers follow one pattern: fetch
 * the primary bolt from PrimaryBoltManager, log and return if there is none, otherwise launch a
 * dedicated activity for it.
 */
package com.ralrevio.boltcompanion.ui.settingstab;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util.AppEnv;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.fit.session.StdFormatter;

import com.ralrevio.boltcompanion.BCPlanCfgActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.ui.BoltDialogs;
import com.ralrevio.boltcompanion.ui.leds.BCLedsSoundActivity;
import com.ralrevio.boltcompanion.ui.maps2.BCMapsActivity;
import com.ralrevio.boltcompanion.ui.segments.BCSegmentsActivity;
import com.ralrevio.boltcompanion.ui.tutorial.BCStravaTutorialActivity;
import com.ralrevio.boltcompanion.ui.wifi.BCWifiActivity;
import com.ralrevio.support.managers.ViewHelper;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteOAuthLoginActivity;
import com.ralrevio.support.share.StravaAthlete;
import com.ralrevio.support.ui.cloud.UICloudActivity;
import com.ralrevio.support.ui.common.UIAutomaticUploadItem;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemAction;
import com.ralrevio.support.ui.common.UIItemActionLine2;
import com.ralrevio.support.ui.common.UIItemActionLine3;
import com.ralrevio.support.ui.common.UIItemDetail;
import com.ralrevio.support.ui.common.UIItemDropdown;
import com.ralrevio.support.ui.common.UIItemDropdownLine2;
import com.ralrevio.support.ui.common.UIItemSwitch;
import com.ralrevio.support.ui.common.UIItemSwitchLine2;
import com.ralrevio.support.ui.common.UIItemSwitchLine3;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.ui.common.UIItemView.OnCheckedChangedListener;
import com.ralrevio.support.ui.common.UIItemView.OnUIItemClickListener;

/**
 * Settings tab shown for one kind of paired device; row handlers not defined here, such as
 * onCustomizePagesClicked or onUnpairClicked, come from the SettingsTabFragment base.
 */
public class BCSettingsTabFragmentElemnt extends SettingsTabFragment {

    /**
     * Returned by getLogTag and also passed straight to Log2 in several handlers, so both routes
     * log under the same tag.
     */
    @NonNull
    private static final String TAG = "BCSettingsTabFragmentElemnt";

    /**
     * Created with the fragment and filled in onCreateView; onBoltChanged and the handlers read
     * rows from it, so none of them may run before the view exists.
     */
    private final ViewHolder views = new ViewHolder();

    /**
     * Gives the base class the id of this layout's scroll container.
     */
    @Override
    protected int getScrollViewId() {
        return R.id.bc_stfe_scrollview;
    }
    
    /**
     * Inflates without attaching to container because the fragment framework adds the returned
     * view itself. Each findView result is cast to a concrete row type, so if the layout holds a
     * different view class at one of these ids, creation fails with a ClassCastException.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.bc_settings_tab_fragment_elemnt, container, false);

        // Header
        views.header = (BCSettingsTabFragmentHeader) ViewHelper.findView(fragmentView, R.id.bc_stfe_header);

        // Preferences
        views.pagesAction = (UIItemAction) ViewHelper.findView(fragmentView, R.id.bc_stfe_pages);
        // Each click listener here only forwards to a handler method, which keeps the wiring in
        // one place and the behaviour in the handlers.
        views.pagesAction.setOnClickListener(
                new OnUIItemClickListener() {

                    @Override
                    public void onUIItemClick(@NonNull UIItemView uiItem) {
                        onCustomizePagesClicked();
                    }
                });
        views.ledsSoundAction = (UIItemAction) ViewHelper.findView(fragmentView, R.id.bc_stfe_leds_sound);
        views.ledsSoundAction.setOnClickListener(
                new OnUIItemClickListener() {

                    @Override
                    public void onUIItemClick(@NonNull UIItemView uiItem) {
                        openLedSetup();
                    }
                });
        // The backlight dropdown's options are prepared here and prepared again on every refresh
        // in onBoltChanged.
        views.backlightDropdown = (UIItemDropdown) ViewHelper.findView(fragmentView, R.id.bc_stfe_backlight);
        initBacklightDropdown(views.backlightDropdown);
        // The auto-shutdown dropdown is initialised only at creation; refreshes just bind its tag.
        views.autoShutdownDropdown = (UIItemDropdown) ViewHelper.findView(fragmentView, R.id.bc_stfe_auto_shutdown);
        initAutoShutdownDropdown(views.autoShutdownDropdown);
        views.setUpSensorsAction = (UIItemAction) ViewHelper.findView(fragmentView, R.id.bc_stfe_set_up_sensors);
        views.setUpSensorsAction.setOnClickListener(
                new OnUIItemClickListener() {

                    @Override
                    public void onUIItemClick(@NonNull UIItemView uiItem) {
                        onSetupSensorsClicked();
                    }
                });

        // Profile
        views.includeZerosCadenceSwitch = (UIItemSwitch) ViewHelper.findView(fragmentView, R.id.bc_stfe_include_zeros_avg_cadence);
        // User toggles forward the new state; refreshes set it with setCheckedNoCallback, so this
        // listener sees only user changes.
        views.includeZerosCadenceSwitch.setOnCheckedChangedListener(
                new OnCheckedChangedListener() {

                    @Override
                    public void onCheckedChanged(@NonNull UIItemView uiItem, boolean isChecked) {
                        onIncludeZerosInAvgCadenceCheckedChanged(isChecked);
                    }
                });
        views.includeZerosPowerSwitch = (UIItemSwitch) ViewHelper.findView(fragmentView, R.id.bc_stfe_include_zeros_avg_power);
        views.includeZerosPowerSwitch.setOnCheckedChangedListener(
                new OnCheckedChangedListener() {

                    @Override
                    public void onCheckedChanged(@NonNull UIItemView uiItem, boolean isChecked) {
                        onIncludeZerosInAvgPowerCheckedChanged(isChecked);
                    }
                });

        // Live Track
        views.liveTrackSwitch = (UIItemSwitchLine3) ViewHelper.findView(fragmentView, R.id.bc_stfe_livetrack);
        // Live track switch setup runs both here and on each refresh, so whatever it reads is
        // recomputed every time the bolt changes.
        initLiveTrackSwitch(views.liveTrackSwitch);
        views.liveTrackOthersLocationSwitch = (UIItemSwitchLine2) ViewHelper.findView(fragmentView, R.id.bc_stfe_livetrack_show_others_location);
        views.liveTrackOthersLocationSwitch.setOnCheckedChangedListener(
                new OnCheckedChangedListener() {

                    @Override
                    public void onCheckedChanged(@NonNull UIItemView uiItem, boolean isChecked) {
                        onLiveTrackShowOnMapCheckedChanged(isChecked);
                    }
                });
        views.liveTrackManageMapsAction = (UIItemAction) ViewHelper.findView(fragmentView, R.id.bc_stfe_livetrack_manage_maps);
        // The highlight on this row is toggled in onBoltChanged depending on whether the device
        // link is active.
        views.liveTrackManageMapsAction.setOnClickListener(
                new OnUIItemClickListener() {

                    @Override
                    public void onUIItemClick(@NonNull UIItemView uiItem) {
                        openMaps();
                    }
                });
        views.liveTrackAlwaysRotateSwitch = (UIItemSwitchLine2) ViewHelper.findView(fragmentView, R.id.bc_stfe_livetrack_always_rotate_maps);
        views.liveTrackAlwaysRotateSwitch.setOnCheckedChangedListener(
                new OnCheckedChangedListener() {

                    @Override
                    public void onCheckedChanged(@NonNull UIItemView uiItem, boolean isChecked) {
                        applyMapRotate(isChecked);
                    }
                });
        views.liveTrackAutoRerouteSwitch = (UIItemSwitchLine2) ViewHelper.findView(fragmentView, R.id.bc_stfe_livetrack_auto_reroute);
        // Handled by applyAutoReroute; the row may be hidden in onBoltChanged when the device
        // lacks the matching feature.
        views.liveTrackAutoRerouteSwitch.setOnCheckedChangedListener(
                new OnCheckedChangedListener() {

                    @Override
                    public void onCheckedChanged(@NonNull UIItemView uiItem, boolean isChecked) {
                        applyAutoReroute(isChecked);
                    }
                });

        // Ride
        views.rideAutoPauseSwitch = (UIItemSwitch) ViewHelper.findView(fragmentView, R.id.bc_stfe_ride_auto_pause);
        views.rideAutoPauseSwitch.setOnCheckedChangedListener(
                new OnCheckedChangedListener() {

                    @Override
                    public void onCheckedChanged(@NonNull UIItemView uiItem, boolean isChecked) {
                        onAutoPauseCheckChanged(isChecked);
                    }
                });
        views.rideAutoLapDropdown = (UIItemDropdown) ViewHelper.findView(fragmentView, R.id.bc_stfe_ride_auto_lap);
        initAutoLapDropdown(views.rideAutoLapDropdown);
        views.stravaLiveSegmentsAction = (UIItemAction) ViewHelper.findView(fragmentView, R.id.bc_stfe_ride_strava_live_segments);
        views.stravaLiveSegmentsAction.setOnClickListener(
                new OnUIItemClickListener() {

                    @Override
                    public void onUIItemClick(@NonNull UIItemView uiItem) {
                        openSegments();
                    }
                });
        views.plannedWorkoutsAction = (UIItemAction) ViewHelper.findView(fragmentView, R.id.bc_stfe_ride_planned_workouts);
        views.plannedWorkoutsAction.setOnClickListener(
                new OnUIItemClickListener() {

                    @Override
                    public void onUIItemClick(@NonNull UIItemView uiItem) {
                        openPlannedWorkouts();
                    }
                });
        views.wifiNetworkAction = (UIItemActionLine2) ViewHelper.findView(fragmentView, R.id.bc_stfe_wifi_network);
        views.wifiNetworkAction.setOnClickListener(
                new OnUIItemClickListener() {

                    @Override
                    public void onUIItemClick(@NonNull UIItemView uiItem) {
                        openWifi();
                    }
                });
        // This row has its own callback interface with four events: the toggle, a tap on the
        // switch, login and sign-up.
        views.wifiAutoUpload = (UIAutomaticUploadItem) ViewHelper.findView(fragmentView, R.id.bc_stfe_wifi_auto_upload);
        views.wifiAutoUpload.setOnInteractionCallbackListener(
                new UIAutomaticUploadItem.InteractionCallbackListener() {

                    @Override
                    public void onCheckedChanged(boolean isChecked) {
                        Log2.verbose(getLogTag(), "onAutoUploadCheckChanged", isChecked);
                        onAutoUploadCheckedChanged(isChecked);
                    }

                    @Override
                    public void onSwitchClicked() {
                        Log2.verbose(getLogTag(), "onAutoUploadItemClicked");
                        onAutoUploadClicked();
                    }

                    @Override
                    public void onLoginClicked() {
                        Log2.verbose(getLogTag(), "onLoginClicked");
                        // Login and sign-up both open UICloudActivity; login passes true as the
                        // second argument and null as the third, sign-up does the reverse.
                        UICloudActivity.start(getHostActivity(), true, null, 0);
                    }

                    @Override
                    public void onSignUpClicked() {
                        Log2.verbose(getLogTag(), "onSignUpClicked");
                        UICloudActivity.start(getHostActivity(), null, true, 0);
                    }
                });

        // Alerts
        views.alertsShowMessagesSwitch = (UIItemSwitchLine2) ViewHelper.findView(fragmentView, R.id.bc_stfe_alerts_show_messages);
        initShowMessagesSwitch(views.alertsShowMessagesSwitch);
        views.alertsShowPhoneCallsSwitch = (UIItemSwitchLine2) ViewHelper.findView(fragmentView, R.id.bc_stfe_alerts_show_phonecalls);
        initShowPhoneCallsSwitch(views.alertsShowPhoneCallsSwitch);
        views.alertsShowEmailsSwitch = (UIItemSwitchLine2) ViewHelper.findView(fragmentView, R.id.bc_stfe_alerts_show_emails);
        initShowEmailsSwitch(views.alertsShowEmailsSwitch);

        // The alert permission row is set up by initPermissionsLine here and again on every
        // refresh.
        views.alertPermissionWarning = (UIItemActionLine3) ViewHelper.findView(fragmentView, R.id.bstfr_alert_permission_warning);
        initPermissionsLine(views.alertPermissionWarning);

        views.alertsDndDropdown = (UIItemDropdownLine2) ViewHelper.findView(fragmentView, R.id.bc_stfe_alerts_dnd);
        initDndIntervalDropdown(views.alertsDndDropdown);

        // Device info
        views.companionVersionDetail = (UIItemDetail) ViewHelper.findView(fragmentView, R.id.bc_stfe_info_companion_version);
        views.elemntVersionDetail = (UIItemDetail) ViewHelper.findView(fragmentView, R.id.bc_stfe_info_elemnt_version);
        // Tapping the firmware version row goes to the firmware upgrade handler rather than only
        // showing text.
        views.elemntVersionDetail.setOnClickListener(
                new OnUIItemClickListener() {

                    @Override
                    public void onUIItemClick(@NonNull UIItemView uiItem) {
                        onFirmwareUpgradeItemClicked();
                    }
                });
        // No listener is attached; onBoltChanged either fills this row's second line or hides it.
        views.elemntSerialNumberAction = (UIItemActionLine2) ViewHelper.findView(fragmentView, R.id.bc_stfe_info_elemnt_serial_number);
        views.attributionAction = (UIItemAction) ViewHelper.findView(fragmentView, R.id.bc_stfe_info_attribution);
        views.attributionAction.setOnClickListener(
                new OnUIItemClickListener() {

                    @Override
                    public void onUIItemClick(@NonNull UIItemView uiItem) {
                        onAttributionsClicked();
                    }
                });
        // Unlike the other switches, this one writes straight to BoltConfigManager for the current
        // bolt id instead of going through a handler method.
        views.autoFirmwareUpdateSwitch = (UIItemSwitch) ViewHelper.findView(fragmentView, R.id.bc_stfe_info_auto_firmware_update);
        views.autoFirmwareUpdateSwitch.setOnCheckedChangedListener(
                new OnCheckedChangedListener() {

                    @Override
                    public void onCheckedChanged(@NonNull UIItemView uiItem, boolean isChecked) {
                        BoltConfigManager.getInstance().setAutoUpdate(getBoltId(), isChecked);
                    }
                });

        // Unpair
        views.unpairButton = (UIButton) ViewHelper.findView(fragmentView, R.id.bc_stfe_unpair);
        // UIButton takes a plain View.OnClickListener rather than the UIItemView listener types
        // used by the rows.
        views.unpairButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onUnpairClicked();
                    }
                });

        return fragmentView;
    }

    /**
     * Re-binds every row from configuration and the device. It returns at once when there is no
     * live activity, so a refresh on a detached fragment neither commits nor redraws anything.
     */
    @Override
    protected void onBoltChanged(@NonNull BoltDevice device) {
        if (getLiveActivity() == null)
            return;
        
        // Pending values are committed before any stored value is read below, so the rows are
        // re-bound after that commit rather than before it.
        commitPendingValues("refreshView");
        
        // Both singletons are fetched once and reused for all rows in this refresh.
        BoltConfigManager configManager = BoltConfigManager.getInstance();
        StdFormatter formatter = StdFormatter.getInstance();
        
        String boltId = getBoltId();

        views.header.bind(device);

        // The backlight options are rebuilt before the current value is bound, so the value is
        // matched against the fresh option list.
        initBacklightDropdown(views.backlightDropdown);
        bindDropdownValue(configManager, boltId, views.backlightDropdown);
        bindDropdownTag(configManager, boltId, views.autoShutdownDropdown);
        views.includeZerosCadenceSwitch.setCheckedNoCallback(configManager.isIncludeZeroInAvgCadence(boltId));
        views.includeZerosPowerSwitch.setCheckedNoCallback(configManager.isIncludeZeroInAvgPower(boltId));

        initLiveTrackSwitch(views.liveTrackSwitch);
        views.liveTrackOthersLocationSwitch.setCheckedNoCallback(configManager.isLiveTrackShowOnMap());
        // The manage-maps row is highlighted only while the device link is active and cleared
        // otherwise, so the highlight follows each refresh.
        if (device.isLinkActive())
            views.liveTrackManageMapsAction.showHighlight();
        else
            views.liveTrackManageMapsAction.hideHighlight();
        
        views.liveTrackAlwaysRotateSwitch.setCheckedNoCallback(configManager.isFollowWithHeading(boltId));
        // The same 0xffff value is passed here as applyAutoReroute passes (65535), so reading and
        // writing use a matching argument.
        views.liveTrackAutoRerouteSwitch.setCheckedNoCallback(configManager.isAutoReroute(boltId, 0xffff));
        // The row is hidden unless the device reports feature 24 as supported; its checked state
        // is still set even when hidden.
        views.liveTrackAutoRerouteSwitch.setVisibility(device.isFeatureSupported(24) ? View.VISIBLE : View.GONE);

        // Auto-pause is shown as on when hasAutoPauseSpeed is true for this bolt, again with the
        // 0xffff argument.
        views.rideAutoPauseSwitch.setCheckedNoCallback(configManager.hasAutoPauseSpeed(boltId, 0xffff));
        bindAutoLapDropdown(configManager, formatter, views.rideAutoLapDropdown);

        // Auto-upload is looked up by the device's reported serial number, not by bolt id, and the
        // row also gets whether the config cache is ready.
        views.wifiAutoUpload.updateState(isCfgCacheReady(), configManager.isAutoUploadEnabled(device.getDeviceInfo(app.device.api.DeviceInformation.InfoType.SERIAL_NUMBER)));

        initShowMessagesSwitch(views.alertsShowMessagesSwitch);
        initShowPhoneCallsSwitch(views.alertsShowPhoneCallsSwitch);
        initShowEmailsSwitch(views.alertsShowEmailsSwitch);

        initPermissionsLine(views.alertPermissionWarning);

        bindDropdownLine(configManager, boltId, views.alertsDndDropdown);

        // The companion version comes from the host activity's app environment, not from the
        // device.
        String companionVersion = AppEnv.getVersionName(getHostActivity());
        views.companionVersionDetail.setDetailText(companionVersion, false);

        String elemntVersion = device.getDeviceInfo(app.device.api.DeviceInformation.InfoType.FIRMWARE_REVISION);
        // A missing firmware revision is shown as an empty string rather than passing null to the
        // row.
        views.elemntVersionDetail.setDetailText((elemntVersion != null) ? elemntVersion : "", false);
        views.autoFirmwareUpdateSwitch.setCheckedNoCallback(configManager.isAutoUpdate(boltId));
        
        int boltType = device.getType();
        // The serial number line is only shown for bolt types 0 and 1
        boolean boltIsElemnt = (boltType == 0) || (boltType == 1);
        
        if (boltIsElemnt) {
            // For these types the serial number comes from BoltConfigManager, not from device
            // info; null shows the UNKNOWN string.
            String serialNumber = BoltConfigManager.getInstance().getSerialNumber(getBoltId());
            views.elemntSerialNumberAction.setLine2Text((serialNumber != null) ? serialNumber : getStringRes(R.string.UNKNOWN), false);
        } else {
            // For any other type the serial number row is set to GONE.
            views.elemntSerialNumberAction.setVisibility(View.GONE);
        }
    }

    /**
     * Supplies the base class with this fragment's log tag, the same TAG constant used directly in
     * this file.
     */
    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Map
    // ///////////////////////////////////////////////////////////////////////////////////////////

    private void applyMapRotate(boolean enable) {
        // Writes FOLLOW_WITH_HEADING through the generic setBoltValue with 65535 and a null last
        // argument; onBoltChanged reads it back through isFollowWithHeading.
        Log2.verbose(TAG, "onMapRotateCheckedChanged", enable);
        BoltConfigManager.getInstance().setBoltValue(this.getBoltId(), 65535, DeviceSetting.FOLLOW_WITH_HEADING, enable, null);
    }

    private void applyAutoReroute(boolean enabled) {
        // Uses the dedicated setAutoReroute call with 65535, matching the 0xffff argument
        // onBoltChanged passes to isAutoReroute.
        Log2.verbose(TAG, "onAutoRerouteCheckedChanged", enabled);
        BoltConfigManager.getInstance().setAutoReroute(this.getBoltId(), 65535, enabled);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Planned Workouts
    // ///////////////////////////////////////////////////////////////////////////////////////////


    private void openPlannedWorkouts() {
        // Launches for the primary bolt from PrimaryBoltManager rather than for getBoltId; with no
        // primary bolt, only an error is logged.
        Log2.verbose(getLogTag(), "onPlannedWorkoutsClicked");
        BoltDevice device = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        if (device == null) {
            Log2.error(TAG, "onPlannedWorkoutsClicked no bolt");
            return;
        }

        BCPlanCfgActivity.launch(getHostActivity(), device);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Strava
    // ///////////////////////////////////////////////////////////////////////////////////////////

    private void openSegments() {
        // The athlete is fetched asynchronously, so the choice of screen is made inside the
        // callback, not when the row is tapped.
        Log2.verbose(getLogTag(), "onSegmentsClicked");

        Log2.info(TAG, ">> StravaAthlete fetchAsync in onSegmentsItemClicked");
        StravaAthlete.fetchAsync(getHostActivity(), Long.MAX_VALUE,
                new StravaAthlete.AthleteListener() {

                    @Override
                    public void onResult(@Nullable StravaAthlete stravaAthlete) {
                        Log2.info(TAG,
                                "<< StravaAthlete onComplete in onSegmentsItemClicked",
                                stravaAthlete);

                        // The callback can arrive after the fragment is detached, so the activity
                        // is fetched again here and the result is dropped if it is gone.
                        Activity activity = getLiveActivity();
                        if (activity == null) {
                            Log2.error(TAG, "onSegmentsItemClicked no activity");
                            return;
                        }

                        // A primary bolt is required before any branch, so even the Strava login
                        // path does nothing without one.
                        BoltDevice device = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
                        if (device == null) {
                            Log2.error(TAG, "onSegmentsItemClicked no bolt");
                            return;
                        }

                        // Example: a null athlete opens Strava login only when ensureNetwork
                        // returns true; a non-premium athlete gets the upgrade screen; only a
                        // premium athlete reaches the segments screen for the bolt.
                        if (stravaAthlete == null) {
                            // Not authenticated with Strava
                            if (ensureNetwork())
                                ShareSiteOAuthLoginActivity.start(activity, ShareSite.STRAVA, 0);

                        } else if (! stravaAthlete.isPremium(false)) {
                            // Upgrade to Strava Premium
                            BCStravaTutorialActivity.launchUpgrade(activity);

                        } else {
                            // Open segments
                            BCSegmentsActivity.launch(activity, device);
                        }
                    }
                });
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Leds & Sound
    // ///////////////////////////////////////////////////////////////////////////////////////////


    private void openLedSetup() {
        // Same primary-bolt check as the other launchers; the LED and sound screen opens only when
        // a bolt exists.
        Log2.verbose(getLogTag(), "onSetupLedClicked");
        BoltDevice device = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        if (device == null) {
            Log2.error(TAG, "onSetupLedItemClicked no bolt");
            return;
        }
        BCLedsSoundActivity.launch(getHostActivity(), device);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Maps
    // ///////////////////////////////////////////////////////////////////////////////////////////


    private void openMaps() {
        // Logs with TAG directly; the value is the same one getLogTag returns.
        Log2.verbose(TAG, "onSetupMapsClicked");
        BoltDevice device = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        if (device == null) {
            Log2.error(TAG, "onSetupMapsItemClicked no bolt");
            return;
        }
        BCMapsActivity.start(getHostActivity(), device);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // WIFI
    // ///////////////////////////////////////////////////////////////////////////////////////////


    private void openWifi() {
        // Opens Wi-Fi setup for the primary bolt unless a transfer is in progress.
        Log2.verbose(getLogTag(), "onWifiClicked");

        BoltDevice device = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        if (device == null) {
            Log2.error(TAG, "onWifiClicked no bolt");
            return;
        }

        Activity activity = getHostActivity();
        // A non-null transfer token shows the blocked dialog instead of the Wi-Fi screen, so Wi-Fi
        // setup cannot be opened while the device holds that token.
        if (device.getTransferToken() != null) {
            BoltDialogs.showWifiBlocked(activity);
        } else {
            BCWifiActivity.start(activity, device, false);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Views
    // ///////////////////////////////////////////////////////////////////////////////////////////

    private static final class ViewHolder {

        // Outer
        @NonNull BCSettingsTabFragmentHeader header;

        // Preferences
        @NonNull UIItemAction pagesAction;
        @NonNull UIItemAction ledsSoundAction;
        @NonNull UIItemDropdown backlightDropdown;
        @NonNull UIItemDropdown autoShutdownDropdown;
        @NonNull UIItemAction setUpSensorsAction;

        // Profile
        @NonNull UIItemSwitch includeZerosCadenceSwitch;
        @NonNull UIItemSwitch includeZerosPowerSwitch;

        // Live track
        @NonNull UIItemSwitchLine3 liveTrackSwitch;
        @NonNull UIItemSwitchLine2 liveTrackOthersLocationSwitch;
        @NonNull UIItemAction liveTrackManageMapsAction;
        @NonNull UIItemSwitchLine2 liveTrackAlwaysRotateSwitch;
        @NonNull UIItemSwitchLine2 liveTrackAutoRerouteSwitch;

        // Ride
        @NonNull UIItemSwitch rideAutoPauseSwitch;
        @NonNull UIItemDropdown rideAutoLapDropdown;
        @NonNull UIItemAction stravaLiveSegmentsAction;
        @NonNull UIItemAction plannedWorkoutsAction;
        @NonNull UIItemActionLine2 wifiNetworkAction;
        /**
         * Bound with updateState on refresh rather than setCheckedNoCallback, since it also shows
         * login and sign-up actions.
         */
        @NonNull UIAutomaticUploadItem wifiAutoUpload;

        // Alerts
        @NonNull UIItemSwitchLine2 alertsShowMessagesSwitch;
        @NonNull UIItemSwitchLine2 alertsShowPhoneCallsSwitch;
        @NonNull UIItemSwitchLine2 alertsShowEmailsSwitch;
        @NonNull UIItemActionLine3 alertPermissionWarning;
        @NonNull UIItemDropdownLine2 alertsDndDropdown;

        // Device info
        @NonNull UIItemDetail companionVersionDetail;
        @NonNull UIItemDetail elemntVersionDetail;
        /**
         * May be GONE, depending on the device type seen in onBoltChanged.
         */
        @NonNull UIItemActionLine2 elemntSerialNumberAction;
        @NonNull UIItemAction attributionAction;
        @NonNull UIItemSwitch autoFirmwareUpdateSwitch;

        // Unpair
        @NonNull UIButton unpairButton;
    }
}
