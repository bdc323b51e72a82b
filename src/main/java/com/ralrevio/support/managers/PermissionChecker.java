package com.ralrevio.support.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

/**
 * Checks the permissions that background work needs. Doze: live tracking keeps running while the
 * phone sleeps only when the app is excluded from battery optimisation.
 */
public class PermissionChecker {

    @NonNull
    private static final String TAG = "PermissionChecker";

    /**
     * True when the app is excluded from battery optimisation (always true before Android M).
     */
    public static boolean hasDozePermissions(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            Log2.error(TAG, "hasDozePermissions no power manager");
            return false;
        }
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * True when the app is already excluded from battery optimisation. Otherwise asks the user to
     * exclude it and returns false.
     */
    @SuppressLint("BatteryLife")
    public static boolean ensureDozePermissions(@Nullable Activity activity) {
        if (activity == null) {
            Log2.error(TAG, "ensureDozePermissions no activity");
            return false;
        }
        if (hasDozePermissions(activity)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log2.error(TAG, "ensureDozePermissions no settings screen", e);
        }
        return false;
    }
}
