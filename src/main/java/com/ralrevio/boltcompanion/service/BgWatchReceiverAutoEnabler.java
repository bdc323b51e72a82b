/*
 * Enables BCBgWatchBroadcastReceiver when a paired sensor's Bolt type is a watch. start attaches
 * the pairing listener with a context and stop detaches it. Each pairing event reaches the check
 * below, and anything that is not a watch is ignored.
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.product_specific.bolt.CruxBoltType;

import app.sensor.std.BCSensorUtils;
import app.sensor.std.StdSensorProfileManager;
import app.log.Log2;

/**
 * Enables the {@link BCBgWatchBroadcastReceiver} when a watch is paired.
 */
public class BgWatchReceiverAutoEnabler {

    @NonNull
    private static final String TAG = "BCBgWatchBroadcastReceiverAutoEnabler";

    @NonNull
    private final StdSensorProfileManager.ProfileBroadcasts sensorFinderListener = new StdSensorProfileManager.ProfileBroadcasts() {
        @Override
        protected void onFinderPaired(@NonNull String sensorName, @Nullable String finderQuery) {
            Integer boltDeviceType = BCSensorUtils.getBoltType(sensorName);

            // Pairings of any other device type leave the receiver's enabled state untouched.
            if (!CruxBoltType.isWatch(boltDeviceType)) {
                return;
            }

            // The context comes from the attached listener. Without one, enable cannot be called,
            // so the event is logged and dropped.
            Context context = getContext();
            if (context == null) {
                Log2.error(TAG, "onSensorFinderQueryPaired no context");
                return;
            }

            Log2.verbose(TAG, "<< StdSensorProfileManager onSensorFinderQueryPaired");
            Log2.info(TAG, "onSensorFinderQueryPaired enable BCBgWatchBroadcastReceiver");

            BCBgWatchBroadcastReceiver.enable(context);
        }
    };

    public void start(@NonNull Context context) {
        sensorFinderListener.attach(context);
    }

    public void stop() {
        sensorFinderListener.detach();
    }

}
