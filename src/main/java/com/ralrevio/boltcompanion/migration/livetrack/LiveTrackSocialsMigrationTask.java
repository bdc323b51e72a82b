/*
 * A one-off migration task that turns off automatic Facebook and Twitter posting in the shared
 * config. It runs on the calling thread, needs no network, and is keyed by its TAG string.
 */
package com.ralrevio.boltcompanion.migration.livetrack;

import android.content.Context;

import androidx.annotation.NonNull;

import app.config2.StdCfgManager;
import app.migration.MigrationManager;
import app.migration.MigrationTask;

/**
 * Turns off the live track social auto-post settings.
 */
public class LiveTrackSocialsMigrationTask extends MigrationTask {

    @NonNull
    private static final String TAG = "BCMigrationTask_LiveTrackSocials";

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    @NonNull
    protected String getKey() {
        return TAG;
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

    @Override
    public void run(@NonNull Context context, @NonNull MigrationManager.MigrationCallback migrationCallback) {
        StdCfgManager cfgManager = StdCfgManager.getInstance();
        cfgManager.setAutoPostFacebook(false);
        cfgManager.setAutoPostTwitter(false);
        // Reports success right after the two setters without checking any result.
        succeed(migrationCallback);
    }
}
