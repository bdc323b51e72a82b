/*
 * Static helpers for watch and notification-access checks: whether any given device is a watch
 * while the app profile is alpha plus on Android N or later, whether the app's notification
 * listener service is running, and a dialog that leads to the system notification-listener
 * settings. The methods share no state and can be called in any order.
 */
package com.ralrevio.boltcompanion.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import app.sensor.std.BoltSensor;
import app.util.AppEnv;
import app.log.Log2;
import app.config2.StdCfgManager;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.support.view.Dialogs;

import java.util.List;

public class PermissionChecker extends com.ralrevio.support.managers.PermissionChecker {

    @NonNull
    private static final String TAG = "BCPermissionChecker";

    /**
     * Null entries are skipped, so for example {null, watch} on Android N with an alpha-plus
     * profile gives true, while no watch at all gives false whatever the platform or profile.
     */
    public static boolean isAnyWatchAlphaPlus(@NonNull BoltDevice... boltDevices) {
        boolean isWatch = false;

        for (BoltSensor boltDevice : boltDevices) {
            if (boltDevice != null) {
                // OR-accumulating means a later non-watch device cannot clear an earlier match.
                isWatch |= CruxBoltType.isWatch(boltDevice.getType());
            }
        }

        // The profile is read only after the cheaper checks pass, because && short-circuits.
        return isWatch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && CruxAppProfileType.isAlphaPlus(StdCfgManager.getInstance().getAppProfile(null));
    }

    //
    // BCNotificationListener
    //

    public static boolean isNotificationListenerRunning(@NonNull Context context) {
        // Below Android M this always reports false without querying anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager == null) {
                Log2.error(TAG, "isNotificationServiceEnabled no notifManager");
                return false;
            }

            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if (manager == null) {
                return false;
            }

            // Integer.MAX_VALUE asks for every running service the system will report.
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

            if (services == null) {
                return false;
            }

            for (ActivityManager.RunningServiceInfo service : services) {
                ComponentName componentName = service.service;
                if (componentName == null) {
                    continue;
                }
                // The listener is matched by its fully qualified class name, so renaming or moving
                // that class makes this always return false.
                if (componentName.getClassName().equals("com.ralrevio.boltcompanion.service.BCNotificationListener")) {
                    return true;
                }
            }
        }

        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void showNotificationAccessDialog(@NonNull final Activity activity) {
        String title = AppEnv.getAppName(activity);
        int bodyResId = R.string.notification_permissions_needed;

        final Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");

        // If no activity can handle the settings intent, no dialog is shown and the caller gets no
        // signal.
        if (AppEnv.isIntentResolvable(activity, intent)) {
            Dialogs.showFullDialog(activity,
                    0, title,
                    null, bodyResId,
                    null, null, R.string.Take_me_there,
                    null, null, R.string.Cancel,
                    null, false,
                    new Dialogs.ButtonCallback() {
                        @Override
                        protected void onPositive() {
                            // A failure to open settings is logged rather than rethrown, so the
                            // dialog simply closes.
                            try {
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                Log2.error(TAG, "onConfirmation Exception", e);
                                e.printStackTrace();
                            }
                        }
                    }
            );
        }
    }
}
