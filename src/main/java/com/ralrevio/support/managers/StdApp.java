/*
 * Keeps app-wide state in static fields: the application Context, registered StdManager instances,
 * two one-second timers and two broadcast receivers. init2 must run first to store the Context and
 * register managers, and start and stop then bring managers, timers and receivers up and down. The
 * ticker passes elapsed seconds to each manager. The idle timer counts idle and background
 * seconds, broadcasts backgrounding and, after the idle timeout, broadcasts an exit that ends in
 * stop. resetIdleTime clears those counts on activity, and memory trim callbacks set a trim level
 * and, for most levels, reach the managers.
 */
package com.ralrevio.support.managers;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.env.HandlerThreadPoster;
import app.env.Poller;
import app.json.FileUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.log.LogcatFileSaver;
import app.receiver.SimpleReceiver;
import app.units.TimePeriod;
import app.util.AsyncTaskV2;
import app.util.TimedAsyncTask;
import app.analytics.events.PollerAccuracyEvent;
import app.analytics.events.StdAnalyticsManager;
import broadcast.BroadcastSender;
import app.cloud.CloudLogSyncManager;
import app.cloud.CloudRequest;
import app.cloud.CloudSyncManager;
import app.config2.FileManager;
import app.fit.session.DataResults;

import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.utility.CruxCrash;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Common app construct.
 */
public final class StdApp {

    @NonNull
    private static final String TAG = "StdApp";

    /**
     * Only init2 assigns this field and nothing clears it, so a null value is how exit,
     * getManager, start and stop detect that init2 has not run.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * Maps each manager's own class, and each of its superclasses below the base manager classes,
     * to the same instance, so a manager can be fetched by its class or by an intermediate parent.
     */
    @NonNull
    private static final Map<Class<? extends StdManager>, StdManager> managersByClass = new HashMap<>();
    /**
     * Holds managers in the order given to init2; start, stop, both timers, trim handling and
     * dumpManagerStats all walk this list in that order.
     */
    @NonNull
    private static final Collection<StdManager> managers = new ArrayList<>();

    /**
     * Each idle-timer tick is one second, so the default 600 means exit after 600 ticks with no
     * resetIdleTime call; -1 turns the check off.
     */
    private static final AtomicLong idleTimeoutSec = new AtomicLong(600);
    /**
     * Counts idle ticks since the last resetIdleTime; checkIdleTimeout increments it once per
     * idle-timer poll.
     */
    private static final AtomicLong idleTickCount = new AtomicLong(0);

    /**
     * The idle poll compares this limit with equality, so the backgrounded broadcast goes out once
     * per background period, on the tick where the count equals the limit.
     */
    private static final AtomicLong backgroundLimitSec = new AtomicLong(60); // We must be idle for 1m before Backgrounded
    private static final AtomicLong backgroundedSec = new AtomicLong(0);    // Must be < backgroundLimitSec before we get Foregrounded

    /**
     * Holds the last value mapped by onTrimMemory2, always 0, 1 or 2, and is read by
     * getMemoryState.
     */
    @NonNull
    private static final AtomicInteger trimLevel = new AtomicInteger(0);

    /**
     * Polls every 1000 ms, and its elapsed seconds are also the app tick returned by getTickSec;
     * start and stop use its isRunning state as the started flag.
     */
    @NonNull
    private static final Poller ticker = new Poller(1000, TAG) {

        @NonNull
        private final PollerAccuracyEvent accuracy = new PollerAccuracyEvent(TAG);

        @Override
        protected void onPoll() {
            // Read once per poll, so every manager sees the same tick value within one poll.
            long tickSec = ticker.getElapsedSeconds();
            for (StdManager m : managers) {
                m.onTimeTick(tickSec);
            }
            // Records this poll into the accuracy event that the overridden stop sends to
            // analytics.
            accuracy.recordPoll();
        }

        @Override
        public synchronized boolean stop() {
            // The accumulated accuracy event goes to analytics before the poller is halted, on
            // every call to this stop.
            StdAnalyticsManager.trackEvent(accuracy);
            return super.stop();
        }
    };

