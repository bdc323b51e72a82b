/*
 * Builds the settings screen for one connected device. onCreateView inflates the layout and stores
 * every row in the SettingsTabViews holder. It wires each control either straight to a
 * BoltConfigManager setter or to a handler that opens another activity for the current device.
 * onBoltChanged, the SettingsTabFragment hook that receives the current device, reads stored
 * settings back into the controls through no-callback setters, so repopulating never writes values
 * back. onResume tells the device's firmware-update and log processors about user interaction,
 * then schedules a refresh. The editMode flag is shared by the profiles header toggle and the
 * profile list refresh.
 */
package com.ralrevio.boltcompanion.ui.settingstab;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.RnnrFwuProcessor;
import com.ralrevio.boltcompanion.service.RnnrLogsProcessor;
import com.ralrevio.boltcompanion.ui._247.BCMy247DataRnnrActivity;
import com.ralrevio.boltcompanion.ui.profile2.BCProfileAddActivity;
import com.ralrevio.boltcompanion.ui.profile2.BCProfileEditExistingActivity;
import com.ralrevio.boltcompanion.ui.soundsvibrations.BCBoltSoundsVibrationsActivity;
import com.ralrevio.boltcompanion.ui.views.BCSyncOverviewActivity;
import com.ralrevio.boltcompanion.ui.watchface.BCBoltWatchfaceCfgActivity;
import com.ralrevio.boltcompanion.ui.zoombuttonlayout.BCBoltZoomButtonLayoutActivity;
import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.support.ui.cloud.UICloudActivity;
import com.ralrevio.support.ui.common.DropdownOption;
import com.ralrevio.support.ui.common.UIAutomaticUploadItem;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemAction;
import com.ralrevio.support.ui.common.UIItemActionLine3;
import com.ralrevio.support.ui.common.UIItemChip2;
import com.ralrevio.support.ui.common.UIItemDetail;
import com.ralrevio.support.ui.common.UIItemDropdown;
import com.ralrevio.support.ui.common.UIItemHeaderDetailIcon;
import com.ralrevio.support.ui.common.UIItemSwitch;
import com.ralrevio.support.ui.common.UIItemSwitchLine2;
import com.ralrevio.support.ui.common.UIItemSwitchLine3;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.StdRecyclerView;
import com.ralrevio.boltcompanion.R;
import app.log.Log2;
import app.util.AppEnv;
import app.config2.StdCfgManager;
import app.ui.profile.list.ProfileListHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings tab fragment.
 */
@SuppressWarnings("UnusedParameters")
public class BCSettingsTabFragmentRnnr extends SettingsTabFragment {

    @NonNull
    private static final String TAG = "BCSettingsTabFragmentRnnr";

    /**
     * Holds every row found in onCreateView. Its fields are assigned only there, so onBoltChanged
     * and all listeners depend on onCreateView having run first.
     */
    @NonNull
    private final SettingsTabViews views = new SettingsTabViews();

    /**
     * Drives the profile RecyclerView. Its profile count decides in onBoltChanged whether the
     * profiles header shows an EDIT/DONE detail.
     */
    @NonNull
    private final ProfileListHelper profileAdapter = new ProfileListHelper();

    /**
     * Flipped by the profiles header detail and passed to profileAdapter.refresh. onBoltChanged
     * forces it back to false whenever the profile count is 1 or less.
     */
    private boolean editMode = false;

    //
    // StdFragment
    //

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View contentView = inflater.inflate(R.layout.bc_settings_tab_fragment_rnnr, container, false);
        assert contentView != null;

        // Captured as a final local so the anonymous listeners below can write settings without
        // looking the singleton up again.
        final BoltConfigManager cfgMgr = BoltConfigManager.getInstance();

