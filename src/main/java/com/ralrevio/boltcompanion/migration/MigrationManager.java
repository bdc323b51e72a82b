/*
 * Gives the shared migration manager this app's migration tasks and ties the progress service's
 * lifetime to task execution. When a task starts while the manager reports busy, it starts
 * BCMigrationManagerService, as a foreground service on API 26 and later. When no tasks remain it
 * stops that service, whose onDestroy removes the progress notification.
 */
package com.ralrevio.boltcompanion.migration;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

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

    @Override
    protected void populateTasks(@NonNull SafeList<MigrationTask> tasks) {
        // Only PeriodSession, CloudWorkoutUpload and the other shared tasks come from
        // app.migration; LiveTrackSocials and MoveRoutes are this app's own tasks.
        tasks.add(new PeriodSessionMigrationTask());
        tasks.add(new CloudWorkoutUploadTask());
        tasks.add(new LocalWorkoutTransferMigrationTask());
        tasks.add(new LiveTrackSocialsMigrationTask());// Disable social posting
        tasks.add(new CloudWorkoutUploadV2Task());
        tasks.add(new MoveRoutesMigrationTask()); // Move routes from public folder to private folder
    }

    /** A task still running after run() returned shows the progress notification until the chain ends. */
    @Override
    protected void onTaskStarted(@NonNull MigrationTask nextTask) {
        // The service starts only while the manager reports busy, so a task that starts when the
        // manager is not busy shows no notification.
        if (isBusy()) {
            Intent intent = new Intent(getAppContext(), BCMigrationManagerService.class);
            // From API 26 a background app must use startForegroundService. The service then has
            // to call startForeground, which its onStartCommand does through showNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getAppContext().startForegroundService(intent);
            } else {
                getAppContext().startService(intent);
            }
        }
    }

    @Override
    protected void onNoTasksRemaining(int remaining) {
        // Stopping the service triggers its onDestroy, which leaves the foreground and clears the
        // notification.
        getAppContext().stopService(new Intent(getAppContext(), BCMigrationManagerService.class));
    }
}
