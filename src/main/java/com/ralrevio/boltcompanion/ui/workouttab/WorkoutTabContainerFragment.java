/*
 * Chooses which child fragment fills the workout tab content area and keeps the action bar and
 * status bar in step with it. getWorkoutScreenType reduces activity, sensor queries, permission,
 * Bluetooth adapter, primary device and session state to one of four screen codes. refreshView
 * maps that code to a live, device, empty or no-device fragment, and replaces the child only when
 * its type differs or a replacement is forced; otherwise the two empty fragments are refreshed in
 * place. It runs on view creation and from the WorkoutTabHost callbacks, and tab visibility
 * reported through setUserVisibleHint is passed down to the current child.
 */
package com.ralrevio.boltcompanion.ui.workouttab;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import app.util.DisplayUtils;
import app.fit.session.StdSessionManager;
import app.sensor.std.SensorFinder;
import app.helpers.PermissionHelper;
import app.ble.queue.adapter.BluetoothAdapterFactory;
import app.log.Log2;
import app.sensor.std.SensorFinderQuery;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.support.managers.BaseActivity;
import com.ralrevio.support.managers.StdFragment;

import java.util.Collection;

/**
 * The host container for the workout screen for either planned or live data.
 * <p>
 * It is responsible for deciding which fragment to display depending on the
 * selected device and information in that device.
 */
public class WorkoutTabContainerFragment extends Fragment implements WorkoutTabHost {

    @NonNull
    private static final String TAG = "BCWorkoutTabContainerFragment";

    /**
     * Private codes returned by getWorkoutScreenType and compared only in refreshView; their
     * values matter only in being distinct.
     */
    private static final int SCREEN_WORKOUT = 10;
    private static final int SCREEN_DEVICE = 11;
    private static final int SCREEN_EMPTY = 12;
    private static final int SCREEN_UNAVAILABLE = 13;

    /**
     * Order matters here. A missing activity or an empty query list gives the unavailable screen
     * before permission or device is checked. Missing fine location, a disabled adapter or no
     * primary device then gives the empty screen. A workout recorded on the phone shows the live
     * screen also while the device is out of reach, so that the ride can be ended.
     */
    private int getWorkoutScreenType() {
        Activity activity = getActivity();
        if (activity == null) {
            Log2.error(TAG, "getWorkoutScreenType activity is null");
            return SCREEN_UNAVAILABLE;
        }

        Collection<SensorFinderQuery> queries = SensorFinder.getInstance().getQueries();
        if (queries.isEmpty()) {
            return SCREEN_UNAVAILABLE;
        }

        PrimaryBoltManager primaryBoltManager = PrimaryBoltManager.getInstance();
        BoltDevice primaryBolt = primaryBoltManager.getPrimaryBolt(false);

        boolean hasFineLocation = PermissionHelper.hasFineLocation(activity);
        // Short-circuit: without fine location the adapter is never queried and the flag stays
        // false.
        boolean bluetoothAdapterEnabled = hasFineLocation && BluetoothAdapterFactory.getAdapter().isEnabled();

        if (!hasFineLocation || !bluetoothAdapterEnabled || primaryBolt == null) {
            return SCREEN_EMPTY;
        } else if (StdSessionManager.getInstance().hasWorkout() ||
                (primaryBolt.isConnectedState() && primaryBolt.getTransferToken() != null)) {
            return SCREEN_WORKOUT;
        } else {
            return SCREEN_DEVICE;
        }
    }

    /**
     * Refreshes without forcing, so an already shown fragment of the right type is kept.
     */
    public void refresh() {
        refreshView(false);
    }

    /**
     * With forceReplace true the child is rebuilt even when its type is unchanged.
     */
    @Override
    public void notifyBoltChanged(boolean forceReplace) {
        refreshView(forceReplace);
    }

    @Override
    public void notifyContentChanged() {
        refresh();
    }

