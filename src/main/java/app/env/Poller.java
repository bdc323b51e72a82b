/*
 * Runs onPoll repeatedly on a NamedHandler, spaced by a fixed interval, until stopped. All mutable
 * state sits in PollState and is read and written under its lock, so start, stop and the queries
 * may be called from any thread while ticks run on the handler's looper. A static set tracks
 * running pollers by handler name for dump.
 */
package app.env;

import android.os.Looper;

import androidx.annotation.NonNull;

import app.log.Log2;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Calls onPoll at a fixed interval on a named handler.
 */
abstract public class Poller {
    @NonNull
    private static final String TAG = "Poller";

    // List of current running pollers
    @NonNull
    private static final CopyOnWriteArraySet<String> RUNNING_POLLERS = new CopyOnWriteArraySet<>();

    // Poll state
    private static class PollState {
        int interval;
        long tickCount = 0;
        boolean running = false;
    }

    @NonNull
    private final PollState state = new PollState();

    /**
     * Append info about running pollers
     */
    public static void dump(@NonNull StringBuilder sb) {
        sb.append(RUNNING_POLLERS.size()).append(" pollers running\n");
        for (String str : RUNNING_POLLERS) {
            sb.append(str).append("\n");
        }
    }

    /**
     * Called on poll on handler's thread.
     */
    protected abstract void onPoll();

    @NonNull
    private final NamedHandler handler;

    @NonNull
    private final Runnable pollRunnable = new Runnable() {
        @Override
        synchronized public void run() {
            boolean running;
            synchronized (state) {
                running = state.running;
                if (running) {
                    state.tickCount++;
                    scheduleNext();
                }
            }
            // onPoll runs after the state lock is released, so a slow onPoll does not block start
            // or stop callers on other threads.
            if (running) {
                Poller.this.onPoll();
            }
        }
    };

    private void scheduleNext() {
        synchronized (state) {
            // Removing first keeps at most one pending pollRunnable, so repeated calls never stack
            // extra ticks.
            handler.removeCallbacks(pollRunnable);
            handler.postDelayed(pollRunnable, state.interval);
        }
    }

    /**
     * @return the tick count
     */
    synchronized public long getCount() {
        synchronized (state) {
            return state.tickCount;
        }
    }

    /**
     * @return milliseconds since run
     */
    synchronized public long getElapsed() {
        synchronized (state) {
            // Nominal time, not wall-clock: 5 ticks at a 200 ms interval give 1000 ms even if
            // delivery ran late.
            return state.tickCount * state.interval;
        }
    }

    /**
     * @return seconds since run
     */
    synchronized public long getElapsedSeconds() {
        // Integer division truncates, so 1999 ms gives 1 second.
        return getElapsed() / 1000;
    }

    /**
     * Return true if session is running
     */
    @androidx.annotation.AnyThread
    synchronized public boolean isRunning() {
        synchronized (state) {
            return state.running;

        }
    }

    synchronized public void reset() {
        synchronized (state) {
            state.tickCount = 0;
        }
    }

    synchronized public void restart() {
        restart(false);
    }

    /**
     * Stop and start happen under one hold of the state lock, so no tick can observe the poller
     * stopped between them.
     */
    synchronized public void restart(boolean runImmediately) {
        synchronized (state) {
            stop();
            start(runImmediately);
        }
    }

    synchronized public void setInterval(int interval) {
        synchronized (state) {
            state.interval = interval;
            // The restart resets tickCount through start, so getElapsed never multiplies old ticks
            // by the new interval.
            restart();
        }
    }

    synchronized public boolean start() {
        return start(false);
    }

    synchronized public boolean start(boolean runImmediately) {
        synchronized (state) {
            // A second start while running changes nothing and returns false; the tick count is
            // not reset.
            if (state.running) {
                return false;
            }

            state.running = true;
            state.tickCount = 0;

            // Immediate schedule or first update after interval
            if (runImmediately) {
                // Posting without delay makes the first tick arrive as soon as the looper gets to
                // it, instead of one interval later.
                handler.post(pollRunnable);
            } else {
                scheduleNext();
            }

            String name = handler.getName();
            if (RUNNING_POLLERS.add(name)) {
                Log2.verbose(TAG, "start", name, RUNNING_POLLERS.size(), "pollers running");
            } else {
                Log2.verbose(TAG, "start", name, "duplicate name", RUNNING_POLLERS.size(), "pollers running");
            }

            return true;
        }
    }

    /**
     * Stop the thread and return true if was running.
     */
    @androidx.annotation.AnyThread
    synchronized public boolean stop() {
        synchronized (state) {
            boolean wasRunning = state.running;

            state.running = false;
            // Callbacks are removed even when not running, so a stop always leaves no pending
            // tick.
            handler.removeCallbacks(pollRunnable);

            if (wasRunning) {
                RUNNING_POLLERS.remove(handler.getName());
                Log2.verbose(TAG, "stop", RUNNING_POLLERS.size(), "pollers running");
            }

            return wasRunning;
        }
    }

    public Poller(int interval, @NonNull Looper looper, @NonNull String name) {
        state.interval = interval;
        handler = new NamedHandler(looper, name);
    }

    public Poller(int interval, @NonNull String name) {
        state.interval = interval;
        handler = new NamedHandler(name);
    }
}
