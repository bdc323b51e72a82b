/*
 * Feeds a paired device three alert sources in turn: a posted message notification, a received SMS
 * broadcast and a ringing call. Before that, both alert switches are turned on and seen on the
 * device. Each source must add exactly one alert, so assertAlert checks them by running count 1, 2
 * and 3, and the order of the steps matters.
 */
package com.ralrevio.boltcompanion.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.DevicePairingTest;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.notif.codec.NotifReqCodec;
import app.notif.codec.NotifReqMultiStringCodec.MultiStringReq;
import app.notif.codec.NotifReqSingleStringCodec.SingleStringReq;
import device.StandInDevice;

/**
 * The phone's alerts on a paired bike computer: the alert switches of its settings reach it, and a
 * message notification, an SMS and an incoming call reach it as the app sends them.
 */
@RunWith(PhoneHost.WithDevice.class)
public class PhoneAlertTest {

    @Test
    public void alertsReachTheBikeComputer() {
        Application app = PhoneHost.start();
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));
        StandInDevice device = StandInDevice.get();

        main.findViewById(R.id.bc_stfe_alerts_show_messages).performClick();
        main.findViewById(R.id.bc_stfe_alerts_show_phonecalls).performClick();
        // Settings reach the device asynchronously, so this polls until both read true.
        UiTestSupport.await(() -> Boolean.TRUE.equals(device.settings.get(DeviceSetting.ALERT_MSG))
                && Boolean.TRUE.equals(device.settings.get(DeviceSetting.ALERT_PHONE)));

        Notification message = new Notification();
        message.category = Notification.CATEGORY_MESSAGE;
        // The Unicode directional isolate marks around the name are expected to be stripped, since
        // the alert must carry plain "Anna".
        message.extras.putCharSequence(Notification.EXTRA_TITLE, "\u2068Anna\u2069");
        message.extras.putCharSequence(Notification.EXTRA_TEXT, "On my way");
        String pkg = "com.google.android.apps.messaging";
        // The notification goes straight to the listener that grantNotificationAccess returns,
        // with id 1, no tag and this process's uid and user.
        PhoneHost.grantNotificationAccess().onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null,
                Process.myUid(), 0, 0, message, Process.myUserHandle(), System.currentTimeMillis()));
        assertAlert(device, 1, 5, "Anna", "On my way");

        // SMS-DELIVER from +31641600986, GSM 7-bit text "hello", no service centre.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{hex("00040B911346610089F600009930925161958005E8329BFD06")})
                .putExtra("format", "3gpp"));
        assertAlert(device, 2, 5, "+31641600986", "hello");

        PhoneHost.ring("+4912345");
        assertAlert(device, 3, 0, "+4912345");
    }

    /** The device's latest alert is the count-th, of the type, with the texts. */
    private static void assertAlert(StandInDevice device, int count, int type, String... texts) {
        // Waits for exactly count alerts, then reads index count - 1, so the third call reads
        // alerts.get(2).
        UiTestSupport.await(() -> device.alerts.size() == count);
        NotifReqCodec.ReqBase alert = device.alerts.get(count - 1);
        assertEquals(type, alert.getType());
        // A SingleStringReq is compared as a one-element list; any other request is cast to
        // MultiStringReq.
        assertEquals(Arrays.asList(texts), alert instanceof SingleStringReq
                ? Collections.singletonList(((SingleStringReq) alert).getMsg()) : ((MultiStringReq) alert).getStrings());
    }

    private static byte[] hex(String s) {
        // An odd final digit is dropped by the integer division.
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Each digit pair becomes one byte, and values above 127 wrap through the cast: "FF"
            // gives 255 and is stored as -1.
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
