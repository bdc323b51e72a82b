package com.ralrevio.boltcompanion.migration;

import android.content.Context;

import androidx.annotation.NonNull;

import app.migration.CloudWorkoutUploadTask;
import app.migration.CloudWorkoutUploadV2Task;
import app.migration.MigrationTask;
import app.migration.localworkout.LocalWorkoutTransferMigrationTask;
import app.migration.periodsession.PeriodSessionMigrationTask;
import app.util2.SafeList;

import com.ralrevio.boltcompanion.migration.livetrack.LiveTrackSocialsMigrationTask;
import com.ralrevio.boltcompanion.migration.routes.MoveRoutesMigrationTask;

public class MigrationManager extends app.migration.MigrationManager {

    @NonNull
    private static final String TAG = "BCMigrationManager";

    public MigrationManager(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Registers this app's migration tasks in the order added. LiveTrackSocials and MoveRoutes
     * both report priority 0 and need no network.
     */
    @Override
    protected void populateTasks(@NonNull SafeList<MigrationTask> tasks) {
        tasks.add(new PeriodSessionMigrationTask());
        tasks.add(new CloudWorkoutUploadTask());
        tasks.add(new LocalWorkoutTransferMigrationTask());
        tasks.add(new LiveTrackSocialsMigrationTask());// Disable social posting
        tasks.add(new CloudWorkoutUploadV2Task());
        tasks.add(new MoveRoutesMigrationTask()); // Move routes from public folder to private folder
    }
}
