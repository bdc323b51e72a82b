/*
 * Fills the workout tab from the primary device returned by PrimaryBoltManager: the device row,
 * either the profile selector or the indoor/outdoor toggle, routes, plans, live tracking and
 * sensors. setContent binds the child views and their listeners, and refreshView, called from
 * onResume and refreshData, reads the device and its BoltConfigManager settings to set the
 * visibility and content of each child. Route and plan clears go through two helpers that are
 * attached only between onStart and onStop, and their failures are reported as a snackbar. A
 * parent fragment that implements WorkoutTabHost is told when the shown device changes or when
 * there is workout content.
 */
package com.ralrevio.boltcompanion.ui.workouttab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.location.Location;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.fit.session.StdSessionManager;
import app.geo.StdLocationManager;
import app.log.Log2;
import app.sensor.processor.RemoteSensor;
import app.ui.dialog.SnackbarHelper;

import com.ralrevio.boltcompanion.BCPlanListActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.ui.BCBoltListActivity;
import com.ralrevio.boltcompanion.ui.BCSendSetRouteHelper;
import com.ralrevio.boltcompanion.ui.BoltDialogs;
import com.ralrevio.boltcompanion.ui.SendSetPlanHelper;
import com.ralrevio.boltcompanion.ui.routes.BCRouteListActivity;
import com.ralrevio.boltcompanion.ui.sensors.BCRemoteSensorsActivity;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.route.CruxRouteResultType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.ui.common.UIItemAction;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.ui.livetrack.UILiveTrackCfgActivity;
import com.ralrevio.support.ui.workouttab.UIWorkoutTabFragment;
import com.ralrevio.support.ui.workouttab.UIWorkoutTabProfileItem;
import com.ralrevio.support.ui.workouttab.UIWorkoutTabProfileListActivity;
import com.ralrevio.support.ui.workouttab.UIWorkoutTabSensorLayout;

import java.util.Collection;

/**
 * Workout tab showing the primary Bolt, its profile, routes, plans and sensors.
 */
public class WorkoutTabFragment extends UIWorkoutTabFragment {
    private static final String TAG = "BCWorkoutTabFragment";

    @Nullable private UIWorkoutTabProfileItem profileItem;
    @Nullable private BCWorkoutTabDeviceItem deviceItem;
    @Nullable private UIWorkoutTabSensorLayout sensorLayout;
    @Nullable private BCWorkoutTabRoutesLayout routesLayout;
    @Nullable private BCWorkoutTabPlansLayout plansLayout;

    /**
     * Assigned in setContent; refreshView dereferences it without a null check, relying on the
     * deviceItem guard.
     */
    private BCWorkoutTabRideTypeView rideTypeView;
    @Nullable private UIItemAction liveTrackAction;

    /**
     * refreshView compares this with the device short name to detect a device switch. The profile
     * selector will not open while it is null.
     */
    @Nullable private String appToken; // Token of the Bolt last shown
    /**
     * This value is sampled only in onResume and passed to the routes layout, so routes refreshed
     * between resumes use the same snapshot.
     */
    @Nullable private Location lastLocation;

    /**
     * Used to set/clear a route on a configured Bolt.
     * Must be attached/detached during onStart/onStop.
     */
    @NonNull
    private final BCSendSetRouteHelper routeSetHelper = new BCSendSetRouteHelper() {

        @Override
        protected void onSetRouteResult(int result) {
            Log2.info(TAG, "<< BCSendSetRouteHelper onSetRouteResult", CruxRouteResultType.toString(result));

            // A successful result is only logged. Any result for which success() is false shows a
            // snackbar through showErrorMessage.
            if (!CruxRouteResultType.success(result)) {
                showErrorMessage(R.string.Failed_to_select_route);
            }
        }
    };

    /**
     * Used to set/clear a plan on a configured Bolt.
     * Must be attached/detached during onStart/onStop.
     */
    @NonNull
    private final SendSetPlanHelper planSetHelper = new SendSetPlanHelper() {

        @Override
        protected void onSetPlanResult(@NonNull CruxPlanManager.CruxPlanManagerSelectPlanResult result) {
            Log2.info(TAG , "<< BCSendSetPlanHelper onSetPlanResult", result);

            if (!result.success()) {
                showErrorMessage(R.string.Failed_to_select_plan);
            }
        }
    };

    //*********************************************************************************************
    // Data
    //*********************************************************************************************

    @Override
    protected void refreshData() {
        super.refreshData();

        refreshView();
    }


