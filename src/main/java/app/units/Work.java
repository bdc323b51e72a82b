/*
 * Immutable energy amount in joules with a two-decimal text form. Only the ofJoules factory
 * increments LOGGER, so ZERO, which calls the constructor directly, is not counted.
 */
package app.units;

import androidx.annotation.NonNull;

import app.log.LogCounter;

import java.text.DecimalFormat;

/**
 * work unit in joule
 */
public class Work {
    @NonNull
    private static final String TAG = "Work";
    private static final DecimalFormat FORMAT = new DecimalFormat("#.00");
    @NonNull
    private static final LogCounter LOGGER = new LogCounter(TAG, 100);
    @NonNull
    public static final Work ZERO;

    static {
        ZERO = new Work(0d);
    }

    private final double joules;

    private Work(final double value_) {
        this.joules = value_;
    }

    /**
     * factory
     *
     * @param joules_ joules
     * @return new Work
     */
    @NonNull
    public static Work ofJoules(final double joules_) {
        LOGGER.increment();
        return new Work(joules_);
    }

    public double getJoules() {
        return this.joules;
    }

    @Override
    public String toString() {
        // DecimalFormat is not thread-safe, so the shared FORMAT is locked while formatting; the
        // pattern "#.00" prints 0.5 as ".50" and 0 as ".00".
        synchronized (FORMAT) {
            return FORMAT.format(this.joules) + " joules";
        }
    }
}
