package com.ralrevio.support.managers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sensor.std.BoltSensor;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;

import com.ralrevio.crux.product_specific.bolt.CruxBoltType;

/**
 * Watch support mode: while a connected watch is paired, the watch runs the workout and the phone
 * only supports it, so the phone leaves workout control and segments to the watch.
 */
public class WatchSupportModeManager extends StdManager {

    @NonNull
    private static final String TAG = "WatchSupportModeManager";

    /**
     * The manager registered with StdApp, or null when the app has none.
     */
    @Nullable
    public static WatchSupportModeManager getInstance() {
        return StdApp.getManagerOrNull(WatchSupportModeManager.class);
    }

    public WatchSupportModeManager(@NonNull Context context) {
        super(context);
    }

    /**
     * True while a watch is connected.
     */
    public boolean isSupportModeAvailable() {
        for (StdSensor sensor : StdSensorManager.getInstance().getSensors()) {
            if (sensor instanceof BoltSensor && sensor.isConnectedState()
                    && CruxBoltType.isWatch(((BoltSensor) sensor).getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Support mode runs whenever it is available.
     */
    public boolean isSupportModeActive() {
        return isSupportModeAvailable();
    }

    @Override
    protected void onStart3() {
    }

    @Override
    protected void onStop() {
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
