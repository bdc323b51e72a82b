/*
 * Holds time-stamped samples inside a sliding time window and answers average, min, max and rate
 * queries over them. Each addition appends, updates a running sum and the extremes, then drops
 * front samples more than windowMs older than the new one while keeping at least two. Min and max
 * are rescanned only when an evicted sample held one of them. The window counts as ready once any
 * sample has fallen out of range, and every public method synchronizes on the instance.
 */
package app.averaging;

import androidx.annotation.NonNull;

import app.units.TimePeriod;

import app.util2.SafeList;

import com.ralrevio.crux.track.CruxAvgType;

import java.util.Iterator;

public class MovingAverage {

    public static final int TWENTY_SECONDS_MS = 20 * 1000;

    public static final int MINUTE_MS = 60 * 1000;

    public static final int THIRTY_MINUTES_MS = 30 * MINUTE_MS;

    private static final double UNSET = -Double.MAX_VALUE;

    @NonNull
    private final SafeList<Entry> samples = new SafeList<>();

    private final long windowMs;

    /**
     * Set the first time a sample is found older than the window, even if it is kept to preserve
     * two samples; only clear resets it.
     */
    private boolean ready = false;

    private double minValue = UNSET;

    private double maxValue = UNSET;

    private double sum = 0;

    public MovingAverage(long windowSizeMs) {
        this.windowMs = windowSizeMs;
    }

    public MovingAverage(@NonNull TimePeriod windowSize) {
        windowMs = windowSize.getMillisValue();
    }

    /**
     * @return change of value per second between oldest and latest sample, otherwise defaultValue
     */
    public synchronized double getRate(double defaultValue) {
        if (samples.size() > 1) {
            long timeDiff = samples.getLast().time - samples.getFirst().time;
            if (timeDiff > 0) {
                // Slope between the oldest and newest retained samples per second, e.g. 10 at 0 ms
                // and 40 at 1500 ms gives 30 / 1.5 = 20.
                return (samples.getLast().value - samples.getFirst().value) / (timeDiff / 1000d);
            }
        }
        return defaultValue;
    }

    @NonNull
    public synchronized MovingAverage addSample(long timeMs, double value) {
        return addEntry(new Entry(timeMs, value));
    }

    @NonNull
    public synchronized MovingAverage addEntry(@NonNull Entry entry) {
        samples.add(entry);
        sum += entry.value;

        // An extreme just set by the new entry stays in the list, so evicting an equal older value
        // must not force a rescan.
        boolean dirtyMax = (maxValue == UNSET) || (entry.value > maxValue);
        if (dirtyMax) {
            maxValue = entry.value;
        }

        boolean dirtyMin = (minValue == UNSET) || (entry.value < minValue);
        if (dirtyMin) {
            minValue = entry.value;
        }

        boolean removedMax = false, removedMin = false;
        // Samples are taken to arrive in time order, so eviction stops at the first one still
        // inside the window. With windowMs 1000 and samples at 0 and 500, adding 1600 removes 0
        // but keeps 500, because only two samples would remain.
        Iterator<Entry> it = samples.iterator();
        while (it.hasNext()) {
            Entry old = it.next();
            if (entry.time - old.time > windowMs) {
                if (samples.size() > 2) { // Always need at least 2 samples
                    it.remove();

                    if (!dirtyMax && (old.value == maxValue)) {
                        removedMax = true;
                    }
                    if (!dirtyMin && (old.value == minValue)) {
                        removedMin = true;
                    }

                    sum -= old.value;
                }

                ready = true;
            } else {
                break;
            }
        }

        // The sum can be reduced by subtraction but min and max cannot, so they are rebuilt from
        // the remaining samples.
        if (removedMax || removedMin) {
            minValue = maxValue = UNSET;
            for (Entry e: samples) {
                if ((maxValue == UNSET) || (e.value > maxValue)) {
                    maxValue = e.value;
                }
                if ((minValue == UNSET) || (e.value < minValue)) {
                    minValue = e.value;
                }
            }
        }

        return this;
    }

    public synchronized void addTimeDelta(long timeMs, double value) {
        // Time is an offset from the previous sample while the value is absolute; with no previous
        // sample timeMs is used as an absolute time.
        Entry prev = samples.getLast();
        if (prev == null) {
            addSample(timeMs, value);

        } else {
            addSample(prev.time + timeMs, value);
        }
    }

    public synchronized void addDeltas(long timeDelta, double valueDelta) {
        Entry prev = samples.getLast();
        if (prev == null) {
            addSample(timeDelta, valueDelta);

        } else {
            // Both time and value are offsets from the previous sample; the first call stores them
            // as absolute.
            addSample(prev.time + timeDelta, prev.value + valueDelta);
        }
    }

    public synchronized void addValueDelta(long timeMs, double valueDelta) {
        Entry prev = samples.getLast();
        if (prev == null) {
            addSample(timeMs, valueDelta);
        } else {
            // Absolute time, value offset from the previous sample's value.
            addSample(timeMs, prev.value + valueDelta);
        }
    }

    public synchronized double getAverage(double defaultValue) {
        int sampleCount = samples.size();
        // Mean over retained samples only, since evicted values were subtracted from sum.
        return (sampleCount > 0) ? (sum / sampleCount) : defaultValue;
    }

    public synchronized int size() {
        return samples.size();
    }

    public synchronized double get(@NonNull CruxAvgType avgType, double defaultValue) {
        if (size() > 0) {
            // ACCUM_OVER_TIME maps to the per-second rate; any type not listed yields
            // defaultValue.
            switch (avgType) {
                case ACCUM_OVER_TIME:
                    return getRate(defaultValue);
                case AVG:
                    return getAverage(defaultValue);
                case MAX:
                    return getMax(defaultValue);
                case MIN:
                    return getMin(defaultValue);
                default:
                    return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public synchronized double getIfReady(@NonNull CruxAvgType avgType, double defaultValue) {
        // Gives defaultValue until the window has seen data older than its length.
        return isReady() ? get(avgType, defaultValue) : defaultValue;
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized double getMax(double defaultValue) {
        return (maxValue != UNSET) ? maxValue : defaultValue;
    }

    public synchronized double getMin(double defaultValue) {
        return (minValue != UNSET) ? minValue : defaultValue;
    }

    public synchronized MovingAverage clear() {
        sum = 0;
        minValue = maxValue = UNSET;
        samples.clear();
        ready = false;
        return this;
    }

    public synchronized double getSum() {
        return sum;
    }

    public synchronized long getLastTime() {
        Entry latest = samples.getLast();
        // Yields 0 when no sample is stored.
        return (latest != null) ? latest.time : 0;
    }

    public synchronized long getSpan() {
        if (samples.size() > 1) {
            Entry first = samples.getFirst();
            Entry latest = samples.getLast();
            return latest.time - first.time;
        } else {
            return 0;
        }
    }

    /**
     * One instance may be held by several windows of MultiWindowAverager; its final fields keep
     * any window from changing it for another.
     */
    static class Entry {

        final long time;

        final double value;

        Entry(long time, double value) {
            this.time = time;
            this.value = value;
        }

        @NonNull
        @Override
        public String toString() {
            return "MovAvg.Entry [" + time + " " + value + "]";
        }
    }
}