        views.header = findView(contentView, R.id.bc_stfr_header);
        views.watchfaceItem = findView(contentView, R.id.bstfr_watchface);
        // Opens the watch face screen only when a device is present; see onWatchfaceClicked.
        views.watchfaceItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                onWatchfaceClicked();
            }
        });
        views.my247DataItem = findView(contentView, R.id.bstfr_my247data);
        views.my247DataItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                onMy247DataClicked();
            }
        });
        views.zoomButtonLayoutItem = findView(contentView, R.id.bstfr_zoom_button_layout);
        views.zoomButtonLayoutItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                onZoomButtonLayoutClicked();
            }
        });
        views.lightModeDropdown = findView(contentView, R.id.bstfr_light_mode);
        // getBoltId is called when an option is picked, not when the listener is made, so a
        // selection always targets the device shown at that moment.
        views.lightModeDropdown.setOnDropdownOptionSelectedListener(new UIItemView.OnDropdownOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull DropdownOption option) {
                // The cast relies on every option value being one of the Integer values added
                // below.
                int colorMode = (int) option.getValue();
                cfgMgr.setWorkoutPageColorMode(getBoltId(), colorMode);
                Log2.verboseWithValues(TAG, "onOptionSelected WorkoutPageColorMode", colorMode, getBoltId());
            }
        });
        // Display order is Auto, Dark, Light, but the stored values are 2, 0 and 1. onBoltChanged
        // reselects by stored value through setDropdownSelectedTag, not by position, so the order
        // can change freely as long as each label keeps its value.
        List<DropdownOption> lightModeOptions = new ArrayList<>();
        lightModeOptions.add(new DropdownOption(2, getStringRes(R.string.rnnr_light_mode_Auto)));
        lightModeOptions.add(new DropdownOption(0, getStringRes(R.string.rnnr_light_mode_Dark)));
        lightModeOptions.add(new DropdownOption(1, getStringRes(R.string.rnnr_light_mode_Light)));
        views.lightModeDropdown.setDropdownOptions(lightModeOptions);

        views.hideDataFieldsSwitch = findView(contentView, R.id.bstfr_hide_data_fields);
        // Writes through immediately; onBoltChanged restores the stored state without firing this
        // listener.
        views.hideDataFieldsSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView item, boolean checked) {
                cfgMgr.setDisplayCfgHideTitles(getBoltId(), checked);
            }
        });
        views.alarmsItem = findView(contentView, R.id.bstfr_alarms);
        // onAlarmsClicked has an empty body, so this row accepts taps but does nothing.
        views.alarmsItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                onAlarmsClicked();
            }
        });
        // Two-chip selector. The left-wrist chip saves body position 1 and the right-wrist chip
        // saves 2. onBoltChanged selects the left chip only when the stored value is 1, so any
        // other value, such as 0, shows the right chip selected.
        views.bodyPositionChip = findView(contentView, R.id.bstfr_body_position);
        views.bodyPositionChip.setChipLeftText(getStringRes(R.string.rnnr_bp_Left_Wrist));
        views.bodyPositionChip.setOnChipLeftClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                cfgMgr.setBodyPosition(getBoltId(), 1);
                // After saving, the chip is marked selected through the no-callback setter, so the
                // selection change does not re-enter this listener.
                views.bodyPositionChip.setChipLeftNoCallback(true);
            }
        });
        views.bodyPositionChip.setChipRightText(getStringRes(R.string.rnnr_bp_Right_Wrist));
        views.bodyPositionChip.setOnChipRightClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                // Mirrors the left chip: it saves 2 and then selects the right chip without
                // re-triggering its listener.
                cfgMgr.setBodyPosition(getBoltId(), 2);
                views.bodyPositionChip.setChipRightNoCallback(true);
            }
        });

        views.profilesAddButton = findView(contentView, R.id.bstfr_profiles_add);
        views.profilesAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddProfileClicked();
            }
        });

        views.profilesHeader = findView(contentView, R.id.bstfr_profiles_header);
        // Tapping the header's detail text toggles editMode; the label itself (EDIT or DONE) is
        // set in onBoltChanged.
        views.profilesHeader.setOnDetailClickListener(new UIItemView.OnDetailClickListener() {
            @Override
            public void onDetailClick(@NonNull UIItemView item) {
                onProfileEditClicked();
            }
        });

        final StdRecyclerView recyclerView = findView(contentView, R.id.bstfr_profile_list);
        // A row tap opens the editor for that profile index. A delete forwards the boltId as
        // given, which may be null, to onDeleteProfileClicked.
        profileAdapter.attach(recyclerView, new ProfileListHelper.Listener() {
            @Override
            public void onItemClick(String boltId, int profile) {
                onProfileClicked(profile);
            }

            @Override
            public void onItemDelete(@Nullable String boltId, int profile) {
                onDeleteProfileClicked(boltId, profile);
            }
        });
        profileAdapter.setShowDivider(true);

        views.sensorsSetupItem = findView(contentView, R.id.bstfr_set_up_sensors);
        views.sensorsSetupItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                onSetupSensorsClicked();
            }
        });

        views.includeZerosCadenceSwitch = findView(contentView, R.id.bstfr_include_zeros_avg_cadence);
        // The cadence and power switches delegate to inherited handlers. onBoltChanged reloads
        // both per device from BoltConfigManager.
        views.includeZerosCadenceSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView item, boolean checked) {
                onIncludeZerosInAvgCadenceCheckedChanged(checked);
            }
        });

        views.includeZerosPowerSwitch = findView(contentView, R.id.bstfr_include_zeros_avg_power);
        views.includeZerosPowerSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView item, boolean checked) {
                onIncludeZerosInAvgPowerCheckedChanged(checked);
            }
        });

        views.broadcastHeartRateSwitch = findView(contentView, R.id.bstfr_auto_broadcast_heart_rate);
        // onBoltChanged reads this switch's state with isAutoRivalDataBroadcast, which takes no
        // device id, so it shows one value for all devices.
        views.broadcastHeartRateSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView item, boolean checked) {
                onAutoBroadcastHeartrateCheckedChanged(checked);
            }
        });

        // Each alert switch is set up by an inherited initializer. onBoltChanged calls the same
        // initializers again, so that code must tolerate being run more than once on the same
        // view.
        views.alertsMessagesSwitch = findView(contentView, R.id.bstfr_alerts_show_messages);
        initShowMessagesSwitch(views.alertsMessagesSwitch);

        views.alertsPhoneCallsSwitch = findView(contentView, R.id.bstfr_alerts_show_phonecalls);
        initShowPhoneCallsSwitch(views.alertsPhoneCallsSwitch);

        views.alertsEmailsSwitch = findView(contentView, R.id.bstfr_alerts_show_emails);
        initShowEmailsSwitch(views.alertsEmailsSwitch);

        views.soundVibrationItem = findView(contentView, R.id.bstfr_sound_vibration);
        views.soundVibrationItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                onSoundsAndVibrationsClicked();
            }
        });

        views.alertPermissionWarningItem = findView(contentView, R.id.bstfr_alert_permission_warning);
        initPermissionsLine(views.alertPermissionWarningItem);

        views.liveTrackSwitch = findView(contentView, R.id.bstfr_livetrack);
        initLiveTrackSwitch(views.liveTrackSwitch);

        views.liveTrackOthersLocationSwitch = findView(contentView, R.id.bstfr_livetrack_show_others_location);
        // Backed by setLiveTrackShowOnMap, which takes no device id, so this switch is global
        // rather than per device.
        views.liveTrackOthersLocationSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView item, boolean checked) {
                onShowOthersMyLocationChanged(checked);
            }
        });

        views.wifiAutoUploadItem = findView(contentView, R.id.bstfr_wifi_auto_upload);
        // The auto-upload item reports four interactions: toggle, switch tap, login and sign-up.
        // Its displayed state is set separately in onBoltChanged through updateState.
        views.wifiAutoUploadItem.setOnInteractionCallbackListener(new UIAutomaticUploadItem.InteractionCallbackListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                Log2.verboseWithValue(getLogTag(), "onAutoUploadCheckChanged", checked);
                onAutoUploadCheckedChanged(checked);
            }

            @Override
            public void onSwitchClicked() {
                Log2.verbose(getLogTag(), "onAutoUploadItemClicked");
                onAutoUploadClicked();
            }

            @Override
            public void onLoginClicked() {
                Log2.verbose(getLogTag(), "onLoginClicked");
                // Login passes true as the second argument and null as the third. Sign-up below
                // swaps them, and that position is what separates the two cloud flows.
                UICloudActivity.start(getHostActivity(), true, null, 0);
            }

            @Override
            public void onSignUpClicked() {
                Log2.verbose(getLogTag(), "onSignUpClicked");
                UICloudActivity.start(getHostActivity(), null, true, 0);
            }
        });

        views.bacaVersionDetail = findView(contentView, R.id.bstfr_info_baca_version);
        views.elemntVersionDetail = findView(contentView, R.id.bstfr_info_elemnt_version);
        // Each tap is counted on the view; see onElementVersionClicked for what happens on every
        // tenth tap.
        views.elemntVersionDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onElementVersionClicked(view);
            }
        });

        views.attributionItem = findView(contentView, R.id.bstfr_info_attribution);
        views.attributionItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                onAttributionsClicked();
            }
        });

        views.tutorialsItem = findView(contentView, R.id.bstfr_info_tutorials);
        views.tutorialsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTutorialsClicked();
            }
        });

        // The unpair row is not kept in views because nothing updates it after creation.
        findView(contentView, R.id.bc_stfr_unpair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUnpairClicked();
            }
        });

        return contentView;
    }

    @Override
    public void onResume() {
        // The superclass runs first so fragment state is resumed before the device is queried.
        super.onResume();

        BoltDevice bolt = getBolt();
        if (bolt != null) {
            // Each processor is looked up by class and may be absent on a given device, so each is
            // null-checked on its own. The firmware processor may be missing while the log
            // processor is present.
            RnnrFwuProcessor fwuProcessor = bolt.getProcessor(RnnrFwuProcessor.class);
            if (fwuProcessor != null) {
                fwuProcessor.onUserInteraction();
            }

            RnnrLogsProcessor logsProcessor = bolt.getProcessor(RnnrLogsProcessor.class);
            if (logsProcessor != null) {
                logsProcessor.onUserInteraction();
            }
        }

        // Runs even when no device is connected, so the screen still refreshes.
        scheduleRefreshView();
    }

    @Override
    protected int getScrollViewId() {
        return R.id.bc_stfr_scrollview;
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    //
    // SettingsTabFragment
    //

    @Override
    protected void onBoltChanged(@NonNull BoltDevice bolt) {
        // Nothing is bound while the fragment has no live activity, which avoids touching views
        // and resources after detach.
        if (getLiveActivity() == null) {
            return;
        }

        final BoltConfigManager cfgMgr = BoltConfigManager.getInstance();
        final String boltId = getBoltId();

        // The header is bound before the getView check, so it updates even in the case where the
        // rest of the refresh is skipped.
        views.header.bind(bolt);

        if (getView() == null) {
            Log2.error(TAG, "getView is null");
            return;
        }

        // The count is read before this call's refresh. With 2 or more profiles the header shows
        // DONE while editing and EDIT otherwise. With 0 or 1 the detail is cleared and editMode is
        // forced off, so the list is never refreshed in edit mode with a single profile.
        final int profileCount = profileAdapter.getProfileCount();
        if (profileCount > 1) {
            views.profilesHeader.setDetailValue(editMode ? R.string.DONE : R.string.EDIT, false);
            profileAdapter.refresh(boltId, editMode, false);
        } else {
            views.profilesHeader.setDetailValue("", false);
            editMode = false;
            profileAdapter.refresh(boltId, editMode, false);
        }

        // No-callback setters keep repopulation from firing the switch listeners, which would
        // write the same values straight back to config.
        views.includeZerosCadenceSwitch.setCheckedNoCallback(cfgMgr.isIncludeZeroInAvgCadence(boltId));
        views.includeZerosPowerSwitch.setCheckedNoCallback(cfgMgr.isIncludeZeroInAvgPower(boltId));
        views.broadcastHeartRateSwitch.setCheckedNoCallback(cfgMgr.isAutoRivalDataBroadcast());

        // Shows this app's version name, taken from the host activity.
        views.bacaVersionDetail.setDetailText(AppEnv.getVersionName(getHostActivity()), false);

        // The firmware name can be null, for example before the device reports one. It is shown as
        // an empty string.
        final String fwuTxt = bolt.getFwuStatus().getFirmwareName();
        views.elemntVersionDetail.setDetailText(fwuTxt != null ? fwuTxt : "", false);

        initShowMessagesSwitch(views.alertsMessagesSwitch);
        initShowPhoneCallsSwitch(views.alertsPhoneCallsSwitch);
        initShowEmailsSwitch(views.alertsEmailsSwitch);
        initPermissionsLine(views.alertPermissionWarningItem);
        // Auto-upload is looked up by the device subtitle, not by boltId as the other settings
        // are. The item is also told whether the config cache is ready.
        views.wifiAutoUploadItem.updateState(isCfgCacheReady(), cfgMgr.isAutoUploadEnabled(bolt
                .getSubtitle()));
        initLiveTrackSwitch(views.liveTrackSwitch);

        // Global setting, matching the no-id setter in onShowOthersMyLocationChanged.
        final boolean activated = cfgMgr.isLiveTrackShowOnMap();
        views.liveTrackOthersLocationSwitch.setCheckedNoCallback(activated);

        int bodyPosition = cfgMgr.getBodyPosition(boltId);
        // true selects the left-wrist chip; any stored value other than 1 selects the right.
        views.bodyPositionChip.setSelectedChip(bodyPosition == 1);
        int workoutPageColorMode = cfgMgr.getWorkoutPageColorMode(boltId);
        // Selects the option whose value matches the stored mode (2, 0 or 1 from the list built in
        // onCreateView).
        views.lightModeDropdown.setDropdownSelectedTag(workoutPageColorMode);

        views.hideDataFieldsSwitch.setCheckedNoCallback(cfgMgr.getDisplayCfgHideTitles(boltId));
    }

    /**
     * Needs a connected device. The beta flag comes from the app profile type, read with a null
     * argument, and is handed to the add-profile screen.
     */
    protected void onAddProfileClicked() {
        Log2.verbose(getLogTag(), "onAddProfileClicked");
        BoltDevice bolt = getBolt();
        if (bolt == null) {
            Log2.error(getLogTag(), "onAddProfileClicked no bolt");
            return;
        }
        StdCfgManager cfgMgr = StdCfgManager.getInstance();
        boolean beta = CruxAppProfileType.isBetaPlus(cfgMgr.getAppProfile(null));
        BCProfileAddActivity.launch(getHostActivity(), bolt, beta);
    }

    private void onAlarmsClicked() {
        // Alarms item has no action
    }

    /**
     * Like the other launch handlers: logs the tap, and if there is no device it logs an error and
     * opens nothing.
     */
    private void onWatchfaceClicked() {
        Log2.verbose(TAG, "onWatchfaceClicked");

        BoltDevice bolt = getBolt();

        if (bolt == null) {
            Log2.error(TAG, "onWatchfaceClicked no bolt");
            return;
        }

        BCBoltWatchfaceCfgActivity.launch(getHostActivity(), bolt);
    }

    private void onSoundsAndVibrationsClicked() {
        Log2.verbose(getLogTag(), "onSoundsAndVibrationsClicked");
        BoltDevice bolt = getBolt();
        if (bolt == null) {
            Log2.error(getLogTag(), "onSoundsAndVibrationsClicked no bolt");
            return;
        }
        BCBoltSoundsVibrationsActivity.start(getHostActivity(), bolt);
    }


    /**
     * The tap count lives in the view's tag, so it survives across clicks without a field; an
     * unset tag counts as 0. The new count is stored before the check, so the count keeps growing
     * and taps 10, 20, 30 and so on pass. Example: tag 9 gives n = 10 and r = 0, so the action
     * runs. The next tap gives n = 11 and r = 1, so it returns early.
     */
    private void onElementVersionClicked(@NonNull View view) {
        Integer count = (Integer) view.getTag();
        if (count == null) count = 0;

        // Every tenth click triggers the hidden action
        final int t = 10;
        int n = ++count;
        int r = n % t;

        view.setTag(n);

        if (r != 0) return;
        BoltDevice bolt = getBolt();
        if (bolt == null) {
            Log2.error(TAG, "onElemntVersionClicked no bolt");
            return;
        }
        StdCfgManager cfgMgr = StdCfgManager.getInstance();
        int cruxAppProfileType = cfgMgr.getAppProfile(null);

        // Alpha-plus app profiles open the sync overview for the device's short name, which needs
        // a live activity. Other profiles start a non-forced firmware check, shown with a Checking
        // message, only if the device has a firmware processor.
        if (CruxAppProfileType.isAlphaPlus(cruxAppProfileType)) {
            Activity activity = getLiveActivity();
            if (activity == null) return;
            BCSyncOverviewActivity.start(activity, bolt.getShortName());
        } else {
            RnnrFwuProcessor fwuProcessor = bolt.getProcessor(RnnrFwuProcessor.class);
            if (fwuProcessor != null) {
                showMessage(R.string.Checking);
                final boolean force = false;
                fwuProcessor.start(force);
            }
        }
    }

    /**
     * Plain holder with no behaviour. The NonNull fields are left unset by the constructor and are
     * filled by findView in onCreateView.
     */
    private static final class SettingsTabViews {

        @NonNull BCSettingsTabFragmentHeader header;

        @NonNull UIItemChip2 bodyPositionChip;

        @NonNull UIItemDropdown lightModeDropdown;

        @NonNull UIItemHeaderDetailIcon profilesHeader;
        @NonNull UIButton profilesAddButton;

        @NonNull UIItemAction sensorsSetupItem;

        @NonNull UIItemSwitch includeZerosCadenceSwitch;
        @NonNull UIItemSwitch includeZerosPowerSwitch;

        @NonNull UIItemSwitchLine2 broadcastHeartRateSwitch;

        @NonNull UIItemSwitchLine2 alertsMessagesSwitch;
        @NonNull UIItemSwitchLine2 alertsPhoneCallsSwitch;
        @NonNull UIItemSwitchLine2 alertsEmailsSwitch;

        @NonNull UIItemAction soundVibrationItem;

        @NonNull UIItemSwitchLine3 liveTrackSwitch;
        @NonNull UIItemSwitchLine2 liveTrackOthersLocationSwitch;

        @NonNull UIAutomaticUploadItem wifiAutoUploadItem;
        @NonNull UIItemAction attributionItem;
        @NonNull UIItemDetail bacaVersionDetail;

        @NonNull UIItemAction tutorialsItem;

        @NonNull UIItemAction watchfaceItem;
        @NonNull UIItemAction alarmsItem;

        @NonNull UIItemAction my247DataItem;

        @NonNull UIItemDetail elemntVersionDetail;
        @NonNull UIItemActionLine3 alertPermissionWarningItem;

        @NonNull UIItemAction zoomButtonLayoutItem;

        @NonNull UIItemSwitchLine2 hideDataFieldsSwitch;
    }

    private void onMy247DataClicked() {
        Log2.verbose(TAG, "onMy247DataClicked");
        BoltDevice bolt = getBolt();
        if (bolt == null) {
            Log2.error(TAG, "onMy247DataClicked no bolt");
            return;
        }

        BCMy247DataRnnrActivity.launch(getHostActivity(), bolt);
    }

    /**
     * refreshView runs straight after the toggle so the header label and the list mode change
     * together on the same tap.
     */
    private void onProfileEditClicked() {
        Log2.verbose(TAG, "onProfileEditClicked");
        editMode = !editMode;
        refreshView();
    }

    /**
     * The index comes from ProfileListHelper's item click and is passed unchanged to the profile
     * editor.
     */
    private void onProfileClicked(int profileIndex) {
        Log2.verboseWithValue(TAG, "onProfileClicked", profileIndex);
        BoltDevice bolt = getBolt();
        if (bolt == null) {
            Log2.error(TAG, "onProfileClicked no bolt");
            return;
        }
        BCProfileEditExistingActivity.launch(getHostActivity(), bolt, profileIndex);
    }

    private void onZoomButtonLayoutClicked() {
        Log2.verbose(TAG, "onZoomButtonLayoutClicked");
        BoltDevice bolt = getBolt();
        if (bolt == null) {
            Log2.error(TAG, "onZoomButtonLayoutClicked no bolt");
            return;
        }
        BCBoltZoomButtonLayoutActivity.start(getHostActivity(), bolt);
    }

    /**
     * Writes the per-device automatic firmware update flag for the current boltId.
     */
    private void onAutoFirmwareUpdateChanged(boolean checked) {
        Log2.verboseWithValue(TAG, "onAutoFirmwareUpdateChanged", checked);
        BoltConfigManager.getInstance().setAutoUpdate(getBoltId(), checked);
    }

    /**
     * Stored globally through BoltConfigManager, with no device id.
     */
    private void onShowOthersMyLocationChanged(boolean checked) {
        Log2.verboseWithValue(TAG, "onShowOthersMyLocationChanged", checked);
        BoltConfigManager.getInstance().setLiveTrackShowOnMap(checked);
    }

}
