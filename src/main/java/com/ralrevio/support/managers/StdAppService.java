/*
 * Runs a foreground service whose notification mirrors StdAppServiceManager's current
 * ServiceState. startService launches it with an initial state in the intent. onStartCommand and a
 * poller started in onCreate both feed updateState, which compares the new state with the cached
 * one. The first non-null state calls startForeground, later changes re-post under the same
 * notification id, and a null state leaves foreground and stops the service. buildNotification
 * reuses one builder and sets text, icon, content intent, progress and priority from the state.
 */
package com.ralrevio.support.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.ralrevio.support.managers.StdAppServiceManager.ServiceState;

import app.log.Log2;
import app.env.Poller;
import com.ralrevio.boltcompanion.R;
import app.analytics.events.StdAnalyticsEvent;
import app.analytics.events.StdAnalyticsManager;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Presents and updates a foreground Android-O notification whilst the app is running.
 */
public class StdAppService extends ManagerService {

    @NonNull
    private static final String TAG = "StdAppService";

    private static final int NOTIF_ID = 91846;

    /**
     * Null means the service is not in the foreground yet, or has stopped. updateState uses it to
     * choose between startForeground, notify and stopping.
     */
    @Nullable
    private StdAppServiceManager.ServiceState state = null;

    /**
     * Each poll passes null, so updateState reads the manager's current state and catches changes
     * that no start intent reported.
     */
    @NonNull
    private final Poller poller = new Poller(1000, TAG) {
        @Override
        protected void onPoll() {
            updateState(null, "poll");
        }
    };

    @Nullable
    private NotificationCompat.Builder builder;

    @NonNull
    private Notification buildNotification(@NonNull ServiceState state) {

        final StdAppServiceManager sasm = StdAppServiceManager.getInstance();

        // The builder and its exit action are created once and later calls only update fields. As
        // a result, setShowExitAction after the first build does not change the action, and any
        // progress or priority a case leaves unset keeps its earlier value.
        if (builder == null) {
            builder = new NotificationCompat.Builder(this, "StdAppServiceManager");

            if (showExitAction.get()) {
                Intent intent = StdAppExitListener.createExitIntent();
                // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent
                // is reused with its extras replaced.
                PendingIntent exitAppIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_action_remove, getString(R.string.EXIT), exitAppIntent);
            }
        }

        builder.setContentText(sasm.getNotificationContentText(state));
        builder.setSmallIcon(sasm.getNotificationSmallIcon(state));
        builder.setContentIntent(sasm.createContentIntent());

        // For example, ONE_CONNECTING shows an indeterminate bar at minimum priority. States not
        // listed keep whatever progress and priority the builder last had.
        switch (state) {
            case ALL_CONNECTED:
                builder.setProgress(0, 0, false);
                builder.setPriority(NotificationCompat.PRIORITY_MIN);
                break;
            case ONE_CONNECTING:
                builder.setProgress(0, 0, true);
                builder.setPriority(NotificationCompat.PRIORITY_MIN);
                break;
            case WORKOUT_IN_PROGRESS:
                builder.setProgress(0, 0, false);
                break;
            case FWU_INSTALLING:
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
                break;
        }

        return builder.build();
    }

    /**
     * Defaults to true and is read only when the builder is first created.
     */
    private static final AtomicBoolean showExitAction = new AtomicBoolean(true);

    public static void setShowExitAction(boolean showExitAction) {
        Log2.verbose(TAG, "setShowExitActionOnNotif", showExitAction);
        StdAppService.showExitAction.set(showExitAction);
    }

    static void startService(@NonNull Context context, @NonNull ServiceState state) {
        Intent intent = new Intent(context, StdAppService.class);
        intent.putExtra("state", state);

        String detail;
        // On O and later, a start with no active activity goes through startForegroundService,
        // which obliges the service to call startForeground soon after. updateState does this when
        // it sees the first non-null state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String[] activeActivities = BaseActivity.getActiveActivities();

            if (activeActivities.length > 0) {
                context.startService(intent);
                detail = "startService-" + activeActivities[0];
            } else {
                context.startForegroundService(intent);
                detail = "startForegroundService";
            }
        } else {
            context.startService(intent);
            detail = "startService-preOreo";
        }

        Log2.verbose(TAG, "startService", state, detail);
        StdAnalyticsManager.trackEvent(StdAnalyticsEvent.createWith(TAG, "startService", detail));
    }

    private void updateState(@Nullable ServiceState newState, @NonNull String reason) {
        if (newState == null) {
            newState = StdAppServiceManager.getInstance().getState();
        }
        // Equal states, including null to null, change nothing. For example, a poll that reads
        // ALL_CONNECTED while ALL_CONNECTED is already shown returns here.
        if (Objects.equals(newState, state)) {
            // no change in state
            return;
        }
        // Trace: null to ONE_CONNECTING starts the foreground notification, ONE_CONNECTING to
        // ALL_CONNECTED re-notifies under NOTIF_ID, and ALL_CONNECTED to null stops the service.
        if (newState != null && state != null) {
            // update
            Log2.verbose(TAG, "updateState", state + " >> " + newState, "update", reason);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIF_ID, buildNotification(newState));
            state = newState;
        } else if (newState != null) {
            // start foreground
            Log2.verbose(TAG, "updateState null >>", newState, "start foreground", reason);
            startForeground(NOTIF_ID, buildNotification(newState));
            state = newState;
        } else {
            // stop foreground
            Log2.verbose(TAG, "updateState", state, ">> null stop foreground", reason);
            // Removes the notification and ends the service. Clearing state means a later start
            // goes through startForeground again.
            stopForeground(true);
            stopSelf();
            state = null;
        }
    }

    @Override
    public void onCreate() {
        Log2.verbose(TAG, "onCreate");
        super.onCreate();
        // Polling runs for the whole life of the service and is stopped in onDestroy.
        poller.start(true);
    }

    @Override
    public void onDestroy() {
        Log2.verbose(TAG, "onDestroy");
        super.onDestroy();
        poller.stop();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        ServiceState startWithState = null;
        String detail;
        if (intent != null) {
            // A null intent leaves startWithState null, so updateState falls back to the manager's
            // state.
            startWithState = (ServiceState) intent.getSerializableExtra("state");
            Log2.verbose(TAG, "onStartCommand state=" + startWithState);
            detail = "state=" + startWithState;
        } else {
            Log2.verbose(TAG, "onStartCommand no intent");
            detail = "no intent";
        }
        StdAnalyticsManager.trackEvent(StdAnalyticsEvent.createWith(TAG, "onStartCommand", detail));
        updateState(startWithState, "onStartCommand");
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start intents arrive.
        return Service.START_NOT_STICKY;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
