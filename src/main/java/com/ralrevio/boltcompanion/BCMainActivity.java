/*
 * Main screen with four tabs (workout, history, profile, settings) in a ViewPager kept in step
 * with a TabLayout. onCreate runs a startup chain: launch-intent handling, then onboarding or one
 * of two tutorials, then a what's-new dialog, then permission requests. Each screen that is shown
 * stops the chain, which resumes through onActivityResult or onDismissed. Broadcast receivers are
 * attached in onStart and detached in onStop; most of them funnel into refreshTabFragments,
 * updateWorkoutTabIcon or the status-bar colouring in onVisibilityChanged and updateStatusBar. The
 * one-shot pendingTabIndex lets a launch intent pick the tab that the next refresh shows.
 */
package com.ralrevio.boltcompanion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.bolt.sync.BoltCfgManager;
import app.log.Log2;
import app.units.TimeInstant;
import app.util.DisplayUtils;
import app.util.SharedPrefs;
import app.util2.LocaleUtils;
import app.util2.TypeConverter;
import hardware.connector.DeviceStatus;
import app.bolt.transfer.BoltDeviceApi;
import app.ble.queue.adapter.AdapterStateReceiver;
import app.ble.queue.adapter.BluetoothState;
import app.sensor.model.DeviceType;
import app.cloud.CloudId;
import app.config2.FileManager;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import app.helpers.PermissionHelper;
import app.sensor.processor.RemoteSensor;
import app.sensor.processor.RemoteSensorProcessor;
import app.sensor.std.BoltSensor;
import app.sensor.std.SensorFinder;
import app.sensor.std.SensorFinderQuery;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorProfileManager;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutLiveStateManager;

import com.google.android.material.tabs.TabLayout;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BgWatchManager;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PermissionChecker;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.ui.WhatsNewDialog;
import com.ralrevio.boltcompanion.ui.BoltDialogs;
import com.ralrevio.support.ui.cloud.UICloudActivity;
import com.ralrevio.boltcompanion.ui.onboarding.BCOnboardingActivity;
import com.ralrevio.boltcompanion.ui.routes.BCRouteMapActivity;
import com.ralrevio.boltcompanion.ui.settingstab.NoBtleSettingsTabFragment;
import com.ralrevio.boltcompanion.ui.settingstab.NotConnectedSettingsTabFragment;
import com.ralrevio.boltcompanion.ui.tutorial.BCRwgpsTbtTutorialActivity;
import com.ralrevio.boltcompanion.ui.tutorial.BCStravaTutorialActivity;
import com.ralrevio.boltcompanion.ui.workouttab.WorkoutTabContainerFragment;
import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.ui.common.UITabBarItem;
import com.ralrevio.support.ui.setupdevices.tickrtutorial.UITickr2LedTutorialActivity;
import com.ralrevio.support.ui.share.AppReviewRequest;
import com.ralrevio.support.ui.workouthistory.WorkoutListFragment;
import com.ralrevio.support.ui.workouttab.UIWorkoutTabFragment;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.ViewFinder;

import java.text.SimpleDateFormat;
import java.util.Objects;

/*
    The primary UI activity for the app.
    It starts the onboarding activity onboarding process if needed
 */
