package com.ralrevio.boltcompanion.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.support.ui.UiTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's alerts on their way to the bike computer: the notification listener and the SMS
 * receiver turn what the phone gets into the alerts that BCSensorManager and BgWatchManager send.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAlertTest {

    private final List<String> alerts = new ArrayList<>();
    private Application app;

    private final BCNotificationListener.StdNotificationReceiver notifications = new BCNotificationListener.StdNotificationReceiver() {
        @Override
        protected void onMessageReceived(@NonNull String from, @NonNull String body) {
            alerts.add(from + ": " + body);
        }
    };

    private final SmsReceiver sms = new SmsReceiver() {
        @Override
        protected void onSmsReceived(@NonNull String senderName, @NonNull String body) {
            alerts.add(senderName + ": " + body);
        }
    };

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        notifications.attach(app);
        sms.attach(app);
    }

    @After
    public void stop() {
        notifications.detach();
        sms.detach();
    }

    private static StatusBarNotification posted(String pkg, String title, String text) {
        Notification n = new Notification();
        n.category = Notification.CATEGORY_MESSAGE;
        n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, 0, n, Process.myUserHandle(),
                System.currentTimeMillis());
    }

    @Test
    public void messageNotificationBecomesAnAlert() {
        BCNotificationListener.processNotification(app,
                posted("com.google.android.apps.messaging", "\u2068Anna\u2069", "On my way"));
        UiTestSupport.await(() -> !alerts.isEmpty());

        assertEquals("Anna: On my way", alerts.get(0));
    }

    @Test
    public void whatsAppNotificationsAreNotForwarded() {
        BCNotificationListener.processNotification(app, posted("com.whatsapp", "WhatsApp", "2 new messages"));
        BCNotificationListener.processNotification(app, posted("com.whatsapp", "Ben", "Hi"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(alerts.isEmpty());
    }

    @Test
    public void receivedSmsBecomesAnAlert() {
        // SMS-DELIVER from +31641600986, GSM 7-bit text "hello", no service centre.
        byte[] pdu = hex("00040B911346610089F600009930925161958005E8329BFD06");
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu})
                .putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        UiTestSupport.await(() -> !alerts.isEmpty());

        assertEquals("+31641600986: hello", alerts.get(0));
    }

    @Test
    public void eachCallKeepsOneIdFromRingingToItsEnd() {
        List<String> calls = new ArrayList<>();
        PhoneCallListener listener = new PhoneCallListener() {
            @Override
            protected void onIncomingCall(int callId, @NonNull String number, @Nullable String name) {
                calls.add("incoming " + callId);
            }

            @Override
            protected void onCallMissed(int callId) {
                calls.add("missed " + callId);
            }

            @Override
            protected void onCallAnswered(int callId) {
                calls.add("answered " + callId);
            }

            @Override
            protected void onCallEnded(int callId) {
                calls.add("ended " + callId);
            }
        };

        listener.handleCallState(app, TelephonyManager.CALL_STATE_RINGING, "+4912345");
        listener.handleCallState(app, TelephonyManager.CALL_STATE_IDLE, null);
        listener.handleCallState(app, TelephonyManager.CALL_STATE_RINGING, "+4912345");
        listener.handleCallState(app, TelephonyManager.CALL_STATE_OFFHOOK, null);
        listener.handleCallState(app, TelephonyManager.CALL_STATE_IDLE, null);

        assertEquals(List.of("incoming 0", "missed 0", "incoming 1", "answered 1", "ended 1"), calls);
    }

    private static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
