/*
 * Builds and posts the warning that live tracking may stop while the app is still under battery
 * optimisation. build pairs a body tap that reopens the given activity with an action button that
 * opens the system battery optimisation list. show registers the channel on Android O and later,
 * then posts the result under a fixed id.
 */
package com.ralrevio.support.managers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;

/**
 * Tells the user that live tracking may stop because the app is not excluded from battery
 * optimisation (doze). The action opens the battery optimisation settings; a tap on the
 * notification opens the app with the live-track issue action (its settings tab).
 */
public class LiveTrackIssueNotification {

    @NonNull
    private static final String TAG = "LiveTrackIssueNotification";

    @NonNull
    private final Context context;

    @NonNull
    private final Class<? extends BaseActivity> activityClass;

    public LiveTrackIssueNotification(@NonNull Context context, @NonNull Class<? extends BaseActivity> activityClass) {
        this.context = context;
        this.activityClass = activityClass;
    }

    @NonNull
    Notification build() {
        Intent launch = new Intent(context, activityClass);
        // The channel id doubles as the intent action, so the opened activity can tell this launch
        // from an ordinary one through getAction.
        launch.setAction(StdAppNotifManager.LIVE_TRACK_ISSUE_CHANNEL);
        // With NEW_TASK and CLEAR_TOP, an instance already in the task is brought forward and the
        // screens above it are closed, instead of a second copy being stacked.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT refreshes a matching pending intent instead of keeping a stale one.
        // FLAG_IMMUTABLE stops whoever fires it from filling in the intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent settings = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent settingsIntent = PendingIntent.getActivity(context, 1, settings,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The same text serves as the collapsed line and the expanded big-text body, so the long
        // message can still be read in full.
        String text = context.getString(R.string.Live_track_doze_mode_on);
        return new NotificationCompat.Builder(context, StdAppNotifManager.LIVE_TRACK_ISSUE_CHANNEL)
                .setSmallIcon(R.drawable.ic_cloud_error_icon)
                .setContentTitle(context.getString(R.string.Share_Live_Track_link))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .addAction(0, context.getString(R.string.Live_track_go_to_settings), settingsIntent)
                .build();
    }

    public void show() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            Log2.error(TAG, "show no notification manager");
            return;
        }
        // Channels exist only from Android O, and creating one with an existing id does not add a
        // duplicate, so each show call can do it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(StdAppNotifManager.LIVE_TRACK_ISSUE_CHANNEL,
                    "Live tracking", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // A fixed id means a repeat warning replaces the earlier one instead of adding a second.
        manager.notify(StdAppNotifManager.LIVE_TRACK_ISSUE_NOTIF_ID, build());
    }
}
