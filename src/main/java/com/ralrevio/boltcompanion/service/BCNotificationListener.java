/*
 * Listens for posted system notifications, classifies each by its category and its posting
 * package, and turns some of them into local broadcasts that a StdNotificationReceiver subclass
 * gets through overridable callbacks. onNotificationPosted derives the notification and app types,
 * ages out the stored email id list, and drops what the current Do Not Disturb filter would hold
 * back. It then offers the rest to BgWatchManager and hands anything BgWatchManager does not claim
 * to processNotification. processNotification reads the title and text extras, applies per-app
 * parsing, and sends message or email broadcasts through the static send helpers. Both paths share
 * one SharedPrefs store that holds the ids of emails already delivered and the time that list got
 * its first entry. enable and disable switch the listener component on and off.
 */
package com.ralrevio.boltcompanion.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import broadcast.BroadcastSender;
import app.log.Log2;
import app.util.SharedPrefs;
import app.units.TimeInstant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * A NotificationListenerService that forwards selected Android system notifications as local broadcasts.
 */
public class BCNotificationListener extends NotificationListenerService {

    private static final String TAG = "BCNotificationListener";

    /**
     * Integer codes for the app that posted a notification, produced by getAppType. The value 255
     * covers a package that matches none of the known names, and also a null notification or a
     * null package name.
     */
    static class AppType {
        public static final int APP_TYPE_MESSAGE = 0;
        public static final int APP_TYPE_FACEBOOK = 1;
        public static final int APP_TYPE_WHATSAPP = 2;
        public static final int APP_TYPE_INSTAGRAM = 3;
        public static final int APP_TYPE_SLACK = 4;
        public static final int APP_TYPE_UNKNOWN = 255;

        @IntDef({APP_TYPE_MESSAGE,
                APP_TYPE_FACEBOOK,
                APP_TYPE_WHATSAPP,
                APP_TYPE_INSTAGRAM,
                APP_TYPE_SLACK,
                APP_TYPE_UNKNOWN})
        @Retention(RetentionPolicy.SOURCE)
        public @interface AppTypeDef {
        }

        /**
         * Maps a code to its label for logging. Any value outside the IntDef, such as 7, reports
         * an assertion and comes back as "UNKNOWN_7" instead of throwing, so log calls never fail
         * on a stray code.
         */
        @NonNull
        public static String appTypeName(@AppTypeDef int appType) {
            switch (appType) {
                case APP_TYPE_MESSAGE:
                    return "MESSAGE";

                case APP_TYPE_FACEBOOK:
                    return "FACEBOOK";

                case APP_TYPE_WHATSAPP:
                    return "WHATSAPP";

                case APP_TYPE_INSTAGRAM:
                    return "INSTAGRAM";

                case APP_TYPE_SLACK:
                    return "SLACK";

                case APP_TYPE_UNKNOWN:
                    return "UNKNOWN";

                default: {
                    String name = "UNKNOWN_" + appType;
                    Log2.reportAssertion("NotifAppType " + name);
                    return name;
                }
            }
        }
    }

    /**
     * Integer codes for a notification's kind, derived from Notification.category by
     * getNotificationType. The value 255 covers a missing notification, a null category and every
     * category not matched there.
     */
    static class NotifType {
        public static final int NOTIF_TYPE_MESSAGE = 0;
        public static final int NOTIF_TYPE_CALL = 1;
        public static final int NOTIF_TYPE_CALL_ANSWERED = 2;
        public static final int NOTIF_TYPE_EMAIL = 3;
        public static final int NOTIF_TYPE_ALARM = 4;
        public static final int NOTIF_TYPE_CALENDAR = 5;
        public static final int NOTIF_TYPE_SYS = 6;
        public static final int NOTIF_TYPE_UNSUPPORTED = 255;

        @IntDef({NOTIF_TYPE_MESSAGE,
                NOTIF_TYPE_CALL,
                NOTIF_TYPE_CALL_ANSWERED,
                NOTIF_TYPE_EMAIL,
                NOTIF_TYPE_ALARM,
                NOTIF_TYPE_CALENDAR,
                NOTIF_TYPE_SYS,
                NOTIF_TYPE_UNSUPPORTED})
        @Retention(RetentionPolicy.SOURCE)
        public @interface NotifTypeDef {
        }

