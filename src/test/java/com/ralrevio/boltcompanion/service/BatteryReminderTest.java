package com.ralrevio.boltcompanion.service;

import static org.junit.Assert.assertEquals;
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
        device.settings.put(DeviceSetting.BOLT_BATTERY, 20);
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        DevicePairingTest.pairFromList(main);
        // the settings tab shows the level that the device reports, which the app keeps
        UiTestSupport.await(() -> UiTestSupport.showsText(main, "20%"));
        String boltId = PrimaryBoltManager.getInstance().getPrimaryBolt(true).getShortName();
        UiTestSupport.await(() -> BCApplication.getCoreComponent().getBoltBattery(boltId) == 20);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        device.ride(3, WorkoutState.ACTIVE);
        device.ride(3, WorkoutState.NONE);
        UiTestSupport.await(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 60 * 60 * 1000, alarm.getTriggerAtMs(), 1000);

        alarm.operation.send();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        UiTestSupport.await(() -> shadowOf(notifications).getNotification(1765) != null);
        assertEquals(app.getString(R.string.Battery_level_low_Charge_your_ELEMNT),
                shadowOf(notifications).getNotification(1765).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
