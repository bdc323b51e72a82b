/*
 * Hosts the watchface widgets screen for one device. launch stores the device in the intent
 * through populateIntent2, and createInitialFragment builds the widgets fragment from the id and
 * type that the base activity reads back.
 */
package com.ralrevio.boltcompanion.ui.watchface;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltActivity;

public class BCBoltWatchfaceWidgetsActivity extends BoltActivity {

    public static void launch(@NonNull Context ctx, @NonNull BoltDevice bolt) {
        Intent intent = new Intent(ctx, BCBoltWatchfaceWidgetsActivity.class);
        BoltActivity.populateIntent2(intent, bolt);
        ctx.startActivity(intent);
    }

    @Override
    protected @Nullable Fragment createInitialFragment() {
        return BoltWatchfaceWidgetsFragment.newInstance(getBoltId(), getBoltType());
    }
}
