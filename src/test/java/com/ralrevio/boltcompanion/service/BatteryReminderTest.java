package com.ralrevio.boltcompanion.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.SystemClock;

import com.ralrevio.boltcompanion.BCApplication;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.DevicePairingTest;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.bolt.transfer.BoltWorkoutControl.WorkoutState;
import device.StandInDevice;

/**
 * The battery reminder: a ride ends on a bike computer whose battery is low, and an hour later the
 * phone reminds the user to charge it.
 */
@RunWith(PhoneHost.WithDevice.class)
public class BatteryReminderTest {

    @Test
    public void lowBatteryAfterARideRemindsAnHourLater() throws Exception {
        Application app = PhoneHost.start();
        StandInDevice device = StandInDevice.get();
        device.settings.put(DeviceSetting.BOLT_BATTERY, 80);
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        DevicePairingTest.pairFromList(main);
        // the settings tab shows the level that the device reports, which the app keeps
        UiTestSupport.await(() -> UiTestSupport.showsText(main, "80%"));
        String boltId = PrimaryBoltManager.getInstance().getPrimaryBolt(true).getShortName();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        // the battery runs low during a ride; the reminder waits for the ride's end
        device.ride(WorkoutState.ACTIVE);
        device.settings.put(DeviceSetting.BOLT_BATTERY, 20);
        device.report(DeviceSetting.BOLT_BATTERY);
        UiTestSupport.await(() -> BCApplication.getCoreComponent().getBoltBattery(boltId) == 20);
        assertNull(alarms.peekNextScheduledAlarm());
        long ended = SystemClock.elapsedRealtime();
        device.ride(WorkoutState.NONE);
        UiTestSupport.await(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // an hour after the ride ended, as the clock read then and now bound it
        assertTrue(alarm.getTriggerAtMs() >= ended + 60 * 60 * 1000);
        assertTrue(alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime() + 60 * 60 * 1000);

        alarm.operation.send();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        UiTestSupport.await(() -> shadowOf(notifications).getNotification(1765) != null);
        assertEquals(app.getString(R.string.Battery_level_low_Charge_your_ELEMNT),
                shadowOf(notifications).getNotification(1765).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
