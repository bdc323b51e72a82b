package com.ralrevio.boltcompanion.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.view.View;
import android.service.notification.StatusBarNotification;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.DevicePairingTest;
import com.ralrevio.support.managers.StdAppService;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.notif.codec.NotifReqMultiStringCodec.MultiStringReq;
import app.notif.codec.NotifReqSingleStringCodec.SingleStringReq;
import device.StandInDevice;

/**
 * The watch in the background: once the watch is paired, the app's wake-up receiver is on and its
 * alarm set; the watch's alerts ask for notification access; after the user exits the app from its
 * notification, the app connects the watch in the background and hands it the phone's calls and
 * e-mails.
 */
@RunWith(PhoneHost.WithWatch.class)
public class BackgroundWatchTest {

    @Test
    public void exitedAppStillAlertsTheWatch() throws Exception {
        Application app = PhoneHost.start();
        ActivityController<BCMainActivity> screen = Robolectric.buildActivity(BCMainActivity.class).setup();
        BCMainActivity main = screen.get();
        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));
        StandInDevice watch = StandInDevice.get();

        // a tester's app (adb shell am broadcast): messages on the watch need notification access
        app.sendBroadcast(new Intent("com.ralrevio.support.database.StdCfgManager.SET_APP_PROFILE").putExtra("profile", "ALPHA"));
        // The dialog showing now is kept so that the wait below can tell the new access prompt
        // apart from it.
        Dialog pairing = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.bstfr_alerts_show_messages).performClick();
        UiTestSupport.await(() -> ShadowDialog.getLatestDialog() != pairing);
        View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        UiTestSupport.findViewWithText(prompt, main.getString(R.string.Take_me_there)).performClick();
        Intent[] settings = new Intent[1];
        // Started activities are drained until one carries the notification-listener settings
        // action; the assignment inside the condition keeps that intent.
        UiTestSupport.await(() -> (settings[0] = shadowOf(main).getNextStartedActivity()) != null
                && "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS".equals(settings[0].getAction()));
        BCNotificationListener listener = PhoneHost.grantNotificationAccess();
        // Pausing and resuming stands in for the return from system settings, after which the
        // e-mail switch is expected to appear.
        screen.pause().resume();
        UiTestSupport.await(() -> main.findViewById(R.id.bstfr_alerts_show_emails).isShown());
        main.findViewById(R.id.bstfr_alerts_show_emails).performClick();
        UiTestSupport.await(() -> Boolean.TRUE.equals(watch.settings.get(DeviceSetting.ALERT_EMAIL)));

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BCBgWatchBroadcastReceiver.class)));
        ShadowAlarmManager.ScheduledAlarm wakeUp = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The wake-up alarm repeats every 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours.
        assertEquals(6 * 60 * 60 * 1000, wakeUp.getIntervalMs());

        // Exit, on the notification of the app's service
        Intent started = null;
        // Only the last started StdAppService intent is kept, and the service is built from it.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(StdAppService.class.getName())) started = next;
        }
        StdAppService service = Robolectric.buildService(StdAppService.class, started).create().startCommand(0, 1).get();
        UiTestSupport.await(() -> shadowOf(service).getLastForegroundNotification() != null);
        // The exit action must be the first action on the service's foreground notification.
        Notification.Action exit = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals(app.getString(R.string.EXIT), exit.title.toString());
        exit.actionIntent.send();
        // the app lets the watch go, and connects it again in the background
        UiTestSupport.await(() -> !watch.hasConnection());
        UiTestSupport.await(watch::hasConnection);

        // Firing the wake-up alarm by hand stands in for the six-hour timer.
        wakeUp.operation.send();
        PhoneHost.ring("+4912345");
        UiTestSupport.await(() -> watch.alerts.size() == 1);
        // A call reaches the watch as a single-string alert holding the caller's number.
        assertEquals("+4912345", ((SingleStringReq) watch.alerts.get(0)).getMsg());

        Notification email = new Notification();
        email.category = Notification.CATEGORY_EMAIL;
        email.extras.putCharSequence(Notification.EXTRA_TITLE, "Ben");
        email.extras.putCharSequence(Notification.EXTRA_TEXT, "Lunch?");
        email.extras.putCharSequence(Notification.EXTRA_BIG_TEXT, "Lunch? See you at noon");
        // The notification is posted as if by another package under this process's uid, and its
        // category marks it as an e-mail.
        listener.onNotificationPosted(new StatusBarNotification("com.example.mail", "com.example.mail", 7, null,
                Process.myUid(), 0, 0, email, Process.myUserHandle(), System.currentTimeMillis()));
        UiTestSupport.await(() -> watch.alerts.size() == 2);
        List<String> strings = ((MultiStringReq) watch.alerts.get(1)).getStrings();
        // The third string is the big text with the leading "Lunch?" text removed, so "Lunch? See
        // you at noon" becomes " See you at noon", keeping its leading space.
        assertEquals(Arrays.asList("Ben", "Lunch?", " See you at noon"), strings);
    }
}
