/*
 * A Poller whose onPoll runs a supplied Runnable on the handler's thread at each tick; create
 * binds it to the main looper.
 */
package app.env;

import android.os.Looper;

/**
 * Execute a runnable with every poll.
 */
public class RunnablePoller extends Poller {
    private final Runnable task;

    public static RunnablePoller create(int interval, String name, Runnable task) {
        return new RunnablePoller(interval, Looper.getMainLooper(), name, task);
    }

    public RunnablePoller(int interval, Looper looper, String name, Runnable task) {
        super(interval, looper, name);
        this.task = task;
    }

    /**
     * Without a looper argument, the poller's handler uses the constructing thread's looper.
     */
    public RunnablePoller(int interval, String name, Runnable task) {
        super(interval, name);
        this.task = task;
    }

    @Override
    protected final void onPoll() {
        task.run();
    }

}
