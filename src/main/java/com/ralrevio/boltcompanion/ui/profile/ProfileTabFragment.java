/*
 * Profile tab that keeps its view current by refreshing whenever the device config manager reports
 * a profile setting, app version or companion field change. It also opens a hidden maintenance
 * menu when onAvatarTapLimitReached is called. The config listener is attached in onStart and
 * detached in onStop, so refreshes arrive only while the fragment is started. The menu's entries
 * grow with the app profile level. The chosen index is dispatched by a switch whose cases follow
 * the order the entries were added: support emails, onboarding and tutorial resets, a sync time
 * reset, then test tools for onboarding tours, live track links, Fit upload, day summary deletion,
 * profiles and 24/7 flags.
 */
package com.ralrevio.boltcompanion.ui.profile;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;
import app.bolt.transfer.BoltDeviceApi;
import app.cloud.CloudId;
import app.cloud.CloudJsonObject;
import app.cloud.CloudUser;
import app.cloud.CloudWorkoutSyncManager;
import app.cloud.DaySummaryDao;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import app.config2.StdDatabase;
import app.config2.StdDatabaseManager;
import app.support.SupportEmail;
import app.sensor.std.BoltSensor;
import app.util2.SafeList;
import app.log.Log2;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.ui.onboarding.BCOnboardingActivity;
import com.ralrevio.boltcompanion.ui.tutorial.BCRwgpsTbtTutorialActivity;
import com.ralrevio.boltcompanion.ui.tutorial.BCStravaTutorialActivity;
import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.support.cfg.profiles.StdProfileListTestActivity;
import com.ralrevio.support.livetrack.StdLiveTrackCfgLinksTestActivity;
import com.ralrevio.support.share.GoogleFitClient247;
import com.ralrevio.support.ui.profile.AbstractProfileFragment;
import com.ralrevio.support.ui.setupdevices.tickrtutorial.UITickr2LedTutorialActivity;
import com.ralrevio.support.view.Dialogs;

import java.util.List;

public class ProfileTabFragment extends AbstractProfileFragment {

