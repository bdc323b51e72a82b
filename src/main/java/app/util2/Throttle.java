package app.util2;

import app.units.TimePeriod;

/**
 * Used to tracking throttling.
 * E.g. Limiting user actions to not exceed the respective cooldown period.
 */
public class Throttle {

    /** The minimum interval allowed between real actions. */
    private final long interval;

    /** The timestamp of the last observed update. */
    private long lastTime;

    /**
     * @param interval_ms The minimum interval (in ms) allowed between real actions.
     */
    public Throttle(long interval_ms) {
        // An interval of 0 or less means nothing is ever throttled.
        interval = interval_ms;
    }

    /**
     * @return True if and only if the current time is more than the interval period after the last accepted time.
     */
    public synchronized boolean isAllowed() {
        // Not a pure query: when it returns true, the current time is recorded as the new accepted
        // time.
        return !isThrottled();
    }

    /**
     * Allows reset of the timer.
     *
     * If a reset, lastTime will be 0 so that the next update is always allowed.
     * If not a reset, lastTime will be current time.
     */
    public synchronized void setReset(boolean reset) {
        if (reset) {
            lastTime = 0;
        } else {
            // Starts a fresh interval from now, so actions are throttled until the interval has
            // passed.
            lastTime = TimePeriod.upTimeMs();
        }
    }

    /**
     * @return True if and only if the current time is less than the interval period after the last accepted time.
     */
    public synchronized boolean isThrottled() {
        long now = TimePeriod.upTimeMs();
        return isThrottledAt(now);
    }

    public synchronized boolean isThrottledAt(long time_ms) {
        // lastTime is only zero when first created, or if reset.
        // Can't be throttled the first time (i.e. if lastTime==0) or after reset.
        if (lastTime==0) {
            lastTime = time_ms;
            return false;
        }

        // Not throttled once the interval has passed.
        if (time_ms - lastTime >= interval) {
            lastTime = time_ms;
            return false;
        }

        // else, is throttled, and do not change lastTime.
        return true;
    }

}
