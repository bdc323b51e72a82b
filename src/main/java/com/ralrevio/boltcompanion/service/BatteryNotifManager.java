/*
 * After a workout ends on a Bolt, schedules a one-off broadcast to BCBatteryNotifPublisher one
 * hour later, but only if that Bolt's battery is below 50 and no reminder has been recorded for
 * the current day. The workout listener is attached in onStart3 and detached in onStop. The time
 * of the last reminder is kept in SharedPrefs, so the once-a-day limit holds across restarts.
 */
package com.ralrevio.boltcompanion.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.log.PrefixLogger;
import app.util.SharedPrefs;
import app.bolt.transfer.BoltWorkoutControl;

import com.ralrevio.boltcompanion.BCApplication;
import com.ralrevio.support.managers.StdManager;

import java.util.Calendar;

public class BatteryNotifManager extends StdManager {

    @NonNull
    private static final String TAG = "BCBatteryNotifManager";

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    @NonNull
    private final SharedPrefs prefs;

    @NonNull
    private static final String PREF_KEY_LAST_REMINDER_MS = "com.ralrevio.boltcompanion.last_battery_reminder_time_ms";

    /**
     * 1000 * 60 * 60 = 3,600,000 is computed in int, well within range, before it is widened to
     * long; one day is then 86,400,000.
     */
    private static final long ONE_HOUR_MS = 1000 * 60 * 60;

    private static final long ONE_DAY_MS = ONE_HOUR_MS * 24;

    /**
     * Listen for when the user has ended their workout and schedule a low battery notification based on preferences.
     */
    @NonNull
    private final BoltWorkoutProcessor.LiveBroadcastReceiver workoutListener = new BoltWorkoutProcessor.LiveBroadcastReceiver() {

        @Override
        protected void onWorkoutStatusChanged(@NonNull String boltId, int sessionId, @NonNull BoltWorkoutControl.WorkoutState workoutState) {
            LOG.debug("onWorkoutStatusChanged", boltId, sessionId, workoutState);
            // Only the NONE state triggers scheduling; other state changes are only logged.
            if (workoutState == BoltWorkoutControl.WorkoutState.NONE) {
                scheduleBatteryNotification(boltId);
            }
        }
    };

    public BatteryNotifManager(@NonNull Context context) {
        super(context);
        prefs = new SharedPrefs(context, TAG);
    }

    //
    // Lifecycle
    //

    @Override
    protected void onStart3() {
        workoutListener.attach(getAppContext());
    }

    @Override
    protected void onStop() {
        workoutListener.detach();
    }

    //
    // Local Impl
    //

    private boolean shouldShowBatteryReminder() {
        // Get current time.
        Calendar mostRecentSyncTime = Calendar.getInstance();

        // Get time of last notification
        long batteryReminderTimeMs = prefs.getLong(PREF_KEY_LAST_REMINDER_MS, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(batteryReminderTimeMs);

        // Both times become whole days since the epoch by integer division, which counts UTC days
        // rather than local calendar days. Example: a now of 10.5 days gives 10, and the default
        // stored value of 0 gives 0, so the first ever check returns true.
        long now = mostRecentSyncTime.getTimeInMillis() / ONE_DAY_MS;
        long then = batteryReminderTimeMs / ONE_DAY_MS;

        // Should we send the notification?  We need to compare the last time checked in for battery notification.  If
        // it wasn't today then show a battery notification.
        if (now > then) {
            // Records now plus one hour. With now at 10.5 days, the stored value still divides to
            // day 10, so a second check the same day compares 10 with 10 and returns false.
            prefs.putLong(PREF_KEY_LAST_REMINDER_MS, mostRecentSyncTime.getTimeInMillis() + ONE_HOUR_MS);
            return true;
        }

        return false;
    }

    private void scheduleBatteryNotification(@NonNull String boltId) {

        // If the battery is < 50% && shouldShowBatteryReminder
        if (BCApplication.getCoreComponent().getBoltBattery(boltId) < 50 && shouldShowBatteryReminder()) {
            LOG.info("scheduleBatteryNotification scheduling future battery notification");

            long millisInFuture = ONE_HOUR_MS;
            long timeInMillisFromNow = SystemClock.elapsedRealtime() + millisInFuture;

            Intent batteryNotifyIntent = new Intent(getAppContext(), BCBatteryNotifPublisher.class);
            batteryNotifyIntent.putExtra("boltId", boltId);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every Bolt and
            // replaces its boltId extra. Calling set with an equal PendingIntent replaces any
            // alarm still pending, so at most one reminder is outstanding.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(getAppContext(), 0, batteryNotifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device, so changes to
            // the wall clock do not move the alarm.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeInMillisFromNow, alarmIntent);
        } else {
            LOG.info("scheduleBatteryNotification no need to schedule future battery notification");
        }
    }

    //
    // StdManager
    //

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
