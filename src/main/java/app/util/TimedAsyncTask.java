/*
 * AsyncTask base that times each run and keeps per-tag statistics in a static map shared by every
 * instance. start or startSerial records the scheduled time and executes on the main thread,
 * posting there if called from elsewhere. doInBackground records the run start, registers the task
 * under 'parentTag-taskName' and calls the subclass's onBackground. onPostExecute or onCancelled
 * then computes wait, run and total times, deregisters the task and passes the result to
 * onComplete.
 */
package app.util;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;

import app.env.NamedHandler;
import app.env.ThreadChecker;
import app.log.Log2;
import app.log.LogCounter;
import app.units.TimePeriod;

import java.util.concurrent.ConcurrentHashMap;

public abstract class TimedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    @NonNull
    private static final String TAG = "AsyncTask";
    @NonNull
    private static final LogCounter sLogCounter = new LogCounter(TAG, 20);
    @NonNull
    private static final ConcurrentHashMap<String, TaskStats> sTaskStats = new ConcurrentHashMap<String, TaskStats>();
    @NonNull
    private final NamedHandler mHandler = NamedHandler.createOnMainLooper(TAG);
    /**
     * Stays 0 until doInBackground runs. onCancelled uses this to tell whether the task was ever
     * registered.
     */
    private long mRunStartTimeMs;
    /**
     * Set by start or startSerial. A value of 0 means the task was executed some other way, which
     * the completion callbacks report as an assertion.
     */
    private long mScheduledStartTimeMs;
    @NonNull
    private final String mParentTag;
    @NonNull
    private final String mTag;
    @NonNull
    private final String mTaskName;

    @AnyThread
    public TimedAsyncTask(@NonNull final String parentTag, @NonNull final String taskName) {
        mParentTag = parentTag;
        mTaskName = taskName;
        mTag = parentTag + '-' + taskName;
    }

    @AnyThread
    public static void deregisterTaskWithElapsedTimes(@NonNull final String tag, final long runTimeElapsedMs, final long totalTimeElapsedMs) {
        final TaskStats stats = sTaskStats.get(tag);
        if (stats != null) stats.onFinished(runTimeElapsedMs, totalTimeElapsedMs);
        else Log2.errorDetail(TAG, "deregisterTask no task", tag);
    }

    @AnyThread
    public static void deregisterTaskWithStartUpTimes(@NonNull final String tag, final long runStartTimeMs, final long scheduledStartTimeMs) {
        final TaskStats stats = sTaskStats.get(tag);
        if (stats != null) stats.onFinishedStartUp(runStartTimeMs, scheduledStartTimeMs);
        else Log2.errorDetail(TAG, "deregisterTask no task", tag);
    }

    @AnyThread
    public static void dumpStats(@NonNull final StringBuilder sb) {
        TaskStats.appendStats(sTaskStats, sb);
    }

    public static int getCurrentCount() {
        int count = 0;
        // Sums each entry's running count one at a time, so concurrent starts or finishes can
        // leave the total mixing different moments.
        for (TaskStats stats : sTaskStats.values()) {
            count += stats.getRunning();
        }
        return count;
    }

    @AnyThread
    public static void registerTask(@NonNull final String tag) {
        TaskStats stats = sTaskStats.get(tag);
        if (stats == null) {
            stats = new TaskStats();
            // putIfAbsent settles a race between two first registrations: the loser adopts the
            // winner's instance, so both onStarted calls land on one TaskStats.
            final TaskStats existing = sTaskStats.putIfAbsent(tag, stats);
            if (existing != null) stats = existing;
        }
        stats.onStarted();
    }

    @NonNull
    protected final String TAG() {
        return mTag;
    }

    @SafeVarargs
    @Nullable
    @Override
    protected final Result doInBackground(@NonNull final Params... params) {
        mRunStartTimeMs = TimePeriod.upTimeMs();
        final long waitTimeMs = mRunStartTimeMs - mScheduledStartTimeMs;
        Log2.verboseDetail(mParentTag, "<< AsyncTask", mTaskName, "onBackground waited", waitTimeMs + "ms");
        sLogCounter.increment();
        // Registration happens on the worker thread, so tasks still queued are not counted as
        // running.
        registerTask(mTag);
        return onBackground(params);
    }

    @Override
    protected final void onCancelled(@Nullable final Result result) {
        if (mScheduledStartTimeMs == 0) {
            Log2.reportAssertion("Must be started with start/startSerial");
        }
        final long currMs = TimePeriod.upTimeMs();
        final long runTimeMs = currMs - mRunStartTimeMs;
        final long waitTimeMs = mRunStartTimeMs - mScheduledStartTimeMs;
        final long totalTimeMs = currMs - mScheduledStartTimeMs;
        Log2.verboseDetail(mParentTag, "<< AsyncTask", mTaskName, "onComplete (cancelled) waited", waitTimeMs + " took " + runTimeMs + "ms");
        // A task cancelled before doInBackground ran was never registered, so it is not
        // deregistered.
        if (mRunStartTimeMs != 0) deregisterTaskWithElapsedTimes(mTag, runTimeMs, totalTimeMs);
        onComplete(result, true);
    }

    @Override
    protected final void onPostExecute(@Nullable final Result result) {
        if (mScheduledStartTimeMs == 0) {
            Log2.reportAssertion("Must be started with start/startSerial");
        }
        final long currMs = TimePeriod.upTimeMs();
        // For example, scheduled at 1000, run start at 1200 and now 1500 give a wait of 200, a run
        // of 300 and a total of 500.
        final long runTimeMs = currMs - mRunStartTimeMs;
        final long waitTimeMs = mRunStartTimeMs - mScheduledStartTimeMs;
        final long totalTimeMs = currMs - mScheduledStartTimeMs;
        Log2.verboseDetail(mParentTag, "<< AsyncTask", mTaskName, "onComplete waited", waitTimeMs + " took " + runTimeMs + "ms");
        deregisterTaskWithElapsedTimes(mTag, runTimeMs, totalTimeMs);
        onComplete(result, false);
    }

    /**
     * Starts the task on the thread pool executor; posts to the main thread when called from another thread.
     */
    @NonNull
    @AnyThread
    @SafeVarargs
    public final TimedAsyncTask<Params, Progress, Result> start(@NonNull final Params... params) {
        Log2.verbose(mParentTag, ">> AsyncTask", mTaskName, "start");
        // The timestamp is taken before any posting, so the measured wait includes the hop to the
        // main thread.
        mScheduledStartTimeMs = TimePeriod.upTimeMs();
        if (ThreadChecker.isOnMainThread()) {
            executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        } else {
            Log2.warnDetail(TAG, "start posting executeOnExecutor to main thread", mTaskName);
            // AsyncTask must be executed from the main thread. The post defers that, so this
            // method returns before the task is queued.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    executeOnExecutor(THREAD_POOL_EXECUTOR, params);
                }
            });
        }
        return this;
    }

    /**
     * Starts the task on the serial executor; posts to the main thread when called from another thread.
     */
    @NonNull
    @AnyThread
    @SafeVarargs
    public final TimedAsyncTask<Params, Progress, Result> startSerial(@NonNull final Params... params) {
        Log2.verbose(mParentTag, ">> AsyncTask", mTaskName, "start");
        mScheduledStartTimeMs = TimePeriod.upTimeMs();
        if (ThreadChecker.isOnMainThread()) {
            // execute uses AsyncTask's serial executor, so tasks started this way run one at a
            // time across the app.
            execute(params);
        } else {
            Log2.warnDetail(TAG, "start posting execute to main thread", mTaskName);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    execute(params);
                }
            });
        }
        return this;
    }

    @Nullable
    @WorkerThread
    protected abstract Result onBackground(@NonNull final Params[] params);

    @MainThread
    protected void onComplete(@Nullable final Result result, boolean isCancelled) {}
}
