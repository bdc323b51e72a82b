/*
 * Screen that hosts the Bolt watchface configuration fragment for one device.
 */
package com.ralrevio.boltcompanion.ui.watchface;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltActivity;

public class BCBoltWatchfaceCfgActivity extends BoltActivity {

    public static void launch(@NonNull Context ctx, @NonNull BoltDevice boltId) {
        Intent intent = new Intent(ctx, BCBoltWatchfaceCfgActivity.class);
        // populateIntent2 stores the device in the intent; BoltActivity's getBoltId and
        // getBoltType are then used to build the fragment.
        BoltActivity.populateIntent2(intent, boltId);
        ctx.startActivity(intent);
    }

    @Override
    @Nullable
    protected Fragment createInitialFragment() {
        return BCBoltWatchfaceCfgFragment.newInstance(getBoltId(), getBoltType());
    }
}
