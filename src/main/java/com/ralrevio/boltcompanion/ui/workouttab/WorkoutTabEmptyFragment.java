/*
 * Fills the workout tab when no live workout is shown, with a status block (icon, title,
 * description, optional action button), a device item in searching state, and routes and plans
 * layouts inside a bottom sheet. refreshView picks the status by checking location permission,
 * then the Bluetooth adapter, then the device type; it runs on resume and when the container
 * reuses this fragment. A background view above the sheet is resized by two helpers.
 * adjustBackgroundToView fits it to the space left by the sheet's height and runs on first layout
 * and on sheet height changes. adjustBackgroundToSheet fits it to the sheet's current top and runs
 * while sliding and after each refresh.
 */
package com.ralrevio.boltcompanion.ui.workouttab;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import app.sensor.std.SensorFinderQuery;
import app.sensor.model.DeviceType;
import app.helpers.PermissionHelper;
import app.ble.queue.adapter.BluetoothAdapterFactory;
import app.ui.dialog.SettingsDialogs;
import app.log.Log2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ralrevio.boltcompanion.BCPlanListActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.ui.routes.BCRouteListActivity;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;

public class WorkoutTabEmptyFragment extends StdFragment {

    @NonNull
    private static final String TAG = "BCWorkoutTabEmptyFragment";

    @Nullable
    private AppCompatImageView statusIconView;
    @Nullable
    private AppCompatTextView statusTitleView;
    @Nullable
    private AppCompatTextView statusDescView;
    @Nullable
    private UIButton actionButton;

    /**
     * Created from bottomSheetView in onViewCreated; its callback keeps the background in step
     * with the sheet.
     */
    @Nullable
    private BottomSheetBehavior bottomSheetBehavior;
    @Nullable
    private NestedScrollView bottomSheetView;
    /**
     * Its layout params are cast to LinearLayout.LayoutParams, so it must sit in a LinearLayout.
     */
    @Nullable
    private ConstraintLayout backgroundView;

    @Nullable
    private BCWorkoutTabDeviceItem deviceItemView;
    @Nullable
    private BCWorkoutTabRoutesLayout routesLayoutView;
    @Nullable
    private BCWorkoutTabPlansLayout plansLayoutView;

    /**
     * Keep track to ensure the first layout change is captured
     */
    boolean heightApplied = false;

    /**
     * Makes the background end where the sheet begins: with the background top at 0 and the sheet
     * top at 1,100 px, the height becomes 1,100. It returns false and changes nothing if a view is
     * absent or the background has no layout params.
     */
    private boolean adjustBackgroundToSheet() {
        View view = getView();

        if ((view == null) || (backgroundView == null) || (bottomSheetView == null)) {
            return false;
        }

        int height = bottomSheetView.getTop() - backgroundView.getTop();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) backgroundView.getLayoutParams();

