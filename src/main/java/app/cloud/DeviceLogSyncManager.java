/*
 * Uploads device logs kept in the sensor-logs folder, where CloudLogFileDevice.fromFile rebuilds
 * each entry's metadata from the file alone. registerLogUpload moves temporary files into a new
 * per-log folder and requests a sync. For the inherited upload code, the overrides supply that
 * folder, a URL built from the file's device id, and multipart fields read back from the file.
 * Between onStart3 and onStop, a receiver accepts two ADB actions that copy a log or write test
 * logs into the folder. One instance lives in a static field, taken from StdApp's registry when it
 * holds one.
 */
package app.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.support.managers.StdApp;

import app.config2.FileManager;
import app.config2.StdDeviceIdManager;
import app.http.MultipartWriter;
import app.json.FileUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.receiver.SimpleReceiver;
import app.units.TimeInstant;
import app.util.AppEnv;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DeviceLogSyncManager extends CloudLogSyncManager {

    /**
     * Also passed to the superclass constructor, so both layers log under the same tag.
     */
    @NonNull private static final String LOG_TAG = "StdCloudLogSyncManagerDevice";

    /**
     * A manager holding a Context sits in a static field, hence the lint suppression; every access
     * goes through the synchronized static methods.
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable private static DeviceLogSyncManager instance;

    @NonNull
    public static synchronized DeviceLogSyncManager getInstance() {
        // Looks up StdApp's registered manager once and caches it; later calls return the cached
        // instance.
        if (instance == null) {
            instance = StdApp.getManager(DeviceLogSyncManager.class);
        }
        return instance;
    }

    /**
     * Creates the instance if none has been registered yet.
     */
    public static synchronized void initialize(@NonNull Context context) {
        if (instance == null) {
            // A manager already registered with StdApp wins; a new one is built from the context
            // only when none is registered, and this method keeps it only in the static field.
            instance = StdApp.getManagerOrNull(DeviceLogSyncManager.class);
            if (instance == null) {
                instance = new DeviceLogSyncManager(context);
            }
        }
    }

    @Nullable
    public static synchronized DeviceLogSyncManager getInstanceIfExists() {
        // Never constructs: returns null when neither the cache nor StdApp has an instance.
        if (instance == null) {
            instance = StdApp.getManagerOrNull(DeviceLogSyncManager.class);
        }
        return instance;
    }

    public DeviceLogSyncManager(@NonNull Context context) {
        super(context, LOG_TAG);
    }

    //----------------------------------------------------------------------------------------------------------------

    // Handles log registration intents sent over ADB
    @NonNull
    private final SimpleReceiver receiver = new SimpleReceiver() {
        // Prefix shared by both action strings accepted from ADB.
        static final String PACKAGE_PREFIX = "com.ralrevio.support.cloud.StdCloudLogSyncManagerDevice.";
        static final String REGISTER_BIKE_LOG_ACTION = PACKAGE_PREFIX + "REGISTER_BIKE_LOG";
        static final String REGISTER_LOG_FOLDER_ACTION = PACKAGE_PREFIX + "REGISTER_LOG_FOLDER";

        @SuppressLint("WrongThread, MissingPermission") @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Every received action is logged at warning level before any checks.
            Log2.warn(LOG_TAG, "<< ADB", action);
            // Stays false on any failed check below, which triggers the failure log at the end of
            // the method.
            boolean ok = false;

            switch (action) {
                case REGISTER_BIKE_LOG_ACTION: {
                    String fileName = intent.getStringExtra("log_file_name");
                    // isPlainFileName limits the extra to a single name, so the lookup stays
                    // inside the log folder rather than following a path.
                    if (fileName != null && isPlainFileName(fileName)) {
                        File srcFile = FileManager.getInstance().getLogFile(fileName, false);
                        // device_name, device_version and cloud_object_id must all be present; a
                        // missing one leaves ok false with no more specific message.
                        if (srcFile != null && srcFile.exists()) {
                            String deviceName = intent.getStringExtra("device_name");
                            if (deviceName != null) {
                                String deviceVersion = intent.getStringExtra("device_version");
                                if (deviceVersion != null) {
                                    String cloudObjectIdStr = intent.getStringExtra("cloud_object_id");
                                    if (cloudObjectIdStr != null) {
                                        int cloudObjectId;
                                        try {
                                            cloudObjectId = Integer.parseInt(cloudObjectIdStr);
                                        } catch (NumberFormatException e) {
                                            cloudObjectId = -1;
                                        }
                                        // A cloud_object_id of -1, or one that is not a number,
                                        // registers nothing.
                                        if (cloudObjectId != -1) {
                                            // The copy goes into the sensor-logs folder, the same
                                            // one getReadyToUploadFolder returns.
                                            final File logFolder = FileManager.getInstance().getSensorLogsDir(true);
                                            if (logFolder != null) {
                                                TimeInstant timeInstant = TimeInstant.now();
                                                // Named from the folder, the current time, the
                                                // parsed id, the device name and version, an empty
                                                // description and a .log suffix; fromFile later
                                                // rebuilds the metadata from this file.
                                                CloudLogFileDevice logFile = new CloudLogFileDevice(logFolder, timeInstant, null, cloudObjectId, deviceName, deviceVersion, "", null, ".log", null);
                                                // Copied rather than moved, so the source log stays
                                                // where it was.
                                                FileUtils.copyFile(srcFile, logFile.getFile());
                                                requestSyncAfter("ADB REGISTER_BIKE_LOG", 0);
                                                ok = true;
                                            } else {
                                                Log2.error(LOG_TAG, "onReceive sensor log folder null");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case REGISTER_LOG_FOLDER_ACTION: {
                    final File logFolder = FileManager.getInstance().getSensorLogsDir(true);
                    if (logFolder != null) {

                        // Defaults: cloud id 0 when cloudDeviceId is absent, and one file when
                        // fileCount is absent.
                        int cloudObjectId = intent.getIntExtra("cloudDeviceId", 0);
                        int testFileCount = intent.getIntExtra("fileCount", 1);
                        TimeInstant timeInstant = TimeInstant.now();

                        // Any count above 1 writes a folder of exactly five files; e.g. fileCount
                        // 3 still yields TestLog0.txt to TestLog4.txt, while 0 or 1 writes a
                        // single .txt file.
                        if (testFileCount > 1) {
                            // Built with a null suffix, and its file name becomes the name of the
                            // folder that holds the test files, the same folder shape
                            // registerLogUpload creates.
                            CloudLogFileDevice testFile = new CloudLogFileDevice(logFolder, timeInstant, null, cloudObjectId, "Test", "a.b.c", "", null, null, null);
                            File targetDir = new File(logFolder, testFile.getFile().getName());
                            targetDir.mkdirs();
                            for (int i = 0; i < 5; i++) {
                                FileUtils.writeString(new File(targetDir, "TestLog" + i + ".txt"), "This is a test file " + i);
                            }
                        } else {
                            CloudLogFileDevice testFile = new CloudLogFileDevice(logFolder, timeInstant, null, cloudObjectId, "Test", "a.b.c", "", null, ".txt", null);
                            FileUtils.writeString(testFile.getFile(), "This is a test file");
                        }

                        // Both branches end by requesting a sync.
                        requestSyncAfter("ADB REGISTER_LOG_FOLDER", 0);

                        ok = true;
                    }
                    break;
                }
            }

            // Reached by any path that did not set ok, including a missing sensor-logs folder or
            // missing extras.
            if (!ok) {
                Log2.errorSummary(LOG_TAG, "onReceive", action, "FAILED");
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            // Only these two actions are registered, so the switch is given no others.
            filter.addAction(REGISTER_BIKE_LOG_ACTION);
            filter.addAction(REGISTER_LOG_FOLDER_ACTION);
        }
    };

    //----------------------------------------------------------------------------------------------------------------

    private static boolean isPlainFileName(@NonNull String name) {
        // Accepts only a bare name: it rejects empty, '.', '..', backslashes and any path with a
        // separator, because new File(name).getName() keeps only the last component, e.g. 'a/b'
        // gives 'b', which differs from 'a/b'.
        return !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('\\') < 0 && name.equals(new File(name).getName());
    }

    @Override
    @NonNull protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    protected void onStart3()  {
        // The receiver is attached after the superclass start and detached in onStop, so ADB
        // intents are handled only while the manager runs.
        super.onStart3();
        Context context = getContext();
        receiver.attach(context);
    }

    @Override
    protected void onStop() {
        super.onStop();
        receiver.detach();
    }

    //----------------------------------------------------------------------------------------------------------------

    @Override
    protected File getReadyToUploadFolder() {
        // The same sensor-logs folder that registerLogUpload and the ADB handlers write into.
        return FileManager.getInstance().getSensorLogsDir(true);
    }

    @Override
    @Nullable protected String getUploadUrl(@NonNull CloudId cloudUser, @NonNull File logFile) {
        // Metadata comes from parsing the file; a file that does not parse gets no URL, and null
        // is returned.
        CloudLogFileDevice cloudLogFile = CloudLogFileDevice.fromFile(logFile);
        if (cloudLogFile == null) {
            Log2.errorDetail(LOG_TAG, "getUploadUrlStr invalid logFile", logFile);
            return null;
        }
        // The URL combines the device id read from the file with the type of the uploading user.
        return Endpoints.deviceApplicationLogs(cloudLogFile.getDeviceId(), cloudUser.getType()).getUrl();
    }

    @Override
    protected boolean fillUploadForm(@NonNull MultipartWriter w, @NonNull File logFile) throws IOException {
        // Parses the file again, independently of getUploadUrl; a file that does not parse returns
        // false before any field is written.
        CloudLogFileDevice cloudLogFile = CloudLogFileDevice.fromFile(logFile);
        if (cloudLogFile == null) {
            Log2.errorDetail(LOG_TAG, "getUploadUrlStr invalid logFile", logFile);
            return false;
        }


        Context context = getContext();
        String versionName = AppEnv.getVersionName(context);
        String appCode = StdDeviceIdManager.getInstance().getAppCodeName();
        String buildVersion     = String.valueOf(AppEnv.getVersionCode(context));

        // Read back from the file: the config id is sent as device_name, the key as device_version
        // and the name as description.
        String deviceName       = cloudLogFile.getConfigId();
        String deviceVersion    = cloudLogFile.getKey();
        String description      = cloudLogFile.getName();

        w.writeField("app_name", appCode);
        w.writeField("app_version", versionName);
        w.writeField("build_version", buildVersion);
        // Sends the name of the log level in effect at upload time, not the level from when the
        // log was recorded.
        w.writeField("log_level", logLevelName(Log2.getLogLevel()));

        w.writeField("device_name", deviceName);
        w.writeField("device_version", deviceVersion);
        w.writeField("description", description);
        w.writeField("start_time", cloudLogFile.getStartTimeString());

        // From here on, optional fields are written only when present, so absent values are left
        // out of the form instead of being sent empty.
        String endTimestamp = cloudLogFile.getEndTimeString();
        if (endTimestamp != null) {
            w.writeField("end_time", endTimestamp);
        }

        // user_id comes from the current CloudId, not from the log file.
        CloudId user = CloudId.getCurrent();
        if (user != null) {
            w.writeField("user_id", user.getServerId()+"");
        }

        String label = cloudLogFile.getLabel();
        if (label != null) {
            w.writeField("workout_id", label);
        }

        String extra = cloudLogFile.getExtra();
        if (extra != null) {
            w.writeField("log_type", extra);
        }

        return true;
    }

    //----------------------------------------------------------------------------------------------------------------

    /**
     * Register a log to be uploaded to cloud.
     *
     * @param tmpFiles Files to be moved into the upload folder.
     * @param startTime start time of the log
     * @param cloudObjectId id of the cloud object the log belongs to.
     * @param device device name of the log.
     * @param version device version of the log.
     * @param description Descriptive text for the log.
     * @param label arbitrary string sent as the workout id.
     * @param extra arbitrary string sent as the log type.
     * @return true if log will be uploaded, false if not possible (check log)
     */
    public @androidx.annotation.AnyThread boolean registerLogUpload(@NonNull List<File> tmpFiles, @NonNull TimeInstant startTime,
                                                            int cloudObjectId, @NonNull String device, @NonNull String version,
                                                            @NonNull String description, @Nullable String label, @Nullable String extra) {

        // Returns false before touching any file when the folder cannot be obtained.
        File readyToUploadFolder = FileManager.getInstance().getSensorLogsDir(true);
        if (readyToUploadFolder == null) {
            Log2.error(LOG_TAG, "registerLogUpload FS error");
            return false;
        }

        // A null suffix names a folder rather than a single file; CloudLogFileDevice.fromFile
        // later rebuilds the metadata from this folder.
        CloudLogFileDevice logFile = new CloudLogFileDevice(readyToUploadFolder, startTime, null, cloudObjectId, device, version, description, label, null, extra);

        File targetFolder = logFile.getFile();

        // An existing folder with the same name is reused; only a failed mkdirs aborts, and at
        // that point no temporary file has been moved.
        if (!targetFolder.isDirectory()) {
            if (!targetFolder.mkdirs()) {
                Log2.errorDetail(LOG_TAG, "registerLogUpload mkdirs FAILED", targetFolder);
                return false;
            }
        }

        for (File tmpFile : tmpFiles) {
            File readyToUploadFile = new File(targetFolder, tmpFile.getName());
            // Each file keeps its own name inside the folder; a failed rename (renameTo can fail,
            // for example across file systems) is logged and the loop continues, so the true
            // result reflects only the folder step.
            boolean ok = tmpFile.renameTo(readyToUploadFile);
            Log2.verboseOrError(LOG_TAG, ok, "registerLogUpload renameTo", LogFormat.okOrFailed(ok), tmpFile, readyToUploadFile);
        }

        // Requested once after the loop, whatever the individual renames returned.
        requestSync("registerLogUpload");

        return true;
    }
}