        /**
         * Uses the same fallback as appTypeName: an out-of-range value such as 9 yields
         * "UNKNOWN_9" after an assertion report.
         */
        @NonNull
        public static String notifTypeName(@NotifTypeDef int notifType) {
            switch (notifType) {
                case NOTIF_TYPE_MESSAGE:
                    return "MESSAGE";

                case NOTIF_TYPE_CALL:
                    return "CALL";

                case NOTIF_TYPE_CALL_ANSWERED:
                    return "CALL_ANSWERED";

                case NOTIF_TYPE_EMAIL:
                    return "EMAIL";

                case NOTIF_TYPE_ALARM:
                    return "ALARM";

                case NOTIF_TYPE_CALENDAR:
                    return "CALENDAR";

                case NOTIF_TYPE_SYS:
                    return "SYS";

                case NOTIF_TYPE_UNSUPPORTED:
                    return "UNSUPPORTED";

                default: {
                    String name = "UNKNOWN_" + notifType;
                    Log2.reportAssertion("NotifType " + name);
                    return name;
                }
            }
        }

    }

    static class CallType {
        public static final int CALL_TYPE_INCOMING = 0;
        public static final int CALL_TYPE_MISSED = 1;
        public static final int CALL_TYPE_UNSUPPORTED = 4;

        @IntDef({CALL_TYPE_INCOMING,
                CALL_TYPE_MISSED,
                CALL_TYPE_UNSUPPORTED})
        @Retention(RetentionPolicy.SOURCE)
        public @interface CallTypeDef {
        }

        @NonNull
        public static String callTypeName(@CallTypeDef int callType) {
            switch (callType) {
                case CALL_TYPE_INCOMING:
                    return "INCOMING";

                case CALL_TYPE_MISSED:
                    return "MISSED";

                case CALL_TYPE_UNSUPPORTED:
                    return "UNSUPPORTED";

                default: {
                    String name = "UNKNOWN_" + callType;
                    Log2.reportAssertion("notifCallType " + name);
                    return name;
                }
            }
        }
    }

    /**
     * Exact lowercase package names, compared in getAppType against the posting package after it
     * has been lowercased. A package that differs only in letter case therefore still matches.
     */
    private static final class PackageNames {
        public static final String FACEBOOK_PACKAGE = "com.facebook.orca";
        public static final String WHATSAPP_PACKAGE = "com.whatsapp";
        public static final String INSTAGRAM_PACKAGE = "com.instagram.android";
        public static final String SLACK_PACKAGE = "com.slack";
    }

    /**
     * Keys in the shared store. The first holds the ids of email notifications already broadcast.
     * The second holds the wall-clock millis at which that list went from empty to one entry, and
     * the cleanup in onNotificationPosted uses it to age the list.
     */
    private static final String EMAIL_NOTIF_ID_LIST_KEY = "emailNotifIdList";
    private static final String FIRST_EMAIL_NOTIF_ID_UPDATE_TIME_KEY = "firstEmailNotifIdUpdateTimeMs";

