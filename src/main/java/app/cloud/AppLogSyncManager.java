/*
 * Collects finished application log files into the ready-to-upload logs folder and supplies the
 * app-specific parts of the upload run by CloudLogSyncManager. Logs come from LogcatFileSaver,
 * whose listener is installed on start and cleared on stop, or from callers of registerLogFile and
 * registerLogUpload. Each log is copied or moved on a background task into a file named through
 * CloudLogFile, and then a sync is requested. During that sync the base class calls
 * getReadyToUploadFolder, getUploadUrl and fillUploadForm for each file. Both the register path
 * and the upload folder use FileManager.getLogsDir(true), so the two sides point at the same
 * place.
 */
package app.cloud;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.sensor.CruxWahooProductTypeApp;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager.BackgroundTask;

import app.config2.FileManager;
import app.config2.StdDeviceIdManager;
import app.http.MultipartWriter;
import app.json.FileUtils;
import app.log.Log2;
import app.log.LogcatFileSaver;
import app.units.TimeInstant;
import app.util.AppEnv;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * On line uploading of application logs.
 */
public class AppLogSyncManager extends CloudLogSyncManager {

    /**
     * Passed as the logTag to the base constructor and also returned by getLogTag, so every log
     * line of this manager carries it.
     */
    @NonNull
    private static final String TAG = "StdCloudLogSyncManagerApp";

