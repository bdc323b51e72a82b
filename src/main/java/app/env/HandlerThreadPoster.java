package app.env;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.LogCounter;

/**
 * Manage starting/stopping of thread handler and optionally poll through this.
 *
 * Startup takes a measurable amount of time. In code, you want to avoid having to call start().
 */
public class HandlerThreadPoster {
    @NonNull
    private static final LogCounter LOG = new LogCounter("HandlerThreadPoster", 1);

    @NonNull
    private final String tag;

    @NonNull
    private final String threadName;

    private final int priority;

    private static class ThreadState {
        @Nullable
        HandlerThread thread;
        @Nullable
        Handler handler;
        @Nullable
        Poller poller;
    }

    /**
     * The lock on state guards thread, handler and poller. handler is non-null exactly when thread
     * is non-null.
     */
    @NonNull
    private final ThreadState state = new ThreadState();

    public HandlerThreadPoster(@NonNull String threadName) {
        this.threadName = threadName;
        tag = "HandlerThreadPoster-" + this.threadName;
        priority = Process.THREAD_PRIORITY_BACKGROUND;
    }

    public HandlerThreadPoster(@NonNull String threadName, int priority) {
        this.threadName = threadName;
        tag = "HandlerThreadPoster-" + this.threadName;
        this.priority = priority;
    }

    /**
     * Return the current handler or null if not started
     */
    @Nullable
    public Handler getHandler() {
        synchronized (state) {
            return state.handler;
        }
    }

    /**
     * Return the current looper or null if not started
     */
    @Nullable
    public Looper getLooper() {
        synchronized (state) {
            // HandlerThread.getLooper waits until the thread has prepared its looper.
            return (state.thread != null) ? state.thread.getLooper() : null;
        }
    }

    /**
     * Return true if handler and looper are started
     */
    public boolean isStarted() {
        synchronized (state) {
            return state.thread != null;
        }
    }

    /**
     * Post a runnable to the handler thread.
     * Returns false if there is no current handler which is practically impossible once started.
     */
    public boolean post(@NonNull Runnable runnable) {
        // Returns false, with an error log, before start2 or after stop.
        synchronized (state) {
            if (state.handler != null) {
                return state.handler.post(runnable);
            } else {
                Log2.error(tag, "post no handler");
                return false;
            }
        }
    }

    /**
     * Post a delayed runnable to the handler thread.
     * Returns false if there is no current handler which is practically impossible once started.
     */
    public boolean postDelayed(@NonNull Runnable runnable, long delayMs) {
        synchronized (state) {
            if (state.handler != null) {
                return state.handler.postDelayed(runnable, delayMs);
            } else {
                Log2.error(tag, "post no handler");
                return false;
            }
        }
    }

    /**
     * Start a handler thread and get a handler for it.
     */
    @NonNull
    public HandlerThreadPoster start2() {
        // sync to ensure only one can be called at a time
        synchronized (state) {
            // Repeat calls are ignored while a thread is running. After stop, calling this creates
            // a new thread.
            if (state.thread == null) {
                state.thread = new HandlerThread(threadName, priority);
                state.thread.start();

                // The handler creation needs the looper to have been created
                Looper looper = state.thread.getLooper();
                state.handler = new Handler(looper);

                // LOG counts live threads. It goes up here and down in stop.
                LOG.increment();
            }
        }
        return this;
    }

    /**
     * Start polling on this thread.
     *
     * Each poll calls onPoll with the elapsed time.
     */
    public void startPolling(int periodMs) {
        // Read outside the lock. If stop runs in between, the poller still uses the old looper.
        Looper looper = getLooper();
        if (looper == null) {
            Log2.reportAssertion("Forget to call start()");
            return;
        }
        synchronized (state) {
            if (state.poller != null) {
                Log2.verbose(tag, "startPolling", periodMs, "already enabled");
            } else {
                Log2.verbose(tag, "startPolling", periodMs);
                // The poller runs on this handler thread, and its first poll comes after periodMs.
                // elapsedMs is the tick count times periodMs.
                state.poller = new Poller(periodMs, looper, threadName) {
                    @Override
                    protected void onPoll() {
                        HandlerThreadPoster.this.onPoll(getElapsed());
                    }
                };
                state.poller.start();
            }
        }
    }

    // Override to receive polls on the handler thread
    protected void onPoll(long elapsedMs) {
    }

    /**
     * Stop the handler thread and quit it.
     *
     * Has to be called if the handler-thread has been started.
     */
    @androidx.annotation.AnyThread
    public void stop() {
        synchronized (state) {
            // Polling stops before the thread quits, so no poll is queued on a dead looper.
            stopPolling();

            if (state.thread != null) {
                state.thread.quit();
                state.thread = null;
                // Pending runnables are dropped. Afterwards post returns false until start2 runs
                // again.
                state.handler.removeCallbacksAndMessages(null);
                state.handler = null;
                LOG.decrement();
            }
        }
    }

    public void stopPolling() {
        synchronized (state) {
            if (state.poller != null) {
                state.poller.stop();
                state.poller = null;
            }
        }
    }
}
