/*
 * Opens the planned-workout settings of one device: launch stores the device in the intent, and
 * createInitialFragment builds the settings fragment for getBoltId().
 */
package com.ralrevio.boltcompanion;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltActivity;

/**
 * Hosts the planned-workout settings of one device.
 */
public class BCPlanCfgActivity extends BoltActivity implements PlanConfigFragment.ParentCallback {

    public static void launch(@NonNull Context context, @NonNull BoltDevice bolt) {
        Intent intent = new Intent(context, BCPlanCfgActivity.class);
        // Must run before startActivity, or the new activity has no device to build its fragment
        // for.
        BoltActivity.populateIntent2(intent, bolt);
        context.startActivity(intent);
    }

    @Override
    @Nullable
    protected Fragment createInitialFragment() {
        return PlanConfigFragment.newInstance(getBoltId());
    }

    @Override
    public void close() {
        // PlanConfigFragment calls this through ParentCallback.
        finish();
    }
}
