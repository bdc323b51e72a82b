/*
 * Keeps a current count, its peak and the number of increments under one lock. It writes a VERBOSE
 * line, tagged with the name plus -LogCount, when the count is 1 or a multiple of interval.
 */
package app.log;

import androidx.annotation.NonNull;

public class LogCounter {

    private static class Counts {

        long current;
        long total;
        long max;
    }

    @NonNull
    private final Counts counts = new Counts();

    @NonNull
    private final String name;

    /**
     * Must be non-zero, because the modulo in increment and decrement would throw; with 100, lines
     * appear at counts 1, 100, 200 and so on.
     */
    private final int interval;

    public LogCounter(@NonNull String name, int interval) {
        this.name = name + "-LogCount";
        this.interval = interval;
    }

    public void decrement() {
        synchronized (counts) {
            // Only current drops; max and total keep their values, and the count may go negative.
            counts.current--;
            if (counts.current % interval == 0) {
                Log2.verbose(name, "decrement", counts.current, counts.max, counts.total);
            }
        }
    }

    public long getCount() {
        synchronized (counts) {
            return counts.current;
        }
    }

    public long getMax() {
        synchronized (counts) {
            return counts.max;
        }
    }

    public long getTotal() {
        synchronized (counts) {
            return counts.total;
        }
    }

    public void increment() {
        synchronized (counts) {
            counts.current++;
            counts.total++;

            if (counts.current > counts.max) {
                counts.max = counts.current;
            }

            if (counts.current == 1 || counts.current % interval == 0) {
                Log2.verbose(name, "increment", counts.current, counts.max, counts.total);
            }
        }
    }
}
