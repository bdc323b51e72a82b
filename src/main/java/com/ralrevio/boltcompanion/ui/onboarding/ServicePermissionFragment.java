/*
 * Blocks onboarding until Bluetooth and location services are on and, when pairingRetry is set,
 * until fine location and camera permissions are granted. refreshView re-reads the state through
 * checkServicesEnabled and checkPermissionsEnabled, which store the results in the flag fields.
 * When everything required passes, refreshView calls onPermissionsGranted on the host; otherwise
 * it sets the description and shows a button for each missing item. onCreate reads pairingRetry
 * from the arguments, and onCreateView wires each button to a settings screen or permission
 * request before the first refresh. The request methods act on the flags left by the last check.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.ble.queue.adapter.BluetoothAdapterFactory;
import sensor.gps.GpsConnector;
import app.helpers.PermissionHelper;
import app.ui.dialog.SettingsDialogs;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;

/**
 *
 * Ensure Bluetooth is on.
 * Ensure Location Service is on.
 * Ensure we have Location Permissions.
 * Ensure we have Camera Permissions.
 *
 * <pre>
 * +----------------------------------+
 * | Allow Service(s) / Permission(s) |
 * | ROAM needs...                    |
 * |                                  |
 * |  - Bluetooth       (Turned on)   |
 * |  - Location Service(Turned on)   |
 * |  - Location Permission (Allow)   |
 * |  - Camera Permission (Allow)     |
 * +----------------------------------+
 */
public class ServicePermissionFragment extends StdFragment {

    @NonNull private static final String TAG = "BCOnboardingServicePermissionFragment";

    /**
     * Implemented by the host activity; getParent returns a host whose methods do nothing when the
     * activity lacks it.
     */
    public interface ServicePermissionHost {
        @Nullable BoltDevice getService();
        void onPermissionsGranted();
    }

    @NonNull private final ServicePermissionViews views = new ServicePermissionViews();

    /**
     * Flags written by the check methods and read by refreshView and the request methods; they
     * reflect only the most recent check.
     */
    private boolean bluetoothOn;
    private boolean locationOn;
    private boolean cameraPermission;
    private boolean locationPermission;
    private boolean locationRationale;
    private boolean cameraRationale;
    /**
     * Read from the arguments in onCreate; when false, permissions are never checked and count as
     * granted.
     */
    private boolean pairingRetry = false;

    protected static final int REQUEST_CODE = 1;

    /**
     * Stores the flag under the pairingRetry key, which onCreate reads back.
     */
    public static @NonNull ServicePermissionFragment newInstance(@NonNull Boolean pairingRetry) {
        ServicePermissionFragment f = new ServicePermissionFragment();
        Bundle b = new Bundle();
        b.putBoolean("pairingRetry", pairingRetry);
        f.setArguments(b);
        return f;
    }

