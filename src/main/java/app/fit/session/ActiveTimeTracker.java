/*
 * Splits elapsed time into active and paused totals. Each update adds the time since the previous
 * timestamp to whichever total matches the current state, so a state change must first close the
 * old interval and only then flip the flag. Methods without a timestamp use TimePeriod.upTimeMs(),
 * and all methods are synchronized.
 */
package app.fit.session;

import app.units.TimePeriod;

/**
 * Track active time and paused time
 */
public class ActiveTimeTracker {

    private boolean active;
    private long activeMs;
    private long pausedMs;
    private long lastTimestamp;

    public ActiveTimeTracker(boolean startActive) {
        this(TimePeriod.upTimeMs(), startActive);
    }

    public ActiveTimeTracker(long timestamp, boolean startActive) {
        this.active = startActive;
        this.lastTimestamp = timestamp;
    }

    public synchronized long getActiveTime() {
        return activeMs;
    }

    public synchronized long getPausedTime() {
        return pausedMs;
    }

    public synchronized void pause() {
        pauseAt(TimePeriod.upTimeMs());
    }

    /**
     * The interval up to the timestamp is credited to the old state before the flag changes. For
     * example, if the tracker is active since 1000 and pauseAt(4000) is called, 3000 ms is added
     * to the active total.
     */
    public synchronized void pauseAt(long timestamp) {
        update(timestamp);
        active = false;
    }

    public synchronized void resume() {
        resumeAt(TimePeriod.upTimeMs());
    }

    public synchronized void resumeAt(long timestamp) {
        update(timestamp);
        active = true;
    }

    /**
     * Update the active or paused time up to now.
     */
    public synchronized void tick() {
        update(TimePeriod.upTimeMs());
    }

    public synchronized void update(long timestamp) {
        // The baseline moves to the new timestamp even when the delta is negative. That interval
        // is then credited to neither total.
        long deltaMs = timestamp - lastTimestamp;
        lastTimestamp = timestamp;

        if (deltaMs < 0)
            return;

        if (active)
            activeMs += deltaMs;
        else
            pausedMs += deltaMs;

    }

}