    /**
     * Debug hooks driven by broadcast actions under PREFIX: simulate a memory trim level, force a
     * crash, write timing stats to a cache CSV file, or restart the logcat saver. start attaches
     * it and stop detaches it, so these actions are only handled while the app is started.
     */
    @SuppressLint("StaticFieldLeak")
    @NonNull
    private static final SimpleReceiver debugReceiver = new SimpleReceiver() {

        static final String PREFIX = "com.ralrevio.support.managers.StdApp.";

        static final String ACTION_ON_MODERATE_MEMORY = PREFIX + "ON_MODERATE_MEMORY";
        static final String ACTION_ON_LOW_MEMORY = PREFIX + "ON_LOW_MEMORY";
        static final String ACTION_ON_CRITICAL_MEMORY = PREFIX + "ON_CRITICAL_MEMORY";

        static final String ACTION_CRASH_ME = PREFIX + "CRASH_ME";
        static final String ACTION_CRASH_CRUX = PREFIX + "CRASH_CRUX";
        static final String ACTION_CRASH_OOM = PREFIX + "CRASH_OOM";

        static final String ACTION_ASYNCTASK_STATS = PREFIX + "ASYNCTASK_STATS";
        static final String ACTION_STD_MANAGER_THREAD_STATS = PREFIX + "STD_MANAGER_THREAD_STATS";

        static final String ACTION_ROTATE_LOG = PREFIX + "ROTATE_LOG";

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.warn(TAG, "<< TestReceiver onReceive", action);

            switch (action) {
                // The three memory actions go through the same onTrimMemory2 path as the system
                // callback registered in init2, so managers react as they would to a real trim.
                case ACTION_ON_MODERATE_MEMORY:
                    onTrimMemory2(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
                    break;

                case ACTION_ON_LOW_MEMORY:
                    onTrimMemory2(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
                    break;

                case ACTION_ON_CRITICAL_MEMORY:
                    onTrimMemory2(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
                    break;

                // Neither throw is caught in this method, so each one propagates out of the
                // receiver callback.
                case ACTION_CRASH_ME:
                    throw new AssertionError("adb initiated test crash");

                case ACTION_CRASH_OOM:
                    throw new OutOfMemoryError("adb initiated test crash OOM");

                case ACTION_CRASH_CRUX:
                    CruxCrash.crash();
                    break;

                case ACTION_ASYNCTASK_STATS:
                    // Both async task classes append into one builder, so the CSV holds
                    // TimedAsyncTask stats followed by AsyncTaskV2 stats.
                    final StringBuilder asyncTaskReport = new StringBuilder();
                    TimedAsyncTask.dumpStats(asyncTaskReport);
                    AsyncTaskV2.Companion.dumpStats(asyncTaskReport);
                    final File asyncTaskReportFile = FileManager.getInstance().getCacheFile("AsyncTaskReport.csv");
                    // When getCacheFile returns null the report is built but not written.
                    if (asyncTaskReportFile != null) {
                        FileUtils.writeStringAsync(asyncTaskReportFile, asyncTaskReport.toString(), null);
                    }
                    break;

                case ACTION_STD_MANAGER_THREAD_STATS:
                    final StringBuilder stdManagerReport = new StringBuilder();
                    StdManager.appendTimings(stdManagerReport);
                    final File stdManagerReportFile = FileManager.getInstance().getCacheFile("StdManagerThreadReport.csv");
                    if (stdManagerReportFile != null) {
                        FileUtils.writeStringAsync(stdManagerReportFile, stdManagerReport.toString(), null);
                    }
                    break;

                case ACTION_ROTATE_LOG:
                    LogcatFileSaver.restart();
                    break;

                default:
                    // configureFilter registers exactly the actions handled above, so an unmatched
                    // action is only logged here.
                    Log2.error(TAG, "onReceive", action, "FAILED");
                    break;
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_ON_MODERATE_MEMORY);
            filter.addAction(ACTION_ON_LOW_MEMORY);
            filter.addAction(ACTION_ON_CRITICAL_MEMORY);
            filter.addAction(ACTION_CRASH_ME);
            filter.addAction(ACTION_CRASH_CRUX);
            filter.addAction(ACTION_CRASH_OOM);
            filter.addAction(ACTION_ASYNCTASK_STATS);
            filter.addAction(ACTION_STD_MANAGER_THREAD_STATS);
            filter.addAction(ACTION_ROTATE_LOG);
        }
    };

    /**
     * A second one-second timer, separate from ticker, that also runs the runnables given to post.
     * Each poll dispatches onDelayedEvent, advances the idle count and advances the background
     * count.
     */
    @NonNull
    private static final HandlerThreadPoster idleTimer = new HandlerThreadPoster(TAG) {
        // Interval timer that runnables can also be posted to.

        @Override
        protected void onPoll(long now) {
            // now is in milliseconds, so for example now = 125400 gives tickSec 125 and managers
            // get whole seconds.
            long tickSec = now / 1000;

            for (StdManager m : managers) {
                m.onDelayedEvent(tickSec);
            }

            // Runs after the manager callbacks, so a manager that calls resetIdleTime during
            // onDelayedEvent stops this tick from counting toward the timeout: the count reads 0
            // and becomes 1.
            checkIdleTimeout();

            // getAndIncrement returns the count from before this tick. Starting from 0 after a
            // reset, it returns 60 on the 61st tick and the broadcast goes out once. Later ticks
            // keep counting past the limit until an active reset.
            long backgroundedSec = StdApp.backgroundedSec.getAndIncrement();
            if (backgroundedSec == StdApp.backgroundLimitSec.get()) {
                ForegroundReceiver.sendBackgroundedBroadcast(StdApp.getContext());
            }
        }
    };

    /**
     * Receives the broadcast sent by exit() and stops the app. Its action carries a random suffix
     * fixed per process, so only an intent built by createExitIntent in this process matches it.
     */
    @SuppressLint("StaticFieldLeak")
    @NonNull
    private static final StdAppExitListener exitListener = new StdAppExitListener() {
        @Override
        protected void onExit() {
            Log2.debug(TAG, "<< StdAppExitListener onExit");
            StdApp.stop();
        }
    };

    /**
     * This default factory yields a not-sourced result for every definition; init2 replaces it
     * when given a non-null factory.
     */
    @NonNull
    private static DataResults.StdValueFactory cruxProvider = new DataResults.StdValueFactory() {
        @Override
        @NonNull
        public DataResults create(@NonNull CruxDefn defn) {
            return DataResults.createNotSourced(defn);
        }
    };

    /**
     * Called once per idle tick. With the default of 600, counts 30, 60 and so on up to 570 are
     * logged, and the call that reads 600 broadcasts exit. With -1, counting is skipped and
     * idleTickCount stays where it was.
     */
    private static void checkIdleTimeout() {
        long idleTimeout = idleTimeoutSec.get();
        if (idleTimeout == DISABLED_TIMEOUT_MS) {
            // We are DISABLED
            return;

        } else {
            long tickCount = idleTickCount.getAndIncrement();

            if (tickCount >= idleTimeout) {
                // We have reached the idle timeout
                Log2.warn(TAG, "checkIdleTimeout idle timeout reached", tickCount);
                // exit only broadcasts, so the count keeps rising and exit is broadcast again on
                // each later tick that runs before stop halts the idle timer.
                exit();

            } else if (tickCount >= 30 && (tickCount % 30 == 0)) {
                // Report every 30s
                Log2.verbose(TAG, "checkIdleTimeout idle time", tickCount, "of", idleTimeout);
            }
        }
    }

    // ================================================================================
    // PUBLIC API
    // ================================================================================

    /**
     * Broadcasts the StdAppExitListener exit intent, which causes StdApp#stop() to be
     * called if the app has been started.
     */
    public static void exit() {
        // The Context is needed to send the broadcast. The stop does not happen in this call; it
        // runs when the listener receives the broadcast.
        if (appContext == null) {
            throw new IllegalStateException("Forgot to call init()");
        }
        Log2.info(TAG, "exit");
        StdAppExitListener.sendExitBroadcast(appContext);
    }

    /**
     * Returns the application Context given to init.
     *
     * @return the application Context.
     */
    @NonNull
    public static Context getContext() {
        return appContext;
    }

    /**
     * Returns the {@link StdManager} that has been registered for the given class or <B>throws</B>
     * if it has not.
     * <p>
     * If StdApp was started (init called) then the manager should always exist else it is a
     * programming/startup error so this method throws rather then returning null.
     * <p>
     * If you are not sure app startup has completed then you could use getManagerOrNull.
     *
     * @param clz a {@link StdManager} class.
     * @return the {@link StdManager} that has been registered for the given class.
     */
    @NonNull
    public static <T extends StdManager> T getManager(@NonNull Class<T> clz) {
        // Checks init before the lookup, so a missing init2 is reported as that and not as a
        // missing manager.
        if (appContext == null) {
            final String className = clz.getSimpleName();
            Log2.error(TAG, "getManager forgot to call StdApp.init()", className);
            try {
                Thread.sleep(1000); // So we have time to see the logs
            } catch (InterruptedException e) {
            }
            throw new IllegalStateException("Forgot to call StdApp.init() " + className);
        }

        // Lookup uses the exact class key. Because init2 also registers superclasses, asking for a
        // parent class of a registered manager succeeds, while asking for StdManager or the other
        // base classes does not.
        StdManager stdManager = managersByClass.get(clz);
        if (stdManager == null) {
            final String className = clz.getSimpleName();
            Log2.error(TAG, "getManager forgot to add StdManager " + className);
            try {
                Thread.sleep(1000); // So we have time to see the logs
            } catch (InterruptedException e) {
            }
            throw new AssertionError("Forgot to add StdManager " + className);
        }

        // init2 stored the instance under a class it is an instance of, so this cast cannot fail.
        return clz.cast(stdManager);
    }

    /**
     * Returns null when StdApp is not initialized yet or no manager is registered for the given
     * class, else returns the {@link StdManager} that has been registered for the given class.
     * <p>
     * Note - existence is NOT guaranteed even is StdApp is started so be careful.
     *
     * @param clz a {@link StdManager} class.
     * @return the {@link StdManager} that has been registered for the given class or null.
     */
    @Nullable
    public static <T extends StdManager> T getManagerOrNull(@NonNull Class<T> clz) {
        if (appContext == null) {
            return null; // StdApp not started yet
        } else {
            // Same lookup as getManager, but the uninitialized case and the unregistered case both
            // return null, so callers cannot tell them apart.
            StdManager stdManager = managersByClass.get(clz);
            return (stdManager == null) ? null : clz.cast(stdManager);
        }
    }

    public static void post(@NonNull Runnable r) {
        // Queues r onto the same poster that drives the once-a-second idle poll.
        idleTimer.post(r);
    }

    /**
     * Returns the elapsed seconds of the app tick poller.
     *
     * @return the elapsed seconds of the app tick poller.
     */
    @AnyThread
    public static long getTickSec() {
        // stop passes this value to CloudRequest.flushAll just before it halts the ticker.
        return ticker.getElapsedSeconds();
    }

    /**
     * Appends app debug stats to the given StringBuilder by calling {@link StdManager#appendDebugInfo}.
     *
     * @param sb the StringBuilder to append to.
     */
    public static void dumpManagerStats(@NonNull StringBuilder sb) {
        // Appends in registration order; no separator is added between managers here.
        for (StdManager m : managers) {
            m.appendDebugInfo(sb);
        }
    }

    /**
     * Returns the value matching the given CruxDefn.
     * <p>
     * Convenience method that calls {@link #getCruxProvider()}.
     *
     * @param cruxDefn the CruxDefn to resolve.
     * @return the resolved value, never null.
     */
    @AnyThread
    @NonNull
    public static DataResults resolveDefn(@NonNull CruxDefn cruxDefn) {
        // A factory given to init2 may return null, and the fallback then substitutes the same
        // not-sourced result the default factory gives, keeping the non-null return.
        DataResults parsed = getCruxProvider().create(cruxDefn);
        return (parsed != null) ? parsed : DataResults.createNotSourced(cruxDefn);
    }

    @NonNull
    public static DataResults.StdValueFactory getCruxProvider() {
        return cruxProvider;
    }

    /**
     * Should be called once and once only, typically in {@link android.app.Application#onCreate}.
     *
     * @param app         the application.
     * @param cruxFactory optional StdValueFactory to handle crux messages.
     * @param managers    optional list of managers.
     */
    public static void init2(@NonNull Application app, @Nullable DataResults.StdValueFactory cruxFactory, @NonNull StdManager... managers) {
        long t0 = TimePeriod.upTimeMs();
        Log2.info(TAG, "init");

        // A second call is ignored entirely: its factory and managers are dropped, and nothing is
        // registered again.
        if (appContext != null) {
            Log2.warn(TAG, "Already started");
            return;
        }

        // Assigned before registration, so getManager passes its init check even while managers
        // are still being registered below.
        appContext = app;

        if (cruxFactory != null) {
            cruxProvider = cruxFactory;
        }

        // Null entries are skipped. For class A extending B extending StdManager, both A and B map
        // to the one instance. A second manager of class A, or of another class extending B,
        // throws AssertionError after it is already added to the list.
        for (StdManager stdManager : managers) {
            if (stdManager != null) {
                StdApp.managers.add(stdManager);
                Class clz = stdManager.getClass();
                // The walk ends at the first of StdManager, BoundServiceManager, CloudSyncManager
                // or CloudLogSyncManager, so those shared bases are never keys and many managers
                // can extend them.
                while (!clz.equals(StdManager.class) && !clz.equals(BoundServiceManager.class)
                        && !clz.equals(CloudSyncManager.class) && !clz.equals(CloudLogSyncManager.class)) {
                    // Register all the classes up to but excluding the base manager classes
                    StdManager oldValue = StdApp.managersByClass.put(clz, stdManager);
                    if (oldValue == null) {
                        Log2.info(TAG, "init register manager", clz.getSimpleName());
                    } else {
                        final String className = clz.getSimpleName();
                        throw new AssertionError("StdManager registered multiple times " + className);
                    }
                    clz = clz.getSuperclass();
                }
            }
        }

        // The callbacks stay registered on the Application, since stop does not remove them. Only
        // onTrimMemory acts; the other two only log.
        app.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onLowMemory() {
                Log2.info(TAG, "<< ComponentCallbacks onLowMemory");
            }

            @Override
            public void onTrimMemory(int level) {
                onTrimMemory2(level);
            }

            @Override
            public void onConfigurationChanged(@NonNull Configuration newConfig) {
                Log2.info(TAG, "<< ComponentCallbacks onConfigurationChanged", newConfig);
            }
        });

        Log2.verbose(TAG, "init took", TimePeriod.msSince(t0), "ms");
    }