    /**
     * The host activity must be a BaseActivity, since it is cast to one for the support action
     * bar. Without an action bar the method logs and leaves the current child as it is.
     */
    public void refreshView(boolean forceReplace) {
        Activity activity = getActivity();
        if ((isDetached()) || (activity == null)) {
            return;
        }

        int type = getWorkoutScreenType();

        StdFragment desiredFragment;
        FragmentManager fm = getChildFragmentManager();
        if (fm == null) {
            Log2.error(TAG, "refreshView fm is null");
            return;
        }
        ActionBar actionBar = ((BaseActivity) activity).getSupportActionBar();
        if (actionBar == null) {
            Log2.error(TAG, "refreshView supportActionBar is null");
            return;
        }

        // The child already in the content container decides whether a new fragment is needed.
        Fragment fragment = fm.findFragmentById(R.id.bc_wtcf_content);
        switch (type) {
            case SCREEN_WORKOUT:
                // Bar changes are made only while this tab is visible, so a background refresh
                // leaves the bars alone. A BCMainActivity host handles them through
                // onVisibilityChanged; any other host shows or hides the action bar directly.
                if (getUserVisibleHint()) {
                    DisplayUtils.setLightStatusBar(activity);
                    if (activity instanceof BCMainActivity) {
                        ((BCMainActivity) activity).onVisibilityChanged(true);
                    } else {
                        actionBar.show();
                    }
                }

                if (forceReplace || !(fragment instanceof WorkoutTabLiveFragment)) {
                    desiredFragment = new WorkoutTabLiveFragment();
                } else {
                    return;
                }
                break;
            // The device screen is the only one that hides the bar (false or hide); every other
            // screen shows it.
            case SCREEN_DEVICE:
                if (getUserVisibleHint()) {
                    DisplayUtils.setLightStatusBar(activity);
                    if (activity instanceof BCMainActivity) {
                        ((BCMainActivity) activity).onVisibilityChanged(false);
                    } else {
                        actionBar.hide();
                    }
                }

                if (forceReplace || !(fragment instanceof WorkoutTabFragment)) {
                    desiredFragment = new WorkoutTabFragment();
                } else {
                    return;
                }
                break;
            case SCREEN_EMPTY:
                if (getUserVisibleHint()) {
                    DisplayUtils.setLightStatusBar(activity);
                    if (activity instanceof BCMainActivity) {
                        ((BCMainActivity) activity).onVisibilityChanged(true);
                    } else {
                        actionBar.show();
                    }
                }

                // When an empty fragment is already shown and no replacement is forced, its
                // refreshView reloads its status and the method returns without a transaction.
                if (forceReplace || !(fragment instanceof WorkoutTabEmptyFragment)) {
                    desiredFragment = new WorkoutTabEmptyFragment();
                } else {
                    ((WorkoutTabEmptyFragment) fragment).refreshView();
                    return;
                }
                break;
            case SCREEN_UNAVAILABLE:
                if (getUserVisibleHint()) {
                    DisplayUtils.setLightStatusBar(activity);
                    if (activity instanceof BCMainActivity) {
                        ((BCMainActivity) activity).onVisibilityChanged(true);
                    } else {
                        actionBar.show();
                    }
                }

                // As for the empty screen, an existing no-device fragment only updates its empty
                // state instead of being replaced.
                if (forceReplace || !(fragment instanceof WorkoutTabEmptyNoDeviceFragment)) {
                    desiredFragment = new WorkoutTabEmptyNoDeviceFragment();
                } else {
                    ((WorkoutTabEmptyNoDeviceFragment) fragment).updateEmptyState();
                    return;
                }
                break;
            // Any other code is logged and handled like the unavailable screen.
            default:
                Log2.error(TAG, "BCWorkoutTabContainerFragment invalid workout tab screen type");
                if (getUserVisibleHint()) {
                    DisplayUtils.setLightStatusBar(activity);
                    if (activity instanceof BCMainActivity) {
                        ((BCMainActivity) activity).onVisibilityChanged(true);
                    } else {
                        actionBar.show();
                    }
                }

                if (forceReplace || !(fragment instanceof WorkoutTabEmptyNoDeviceFragment)) {
                    desiredFragment = new WorkoutTabEmptyNoDeviceFragment();
                } else {
                    ((WorkoutTabEmptyNoDeviceFragment) fragment).updateEmptyState();
                    return;
                }
                break;
        }
        // commitAllowingStateLoss lets the replace go through even after the activity has saved
        // its state, at the cost that the change can be lost if that saved state is restored.
        fm.beginTransaction().replace(R.id.bc_wtcf_content, desiredFragment).commitAllowingStateLoss();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bc_workout_tab_container_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first child is chosen as soon as the container view exists.
        refresh();
    }

    @Override
    public void setUserVisibleHint(boolean isUserVisible) {
        // Forwarding to the current child lets it react to tab changes too; for example, the empty
        // fragment resets its background sizing when hidden.
        super.setUserVisibleHint(isUserVisible);
        // Before attachment the child is not told of the change.
        if (getActivity() == null) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        if (fm == null) {
            Log2.error(TAG, "setUserVisibleHint fm is null");
            return;
        }

        Fragment fragment = fm.findFragmentById(R.id.bc_wtcf_content);
        if (fragment != null) {
            fragment.setUserVisibleHint(isUserVisible);
        }
    }
}