    //*********************************************************************************************
    // View
    //*********************************************************************************************

    @Nullable
    @Override
    protected View getBackgroundView() {
        // Returns null until setContent has bound the device row.
        return deviceItem;
    }

    @Override
    protected void setContent(@NonNull View rootView) {
        Log2.verbose(TAG, "onBottomSheetViewCreated");

        // This is the only place the child views are looked up and wired. refreshView depends on
        // these fields and returns early while deviceItem is still null.
        profileItem = findView(rootView, R.id.bc_wtf_profile_select);
        profileItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView uiItemView) {
                if (appToken != null) {
                    // Profile select click will launch the profile select activity
                    UIWorkoutTabProfileListActivity.start(getHostActivity(), appToken);
                } else {
                    Log2.error(TAG, "Profile select onClick when appToken is null");
                }
            }
        });

        deviceItem = findView(rootView, R.id.bc_wtf_device_select);
        deviceItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView uiItemView) {
                // Device select click will launch the bolt select activity
                BCBoltListActivity.launchList(getHostActivity(), true);
            }
        });

        sensorLayout = findView(rootView, R.id.bc_wtf_sensor_layout);

        routesLayout = findView(rootView, R.id.bc_wtf_routes_layout);
        // onChange opens the route list. onClear sends a clear through routeSetHelper, which works
        // only while the helper is attached.
        routesLayout.setOnRoutesLayoutClickListener(new BCWorkoutTabRoutesLayout.OnRoutesLayoutClickListener() {
            @Override
            public void onChange() {
                BCRouteListActivity.launch(getHostActivity());
            }

            @Override
            public void onClear() {
                clearRoute();
            }
        });

        plansLayout = findView(rootView, R.id.bc_wtf_plans_layout);
        plansLayout.setOnPlansLayoutClickListener(new BCWorkoutTabPlansLayout.PlansLayoutListener() {
            @Override
            public void onChangeRequested() {
                BCPlanListActivity.launch(getHostActivity());
            }

            @Override
            public void onClearRequested() {
                clearPlan();
            }
        });

        rideTypeView = findView(rootView, R.id.bc_wtf_ridetype);
        // Toggling stores the outdoor flag for the current primary device through updateRideType.
        // refreshView reads it back with isUserOutdoorMode.
        rideTypeView.setOnCheckedChangeListener(new BCWorkoutTabRideTypeView.RideTypeListener() {
            @Override
            public void onRideTypeChanged(boolean checked) {
                updateRideType(checked);
            }
        });

        liveTrackAction = findView(rootView, R.id.bc_wtf_livetrack);
        liveTrackAction.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView uiItemView) {
                shareLiveTrack();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        lastLocation = StdLocationManager.getInstance().getLocation();

        refreshView();
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getHostActivity();
        // Attaching here and detaching in onStop limits the helpers' callbacks to the started
        // lifetime. clearRoute and clearPlan are reached only from clicks on the visible view.
        routeSetHelper.attach(activity);
        planSetHelper.attach(activity);
    }

    @Override
    public void onStop() {
        super.onStop();

        routeSetHelper.detach();
        planSetHelper.detach();
    }

    //*********************************************************************************************
    // Implementation
    //*********************************************************************************************

    @Override
    protected int getLayoutResId() {
        return R.layout.bc_workout_tab_fragment;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Update almost all the entire view to reflect the current model.
     */
    @SuppressLint("SwitchIntDef")
    private void refreshView() {
        if (deviceItem == null) return; // Exit early if init isn't complete.

        PrimaryBoltManager stdBLE = PrimaryBoltManager.getInstance();
        BoltDevice boltDevice = stdBLE.getPrimaryBolt(true);

        if (boltDevice == null) {
            Log2.error(TAG, "refreshView bolt is non-null or not connected");
            return;
        }

        // The short name serves as the app token. On the first refresh it is only recorded. If it
        // differs later, the host is asked to rebuild. For example, if A was shown and B is now
        // primary, notifyBoltChanged(true) fires and appToken becomes B at the assignment further
        // down.
        String newToken = boltDevice.getShortName();
        if (appToken == null) {
            appToken = newToken;
        } else if (!newToken.equals(appToken)) {
            Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof WorkoutTabHost) {
                ((WorkoutTabHost) parentFragment).notifyBoltChanged(true);
            }
        }

        // Notify the WorkoutTabHost parent when there is workout content to show
        boolean hasWorkout = (boltDevice.getType() == 2)
                ? StdSessionManager.getInstance().hasWorkout() : (boltDevice.getTransferToken() != null);
        // For type 2 devices, workout presence comes from the session manager. For any other type,
        // a non-null transfer token counts as content.
        if (hasWorkout) {
            Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof WorkoutTabHost) {
                ((WorkoutTabHost) parentFragment).notifyContentChanged();
            }
        }



        BoltConfigManager configManager = BoltConfigManager.getInstance6();
        boolean multisportEnabled = configManager.isBoltappWsmMultisportEnabled(newToken);

        int boltMode = boltDevice.getType();
        appToken = boltDevice.getShortName();

        // By default the empty state is cleared and the background shown. The indoor branches
        // below hide the background again and set an empty icon instead.
        clearEmptyState();
        setBackgroundVisible(true);
        deviceItem.bindDevice(boltDevice, false, multisportEnabled);

        // Type 3 devices use the profile selector and a per-profile workout type instead of the
        // ride-type toggle, and their device row gets a selector background.
        if (boltMode == 3) {
            int profileIndex = configManager.getProfileId(appToken);
            int workoutType = configManager.getWorkoutType(appToken, profileIndex);

            rideTypeView.setVisibility(View.GONE);
            profileItem.setVisibility(View.VISIBLE);
            profileItem.setWorkoutType(appToken, profileIndex);
            deviceItem.setBackgroundResource(R.drawable.uiitem_selector);

            // Workout type 25 is excluded even if isOutdoor reports it as outdoor, so it takes the
            // indoor branch and gets the swim background.
            if (CruxWorkoutType.isOutdoor(workoutType) && workoutType != 25) {
                // Outdoor workout

                clearEmptyState();
                setBackgroundVisible(true);
                setGpsVisible(false);
            } else {
                // Indoor workout
                clearEmptyState();
                setBackgroundVisible(false);

                // Types not listed keep the misc background. For example, 42 selects the gym image
                // and 61 the indoor-cycling image.
                int iconId = R.drawable.bg_workouttab_rival_misc;
                switch (workoutType) {
                    case 12:
                    case 21:
                    case 49:
                    case 61:
                        iconId = R.drawable.bg_workouttab_rival_indoorcycling;
                        break;
                    case 42:
                    case 43:
                    case 44:
                        iconId = R.drawable.bg_workouttab_rival_gym;
                        break;
                    case 5:
                    case 19:
                    case 56:
                        iconId = R.drawable.bg_workouttab_rival_treadmill;
                        break;
                    case 25:
                        iconId = R.drawable.bg_workouttab_rival_swim;
                        break;
                }
                setEmptyIcon(iconId);
            }
        } else {
            // For other device types, the ride-type toggle is shown unless multisport is enabled;
            // with multisport the toggle is hidden and the background always shows.
            profileItem.setVisibility(View.GONE);
            deviceItem.setBackgroundResource(R.drawable.ui_workout_tab_background);

            if (multisportEnabled) {
                rideTypeView.setVisibility(View.GONE);
                setBackgroundVisible(true);
            } else {
                rideTypeView.setVisibility(View.VISIBLE);
                // The stored outdoor mode for this short name and profile drives both the toggle
                // and the background. The GPS indicator shows only for type 2 devices in outdoor
                // mode.
                boolean outdoor = configManager.isUserOutdoorMode(boltDevice.getShortName(), boltDevice.getProfileId());
                rideTypeView.setOutdoor(outdoor);

                if (outdoor) {
                    setBackgroundVisible(true);
                    setGpsVisible(boltMode == 2);
                } else {
                    setBackgroundVisible(false);
                    setEmptyIcon(R.drawable.bg_workouttab_indoor);
                }
            }
        }

        // Routes and plans get new content only once the map is loaded. Their visibility and empty
        // titles are set regardless.
        boolean mapLoaded = isMapLoaded();
        if (boltDevice.isFeatureSupported(18)) {
            routesLayout.setVisibility(View.VISIBLE);
            routesLayout.setEmptyTitle(R.string.routes_choose_a_route);

            if (mapLoaded) {
                routesLayout.refreshView(boltDevice.getBoltInfo(), lastLocation);
            }
        } else {
            routesLayout.setVisibility(View.GONE);
        }

        // Plans need feature 14 and are also hidden whenever multisport is enabled.
        if (boltDevice.isFeatureSupported(14)
                && !multisportEnabled) {
            plansLayout.setVisibility(View.VISIBLE);
            plansLayout.setEmptyTitle(R.string.plans_pick_a_planned_workout);

            @Nullable CruxPlan cruxPlan = null;
            @Nullable CruxPlanId instanceId = boltDevice.getPlanId();
            // cruxPlan stays null when the device reports no plan id.
            if (instanceId != null) {
                cruxPlan = StdPlanManager.getInstance().getPlan(instanceId);
            }
            if (mapLoaded) {
                plansLayout.setPlan(cruxPlan);
            }

        } else {
            plansLayout.setVisibility(View.GONE);
        }

        int syncCount = boltDevice.getProfileId();
        // Live tracking is enabled per device token, using the value returned by getProfileId.
        liveTrackAction.setEnabled(configManager.isLiveTrackAllowed(newToken, syncCount));

        sensorLayout.setVisibility(View.VISIBLE);
        Collection<RemoteSensor> remoteSensors = boltDevice.getSensorEntries(true);
        sensorLayout.setSensors(remoteSensors);
        // A new listener is set on every refresh and captures this refresh's boltDevice, so the
        // sensors screen opens for the device last rendered.
        sensorLayout.setOnSensorLayoutClickListener(new UIWorkoutTabSensorLayout.OnSensorLayoutClickListener() {
            @Override
            public void onSensorLayoutClick() {
                BCRemoteSensorsActivity.launch(getHostActivity(), boltDevice);
            }
        });
    }

    private void clearRoute() {
        PrimaryBoltManager stdBLE = PrimaryBoltManager.getInstance();
        BoltDevice boltDevice = stdBLE.getPrimaryBolt(true);
        if (boltDevice == null) {
            Log2.error(TAG, "onClearRouteClick no bolt");
            return;
        }

        int status = routeSetHelper.sendRoute(boltDevice);
        Log2.infoOrError(TAG, BCSendSetRouteHelper.RouteResultCodes.isSuccess(status), "onOptionSelected sendClearRoute", status);
        Activity activity = getHostActivity();
        // Statuses 1 and 2 get a dialog. Any other status is only logged above.
        switch (status) {
            case 1:
                BoltDialogs.showElemntNotFound(activity);
                break;
            case 2:
                BoltDialogs.showFeatureNotSupported(activity);
                break;
        }
    }

    private void updateRideType(boolean outdoor) {
        BoltConfigManager configManager = BoltConfigManager.getInstance6();
        BoltDevice boltDevice = PrimaryBoltManager.getInstance().getPrimaryBolt(false);
        // When no primary device is returned, the setting is still written, using the default
        // token and count set here.
        String activeAppToken = "";
        int syncCount = 0;
        if (boltDevice != null) {
            activeAppToken = boltDevice.getShortName();
            syncCount = boltDevice.getProfileId();
        }
        configManager.setUserOutdoorMode(activeAppToken, syncCount, outdoor);
    }

    private void shareLiveTrack() {
        // With no live activity nothing is opened, and the call only logs an error.
        if (getLiveActivity() == null) {
            Log2.error(TAG, "onShareLiveTrackLinkClick no activity");
            return;
        }

        WahooCloudClient wahooCloudClient = new WahooCloudClient(getHostActivity());
        // Live-tracking setup needs an authorized cloud account. Without one, only a snackbar is
        // shown.
        if (wahooCloudClient.isAuthorized()) {
            UILiveTrackCfgActivity.start(getHostActivity());
        } else {
            showErrorMessage(R.string.Wahoo_Fitness_Cloud_log_in_required);
        }
    }

    /** Clear the plan on the Bolt */
    private void clearPlan() {
        // Status handling mirrors clearRoute: 1 and 2 show dialogs, and anything else is only
        // logged.
        int status = planSetHelper.sendSetPlan();
        Log2.infoOrError(TAG, SendSetPlanHelper.StatusCodes.isOk(status), "onOptionSelected sendClearPlan", status);
        Activity activity = getHostActivity();
        switch (status) {
            case 1:
                BoltDialogs.showElemntNotFound(activity);
                break;
            case 2:
                BoltDialogs.showFeatureNotSupported(activity);
                break;
        }
    }

    private void showErrorMessage(@StringRes int stringRes) {
        // The message is dropped when there is no live activity, for example when a helper result
        // arrives while no live host is available.
        Activity activity = getLiveActivity();
        if (activity != null) {
            SnackbarHelper.show(activity, getView(), getStringRes(stringRes), null, null);
        }
    }
}
