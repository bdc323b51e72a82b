/*
 * Starts the 24/7 data screen for one device: launch stores the device in the start intent through
 * BoltActivity.populateIntent2 and starts the activity, which then opens My247DataFragment for
 * that device's id as its first screen.
 */
package com.ralrevio.boltcompanion.ui._247;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltActivity;

/**
 * Hosts the choice of the 24/7 data a watch records.
 */
public class BCMy247DataRnnrActivity extends BoltActivity {

    public static void launch(@NonNull Context context, @NonNull BoltDevice bolt) {
        Intent intent = new Intent(context, BCMy247DataRnnrActivity.class);
        BoltActivity.populateIntent2(intent, bolt);
        context.startActivity(intent);
    }

    @Override
    @Nullable
    protected Fragment createInitialFragment() {
        return My247DataFragment.newInstance(getBoltId());
    }
}