    /**
     * Enables or disables this listener's manifest component. DONT_KILL_APP keeps the calling
     * app's process running across the change. A missing PackageManager is logged and the call
     * then does nothing.
     */
    private static void setComponentState(@NonNull Context context, int state) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            Log2.error(TAG, "setState no packageManager");
            return;
        }

        ComponentName cn = new ComponentName(context, BCNotificationListener.class);
        pm.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);
    }

    public static void disable(@NonNull Context context) {
        Log2.debug(TAG, "disable");
        setComponentState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    public static void enable(@NonNull Context context) {
        Log2.debug(TAG, "enable");
        setComponentState(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /**
     * Classifies by Notification.category alone; the package name is logged but plays no part in
     * the result. For example, category CATEGORY_EMAIL maps to NOTIF_TYPE_EMAIL, while a null or
     * unlisted category stays NOTIF_TYPE_UNSUPPORTED.
     */
    private static int getNotificationType(@NonNull StatusBarNotification sbn) {
        int rv = NotifType.NOTIF_TYPE_UNSUPPORTED;
        Notification notification = sbn.getNotification();
        if (notification == null) {
            return rv;
        }

        Log2.errorQuad(TAG, "getNotificationType category=", notification.category, " PackageName=", sbn.getPackageName());

        String category = notification.category;
        if (category == null) {
            return rv;
        }

        switch (category) {
            case Notification.CATEGORY_MESSAGE:
                rv = NotifType.NOTIF_TYPE_MESSAGE;
                break;

            case Notification.CATEGORY_EMAIL:
                rv = NotifType.NOTIF_TYPE_EMAIL;
                break;

            case Notification.CATEGORY_ALARM:
                rv = NotifType.NOTIF_TYPE_ALARM;
                break;

            case Notification.CATEGORY_EVENT:
                rv = NotifType.NOTIF_TYPE_CALENDAR;
                break;

            case Notification.CATEGORY_SYSTEM:
                rv = NotifType.NOTIF_TYPE_SYS;
                break;

            case Notification.CATEGORY_CALL:
                rv = NotifType.NOTIF_TYPE_CALL;
                break;

            // A literal string compared against the category as is. It is the only way a
            // notification becomes NOTIF_TYPE_CALL_ANSWERED.
            case "PRIORITY_CATEGORY_CALLS":
                rv = NotifType.NOTIF_TYPE_CALL_ANSWERED;
                break;
        }

        return rv;
    }

    private static int getAppType(@Nullable StatusBarNotification sbn) {
        if (sbn == null) return AppType.APP_TYPE_UNKNOWN;

        String packageName = sbn.getPackageName();
        if (packageName == null) return AppType.APP_TYPE_UNKNOWN;

        // Lowercasing makes both the substring test and the exact matches below case-insensitive.
        packageName = packageName.toLowerCase();
        Log2.errorPair(TAG, "getNotificationAppType packageName=", packageName);

        // This test runs before the exact names, so any package containing the substring counts as
        // a messaging app. For example, "com.example.messaging" returns APP_TYPE_MESSAGE.
        if (packageName.contains(".messaging")) { // TODO - is this a valid filter?
            return AppType.APP_TYPE_MESSAGE;
        }

        switch (packageName) {
            case PackageNames.FACEBOOK_PACKAGE:
                return AppType.APP_TYPE_FACEBOOK;

            case PackageNames.WHATSAPP_PACKAGE:
                return AppType.APP_TYPE_WHATSAPP;

            case PackageNames.INSTAGRAM_PACKAGE:
                return AppType.APP_TYPE_INSTAGRAM;

            case PackageNames.SLACK_PACKAGE:
                return AppType.APP_TYPE_SLACK;

            default:
                return AppType.APP_TYPE_UNKNOWN;
        }
    }

    private static int getCallType(@Nullable StatusBarNotification sbn) {
        if (sbn == null) return CallType.CALL_TYPE_UNSUPPORTED;

        String packageName = sbn.getPackageName();
        if (packageName == null) return CallType.CALL_TYPE_UNSUPPORTED;

        Log2.debugPair(TAG, "getNotificationCallType packageName=", packageName);

        if (packageName.contains("android.incallui")) return CallType.CALL_TYPE_INCOMING;
        if (packageName.contains("android.dialer")) return CallType.CALL_TYPE_MISSED;

        return CallType.CALL_TYPE_UNSUPPORTED;
    }

    /**
     * Builds a new SharedPrefs handle over the store named "StdNotificationListener" on each call.
     * Both onNotificationPosted and processNotification go through it, so they read and write the
     * same email keys.
     */
    @NonNull
    private static SharedPrefs getPrefs(@NonNull Context context) {
        return new SharedPrefs(context, "StdNotificationListener");
    }

    @NonNull
    private static String stripBidiMarks(@NonNull String str) {
        // Strip bidirectional text formatting Unicode characters sometimes added before/after a name
        return str.replaceAll("\u2068", "").replaceAll("\u2069", "");
    }

    /**
     * Broadcast side of the listener. The static send helpers pack values into intents whose extra
     * keys must match those read in onIntentReceived. A subclass overrides the empty on* callbacks
     * and receives them once the BroadcastSender base registers the filter built in
     * configureFilter.
     */
    public static class StdNotificationReceiver extends BroadcastSender {

        private static final String ACTION_PREFIX = "StdNotificationListener.";
        private static final String ACTION_MESSAGE = "StdNotificationListener.MESSAGE";
        private static final String ACTION_CALL_INCOMING = "StdNotificationListener.CALL_INCOMING";
        private static final String ACTION_CALL_MISSED = "StdNotificationListener.CALL_MISSED";
        private static final String ACTION_CALL_ANSWERED = "StdNotificationListener.CALL_ANSWERED";
        private static final String ACTION_CALL_ENDED = "StdNotificationListener.CALL_ENDED";
        private static final String ACTION_EMAIL = "StdNotificationListener.EMAIL";

        public StdNotificationReceiver() {
        }

        /**
         * Receive a generic message
         *
         * @param from The sender of the message.
         * @param body The text of the message.
         */
        protected void onMessageReceived(@NonNull String from, @NonNull String body) {
        }

        /**
         * Receive an incoming call event
         *
         * @param callId The id of the call.
         * @param from   The phone number/name of the incoming call.
         * @param sender The sender of the call.
         */
        protected void onCallIncoming(int callId, @NonNull String from, @Nullable String sender) {
        }

        /**
         * Each call callback gets its id from the "callId" extra, or -1 when the intent lacks it.
         */
        protected void onCallMissed(int callId) {
        }

        protected void onCallAnswered(int callId) {
        }

        protected void onCallEnded(int callId) {
        }

        /**
         * Receive an email event
         *
         * @param from    The sender of the email.
         * @param subject The subject line of the email, as shown in preview.
         * @param body    The body of the email.
         */
        protected void onEmailReceived(@NonNull String from, @NonNull String subject, @NonNull String body) {
        }

        /**
         * Declared final so every subclass listens for the same six actions. An action left out
         * here would never reach onIntentReceived.
         */
        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_MESSAGE);
            filter.addAction(ACTION_CALL_INCOMING);
            filter.addAction(ACTION_CALL_MISSED);
            filter.addAction(ACTION_CALL_ANSWERED);
            filter.addAction(ACTION_CALL_ENDED);
            filter.addAction(ACTION_EMAIL);
        }

        /**
         * Dispatches on the action string. A message or email intent missing any string extra is
         * logged and dropped without calling the callback, so subclasses can rely on non-null
         * arguments. An unknown action is only logged.
         */
        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.errorPair(TAG, "onReceive", action);
            switch (action) {
                case ACTION_MESSAGE: {
                    String from = intent.getStringExtra("from");
                    if (from == null) {
                        Log2.warn(TAG, "onReceive no from");
                        return;
                    }

                    String body = intent.getStringExtra("body");
                    if (body == null) {
                        Log2.warn(TAG, "onReceive no body");
                        return;
                    }

                    Log2.errorTriple(TAG, "onReceive", from, body);
                    onMessageReceived(from, body);
                    break;
                }
                case ACTION_CALL_INCOMING: {
                    int callId = intent.getIntExtra("callId", -1);
                    String from = intent.getStringExtra("from");
                    if (from == null) {
                        Log2.warn(TAG, "onReceive no from");
                        return;
                    }

                    Log2.errorPair(TAG, "onReceive", from);
                    // The sender argument is filled from the same "from" extra, because the intent
                    // carries no separate sender.
                    onCallIncoming(callId, from, /*sender=*/from);
                    break;
                }
                case ACTION_CALL_MISSED: {
                    onCallMissed(intent.getIntExtra("callId", -1));
                    break;
                }
                case ACTION_CALL_ANSWERED: {
                    onCallAnswered(intent.getIntExtra("callId", -1));
                    break;
                }
                case ACTION_CALL_ENDED: {
                    onCallEnded(intent.getIntExtra("callId", -1));
                    break;
                }
                case ACTION_EMAIL: {
                    String from = intent.getStringExtra("from");
                    if (from == null) {
                        Log2.warn(TAG, "onReceive no from");
                        return;
                    }

                    String subject = intent.getStringExtra("subject");
                    if (subject == null) {
                        Log2.warn(TAG, "onReceive no subject");
                        return;
                    }

                    String body = intent.getStringExtra("body");
                    if (body == null) {
                        Log2.warn(TAG, "onReceive no body");
                        return;
                    }

                    Log2.errorTriple(TAG, "onReceive", from, body);
                    onEmailReceived(from, subject, body);
                    break;
                }
                default:
                    Log2.errorTriple(TAG, "onReceive", action, "FAILED");
                    break;
            }
        }

        /**
         * The extra names "from" and "body" must stay in step with the ACTION_MESSAGE branch of
         * onIntentReceived.
         */
        private static void sendMessage(@NonNull Context context, @NonNull String from, @NonNull String body) {
            Log2.errorQuad(TAG, "notifyMessage", context, from, body);
            Intent intent = new Intent(ACTION_MESSAGE);
            intent.putExtra("from", from);
            intent.putExtra("body", body);
            BroadcastSender.sendIntent(context, intent);
        }

        private static void sendCallIncoming(@NonNull Context context,
                                             int callId,
                                             @NonNull String from) {
            Log2.errorTriple(TAG, "notifyCall", context, from);
            Intent intent = new Intent(ACTION_CALL_INCOMING);
            intent.putExtra("callId", callId);
            intent.putExtra("from", from);
            BroadcastSender.sendIntent(context, intent);
        }

        private static void sendCallMissed(@NonNull Context context, int callId) {
            Log2.errorTriple(TAG, "notifyCall", context, callId);
            Intent intent = new Intent(ACTION_CALL_MISSED);
            intent.putExtra("callId", callId);
            BroadcastSender.sendIntent(context, intent);
        }

        private static void sendCallAnswered(@NonNull Context context, int callId) {
            Log2.errorTriple(TAG, "notifyCallAnswered", context, callId);
            Intent intent = new Intent(ACTION_CALL_ANSWERED);
            intent.putExtra("callId", callId);
            BroadcastSender.sendIntent(context, intent);
        }

        private static void sendCallEnded(@NonNull Context context, int callId) {
            Log2.errorTriple(TAG, "notifyCallEnded", context, callId);
            Intent intent = new Intent(ACTION_CALL_ENDED);
            intent.putExtra("callId", callId);
            BroadcastSender.sendIntent(context, intent);
        }

        /**
         * Carries "from", "subject" and "body". onIntentReceived drops the intent if any of the
         * three is missing.
         */
        private static void sendEmail(@NonNull Context context,
                                      @NonNull String from,
                                      @NonNull String subject,
                                      @NonNull String body) {
            Log2.errorQuint(TAG, "notifyEmail", context, from, subject, body);
            Intent intent = new Intent(ACTION_EMAIL);
            intent.putExtra("from", from);
            intent.putExtra("subject", subject);
            intent.putExtra("body", body);
            BroadcastSender.sendIntent(context, intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    // Set once the stored email notification ids have been cleared
    private boolean stalePrefsCleared = false;

    /**
     * Entry point for each posted notification, and the order of its steps matters. The email
     * cleanup runs before filtering, so it happens even when Do Not Disturb drops the
     * notification. BgWatchManager only sees notifications that passed the filter.
     */
    @Override
    @RequiresApi(api = 24)
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log2.debugPair(TAG, "onNotificationPosted", sbn);

        Notification notification = sbn.getNotification();
        // A posted notification without a Notification object is ignored before any prefs or
        // filter work.
        if (notification == null) return;

        SharedPrefs prefs = getPrefs(this);

        int notifType = getNotificationType(sbn);
        int appType = getAppType(sbn);

        //////////////////////////////////////////////////
        // Email list cleanup code

        if ((notifType == NotifType.NOTIF_TYPE_EMAIL) && !stalePrefsCleared) {
            // When the first-entry time is absent, the current time is the default. Once
            // daysFromNow reports a positive count, both keys are removed and the dedupe list
            // starts over. The instance flag then stops further checks for the life of this
            // service instance.
            TimeInstant emailNotifIdClearTime = TimeInstant.ofMillis(prefs.getLong(FIRST_EMAIL_NOTIF_ID_UPDATE_TIME_KEY, TimeInstant.currentMillis()));
            if (emailNotifIdClearTime.daysFromNow() > 0) {
                Log2.info(TAG, "onNotificationPosted clearing stale prefs");
                prefs.remove(EMAIL_NOTIF_ID_LIST_KEY);
                prefs.remove(FIRST_EMAIL_NOTIF_ID_UPDATE_TIME_KEY);
                stalePrefsCleared = true;
            }
        }

        // If no NotificationManager is returned, the filtering below is skipped and every
        // notification continues.
        NotificationManager notifManager = getSystemService(NotificationManager.class);
        if (notifManager != null) {
            // Respect the current Do Not Disturb interruption filter
            int interruptionFilter = notifManager.getCurrentInterruptionFilter();
            Log2.verbose(TAG, "onNotificationPosted interruptionFilter=", interruptionFilter);
            // NONE drops everything and ALARMS keeps only alarm-type notifications. PRIORITY drops
            // email, system and unsupported types, plus messages from every app except
            // APP_TYPE_MESSAGE. Other filter values, including ALL, fall through unchanged.
            // Example: under PRIORITY, a CATEGORY_MESSAGE notification from a package containing
            // ".messaging" passes, while the same category from an unmatched package is dropped.
            switch (interruptionFilter) {
                case NotificationManager.INTERRUPTION_FILTER_NONE:
                    return;

                case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                    if (notifType != NotifType.NOTIF_TYPE_ALARM) return;
                    break;

                case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                    if (notifType == NotifType.NOTIF_TYPE_MESSAGE) {
                        if ((appType == AppType.APP_TYPE_FACEBOOK) ||
                                (appType == AppType.APP_TYPE_WHATSAPP) ||
                                (appType == AppType.APP_TYPE_INSTAGRAM) ||
                                (appType == AppType.APP_TYPE_SLACK) ||
                                (appType == AppType.APP_TYPE_UNKNOWN)) {
                            return;
                        }
                    } else {
                        if ((notifType == NotifType.NOTIF_TYPE_EMAIL) ||
                                (notifType == NotifType.NOTIF_TYPE_SYS) ||
                                (notifType == NotifType.NOTIF_TYPE_UNSUPPORTED)) {
                            return;
                        }

                    }
                    break;
            }
        }

        // A true result means BgWatchManager has taken the notification. processNotification runs
        // only when it returns false.
        if (BgWatchManager.getInstance().handleNotification(sbn)) {
            return;
        } else {
            processNotification(this, sbn);
        }
    }

    /**
     * Public and static, so it can run with any Context; it re-derives both types from the
     * notification instead of taking them from the caller. The app type is checked first and every
     * known-app case returns, so the category switch below only sees APP_TYPE_UNKNOWN. Only the
     * messaging-app case and the email case send broadcasts.
     */
    public static void processNotification(@NonNull Context context, @NonNull StatusBarNotification sbn) {
        Log2.debug(TAG, "processNotification");
        Notification notification = sbn.getNotification();
        if (notification == null) return;

        int notifType = BCNotificationListener.getNotificationType(sbn);
        final int appType = BCNotificationListener.getAppType(sbn);
        String title = null, text = null;

        // Without extras there is no title or text to read, so nothing is sent.
        Bundle extras = notification.extras;
        if (extras == null) return;

        CharSequence notifTitle = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence notifText = extras.getCharSequence(Notification.EXTRA_TEXT);

        // String.valueOf flattens styled CharSequence values to plain strings. title and text stay
        // null when an extra is absent, and each branch below decides whether that ends
        // processing.
        if (notifTitle != null) title = String.valueOf(notifTitle);
        if (notifText != null) text = String.valueOf(notifText);

        SharedPrefs prefs = getPrefs(context);

        Log2.errorQuad(TAG, "onNotificationPosted notifType=", NotifType.notifTypeName(notifType),
                AppType.appTypeName(appType),
                " received");

        switch (appType) {
            // A message needs both a title, used as the sender, and text, used as the body. The
            // case returns after logging them on every path.
            case AppType.APP_TYPE_FACEBOOK: {
                if (notifType == NotifType.NOTIF_TYPE_MESSAGE) {
                    if (title == null) {
                        Log2.warn(TAG, "onNotificationPosted no from");
                        return;
                    }

                    if (text == null) {
                        Log2.warn(TAG, "onNotificationPosted no body");
                        return;
                    }

                    Log2.debugQuad(TAG, "onNotificationPosted from=", title, "body=", text);
                } else {
                    Log2.warn(TAG, "onNotificationPosted not a message");
                }
                return; // End case NotifType.APP_TYPE_FACEBOOK
            }

            case AppType.APP_TYPE_INSTAGRAM: {
                if (notifType == NotifType.NOTIF_TYPE_MESSAGE) {

                    if (text == null) {
                        return; // need text so check early
                    }

                    // The sender may be given in the text as "sender:body"
                    int index = text.indexOf(":");
                    // Splits at the first colon only. "Ann: at 10:30" gives title "Ann" and text "
                    // at 10:30", keeping the leading space. With no colon, the title extra stays
                    // as the sender.
                    if (index != -1) {
                        title = text.substring(0, index);
                        text = text.substring(index + 1);
                    }
                    Log2.debugQuad(TAG, "onNotificationPosted from=", title, "body=", text);

                    if (title == null) {
                        Log2.warn(TAG, "onNotificationPosted no from");
                        return;
                    }

                } else {
                    Log2.warn(TAG, "onNotificationPosted not a message");
                }
                return; // End case NotifType.APP_TYPE_INSTAGRAM
            }

            case AppType.APP_TYPE_WHATSAPP: {
                // This app's notifications are parsed only when their category maps to
                // NOTIF_TYPE_UNSUPPORTED. Any other category is logged and discarded.
                if (notifType == NotifType.NOTIF_TYPE_UNSUPPORTED) {

                    if (title == null) {
                        Log2.warn(TAG, "onNotificationPosted no from");
                        return;
                    }

                    // Bidi marks are stripped before the substring test, so a title wrapped in
                    // isolate characters still matches the literal.
                    final String cleanTitle = stripBidiMarks(title);

                    if (cleanTitle.contains("WhatsApp")) {
                        // ignore meta-messages but not those from real contacts
                        Log2.warn(TAG, "onNotificationPosted not a legit message");
                        return;
                    }

                    if (text == null) {
                        Log2.warn(TAG, "onNotificationPosted no body");
                        return; // need body so check early
                    }
                    final String cleanText = stripBidiMarks(text);

                    if (cleanText.contains("WhatsApp web is currently")) {
                        // ignore meta-messages but not those from real contacts
                        Log2.warn(TAG, "onNotificationPosted WhatsApp web");
                        return;
                    }
                    Log2.debugQuad(TAG, "onNotificationPosted from=", cleanTitle, "body=", cleanText);

                } else {
                    Log2.warn(TAG, "onNotificationPosted Whatsapp discarded");
                }
                return; // End case NotifType.APP_TYPE_WHATSAPP
            }

            case AppType.APP_TYPE_SLACK: {
                if (notifType == NotifType.NOTIF_TYPE_MESSAGE) {

                    if (title == null) {
                        Log2.warn(TAG, "onNotificationPosted no from");
                        return;
                    }

                    // A title containing this phrase is skipped, as logged, instead of being
                    // treated as a sender.
                    if (title.contains("new notification")) {
                        Log2.warn(TAG, "onNotificationPosted not a legit message");
                        return;
                    }

                    // Keeps everything after the first closing parenthesis, so "(2) Ann" becomes "
                    // Ann" with its leading space. A title without one is used whole.
                    int index = title.indexOf(")");
                    if (index != -1) {
                        title = title.substring(index + 1);
                    }

                    if (text == null) {
                        Log2.warn(TAG, "onNotificationPosted no body");
                        return;
                    }

                    Log2.debugQuad(TAG, "onNotificationPosted from=", title, "body=", text);
                } else {
                    Log2.warn(TAG, "onNotificationPosted not a message");
                }
                return; // End case NotifType.APP_TYPE_SLACK
            }

            case AppType.APP_TYPE_MESSAGE: {
                // TODO - validate the filter
                if (notifType == NotifType.NOTIF_TYPE_MESSAGE) {
                    Log2.debugQuad(TAG, "onNotificationPosted from=", title, "body=", text);

                    if (title == null) {
                        Log2.warn(TAG, "onNotificationPosted no from");
                        return;
                    }

                    final String cleanTitle = stripBidiMarks(title);

                    if (text == null) {
                        Log2.warn(TAG, "onNotificationPosted no body");
                        return; // need body so check early
                    }

                    BCNotificationListener.StdNotificationReceiver.sendMessage(context, cleanTitle, text);
                } else {
                    Log2.warn(TAG, "onNotificationPosted not a message");
                }
                return; // End case AppType.APP_TYPE_MESSAGE
            }

            default:
                break; // handle below
        }

        // Reached only for APP_TYPE_UNKNOWN, so the email, alarm and calendar handling applies to
        // apps getAppType did not match. Types with no case here, such as NOTIF_TYPE_MESSAGE or
        // NOTIF_TYPE_UNSUPPORTED, end without action.
        switch (notifType) {
            case NotifType.NOTIF_TYPE_CALL: {
                Log2.debug(TAG, "onNotificationPosted CALL received");
                break;
            }

            case NotifType.NOTIF_TYPE_EMAIL: {
                // Deduplicates by notification id. An email whose id is already in the stored list
                // was broadcast before, for example when it is reposted under the same id, and is
                // skipped.
                int notifId = sbn.getId();

                List<Integer> emailNotifIds = prefs.getIntListOrEmpty(EMAIL_NOTIF_ID_LIST_KEY);
                if (emailNotifIds.contains(notifId)) {
                    return; // previously delivered
                }

                if (title == null) {
                    Log2.warn(TAG, "onNotificationPosted no from");
                    return;
                }
                final String from = stripBidiMarks(title);

                if (text == null) {
                    Log2.warn(TAG, "onNotificationPosted no body");
                    return; // need body so check early
                }
                // The text extra serves as the subject; the big-text extra below serves as the
                // body.
                final String subject = stripBidiMarks(text);

                CharSequence bodySequence = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);

                if (bodySequence == null) { // again check early
                    Log2.warn(TAG, "onNotificationPosted no body");
                    return;
                }
                // Every occurrence of the subject is removed from the expanded text before the
                // bidi marks are stripped. Big text "Lunch\nAt noon" with subject "Lunch" gives
                // the body "\nAt noon".
                final String body = stripBidiMarks(String.valueOf(bodySequence).replace(subject, ""));

                Log2.debugTriple(TAG, "onNotificationPosted EMAIL from=" + from, "subject=" + subject, "body=" + body);

                BCNotificationListener.StdNotificationReceiver.sendEmail(context, from, subject, body);

                // The timestamp is written only when the list was empty, so it marks the oldest
                // entry that the cleanup ages. The id is then appended and the whole list saved.
                // Example: with an empty list, sending id 42 stores the time and the list [42]; a
                // later post with id 42 returns at the contains check.
                if (emailNotifIds.isEmpty()) {
                    prefs.putLong(FIRST_EMAIL_NOTIF_ID_UPDATE_TIME_KEY, TimeInstant.currentMillis());
                }
                emailNotifIds.add(sbn.getId());
                prefs.putIntList(EMAIL_NOTIF_ID_LIST_KEY, emailNotifIds);
                break;
            }

            case NotifType.NOTIF_TYPE_ALARM:
                // Turning a null title into an empty string keeps the contains calls below from
                // throwing a NullPointerException. A title containing either phrase ends
                // processing.
                if (title == null) {
                    title = "";
                }    // needed for empty name check
                // do not deliver upcoming alarm or snoozed events
                if (title.contains("upcoming alarm")) {
                    Log2.warn(TAG, "onNotificationPosted not a legit alarm");
                    return;
                }
                if (title.contains("snoozed")) {
                    Log2.warn(TAG, "onNotificationPosted not a legit alarm");
                    return;
                }

                Log2.debugQuad(TAG, "onNotificationPosted ALARM name=", title, "body=", text);

                break;

            case NotifType.NOTIF_TYPE_SYS:
                return; // do not deliver

            case NotifType.NOTIF_TYPE_CALENDAR:
                // A missing title or text becomes an empty string before it is logged.
                if (title == null) {
                    title = "";
                }
                if (text == null) {
                    text = "";
                }

                Log2.debugQuad(TAG, "onNotificationPosted CALENDAR name=", title, "body=", text);
                break;
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        if (notification == null) return;

        int notifType = BCNotificationListener.getNotificationType(sbn);
        Bundle extras = notification.extras;
        if (extras == null) return;

    }

}