    /**
     * Updates the view from the current services and permissions state.
     * Advances to the next screen if services and permissions are okay.
     */
    private void refreshView() {
        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "refreshView activity null");
            // getParent also reads getLiveActivity, so here it resolves to its do-nothing host and
            // the call only logs and returns.
            getParent().onPermissionsGranted();
            return;
        }
        boolean securityOkay = checkServicesEnabled();
        // Short-circuits: with pairingRetry false the permission check is skipped and the
        // permission flags keep their earlier values.
        boolean permissionsOkay = !pairingRetry || checkPermissionsEnabled();

        // There is no return after advancing, so the text and buttons below are still updated.
        if (securityOkay && permissionsOkay) {
            getParent().onPermissionsGranted();
        }

        // Bluetooth off with permissions held gives the services message; services on with a
        // permission missing, or everything passing, gives the permissions message.
        if (!securityOkay && !permissionsOkay) {
            views.descriptionView.setText(R.string.onboarding_services_and_permissions_needed);
        } else if (!securityOkay) {
            views.descriptionView.setText(R.string.onboarding_services_needed);
        } else {
            views.descriptionView.setText(R.string.onboarding_permissions_needed);
        }

        views.bluetoothButton.setVisibility(bluetoothOn ? View.GONE : View.VISIBLE);
        views.locationServiceButton.setVisibility(locationOn ? View.GONE : View.VISIBLE);
        // Both permission buttons hide whenever permissionsOkay is true, which includes the case
        // where pairingRetry is false.
        views.locationPermissionButton.setVisibility(locationPermission || permissionsOkay ? View.GONE : View.VISIBLE);
        views.cameraPermissionButton.setVisibility(cameraPermission || permissionsOkay ? View.GONE : View.VISIBLE);
    }

    @Override protected void refreshData() {
        super.refreshData();
        refreshView();
    }

    /**
     * Checks if all required services are enabled.
     * @return true if required services are enabled.
     */
    public boolean checkServicesEnabled() {
        // Both flags are rewritten on each call, so they follow the current system state.
        bluetoothOn = BluetoothAdapterFactory.getAdapter().isEnabled();
        locationOn = GpsConnector.isLocationServicesEnabled(getHostActivity());
        return bluetoothOn && locationOn;
    }

    /**
     * Checks whether we have necessary permissions and if we need permission rationale.
     * @return whether we have all necessary permissions.
     */
    public boolean checkPermissionsEnabled() {
        // Returns false without touching any flag when detached.
        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "checkPermissionsEnabled activity is null");
            return false;
        }
        locationPermission = PermissionHelper.hasFineLocation(activity);
        // The rationale flag is refreshed only while the permission is missing; once granted, its
        // old value is kept.
        if (!locationPermission) {
            locationRationale = PermissionHelper.needsRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        cameraPermission = PermissionHelper.hasPermissions(activity, Manifest.permission.CAMERA);
        if (!cameraPermission) {
            cameraRationale = PermissionHelper.needsRationale(activity, Manifest.permission.CAMERA);
        }
        return locationPermission && cameraPermission;
    }

    protected @NonNull ServicePermissionHost getParent() {
        Activity activity = getLiveActivity();

        if (activity instanceof ServicePermissionHost) {
            return (ServicePermissionHost) activity;
        } else {
            Log2.error(TAG, "getParent no parent");
            return new ServicePermissionHost() {
                @Override public @Nullable BoltDevice getService() {
                    return null;
                }

                @Override
                public void onPermissionsGranted() {

                }
            };
        }
    }

    /**
     * Does nothing once camera permission is held. With the rationale flag set it asks for fine
     * location and camera in one request; otherwise it opens the app's settings page, where the
     * user grants it by hand.
     */
    protected void requestCameraPermission(@NonNull Activity activity) {
        if (!cameraPermission){
            if (cameraRationale) {
                PermissionHelper.requestPermissionsIfNeeded(activity,REQUEST_CODE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA);
            }else{
                SettingsDialogs.openAppSettings(activity);
            }
        }
    }

    /**
     * With the rationale flag set, fine location is requested along with camera.
     * Otherwise app settings open. Does nothing once location permission is held.
     */
    protected void requestLocationPermission(@NonNull Activity activity) {
        if (!locationPermission){
            if (locationRationale) {
                PermissionHelper.requestPermissionsIfNeeded(activity,REQUEST_CODE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA);
            }else{
                SettingsDialogs.openAppSettings(activity);
            }
        }
    }

    /**
     * Only reads the pairingRetry argument, which is false when the key is absent.
     */
    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.info(TAG, "onCreate");

        Bundle b = getArgumentsOrNew();
        pairingRetry = b.getBoolean("pairingRetry");

    }

    @Override public @Nullable View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            Bundle savedInstanceState) {
        ServicePermissionViews v = views;
        View view = inflater.inflate(R.layout.bc_onboarding_enable_services_permissions_fragment, container, false);
        // This activity is captured by every button handler below.
        Activity activity = getHostActivity();
        v.descriptionView = StdFragment.findView(view, R.id.ui_onboarding_espf_enable_serv_perm_desc);
        v.bluetoothButton = StdFragment.findView(view, R.id.ui_onboarding_espf_turn_on_bluetooth_service);
        v.bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsDialogs.requestEnableBluetooth(activity);
            }
        });
        v.locationServiceButton = StdFragment.findView(view, R.id.ui_onboarding_espf_turn_on_location_service);
        v.locationServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsDialogs.openLocationSettings(activity);
            }
        });
        v.locationPermissionButton = StdFragment.findView(view, R.id.ui_onboarding_espf_request_location_permission);
        v.locationPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocationPermission(activity);
            }
        });
        v.cameraPermissionButton = StdFragment.findView(view, R.id.ui_onboarding_espf_request_camera_permission);
        v.cameraPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCameraPermission(activity);
            }
        });

        // The first refresh can call onPermissionsGranted right away when everything is already in
        // place.
        refreshView();

        return view;
    }

    @Override protected @NonNull String getLogTag() {
        return TAG;
    }

    private static class ServicePermissionViews {
        @NonNull TextView descriptionView;
        @NonNull UIButton bluetoothButton;
        @NonNull UIButton locationServiceButton;
        @NonNull UIButton locationPermissionButton;
        @NonNull UIButton cameraPermissionButton;
    }
}
