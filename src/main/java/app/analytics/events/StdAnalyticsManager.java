/*
 * Collects crash, ANR and analytics reporting for the app. The constructor routes Log2's handled
 * errors and events into trackCrash and trackEvent, and wraps the default uncaught-exception
 * handler so a fatal crash writes a local text report before the previous handler runs. onStart3
 * starts AppCenter when a key is given, starts an ANR watchdog, and attaches receivers for auth,
 * session, transfer, firmware and debug intents; it also queues a background scan that registers
 * crash files left by earlier runs with the log sync manager, and onStop detaches these receivers.
 * Events go to Firebase or AppCenter by their event type, and error reports carry system-info and
 * thread-dump text built by the static builders.
 */
package app.analytics.events;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.cloud.AppLogSyncManager;
import app.cloud.CloudFwuResult;
import app.cloud.CloudId;
import app.cloud.StdCloudManager;
import app.config2.FileManager;
import app.env.Poller;
import app.fit.session.StdPeriodDao;
import app.fit.session.StdSessionManager;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutTransferStateManager;
import app.json.FileUtils;
import app.log.Log2;
import app.log.LogCounter;
import app.receiver.SimpleReceiver;
import app.sensor.model.DeviceType;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.AppEnv;
import app.util.AsyncTaskV2;
import app.util.TimedAsyncTask;
import app.util2.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.support.managers.FirmwareUpdateManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Report crash or analytics data to Microsoft AppCenter and Firebase, can also take manual reports
 * to check new app installations are reporting.
 * <p>
 * Note that we intercept both ANR's and general uncaught exceptions as each write out a report
 * locally, which is picked up again in the next {@link StdManager#onStart3()}.
 */
public class StdAnalyticsManager extends StdManager {

    @NonNull
    private static final String TAG = "StdAnalyticsManager";

    /**
     * Seconds the main thread may stall before the watchdog fires; multiplied to milliseconds when
     * the watchdog is built (20 becomes 20000) and printed in the ANR report header and reason
     * text.
     */
    private final static int ANR_TIMEOUT_SEC = 20;

    /**
     * Filled lazily by getInstance from StdApp; while it is null, each getInstance call repeats
     * the lookup.
     */
    @Nullable
    private static StdAnalyticsManager instance;

    /**
     * Running-task counts per tag, kept by incrementTaskCount and decrementTaskCount and printed
     * in the "= Tasks =" section of every system info report; static so the static report builders
     * can read it.
     */
    @NonNull
    private static final ConcurrentHashMap<String, Integer> sTaskCounts = new ConcurrentHashMap<>();

    @NonNull
    private final Application application;

    /**
     * AppCenter app key; when null, onStart3 does not start AppCenter, and trackError and
     * trackEventAppCenter only log their input while AppCenter reports itself unconfigured.
     */
    @Nullable
    private final String appKey;

    /**
     * Created on the first Firebase event; until then the auth receiver has nothing to update.
     */
    @Nullable
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Fixed at construction: true on non-debuggable builds, and on debuggable builds only when the
     * debug flag is enabled.
     */
    private final boolean firebaseEnabled;

    /**
     * Cleared once an uncaught exception is handled so the ANR interceptor stops reporting.
     */
    private boolean anrEnabled = true;

    /**
     * Replaced with a new watchdog on each onStart3; onStop only removes its interceptor.
     */
    @Nullable
    private com.github.anrwatchdog.ANRWatchDog anrWatchDog = null;

    /**
     * Installs three process-wide hooks at construction, before onStart3; errors routed through
     * them before AppCenter is configured are only logged by trackError.
     */
    public StdAnalyticsManager(@NonNull Application application, @Nullable String appKey) {
        super(application);

        this.application = application;
        this.appKey = appKey;

        this.firebaseEnabled = isFirebaseReportingEnabled(application);

        // Handled errors logged through Log2 become AppCenter errors with a full thread dump
        // attached.
        Log2.setErrorHandler(new Log2.ErrorHandler() {
            @Override
            public void handle(@NonNull Throwable e) {
                Log2.errorValue(TAG, "<< Log onHandledCrash", e);
                trackCrash(e, true);
            }
        });

        // Each Log2 event becomes an AppCenter-type event (type 1), with every property pair
        // copied in list order.
        Log2.setSink(new Log2.LogSink() {
            @Override
            public void deliver(@NonNull String eventName, @NonNull List<Pair<String, String>> properties) {
                Log2.infoValues(TAG, "<< Log onTrackEvent", eventName, properties);

                StdAnalyticsEvent event = new StdAnalyticsEvent(1, eventName);
                for (Pair<String, String> p : properties) {
                    event.putProperty(p.first, p.second);
                }
                trackEvent(event);
            }
        });

        // Captured before the replacement so the new handler can chain to it; reading it after
        // setDefaultUncaughtExceptionHandler would return the new handler itself.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
                // stop ANR reporting, we are going down
                anrEnabled = false;

                // write the local crash report
                onUncaughtException(t, e);

                // With no earlier handler, the process ends with exit status 2 instead of running
                // on after the crash.
                if (defaultHandler != null) {
                    // hand over to the previous handler
                    defaultHandler.uncaughtException(t, e);
                } else {
                    System.exit(2);
                }
            }
        });
    }

    @Override
    public void onStartup() {
        super.onStartup();
    }

    @androidx.annotation.CallSuper
    @Override
    protected void onStart3() {
        // Without a key AppCenter is not started here, yet the watchdog below still starts and its
        // reports are still written to local files.
        if (appKey != null) {
            initAppCenter(application, appKey);
        }
        initAppCenterAnrReporting();

        // The debug intent receiver is attached before the crash scan is queued; the scan itself
        // runs later on a background task.
        intentListener.attach(getAppContext());
        // Registers reports written by crashes or ANRs in earlier runs so they are uploaded during
        // this run.
        checkSendCrashReportToLogFolder();
        authListener.attach(application);

        sessionListener.attach(application);
        connectionListener.attach(application);
        taskListener.attach(application);
    }

    @androidx.annotation.CallSuper
    @Override
    protected void onStop() {
        intentListener.detach();

        // Null when onStop runs before any onStart3 has created the watchdog.
        if (anrWatchDog != null) {
            anrWatchDog.setANRInterceptor(null);
        }
        // Removes the AppCenter crash listener set in initAppCenter.
        Crashes.setListener(null);

        authListener.detach();

        sessionListener.detach();
        connectionListener.detach();
        taskListener.detach();
    }

    /**
     * Runs on the crashing thread inside the default handler, so it must finish before the process
     * is handed on; the report goes to the crash report file and a copy goes into the crash folder
     * that checkSendCrashReportToLogFolder scans on the next start.
     */
    @androidx.annotation.CallSuper
    protected void onUncaughtException(Thread t, Throwable e) {
        Log2.infoValue(TAG, "onUncaughtException", e);

        final java.io.File crashFile = FileManager.getInstance().getCrashReportFile();
        // Without a crash report file nothing is written, and the handler chain still continues.
        if (crashFile == null) {
            Log2.error(TAG, "onUncaughtException FS error");
            return;
        }

        // An OutOfMemoryError skips the thread dump, since dumping every thread's stack builds a
        // large string when memory has already run out.
        final String fullStacktraceReport = (e instanceof OutOfMemoryError) ?
                "\n== Full Stacktrace Report ==\n\nOutOfMemoryError no full stacktrace\n\n" :
                buildFullStacktraceReport();
        final String crashReport =
                "=== CRASH REPORT START ===\n"
                        + buildExceptionReport(e)
                        + buildSystemInfoReport()
                        + fullStacktraceReport;

        // The crash report file is written first, then the same text is copied into the crash
        // folder under the same file name.
        FileUtils.writeString(crashFile, crashReport);
        writeToLogUploadFolder(crashFile, crashReport);
    }

    /**
     * Returns before queuing any work when the crash folder is missing; otherwise a background
     * task walks the folder and registers each existing file as a "CRASH_REPORT" log, while
     * visited directories are ignored.
     */
    private void checkSendCrashReportToLogFolder() {
        Log2.info(TAG, "checkSendCrashReportToLogFolder");

        final java.io.File crashFolder = FileManager.getInstance().getCrashDir();
        if (crashFolder == null || !crashFolder.exists()) {
            Log2.error(TAG, "checkSendCrashReportToLogFolder no crash folder");
            return;
        }

        enqueueTask(new BackgroundTask<Void>("checkSendCrashReportToLogFolder") {
            @Nullable
            @Override
            protected Void doInBackground() {
                FileUtils.walkFiles(crashFolder, new FileUtils.FileVisitor() {
                    @Override
                    public void visitFile(@NonNull java.io.File f) {
                        if (!f.exists()) {
                            Log2.error(TAG, "onFile doesn't exist");
                        } else {
                            Log2.infoValue(TAG, "checkSendCrashReportToLogFolder found", f);
                            AppLogSyncManager.getInstance().registerLogFile(f, "CRASH_REPORT", false);
                        }
                    }

                    @Override
                    public void visitDirectory(@NonNull java.io.File f) {
                    }
                });
                return null;
            }
        });
    }

    @androidx.annotation.AnyThread
    private void writeToLogUploadFolder(@NonNull java.io.File sdcardFile, @NonNull final String report) {
        Log2.infoValue(TAG, "createFileForLogUploadCrashFolder", sdcardFile);

        final java.io.File crashFolder = FileManager.getInstance().getCrashDir();

        final java.io.File uploadFile = new java.io.File(crashFolder, sdcardFile.getName());
        FileUtils.writeString(uploadFile, report);
    }

    @androidx.annotation.AnyThread
    @Nullable
    public synchronized static StdAnalyticsManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManagerOrNull(StdAnalyticsManager.class);
        }
        return instance;
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Accepts a tag and does nothing with it.
     */
    public static void profileTask(@NonNull String tag) {
        // No-op
    }

    /**
     * Synchronized on the class so the get-then-put pair cannot lose an increment when two threads
     * count the same tag; an absent tag becomes 1 and a count of 1 becomes 2.
     */
    public static synchronized void incrementTaskCount(@NonNull String tag) {
        Integer tasks = sTaskCounts.get(tag);
        if (tasks != null) {
            tasks += 1;
        } else {
            tasks = 1;
        }
        sTaskCounts.put(tag, tasks);
    }

    /**
     * Entries are removed when they reach zero so reports list only tags with running tasks; a
     * count of 2 becomes 1 and stays, 1 becomes 0 and is removed, and an absent tag stays absent.
     */
    public static synchronized void decrementTaskCount(@NonNull String tag) {
        Integer tasks = sTaskCounts.get(tag);
        if (tasks == null) {
            tasks = 0;
        } else {
            tasks = tasks - 1;
        }
        if (tasks > 0) {
            sTaskCounts.put(tag, tasks);
        } else {
            sTaskCounts.remove(tag);
        }
    }

    /**
     * Wraps a workout's period data in a WorkoutEvent, which trackEvent then routes by its event
     * type.
     */
    public void trackSession(@NonNull final WorkoutId workoutId, @NonNull final StdPeriodDao dao) {
        trackEvent(new WorkoutEvent(getAppContext(), workoutId, dao));
    }

    /**
     * Returns the server id as text, or null when no cloud id is set; appending that null to the
     * report prints "null".
     */
    @Nullable
    private static String getUserId() {
        CloudId id = CloudId.getCurrent();
        return id == null ? null : id.getServerId() + "";
    }

    /**
     * Release builds always report; debuggable builds report only when the config flag is enabled,
     * with a warning logged either way.
     */
    private static boolean isFirebaseReportingEnabled(@NonNull Context context) {
        if (!AppEnv.isDebuggable(context)) {
            return true;
        }
        if (FileManager.isFlagEnabled("cfg_StdAnalyticsManager_FirebaseReportingEnabledForDebug")) {
            Log2.warn(TAG,
                    "isFirebaseReportingEnabled cfg_StdAnalyticsManager_FirebaseReportingEnabledForDebug found, enable for debug");
            return true;
        }
        Log2.warn(TAG, "isFirebaseReportingEnabled disabled for debug");
        return false;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // EXPLICIT BUILDERS
    //////////////////////////////////////////////////////////////////////////////////

    /**
     * Debug what exactly threw the exception.
     */
    @NonNull
    private static String buildExceptionReport(@Nullable Throwable e) {
        // A null throwable yields an empty string so the crash report concatenation adds nothing
        // for it.
        if (e == null) {
            return "";
        }

        StackTraceElement[] stackTraceElement = e.getStackTrace();
        StringBuilder report = new StringBuilder();

        report.append("\n== Exception Report ==\n\n");

        report.append(e.toString()).append("\n");

        report.append("\n= Exception Stacktrace =\n");
        for (StackTraceElement element : stackTraceElement) {
            report.append(element.toString()).append("\n");
        }

        // Only the direct cause is written; a cause's own cause is not followed.
        Throwable cause = e.getCause();
        if (cause != null) {
            report.append("\n= Exception Cause =\n");
            report.append(cause.toString()).append("\n");
            stackTraceElement = cause.getStackTrace();
            for (StackTraceElement element : stackTraceElement) {
                report.append(element.toString()).append("\n");
            }
        }

        report.append("\n\n");

        return report.toString();
    }

    /**
     * Dump of all threads and their stacktraces, blocked threads first.
     */
    @NonNull
    private static String buildFullStacktraceReport() {
        // The snapshot map is used only for its set of threads: each thread's stack is read again
        // with getStackTrace as it is reached. Blocked threads go into their own builder so that
        // they appear ahead of all the others.
        Log2.info(TAG, "getFullStacktraceReport");

        StringBuilder report = new StringBuilder();

        report.append("\n== Full Stacktrace Report ==\n\n");

        // This can take a while as it is gathering all threads and stacktraces
        final Map<Thread, StackTraceElement[]> mapAllStackTraces = Thread.getAllStackTraces();

        StringBuilder report_blocked = new StringBuilder();
        StringBuilder report_other = new StringBuilder();

        for (Thread thread : mapAllStackTraces.keySet()) {
            if (thread.getState() == Thread.State.BLOCKED) {
                report_blocked.append("[");
                report_blocked.append(thread.getState());
                report_blocked.append(" | ");
                report_blocked.append(thread.getName());
                report_blocked.append(" | Id:");
                report_blocked.append(thread.getId());
                report_blocked.append(" | Priority:");
                report_blocked.append(thread.getPriority());
                report_blocked.append("]");

                report_blocked.append("\n");

                StackTraceElement[] stackTraceElementArray = thread.getStackTrace();
                for (StackTraceElement stackTraceElement : stackTraceElementArray) {
                    report_blocked.append(">> ").append(stackTraceElement.toString()).append("\n");
                }

                report_blocked.append("\n");
            } else {
                report_other.append("[");
                report_other.append(thread.getState());
                report_other.append(" | ");
                report_other.append(thread.getName());
                report_other.append(" | Id:");
                report_other.append(thread.getId());
                report_other.append(" | Priority:");
                report_other.append(thread.getPriority());
                report_other.append("]");

                report_other.append("\n");

                StackTraceElement[] stackTraceElementArray = thread.getStackTrace();
                for (StackTraceElement stackTraceElement : stackTraceElementArray) {
                    report_other.append(">> ").append(stackTraceElement.toString()).append("\n");
                }

                report_other.append("\n");
            }
        }

        // Blocked threads first, since lock contention is the first thing to look for in a stalled
        // app.
        report.append(report_blocked.toString());
        report.append(report_other.toString());
        report.append("\n\n");

        return report.toString();
    }

    /**
     * All system, application and performance data that we can gather for a report.
     */
    @NonNull
    private static String buildSystemInfoReport() {
        // Each section appends into the same builder, several through static dump methods of other
        // classes, so the whole report is returned as a single string.
        StringBuilder report = new StringBuilder();

        report.append("\n== System Info Report ==\n");

        report.append("\n= User =\n");
        report.append("UserId: ").append(getUserId()).append("\n");

        final long sysUptimeMs = TimePeriod.upTimeMs();
        // Tick seconds times 1000L keeps the product a long and gives whole-second precision; a
        // tick of 90 gives 90000 ms.
        final long appUptimeMs = StdApp.getTickSec() * 1000L;

        report.append("\n= General =\n");
        report.append("SysTime: ").append(TimeInstant.now().toString()).append("\n");
        report.append("SysUpTime: ").append(TimePeriod.humanize(sysUptimeMs)).append("\n");
        report.append("AppUpTime: ").append(TimePeriod.humanize(appUptimeMs)).append("\n");

        report.append("\n= Tasks =\n");

        // Iteration over the ConcurrentHashMap is weakly consistent, so counts changed by other
        // threads during the report do not throw.
        for (Map.Entry<String, Integer> task : sTaskCounts.entrySet()) {
            report.append(task.getKey()).append(":").append(task.getValue()).append("\n");
        }

        // Check for issues in async task pool
        report.append("\n= AsyncTask =\n");
        TimedAsyncTask.dumpStats(report);

        report.append("\n= AsyncTaskV2 =\n");
        AsyncTaskV2.Companion.dumpStats(report);

        report.append("\n= StdManagerTasks =\n");
        StdManager.appendTimings(report);

        report.append("\n= Pollers =\n");
        Poller.dump(report);

        // Watch out for potential memory leaks
        report.append("\n= Allocations =\n");
        report.append("Object,Current,Max,Total").append("\n");
        LogCounter alloc;
        alloc = CruxObject.getAllocCounter();
        // Values follow the header columns: current count, maximum and total; the following "\n\n"
        // ends this line.
        report.append("CruxObject,").append(alloc.getCount()).append(",").append(alloc.getMax()).append(",").append(alloc.getTotal());

        // Manager statistics
        report.append("\n\n");
        StdApp.dumpManagerStats(report);

        // Output for crash report in one call
        return report.toString();
    }

    //////////////////////////////////////////////////////////////////////////////////
    // APP CENTER
    //////////////////////////////////////////////////////////////////////////////////

    private void initAppCenter(@NonNull Application application, @NonNull String appKey) {
        // The isConfigured guard keeps repeated onStart3 calls from starting AppCenter twice; the
        // crash listener is set before start so it is in place from the first callback.
        Log2.info(TAG, "initAppCenter");

        // Only start AppCenter once
        if (!com.microsoft.appcenter.AppCenter.isConfigured()) {
            Crashes.setListener(crashesListener);
            com.microsoft.appcenter.AppCenter.start(application, appKey, Analytics.class, Crashes.class);
        }
    }

    /**
     * Builds a new watchdog on each call with the interceptor attached, then starts it; the
     * interceptor decides what an ANR produces.
     */
    private void initAppCenterAnrReporting() {
        Log2.info(TAG, "initAppCenterAnrReporting");

        anrWatchDog = new com.github.anrwatchdog.ANRWatchDog(ANR_TIMEOUT_SEC * 1000) // 20 seconds
                .setANRInterceptor(anrInterceptor);
        if (anrWatchDog == null) {
            Log2.error(TAG, "initAppCenterAnrReporting anrWatchDog is null");
            return;
        }
        anrWatchDog.start();
    }

    //////////////////////////////////////////////////////////////////////////////////
    // EVENTS
    //////////////////////////////////////////////////////////////////////////////////

    public static void trackError(@NonNull Throwable e, @Nullable String report, boolean includeFullStacktrace) {
        // Only logs the error while AppCenter is unconfigured; otherwise attachments are added in
        // order: the optional full thread dump, the system info report, then the caller's extra
        // report.
        if (!com.microsoft.appcenter.AppCenter.isConfigured()) {
            Log2.errorValue(TAG, "trackError (ignored)", e);
            return;
        }

        Log2.errorValue(TAG, "trackError", e);

        List<com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog> attachments = new ArrayList<>();

        if (includeFullStacktrace) {
            // Report a sequence of attachment string directly to AppCenter.
            attachments.add(com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog.attachmentWithText(buildFullStacktraceReport(), null));
        }
        attachments.add(com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog.attachmentWithText(buildSystemInfoReport(), null));
        if (report != null) {
            attachments.add(com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog.attachmentWithText("\n== Extra Report ==\n\n" + report, null));
        }

        // Sent with no properties map, the text attachments carry all the context.
        Crashes.trackError(e, null, attachments);
    }

    public static void trackCrash(@NonNull Throwable e, boolean includeFullStacktrace) {
        trackError(e, null, includeFullStacktrace);
    }

    /**
     * Wraps the reason in a new Throwable so the error carries the caller's stack; no thread dump
     * is attached.
     */
    public static void trackErrorWithReason(@NonNull String reason, @Nullable String report) {
        Log2.errorValue(TAG, "trackError reason=", reason);
        trackError(new Throwable(reason), report, false);
    }

    @androidx.annotation.AnyThread
    public static void trackEvent(@NonNull StdAnalyticsEvent event) {
        // Drops the event when no manager is registered or the event is not reportable; type 0
        // goes to Firebase, type 1 to AppCenter, and any other type is dropped.
        StdAnalyticsManager instance = getInstance();
        if (instance == null) {
            return;
        }
        if (!event.isReportable()) {
            return;
        }
        switch (event.getEventType()) {
            case 0: // Firebase
                instance.trackEventFirebase(event);
                break;
            case 1: // AppCenter
                instance.trackEventAppCenter(event);
                break;
        }
    }

    @androidx.annotation.AnyThread
    protected void trackEventAppCenter(@NonNull StdAnalyticsEvent event) {
        // Normal event reporting
        if (!com.microsoft.appcenter.AppCenter.isConfigured()) {
            Log2.warnValue(TAG, "trackEventAppCenter not configured", event);
            return;
        }

        Log2.infoValue(TAG, "trackEventAppCenter", event);
        // Sends the event name with its property map.
        Analytics.trackEvent(event.getEventName(), event.getProperties());
    }

    @SuppressLint("MissingPermission")
    @androidx.annotation.AnyThread
    protected void trackEventFirebase(@NonNull StdAnalyticsEvent event) {
        // Disabled Firebase logs the event as a warning and stops.
        if (!firebaseEnabled) {
            Log2.warnValue(TAG, "trackEventAppFirebase analytics disabled", event);
            return;
        }

        // Firebase is created on the first event, and the user id and "cloud_environment" property
        // are set then from the current cloud id (type 1 gives "staging", any other gives
        // "production"); later changes arrive through the auth receiver.
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(application);

            CloudId cloudId = CloudId.getCurrent();
            if (cloudId != null) {
                String userId = String.valueOf(cloudId.getServerId());
                firebaseAnalytics.setUserId(userId);

                String environment = cloudId.getType() == 1 ? "staging" : "production";
                String property = "cloud_environment";
                firebaseAnalytics.setUserProperty(property, environment);
            }
        }

        final String eventName;
        final Bundle bundle;
        {
            eventName = event.getEventName();
            bundle = event.toBundle();

        }
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * AUTH MANAGER.
     */
    private final StdCloudManager.CloudIdChangedReceiver authListener = new StdCloudManager.CloudIdChangedReceiver() {
        // Acts only once Firebase exists, since before that the lazy setup in trackEventFirebase
        // reads the current cloud id itself. Signing out clears the user id but leaves the
        // "cloud_environment" property as it was.
        @Override
        protected void onCloudIdChanged(boolean hasAuth) {
            if (firebaseAnalytics != null) {
                if (hasAuth) {
                    CloudId cloudId = CloudId.getCurrent();
                    if (cloudId != null) {
                        firebaseAnalytics.setUserId(String.valueOf(cloudId.getServerId()));
                        final String environment = cloudId.getType() == 1 ? "staging" : "production";
                        firebaseAnalytics.setUserProperty("cloud_environment", environment);
                    }
                } else {
                    firebaseAnalytics.setUserId(null);
                }
            }
        }
    };

    /**
     * SESSION MANAGER.
     */
    private final StdSessionManager.SessionNotifier sessionListener = new StdSessionManager.SessionNotifier() {
        // Only STOP events are tracked: the workout's period data is looked up asynchronously and
        // tracked when it is found.
        @Override
        @MainThread
        protected void onSessionEvent(@NonNull final WorkoutId workoutId, @NonNull StdSessionManager.SessionEvent event, @Nullable String extraInfo) {
            Log2.infoValues(TAG, "<< StdSessionManager onSessionEvent", workoutId, event);
            switch (event) {
                case STOP:
                    StdPeriodDao.observeWorkout(workoutId, new StdPeriodDao.PeriodCallback() {
                        @Override
                        public void onResult(@Nullable StdPeriodDao dao) {
                            if (dao != null) {
                                trackSession(workoutId, dao);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * CONNECTION MANAGER.
     */
    private final WorkoutTransferStateManager.TransferStateReceiver connectionListener = new WorkoutTransferStateManager.TransferStateReceiver() {
        // A failed part is ignored; each successful part, except when bytes equals 2, triggers
        // another lookup and tracking of the whole workout, so one workout can be tracked at STOP
        // and again per completed part.
        @Override
        protected void onTransferPartComplete(@NonNull final WorkoutId workoutId, boolean ok, @NonNull String partKey, int bytes) {
            if (bytes == 2) {
                return; // not tracked
            }

            if (ok) {
                StdPeriodDao.observeWorkout(workoutId, new StdPeriodDao.PeriodCallback() {
                    @Override
                    public void onResult(@Nullable StdPeriodDao dao) {
                        if (dao != null) {
                            trackSession(workoutId, dao);
                        }
                    }
                });
            }
        }
    };

    /**
     * FIRMWARE MANAGER.
     */
    private final FirmwareUpdateManager.FwuBroadcasts taskListener = new FirmwareUpdateManager.FwuBroadcasts() {

        // Tracks success with code 0 and the firmware version. When more than one task ran and the
        // device is the right power pedal, a matching event is sent for the left pedal too; the
        // cloud gets the same result code.
        @Override
        protected void onSuccess(int priority, @NonNull DeviceType deviceType, @Nullable String firmwareVersion,
                                    int nTasksOutOf, @Nullable Object fwuEventSrc) {

            trackEvent(new FwuResultsEvent(getAppContext(), deviceType, 0, firmwareVersion));

            if (nTasksOutOf > 1 && deviceType == DeviceType.WAHOO_POWER_PEDALS_RIGHT) {
                trackEvent(new FwuResultsEvent(getAppContext(), DeviceType.WAHOO_POWER_PEDALS_LEFT, 0, firmwareVersion));
            }

            CloudFwuResult.sendFirmwareUpdateResult(getAppContext(), fwuEventSrc, 0);
        }

        // Tracks the failure with its error code and no firmware version, and forwards the same
        // code to the cloud; no left-pedal event is added here.
        @Override
        protected void onFailed(int priority, @NonNull DeviceType deviceType, int errorCode, int progress, @Nullable Object fwuEventSrc) {

            trackEvent(new FwuResultsEvent(getAppContext(), deviceType, errorCode, null));

            CloudFwuResult.sendFirmwareUpdateResult(getAppContext(), fwuEventSrc, errorCode);
        }
    };

    /**
     * ANR INTERCEPTOR.
     */
    private final com.github.anrwatchdog.ANRWatchDog.ANRInterceptor anrInterceptor = new com.github.anrwatchdog.ANRWatchDog.ANRInterceptor() {

        // Runs on the watchdog thread. Every path returns Long.MAX_VALUE, the longest
        // postponement, so the watchdog defers its own ANR handling and the report is produced
        // here instead.
        static final String TAG = StdAnalyticsManager.TAG + "-ANRInterceptor";

        @WorkerThread
        @Override
        public long intercept(long timeoutPeriod) {

            // Logged at error level even when reporting is off, so each stall appears in the log.
            Log2.errorValue(TAG, "intercept ANR enabled =", anrEnabled);

            // Ignore anr if no further AppCenter actions
            if (!anrEnabled) {
                return Long.MAX_VALUE;
            } else {
                // Without a crash report file no ANR report is written or sent.
                final java.io.File anrFile = FileManager.getInstance().getCrashReportFile();
                if (anrFile == null) {
                    Log2.error(TAG, "intercept FS error");
                    return Long.MAX_VALUE;
                }

                final String anrReport =
                        "=== ANR DETECTED >" + ANR_TIMEOUT_SEC + " Secs - REPORT START ===\n"
                                + buildSystemInfoReport()
                                + buildFullStacktraceReport();

                FileUtils.writeString(anrFile, anrReport);
                writeToLogUploadFolder(anrFile, anrReport);

                // Also sends the ANR to AppCenter right away as a handled error without a thread
                // dump; trackError ignores it while AppCenter is unconfigured.
                trackErrorWithReason("ANR Detected >" + ANR_TIMEOUT_SEC + " Secs", null);
            }

            return Long.MAX_VALUE;
        }
    };

    /**
     * AppCenter library crashes listener.
     */
    private final com.microsoft.appcenter.crashes.CrashesListener crashesListener = new com.microsoft.appcenter.crashes.CrashesListener() {

        // No user confirmation is requested and every report is processed.
        @Override
        public boolean shouldAwaitUserConfirmation() {
            return false;
        }

        @Override
        public boolean shouldProcess(@Nullable com.microsoft.appcenter.crashes.model.ErrorReport report) {
            return true;
        }

        @Override
        public void onBeforeSending(@Nullable com.microsoft.appcenter.crashes.model.ErrorReport report) {
            Log2.warnValue(TAG, "<< CrashesListener onBeforeSending", report == null ? null : report.getId());
        }

        @Override
        public void onSendingSucceeded(@Nullable com.microsoft.appcenter.crashes.model.ErrorReport report) {
            Log2.warnValue(TAG, "onSendingSucceeded", report == null ? null : report.getId());
        }

        @Override
        @NonNull
        public Iterable<com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog> getErrorAttachments(@Nullable com.microsoft.appcenter.crashes.model.ErrorReport report) {
            // Joins the text of every file in the AppCenter crash folder into one attachment, in
            // listFiles order, and gives empty text when the folder or its listing is null; the
            // folder is then deleted asynchronously.
            Log2.infoValue(TAG, "getErrorAttachments", report);

            StringBuilder builder = new StringBuilder();
            final java.io.File file = FileManager.getInstance().getCrashAppCenterDir();
            if (file != null) {
                java.io.File[] filesList = file.listFiles();
                if (filesList != null) {
                    for (java.io.File x : filesList) {
                        if (x != null && x.exists()) {
                            builder.append(FileUtils.readStringOrEmpty(x));
                        }
                    }
                }
            }

            final com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog crash =
                    com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog.attachmentWithText(builder.toString(), null);

            // Clear the crash directory now that its contents are attached.
            FileUtils.deleteFolderAsync(file, new FileUtils.Callback() {
                @Override
                public void onResult(@NonNull FileUtils.FileResult result) {
                    Log2.infoValues(TAG, "<< CrashesListener onSendingSucceeded deleting", file, "result=" + result.toString());
                }
            });

            // Returns the one joined attachment as a single-element list.
            return Arrays.asList(crash);
        }

        @Override
        public void onSendingFailed(@Nullable com.microsoft.appcenter.crashes.model.ErrorReport report, @Nullable Exception e) {
            Log2.errorValue(TAG, "<< CrashesListener onSendingFailed", report == null ? null : report.getId());
        }
    };

    /**
     * Debug broadcast receiver; every action name begins with ACTION_PREFIX and must also be added
     * in configureFilter.
     */
    private final SimpleReceiver intentListener = new SimpleReceiver() {

        final static String ACTION_PREFIX = "com.ralrevio.support.analytics.StdAnalyticsManager.";

        // Intent : StdAnalyticsManager.TRACK_EVENT_0
        // * eventName
        final static String ACTION_TRACK_EVENT_0 = ACTION_PREFIX + "TRACK_EVENT_0";

        // Intent : StdAnalyticsManager.TRACK_EVENT_1
        // * eventName
        // * key1
        // * val1
        final static String ACTION_TRACK_EVENT_1 = ACTION_PREFIX + "TRACK_EVENT_1";

        // Intent : StdAnalyticsManager.TRACK_EVENT_2
        // * eventName
        // * key1
        // * val1
        // * key2
        // * val2
        final static String ACTION_TRACK_EVENT_2 = ACTION_PREFIX + "TRACK_EVENT_2";

        // Intent : StdAnalyticsManager.CRASH_REPORT
        final static String ACTION_CRASH_REPORT = ACTION_PREFIX + "CRASH_REPORT";

        // Intent : StdAnalyticsManager.FORCE_ANR
        // * sleepTimeSec
        final static String ACTION_FORCE_ANR = ACTION_PREFIX + "FORCE_ANR";

        // Intent : StdAnalyticsManager.TRACK_ERROR
        final static String ACTION_TRACK_ERROR = ACTION_PREFIX + "TRACK_ERROR";

        @SuppressLint("SdCardPath, WrongThread")
        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.warnValue(TAG, "<< GlobalIntentListener onReceive", action);

            // Declared final once; Java's definite-assignment rules allow one assignment on each
            // case path.
            final String eventName, key1, val1, key2, val2;
            switch (action) {
                // Each tracking case needs every listed extra present, otherwise the broadcast is
                // ignored; events are sent as AppCenter-type events.
                case ACTION_TRACK_EVENT_0:
                    eventName = intent.getStringExtra("eventName");
                    if (eventName != null) {
                        trackEvent(new StdAnalyticsEvent(1, eventName));
                    }
                    break;
                case ACTION_TRACK_EVENT_1:
                    eventName = intent.getStringExtra("eventName");
                    key1 = intent.getStringExtra("key1");
                    val1 = intent.getStringExtra("val1");
                    if ((eventName != null) && (key1 != null) && (val1 != null)) {
                        trackEvent(new StdAnalyticsEvent(1, eventName)
                                .putProperty(key1, val1));
                    }
                    break;
                case ACTION_TRACK_EVENT_2:
                    eventName = intent.getStringExtra("eventName");
                    key1 = intent.getStringExtra("key1");
                    val1 = intent.getStringExtra("val1");
                    key2 = intent.getStringExtra("key2");
                    val2 = intent.getStringExtra("val2");
                    if ((eventName != null) && (key1 != null) && (val1 != null) && (key2 != null) && (val2 != null)) {
                        trackEvent(new StdAnalyticsEvent(1, eventName)
                                .putProperty(key1, val1)
                                .putProperty(key2, val2));
                    }
                    break;
                case ACTION_CRASH_REPORT:
                    // Writes a crash report on demand to a fixed external path, then copies it
                    // into the crash folder under the same name for upload.
                    final java.io.File externalSdCardCrashFile = new java.io.File("/sdcard/StdAnalyticsManager.CrashReport.csv");
                    final String crashReport =
                            "=== ABD CRASH REPORT START ===\n"
                                    + buildSystemInfoReport()
                                    + buildFullStacktraceReport();

                    FileUtils.writeString(externalSdCardCrashFile, crashReport);
                    writeToLogUploadFolder(externalSdCardCrashFile, crashReport);
                    break;
                case ACTION_FORCE_ANR:
                    // Blocks the receiving thread for sleepTimeSec seconds, 5 by default; on the
                    // main thread, a value over ANR_TIMEOUT_SEC (20) lets the watchdog fire.
                    int sleepTimeSec = intent.getIntExtra("sleepTimeSec", 5);
                    Log2.debugValues(TAG, "onReceive sleeping for", sleepTimeSec, "secs");
                    try {
                        Thread.sleep(sleepTimeSec * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_TRACK_ERROR:
                    // Sends a test error with the full thread dump attached.
                    trackCrash(new Throwable("ABD ERROR TEST"), true);
                    break;
                default:
                    Log2.errorValue(TAG, "onReceive unhandled", action);
                    break;
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter intentFilter) {
            // An action left out here never reaches onIntentReceived; any received action without
            // a case is logged by the default branch.
            intentFilter.addAction(ACTION_TRACK_EVENT_0);
            intentFilter.addAction(ACTION_TRACK_EVENT_1);
            intentFilter.addAction(ACTION_TRACK_EVENT_2);
            intentFilter.addAction(ACTION_CRASH_REPORT);
            intentFilter.addAction(ACTION_FORCE_ANR);
            intentFilter.addAction(ACTION_TRACK_ERROR);
        }
    };
}