        if (layoutParams != null) {
            layoutParams.height = height;
            backgroundView.setLayoutParams(layoutParams);
            return true;
        }
        return false;
    }

    /**
     * Sizes the background from heights instead of positions: a 1,800 px root with a 700 px sheet
     * gives 1,100 px. The result is what heightApplied stores, so a false return lets the next
     * layout pass try again.
     */
    private boolean adjustBackgroundToView() {
        View view = getView();

        if ((view == null) || (backgroundView == null) || (bottomSheetView == null)) {
            return false;
        }

        int height = view.getHeight() - bottomSheetView.getHeight();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) backgroundView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = height;
            backgroundView.setLayoutParams(layoutParams);
            return true;
        }
        return false;
    }

    /**
     * Does nothing until the view is created and every status and sheet view has been found, and
     * nothing when no primary device pair is known.
     */
    public void refreshView() {
        Activity activity = getActivity();
        if ((activity == null) || (isDetached()) || statusIconView == null || statusTitleView == null
                || statusDescView == null
                || actionButton == null || deviceItemView == null || routesLayoutView == null
                || plansLayoutView == null) {
            return;
        }

        Pair<BoltDevice, SensorFinderQuery> devicePair = PrimaryBoltManager.getInstance().getPrimaryBoltAndQuery(false);
        if (devicePair == null) {
            Log2.verbose(TAG, "refreshView queries is null");
            return;
        }

        String deviceName;
        // Without a device object the name comes from the sensor query, so the pair's second
        // member is expected whenever the first is null.
        if (devicePair.first != null) {
            deviceName = devicePair.first.getShortName();
        } else {
            deviceName = devicePair.second.getQuery().getName();
        }

        // The device item shows searching in all three states below.
        deviceItemView.showSearching(deviceName);

        // Checked in the same order as the container's screen choice: permission first, then the
        // adapter.
        if (!PermissionHelper.hasFineLocation(activity)) {
            // Show GPS disconnected
            statusIconView.setImageResource(R.drawable.ic_location);
            statusTitleView.setText(R.string.workout_tab_gps_disconnected_title);
            statusDescView.setText(R.string.workout_tab_gps_disconnected_desc);
            // In the permission and Bluetooth states, the routes and plans layouts keep whatever
            // visibility they had before.
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.SETTINGS);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialogs.openLocationSettings(activity);
                }
            });
        } else if (!BluetoothAdapterFactory.getAdapter().isEnabled()) {
            // Show Bluetooth disconnected
            statusIconView.setImageResource(R.drawable.ic_bluetooth);
            statusTitleView.setText(R.string.workout_tab_Bluetooth_Disabled);
            statusDescView.setText(R.string.workout_tab_Bluetooth_turnon_desc);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.ENABLE_BLUETOOTH);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialogs.enableBluetooth(activity);
                }
            });
        } else {
            // Device may be selected but disconnected
            DeviceType deviceType = DeviceType.fromDeviceName(deviceName);
            // The type is looked up from the displayed name, which may be the query name. This
            // type hides the routes and plans layouts; the other branch shows them with their
            // empty prompts.
            if (deviceType == DeviceType.WAHOO_ELEMNT_RIVAL) {
                statusIconView.setImageResource(R.drawable.ic_workout_running);
                statusTitleView.setText(R.string.workout_tab_ELEMNT_RIVAL_not_connected);
                statusDescView.setText(R.string.workout_tab_elemnt_rival_disconnected_desc);
                routesLayoutView.setVisibility(View.GONE);
                plansLayoutView.setVisibility(View.GONE);
            } else {
                statusIconView.setImageResource(R.drawable.ic_workout_road_biking);
                statusTitleView.setText(R.string.workout_tab_ELEMNT_not_connected);
                statusDescView.setText(R.string.workout_tab_elemnt_disconnected_desc);

                routesLayoutView.setVisibility(View.VISIBLE);
                routesLayoutView.setEmptyTitle(R.string.routes_View_routes);
                plansLayoutView.setVisibility(View.VISIBLE);
                plansLayoutView.setEmptyTitle(R.string.plans_View_planned_workouts);
            }
            // Once permission and adapter are fine the button is not needed, so it is hidden and
            // its earlier listener is dropped.
            actionButton.setVisibility(View.GONE);
            actionButton.setOnClickListener(null);
        }
        // Text and visibility changes can move the sheet, so the background is fitted to the
        // sheet's current top.
        adjustBackgroundToSheet();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bc_workout_tab_empty_fragment, container, false);
    }

    @Override
    public void onResume() {
        // Refreshing on each resume picks up changes made elsewhere, such as permission granted or
        // Bluetooth turned on.
        super.onResume();
        refreshView();
    }

    @Override
    public void onViewCreated(@Nullable View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        statusIconView = findView(view, R.id.bc_wtef_empty_icon);
        statusTitleView = findView(view, R.id.bc_wtef_empty_title);
        statusDescView = findView(view, R.id.bc_wtef_empty_desc);
        actionButton = findView(view, R.id.bc_wtef_empty_button);
        backgroundView = findView(view, R.id.bc_wtef_background);

        bottomSheetView = findView(view, R.id.bc_wtef_bottomSheet);
        // BottomSheetBehavior.from requires the sheet to be a child of a CoordinatorLayout with a
        // bottom sheet behavior, and throws otherwise.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Each slide step recomputes from the sheet's top, so the background follows the
                // sheet as it moves.
                adjustBackgroundToSheet();
            }

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if ((newState == BottomSheetBehavior.STATE_COLLAPSED) ||
                        (newState == BottomSheetBehavior.STATE_HIDDEN)) {
                    // Never let the sheet stay hidden, snap it back to collapsed
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        deviceItemView = findView(view, R.id.bc_wtef_device_select);
        routesLayoutView = findView(view, R.id.bc_wtef_routes_layout);
        // Both layouts open their list screens through the host activity when a change is
        // requested.
        routesLayoutView.setOnRoutesLayoutClickListener(new BCWorkoutTabRoutesLayout.OnRoutesLayoutClickListener() {
            @Override
            public void onChange() {
                BCRouteListActivity.launch(getHostActivity());
            }

            @Override
            public void onClear() {

            }
        });
        plansLayoutView = findView(view, R.id.bc_wtef_plans_layout);
        plansLayoutView.setOnPlansLayoutClickListener(new BCWorkoutTabPlansLayout.PlansLayoutListener() {
            @Override
            public void onChangeRequested() {
                BCPlanListActivity.launch(getHostActivity());
            }

            @Override
            public void onClearRequested() {

            }
        });

        // Runs on every layout of the root until a sizing succeeds, so the first usable layout
        // sets the background height once.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!heightApplied) {
                    heightApplied = adjustBackgroundToView();
                }
            }
        });

        bottomSheetView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(@Nullable View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (v == null) {
                    return;
                }

                // oh is the sheet's previous height; 0 means the sheet had not been laid out
                // before, a case the root listener covers.
                int oh = oldBottom - oldTop;
                int h = v.getHeight();
                if (oh != 0) {
                    // Only a real height change re-fits the background; for example, a sheet
                    // growing from 500 to 650 px shrinks the background by 150 px.
                    if (h != oh) {
                        adjustBackgroundToView();
                    }
                }
            }
        });
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void setUserVisibleHint(boolean isUserVisible) {
        super.setUserVisibleHint(isUserVisible);
        // Without an activity the flag is left untouched.
        if (getActivity() == null) {
            return;
        }

        if (!isUserVisible) {
            heightApplied = false; // Re-apply background adjust each time fragment is on-screen
        }
    }
}
