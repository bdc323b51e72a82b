/*
 * Feeds every sample to several MovingAverage windows keyed by window length in milliseconds, so
 * one stream can be queried over different spans. Queries pick a window by exact key and fall back
 * to the caller's default. The last entry is kept so later calls can give time or value as offsets
 * from it, and the wall-clock time of the last addition is recorded separately.
 */
package app.averaging;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.units.TimeInstant;

import com.ralrevio.crux.track.CruxAvgType;

public class MultiWindowAverager {

    @NonNull
    private final SparseArray<MovingAverage> windows = new SparseArray<>();

    /**
     * Wall-clock time of the last addition, not the sample time; -1 before any sample and after
     * clear.
     */
    private long lastTimeMs = -1;

    private MovingAverage.Entry lastEntry;

    protected MultiWindowAverager() {
    }

    @NonNull
    public static MultiWindowAverager ofMillis(@NonNull int... windowSizes) {
        MultiWindowAverager MultiWindowMovingAverage = new MultiWindowAverager();
        for (int w: windowSizes) {
            // The key equals the window length, so passing the same size twice replaces the
            // earlier window.
            MultiWindowMovingAverage.windows.put(w, new MovingAverage(w));
        }
        return MultiWindowMovingAverage;
    }

    @NonNull
    public static MultiWindowAverager ofSeconds(@NonNull int... windowSizes) {
        MultiWindowAverager MultiWindowMovingAverage = new MultiWindowAverager();
        for (int w: windowSizes) {
            // Keys are stored in milliseconds: ofSeconds(20) registers key 20000, which get must
            // then pass as span.
            MultiWindowMovingAverage.windows.put(w * 1000, new MovingAverage(w * 1000));
        }
        return MultiWindowMovingAverage;
    }

    public void addSample(long x, double y) {
        // One entry object is shared by all windows.
        MovingAverage.Entry entry = new MovingAverage.Entry(x, y);

        for (int i = 0; i < windows.size(); i++) {
            MovingAverage window = windows.valueAt(i);
            window.addEntry(entry);
        }

        lastEntry = entry;
        lastTimeMs = TimeInstant.currentMillis();
    }

    public void addTimeDelta(long Dx, double y) {
        if (lastEntry == null) {
            // Offsets need a previous sample, so calling before any addSample throws.
            throw new AssertionError("add_Dt() requires an initialisation call to add()");
        }

        addSample(lastEntry.time + Dx, y);
    }

    public void addDeltas(long Dx, double Dy) {
        if (lastEntry == null) {
            // Unlike the other delta methods this seeds a zero sample at time 0, so a first call
            // with (5000, 3) records (0, 0) and then (5000, 3).
            addSample(0, 0);
        }

        addSample(lastEntry.time + Dx, lastEntry.value + Dy);
    }

    public void addValueDelta(long x, double Dy) {
        if (lastEntry == null) {
            throw new AssertionError("add_Dy() requires an initialisation call to add()");
        }

        addSample(x, lastEntry.value + Dy);
    }

    public double get(@NonNull CruxAvgType avgLevel, int span, double defaultValue) {
        // The span must match a key exactly; an unknown span returns defaultValue.
        MovingAverage movingAverage = windows.get(span);
        return movingAverage != null ? movingAverage.get(avgLevel, defaultValue) : defaultValue;
    }

    public double getIfReady(@NonNull CruxAvgType avgLevel, int span, double defaultValue) {
        MovingAverage movingAverage = windows.get(span);
        return movingAverage != null ? movingAverage.getIfReady(avgLevel, defaultValue) : defaultValue;
    }

    public boolean hasSample() {
        return lastEntry != null;
    }

    public long getLastTime() {
        return lastTimeMs;
    }

    /**
     * Windows stay registered but lose their samples and readiness.
     */
    public void clear() {
        for (int i = 0; i < windows.size(); i++) {
            MovingAverage window = windows.valueAt(i);
            window.clear();
        }

        lastTimeMs = -1;
        lastEntry = null;
    }
}
