package app.ui.dialog;

import android.Manifest;
import android.app.Activity;

import androidx.annotation.NonNull;

import app.helpers.PermissionHelper;

/**
 * Asks for the permissions that relaying calls and messages to the device needs: phone state,
 * SMS, contacts and the call log. Only the missing ones are asked for.
 */
public final class PermissionDialogs {

    private static final int REQUEST_CODE = 0x7100;

    private PermissionDialogs() {
    }

    public static void show(@NonNull Activity activity) {
        PermissionHelper.requestPermissionsIfNeeded(activity, REQUEST_CODE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG);
    }
}
