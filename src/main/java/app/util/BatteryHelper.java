/*
 * Reads battery state from the sticky ACTION_BATTERY_CHANGED broadcast: registerReceiver with a
 * null receiver returns the last such intent without registering anything, and each getter
 * re-reads it on every call. getBatteryPercent can be overridden through a shared atomic value
 * written by setBatteryPercentOverride. registerBatteryReceiver is the one call that subscribes to
 * future updates.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import java.util.concurrent.atomic.AtomicInteger;

public class BatteryHelper {
    @NonNull
    private static final String TAG = "BatteryHelper";
    @NonNull
    private static final AtomicInteger percentOverride = new AtomicInteger(-2);

    public static int getVoltage(@NonNull final Context context) {
        final Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            return batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        }
        return -1;
    }

    public static float getBatteryPercent(@NonNull final Context context) {
        final int percent = percentOverride.get();
        if (percent >= -1) {
            Log2.warnDetail(TAG, "getBatteryPercent using override", percent);
            return percent;
        }
        final Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            Log2.error(TAG, "getBatteryPercent no intent ACTION_BATTERY_CHANGED");
            return -1;
        }
        final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The level is scaled to a percentage of EXTRA_SCALE and left unrounded. For example,
        // level 45 with scale 50 gives 90.0.
        return level * 100.0F / scale;
    }

    public static int getPluggedType(@NonNull final Context context) {
        final Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            final int pluggedType = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Plugged value 2 maps to 1, plugged value 3 maps to 2, anything else to 0
            if (pluggedType == BatteryManager.BATTERY_PLUGGED_USB) return 1;
            if (pluggedType == 3) return 2;
        }
        return 0;
    }

    @Nullable
    public static Boolean isPlugged(@NonNull final Context context) {
        final Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            final int pluggedType = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only AC and USB count as plugged. Wireless or an absent extra gives false, while
            // null means no battery intent was available.
            return pluggedType == BatteryManager.BATTERY_PLUGGED_AC || pluggedType == BatteryManager.BATTERY_PLUGGED_USB;
        }
        return null;
    }

    public static boolean isPluggedOrDefault(@NonNull final Context context, boolean returnIfNone) {
        final Boolean plugged = isPlugged(context);
        if (plugged != null) return plugged;
        return returnIfNone;
    }

    public static void registerBatteryReceiver(@NonNull final Context context, @Nullable final BroadcastReceiver receiver) {
        // With a real receiver this subscribes it until the caller unregisters it on the same
        // context. With null it only fetches the sticky intent and discards it.
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Overrides the reported battery percent; values below -1 disable the override.
     */
    public static void setBatteryPercentOverride(int percent) {
        Log2.warnDetail(TAG, "setBatteryPercentOverride", percent);
        percentOverride.set(percent);
    }
}