public class BCMainActivity extends BoundServiceActivity implements NoBtleSettingsTabFragment.NoBtleListener,
        WorkoutListFragment.ActivityCallbacks, UIWorkoutTabFragment.ParentCallback,
        WhatsNewDialog.DismissCallback, NotConnectedSettingsTabFragment.NotConnectedListener {

    @NonNull
    private static final String TAG = "BCMainActivity";
    /**
     * Preference key holding the time of the last sign-in prompt, written as text with dateFormat
     * into the store from createLoginPrefs.
     */
    @NonNull
    private static final String LAST_CHECK_KEY = "Login-LastCheck";
    /**
     * onActivityResult treats a result under any of these three request codes as the end of a
     * startup screen and continues with checkLaunchStartupStage2.
     */
    public static final int REQUEST_CODE_RESULT_1 = 12000;
    public static final int REQUEST_CODE_RESULT_2 = 12001;
    public static final int REQUEST_CODE_RESULT_3 = 12002;

    /**
     * One static SimpleDateFormat is shared by every instance; SimpleDateFormat is not
     * thread-safe, so each parse or format runs inside synchronized (dateFormat).
     */
    @NonNull
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS",
            LocaleUtils.getDefaultLocale());

    @Nullable
    private ViewFinder viewFinder;

    private ViewPager pager;
    @Nullable
    private TabLayout tabLayout;

    private MainPagerAdapter tabAdapter;

    /**
     * Checks if the user is signed to a Cloud account.
     */
    private void checkCloudLogin() {
        // Skipped until onboarding step 0 is complete, so a new user is not sent to cloud sign-in
        // while onboarding is still open.
        if (!BCOnboardingActivity.isOnboardingComplete(this, 0)) return;

        // The lock on dateFormat covers the whole read, compare and write, so two callers cannot
        // both see an old stamp and both start the sign-in screen.
        synchronized (dateFormat) {
            final CloudId cloudId = CloudId.getCurrent();
            if (cloudId == null) {
                // Not signed in: ask if we never asked, or last asked 30 or more days ago
                final SharedPrefs sharedPrefs = createLoginPrefs();

                String dateStr = sharedPrefs.getStringOrNull(LAST_CHECK_KEY);
                boolean askToSignIn = dateStr == null;

                TimeInstant now = TimeInstant.now();

                TimeInstant lastAsked = null;
                if (dateStr != null) {
                    lastAsked = TimeInstant.parseWith(dateFormat, dateStr);
                    if (lastAsked != null) {
                        // Whole days since the last prompt. For example, a difference of 744 hours
                        // gives 744 / 24.0 = 31.0 days, which reaches the 30-day limit, so the
                        // prompt is shown again.
                        double timeSinceLastCheck = (now.hoursSinceEpoch() - lastAsked.hoursSinceEpoch()) / 24.0;
                        if (timeSinceLastCheck >= 30.0) {
                            askToSignIn = true;
                        }
                    }
                }

                // The stamp is written right after the sign-in screen is started, whatever the
                // user then picks, so the next prompt waits another 30 days.
                if (askToSignIn) {
                    UICloudActivity.start(this, null, null, 0);
                    sharedPrefs.putString2(LAST_CHECK_KEY, now.formatWith(dateFormat));
                }
            }
        }
    }

    /**
     * First startup stage. Each branch that starts another screen returns at once, and the later
     * stages run only when that screen reports back. onCreate calls this before setContentView, so
     * nothing here may touch the views.
     */
    private void checkLaunchStartupStage1() {
        Log2.i(TAG, "checkLaunchStartupStage1");

        checkLaunchIntentActions(getIntent());

        // The cfg_SkipOnboarding flag bypasses onboarding and both tutorials, but not the intent
        // handling above or stage 2.
        boolean skipOnboarding = FileManager.isFlagEnabled("cfg_SkipOnboarding");
        if (!BCOnboardingActivity.isOnboardingComplete(this, 0) && !skipOnboarding) {

            // Stamping the sign-in check time here means checkCloudLogin waits the full 30 days
            // after onboarding begins before it first asks.
            synchronized (dateFormat) { // Record now as the last login check
                createLoginPrefs().putString2(
                        LAST_CHECK_KEY, TimeInstant.now().formatWith(dateFormat));
            }

            BCOnboardingActivity.start(
                    this, 0, null);
            return;
        }

        if (!BCStravaTutorialActivity.hasCompletedTutorial(this) && !skipOnboarding) {
            boolean showTutorial = false;
            // The first tutorial is shown only if at least one finder query key has neither "MINI"
            // nor "RIVAL" in it. With no queries the loop finds none and the tutorial is skipped;
            // with a single key containing "MINI" it is also skipped.
            for (final SensorFinderQuery query : SensorFinder.getInstance().getQueries()) {
                final String key = query.getKey();
                if (!key.contains("MINI") && !key.contains("RIVAL")) {
                    showTutorial = true;
                    break;
                }
            }
            if (showTutorial) {
                BCStravaTutorialActivity.launchIntro(this);
                return;
            }


        }

        if (!BCRwgpsTbtTutorialActivity.hasCompletedTutorial(this) && !skipOnboarding) {
            boolean showTutorial = false;
            // The second tutorial needs only a key without "RIVAL". A lone key containing "MINI"
            // therefore skips the first tutorial but shows this one.
            for (final SensorFinderQuery query : SensorFinder.getInstance().getQueries()) {
                final String key = query.getKey();
                if (!key.contains("RIVAL")) {
                    showTutorial = true;
                    break;
                }
            }
            if (showTutorial) {
                BCRwgpsTbtTutorialActivity.start(this);
                return;
            }
        }

        checkLaunchStartupStage2();
    }

    /**
     * Second startup stage, reached from stage 1 or from onActivityResult. If the what's-new
     * dialog opens, the permission requests wait for onDismissed.
     */
    private void checkLaunchStartupStage2() {
        Log2.i(TAG, "checkLaunchStartupStage2");

        if (WhatsNewDialog.showIfNeeded(this, false)) return;

        requestPermissions(this);
    }

    /**
     * Handles extras from both the launch intent and later intents passed to onNewIntent. A route
     * id opens the route map; otherwise the matching action string queues the settings tab (index
     * 3) for the next refresh.
     */
    private void checkLaunchIntentActions(@Nullable Intent intent) {
        if (intent == null) {
            Log2.e(TAG, "checkPerformLaunchIntentActions no intent");
            return;
        }

        final CruxRouteId cruxRouteId = CruxRouteId.fromIntent(intent, "cruxRouteId");
        if (cruxRouteId != null) {
            Log2.i(TAG, "checkPerformLaunchIntentActions CruxRouteId found");
            BCRouteMapActivity.launch(this, cruxRouteId);
        } else if (Objects.equals(intent.getAction(), "WahooLiveTrackIssue")) {
            // Only stored here, because the pager may not exist yet; refreshTabFragments applies
            // it and clears it.
            pendingTabIndex = 3;
        }
    }

    /**
     * Shows the TICKR LED tutorial unless it was already completed.
     */
    private void checkShowTickr2LedTutorial(final int proxySensorId, @Nullable final Integer remoteSensorId) {
        // A chain of early returns: the tutorial was already done, there is no remote id, the
        // primary bolt is not the reporting proxy, the proxy has no entry for the id, or the
        // device is not a matching TICKR with a new enough version.
        if (UITickr2LedTutorialActivity.hasCompletedTutorial(getApplicationContext())) {
            return;
        }
        if (remoteSensorId == null) return;

        final StdSensor proxy = PrimaryBoltManager.getInstance()
                .getPrimaryBolt(true);
        // Events from any sensor other than the current primary bolt are dropped, so a second
        // paired device cannot trigger the tutorial.
        if (proxy == null || proxy.getSensorId() != proxySensorId) {
            Log2.e(TAG, "checkShowTickr2LedTutorialActivity no proxy sensor");
            return;
        }

        final RemoteSensor remoteSensor = proxy.getSensorEntry(remoteSensorId);
        if (remoteSensor == null) {
            Log2.e(TAG, "checkShowTickr2LedTutorialActivity no remote sensor");
            return;
        }

        final DeviceType deviceType = remoteSensor.getProductType();
        if (!deviceType.isTickr()) {
            return;
        }

        if (deviceType == DeviceType.WAHOO_TICKR_FIT) {
            return;
        }


        // Text that does not parse becomes -1 and falls below the threshold. For example, "20"
        // returns here while "21" goes on to launch the tutorial.
        final int swVersion = TypeConverter.parseIntOrDefault(
                remoteSensor.getHardwareVersion(), -1);
        if (swVersion < 21) {
            return;
        }

        UITickr2LedTutorialActivity.launch(this, deviceType, true);
    }

    @NonNull
    private SharedPrefs createLoginPrefs() {
        return new SharedPrefs(this, TAG);
    }

    @NonNull
    private UITabBarItem createTab(int labelId, int iconId) {
        final UITabBarItem itemView = new UITabBarItem(this);
        itemView.setText(labelId);
        itemView.setIcon(iconId);
        return itemView;
    }

    @SuppressLint("RestrictedApi")
    private void onTabSelectionChanged2(int tab) {
        Log2.v(TAG, "onTabSelectionChanged", tab);

        // This loop assumes exactly four tabs exist. select() keeps the TabLayout in step when the
        // page changed by swiping rather than by tapping a tab. It runs first, as the workout tab's
        // refresh below may move the pager on to a pending tab.
        for (int i = 0; i < 4; ++i) {
            ((UITabBarItem) tabLayout.getTabAt(i).getCustomView()).setHighlighted(i == tab);
        }
        tabLayout.getTabAt(tab).select();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar is hidden first, and each case then decides how it looks; the history
            // case shows it again through onVisibilityChanged(true).
            actionBar.hide();
            actionBar.setShowHideAnimationEnabled(false);

            switch (tab) {
                case 0: // WORKOUT TAB
                    actionBar.setTitle(R.string.Workout);
                    // Refreshing on entry to the workout tab also consumes any pendingTabIndex,
                    // which can move the pager to a different tab.
                    refreshTabFragments("onTabSelectionChanged(workout tab)");
                    break;
                case 1: // HISTORY TAB
                    onVisibilityChanged(true);
                    DisplayUtils.setLightStatusBar(this);
                    actionBar.setTitle(R.string.History);
                    break;
                case 2: // PROFILE TAB
                    onVisibilityChanged(false);
                    DisplayUtils.clearLightStatusBar(this);
                    break;
                case 3: // SETTINGS TAB
                    onVisibilityChanged(false);
                    updateStatusBar();
                    break;
            }
        }
    }

    @Nullable
    private Integer pendingTabIndex = null;

    /**
     * Central refresh called from lifecycle, broadcast and fragment callbacks. The workout
     * container is refreshed in place; for any other tab the adapter is set again so its pages are
     * rebuilt, and the chosen tab is restored with no scroll animation.
     */
    private void refreshTabFragments(@NonNull String debugTag) {
        Log2.v(TAG, "refreshTabFragments", debugTag);

        final int currentTab;
        // A queued index wins over the pager position and is cleared, so it takes effect once. For
        // example, pendingTabIndex 3 on the workout tab rebuilds the pages and jumps to settings.
        if (pendingTabIndex != null) {
            currentTab = pendingTabIndex;
            pendingTabIndex = null;
        } else {
            currentTab = pager.getCurrentItem();
        }

        final Fragment currentFragment = tabAdapter.getItem(currentTab);
        if (currentFragment instanceof WorkoutTabContainerFragment) {
            ((WorkoutTabContainerFragment) currentFragment).refresh();
            return;
        }

        pager.setAdapter(tabAdapter);
        pager.setCurrentItem(currentTab, false);
    }

    /**
     * Static and given the activity, so the dialog callbacks hold only the parameter. Storage and
     * network-state permissions are always requested; on Android 10 and later a dialog also
     * explains background location when it is missing.
     */
    private static void requestPermissions(@NonNull final Activity a) {
        Log2.i(TAG, "requestPermissions");
        PermissionHelper.requestPermissionsIfNeeded(a, 0,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_NETWORK_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!PermissionHelper.hasBackgroundLocation(a)) {
                Dialogs.showFullDialog(a, 0, R.string.app_name_ELEMNT, null,
                        R.string.location_all_the_time_for_bg_connection_permissions_needed,
                        null, null, R.string.Take_me_there, null, null, R.string.Cancel, null, false,
                        new Dialogs.ButtonCallback() {

                            @Override
                            protected void onPositive() {
                                // Background location is asked for on its own, only after the user
                                // has chosen the positive button in the explanation dialog.
                                PermissionHelper.requestPermissionsIfNeeded(a, 0, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                            }

                            @Override
                            protected void onNegative() {
                                Toast toast = Toast.makeText(a, R.string.location_all_the_time_for_bg_connection_permissions_denied, Toast.LENGTH_LONG);
                                if (toast != null) {
                                    toast.show();
                                }
                            }

                        });
            }
        }
    }

    /**
     * Colours the status bar from the settings page state held by the adapter; state values other
     * than the listed ones leave it unchanged. Called when the settings tab is selected.
     */
    private void updateStatusBar() {
        if (tabAdapter == null) {
            Log2.i(TAG, "updateStatusBar adapter is null");
            return;
        }

        Window window = getWindow();
        // States 3, 4, 5, 8 and 9 get the transparent_status_bar colour with light mode cleared;
        // states 6 and 7 get grey_5 with light mode set.
        switch (tabAdapter.getSettingsState()) {
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
                if (window != null) {
                    window.setStatusBarColor(ContextCompat.getColor(this,
                            R.color.transparent_status_bar));
                }
                DisplayUtils.clearLightStatusBar(this);
                break;
            case 6:
            case 7:
                if (window != null) {
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.grey_5));
                }
                DisplayUtils.setLightStatusBar(this);
                break;
            default:
                break;
        }
    }

    /**
     * The workout tab icon follows the workout type that StdCfgManager stores for the primary
     * bolt's short name and profile id. With no primary bolt, the icon for workout type 0 is used.
     */
    private void updateWorkoutTabIcon() {
        final UITabBarItem tabItem = (UITabBarItem) tabLayout.getTabAt(0).getCustomView();
        final BoltDevice boltDevice = PrimaryBoltManager.getInstance().getPrimaryBolt(false);
        if (boltDevice != null) {
            final String boltId = boltDevice.getShortName();
            final int syncCount = boltDevice.getProfileId();
            tabItem.setIcon(CruxWorkoutTypeUtils.getIconId(
                    StdCfgManager.getInstance().getWorkoutType(boltId, syncCount)));
        } else {
            tabItem.setIcon(CruxWorkoutTypeUtils.getIconId(0));
        }
    }

    @NonNull
    private final StdCfgManager.CfgChangeReceiver configListener = new StdCfgManager.CfgChangeReceiver() {
        @Override
        protected void onCfgChanged(@Nullable String bcBoltToken, int bcBoltSyncCount,
                                    @NonNull ProfileSettingKey appSetting, @Nullable String appValue) {
            switch (appSetting) {
                case APP_PROFILE:
                case LOG_LEVEL:
                    final StdCfgManager cfgManager = StdCfgManager.getInstance();
                    showShortToast(CruxAppProfileType.toString(cfgManager.getAppProfile(null)) + " " + cfgManager.getLogLevel(null));
            }
        }
    };

    @NonNull
    private final BoltDevice.RomUpgradeReceiver boltListener = new BoltDevice.RomUpgradeReceiver() {
        @Override
        protected void onRomUpgradeRequested(@NonNull String boltId) {
            Log2.i(TAG, "<< BCBolt onWifiRequiredRomUpgrade");
            final BoltDevice boltDevice = BCSensorManager.getInstance4().getBoltByBoltId(boltId, true);
            if (boltDevice == null) {
                Log2.e(TAG, "onWifiRequiredRomUpgrade no bolt");
                return;
            }
            final Activity activity = BCMainActivity.this.getActiveActivity();
            if (activity == null) {
                Log2.e(TAG, "onWifiRequiredRomUpgrade no activity");
                return;
            }
            BoltDialogs.showWifiRequired(activity, boltDevice);
        }
    };

    @NonNull
    private final WorkoutLiveStateManager.LiveStateReceiver workoutStateListener = new WorkoutLiveStateManager.LiveStateReceiver() {
        @Override
        protected void onLiveStateChanged(@NonNull WorkoutId workoutId, @NonNull WorkoutLiveStateManager.LiveState liveState,
                                          @NonNull WorkoutLiveStateManager.WorkoutSource workoutSource) {
            Log2.i(TAG, "<< StdWorkoutLiveStateManager onLiveWorkoutStateChanged", workoutId, workoutSource);
            BCMainActivity.this.refreshTabFragments("onLiveWorkoutStateChanged");
        }

        @Override
        protected void onNotLive(@NonNull WorkoutId workoutId) {
            Log2.i(TAG, "<< StdWorkoutLiveStateManager onNotLive", workoutId);
            BCMainActivity.this.refreshTabFragments("onNotLive");
        }
    };

    @NonNull
    private final PrimaryBoltManager.PrimaryBoltChangedReceiver primaryBoltListener = new PrimaryBoltManager.PrimaryBoltChangedReceiver() {
        @Override
        protected void onPrimaryBoltChanged() {
            Log2.v(TAG, "<< BCSensorManager onPrimaryBoltChanged");
            final BoltSensor primaryBolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
            if (primaryBolt != null) {
                int type = primaryBolt.getType();
                switch (type) {
                    case 0:
                    case 1:
                    case 2:
                    case 5:
                        break;
                    case 3:
                        if (!BCOnboardingActivity.isOnboardingComplete(BCMainActivity.this.getActivity2(), 2)) {
                            BCOnboardingActivity.start(BCMainActivity.this.getActivity2(), 2,
                                    primaryBolt.getRawName());
                        }
                        break;
                    case 4:
                        if (!BCOnboardingActivity.isOnboardingComplete(BCMainActivity.this.getActivity2(), 1)) {
                            BCOnboardingActivity.start(BCMainActivity.this.getActivity2(), 1,
                                    primaryBolt.getRawName());
                        }
                        break;
                    default:
                        Log2.reportAssertion("unknown primary bolt");
                        break;
                }
            }
            BCMainActivity.this.refreshTabFragments("onPrimaryBoltChanged");
        }
    };

    @NonNull
    private final StdSensorProfileManager.ProfileBroadcasts sensorFinderListener = new StdSensorProfileManager.ProfileBroadcasts() {
        @Override
        protected void onFinderUnpaired(@NonNull String appToken, @Nullable String sensorName) {
            if (SensorFinder.getInstance().queryCount() != 0) {
                return;
            }
            BCMainActivity.this.refreshTabFragments("no StdSensorFinderQuery");
        }
    };

    @NonNull
    private final RemoteSensorProcessor.Events remoteSensorListener = new RemoteSensorProcessor.Events() {
        @Override
        protected void onSensorStatus(int proxySensId, @NonNull CruxBoltSensorId remoteSensorId) {
            checkShowTickr2LedTutorial(proxySensId, remoteSensorId.getRemoteOnlySensorId());
        }
    };

    /**
     * Listens to sensor connection and firmware-update events, but only for sensors that
     * BCSensorManager maps to a bolt.
     */
    @NonNull
    private final StdSensor.StdSensorReceiver sensorListener2 = new StdSensor.StdSensorReceiver() {
        // Holds the last seen "updating" result so the tabs are rebuilt only when the state
        // changes, not on every firmware progress event.
        boolean fwuUpdating = false;

        @Override
        protected void onConnectionStateChanged(int sensorId, @NonNull DeviceStatus.ConnectionState connectionState) {
            Log2.v(TAG, "<< StdSensor onConnectionStateChanged", sensorId);
            final BoltDevice boltDevice = BCSensorManager.getInstance4().getBoltBySensorId(sensorId, false);
            if (boltDevice == null) {
                return;
            }

            final Activity activity = BCMainActivity.this.getActivity2();
            BCMainActivity.this.refreshTabFragments("onConnectionStateChanged");
            BCMainActivity.this.updateWorkoutTabIcon();
            BoltConfigManager configManager = BoltConfigManager.getInstance6();

            // For watch devices with message or phone alerts enabled, asks for notification access
            // if the notification listener is not running.
            if (PermissionChecker.isAnyWatchAlphaPlus(boltDevice) && (configManager.isAlertMsg(boltDevice.getShortName()) || configManager.isAlertPhone(boltDevice.getShortName()))) {
                if (!PermissionChecker.isNotificationListenerRunning(activity)) {
                    PermissionChecker.showNotificationAccessDialog(BCMainActivity.this.getActivity2());
                }
            }
        }

        @Override
        protected void onFwuStatusChanged(int sensorId) {
            Log2.v(TAG, "onFwuStatusChanged", sensorId);
            final BoltDevice bolt = BCSensorManager.getInstance4()
                    .getBoltBySensorId(sensorId, true);
            if (bolt == null) {
                return;
            }

            // The device counts as updating only while its firmware-update state equals 9. For
            // example, going from false to state 9 refreshes once and stores true; a further event
            // at 9 does nothing.
            final boolean updating = bolt.getFwuStatus().getState() == 9;

            if (fwuUpdating != updating) {
                BCMainActivity.this.refreshTabFragments("onFwuStatusChanged");
                fwuUpdating = updating;
            }
        }
    };

    @NonNull
    private final BoltCfgManager.CfgChangeReceiver settingsListener = new BoltCfgManager.CfgChangeReceiver() {
        @Override
        protected void onCfgChanged(@Nullable String bcBoltToken, int bcBoltSyncCount,
                                    @NonNull ProfileSettingKey appSetting, @Nullable String appValue) {
            // Turning live tracking on asks for doze permissions; changing the app profile or
            // profile id updates the workout tab icon, since the icon depends on the profile.
            switch (appSetting) {
                case LIVE_TRACKING_ENABLED: {
                    Log2.v(TAG, "<< StdCfgManager onCfgChanged",
                            bcBoltToken, bcBoltSyncCount, appSetting);
                    if (StdCfgManager.getInstance().isLiveTrackingEnabled()) {
                        PermissionChecker.ensureDozePermissions(BCMainActivity.this);
                    }
                    break;
                }
                case APP_PROFILE:
                case PROFILE_ID: {
                    BCMainActivity.this.updateWorkoutTabIcon();
                }
            }
        }

        @Override
        protected void onBoltCfgChanged(@Nullable String boltToken, int boltSyncCount,
                                        @NonNull BoltDeviceApi.DeviceSetting setting, @Nullable String value) {
            BoltConfigManager configManager;
            BoltDevice boltDevice;
            switch (setting) {
                // Outdoor mode changes the workout-tab status-bar colouring, so
                // onVisibilityChanged runs again with the action bar's current visibility.
                case USER_OUTDOOR_MODE:
                    final ActionBar actionBar = BCMainActivity.this.getSupportActionBar();
                    if (actionBar != null) {
                        BCMainActivity.this.onVisibilityChanged(actionBar.isShowing());
                    }
                    break;
                case ALERT_MSG:
                    // A change with no bolt token cannot be matched to a device, so no
                    // notification-access check is made.
                    if (boltToken == null) {
                        return;
                    }

                    configManager = BoltConfigManager.getInstance6();

                    boltDevice = BCSensorManager.getInstance4()
                            .getBoltByBoltId(boltToken, false);

                    if (PermissionChecker.isAnyWatchAlphaPlus(boltDevice) && (configManager.isAlertMsg(boltToken) || configManager.isAlertPhone(boltToken))) {
                        if (!PermissionChecker.isNotificationListenerRunning(getApplicationContext())) {
                            PermissionChecker.showNotificationAccessDialog(BCMainActivity.this.getActivity2());
                        }
                    }
                default:
            }
        }
    };

    @NonNull
    private final AdapterStateReceiver bluetoothListener = new AdapterStateReceiver() {
        @Override
        protected void onAdapterStateChanged(int newState, int oldState) {
            Log2.v(TAG, "<< BluetoothIntentListener onBluetoothAdapterStateChanged",
                    BluetoothState.stateName(oldState), "to", BluetoothState.stateName(newState));
            refreshTabFragments("onBtleStateChanged");
        }
    };

    /**
     * Shows or hides the action bar and colours the status bar to match. When hidden on the
     * workout tab, the colour depends on the primary bolt; the settings tab (index 3) is left to
     * updateStatusBar; other tabs get transparent_status_bar.
     */
    @Override
    public void onVisibilityChanged(final boolean visible) {
        final ActionBar actionBar = getSupportActionBar();
        Window window = getWindow();
        if (actionBar == null) {
            return;
        }

        if (visible) {
            actionBar.show();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.grey_5));
        } else {
            actionBar.hide();
            if (pager != null && pager.getCurrentItem() == 0) {
                BoltDevice boltDevice = PrimaryBoltManager.getInstance()
                        .getPrimaryBolt(true);
                if (boltDevice == null) {
                    Log2.e(TAG, "showActionBar bolt is null or not connected");
                    DisplayUtils.setLightStatusBar(this);
                    window.setStatusBarColor(Color.TRANSPARENT);
                    return;
                }
                BoltConfigManager configManager = BoltConfigManager.getInstance6();

                // Bolts of type 3 decide by the sport of their current profile, where an outdoor
                // sport other than 25 counts as light. Other types use the stored outdoor-mode
                // flag for their profile. Either way, light means light mode set with a
                // transparent bar.
                int boltType = boltDevice.getType();
                String boltToken = boltDevice.getShortName();
                int syncCount = configManager.getProfileId(boltToken);

                int sport = configManager.getWorkoutType(boltToken, syncCount);

                if (boltType == 3) {
                    if (CruxWorkoutType.isOutdoor(sport) && sport != 25) {
                        DisplayUtils.setLightStatusBar(this);
                        window.setStatusBarColor(Color.TRANSPARENT);
                    } else {
                        DisplayUtils.clearLightStatusBar(this);
                        window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparent_status_bar));
                    }
                } else {
                    boolean outdoor = configManager.isUserOutdoorMode(boltDevice.getShortName(),
                            boltDevice.getProfileId());
                    if (outdoor) {
                        DisplayUtils.setLightStatusBar(this);
                        window.setStatusBarColor(Color.TRANSPARENT);
                    } else {
                        DisplayUtils.clearLightStatusBar(this);
                        window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparent_status_bar));
                    }
                }
            } else if (pager != null && pager.getCurrentItem() != 3) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparent_status_bar));
            }

        }
    }

    @Override
    public boolean isSectionVisible(int section) {
        // Reads the per-section flag that BoltConfigManager stores for the primary bolt. With no
        // primary bolt, every section is reported as hidden.
        BoltSensor primaryBolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        if (primaryBolt != null) {
            return BoltConfigManager.getInstance6()
                    .is247Enabled(primaryBolt.getShortName(), section);
        }
        return false;
    }

    public void onRequestPermissions() {
        requestPermissions(this);
    }

    /**
     * The startup dialog is closed: the permissions it held back are asked for now.
     */
    @Override
    public void onDismissed() {
        // Pairs with checkLaunchStartupStage2: when the what's-new dialog opened, this is where
        // the permission requests left undone there are made.
        requestPermissions(this);
    }

    @Override
    @Nullable
    public Integer getSelectedCardId() {
        // Returns the primary bolt's type as the card id, and 0 when there is no primary bolt.
        BoltSensor primaryBolt = PrimaryBoltManager.getInstance().getPrimaryBolt(false);
        return primaryBolt != null ? primaryBolt.getType() : 0;
    }

    @Override
    public void onRetryClicked() {
        Log2.v(TAG, "hideBCSettingsTabFragmentNoBtle");
        refreshTabFragments("hideBCSettingsTabFragmentNoBtle");
    }

    @Override
    public void onNoPairedDevice() {
        Log2.v(TAG, "hideBCSettingsTabFragmentNotConnected");
        refreshTabFragments("hideBCSettingsTabFragmentNotConnected");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results under the three startup request codes continue with stage 2 whatever the result
        // code was; all other codes go to the superclass.
        switch (requestCode) {
            case REQUEST_CODE_RESULT_1:
            case REQUEST_CODE_RESULT_2:
            case REQUEST_CODE_RESULT_3:
                checkLaunchStartupStage2();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean isExitConfirmEnabled() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Runs before setContentView, so an onboarding or tutorial screen can be started before
        // the tab views are built.
        checkLaunchStartupStage1();

        setContentView(R.layout.bc_main_activity);
        viewFinder = new ViewFinder(this);
        pager = (ViewPager) findView(R.id.bc_ma_pager);

        setSupportActionBar((Toolbar) findView(R.id.bc_ma_toolbar));

        tabLayout = (TabLayout) findView(R.id.bc_ma_tab_layout);
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTab(R.string.Workout, R.drawable.ic_tab_run)));
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTab(R.string.History, R.drawable.ic_tab_history)));
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTab(R.string.Profile, R.drawable.ic_tab_profile)));
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTab(R.string.Settings, R.drawable.ic_tab_settings)));
        // Tapping a tab moves the pager with animation; the page listener below then does the
        // tab-specific work, so both taps and swipes take the same path.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                BCMainActivity.this.pager.setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                BCMainActivity.this.onTabSelectionChanged2(position);
            }
        });

        tabAdapter = new MainPagerAdapter(this, getFragments());
        // Keeps two pages on either side of the current one alive, so nearby tab fragments are not
        // rebuilt on every swipe.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(tabAdapter);


        onTabSelectionChanged2(0);

        final BgWatchManager manager = BgWatchManager.getInstance();
        // Brings the background watch manager's broadcast receiver and notification listener state
        // up to date each time the activity is created.
        manager.refreshBroadcastReceiverState(true);
        manager.refreshNotificationListenerState(null);
    }

    @Override
    protected void onDestroy() {
        Log2.i(TAG, "onDestroy");
        super.onDestroy();
        if (pager != null) {
            pager.clearOnPageChangeListeners();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log2.i(TAG, "onNewIntent");
        super.onNewIntent(intent);
        checkLaunchIntentActions(intent);
    }

    @Override
    protected void onPause() {
        Log2.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log2.i(TAG, "onResume");
        super.onResume();

        // Runs on every return to the foreground, which also applies any pendingTabIndex queued by
        // the launch intent.
        refreshTabFragments("onResume");
        updateWorkoutTabIcon();
        AppReviewRequest.checkShow(this, getString(R.string.app_name_ELEMNT));
        checkCloudLogin();
    }

    @Override
    protected void onStart() {
        Log2.i(TAG, "onStart");
        super.onStart();
        // Every receiver attached here is detached in onStop, so callbacks arrive only while the
        // activity is started. Any new receiver needs a line in both places.
        configListener.attach(this);
        primaryBoltListener.attach(this);
        workoutStateListener.attach(this);
        sensorListener2.attach(this);
        settingsListener.attach(this);
        boltListener.attach(this);
        bluetoothListener.attach(this);
        remoteSensorListener.attach(this);
        sensorFinderListener.attach(this);
    }

    @Override
    protected void onStop() {
        Log2.i(TAG, "onStop");
        super.onStop();
        configListener.detach();
        primaryBoltListener.detach();
        workoutStateListener.detach();
        sensorListener2.detach();
        settingsListener.detach();
        boltListener.detach();
        bluetoothListener.detach();
        remoteSensorListener.detach();
        sensorFinderListener.detach();
    }

    @Override
    protected boolean isBottomTabsEnabled() {
        return true;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
