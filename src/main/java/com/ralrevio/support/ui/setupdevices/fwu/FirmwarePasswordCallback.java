/*
 * Checks the text typed into the firmware password dialog and, on a match, starts the same update
 * launch that FirmwareItemClickListener would start directly.
 */
package com.ralrevio.support.ui.setupdevices.fwu;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.ralrevio.boltcompanion.R;
import app.ui.dialog.SnackbarHelper;

import com.ralrevio.support.view.Dialogs;

class FirmwarePasswordCallback extends Dialogs.TextInputCallback {
    final FirmwareItemClickListener listener;
    final String password;

    FirmwarePasswordCallback(FirmwareItemClickListener listener, String password) {
        this.listener = listener;
        this.password = password;
    }

    /**
     * The comparison is exact and case-sensitive, and no retry is offered. On a mismatch a
     * snackbar shows ff_error_not_supported, anchored on the listener's itemView, which is the
     * fragment's root view.
     */
    @Override // Dialogs.TextInputCallback
    protected void onSubmit(@NonNull String input) {
        if (input.equals(password)) {
            // These branches mirror FirmwareItemClickListener.onClick, so a change to one launch
            // path needs the same change in the other.
            if (null != listener.fragment.sensor) {
                UIFwuActivity.launchForSensorWithVersion(listener.activity, listener.fragment.sensor.getSensorId(), listener.firmware.getVersionName());
            } else if (null != listener.fragment.proxySensor && null != listener.fragment.remoteSensor) {
                UIFwuActivity.launchForRemoteSensorFull(listener.activity, listener.fragment.proxySensor.getSensorId(), listener.fragment.remoteSensor.getSensorId(), listener.fragment.updateProxy, listener.firmware.getVersionName());
            }
        } else {
            Activity activity = listener.fragment.getHostActivity();
            SnackbarHelper.show(activity, listener.itemView, listener.fragment.getStringRes(R.string.ff_error_not_supported), null, null);
        }
    }
}
