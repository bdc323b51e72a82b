/*
 * Provides the base for app managers: each one has an application context, a lifecycle driven by
 * startManager and stopManager, and a background queue named after its log tag. startManager calls
 * onStart3 only when the manager is not started, and stopManager calls onStop only when it is
 * started, then stops the queue. BackgroundTask runs doInBackground and onBackgroundFinished on
 * the queue thread, then posts onPostExecute to a shared handler. Each run records per-name
 * timings in a static map shared by every manager.
 */
package com.ralrevio.support.managers;

import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import app.env.HandlerThreadPoster;
import app.env.NamedHandler;
import app.units.TimePeriod;
import app.util.TaskStats;

import java.util.concurrent.ConcurrentHashMap;

public abstract class StdManager {

    @NonNull
    private final Context context;

    @NonNull
    private final HandlerThreadPoster taskQueue;

    /**
     * Guards start and stop, so repeated calls run each hook only once per transition.
     */
    private boolean started;

    /**
     * Keyed by task name and shared across all managers and threads; this class never removes
     * entries.
     */
    @NonNull
    private final static ConcurrentHashMap<String, TaskStats> timingMap = new ConcurrentHashMap<>();

    /**
     * One handler shared by all managers; every task's onPostExecute runs through it.
     */
    @NonNull
    private final static NamedHandler mainHandler = new NamedHandler(StdManager.class.getSimpleName());

    protected StdManager(@NonNull Context context) {
        this.context = context;
        // Calls the abstract getLogTag from the constructor, so an override must not depend on the
        // subclass's own fields.
        this.taskQueue = new HandlerThreadPoster(getLogTag());
    }

    @VisibleForTesting
    public static void appendTimings(@NonNull StringBuilder sb) {
        TaskStats.appendStats(timingMap, sb);
    }

    /**
     * Records only when startTiming has already made the entry, which run always does first for
     * the same name.
     */
    @VisibleForTesting
    private static void recordTiming(@NonNull String name, long execStartMS, long queueStartMS) {
        TaskStats ts = timingMap.get(name);
        if (ts != null) {
            ts.onFinishedStartUp(execStartMS, queueStartMS);
        }
    }

    /**
     * putIfAbsent covers two threads creating the same entry at once: the loser drops its new
     * TaskStats and uses the winner's.
     */
    @VisibleForTesting
    private static void startTiming(@NonNull String name) {
        TaskStats ts = timingMap.get(name);
        if (ts == null) {
            ts = new TaskStats();
            TaskStats existing = timingMap.putIfAbsent(name, ts);
            if (existing != null) {
                ts = existing;
            }
        }
        ts.onStarted();
    }

    //
    // GETTERS
    //

    @VisibleForTesting
    @NonNull
    protected Context getAppContext() {
        return context;
    }

    @VisibleForTesting
    @NonNull
    protected String getStringResource(@StringRes int res) {
        return getAppContext().getString(res);
    }

    /**
     * start2 is called before every post, including after stopManager has stopped the queue.
     */
    protected void enqueueTask(@NonNull BackgroundTask<?> event) {
        taskQueue.start2();
        taskQueue.post(event);
    }

    protected void enqueueTaskDelayed(@NonNull BackgroundTask<?> event, int delayMs) {
        taskQueue.start2();
        taskQueue.postDelayed(event, delayMs);
    }

    //
    // HOOKS Can be overridden by subclasses
    //

    @MainThread
    public void onStartup() {
    }

    @MainThread
    protected abstract void onStart3();

    @MainThread
    protected abstract void onStop();

    @MainThread
    public void onLevelChanged(int level) {

    }

    @MainThread
    public void onTimeTick(long elapsedMillis) {

    }

    @MainThread
    public void onStatusChanged(int level) {

    }

    @WorkerThread
    protected void onDelayedEvent(long tag) {
    }

    protected void appendDebugInfo(@NonNull StringBuilder sb) {

    }

    //
    // INTERNAL HOOKS
    //

    @NonNull
    protected abstract String getLogTag();

    /**
     * Package-private and final: the app drives this method, and subclasses respond through
     * onStart3.
     */
    @MainThread
    final void startManager() {
        if (!started) {
            onStart3();
            started = true;
        }
    }

    @MainThread
    final void stopManager() {
        if (started) {
            onStop();
            started = false;
        }
        taskQueue.stop();
    }

    public static abstract class BackgroundTask<T> implements Runnable {
        /**
         * Taken when the task is created, so the gap up to execStartMS in run is the time the task
         * waited in the queue.
         */
        private final long startTime = TimePeriod.upTimeMs();

        @NonNull
        private final String taskName;

        public BackgroundTask(@NonNull String taskName) {
            this.taskName = taskName;
        }

        @WorkerThread
        @Nullable
        protected abstract T doInBackground();

        @WorkerThread
        protected void onBackgroundFinished(@Nullable T result) {
        }

        @MainThread
        protected void onPostExecute(@Nullable T t) {
        }

        /**
         * The result goes from the queue thread to onPostExecute unchanged, with null passed
         * through as it is.
         */
        @Override
        public final void run() {
            final long execStartMS = TimePeriod.upTimeMs();
            startTiming(taskName);

            final T result = doInBackground();
            onBackgroundFinished(result);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    recordTiming(taskName, execStartMS, startTime);
                    onPostExecute(result);
                }
            });
        }
    }
}
