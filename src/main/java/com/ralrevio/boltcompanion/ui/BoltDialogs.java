/*
 * Builds a set of dialogs about the Bolt device on top of the Dialogs helper, plus the text for an
 * update progress line. Most methods only choose title and message resources. showWifiRequired and
 * showUnpairConfirm also attach callbacks that act only when the user presses the positive button.
 */
package com.ralrevio.boltcompanion.ui;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.sensor.std.StdSensorProfileManager;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.wifi.BCWifiActivity;
import com.ralrevio.support.view.Dialogs;

/**
 * Utility class to build a set of related/reusable dialogs.
 */
public class BoltDialogs {

    @NonNull
    private static final String LOG_TAG = "BCUserRequest";

    @NonNull
    public static String getUpdateText(@NonNull Context context, int downloadPercent, int updatePercent) {
        final String text;
        // Tested before the downloading branch, so (0,0) shows UPDATING rather than a downloading
        // text at 0.
        if (downloadPercent == 0 && updatePercent == 0) {
            text = context.getString(R.string.UPDATING);
        } else if (downloadPercent != 100 && updatePercent == 0) {
            text = String.format(context.getString(R.string.DOWNLOADING_XYZ), downloadPercent);
        } else if (downloadPercent == 100 && updatePercent == 0) {
            text = context.getString(R.string.UPDATING);
        } else if (downloadPercent == 100 && updatePercent != 100) {
            text = String.format(context.getString(R.string.UPDATING_XYZ), updatePercent);
        } else if (downloadPercent == 100) {
            text = context.getString(R.string.UPDATE_COMPLETE);
        } else {
            text = "ERROR " + downloadPercent + " " + updatePercent;
        }
        return text;
    }

    public static void showFeatureNotSupported(@NonNull Context context) {
        int title = R.string.FEATURE_NOT_SUPPORTED;
        int msg = R.string.Your_ELEMNT_does_not_support_this_feature;
        Dialogs.showOkDialog(context, 0, title, msg);
    }

    public static void showElemntNotFound(@NonNull Context context) {
        int title = R.string.ELEMNT_NOT_FOUND;
        int msg = R.string.Please_ensure_it_is_powered_on_and_nearby;
        Dialogs.showOkDialog(context, 0, title, msg);
    }

    public static void showElemntNotFoundWithRetry(@NonNull Context context,
            @NonNull Dialogs.ButtonCallback callback) {
        int title = R.string.ELEMNT_NOT_FOUND;
        int msg = R.string.Please_ensure_it_is_powered_on_and_nearby;
        int ok = R.string.display_cfg_ok;
        // Only a positive button label is supplied. The caller's callback decides what a retry
        // does.
        Dialogs.showConfirmDialog(context, 0, title, msg, ok, null, callback);
    }

    public static void showWifiBlocked(@NonNull Context context) {
        int title = R.string.WiFi;
        int msg = R.string.Cannot_configure_WiFi_while_tracking_a_ride;
        Dialogs.showOkDialog(context, 0, title, msg);
    }

    public static void showWifiRequired(@NonNull final Activity activity,
            @NonNull final BoltDevice bolt) {
        Dialogs.showOkCancelDialog(activity, 0, R.string.WIFI_REQUIRED,
                R.string.FWU_Update_available_no_wifi,
                new Dialogs.ButtonCallback() {
                    @Override
                    protected void onPositive() {
                        // If the device holds a transfer token, the blocked-Wi-Fi dialog is shown
                        // instead of opening BCWifiActivity.
                        if (bolt.getTransferToken() != null) {
                            BoltDialogs.showWifiBlocked(activity);
                        } else {
                            BCWifiActivity.start(activity, bolt, true);
                        }
                    }
                });
    }

    public static void showUnpairConfirm(@NonNull Context context, @NonNull String name,
            @NonNull final String sensorId) {
        // Every "{1}" in the message resource is replaced literally with the device name.
        final String msg = context.getString(R.string.Unpair_ELEMNT_q).replace("{1}", name);
        final int posTextNew = R.string.Unpair;
        // The error_red colour is resolved from the context and applied to the Unpair button.
        final int posColorNew = ContextCompat.getColor(context, R.color.error_red);
        final int negTextNew = R.string.Cancel;
        Dialogs.showDialogWithButtonColors(
                context,
                R.drawable.ic_blue_bluetooth,
                msg,
                null,
                posTextNew,
                posColorNew,
                negTextNew,
                null,
                new Dialogs.ButtonCallback() {
                    @Override
                    protected void onPositive() {
                        // The unpair query is sent only when the user confirms. Cancel does
                        // nothing.
                        StdSensorProfileManager.getInstance().unpairQuery(sensorId, 65535);
                    }
                });
    }

}
