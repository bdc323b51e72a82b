/*
 * A broadcast receiver that reminds the user to charge a device. It reads the boltId extra and
 * looks up that device's stored battery level through BCApplication's core component. It posts a
 * notification only when the level is under 50: below 25 it uses the low text and the 25 icon, and
 * from 25 to 49 the about-half text and the 50 icon. Every notification uses id 1765, so a new one
 * replaces the one before.
 */
package com.ralrevio.boltcompanion.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import app.bolt.sync.BoltCfgManager;

import com.ralrevio.boltcompanion.BCApplication;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;

public class BCBatteryNotifPublisher extends BroadcastReceiver {
    public BCBatteryNotifPublisher() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives null, which is passed to getBoltBattery as it is.
        String boltId = intent.getStringExtra("boltId");
        BoltCfgManager bccfg = BCApplication.getCoreComponent();

        String text = null;
        int icon = 0;

        int level = bccfg.getBoltBattery(boltId);

        // A level of 10 takes this branch; 30 takes the next one; 50 or more leaves text null and
        // nothing is shown.
        if (level < 25) {
            text = context.getString(R.string.Battery_level_low_Charge_your_ELEMNT);
            icon = R.drawable.ic_stat_device_battery_25;
        } else if (level < 50) {
            text = context.getString(R.string.Battery_level_about_half_Charge_your_ELEMNT);
            icon = R.drawable.ic_stat_device_battery_50;
        }

        if (text != null) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(icon);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notif_large_icon_blue_cyclist));
            mBuilder.setContentTitle(context.getString(R.string.Wahoo_ELEMNT));
            mBuilder.setContentText(text);
            mBuilder.setTicker(text);
            // A when value of 0 sets the notification time to the epoch instead of now.
            // Auto-cancel removes the notification once it is tapped.
            mBuilder.setWhen(0);
            mBuilder.setAutoCancel(true);

            // Tapping on the notification will bring the app to the foreground
            Intent mainIntent = new Intent(context, BCMainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every broadcast reuse the same
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
            // BigTextStyle shows the full message when the notification is expanded, not just one
            // truncated line.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

            // Display the notification
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final Notification notification = mBuilder.build();
            mNotificationManager.notify(1765, notification);
        }
    }
}
