/*
 * Opens the sound and vibration settings screen for one Bolt device. start puts the device into
 * the launch intent, createInitialFragment builds the settings fragment for that device's id, and
 * close finishes the activity when the fragment asks its Host to close.
 */
package com.ralrevio.boltcompanion.ui.soundsvibrations;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltActivity;

public class BCBoltSoundsVibrationsActivity extends BoltActivity implements SoundsVibrationsFragment.Host {

    public static void start(@NonNull Context ctx, @NonNull BoltDevice boltDevice) {
        Intent intent = new Intent(ctx, BCBoltSoundsVibrationsActivity.class);
        populateIntent2(intent, boltDevice);
        ctx.startActivity(intent);
    }

    @Override
    protected @Nullable Fragment createInitialFragment() {
        return SoundsVibrationsFragment.newInstance(getBoltId());
    }

    @Override
    public void close() {
        finish();
    }

}
