/*
 * Synchronized counters for one kind of task. onStarted bumps the running count, the started total
 * and the peak; onFinished lowers the running count and adds run and total elapsed times. Averages
 * divide those sums by the started total, and appendStats renders a map of them as CSV rows.
 */
package app.util;

import androidx.annotation.NonNull;

import app.units.TimePeriod;

import java.util.Map;

public class TaskStats {
    private int running;
    private int max;
    private int total;
    private long totalRunMs;
    private long totalElapsedMs;

    public static void appendStats(@NonNull final Map<String, TaskStats> stats, @NonNull final StringBuilder sb) {
        // Each row, header included, ends with a trailing comma before the newline.
        sb.append("Task,Current,Max,Total,AvgRunMs,AvgTotalMs,\n");
        for (final Map.Entry<String, TaskStats> entry : stats.entrySet()) {
            final String  key = entry.getKey();
            final TaskStats stat  = entry.getValue();
            sb.append(key).append(",")
                    .append(stat.getRunning()).append(",")
                    .append(stat.getMax()).append(",")
                    .append(stat.getTotal()).append(",")
                    .append(stat.getAvgRunMs()).append(",")
                    .append(stat.getAvgTotalMs()).append(",")
                    .append("\n");
        }
    }

    public synchronized void onFinished(long runTimeElapsedMs, long totalTimeElapsedMs) {
        // Clamped at zero so that an unmatched finish can't make the count negative.
        if (running > 0) running--;
        totalRunMs += runTimeElapsedMs;
        totalElapsedMs += totalTimeElapsedMs;
    }

    /**
     * Records a finished task from its start times, measured against the current up time.
     */
    public void onFinishedStartUp(final long runStartTimeMs, final long scheduledStartTimeMs) {
        long currMs = TimePeriod.upTimeMs();
        onFinished(currMs - runStartTimeMs, currMs - scheduledStartTimeMs);
    }

    public synchronized long getAvgRunMs() {
        // Integer division over all started tasks, including ones still running. For example, 1003
        // ms over 4 tasks gives 250.
        return total == 0 ? 0 : totalRunMs / total;
    }

    public synchronized long getAvgTotalMs() {
        return total == 0 ? 0 : totalElapsedMs / total;
    }

    public synchronized int getRunning() {
        return running;
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized int getTotal() {
        return total;
    }

    public synchronized void onStarted() {
        running++;
        total++;
        if (running > max) max = running;
    }
}
