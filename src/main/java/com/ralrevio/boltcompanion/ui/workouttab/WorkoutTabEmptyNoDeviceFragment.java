/*
 * Shows a placeholder panel in the workout tab with one icon, title, description and action
 * button, chosen by the first unmet prerequisite: fine-location permission, then an enabled
 * Bluetooth adapter, then a paired device. onViewCreated binds the four views from the layout
 * inflated in onCreateView. onResume then calls updateEmptyState, so the panel is re-evaluated
 * each time the fragment returns to the foreground, for example after the user comes back from a
 * settings screen.
 */
package com.ralrevio.boltcompanion.ui.workouttab;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.ble.queue.adapter.BluetoothAdapterFactory;
import app.helpers.PermissionHelper;
import app.ui.dialog.SettingsDialogs;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.BCQrScanActivity;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;

/** Display when no device is connected. */
public class WorkoutTabEmptyNoDeviceFragment extends StdFragment {
    @NonNull
    private static final String TAG = "BCWorkoutTabEmptyNoDeviceFragment";

    /**
     * These four views are bound in onViewCreated and stay null until then, so updateEmptyState
     * does nothing before the view exists.
     */
    @Nullable private AppCompatImageView iconView;
    @Nullable private AppCompatTextView titleView;
    @Nullable private AppCompatTextView descView;
    @Nullable private UIButton actionButton;

    public WorkoutTabEmptyNoDeviceFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The panel is re-checked on every resume because permission and Bluetooth state can
        // change while another screen is in front.
        updateEmptyState();
    }

    /**
     * The method is public, so other code can call it too. It does nothing unless an activity is
     * attached, the fragment is not detached and all four views are bound.
     */
    public void updateEmptyState() {
        Activity activity = getActivity();
        if ((activity != null) && !isDetached() && (iconView != null) && (titleView != null) && (descView != null) && (actionButton != null)) {
            // Branch order sets the priority. If location is missing and Bluetooth is also off,
            // only the location prompt appears. Bluetooth is checked only once location is
            // granted.
            if (!PermissionHelper.hasFineLocation(activity)) {
                iconView.setImageResource(R.drawable.ic_location);
                titleView.setText(R.string.workout_tab_gps_disconnected_title);
                descView.setText(R.string.workout_tab_gps_disconnected_desc);
                actionButton.setText(R.string.SETTINGS);
                // Each call replaces the previous listener, so the button always matches the
                // branch currently shown. The listener uses the activity captured during this
                // call.
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SettingsDialogs.openLocationSettings(activity);
                    }
                });
            } else if (!BluetoothAdapterFactory.getAdapter().isEnabled()) {
                iconView.setImageResource(R.drawable.ic_bluetooth);
                titleView.setText(R.string.workout_tab_Bluetooth_Disabled);
                descView.setText(R.string.workout_tab_Bluetooth_turnon_desc);
                actionButton.setText(R.string.ENABLE_BLUETOOTH);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SettingsDialogs.enableBluetooth(activity);
                    }
                });
            } else {
                // Both prerequisites are met here, so the remaining case is that no device is set
                // up, and the button starts pairing through the QR scanner.
                iconView.setImageResource(R.drawable.ic_generic_computer);
                titleView.setText(R.string.settings_no_devices_paired);
                descView.setText(R.string.settings_pair_device_nag);
                actionButton.setText(R.string.settings_pair_a_device);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchQrScan();
                    }
                });
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bc_workout_tab_empty_no_devices_fragment, container, false);
    }

    @Override
    public void onViewCreated(@Nullable View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        iconView = findView(rootView, R.id.bc_wtendf_empty_icon);
        titleView = findView(rootView, R.id.bc_wtendf_empty_title);
        descView = findView(rootView, R.id.bc_wtendf_empty_desc);
        actionButton = findView(rootView, R.id.bc_wtendf_empty_button);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    private void launchQrScan() {
        BCQrScanActivity.launch(getHostActivity());
    }
}
