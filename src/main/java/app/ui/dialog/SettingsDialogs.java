package app.ui.dialog;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;

import app.log.Log2;

/**
 * Opens the system screens where the user turns on what the app needs: the app's own settings
 * (its permissions), location services and Bluetooth.
 */
public final class SettingsDialogs {

    private static final String TAG = "SettingsDialogs";

    private SettingsDialogs() {
    }

    private static void start(@NonNull Activity activity, @NonNull Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log2.error(TAG, "start no screen for", intent.getAction());
        }
    }

    public static void openAppSettings(@NonNull Activity activity) {
        start(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    public static void openLocationSettings(@NonNull Activity activity) {
        start(activity, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Asks the system to turn Bluetooth on.
     */
    public static void requestEnableBluetooth(@NonNull Activity activity) {
        start(activity, new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    public static void enableBluetooth(@NonNull Activity activity) {
        requestEnableBluetooth(activity);
    }
}
