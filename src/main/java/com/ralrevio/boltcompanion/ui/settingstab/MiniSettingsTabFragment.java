/*
 * Builds a settings screen from R.layout.bc_settings_tab_fragment_mini, hooks each row to a
 * handler inherited from SettingsTabFragment, and in onBoltChanged copies stored values from
 * BoltConfigManager back into the rows. User changes travel from row listeners to those handlers,
 * except the auto firmware update switch, which writes to the config manager itself. onBoltChanged
 * reads the MiniViews holder that onCreateView fills, so it relies on the view having been created
 * first. Most per-device values are looked up by getBoltId(). Live tracking settings are read
 * without an id, and auto-upload is read with the device's subtitle.
 */
package com.ralrevio.boltcompanion.ui.settingstab;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util.AppEnv;
import app.fit.session.StdFormatter;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.support.ui.cloud.UICloudActivity;
import com.ralrevio.support.ui.common.UIAutomaticUploadItem;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemAction;
import com.ralrevio.support.ui.common.UIItemDetail;
import com.ralrevio.support.ui.common.UIItemDropdown;
import com.ralrevio.support.ui.common.UIItemDropdownLine2;
import com.ralrevio.support.ui.common.UIItemSwitch;
import com.ralrevio.support.ui.common.UIItemSwitchLine2;
import com.ralrevio.support.ui.common.UIItemSwitchLine3;
import com.ralrevio.support.ui.common.UIItemView;

public class MiniSettingsTabFragment extends SettingsTabFragment {

    @NonNull
    private static final String TAG = "BCSettingsTabFragmentMini";
    @NonNull
    final private MiniViews views = new MiniViews();

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    ///////////////////////////////////////////////////////////////////
    // UI
    ///////////////////////////////////////////////////////////////////

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the fragment hands it back and the framework adds it to
        // the container.
        View view = inflater.inflate(R.layout.bc_settings_tab_fragment_mini, container, false);

        // Header
        views.header = findView(view, R.id.bc_stfm_header);

