/*
 * Shared base for a settings screen of the primary Bolt device: subclasses supply the log tag, the
 * scroll view id and an onBoltChanged binder, and call the bind* and init* helpers to fill
 * dropdowns and switches from BoltConfigManager. Five receivers are attached in onStart and
 * detached in onStop, and each one calls scheduleRefreshView, which merges bursts of events into
 * one refreshView; refreshView caches the current primary bolt and passes it to onBoltChanged.
 * Permission flags are refreshed in onResume before that refresh, and the switch initializers read
 * them to decide whether a toggle is saved or reverted. Text typed into the auto lap and backlight
 * dropdowns is held as pending strings and written only by commitPendingValues, on focus loss, on
 * an option change or in onStop.
 */
package com.ralrevio.boltcompanion.ui.settingstab;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import app.bolt.sync.BoltCfgManager;
import app.bolt.transfer.BoltDeviceApi;
import app.cloud.CloudId;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import app.env.NamedHandler;
import app.fit.session.StdFormatter;
import app.helpers.PermissionHelper;
import app.log.Log2;
import app.sensor.std.BoltSensor;
import app.sensor.std.SensorFinder;
import app.sensor.std.SensorFwuUserRequest;
import app.ui.dialog.PermissionDialogs;
import app.ui.profile.list.ProfileUserRequest;
import app.units.Distance;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util2.TypeConverter;
import hardware.connector.DeviceStatus;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCNotificationListener;
import com.ralrevio.boltcompanion.service.BoltCfgMapsProcessor;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PermissionChecker;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.ui.BoltDialogs;
import com.ralrevio.boltcompanion.ui.display2.BCDisplayCfgEditorActivity;
import com.ralrevio.boltcompanion.ui.onboarding.BCTutorialRnnrActivity;
import com.ralrevio.boltcompanion.ui.sensors.BCRemoteSensorsActivity;
import com.ralrevio.crux.data_types.CruxAutoLapMode;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.ui.attributions.UIAttributionsActivity;
import com.ralrevio.support.ui.autoupload.UIAutomaticUploadActivity;
import com.ralrevio.support.ui.common.DropdownOption;
import com.ralrevio.support.ui.common.UIItemActionLine3;
import com.ralrevio.support.ui.common.UIItemDropdown;
import com.ralrevio.support.ui.common.UIItemDropdownLine2;
import com.ralrevio.support.ui.common.UIItemSwitchLine2;
import com.ralrevio.support.ui.common.UIItemSwitchLine3;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.ui.livetrack.UILiveTrackCfgActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings tab in the Bolt Companion.
 */
public abstract class SettingsTabFragment extends StdFragment {

    /**
     * Index argument passed to the per-profile setters. getAllIndicesId returns it and can be
     * overridden, but the notification, DND, auto pause and pending-value writes read this field
     * directly, so an override changes only the callers of getAllIndicesId.
     */
    private final int allIndices = 0xFFFF;

    /**
     * Used only as a delay queue for refreshRunnable: scheduleRefreshView cancels and re-posts on
     * it.
     */
    @NonNull
    private final NamedHandler logger = new NamedHandler("BCSettingsTabFragment");

    /**
     * Connection state and firmware upgrade status changes both only schedule a refresh, so the
     * firmware and device rows are rebound from the current state.
     */
    @NonNull
    private final BoltDevice.RomUpgradeReceiver boltListener = new BoltDevice.RomUpgradeReceiver() {
        @Override
        protected void onConnectionStateChanged(int sensorId, @NonNull DeviceStatus.ConnectionState connectionState) {
            Log2.debug(getLogTag(), "<< BCBolt onSensorConnectionStateChanged", sensorId);
            scheduleRefreshView();
        }

        @Override
        protected void onFwuStatusChanged(int sensorId) {
            Log2.debug(getLogTag(), "<< BCBolt onFwuStatusChanged", sensorId);
            scheduleRefreshView();
        }
    };

    /**
     * A change of primary bolt schedules a refresh, and refreshView then re-reads and caches the
     * new primary device.
     */
    @NonNull
    private final PrimaryBoltManager.PrimaryBoltChangedReceiver primaryBoltListener =
            new PrimaryBoltManager.PrimaryBoltChangedReceiver() {
                @Override
                protected void onPrimaryBoltChanged() {
                    Log2.debug(getLogTag(), "<< BCPrimaryBoltManager onPrimaryBoltChanged");
                    scheduleRefreshView();
                }
            };

    /**
     * Sensor finder changes only schedule a refresh; no finder data is read here.
     */
    @NonNull
    private final SensorFinder.FinderChangedReceiver sensorFinderListener = new SensorFinder.FinderChangedReceiver() {
        @Override
        protected void onFinderChanged() {
            Log2.debug(getLogTag(), "<< StdSensorFinder onChanged");
            scheduleRefreshView();
        }
    };

    /**
     * Both tile-pack events ignore the pack id and only schedule a refresh.
     */
    @NonNull
    private final BoltCfgMapsProcessor.MapSyncReceiver localTileListener = new BoltCfgMapsProcessor.MapSyncReceiver() {
        @Override
        protected void onLocalTileUpdateAvailable(@NonNull String tilePackId) {
            Log2.debug(getLogTag(), "<< BCProcessorBoltCfgMaps onLocalTileUpdateAvailable");
            scheduleRefreshView();
        }

        @Override
        protected void onLocalTileUpdateComplete(@NonNull String tilePackId) {
            Log2.debug(getLogTag(), "<< BCProcessorBoltCfgMaps onLocalTileUpdateComplete");
            scheduleRefreshView();
        }
    };

