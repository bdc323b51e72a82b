/*
 * Decides what happens when a firmware row is tapped. The tap either launches the firmware update
 * screen directly or first asks for a password. The fragment, firmware, activity and view are all
 * held so that FirmwarePasswordCallback can reuse them after the dialog closes.
 */
package com.ralrevio.support.ui.setupdevices.fwu;

import android.app.Activity;
import android.view.View;

import app.firmware.FirmwareVersion;
import com.ralrevio.boltcompanion.R;
import app.util.AppEnv;

import com.ralrevio.support.view.Dialogs;

class FirmwareItemClickListener implements View.OnClickListener {
    final SelectFirmwareFragment fragment;
    final FirmwareVersion firmware;
    final Activity activity;
    final View itemView;

    FirmwareItemClickListener(SelectFirmwareFragment fragment, FirmwareVersion firmware, Activity activity, View view) {
        this.fragment = fragment;
        this.firmware = firmware;
        this.activity = activity;
        this.itemView = view;
    }

    /**
     * The password dialog is shown only when the firmware has a password and the app is not
     * debuggable. Debuggable builds skip the prompt even for protected firmware.
     */
    @Override
    public void onClick(View view) {
        String password = firmware.getPassword();
        if (null != password && !AppEnv.isDebuggable(activity)) {
            Dialogs.showTextInput(fragment.getHostActivity(), 0, R.string.Firmware_Upgrade, R.string.Please_enter_the_password_firmware_MORE,
                    null, null, new FirmwarePasswordCallback(this, password));
        } else {
            // A directly selected sensor takes precedence over the proxy and remote pair. If
            // neither is set, the tap does nothing.
            if (null != fragment.sensor) {
                UIFwuActivity.launchForSensorWithVersion(activity, fragment.sensor.getSensorId(), firmware.getVersionName());
            } else if (null != fragment.proxySensor && null != fragment.remoteSensor) {
                UIFwuActivity.launchForRemoteSensorFull(activity, fragment.proxySensor.getSensorId(), fragment.remoteSensor.getSensorId(), fragment.updateProxy, firmware.getVersionName());
            }
        }
    }
}
