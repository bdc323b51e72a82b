/*
 * Posts user-facing notifications in reaction to upload and live-track events while the manager
 * runs. onStart3 creates a low-importance channel on Android O and later, then attaches the upload
 * and live-track listeners, and onStop detaches them. An upload failure with the cloud-id-missing
 * status shows a NoCloudIdNotification, and each live-track issue shows a
 * LiveTrackIssueNotification; both are built with the activity class given to the constructor.
 * StdNotificationReceiver handles the login and sign-up notification actions by rebroadcasting
 * them through CloudLaunchReceiver and cancelling the cloud-login notification.
 */
package com.ralrevio.support.managers;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import app.log.Log2;
import broadcast.BroadcastSender;
import app.fit.session.WorkoutId;

import com.ralrevio.support.livetrack.LiveTrackPubSubManager;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteClient;
import com.ralrevio.support.share.StdShareSiteUploadManager;

/**
 * Creates and displays notifications as needed.
 * <p>
 * This listens to StdShareSiteUploadManager.ShareUploadEvents from StdShareSiteUploadManager and posts a notification if needed.
 * This listens to LiveTrackPubSubManager.StdLiveTrackIssueManager from LiveTrackPubSubManager and posts a notification if needed.
 */
public class StdAppNotifManager extends StdManager {

    @NonNull
    public static final String TAG = "StdAppNotifManager";

    @NonNull
    private static final String CHANNEL_ID = "StdAppNotifManager";

    @NonNull
    public static final String LIVE_TRACK_ISSUE_CHANNEL = "WahooLiveTrackIssue";

    public static final int LIVE_TRACK_ISSUE_NOTIF_ID = 91852;

    /**
     * CLOUD_LOGIN_NOTIF_ID is the id StdNotificationReceiver cancels after a login or sign-up
     * action.
     */
    public static final int CLOUD_LOGIN_NOTIF_ID = 91851;

    @NonNull
    private final Context context;

    /**
     * Activity class handed to every notification built here.
     */
    @NonNull
    private final Class<? extends BaseActivity> receiverClass;

    /**
     * Listen if a notification is required.
     */
    @NonNull
    private final StdShareSiteUploadManager.ShareUploadEvents uploadListener = new StdShareSiteUploadManager.ShareUploadEvents() {

        @Override
        protected void onUploadFailed(@NonNull WorkoutId workoutId, @NonNull ShareSite serviceType, @NonNull ShareSiteClient.UploadStatus status) {
            Log2.verbose(TAG, "<< StdShareSiteUploadManager onUploadFailed", workoutId, serviceType, status);
            // Failures with any other status are logged but post nothing.
            if (status == ShareSiteClient.UploadStatus.WAHOO_CLOUD_ID_MISSING) {
                notifyUploadFailed();
            }
        }
    };

    /**
     * Listen if a notification is required.
     */
    @NonNull
    private final LiveTrackPubSubManager.StdLiveTrackIssueManager liveTrackListener =

            new LiveTrackPubSubManager.StdLiveTrackIssueManager() {

                @Override
                protected void onTrackIssue(@NonNull String error) {
                    Log2.verbose(TAG, "<< StdLiveTrackPubSubManager onLiveTrackIssue", error);
                    // Every reported issue creates and shows a new LiveTrackIssueNotification.
                    new LiveTrackIssueNotification(context, receiverClass).show();
                }
            };

    @SuppressLint("StaticFieldLeak")
    private static StdAppNotifManager instance;

    @NonNull
    public static StdAppNotifManager getInstance() {
        // Caches the manager that StdApp.getManager returns on the first call.
        if (instance == null)
            instance = StdApp.getManager(StdAppNotifManager.class);

        return instance;
    }

    /**
     * Constructs a StdAppNotifManager.
     *
     * @param context the application context
     */
    public StdAppNotifManager(@NonNull Context context,
                              @NonNull Class<? extends BaseActivity> receiverClass) {
        super(context);
        this.context = context;
        this.receiverClass = receiverClass;
    }