    @NonNull
    private static final String TAG = "BCProfileTabFragment";

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * One shared instance serves onStart and onStop, so detach removes the same receiver that
     * attach registered.
     */
    @NonNull
    private final BoltCfgManager.CfgChangeReceiver cfgListener = new BoltCfgManager.CfgChangeReceiver() {

        @Override
        protected void onCfgChanged(@Nullable String boltId, int device_idx, @NonNull ProfileSettingKey settingKey, @Nullable String cfgId) {
            Log2.info(TAG, "<< BCfgManager onCfgChanged", boltId, device_idx, settingKey);
            refreshView(true, true);
        }

        @Override
        protected void onBoltCfgChanged(@Nullable String boltId, int device_idx, @NonNull BoltDeviceApi.DeviceSetting deviceSetting, @Nullable String cfgId) {
            // Among bolt device settings only BOLTAPP_VERSION triggers a refresh, while every
            // profile setting and companion field change refreshes.
            switch (deviceSetting) {
                case BOLTAPP_VERSION:
                    Log2.info(TAG, "<< BCfgManager onBoltCfgChanged", boltId, device_idx, deviceSetting);
                    refreshView(true, true);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onCompCfgChanged(@NonNull BoltDeviceApi.ProfileField profileField) {
            Log2.info(TAG, "<< BCfgManager onCompCfgChanged", profileField);
            refreshView(true, true);
        }
    };

    @Override
    protected void onAvatarTapLimitReached() {
        // The app profile value decides whether the beta-plus and alpha-plus test entries are
        // appended below.
        final int appProfile = StdCfgManager.getInstance().getAppProfile(null);

        // Entries mix string resource ids and plain strings, and the dialog receives them as an
        // Object array in this order. With both groups present, indices 0 to 4 are the base
        // entries, 5 to 7 the beta-plus entries and 8 to 11 the alpha-plus entries, which is the
        // numbering the switch below relies on.
        final List<Object> itemList = new SafeList<>();
        itemList.add(R.string.Email_Support);
        itemList.add(R.string.Email_Support_sensor_logs);
        itemList.add(R.string.first_launch_reset_item);
        itemList.add(R.string.Reset_tutorials);
        itemList.add(R.string.Reset_cloud_workout_sync_time);

        if (CruxAppProfileType.isBetaPlus(appProfile)) {
            itemList.add("Run Short Rnnr Onboarding");
            itemList.add("Run MS Handover Tour");
            itemList.add("Live Track Links");
        }

        if (CruxAppProfileType.isAlphaPlus(appProfile)) {
            itemList.add("Test GFit 247");
            itemList.add("Delete 24/7 Day Summaries");
            itemList.add("Profiles");
            itemList.add("Check mask");
        }

        Dialogs.showItemsDialog(getHostActivity(),
                0,
                R.string.MORE,
                itemList.toArray(),
                new Dialogs.ChoiceCallback() {

                    // "which" is the position of the chosen entry in itemList
                    @Override
                    public void onItemSelected(int which) {
                        Activity activity = getHostActivity();
                        BoltSensor primaryBolt = null;
                        boolean hasBoltapp = false;

                        // Cases 0 and 1 differ only in the flag passed to sendSupportEmail,
                        // matching the plain and sensor-logs entries.
                        switch (which) {
                            case 0:
                                SupportEmail.sendSupportEmail(activity, false);
                                break;
                            case 1:
                                SupportEmail.sendSupportEmail(activity, true);
                                break;
                            case 2:
                                // Onboarding prefs are cleared even when no onboarding ends up
                                // starting, which happens when the primary device's type falls
                                // outside 0 to 5.
                                BCOnboardingActivity.clearOnboardingPrefs(activity);
                                primaryBolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
                                // With no primary device, onboarding starts as type 0 with a null
                                // id.
                                if (primaryBolt == null) {
                                    BCOnboardingActivity.start(activity, 0, null);
                                } else {
                                    String boltId = primaryBolt.getRawName();
                                    // map the device type code to an onboarding type
                                    switch (primaryBolt.getType()) {
                                        case 0:
                                        case 1:
                                        case 2:
                                            BCOnboardingActivity.start(activity, 0, boltId);
                                            break;
                                        case 3:
                                            BCOnboardingActivity.start(activity, 2, boltId);
                                            break;
                                        case 4:
                                            BCOnboardingActivity.start(activity, 1, boltId);
                                            break;
                                        case 5:
                                            BCOnboardingActivity.start(activity, 0, boltId);
                                            break;
                                    }
                                }
                                break;
                            case 3:
                                BCStravaTutorialActivity.resetTutorial(activity);
                                BCRwgpsTbtTutorialActivity.resetTutorial(activity);
                                UITickr2LedTutorialActivity.resetTutorial(activity);
                                BCStravaTutorialActivity.launchIntro(activity);
                                break;
                            case 4:
                                CloudWorkoutSyncManager.getInstance().resetLastSyncTimes();
                                break;
                            case 5:
                                // A type 3 primary is preferred. Otherwise the first type 3 device
                                // in the full bolt list is used, and if none exists a toast is
                                // shown.
                                primaryBolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
                                if ((primaryBolt != null) && (primaryBolt.getType() == 3)) {
                                    BCOnboardingActivity.start(activity, 2, primaryBolt.getRawName());

                                } else {
                                    for (BoltDevice sensor : BCSensorManager.getInstance4().getBolts(true)) {
                                        if (sensor.getType() == 3) {
                                            BCOnboardingActivity.start(activity, 2, sensor.getRawName());
                                            // The return leaves onItemSelected entirely, so the
                                            // toast after the loop is skipped once a match is
                                            // found.
                                            return;
                                        }
                                    }
                                    showLongToast2("No RIVAL Available");
                                }
                                break;
                            case 6:
                                BoltSensor radar = null;

                                // Every bolt is scanned. Types 0, 1, 4 and 5 set hasBoltapp, a
                                // type 3 device becomes the radar (a later one replaces an earlier
                                // one), and any other type is ignored.
                                for (BoltDevice sensor : BCSensorManager.getInstance4().getBolts(true)) {
                                    switch (sensor.getType()) {
                                        case 0:
                                        case 1:
                                            hasBoltapp = true;
                                            break;
                                        case 3:
                                            radar = sensor;
                                            break;
                                        case 4:
                                        case 5:
                                            hasBoltapp = true;
                                            break;
                                    }
                                }

                                // Onboarding type 3 starts only when both a radar and a BOLTAPP
                                // were found, using the radar's raw name. Each other combination
                                // gets its own toast; for example, a lone type 3 device yields No
                                // BOLTAPP Available.
                                if ((radar != null) && hasBoltapp) {
                                    BCOnboardingActivity.start(activity, 3, radar.getRawName());
                                } else if ((radar == null) && !hasBoltapp) {
                                    showLongToast2("No RIVAL or BOLTAPP Available");
                                } else if (radar != null) {
                                    showLongToast2("No BOLTAPP Available");
                                } else {
                                    showLongToast2("No RIVAL Available");
                                }
                                break;

                            case 7:
                                StdLiveTrackCfgLinksTestActivity.start(activity);
                                break;
                            case 8:
                                // A logged-in cloud user is required, because its owner id scopes
                                // the day summary query.
                                CloudJsonObject cloudUser = CloudUser.current();
                                if (cloudUser == null) {
                                    showToast("No cloud user logged in");
                                    return;
                                }

                                // Day codes 1 to 1000 are queried, and a null or empty result ends
                                // the case with a toast.
                                List<DaySummaryDao> daySummaryDaoList = DaySummaryDao.queryDayCodeRange(cloudUser.getOwner(), 1, 1000);
                                if (daySummaryDaoList == null || daySummaryDaoList.size() <= 0) {
                                    showToast("No day summary data present. Nothing to push to Fit");
                                    return;
                                }

                                // The last entry is only null-checked: if it is null the upload
                                // stops, even when earlier entries are present.
                                DaySummaryDao creationDaySummary = daySummaryDaoList.get(daySummaryDaoList.size() - 1);
                                if (creationDaySummary == null) {
                                    showToast("No day summary data present. Nothing to push to Fit");
                                    return;
                                }

                                GoogleFitClient247 googleFitClient247 = new GoogleFitClient247();
                                // Both branches insert every summary in the list; the first one
                                // also calls requestPermissions before inserting.
                                if (!googleFitClient247.hasPermissions(activity)) {
                                    googleFitClient247.requestPermissions(activity);

                                    for (DaySummaryDao daySummary : daySummaryDaoList) {
                                        googleFitClient247.insertSummaryData(activity, daySummary);
                                    }
                                } else {
                                    for (DaySummaryDao daySummary : daySummaryDaoList) {
                                        googleFitClient247.insertSummaryData(activity, daySummary);
                                    }
                                }

                                break;

                            case 9:
                                // Deletion runs only from onPositive, after the user confirms in
                                // the dialog.
                                Dialogs.showOkCancelDialog(
                                        getHostActivity(),
                                        0,
                                        R.string.delete,
                                        "Delete all 24/7 day summary data on this device?",
                                        new Dialogs.ButtonCallback() {
                                            @Override
                                            protected void onPositive() {
                                                // This query is scoped by CloudId.getCurrent(), not
                                                // by the cloud user used for the Fit upload, and
                                                // covers day codes 1 to 9999. With no rows it logs
                                                // and returns without showing a toast.
                                                List<DaySummaryDao> daySummaryDaoList = DaySummaryDao.queryDayCodeRange(CloudId.getCurrent(), 1, 9999);
                                                if (daySummaryDaoList == null || daySummaryDaoList.size() <= 0) {
                                                    Log2.verbose(TAG, "No 24/7 Summary Data Found");
                                                    return;
                                                }

                                                boolean deleteResult;
                                                StdDatabase db = StdDatabaseManager.getDatabase();

                                                // Each entry is deleted on its own and its result is
                                                // only logged, so the success toast appears even if
                                                // some deletes returned false.
                                                for (DaySummaryDao entry : daySummaryDaoList) {
                                                    deleteResult = db.delete2(entry);
                                                    Log2.debug(TAG, "Deleting Cloud247DaySummaryDao '" + entry.getId() + ", with result '" + deleteResult + "'");
                                                }

                                                showLongToast2("Success! 24/7 Day Summary Data Deleted");
                                            }
                                        }
                                );
                                break;

                            case 10:
                                // The profile list test is keyed by the primary device's short
                                // name. Without a primary, a not-connected toast is shown instead.
                                primaryBolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
                                if (primaryBolt != null) {
                                    StdProfileListTestActivity.start(activity, primaryBolt.getShortName());
                                } else {
                                    showToast(R.string.ELEMNT_not_connected);
                                }
                                break;
                            case 11:
                                primaryBolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
                                if (primaryBolt != null) {
                                    // The 24/7 flags are read with codes 4 and 0, which the toasts
                                    // label as elevation and HR, and the two results are shown as
                                    // separate toasts in turn.
                                    boolean elev_on = BoltConfigManager.getInstance6().is247Enabled(primaryBolt.getShortName(), 4);
                                    showToast(String.format("Is Elevation on? %b", elev_on));

                                    boolean hr_on = BoltConfigManager.getInstance6().is247Enabled(primaryBolt.getShortName(), 0);
                                    showToast(String.format("Is HR on? %b", hr_on));
                                } else {
                                    showToast(R.string.ELEMNT_not_connected);
                                }
                                break;
                        }
                    }
                }
        );
    }

    @Override
    public void onStart() {
        Log2.info(TAG, "onStart");
        super.onStart();
        // This is paired with detach in onStop, so the receiver is registered only between start
        // and stop.
        cfgListener.attach(getHostActivity());
    }

    @Override
    public void onStop() {
        Log2.info(TAG, "onStop");
        super.onStop();
        // Detaching here stops config changes from calling refreshView on a stopped fragment.
        cfgListener.detach();
    }
}
