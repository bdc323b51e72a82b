/*
 * An activity that shows the details of power pedals, carrying both sensor ids in its start
 * intent. launch writes the int proxy id and the remote sensor id, and createInitialFragment reads
 * them back before building the details fragment.
 */
package com.ralrevio.boltcompanion.ui.sensors;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.boltcompanion.BoundServiceFragment;
import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;

/**
 * Hosts the details of power pedals paired to a device.
 */
public class BCPowerPedalsSensorDetailsActivity extends BoundServiceFragment {

    @NonNull
    private static final String TAG = "BCPowerPedalsSensorDetailsActivity";

    public static void launch(@NonNull Activity host, int proxySensorId, @NonNull CruxBoltSensorId remoteSensorId) {
        Intent intent = new Intent(host, BCPowerPedalsSensorDetailsActivity.class);
        intent.putExtra("proxySensorId", proxySensorId);
        // The keys proxySensorId and remoteId must match the ones read in createInitialFragment.
        remoteSensorId.populateIntent(intent, "remoteId");
        host.startActivity(intent);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        Intent intent = getStartIntent();
        CruxBoltSensorId remoteSensorId = CruxBoltSensorId.fromIntent(intent, "remoteId");
        if (remoteSensorId == null) {
            Log2.error(TAG, "createInitialFragment no remote sensor id");
            // Without the remote id no fragment is made.
            return null;
        }
        // A missing proxy id arrives as -1, while the remote id has already been checked for null.
        return BCPowerPedalsSensorDetailsFragment.newInstance(intent.getIntExtra("proxySensorId", -1), remoteSensorId);
    }
}
