/*
 * Adds the profile id to the launch intent on top of the bolt extras written by populateIntent2,
 * and reads it back. When no id was put, 65535 is returned.
 */
package com.ralrevio.boltcompanion.ui;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.ralrevio.boltcompanion.service.BoltDevice;

/**
 * Specialized activity that supports shared code for profile activities.
 */
public abstract class BoltProfileActivity extends BoltActivity {


    protected static void putProfileExtras(@NonNull Intent intent, @NonNull BoltDevice bolt, int profileIdToEdit) {
        BoltActivity.populateIntent2(intent, bolt);
        intent.putExtra("profileIdToEdit", profileIdToEdit);
    }

    protected int getProfileIdToEdit() {
        return getLaunchIntent().getIntExtra("profileIdToEdit", 65535);
    }
}