    public static boolean isForegrounded() {
        // With the limit of 60, a backgroundedSec of 59 counts as foreground, and 60 or more
        // counts as background.
        return backgroundedSec.get() < backgroundLimitSec.get();
    }

    /**
     * The idle tick period in ms.
     */
    private static final int IDLE_TICK_PERIOD_MS = 1000;
    /**
     * This idleTimeoutSec value turns off the idle check in checkIdleTimeout.
     */
    private static final long DISABLED_TIMEOUT_MS = -1;

    /**
     * Sets the idle timeout in seconds.
     *
     * <OL>
     * <LI>The default idle timeout is 600 sec</LI>
     * <LI>A value of -1 disables the idle timeout.</LI>
     * </OL>
     *
     * @param sec the idle timeout period in sec.
     */
    public static void setIdleTimeout(int sec) {
        // Takes effect on the next idle tick against the current count. For example, with the
        // count at 300, setting 120 makes the next tick read 300 >= 120 and broadcast exit.
        idleTimeoutSec.set(sec);
    }

    /**
     * Subclasses override onForegrounded and onBackgrounded to hear transitions driven by the idle
     * timer and resetIdleTime. Intent handling and the filter are final, so those two hooks are
     * the only extension points.
     */
    public static class ForegroundReceiver extends BroadcastSender {
        private static final String ACTION_PREFIX = "com.ralrevio.support.managers.StdApp.";
        private static final String ACTION_FOREGROUNDED = ACTION_PREFIX + "FOREGROUNDED";
        private static final String ACTION_BACKGROUNDED = ACTION_PREFIX + "BACKGROUNDED";

