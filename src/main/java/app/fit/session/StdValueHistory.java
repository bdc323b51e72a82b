package app.fit.session;

import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Append-only list of sampled values for one StdValueHistoryDefn. isDue uses the time of the last
 * add to decide whether the next sample is owed.
 */
public class StdValueHistory {

    @androidx.annotation.NonNull
    private final List<DataResults> values = new ArrayList<>();

    @androidx.annotation.NonNull
    private final StdValueHistoryDefn defn;

    private long lastTimeMs = 0;

    public StdValueHistory(@androidx.annotation.NonNull StdValueHistoryDefn defn) {
        this.defn = defn;
    }

    public void add(long nowMs, @androidx.annotation.NonNull DataResults timedValue) {
        values.add(timedValue);
        lastTimeMs = nowMs;
    }

    @androidx.annotation.Nullable
    public DataResults get(int i) {
        return values.get(i);
    }

    /**
     * Due on the first call (lastTimeMs still 0) or once whole elapsed seconds reach
     * sampleTimeSec. With 5 s and last 10000, now 14999 gives 4 and waits, while 15000 gives 5 and
     * is due.
     */
    public boolean isDue(long nowMs) {
        long duration = nowMs - lastTimeMs;

        return (lastTimeMs == 0)
                || (duration / DateUtils.SECOND_IN_MILLIS >= defn.sampleTimeSec);
    }

    public int size() {
        return values.size();
    }

    @Override
    public String toString() {
        return "StdValueHistory [" + defn + " " + values.size() + "]";
    }
}
