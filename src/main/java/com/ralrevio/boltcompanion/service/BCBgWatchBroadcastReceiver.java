/*
 * A broadcast receiver that hands every intent it gets to the BgWatchManager singleton. Static
 * helpers switch this receiver component on or off through the package manager. While it is
 * disabled, the system delivers no broadcasts to it until enable is called, and the setting
 * persists across app restarts.
 */
package com.ralrevio.boltcompanion.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import app.log.Log2;

public class BCBgWatchBroadcastReceiver extends BroadcastReceiver {

    @NonNull
    private static final String TAG = "BCBgWatchBroadcastReceiver";

    public static void disable(@NonNull Context context) {
        Log2.d(TAG, "disable");
        setComponentState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    public static void enable(@NonNull Context context) {
        Log2.d(TAG, "enable");
        setComponentState(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /**
     * Both enable and disable go through here, changing only this receiver's own component.
     */
    private static void setComponentState(@NonNull Context context, int state) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            Log2.e(TAG, "setState no packageManager");
            return;
        }

        // DONT_KILL_APP keeps the app process running when the component state changes.
        int flags = PackageManager.DONT_KILL_APP;

        ComponentName componentName = new ComponentName(context, BCBgWatchBroadcastReceiver.class);
        packageManager.setComponentEnabledSetting(componentName, state, flags);
    }

    public BCBgWatchBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log2.verbose(TAG, "<< onReceive", intent.getAction());
        // Does no filtering here; it forwards every action and leaves it to BgWatchManager to
        // decide what to do.
        BgWatchManager.getInstance().handleBroadcastIntent(intent);
    }
}
