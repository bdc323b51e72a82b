/*
 * Builds and posts the notice shown when an upload needs a cloud login. build pairs a body tap
 * that reopens the given activity with two buttons. Each button broadcasts to
 * StdAppNotifManager.StdNotificationReceiver, and createActionIntent marks its choice with a
 * boolean extra. show posts the result under a fixed id.
 */
package com.ralrevio.support.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;

/**
 * Tells the user that a workout could not go to the cloud because no cloud account is logged in,
 * with actions to log in or sign up (handled by StdAppNotifManager.StdNotificationReceiver). A tap
 * on the notification opens the app.
 */
public class NoCloudIdNotification {

    @NonNull
    private static final String TAG = "NoCloudIdNotification";

    @NonNull
    private final Context context;

    @NonNull
    private final Class<? extends BaseActivity> activityClass;

    public NoCloudIdNotification(@NonNull Context context, @NonNull Class<? extends BaseActivity> activityClass) {
        this.context = context;
        this.activityClass = activityClass;
    }

    @NonNull
    private PendingIntent createActionIntent(@NonNull String actionKey, int requestCode) {
        Intent intent = new Intent(context, StdAppNotifManager.StdNotificationReceiver.class);
        intent.putExtra(actionKey, true);
        // Both buttons target the same receiver and differ only in the extra. The system ignores
        // extras when it matches pending intents, so the distinct request codes 1 and 2 keep the
        // two apart. Without them, FLAG_UPDATE_CURRENT would overwrite one button's extra with the
        // other's.
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @NonNull
    Notification build() {
        Intent launch = new Intent(context, activityClass);
        // An existing instance is brought forward with the screens above it closed, instead of a
        // new one being stacked. Request code 0 keeps this intent apart from the two button
        // intents.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(context, "StdAppNotifManager")
                .setSmallIcon(R.drawable.ic_cloud_error_icon)
                .setContentTitle(context.getString(R.string.Wahoo_Fitness_Cloud_log_in_required))
                .setContentText(context.getString(R.string.Wahoo_cloud_account_required_to_upload))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .addAction(0, context.getString(R.string.LOG_IN),
                        createActionIntent(StdAppNotifManager.StdNotificationReceiver.ACTION_CLOUD_LOG_IN, 1))
                .addAction(0, context.getString(R.string.SIGN_UP),
                        createActionIntent(StdAppNotifManager.StdNotificationReceiver.ACTION_CLOUD_SIGN_UP, 2))
                .build();
    }

    public void show() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            Log2.error(TAG, "show no notification manager");
            return;
        }
        // The fixed id makes a repeat notice replace the one already shown.
        manager.notify(StdAppNotifManager.CLOUD_LOGIN_NOTIF_ID, build());
    }
}
