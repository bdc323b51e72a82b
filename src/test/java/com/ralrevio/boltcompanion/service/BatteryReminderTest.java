package com.ralrevio.boltcompanion.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.bolt.transfer.BoltWorkoutControl;

import com.ralrevio.boltcompanion.BCApplication;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BatteryReminderTest {

    private Application app;
    private BatteryNotifManager reminders;
    private ShadowAlarmManager alarms;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Stores the bike computer's battery level, then starts the reminders. */
    private void battery(int level) {
        BCApplication.getCoreComponent().setBoltValue(null, 65535, DeviceSetting.BOLT_BATTERY, level, "test");
        reminders = new BatteryNotifManager(app);
        reminders.onStart3();
    }

    @After
    public void stop() {
        reminders.onStop();
    }

    /** What BoltWorkoutProcessor broadcasts when the bike computer reports its workout ended. */
    private void workoutEnds() {
        Intent ended = new Intent("BCProcessorBoltWorkout.WORKOUT_STATUS_CHANGED")
                .putExtra("boltId", "Device 1A2B")
                .putExtra("workoutId", 3)
                .putExtra("state", BoltWorkoutControl.WorkoutState.NONE);
        a.q.b.a_2.b(app).d(ended);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lowBatteryAfterARideRemindsOnceAnHourLater() throws Exception {
        battery(20);
        workoutEnds();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(SystemClock.elapsedRealtime() + 60 * 60 * 1000, alarm.getTriggerAtMs(), 1000);

        alarm.operation.send();
        UiTestSupport.await(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1765) != null);
        Notification reminder = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1765);
        assertEquals(app.getString(R.string.Battery_level_low_Charge_your_ELEMNT),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A second ride on the same day brings no second reminder.
        workoutEnds();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void chargedBatteryNeedsNoReminder() {
        battery(60);
        workoutEnds();
        assertNull(alarms.getNextScheduledAlarm());

        new BCBatteryNotifPublisher().onReceive(app, new Intent().putExtra("boltId", "Device 1A2B"));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1765));
    }
}
