/*
 * Builds background-process analytics events and passes each one to StdAnalyticsManager.trackEvent
 * as soon as it is filled. Raw minute and millisecond counts are first turned into coarse range
 * labels by formatAliveTime and formatDelay. Intent actions are cut down to the text after their
 * last dot, and that text becomes the prefix of the property keys. No state is kept between calls,
 * and each report method creates its own event.
 */
package app.analytics.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.TimeUnit;

@SuppressWarnings({"unused"})
public class BackgroundProcessEvent extends StdAnalyticsEvent {

    // Fixes the event name and type, so every report from this class lands under one event name
    // and differs only in its property keys.
    @androidx.annotation.AnyThread
    public BackgroundProcessEvent() {
        super(Codes.CODE_ONE, "BCBgWatchV2");
    }

    // Records a detected process kill. The bucketed alive time and the idle flag go under general
    // keys and again under keys split by handleBroadcastIntentSeen, so every event carries exactly
    // four properties. For example, 45 minutes with the flag true puts "31-60 mins" under both the
    // general and the FromForeground alive-time keys.
    public static void reportProcessKill(int aliveMinutes, boolean handleBroadcastIntentSeen, boolean sleepSeen) {
        String aliveTime = formatAliveTime(aliveMinutes);

        StdAnalyticsEvent analyticsEvent = new BackgroundProcessEvent();

        analyticsEvent.putProperty("OnBGProcessKillDetected" + "-" + "AliveTime", aliveTime);
        analyticsEvent.putProperty("OnBGProcessKillDetected" + "-" + "WasIdle", sleepSeen);

        // Only one of the two key sets is written, so the FromForeground and FromNoProcess
        // breakdowns never appear in the same event.
        if (handleBroadcastIntentSeen) {
            analyticsEvent.putProperty("OnBGProcessKillDetected" + "-" + "FromForeground" + "-" + "AliveTime", aliveTime);
            analyticsEvent.putProperty("OnBGProcessKillDetected" + "-" + "FromForeground" + "-" + "WasIdle", sleepSeen);
        } else {
            analyticsEvent.putProperty("OnBGProcessKillDetected" + "-" + "FromNoProcess" + "-" + "AliveTime", aliveTime);
            analyticsEvent.putProperty("OnBGProcessKillDetected" + "-" + "FromNoProcess" + "-" + "WasIdle", sleepSeen);
        }

        StdAnalyticsManager.trackEvent(analyticsEvent);
    }

    // Minutes up to five are reported exactly: 3 gives "3 mins", and zero or negative input passes
    // through the same way. Larger values fall into the first range whose upper bound they do not
    // exceed, so 25 gives "21-25 mins", 120 gives "1-3 hours" and 181 gives "> 3 hours".
    @NonNull
    public static String formatAliveTime(int minutesAlive) {
        if (minutesAlive <= 5)
            return minutesAlive + " " + "mins";

        if (minutesAlive <= 10)
            return "6-10 mins";
        if (minutesAlive <= 15)
            return "11-15 mins";
        if (minutesAlive <= 20)
            return "16-20 mins";
        if (minutesAlive <= 25)
            return "21-25 mins";
        if (minutesAlive <= 30)
            return "26-30 mins";
        if (minutesAlive <= TimeUnit.HOURS.toMinutes(1))
            return "31-60 mins";
        if (minutesAlive <= TimeUnit.HOURS.toMinutes(3))
            return "1-3 hours";

        return "> 3 hours";
    }

    // Checks thresholds in ascending order and returns the first match. The first two bounds are
    // strict and the rest inclusive, so 3000 ms gives "< 5 secs", 10000 ms gives "5-10 secs" and
    // 45000 ms gives "30-60 secs".
    @NonNull
    public static String formatDelay(long delayMs) {
        if (delayMs < TimeUnit.SECONDS.toMillis(3))
            return "< 3 secs";

        if (delayMs < TimeUnit.SECONDS.toMillis(5))
            return "< 5 secs";

        if (delayMs <= TimeUnit.SECONDS.toMillis(10))
            return "5-10 secs";

        if (delayMs <= TimeUnit.SECONDS.toMillis(15))
            return "11-15 secs";

        if (delayMs <= TimeUnit.SECONDS.toMillis(20))
            return "16-20 secs";

        if (delayMs <= TimeUnit.SECONDS.toMillis(25))
            return "21-25 secs";

        if (delayMs <= TimeUnit.SECONDS.toMillis(30))
            return "25-30 secs";

        if (delayMs <= TimeUnit.MINUTES.toMillis(1))
            return "30-60 secs";

        if (delayMs <= TimeUnit.MINUTES.toMillis(10))
            return "1-10 mins";

        if (delayMs <= TimeUnit.MINUTES.toMillis(30))
            return "11-30 mins";

        if (delayMs <= TimeUnit.HOURS.toMillis(1))
            return "30 -60 mins";

        if (delayMs <= TimeUnit.HOURS.toMillis(3))
            return "1-3 hours";

        return "> 3 hours";
    }

    // Returns the part after the last dot, so "a.b.ACTION" gives "ACTION"; a string without any
    // dot gives null.
    @Nullable
    private static String simpleName(@NonNull String fullyLabel) {
        int pos = fullyLabel.lastIndexOf(".");

        if (pos == -1)
            return null;

        if (pos + 1 > fullyLabel.length())
            return null;

        return fullyLabel.substring(pos + 1);
    }

    public static void reportBroadcastIntent(@NonNull String intentAction, @NonNull String state) {
        String simpleName = simpleName(intentAction);
        // An action with no dot produces no event at all.
        if (simpleName == null)
            return;

        StdAnalyticsEvent analyticsEvent = new BackgroundProcessEvent();
        analyticsEvent.putProperty(simpleName + "-OnHandleBroadcastIntent-State", state);

        StdAnalyticsManager.trackEvent(analyticsEvent);
    }

    @androidx.annotation.AnyThread
    public static void reportPendingIntentDelay(@NonNull String intentAction, long delay, boolean sleepSeen) {
        String simpleName = simpleName(intentAction);
        if (simpleName == null)
            return;

        StdAnalyticsEvent analyticsEvent = new BackgroundProcessEvent();
        analyticsEvent.putProperty(simpleName + "-" + "OnProcessPendingBGIntentDelayMs", formatDelay(delay));
        
        // Only when sleepSeen is true is the same delay label written a second time under the
        // Scrambled key, so the plain key holds every delay and the suffixed key only those
        // reported with sleepSeen.
        if (sleepSeen) {
            analyticsEvent.putProperty(simpleName + "-" + "OnProcessPendingBGIntentDelayMs" + "-" + "Scrambled", formatDelay(delay));
        }

        StdAnalyticsManager.trackEvent(analyticsEvent);
    }

}
