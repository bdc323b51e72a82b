/*
 * An activity that shows the segment settings of the device whose id travels in its start intent.
 */
package com.ralrevio.boltcompanion.ui.segments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltActivity;

/**
 * Hosts the live segment settings of one device.
 */
public class BCSegmentsActivity extends BoltActivity {

    public static void launch(@NonNull Context context, @NonNull BoltDevice bolt) {
        Intent intent = new Intent(context, BCSegmentsActivity.class);
        // createInitialFragment reads the device id back through getBoltId.
        BoltActivity.populateIntent2(intent, bolt);
        context.startActivity(intent);
    }

    @Override
    @Nullable
    protected Fragment createInitialFragment() {
        return SegmentsCfgFragment.newInstance(getBoltId());
    }
}