    /**
     * Lazily filled cache, guarded by the class lock of getInstance and findInstance; it holds a
     * Context-bearing manager in a static field, which the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static AppLogSyncManager instance;

    public AppLogSyncManager(@NonNull Context context) {
        super(context, TAG);
    }

    /**
     * Resolves the manager through StdApp.getManager on first use and returns the cached object
     * after that.
     */
    @NonNull
    public static synchronized AppLogSyncManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(AppLogSyncManager.class);
        }
        return instance;
    }

    /**
     * Uses getManagerOrNull instead; while that yields null nothing is cached, so each later call
     * asks StdApp again.
     */
    public static synchronized @Nullable AppLogSyncManager findInstance() {
        if (instance == null) {
            instance = StdApp.getManagerOrNull(AppLogSyncManager.class);
        }
        return instance;
    }

    //*********************************************************************************************
    // Lifecycle

    @Override
    protected void onStart3() {
        Log2.verbose(getLogTag(), "onStart");
        super.onStart3();
        // The listener is installed after the base start and removed after the base stop, so the
        // two steps mirror each other.
        startLogcatListener();
    }

    @Override
    protected void onStop() {
        Log2.verbose(getLogTag(), "onStop");
        super.onStop();
        stopLogcatListener();
    }

    //*********************************************************************************************
    // Log uploading
    //
    // Log files are moved to the readyToUploadLogFolder, from where this manager uploads them to the cloud.

    @Override
    protected File getReadyToUploadFolder() {
        return FileManager.getInstance().getLogsDir(true);
    }

    @Override
    protected @Nullable String getUploadUrl(@NonNull CloudId cloudId, @NonNull File logFile) {
        // The URL depends only on the cloud id's type and server id, so every log of one account
        // goes to the same endpoint; logFile is not used.
        return Endpoints.crashOrApplicationLogs(0, cloudId.getType(), cloudId.getServerId()).getUrl();
    }

    @Override
    protected boolean fillUploadForm(@NonNull MultipartWriter w, @NonNull File logFile) throws IOException {
        final Context context = getAppContext();
        String appName = StdDeviceIdManager.getInstance().getAppCodeName();
        final String appVersionName = AppEnv.getVersionName(context);
        final String buildVersion = String.valueOf(AppEnv.getVersionCode(context));

        w.writeField("app_name", appName);
        w.writeField("app_version", appVersionName);
        w.writeField("build_version", buildVersion);
        // The level sent is the Log2 level at upload time, not the level in effect when the log
        // was written.
        w.writeField("log_level", logLevelName(Log2.getLogLevel()));

        // When CloudLogFile.fromFile returns null, the plain file name is sent as the description
        // and no start or end time fields are written; end_time is also left out when the parsed
        // file has none.
        final CloudLogFile cloudLogFile = CloudLogFile.fromFile(logFile);
        if (cloudLogFile != null) {
            w.writeField("description", cloudLogFile.getDisplayName());
            w.writeField("start_time", cloudLogFile.getStartTimeText());
            final String endTime = cloudLogFile.getEndTimeText();
            if (endTime != null) {
                w.writeField("end_time", endTime);
            }
        } else {
            Log2.error(TAG, "onFileUploadMultipartUtility no a CloudLogFileApp");
            w.writeField("description", logFile.getName());
        }

        return false;
    }

    /**
     * The client should call this method when a new log is fit to upload to the cloud.
     * Copy or move logFile to the readyToUploadLogFolder(), and request an upload sync.
     *
     * @param logFile           The source log file to upload.
     * @param logFileNamePrefix The log file name prefix.
     * @param logFileStart      The start time of the log content.
     */
    @AnyThread
    public void registerLogUpload(@NonNull final File logFile, @NonNull final String logFileNamePrefix,
                                  @NonNull final TimeInstant logFileStart, @NonNull final Set<String> tags,
                                  final boolean copy) {
        Log2.verbose(getLogTag(), "registerLogUpload", logFile, logFileStart, logFileNamePrefix, tags);
        enqueueTask(new BackgroundTask<Void>("StdCloudLogSyncManagerApp-registerLogUpload") {
            @Nullable
            protected @Override
            Void doInBackground() {
                // A missing source only logs an error, and nothing is queued.
                if (!logFile.exists()) {
                    Log2.error(getLogTag(), "registerLogUpload file does not exist");
                    return null;
                }

                FileManager fileManager = FileManager.getInstance();
                File readyForUploadLogsFolder = fileManager.getLogsDir(true);
                if (readyForUploadLogsFolder == null) {
                    Log2.error(getLogTag(), "registerLogUpload no readyForUploadLogFolder");
                    return null;
                }

                // The queued file keeps the source extension, or uses txt when FileUtils reports
                // none.
                String extension = FileUtils.getExtension(logFile, false);
                if (extension == null) extension = "txt";

                // CloudLogFile derives the queued file name from the prefix, start time, the
                // source's last-modified time as end time, extension and tags; fillUploadForm
                // later reads the description and times back through CloudLogFile.fromFile.
                final CloudLogFile cloudLogFile = new CloudLogFile(readyForUploadLogsFolder, logFileNamePrefix,
                        logFileStart, TimeInstant.ofMillis(logFile.lastModified()), extension, tags);

                FileUtils.FileResult result;
                // With copy the source stays in place; otherwise it is moved and the caller's
                // logFile no longer points at it. A failed copy or move is only logged.
                if (copy) {
                    result = FileUtils.copyPath(logFile, cloudLogFile.getFile());
                } else {
                    result = FileUtils.moveFile(logFile, cloudLogFile.getFile());
                }
                Log2.verboseOrError(TAG, result.isSuccess(), "registerLogUpload", logFile, cloudLogFile, result);
                return null;
            }

            protected @Override
            void onPostExecute(@Nullable Void ignored) {
                // The sync is requested without checking whether the copy or move succeeded.
                requestSync("registerLogUpload");
            }
        });
    }

    /**
     * Derives the prefix from the app id, wraps the single tag in a new set, and uses the moment
     * of registration as the start time.
     */
    @AnyThread
    public void registerLogFile(@NonNull final File logFile, @NonNull String tag, boolean copy) {
        Log2.verbose(TAG, "registerLogUpload", logFile);

        final String logFileNamePrefix = CruxWahooProductTypeApp.getLogFileNamePrefix(StdDeviceIdManager.getInstance().getAppId());

        Set<String> tags = new HashSet<>();
        tags.add(tag);

        final TimeInstant logFileStart = TimeInstant.now();
        registerLogUpload(logFile, logFileNamePrefix, logFileStart, tags, copy);
    }

    /**
     * The LogcatFileSaver when finished creating a log will callback to LogcatFileSaver.Listener.onLogFileComplete(logFile).
     * The listener will move the log to the readyToUploadLogsFolder and the syncManager will do the uploading.
     */
    public void startLogcatListener() {
        Log2.verbose(TAG, "startLogcatFileSaverListener");
        // The listener is set through a static call on LogcatFileSaver; stopLogcatListener sets it
        // back to null.
        LogcatFileSaver.setListener(new LogcatFileSaver.Listener() {
            @Override
            public void onComplete(@NonNull File finishedLogFile, @NonNull String tag, @NonNull TimeInstant startTime, @NonNull Set<String> tags) {
                Log2.verbose(getLogTag(), "<< LogcatFileSaver onLogFileComplete",
                        finishedLogFile, tag, startTime);
                // The saver's tag becomes the file name prefix, and copy is false, so the finished
                // logcat file is moved out of its original place.
                registerLogUpload(finishedLogFile, tag, startTime, tags, false);
            }
        });
    }

    public void stopLogcatListener() {
        Log2.verbose(TAG, "stopLogcatFileSaverListener");
        LogcatFileSaver.setListener(null);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