        public static void sendBackgroundedBroadcast(@NonNull Context ctx) {
            // Sent from the idle poll when backgroundedSec reaches the limit; it carries no extra.
            sendIntent(ctx, new Intent(ACTION_BACKGROUNDED));
        }

        private static void sendForegroundedBroadcast(@NonNull Context ctx, int durationBackgroundedSec) {
            Intent intent = new Intent(ACTION_FOREGROUNDED);
            // The duration travels as an int extra; onIntentReceived treats a missing extra as -1
            // and drops the intent.
            intent.putExtra("durationBackgroundedSec", durationBackgroundedSec);
            sendIntent(ctx, intent);
        }

        protected void onForegrounded(int durationBackgroundedSec) {
        }

        protected void onBackgrounded() {
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case ACTION_FOREGROUNDED:
                    int durationBackgroundedSec = intent.getIntExtra("durationBackgroundedSec", -1);
                    // resetIdleTime only sends a duration that is at least backgroundLimitSec, so
                    // -1 can only mean the extra is absent.
                    if (durationBackgroundedSec == -1) {
                        return;
                    }
                    onForegrounded(durationBackgroundedSec);
                    break;

                case ACTION_BACKGROUNDED:
                    onBackgrounded();
                    break;

                default:
                    break;
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_FOREGROUNDED);
            filter.addAction(ACTION_BACKGROUNDED);
        }
    }

    private static void logAvailableMemory(@NonNull Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // If the activity service is unavailable, nothing is logged.
        if (am == null) {
            return;
        }
        am.getMemoryInfo(memoryInfo);

        // Dividing bytes by 1,000,000 logs decimal megabytes; for example, 3,500,000,000 bytes
        // logs 3500.
        Log2.info(TAG, "logAvailableMemory availMem", memoryInfo.availMem / 1000000L);
        Log2.info(TAG, "logAvailableMemory totalMem", memoryInfo.totalMem / 1000000L);
    }

    /**
     * Starts the managers, timers and receivers.
     */
    @MainThread
    static void start(@NonNull String reasonForStart) {
        // The reason is only logged. While the ticker runs, start returns early, so repeated calls
        // are harmless.
        long t0 = TimePeriod.upTimeMs();

        if (appContext == null) {
            throw new IllegalStateException("Forgot to call init()");

        } else if (ticker.isRunning()) {
            Log2.info(TAG, "start", reasonForStart, "already started");
            return;
        }

        Log2.info(TAG, "start", reasonForStart, managers.size(), "managers");

        // Every manager is started before any receives onStartup, so onStartup code can use
        // getManager to reach any other manager, already started.
        for (StdManager manager : managers) {
            manager.startManager();
        }

        for (StdManager manager : managers) {
            manager.onStartup();
        }

        // The ticker starts after onStartup has run on all managers, so the first onTimeTick
        // reaches fully started managers.
        ticker.start();

        // Zeroes the idle and background counts before the idle timer begins, so its first tick
        // counts from zero.
        resetIdleTime(true);

        idleTimer.start2();
        idleTimer.startPolling(IDLE_TICK_PERIOD_MS);

        // The exit listener is attached only here, so the exit broadcast stops nothing until start
        // runs.
        exitListener.attach(appContext);
        debugReceiver.attach(appContext);

        logAvailableMemory(appContext);

        // This second reset discards any idle or background ticks that ran while receivers were
        // attached and memory was logged, so timing counts from the end of start.
        resetIdleTime(true);

        Log2.verbose(TAG, "start took", TimePeriod.msSince(t0), "ms");
    }

    /**
     * Stops the managers, timers and receivers.
     */
    @MainThread
    static void stop() {
        long t0 = TimePeriod.upTimeMs();

        if (appContext == null) {
            throw new IllegalStateException("Forgot to call init()");

        } else if (!ticker.isRunning()) {
            Log2.info(TAG, "stop already stopped");
            return;
        }

        Log2.info(TAG, "stop", managers.size(), "managers");

        // Pending cloud requests are flushed first, while the ticker is still running and
        // getTickSec reads its live value.
        CloudRequest.flushAll(getTickSec());

        // Both timers stop before the managers do, and the ticker's overridden stop also sends its
        // accuracy event.
        ticker.stop();
        idleTimer.stop();

        for (StdManager m : managers) {
            m.stopManager();
        }

        exitListener.detach();
        debugReceiver.detach();

        // resetIdleTime(false) only zeroes the idle count. backgroundedSec is cleared on the next
        // line, so a later start begins foregrounded without sending a foregrounded broadcast.
        resetIdleTime(false);
        backgroundedSec.set(0);

        Log2.verbose(TAG, "stop took", TimePeriod.msSince(t0), "ms");
    }

    @AnyThread
    public static void resetIdleTime(boolean isActive) {
        // The idle count is cleared whether or not isActive is set; only an active call touches
        // the background count.
        idleTickCount.set(0);

        if (isActive) {
            boolean wasForegrounded = isForegrounded();
            // For example, with backgroundedSec at 90 and the limit at 60, wasForegrounded is
            // false, the count is set to 0, and 90 is sent. With 45, the count is cleared and no
            // broadcast is sent.
            long priorDurationBackgroundedSec = backgroundedSec.getAndSet(0);
            if (!wasForegrounded) {
                Log2.info(TAG, "resetIdleTime foregrounded after", priorDurationBackgroundedSec);
                // The long duration is narrowed to int for the intent extra.
                ForegroundReceiver.sendForegroundedBroadcast(getContext(), (int) priorDurationBackgroundedSec);
            }
        }
    }

    /**
     * Maps the trim level to 0, 1 or 2 for getMemoryState and decides whether managers hear it.
     * RUNNING_LOW and RUNNING_CRITICAL also send an analytics error, BACKGROUND and UI_HIDDEN are
     * only logged, and an unknown level is reported as an assertion but still passed on.
     */
    private static void onTrimMemory2(int level) {
        int newTrimLevel;
        Boolean handleLevelChanged = null;

        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                newTrimLevel = 0;
                handleLevelChanged = true;
                break;

            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                newTrimLevel = 1;
                handleLevelChanged = true;
                StdAnalyticsManager.trackErrorWithReason(LogFormat.memoryLevelName(level), null);
                break;

            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                newTrimLevel = 2;
                handleLevelChanged = true;
                StdAnalyticsManager.trackErrorWithReason(LogFormat.memoryLevelName(level), null);
                break;

            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                newTrimLevel = 0;
                handleLevelChanged = false;
                break;

            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                newTrimLevel = 0;
                handleLevelChanged = true;
                break;

            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                newTrimLevel = 0;
                handleLevelChanged = false;
                break;

            default:
                newTrimLevel = 0;
                break;
        }

        // Every call overwrites the level, so a later BACKGROUND or UI_HIDDEN callback resets
        // getMemoryState to 0 even though the managers are not told.
        trimLevel.getAndSet(newTrimLevel);

        // Unexpected level: report it and handle it anyway
        if (handleLevelChanged == null) {
            Log2.reportAssertion(level);
            handleLevelChanged = true;
        }

        if (handleLevelChanged) {
            Log2.warn(TAG, "<< ComponentCallbacks onTrimMemory", LogFormat.memoryLevelName(level));
            // Managers get the raw system level, not the 0 to 2 value kept in trimLevel.
            for (StdManager m : managers) {
                m.onLevelChanged(level);
            }
        } else {
            Log2.verbose(TAG, "<< ComponentCallbacks onTrimMemory ignoring", LogFormat.memoryLevelName(level));
        }
    }

    /**
     * The memory level from the last trim callback: 0 normal, 1 low, 2 critical.
     */
    public static int getMemoryState() {
        return trimLevel.get();
    }
}