        // UI Pages
        views.pagesItem = findView(view, R.id.bc_stfm_pages);
        // Action rows only forward clicks to base-class handlers. They hold no stored value and
        // are not touched in onBoltChanged.
        views.pagesItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                onCustomizePagesClicked();
            }
        });

        // Auto Shutdown
        views.autoShutdownItem = findView(view, R.id.bc_stfm_auto_shutdown);
        // Set up by a base-class helper here; the selection it shows is bound later in
        // onBoltChanged through bindDropdownTag.
        initAutoShutdownDropdown(views.autoShutdownItem);

        // Set up sensors
        views.setUpSensorsItem = findView(view, R.id.bc_stfm_set_up_sensors);
        views.setUpSensorsItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                onSetupSensorsClicked();
            }
        });

        // Include Zeros
        views.includeZerosCadenceSwitch = findView(view, R.id.bc_stfm_include_zeros_avg_cadence);
        // Both include-zeros switches report only the new checked state, and the handler each one
        // calls decides which average it applies to.
        views.includeZerosCadenceSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView uiItem, boolean newIsChecked) {
                onIncludeZerosInAvgCadenceCheckedChanged(newIsChecked);
            }
        });
        views.includeZerosPowerSwitch = findView(view, R.id.bc_stfm_include_zeros_avg_power);
        views.includeZerosPowerSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView uiItem, boolean newIsChecked) {
                onIncludeZerosInAvgPowerCheckedChanged(newIsChecked);
            }
        });

        // Live Tracking
        views.livetrackItem = findView(view, R.id.bc_stfm_livetrack);
        views.livetrackItem.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView uiItem, boolean newIsChecked) {
                onLiveTrackItemCheckedChanged(newIsChecked);
            }
        });
        views.livetrackItem.setLine3OnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLiveTrackShareSelected();
            }
        });
        views.showOthersLocationItem = findView(view, R.id.bc_stfm_livetrack_show_others_location);
        views.showOthersLocationItem.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView uiItem, boolean newIsChecked) {
                onLiveTrackShowOnMapCheckedChanged(newIsChecked);
            }
        });

        // Ride Settings
        views.rideAutoPauseSwitch = findView(view, R.id.bc_stfm_ride_auto_pause);
        views.rideAutoPauseSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView uiItem, boolean newIsChecked) {
                onAutoPauseCheckChanged(newIsChecked);
            }
        });
        views.rideAutoLapItem = findView(view, R.id.bc_stfm_ride_auto_lap);
        // Set up by a base-class helper; the selected mode and the value text are filled in
        // onBoltChanged.
        initAutoLapDropdown(views.rideAutoLapItem);

        // Wifi Auto Upload
        views.wifiAutoUploadItem = findView(view, R.id.bc_stfm_wifi_auto_upload);
        // The upload row reports four interactions: toggle and switch tap go to base-class
        // handlers, while login and sign-up both open UICloudActivity.
        views.wifiAutoUploadItem.setOnInteractionCallbackListener(new UIAutomaticUploadItem.InteractionCallbackListener() {

            @Override
            public void onCheckedChanged(boolean newIsChecked) {
                Log2.verbose(getLogTag(), "onAutoUploadCheckChanged", newIsChecked);
                onAutoUploadCheckedChanged(newIsChecked);
            }

            @Override
            public void onSwitchClicked() {
                Log2.verbose(getLogTag(), "onAutoUploadItemClicked");
                onAutoUploadClicked();
            }

            @Override
            public void onLoginClicked() {
                Log2.verbose(getLogTag(), "onLoginClicked");
                // Login and sign-up differ only in which argument gets Boolean.TRUE: the second
                // here and the third for sign-up. The other one is null and the last argument is 0
                // in both.
                UICloudActivity.start(getHostActivity(), Boolean.TRUE, null, 0);
            }

            @Override
            public void onSignUpClicked() {
                Log2.verbose(getLogTag(), "onSignUpClicked");
                UICloudActivity.start(getHostActivity(), null, Boolean.TRUE, 0);
            }

        });

        // Alerts
        views.alertsShowMessagesItem = findView(view, R.id.bc_stfm_alerts_show_messages);
        views.alertsShowMessagesItem.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView uiItem, boolean newIsChecked) {
                onNotifMessagesCheckedChanged(newIsChecked);
            }
        });
        views.alertsShowPhoneCallsSwitch = findView(view, R.id.bc_stfm_alerts_show_phonecalls);
        views.alertsShowPhoneCallsSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView uiItem, boolean newIsChecked) {
                onNotifCallsCheckedChanged(newIsChecked);
            }
        });
        views.alertsDndItem = findView(view, R.id.bc_stfm_alerts_dnd);
        initDndIntervalDropdown(views.alertsDndItem);

        // INFO
        views.companionVersionItem = findView(view, R.id.bc_stfm_info_companion_version);
        views.elemntVersionItem = findView(view, R.id.bc_stfm_info_elemnt_version);
        views.elemntVersionItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                onFirmwareUpgradeItemClicked();
            }
        });
        views.attributionItem = findView(view, R.id.bc_stfm_info_attribution);
        views.attributionItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                onAttributionsClicked();
            }
        });
        views.autoFirmwareUpdateSwitch = findView(view, R.id.bc_stfm_info_auto_firmware_update);
        views.autoFirmwareUpdateSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView uiItem, boolean newIsChecked) {
                // Unlike the other switches, this one saves straight to the config manager for the
                // current bolt id, with no handler in between.
                BoltConfigManager.getInstance6().setAutoUpdate(getBoltId(), newIsChecked);
            }
        });
        views.unpairButton = findView(view, R.id.bc_stfm_unpair);
        views.unpairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUnpairClicked();
            }
        });
        return view;
    }

    @Override
    protected void onBoltChanged(@NonNull BoltDevice bolt) {
        // Without a live activity the whole binding is skipped and the rows keep whatever they
        // showed before.
        Activity activity = getLiveActivity();
        if (activity == null) {
            return;
        }
        BoltConfigManager cfgManager = BoltConfigManager.getInstance6();
        StdFormatter formatter = StdFormatter.getInstance();

        String boltId = getBoltId();

        views.header.bind(bolt);

        bindDropdownTag(cfgManager, boltId, views.autoShutdownItem);

        // Every stored checked value is pushed with setCheckedNoCallback, which keeps the
        // checked-change listeners set in onCreateView out of the load.
        views.includeZerosCadenceSwitch.setCheckedNoCallback(cfgManager.isIncludeZeroInAvgCadence(boltId));
        views.includeZerosPowerSwitch.setCheckedNoCallback(cfgManager.isIncludeZeroInAvgPower(boltId));

        { // Livetrack
            views.livetrackItem.setCheckedNoCallback(cfgManager.isLiveTrackingEnabled());
            views.showOthersLocationItem.setCheckedNoCallback(cfgManager.isLiveTrackShowOnMap());
        }

        views.rideAutoPauseSwitch.setCheckedNoCallback(cfgManager.hasAutoPauseSpeed(boltId, 65535));

        // Any other mode leaves the auto lap dropdown unchanged
        int autoLapMode = cfgManager.getAutoLapMode(boltId, 65535);
        switch (autoLapMode) {
            // Mode 0 only selects the first entry and sets neither value text nor input type.
            case 0:
                views.rideAutoLapItem.setDropdownSelectedIndex(0);
                break;
            // Distance mode: the stored distance is formatted with its unit using the "[v]"
            // pattern, and the input accepts decimals so fractional distances can be typed.
            case 1:
                views.rideAutoLapItem.setDropdownSelectedIndex(1);
                String pretty = formatter.formatDistanceAutoWithUnits(cfgManager.getAutoLapDistance(getBoltId(), 65535).getValue(), false, "[v]");
                views.rideAutoLapItem.setValueInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                views.rideAutoLapItem.setValueTextAnimated(pretty, false);
                break;
            // Time mode: the stored duration is rounded to whole minutes, so 4.6 shows as 5. Input
            // is limited to whole numbers to match, because TYPE_CLASS_NUMBER without the decimal
            // flag allows no decimal point.
            case 2:
                views.rideAutoLapItem.setDropdownSelectedIndex(2);
                int mins = (int) Math.round(cfgManager.getAutoLapTime(boltId, 65535).toMinutes());
                views.rideAutoLapItem.setValueInputType(InputType.TYPE_CLASS_NUMBER);
                views.rideAutoLapItem.setValueTextAnimated(mins + "", false);
                break;
        }

        // The auto-upload row gets both the cloud login state and the enabled flag. The flag is
        // looked up by the device's subtitle rather than by boltId.
        views.wifiAutoUploadItem.updateState(isCloudLoggedIn(), cfgManager.isAutoUploadEnabled(bolt.getSubtitle()));

        // The messages switch is refreshed only when telephony is present and otherwise keeps its
        // previous state. The phone calls switch below is refreshed in every case.
        if (hasTelephony(activity)) {
            views.alertsShowMessagesItem.setCheckedNoCallback(cfgManager.isAlertMsg(boltId));
        }
        views.alertsShowPhoneCallsSwitch.setCheckedNoCallback(cfgManager.isAlertPhone(boltId));
        bindDropdownLine(cfgManager, boltId, views.alertsDndItem);

        // The app's own version is re-read from AppEnv on every bind.
        String companionVersion = AppEnv.getVersionName(getHostActivity());
        views.companionVersionItem.setDetailText(companionVersion, false);

        views.autoFirmwareUpdateSwitch.setCheckedNoCallback(cfgManager.isAutoUpdate(boltId));

        // A null firmware name is shown as empty text, so a name from an earlier bind does not
        // stay on screen.
        String serverVersion = bolt.getFwuStatus().getFirmwareName();
        if (serverVersion == null) {
            views.elemntVersionItem.setDetailText("", false);
        } else {
            views.elemntVersionItem.setDetailText(serverVersion, false);
        }
    }

    /**
     * Points the base class at the scroll view inside this layout.
     */
    @Override
    protected int getScrollViewId() {
        return R.id.bc_stfm_scrollview;
    }

    /**
     * Plain holder for the rows. It is created once per fragment instance, and its fields are
     * reassigned on each onCreateView.
     */
    private static final class MiniViews {
        @NonNull
        BCSettingsTabFragmentHeader header;

        @NonNull
        UIItemAction pagesItem;
        @NonNull
        UIItemDropdown autoShutdownItem;
        @NonNull
        UIItemAction setUpSensorsItem;

        @NonNull
        UIItemSwitch includeZerosCadenceSwitch;
        @NonNull
        UIItemSwitch includeZerosPowerSwitch;

        @NonNull
        UIItemSwitchLine3 livetrackItem;
        @NonNull
        UIItemSwitchLine2 showOthersLocationItem;

        @NonNull
        UIItemSwitch rideAutoPauseSwitch;
        @NonNull
        UIItemDropdown rideAutoLapItem;

        @NonNull
        UIAutomaticUploadItem wifiAutoUploadItem;

        @NonNull
        UIItemSwitchLine2 alertsShowMessagesItem;
        @NonNull
        UIItemSwitch alertsShowPhoneCallsSwitch;
        @NonNull
        UIItemDropdownLine2 alertsDndItem;

        @NonNull
        UIItemDetail companionVersionItem;
        @NonNull
        UIItemDetail elemntVersionItem;
        @NonNull
        UIItemAction attributionItem;
        @NonNull
        UIItemSwitch autoFirmwareUpdateSwitch;
        @NonNull
        UIButton unpairButton;

    }

}