    /**
     * Cached by refreshView from PrimaryBoltManager. It stays null until the first refresh, or
     * while there is no primary bolt, and getBoltId then yields an empty string.
     */
    @Nullable
    private BoltDevice bolt = null;

    /**
     * The permission flags below change only in updatePermissionState, which runs in onResume. A
     * permission granted while the screen is resumed is therefore not seen until the next resume.
     */
    private boolean smsPermitted;

    private boolean phoneStatePermitted;

    private boolean contactsPermitted;

    /**
     * Dropdown tag (1 distance, 2 time) that was selected when the auto lap text was last edited;
     * null means no edit is waiting to be committed.
     */
    @Nullable
    private Integer pendingAutoLapMode;

    /**
     * Raw auto lap text as typed, parsed only at commit time.
     */
    @Nullable
    private String pendingAutoLapValue;

    /**
     * True when the notification listener service is running. The email and message switches rely
     * on it for the watch check.
     */
    private boolean notificationsEnabled = false;

    /**
     * Raw backlight duration text as typed; it is parsed as whole seconds at commit time.
     */
    @Nullable
    private String pendingBacklightValue;

    /**
     * One shared instance, so that removeCallbacks in scheduleRefreshView can find and cancel the
     * refresh that was posted before.
     */
    @NonNull
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshView();
        }
    };

    /**
     * Profile, device and companion setting changes all end in the same delayed refresh, so the
     * row values are re-read from the config manager and not from the callback arguments.
     */
    @NonNull
    private final BoltCfgManager.CfgChangeReceiver cfgListener = new BoltCfgManager.CfgChangeReceiver() {

        @Override
        protected void onCfgChanged(@Nullable String boltId, int index, @NonNull ProfileSettingKey key, @Nullable String value) {
            Log2.debug(getLogTag(), "<< BCCfgManager onCfgChanged", boltId, index, key);
            scheduleRefreshView();
        }

        @Override
        protected void onBoltCfgChanged(@Nullable String boltId, int index, @NonNull BoltDeviceApi.DeviceSetting setting, @Nullable String value) {
            Log2.debug(getLogTag(), "<< BCCfgManager onBoltCfgChanged", boltId, index, setting);
            scheduleRefreshView();
        }

        @Override
        protected void onCompCfgChanged(@NonNull BoltDeviceApi.ProfileField profileField) {
            Log2.debug(getLogTag(), "<< BCCfgManager onCompCfgChanged", profileField);
            scheduleRefreshView();
        }
    };


    /**
     * Without an attached activity it returns early and leaves all four flags at their previous
     * values; they start out false.
     */
    private void updatePermissionState() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        
        phoneStatePermitted = PermissionHelper.hasPermissions(activity, "android.permission.READ_PHONE_STATE");
        smsPermitted = PermissionHelper.hasPermissions(activity, "android.permission.RECEIVE_SMS");
        // READ_CONTACTS and READ_CALL_LOG are checked together in one call, so a single flag
        // covers both.
        contactsPermitted = PermissionHelper.hasPermissions(activity, "android.permission.READ_CONTACTS", "android.permission.READ_CALL_LOG");
        notificationsEnabled = PermissionChecker.isNotificationListenerRunning(activity);
    }

    /**
     * Stores the x and y offsets as a two-element int array under the key that
     * restoreScrollPosition reads.
     */
    private void saveScrollPosition(@NonNull Bundle outState) {
        View view = getView();
        if (view == null) {
            Log2.warn(getLogTag(), "saveScrollPosition no view");
            return;
        }

        // The subclass supplies the id of the NestedScrollView to save.
        NestedScrollView scrollView = findView(view, getScrollViewId());
        outState.putIntArray("ARTICLE_SCROLL_POSITION", new int[]{scrollView.getScrollX(), scrollView.getScrollY()});
    }

    /**
     * Does nothing on a first launch (no bundle) or when the view has not been created yet.
     */
    private void restoreScrollPosition(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        View view = getView();
        if (view == null) {
            Log2.warn(getLogTag(), "loadScrollPosition no view");
            return;
        }

        final NestedScrollView scrollView = findView(view, getScrollViewId());

        final int[] position = savedInstanceState.getIntArray("ARTICLE_SCROLL_POSITION");
        // The scroll is posted rather than applied at once, so it runs after the scroll view has
        // been laid out; an earlier scrollTo could be clamped against content that is not measured
        // yet. A bundle without the key skips the restore.
        if (position != null)
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(position[0], position[1]);
                }
            });
    }

    /**
     * Called by refreshView only with a non-null device; subclasses bind their rows here.
     */
    protected abstract void onBoltChanged(@NonNull BoltDevice bolt);

    @NonNull
    @Override
    protected abstract String getLogTag();

    @IdRes
    protected abstract int getScrollViewId();

    /**
     * Default index for the binders, for opening the display editor and for dropdown selections;
     * see the allIndices field for the writes that bypass it.
     */
    protected int getAllIndicesId() {
        return allIndices;
    }

    // Common Settings handlers

    protected void onFirmwareUpgradeItemClicked() {
        Log2.info(getLogTag(), "onFirmwareUpgradeItemClicked");

        BoltDevice bolt = getBolt();
        if (bolt == null) {
            Log2.warn(getLogTag(), "onFirmwareUpgradeItemClicked no bolt");
            return;
        }

        // Uses the bolt cached by the last refresh, not a fresh primary-bolt lookup.
        SensorFwuUserRequest.requestLocalFwu(getHostActivity(), bolt);
    }

    protected void onIncludeZerosInAvgCadenceCheckedChanged(boolean isChecked) {
        Log2.info(getLogTag(), "onIncludeZerosInAvgCadenceCheckedChanged", isChecked);
        // getBoltId is an empty string when no bolt is cached, and that empty id is passed on as
        // is.
        BoltConfigManager.getInstance6().setIncludeZeroInAvgCadence(getBoltId(), isChecked);
    }

    protected void onIncludeZerosInAvgPowerCheckedChanged(boolean isChecked) {
        Log2.info(getLogTag(), "onIncludeZerosInAvgPowerCheckedChanged", isChecked);
        BoltConfigManager.getInstance6().setIncludeZeroInAvgPower(getBoltId(), isChecked);
    }

    protected void onLiveTrackItemCheckedChanged(boolean isChecked) {
        Log2.info(getLogTag(), "onLiveTrackItemCheckedChanged", isChecked);
        // Live tracking is a global setting, so no bolt id or index is passed.
        BoltConfigManager.getInstance6().setLiveTrackingEnabled(isChecked);
    }

    protected void onLiveTrackShareSelected() {
        Log2.info(getLogTag(), "onLiveTrackShareSelected");

        // A new cloud client is created on each selection to check the login state. Without a
        // login, only a toast is shown and no screen opens.
        WahooCloudClient wahooCloudClient = new WahooCloudClient(getHostActivity());
        if (wahooCloudClient.isLoggedIn()) {
            UILiveTrackCfgActivity.start(getHostActivity());
        } else {
            showToast(R.string.Wahoo_Fitness_Cloud_log_in_required);
        }
    }

    protected void onLiveTrackShowOnMapCheckedChanged(boolean isChecked) {
        Log2.info(getLogTag(), "onLiveTrackShowOnMapCheckedChanged", isChecked);
        BoltConfigManager.getInstance6().setLiveTrackShowOnMap(isChecked);
    }

    protected void onNotifCallsCheckedChanged(boolean isChecked) {
        Log2.info(getLogTag(), "onNotifCallsCheckedChanged", isChecked);
        // On devices without the telephony feature the toggle is dropped silently, so nothing is
        // written to the bolt.
        if (hasTelephony(getHostActivity())) {
            BoltConfigManager.getInstance6().setBoltValue(getBoltId(), allIndices, BoltDeviceApi.DeviceSetting.ALERT_PHONE, isChecked, null);
        }
    }

    protected void onNotifEmailsCheckedChanged(boolean isChecked) {
        Log2.info(getLogTag(), "onNotifEmailsCheckedChanged", isChecked);
        // The email alert is written only while the notification listener is running; otherwise
        // the change is ignored.
        if (PermissionChecker.isNotificationListenerRunning(getHostActivity())) {
            BoltConfigManager.getInstance6().setBoltValue(getBoltId(), allIndices, BoltDeviceApi.DeviceSetting.ALERT_EMAIL, isChecked, null);
        }
    }

    protected void onNotifMessagesCheckedChanged(boolean isChecked) {
        Log2.info(getLogTag(), "onNotifMessagesCheckedChanged", isChecked);
        if (hasTelephony(getHostActivity())) {
            BoltConfigManager.getInstance6().setBoltValue(getBoltId(), allIndices, BoltDeviceApi.DeviceSetting.ALERT_MSG, isChecked, null);
        }
    }

    protected void onSetupSensorsClicked() {
        Log2.info(getLogTag(), "onSetupSensorsClicked");

        // Unlike the tutorial and firmware handlers, this asks PrimaryBoltManager directly and
        // does not use the cached bolt, so it works before the first refresh.
        BoltDevice bolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        if (bolt == null) {
            Log2.warn(getLogTag(), "onSetupSensorsItemClicked no bolt");
            return;
        }

        BCRemoteSensorsActivity.launch(getHostActivity(), bolt);
    }

    protected void onTutorialsClicked() {
        Log2.info(getLogTag(), "onTutorialsClicked");

        BoltDevice bolt = getBolt();
        if (bolt == null) {
            Log2.warn(getLogTag(), "onTutorialsClicked no bolt");
            return;
        }

        BCTutorialRnnrActivity.start(getHostActivity(), bolt, false);
    }

    protected void onUnpairClicked() {
        Log2.info(getLogTag(), "onUnpairClicked");

        BoltSensor bolt = getBolt();
        if (bolt == null) {
            Log2.warn(getLogTag(), "onUnpairClicked no bolt");
            return;
        }

        // The BoltDevice is used through the BoltSensor type; the dialog gets both the short and
        // the raw name.
        BoltDialogs.showUnpairConfirm(getHostActivity(), bolt.getShortName(), bolt.getRawName());
    }

    // End

    protected final void refreshView() {
        // The cache is overwritten even with null, so after the primary bolt goes away getBolt
        // returns null and getBoltId returns an empty string. onBoltChanged is skipped in that
        // case, and the rows keep their last values.
        BoltDevice bolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        this.bolt = bolt;
        if (bolt == null) {
            Log2.info(getLogTag(), "refreshView no bolt");
        } else {
            this.onBoltChanged(bolt);
        }
    }

    /**
     * Selects the stored mode in the dropdown and then fills the value field to match it: a
     * formatted decimal distance for mode 1, whole minutes for mode 2, and nothing for mode 0.
     */
    protected void bindAutoLapDropdown(@NonNull BoltConfigManager cfg, @NonNull StdFormatter formatter, @NonNull UIItemDropdown uiTrailingDropdown) {
        String boltId = getBoltId();
        int indices = getAllIndicesId();

        int autoLapMode = cfg.getAutoLapMode(boltId, indices);
        uiTrailingDropdown.setDropdownSelectedTag(autoLapMode);

        // Mode 0 (Off) has no case, so the value field keeps whatever text it had before.
        switch (autoLapMode) {
            case 1:
                Distance d = cfg.getAutoLapDistance(boltId, indices);
                String disText = formatter.formatDistanceAutoWithUnits(d.getValue(), false, "[v]");
                uiTrailingDropdown.setValueInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                uiTrailingDropdown.setValueTextAnimated(disText, false);
                break;
            case 2:
                TimePeriod timePeriod = cfg.getAutoLapTime(boltId, indices);
                // Minutes are rounded to the nearest whole number; for example, a 90-second period
                // is 1.5 minutes and shows as 2.
                int rawTime = (int) Math.round(timePeriod.toMinutes());
                uiTrailingDropdown.setValueInputType(InputType.TYPE_CLASS_NUMBER);
                uiTrailingDropdown.setValueTextAnimated(rawTime + "", false);
                break;
        }
    }

    /**
     * The stored auto-shutdown minutes become the selected tag, so a matching option exists only
     * for 0, 15, 30, 60 or 120.
     */
    protected void bindDropdownTag(@NonNull BoltConfigManager cfg, @NonNull String boltId, @NonNull UIItemDropdown uiTrailingDropdown) {
        int autoShutdown = cfg.getAutoShutdownDuration(boltId);
        uiTrailingDropdown.setDropdownSelectedTag(autoShutdown);
    }

    protected void bindDropdownValue(@NonNull BoltConfigManager cfg, @NonNull String boltId, @NonNull UIItemDropdown uiTrailingDropdown) {
        int backlight = cfg.getBacklight(boltId);
        uiTrailingDropdown.setDropdownSelectedTag(backlight);

        // Tag 1 is the Time option, the only backlight choice with an input field, so the duration
        // in seconds is shown only then.
        if (backlight == 1) {
            long rawTime = Math.round(cfg.getBacklightDurationSec(boltId));
            uiTrailingDropdown.setValueTextAnimated(rawTime + "", false);
        }
    }

    protected void bindDropdownLine(@NonNull BoltConfigManager cfg, @NonNull String boltId, @NonNull UIItemDropdownLine2 uiLine2Dropdown) {
        TimePeriod dndTime = cfg.getDndInterval(boltId);
        // The cast truncates rather than rounds; for example, 4.9 minutes becomes tag 4, which is
        // not one of the DND option tags.
        int value = (int) dndTime.toMinutes();
        uiLine2Dropdown.setDropdownSelectedTag(value);
    }

    protected void scheduleRefreshView() {
        // Debounce: each event cancels the refresh still waiting and posts a new one. For example,
        // events at 0, 100 and 250 ms produce one refresh at about 550 ms.
        logger.removeCallbacks(refreshRunnable);
        logger.postDelayed(refreshRunnable, 300);
    }

    protected void commitPendingValues(@NonNull String src) {
        Log2.info(getLogTag(), "checkCommitPendingValues", src);

        StdCfgManager cfg = BoltConfigManager.getInstance6();

        String boltId = getBoltId();

        // The mode is the one captured when the text was typed, not the mode selected now. If the
        // user types "5" under Distance and then picks Time, setAutoLapMode stores 2 first and
        // this still writes a 5 distance.
        if (pendingAutoLapMode != null) {
            switch (pendingAutoLapMode) {
                case 1:
                    Log2.info(getLogTag(), "checkCommitPendingValues AutoLap", CruxAutoLapMode.toString(pendingAutoLapMode), pendingAutoLapValue);
                    // An unparsable value, such as "abc", is logged and skipped; the pending
                    // fields are still cleared below, so that input is dropped.
                    Double autoLapDistance = TypeConverter.parseDouble(pendingAutoLapValue);
                    if (autoLapDistance != null) {
                        boolean metric = cfg.isMetricSpeedDistance();
                        Log2.info(getLogTag(), "setAutoLapDistanceValue AutoLapDistance metric=" + metric, autoLapDistance);
                        // The typed number is read in the user's current unit. For example, "5"
                        // becomes 5 km when speed and distance are metric, and 5 miles otherwise.
                        if (metric) {
                            cfg.setAutoLapDist(boltId, allIndices, Distance.fromKilometer(autoLapDistance));
                        } else {
                            cfg.setAutoLapDist(boltId, allIndices, Distance.fromMiles(autoLapDistance));
                        }
                    } else {
                        Log2.warn(getLogTag(), "setAutoLapDistanceValue invalid AutoLapDistance", pendingAutoLapValue);
                    }
                    break;
                case 2:
                    Log2.info(getLogTag(), "checkCommitPendingValues AutoLap", CruxAutoLapMode.toString(pendingAutoLapMode), pendingAutoLapValue);
                    // The text must parse as a whole number of minutes. For example, "10" becomes
                    // a 10-minute period; "1.5" does not parse as an integer and is dropped.
                    Integer autoLapTime = TypeConverter.parseInteger(pendingAutoLapValue);
                    if (autoLapTime != null) {
                        Log2.info(getLogTag(), "setAutoLapTimeValue AutoLapTime", autoLapTime);
                        cfg.setAutoLapTime(boltId, allIndices, TimePeriod.ofMinutes(autoLapTime));
                    } else {
                        Log2.warn(getLogTag(), "setAutoLapTimeValue invalid AutoLapTime", pendingAutoLapValue);
                    }
                    break;
                // Mode 0 has no value to store, so it is only logged.
                case 0:
                    Log2.warn(getLogTag(), "checkCommitPendingValues AutoLap unexpected", CruxAutoLapMode.toString(pendingAutoLapMode));
                    break;
            }

            // The pending fields are cleared whatever the result, so each edit is committed at
            // most once.
            pendingAutoLapMode = null;
            pendingAutoLapValue = null;
        }

        if (pendingBacklightValue != null) {
            // The text is parsed as whole seconds. For example, "30" writes a 30-second backlight
            // duration for every index.
            Integer backlightTime = TypeConverter.parseInteger(pendingBacklightValue);
            if (backlightTime != null) {
                Log2.info(getLogTag(), "checkCommitPendingValues BacklightTime", backlightTime);
                BoltConfigManager.getInstance6().setBoltValue(boltId, allIndices, BoltDeviceApi.DeviceSetting.BACKLIGHT_DURATION_SEC, backlightTime, null);
            } else {
                Log2.warn(getLogTag(), "checkCommitPendingValues invalid BacklightTime", pendingBacklightValue);
            }

            pendingBacklightValue = null;
        }
    }

    @Nullable
    protected BoltDevice getBolt() {
        return bolt;
    }

    @NonNull
    protected String getBoltId() {
        // Reads the field once into a local, so the null check and the call use the same instance.
        BoltSensor bolt = this.bolt;
        return bolt != null ? bolt.getShortName() : "";
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after the view exists, so getView is non-null for the restore.
        this.restoreScrollPosition(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The permission flags are refreshed before refreshView, so the switch initializers and
        // the permissions line see the current grants when the rows are bound.
        updatePermissionState();
        refreshView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        this.saveScrollPosition(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();

        // onStart and onStop are final, so subclasses cannot skip this pairing: each receiver
        // attached here is detached in onStop.
        Activity hostActivity = getHostActivity();
        boltListener.attach(hostActivity);
        cfgListener.attach(hostActivity);
        primaryBoltListener.attach(hostActivity);
        sensorFinderListener.attach(hostActivity);
        localTileListener.attach(hostActivity);
    }

    @Override
    public final void onStop() {
        super.onStop();

        boltListener.detach();
        cfgListener.detach();
        primaryBoltListener.detach();
        sensorFinderListener.detach();
        localTileListener.detach();

        // Text still being edited when the screen stops is committed here, so it is not lost if
        // the field never lost focus.
        commitPendingValues("onStop");
    }

    protected boolean hasTelephony(@NonNull Context context) {
        final PackageManager pm = context.getPackageManager();
        // A null PackageManager is treated the same as a missing telephony feature.
        if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return true;
        }
        Log2.warn(getLogTag(), "hasTelephony no FEATURE_TELEPHONY");
        return false;
    }

    protected void initAutoLapDropdown(@NonNull final UIItemDropdown uiTrailingDropdown) {
        StdCfgManager cfg = BoltConfigManager.getInstance6();

        // Picking a mode stores it at once and then commits any typed text. Text typed under the
        // previous mode is written with that earlier mode (see commitPendingValues).
        uiTrailingDropdown.setOnDropdownOptionSelectedListener(new UIItemView.OnDropdownOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull DropdownOption dropdownOption) {
                int autoLapMode = (int) dropdownOption.getValue();
                Log2.info(getLogTag(), "onOptionSelected autoLapMode", CruxAutoLapMode.toString(autoLapMode));
                BoltConfigManager.getInstance6().setAutoLapMode(getBoltId(), getAllIndicesId(), autoLapMode);
                commitPendingValues("AutoLap onOptionSelected");
            }
        });

        String offText = getStringRes(R.string.Off);
        String distanceText = getStringRes(R.string.Distance);
        String timeText = getStringRes(R.string.Time);

        String minutesText = getStringRes(R.string.minutes);
        // The distance unit label is chosen once, here. If the metric setting changes later, the
        // label stays stale until this method runs again, while commitPendingValues reads the
        // setting fresh.
        String unitsText = getStringRes(cfg.isMetricSpeedDistance() ? R.string.km : R.string.mi);

        // Tags 0, 1 and 2 are the auto lap mode values that bindAutoLapDropdown and
        // commitPendingValues switch on; only Distance and Time take typed input.
        List<DropdownOption> list = new ArrayList<>();
        list.add(new DropdownOption(0, offText));
        list.add(new DropdownOption(1, distanceText, true, null, unitsText));
        list.add(new DropdownOption(2, timeText, true, null, minutesText));
        uiTrailingDropdown.setDropdownOptions(list);

        uiTrailingDropdown.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView itemView, boolean hasFocus) {
                Log2.info(getLogTag(), "onFocusChange AutoLap hasFocus=" + hasFocus);
                if (!hasFocus) {
                    commitPendingValues("AutoLap onFocusChange");
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView itemView, @NonNull String s) {
                // Typing only records the text together with the currently selected mode; nothing
                // is written until focus leaves the field or an option is chosen.
                DropdownOption selectedOption = uiTrailingDropdown.getSelectedOption();

                if (selectedOption == null) {
                    Log2.warn(getLogTag(), "onTextChanged AutoLap no option");
                    return;
                }

                // The option value is cast to Integer, so the tags must stay boxed integers.
                pendingAutoLapMode = (Integer) selectedOption.getValue();
                pendingAutoLapValue = s;
            }
        });
    }

    protected void initAutoShutdownDropdown(@NonNull UIItemDropdown uiTrailingDropdown) {
        List<DropdownOption> list;

        list = new ArrayList<>();
        list.add(new DropdownOption(0, getStringRes(R.string.Off)));
        list.add(new DropdownOption(15, getStringRes(R.string._15_minutes)));
        list.add(new DropdownOption(30, getStringRes(R.string._30_minutes)));
        list.add(new DropdownOption(60, getStringRes(R.string._60_minutes)));
        list.add(new DropdownOption(120, getStringRes(R.string._120_minutes)));
        uiTrailingDropdown.setDropdownOptions(list);

        // The selected minutes are written as the auto-shutdown setting, with no pending text
        // step.
        uiTrailingDropdown.setOnDropdownOptionSelectedListener(new UIItemView.OnDropdownOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull DropdownOption dropdownOption) {
                Integer autoShutdown = (Integer) dropdownOption.getValue();
                Log2.info(getLogTag(), "onOptionSelected AutoShutdown", autoShutdown);
                BoltConfigManager.getInstance6().setBoltValue(getBoltId(), getAllIndicesId(), BoltDeviceApi.DeviceSetting.AUTO_SHUTDOWN_DURATION, autoShutdown, null);
            }
        });
    }

    protected void initBacklightDropdown(@NonNull UIItemDropdown uiTrailingDropdown) {
        String offText = getStringRes(R.string.Off);
        String onText = getStringRes(R.string.On);
        String timeText = getStringRes(R.string.Time);

        List<DropdownOption> list = new ArrayList<>();
        // The tags are not in display order: 2 is Off, 1 is Time (with an input field) and 0 is
        // On. bindDropdownValue shows a duration only for tag 1.
        list.add(new DropdownOption(2, offText));
        list.add(new DropdownOption(1, timeText, true));
        list.add(new DropdownOption(0, onText));

        // The Auto option, tag 3, is offered only when the cached bolt reports type 4. Because it
        // depends on the cached bolt, this should run after refreshView has set it.
        if (bolt != null && bolt.getType() == 4) {
            String autoText = getStringRes(R.string.Auto);
            list.add(new DropdownOption(3, autoText));
        }

        uiTrailingDropdown.setDropdownOptions(list);

        uiTrailingDropdown.setOnDropdownOptionSelectedListener(new UIItemView.OnDropdownOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull DropdownOption dropdownOption) {
                Log2.info(getLogTag(), "onOptionSelected Backlight", dropdownOption);
                BoltConfigManager.getInstance6().setBoltValue(getBoltId(), getAllIndicesId(), BoltDeviceApi.DeviceSetting.BACKLIGHT, dropdownOption.getValue(), null);
                // After the backlight mode is stored, any duration text typed before is committed
                // as well.
                commitPendingValues("Backlight onOptionSelected");
            }
        });

        uiTrailingDropdown.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView itemView, boolean hasFocus) {
                Log2.info(getLogTag(), "onFocusChange Backlight hasFocus=" + hasFocus);
                if (!hasFocus) {
                    commitPendingValues("Backlight onFocusChange");
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView itemView, @NonNull String s) {
                Log2.info(getLogTag(), "onTextChanged Backlight", s);

                // Only the text is kept; unlike auto lap, the selected option is not recorded with
                // it.
                pendingBacklightValue = s;
            }
        });
    }

    protected void initDndIntervalDropdown(@NonNull UIItemDropdownLine2 uiLine2Dropdown) {
        List<DropdownOption> list = new ArrayList<>();
        list.add(new DropdownOption(0, getStringRes(R.string.Off)));
        list.add(new DropdownOption(5, getStringRes(R.string._5_minutes)));
        list.add(new DropdownOption(15, getStringRes(R.string._15_minutes)));
        list.add(new DropdownOption(30, getStringRes(R.string._30_minutes)));
        list.add(new DropdownOption(60, getStringRes(R.string._1_hour)));
        list.add(new DropdownOption(120, getStringRes(R.string._2_hours)));
        list.add(new DropdownOption(240, getStringRes(R.string._4_hours)));
        list.add(new DropdownOption(1440, getStringRes(R.string._1_day)));
        uiLine2Dropdown.setDropdownOptions(list);

        uiLine2Dropdown.setOnDropdownOptionSelectedListener(new UIItemView.OnDropdownOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull DropdownOption dropdownOption) {
                // Tags are minutes. For example, the one-day option, tag 1440, is stored as a
                // 1440-minute period.
                TimePeriod dndIntervalTime = TimePeriod.ofMinutes((int) dropdownOption.getValue());
                BoltConfigManager.getInstance6().setBoltValue(getBoltId(), allIndices, BoltDeviceApi.DeviceSetting.DND_INTERVAL, dndIntervalTime, null);
            }
        });
    }

    protected void initPermissionsLine(@NonNull final UIItemActionLine3 uiiPermissions) {
        uiiPermissions.setLine3OnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionDialogs.show(getHostActivity());
            }
        });
        // The row is hidden only when all three flags are true, so a single missing grant keeps it
        // visible.
        uiiPermissions.setVisibility(smsPermitted && phoneStatePermitted && contactsPermitted ? View.GONE : View.VISIBLE);
    }

    protected void initShowEmailsSwitch(@NonNull final UIItemSwitchLine2 uiiShowEmails) {
        Activity activity = this.getLiveActivity();
        // The whole row is shown only while an activity is alive and the notification listener
        // runs; otherwise it is hidden and no listener is attached.
        if ((activity != null) && PermissionChecker.isNotificationListenerRunning(activity)) {
            uiiShowEmails.setVisibility(View.VISIBLE);
            uiiShowEmails.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean isChecked) {
                    boolean isHandled = false;
                    if (isChecked) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            Log2.warn(getLogTag(), "onCheckedChanged in initRefreshShowEmails activity null");
                            return;
                        }

                        BoltDevice bolt = getBolt();
                        boolean isAnyWatchAlphaPlus = bolt != null && PermissionChecker.isAnyWatchAlphaPlus(bolt);

                        // For watch-type bolts without notification access, the listener is
                        // enabled, the access dialog is shown and the switch is turned back off
                        // without firing this callback again, so nothing is saved.
                        if (isAnyWatchAlphaPlus && !notificationsEnabled) {
                            // Not Permission - ask to enable notifications and revert back
                            BCNotificationListener.enable(activity);
                            PermissionChecker.showNotificationAccessDialog(activity);
                            uiiShowEmails.setCheckedNoCallback(false);
                            isHandled = true;
                        }
                    }

                    if (!isHandled) {
                        onNotifEmailsCheckedChanged(isChecked);
                    }
                }
            });

            if (notificationsEnabled) {
                // Permission - let user know that emails will popup
                uiiShowEmails.setLine2Text(R.string.Emails_will_popup_on_the_ELEMNT_more, false);
            } else {
                // Not Permission - let user know that they must enable notifications
                uiiShowEmails.setLine2Text(R.string.You_must_enable_ELEMNT_Emails, false);
                // Without notification access the email alert is written off each time the row is
                // initialized, before the switch state is read back from the config.
                this.onNotifEmailsCheckedChanged(false);
            }
            uiiShowEmails.setCheckedNoCallback(BoltConfigManager.getInstance6().isAlertEmail(this.getBoltId()));
        } else {
            uiiShowEmails.setVisibility(View.GONE);
        }
    }

    protected void initShowMessagesSwitch(@NonNull final UIItemSwitchLine2 uiiShowMessages) {
        uiiShowMessages.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean isChecked) {
                boolean isHandled = false;
                if (isChecked) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        Log2.warn(getLogTag(), "onCheckedChanged in initRefreshShowMessages activity null");
                        return;
                    }

                    BoltDevice bolt = getBolt();
                    boolean isAnyWatchAlphaPlus = bolt != null && PermissionChecker.isAnyWatchAlphaPlus(bolt);

                    // The two checks exclude each other through isAnyWatchAlphaPlus: watches need
                    // notification access, other bolts need the RECEIVE_SMS grant. Either failure
                    // reverts the switch and skips the save.
                    if (isAnyWatchAlphaPlus && !notificationsEnabled) {
                        // Not Permission - ask to enable notifications and revert back
                        BCNotificationListener.enable(activity);
                        PermissionChecker.showNotificationAccessDialog(activity);
                        uiiShowMessages.setCheckedNoCallback(false);
                        isHandled = true;
                    }
                    if (!isAnyWatchAlphaPlus && !smsPermitted) {
                        // Not Permission - ask to enable SMS and revert back
                        PermissionHelper.requestPermissionsIfNeeded(getHostActivity(), 0, "android.permission.RECEIVE_SMS");
                        uiiShowMessages.setCheckedNoCallback(false);
                        isHandled = true;
                    }
                }

                if (!isHandled) {
                    onNotifMessagesCheckedChanged(isChecked);
                }
            }
        });

        // The row text counts either source of message access; without both, the message alert is
        // forced off each time the row is initialized.
        if (smsPermitted || notificationsEnabled) {
            // Permission - let user know that messages will popup
            uiiShowMessages.setLine2Text(R.string.Messages_will_popup_on_the_ELEMNT_more, false);
        } else {
            // Not Permission - let user know that they must enable SMS
            uiiShowMessages.setLine2Text(R.string.You_must_enable_ELEMNT_SMS, false);
            this.onNotifMessagesCheckedChanged(false);
        }

        uiiShowMessages.setCheckedNoCallback(BoltConfigManager.getInstance6().isAlertMsg(this.getBoltId()));
    }

    protected void initShowPhoneCallsSwitch(@NonNull final UIItemSwitchLine2 uiiShowPhoneCalls) {
        BoltConfigManager cfg = BoltConfigManager.getInstance6();

        uiiShowPhoneCalls.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean isChecked) {
                boolean isHandled = false;
                if (isChecked) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        Log2.warn(getLogTag(), "onCheckedChanged in initRefreshShowPhoneCalls activity null");
                        return;
                    }

                    // If the phone state grant is missing, all three phone permissions are
                    // requested and the switch is reverted. Because the flag changes only in
                    // onResume, a second toggle before the screen resumes reverts again.
                    if (!phoneStatePermitted) {
                        // Not Permission - ask for phone permissions and revert back
                        PermissionHelper.requestPermissionsIfNeeded(getHostActivity(), 0,
                                "android.permission.READ_PHONE_STATE",
                                "android.permission.READ_CALL_LOG",
                                "android.permission.READ_CONTACTS");
                        uiiShowPhoneCalls.setCheckedNoCallback(false);
                        isHandled = true;
                    }
                }

                if (!isHandled) {
                    onNotifCallsCheckedChanged(isChecked);
                }
            }
        });

        // Notification access alone is enough to show the "will popup" text, but a later toggle
        // still requires phoneStatePermitted.
        if (phoneStatePermitted || notificationsEnabled) {
            // Permission - let user know that phone calls will popup
            uiiShowPhoneCalls.setLine2Text(R.string.Phone_calls_will_popup_on_the_ELEMNT_more, false);
        } else {
            // Not Permission - let user know that they must enable phone calls
            uiiShowPhoneCalls.setLine2Text(R.string.You_must_enable_ELEMNT_Phone_Calls, false);
            // This write goes through onNotifCallsCheckedChanged, so on devices without telephony
            // it is skipped.
            this.onNotifCallsCheckedChanged(false);
        }

        uiiShowPhoneCalls.setCheckedNoCallback(cfg.isAlertPhone(this.getBoltId()));
    }

    protected void initLiveTrackSwitch(@NonNull final UIItemSwitchLine3 uiiLiveTrack) {
        boolean liveTrackingEnabled = StdCfgManager.getInstance().isLiveTrackingEnabled();
        uiiLiveTrack.setCheckedNoCallback(liveTrackingEnabled);

        // The doze permission state is read once, at init, to pick the row text below; the switch
        // callback checks again when it fires.
        final boolean hasDozePermissions = PermissionChecker.hasDozePermissions(getHostActivity());

        uiiLiveTrack.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean isChecked) {
                Activity activity = getActivity();
                if (activity == null) {
                    Log2.warn(getLogTag(), "onCheckedChanged in initRefreshViewLiveTrack activity null");
                    return;
                }

                boolean isHandled = false;
                // Turning the switch off never needs doze permissions, so only turning it on is
                // checked; a refused check reverts the switch without saving.
                if (isChecked) {
                    // Ensure permissions only when it was just turned on
                    if (!PermissionChecker.ensureDozePermissions(activity)) {
                        uiiLiveTrack.setCheckedNoCallback(false);
                        isHandled = true;
                    }
                }

                if (!isHandled) {
                    onLiveTrackItemCheckedChanged(isChecked);
                }
            }
        });

        // The warning text and the settings shortcut appear only when tracking is on and doze
        // permissions are missing; in every other case the row offers the share-link action.
        if (!hasDozePermissions && liveTrackingEnabled) {
            uiiLiveTrack.setLine2Text(getStringRes(R.string.Live_track_doze_mode_on), false);
            uiiLiveTrack.setLine3Text(getStringRes(R.string.Live_track_go_to_settings), false);
            uiiLiveTrack.setLine3OnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PermissionChecker.ensureDozePermissions(getHostActivity());
                }
            });
            uiiLiveTrack.showHighlight();
        } else {
            uiiLiveTrack.setLine2Text(getStringRes(R.string.Live_track_when_enabled_link), false);
            uiiLiveTrack.setLine3Text(getStringRes(R.string.Share_Live_Track_link), false);
            uiiLiveTrack.setLine3OnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLiveTrackShareSelected();
                }
            });
            uiiLiveTrack.hideHighlight();
        }
    }

    protected boolean isCfgCacheReady() {
        // The config cache counts as ready once a current cloud id exists.
        return CloudId.getCurrent() != null;
    }

    protected void onAttributionsClicked() {
        Log2.info(getLogTag(), "onAttributionsClicked");
        UIAttributionsActivity.start(getHostActivity());
    }

    protected void onAutoBroadcastHeartrateCheckedChanged(boolean isChecked) {
        Log2.info(getLogTag(), "onAutoBroadcastHeartrateCheckedChanged", isChecked);

        BoltConfigManager cfgMgr = BoltConfigManager.getInstance6();
        // The broadcast flag is stored together with the current time in milliseconds.
        cfgMgr.setRivalDataBroadcast(isChecked, TimeInstant.currentMillis());
    }

    protected void onAutoPauseCheckChanged(boolean isChecked) {
        Log2.info(getLogTag(), "onAutoPauseCheckChanged", isChecked);
        // Checking the box writes the fixed speed 0.447 (metres per second, going by the variable
        // name); unchecking writes zero.
        float autoPauseSpeedMPS = isChecked ? 0.447f : 0;
        BoltConfigManager.getInstance6().setAutoPauseSpeed(getBoltId(), allIndices, autoPauseSpeedMPS);
    }

    protected void onAutoUploadCheckedChanged(boolean isChecked) {
        Log2.info(getLogTag(), "onAutoUploadCheckedChanged", isChecked);
        // Stored per bolt id; with no cached bolt, the id is an empty string.
        StdCfgManager.getInstance().setAutoUploadEnabled(getBoltId(), isChecked);
    }

    protected void onAutoUploadClicked() {
        Log2.info(getLogTag(), "onAutoUploadClicked");

        // Looks up the primary bolt directly and passes its short name, the same value getBoltId
        // would return once the bolt is cached.
        BoltDevice boltDevice = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        if (boltDevice == null) {
            Log2.warn(getLogTag(), "onAutoUploadClicked no bolt");
            return;
        }

        UIAutomaticUploadActivity.start(getHostActivity(), boltDevice.getShortName());
    }

    protected void onCustomizePagesClicked() {
        Log2.info(getLogTag(), "onCustomizePagesClicked");

        BoltDevice bolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        if (bolt == null) {
            Log2.warn(getLogTag(), "onCustomizePagesClicked no bolt");
            return;
        }

        Log2.info(getLogTag(), "onCustomizePagesClicked");
        // The editor gets getAllIndicesId, so a subclass override of that method decides which
        // profile indices it edits.
        BCDisplayCfgEditorActivity.launch(getHostActivity(), bolt, getAllIndicesId());
    }

    protected void onDeleteProfileClicked(@Nullable String boltId, int index) {
        Log2.info(getLogTag(), "onDeleteProfileClicked", boltId, index);

        // The screen refreshes only after the deletion is confirmed and done; a cancelled dialog
        // changes nothing here.
        ProfileUserRequest.confirmDeleteProfile(getHostActivity(), boltId, index, new ProfileUserRequest.Callback() {
            @Override
            public void onProfileDeleted() {
                refreshView();
            }
        });
    }
}