    private void notifyUploadFailed() {
        Log2.verbose(TAG, "notifyUploadFailed Upload failed. About to show notif");

        new NoCloudIdNotification(context, receiverClass).show();
    }

    @Override
    protected void onStart3() {
        Log2.verbose(TAG, "onStart");

        String channelId = CHANNEL_ID;
        // Channels exist only from Android O onward; on older versions this block is skipped and
        // the listeners are attached directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, "Northwind Sports", NotificationManager.IMPORTANCE_LOW);
            // A missing NotificationManager ends onStart3 before the listeners attach, so no
            // notifications are triggered for this start.
            if (notificationManager == null) {
                Log2.error(TAG, "onStart notificationManager is null");
                return;
            }
            notificationManager.createNotificationChannel(channel);
        }

        // The listeners are attached only after the channel has been created, so any notification
        // they trigger has a channel to post to.
        uploadListener.attach(context);
        liveTrackListener.attach(context);
    }

    @Override
    protected void onStop() {
        Log2.verbose(TAG, "onStop");

        // Mirrors the two attach calls in onStart3.
        uploadListener.detach();
        liveTrackListener.detach();
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Receive notification events.
     */
    public static class StdNotificationReceiver extends BroadcastReceiver {

        @NonNull
        private static final String TAG = "StdNotificationReceiver";

        /**
         * These are extras keys that onReceive checks. CloudLaunchReceiver has constants with the
         * same names whose values are different action strings.
         */
        @NonNull
        public static final String ACTION_CLOUD_LOG_IN = "CloudLogInAction";
        @NonNull
        public static final String ACTION_CLOUD_SIGN_UP = "CloudSignUpAction";

        private static void cancelNotif(@NonNull Context context, int notificationId) {
            Log2.info(TAG, "cancelNotif", notificationId);
            NotificationManagerCompat.from(context).cancel(notificationId);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log2.info(TAG, "StdNotificationReceiver onReceive");

            Bundle bundle = intent.getExtras();
            // An intent without extras carries neither key and is ignored.
            if (bundle == null) {
                return;
            }

            // Login is checked first, so an intent carrying both keys launches only login. In both
            // branches the same cloud-login notification is cancelled after the rebroadcast.
            if (bundle.containsKey(ACTION_CLOUD_LOG_IN)) {
                CloudLaunchReceiver.launchCloudLogin(context);
                cancelNotif(context, CLOUD_LOGIN_NOTIF_ID);
            } else if (bundle.containsKey(ACTION_CLOUD_SIGN_UP)) {
                CloudLaunchReceiver.launchCloudSignUp(context);
                cancelNotif(context, CLOUD_LOGIN_NOTIF_ID);
            }
        }
    }

    /**
     * Relays the notification actions as app broadcasts; subclasses override onCloudLogin and
     * onCloudSignUp to act on them. Its private launch methods are reachable from
     * StdNotificationReceiver because both are nested in the same top-level class.
     */
    public static class CloudLaunchReceiver extends BroadcastSender {
        private static final String PREFIX = "StdAppNotifManager.";
        private static final String ACTION_CLOUD_LOGIN = PREFIX + "LAUNCH_CLOUD_LOGIN";
        private static final String ACTION_CLOUD_SIGN_UP = PREFIX + "LAUNCH_CLOUD_SIGN_UP";

        private static void launchCloudLogin(@NonNull Context context) {
            sendIntent(context, new Intent(ACTION_CLOUD_LOGIN));
        }

        private static void launchCloudSignUp(@NonNull Context context) {
            sendIntent(context, new Intent(ACTION_CLOUD_SIGN_UP));
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Actions other than the two registered in configureFilter match no case and are
            // ignored.
            switch (action) {
                case ACTION_CLOUD_LOGIN:
                    onCloudLogin();
                    break;
                case ACTION_CLOUD_SIGN_UP:
                    onCloudSignUp();
                    break;
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_CLOUD_LOGIN);
            filter.addAction(ACTION_CLOUD_SIGN_UP);
        }

        protected void onCloudLogin() {
        }

        protected void onCloudSignUp() {
        }
    }

}
