/*
 * Runs a foreground service that shows a database-update progress notification while migrations
 * run. onStartCommand posts the notification at 0 percent. showNotification builds the
 * notification once and promotes the service to the foreground with it, then posts later progress
 * under the same id. stopNotification takes the service out of the foreground, removes the
 * notification and drops the builder, and onDestroy calls it. The builder field is the only state,
 * and it is non-null exactly while this service has put itself in the foreground.
 */
package com.ralrevio.boltcompanion.migration;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import app.log.Log2;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.ManagerService;

public class BCMigrationManagerService extends ManagerService {

    @NonNull
    private static final String TAG = "BCMigrationManagerService";

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Opens BCMainActivity with its declared parent activities as the back stack. Request code 0
     * with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and refresh its
     * contents rather than creating another.
     */
    private static PendingIntent createMainPendingIntent(Context context) {
        Intent resultIntent = new Intent(context, BCMainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(BCMainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Only the first call after creation or after stopNotification builds the notification and
     * calls startForeground; later calls just change the progress bar.
     */
    void showNotification(int percent) {
        Log2.verbose(TAG, "showNotif", percent);

        // START A NOTIFICATION STYLE FOREGROUND SERVICE
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(BCMigrationManagerService.this);
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_av_loop);

            Resources resources = getResources();
            Bitmap largeIcon = BitmapFactory.decodeResource(resources, R.drawable.fragment_rides_row_triangle_blue);
            notificationBuilder.setLargeIcon(largeIcon);

            notificationBuilder.setContentTitle(getString(R.string.Updating_database));
            notificationBuilder.setTicker(getString(R.string.Updating_database));

            PendingIntent launchMainAppPI = createMainPendingIntent(this);
            notificationBuilder.setContentIntent(launchMainAppPI);

            // startForeground here and notify below use the same id, 17654, so each progress
            // update replaces the foreground notification instead of adding a second one.
            startForeground(17654, notificationBuilder.build());
            Log2.i(TAG, "showNotif startForeground");
        }

        // Values of 0 or less and 100 or more give an indeterminate bar. For example, the 0 from
        // onStartCommand shows an unfilled moving bar, while 40 shows a bar filled 40 of 100.
        boolean indeterminate = percent <= 0 || percent >= 100;

        // UPDATE THE PROGRESS PERCENTAGE
        notificationBuilder.setProgress(100, percent, indeterminate);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(17654, notificationBuilder.build());
    }

    void stopNotification() {
        if (notificationBuilder != null) {
            Log2.i(TAG, "stopNotif");
            // Passing true also removes the notification. Clearing the builder makes the next
            // showNotification call startForeground again.
            stopForeground(true);
            notificationBuilder = null;
        }
    }

    @Override
    public void onCreate() {
        Log2.i(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Calls startForeground promptly, which a service launched with startForegroundService
        // must do.
        showNotification(0);
        // If the process is killed, the system does not restart this service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log2.i(TAG, "onDestroy");
        stopNotification();
        super.onDestroy();
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
