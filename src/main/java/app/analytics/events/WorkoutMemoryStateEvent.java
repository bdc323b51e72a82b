/*
 * Samples the app's memory level every ten seconds during a workout and reports the share of time
 * spent at each level. pollTenSeconds reads StdApp.getMemoryState and adds ten seconds to the
 * matching counter. isReportable turns the three counters into percentage bands. Both methods are
 * synchronized, so polling and reporting can run on different threads.
 */
package app.analytics.events;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import app.log.Log2;
import com.ralrevio.support.managers.StdApp;

import java.util.concurrent.TimeUnit;

/**
 * Tracks the share of a ride spent at normal, low and critical memory levels.
 */
public class WorkoutMemoryStateEvent extends StdAnalyticsEvent {

    private static final String TAG = "StdAnalyticsEvent_WorkoutMemoryState";

    /**
     * These counters grow by ten seconds per poll and are never reset in this class.
     */
    private int normalSeconds = 0;
    private int lowSeconds = 0;
    private int criticalSeconds = 0;

    @AnyThread
    public WorkoutMemoryStateEvent() {
        super(1, "WorkoutMemoryState");
    }

    private int criticalPercent() {
        // The three percentages are each truncated, so they can add up to less than 100. When no
        // time has been counted, 0.0/0 is NaN and the int cast gives 0.
        return (int) ((criticalSeconds * 100.0) / (normalSeconds + lowSeconds + criticalSeconds));
    }

    private int lowPercent() {
        return (int) ((lowSeconds * 100.0) / (normalSeconds + lowSeconds + criticalSeconds));
    }

    private int normalPercent() {
        return (int) ((normalSeconds * 100.0) / (normalSeconds + lowSeconds + criticalSeconds));
    }

    @AnyThread
    @Override
    public synchronized boolean isReportable() {

        // Fifteen minutes is 900 s, which is 90 polls at known levels.
        if ((normalSeconds + lowSeconds + criticalSeconds) < TimeUnit.MINUTES.toSeconds(15)) {
            Log2.v(TAG, "onPreTrack skip, workout too short");
            return false;
        }

        // Example: 850 s normal and 50 s low give 94, 5 and 0. These become "90-95%", "1-10%" and
        // "0%".
        putProperty("Memory Normal %", bucketPercent(normalPercent()));
        putProperty("Memory Low %", bucketPercent(lowPercent()));
        putProperty("Memory Critical %", bucketPercent(criticalPercent()));

        return true;
    }

    @AnyThread
    public synchronized void pollTenSeconds() {
        int memoryLevel = StdApp.getMemoryState();
        // 0 = normal, 1 = low, 2 = critical
        switch (memoryLevel) {
            case 0:
                normalSeconds += 10;
                break;
            case 1:
                lowSeconds += 10;
                break;
            case 2:
                criticalSeconds += 10;
                break;
            default:
                // An unknown level is logged, and no time is added for that poll.
                Log2.e(TAG, "onPoll10Sec UNKNOWN StdSystemMemoryLevel", memoryLevel);
                break;
        }

        Log2.v(TAG, "onPoll10Sec memory Normal=" + normalPercent() + "% Low=" + lowPercent()
                + "% Critical=" + criticalPercent() + "%");
    }

    @NonNull
    public static String bucketPercent(int pc) {
        // Unlike the other percentage bands, exactly 0 gives "0%" and 1 to 9 give "1-10%". This
        // keeps any time at all spent at a level separate from none. Negatives also give "0%".
        if (pc >= 100)
            return "100%";
        else if (pc >= 95)
            return "95-100%";
        else if (pc >= 90)
            return "90-95%";
        else if (pc >= 80)
            return "80-90%";
        else if (pc >= 70)
            return "70-80%";
        else if (pc >= 60)
            return "60-70%";
        else if (pc >= 50)
            return "50-60%";
        else if (pc >= 40)
            return "40-50%";
        else if (pc >= 30)
            return "30-40%";
        else if (pc >= 20)
            return "20-30%";
        else if (pc >= 10)
            return "10-20%";
        else if (pc >= 1)
            return "1-10%";
        else
            return "0%";
    }
}
