/*
 * Opens the screen for choosing which buttons zoom one device's map. start() hands the device to
 * BoltActivity.populateIntent2 on the launch intent, and createInitialFragment() then builds
 * BCBoltZoomLayoutFragment from getBoltId() and getBoltType().
 */
package com.ralrevio.boltcompanion.ui.zoombuttonlayout;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltActivity;

/**
 * Hosts the choice of the buttons that zoom the map of one device.
 */
public class BCBoltZoomButtonLayoutActivity extends BoltActivity {

    public static void start(@NonNull Context context, @NonNull BoltDevice bolt) {
        Intent intent = new Intent(context, BCBoltZoomButtonLayoutActivity.class);
        BoltActivity.populateIntent2(intent, bolt);
        context.startActivity(intent);
    }

    @Override
    @Nullable
    protected Fragment createInitialFragment() {
        return BCBoltZoomLayoutFragment.newInstance(getBoltId(), getBoltType());
    }
}
