/*
 * Resolves the folders and files the app stores data in and tidies them at startup. Most locations
 * sit under the app's internal files directory and are reached through getFilesSubDir, which
 * creates missing folders and returns null when the root is unavailable or creation fails, so
 * callers must handle null. The cache locations sit under an external folder from FileUtils
 * instead. onStartup starts a background task that deletes files by age and then moves finished
 * logs from the tmp to the ready folder of both log trees. FIT session files are looked up by name
 * in a temp splits folder; if none matches, the session splitter is run once and the folder is
 * searched again.
 */
package app.config2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;
import androidx.core.content.FileProvider;

import app.fit.session.FitFile;
import app.fit.session.WorkoutId;
import app.cloud.CloudId;
import app.env.ThreadChecker;
import app.http.NetRequest;
import app.json.FileUtils;
import app.log.Log2;
import app.log.LogcatFileSaver;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.AsyncTaskV2;
import app.util2.LocaleUtils;

import com.ralrevio.crux.fit.CruxFitSessionSplitter;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.crux.route.CruxRouteProviderType;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

public class FileManager extends StdManager {

    @NonNull
    private static final String TAG = "StdFileManager";

    // Singleton

    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static FileManager instance;

    /**
     * Prefixes the name with the time rendered by the pattern "yyyyMMdd_HHmmss_", whose trailing
     * underscore separates the stamp from the name, e.g. "crash_report.txt" becomes
     * "<date>_<time>_crash_report.txt".
     */
    @NonNull
    public static String formatTimestampedName(@NonNull TimeInstant time, @NonNull String filename) {
        return time.format2("yyyyMMdd_HHmmss_") + filename;
    }

    @NonNull
    public static String timestampedName(@NonNull String filename) {
        return formatTimestampedName(TimeInstant.now(), filename);
    }

    /**
     * Synchronized on the class, like init, so the two cannot both set the cached instance; the
     * manager is fetched from the StdApp registry only on the first call and reused afterwards.
     */
    @NonNull
    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(FileManager.class);
        }
        return instance;
    }

    /**
     * Returns at once: the maintenance runs on a background task and is not awaited.
     */
    @Override
    public void onStartup() {
        runStartupMaintenance();
    }

    // Constructor

    public static synchronized void init(@NonNull Context context) {
        // Acts only while nothing is cached: a manager already registered with StdApp is
        // preferred, and a new one is built only when the registry has none, so repeated init
        // calls keep the first instance.
        if (instance == null) {
            instance = StdApp.getManagerOrNull(FileManager.class);
            if (instance == null) {
                instance = new FileManager(context);
            }
        }
    }

    /**
     * The debug setting of NetRequest is read from the flag once, here, so changing the flag later
     * has no effect until another manager is constructed.
     */
    @MainThread
    public FileManager(@NonNull Context context) {
        super(context);
        NetRequest.setDebug(isFlagEnabled("cfg_NetRequest_Log"));
    }

    @Override
    protected void onStart3() {
    }

    @Override
    protected void onStop() {
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    // Flags

    public static boolean isFlagEnabled(@NonNull String flag) {
        // Delegates entirely to FileUtils.isSdRootFile with the unchanged flag name; this method
        // keeps no cached result, so each call checks again.
        return FileUtils.isSdRootFile(flag);
    }

    // Maintenance

    @SuppressLint("StaticFieldLeak")
    private void runStartupMaintenance() {
        // Must run off the main thread because cleanupStaleFiles asserts it is not on it. Cleanup
        // runs before the moves, so this pass deletes by age before tmp logs are carried into the
        // ready folders.
        new AsyncTaskV2<Void, Void, Void>(TAG, "performStartupFileMaintenance") {
            @Override
            @Nullable
            public Void doInBackground(@NonNull Void[] params) {
                cleanupStaleFiles();

                // The tag only labels the count in the log; the boolean picks the tmp folder as
                // source and the ready folder as target, both created if missing.
                moveAllFiles(getLogsDir(false), getLogsDir(true), "APP");
                moveAllFiles(getSensorLogsDir(false), getSensorLogsDir(true), "SENSOR");

                return null;
            }
        }.start();
    }

    /**
     * Age limits: two days for logs, temp files and sensor logs, seven for crash dumps, thirty for
     * FIT backups. The Fit deltas folder is removed whole regardless of age, and the logs roots
     * are passed with null, so the parent folders holding both tmp and ready are handled.
     */
    @WorkerThread
    protected void cleanupStaleFiles() {
        ThreadChecker.assertNotOnMainThread();

        TimePeriod OBSOLETE_2 = TimePeriod.ofDays(2.0);
        TimePeriod OBSOLETE_7 = TimePeriod.ofDays(7.0);
        TimePeriod OBSOLETE_30 = TimePeriod.ofDays(30.0);

        // Delete the Fit deltas
        FileUtils.deleteFolder(getFitDeltasDir());

        // Clean up old logs and temp files
        FileUtils.deleteOldFiles(getLogsDir(null), OBSOLETE_2);
        FileUtils.deleteOldFiles(getTempDir(), OBSOLETE_2);
        FileUtils.deleteOldFiles(getSensorLogsDir(null), OBSOLETE_2);

        // Clean up old crash dumps
        FileUtils.deleteOldFiles(getCrashAppCenterDir(), OBSOLETE_7);
        FileUtils.deleteOldFiles(getCrashDir(), OBSOLETE_7);

        // Clean up old FIT workout backups
        FileUtils.deleteOldFiles(getFitBackupDir(), OBSOLETE_30);
    }

    /**
     * If either folder is null, only an error is logged and nothing moves. The counter is a
     * one-element array so the anonymous visitor can increment it, and it counts every attempted
     * move, failed ones included. Each target keeps the source file's name and is placed directly
     * in toDir.
     */
    private static void moveAllFiles(@Nullable final File fromDir, @Nullable final File toDir, @NonNull final String tag) {
        if ((fromDir != null) && (toDir != null)) {
            final int[] counter = new int[]{0};

            // Read once before the walk, so the whole pass compares against the same name.
            final String currentFileName = LogcatFileSaver.getCurrentFileName();

            FileUtils.walkFiles(fromDir, new FileUtils.FileVisitor() {
                @Override
                public void visitDirectory(@NonNull File dir) {
                    // Ignore
                }

                @Override
                public void visitFile(@NonNull File fromFile) {

                    // The match is on the name alone, so any visited file with that name is left
                    // in place.
                    if (fromFile.getName().equals(currentFileName)) {
                        return;  // Ignore the "current" file
                    }

                    File toFile = new File(toDir, fromFile.getName());
                    final FileUtils.FileResult result = FileUtils.moveFile(fromFile, toFile);
                    // Logged as verbose on success and as an error on failure; a failure does not
                    // stop the walk.
                    Log2.verboseOrError(TAG, result.isSuccess(), "moveAllFiles move", result, fromFile, toFile);
                    counter[0]++;
                }
            });

            Log2.verbose(TAG, "moveAllFiles", tag, counter[0], "files moved");

        } else {
            Log2.error(TAG, "moveAllFiles FS error");
        }
    }

    // Roots Methods

    @Nullable
    protected static File getSubDirectory(@NonNull File root, @NonNull String name, boolean create) {
        // The name may contain slashes, e.g. "logs/ready" gives <root>/logs/ready, and mkdirs then
        // creates every missing level. A path that exists as a regular file is not a directory and
        // cannot be made one, so null comes back; with create false a missing folder also gives
        // null.
        String path = root.getAbsolutePath() + "/" + name;

        final File result = new File(path);

        if (result.isDirectory()) {
            return result;
        } else if (create) {
            if (result.mkdirs()) {
                return result;
            }
        }

        return null;
    }

    /**
     * Always asks for creation, so any folder returned by this method exists.
     */
    @Nullable
    public File getFilesSubDir(@NonNull String subDir) {
        File root = getAppContext().getFilesDir();
        if (root != null) {
            return getSubDirectory(root, subDir, true);
        } else {
            return null;
        }
    }

    /**
     * Three states: null gives the parent "logs", true the "logs/ready" folder and false the
     * "logs/tmp" folder that maintenance empties into ready at startup.
     */
    @Nullable
    public File getLogsDir(@Nullable Boolean complete) {
        String dirName;
        if (complete == null) {
            dirName = "logs";
        } else if (complete) {
            dirName = "logs/ready";
        } else {
            dirName = "logs/tmp";
        }
        return getFilesSubDir(dirName);
    }

    @Nullable
    public File getSensorLogsDir(@Nullable Boolean complete) {
        String dirName;
        if (complete == null) {
            dirName = "logs-sensors";
        } else if (complete) {
            dirName = "logs-sensors/ready";
        } else {
            dirName = "logs-sensors/tmp";
        }
        return getFilesSubDir(dirName);
    }

    // Android

    @Nullable
    public static Uri getShareUri(@NonNull Context context, @Nullable File file) {
        // The authority is the package name plus ".fileprovider" and has to match a FileProvider
        // the app declares; getUriForFile throws when the file lies outside the provider's
        // configured paths, which here prints the trace and yields null.
        if (file == null) return null;
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public File getTempFile(@NonNull String filename) {
        return getTempFileWithTimestamp(filename, false);
    }

    /**
     * Only builds the path inside tmp: the file itself is not created, and with timestamp true the
     * name gets the time prefix.
     */
    @Nullable
    public File getTempFileWithTimestamp(@NonNull String filename, boolean timestamp) {
        File dir = getTempDir();
        if (dir == null) {
            return null;
        }
        String timestampedName;
        if (timestamp) {
            timestampedName = timestampedName(filename);
        } else {
            timestampedName = filename;
        }
        return new File(dir, timestampedName);
    }

    @Nullable
    public File getTempDir() {
        return getFilesSubDir("tmp");
    }

    /**
     * The name may be nested: "thumbnails/rect" resolves to tmp/thumbnails/rect, created on
     * demand.
     */
    @Nullable
    public File getTempSubDirectory(@NonNull String name) {

        File root = getTempDir();

        if (root == null) {
            return null;
        }

        return getSubDirectory(root, name, true);
    }

    @Nullable
    public File getRectThumbnailsDir() {
        return getTempSubDirectory("thumbnails/rect");
    }

    @Nullable
    public File getSquareThumbnailsDir() {
        return getTempSubDirectory("thumbnails/square");
    }

    @Nullable
    public File getCloudSpindownResultsDir() {
        return getFilesSubDir("StdCloudSpindownResultsSyncManager");
    }

    @Nullable
    public File getMelnomexBikeProfileEventSyncDir() {
        return getFilesSubDir("StdMelnomexBikeProfileEventSyncManager");
    }

    /**
     * True only when both folders resolve, a FIT file for the workout is found in the fit folder
     * and its counterpart found in the backup folder is a regular file. Each failed step logs and
     * returns false, so false does not say which step failed, and a backup whose original is gone
     * also counts as false.
     */
    public boolean hasFitWorkoutBackup(@NonNull WorkoutId workoutId) {

        File fitFolder = getFitDir();
        if (fitFolder == null) {
            Log2.error(TAG, "hasFitWorkoutBackup no fitFolder");
            return false;
        }

        File backupFolder = getFitBackupDir();
        if (backupFolder == null) {
            Log2.error(TAG, "hasFitWorkoutBackup no backupFolder");
            return false;
        }

        FitFile stdFitFile = FitFile.queryFirstByKey(fitFolder, workoutId);
        if (stdFitFile == null) {
            Log2.error(TAG, "hasFitWorkoutBackup no stdFitFile", workoutId);
            return false;
        }

        FitFile existingBackUpFile = stdFitFile.findIn(backupFolder);

        return (existingBackUpFile != null) && existingBackUpFile.getFile().isFile();
    }

    @Nullable
    public File getFitBackupDir() {
        return getFilesSubDir("fitbackup");
    }

    /**
     * Places the file in logs/tmp, so the next startup moves it to logs/ready unless its name is
     * the one LogcatFileSaver reports as current.
     */
    @Nullable
    public File getLogFile(@NonNull String filename, boolean timestamp) {
        File dir = getLogsDir(false);
        if (dir == null) {
            return null;
        }
        return new File(dir, timestamp ? timestampedName(filename) : filename);
    }

    @Nullable
    public File getAvatarDir() {
        return getFilesSubDir("avatar");
    }

    @Nullable
    public File getCrashReportFile() {
        return new File(getCrashAppCenterDir(), timestampedName("crash_report.txt"));
    }

    @Nullable
    public File getCrashAppCenterDir() {
        return getFilesSubDir("crash_app_center");
    }

    /**
     * A user id yields "_247FitUser/<type>-<serverId>"; a null id shares the "_247FitUser/orphans"
     * folder.
     */
    @Nullable
    public File getUserFitDir(@Nullable CloudId userId) {
        String dirName = "_247FitUser/" + (userId != null ? userId.getType() + "-" + userId.getServerId() : "orphans");
        return getFilesSubDir(dirName);
    }

    @Nullable
    public File getCrashDir() {
        return getFilesSubDir("crash");
    }

    @Nullable
    public final File getPrideTecFile(@Nullable Integer mapId) {

        File mapsDir = getMapsDir();
        if (mapsDir == null) {
            Log2.error(TAG, "getPrideTecFile FS error");
            return null;
        }

        // With an id the path is maps/<mapId>/pridetec-gzip.json, otherwise maps/pridetec-gzip.json.
        // The per-id folder is not created here.
        if (mapId != null) {
            File dir = new File(mapsDir, String.valueOf(mapId));
            return new File(dir, getPrideTecFileName());
        }

        return new File(mapsDir, getPrideTecFileName());
    }

    @NonNull
    public final String getPrideTecFileName() {
        return "pridetec-gzip.json";
    }

    @Nullable
    public File getMapsDir() {
        return getFilesSubDir("maps");
    }

    /**
     * The provider type number becomes the folder name, e.g. type 3 gives plans/3, created if
     * missing.
     */
    @Nullable
    public File getPlanTypeDir(int cruxPlanProviderType) {
        File plansDir = getFilesSubDir("plans");
        if (plansDir == null) {
            return null;
        }
        return getSubDirectory(plansDir, "" + cruxPlanProviderType, true);
    }

    @Nullable
    public File getPlanFile(int cruxPlanProviderType, @NonNull String filename) {
        File typeDir = getPlanTypeDir(cruxPlanProviderType);
        if (typeDir == null) {
            return null;
        }
        return new File(typeDir, filename);
    }

    /**
     * The file is named by the provider id plus ".plan" inside the type folder, e.g. provider id
     * "abc" with type 2 gives plans/2/abc.plan.
     */
    @Nullable
    public File getPlanFileForId(@NonNull CruxPlanId planId) {
        return getPlanFile(planId.getCruxPlanProviderType(), getPlanFileName(planId));
    }

    @NonNull
    public String getPlanFileName(@NonNull CruxPlanId planId) {
        return planId.getProviderId() + ".plan";
    }

    @Nullable
    public File getRoutesDir() {
        return getFilesSubDir("routes");
    }

    /**
     * The folder is the provider type's key under root; includeTimestamp only decides whether
     * ".fit" is appended, e.g. key "K" and id "r1" give K/r1 or K/r1.fit. Parent folders are
     * created even when the path is only being looked up.
     */
    @NonNull
    public static File getRouteFile(@NonNull File root, @NonNull CruxRouteId routeId, boolean includeTimestamp) {
        String key = CruxRouteProviderType.getKey(routeId.getCruxRouteProviderType());
        String name = routeId.getProviderId();
        File dir = new File(root, key);
        File result = new File(dir, includeTimestamp ? name + ".fit" : name);
        FileUtils.mkdirsForFile(result);
        return result;
    }

    @Nullable
    public File getRouteFileForId(@NonNull CruxRouteId routeId) {
        File routesDir = getRoutesDir();
        if (routesDir == null) {
            return null;
        }
        return getRouteFile(routesDir, routeId, false);
    }

    /**
     * Passes true, so the returned name ends in ".fit".
     */
    @Nullable
    public File getTimestampedRouteFile(@NonNull CruxRouteId stdRouteId) {
        File routeDir = getRoutesDir();
        if (routeDir == null) {
            return null;
        }
        return getRouteFile(routeDir, stdRouteId, true);
    }

    @androidx.annotation.AnyThread
    @Nullable
    public File getFitSplitsDir() {
        return getTempSubDirectory("fit/splits");
    }

    /**
     * Created on demand here, yet the startup cleanup deletes this folder whole, so its contents
     * last only until the next startup.
     */
    @Nullable
    public File getFitDeltasDir() {
        return getFilesSubDir("fitdeltas");
    }

    @Nullable
    public File getCacheFile(@NonNull String filename) {
        File cacheDir = getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        return new File(cacheDir, filename);
    }

    /**
     * Comes from FileUtils.getExternalFolder with a null type rather than the internal files root,
     * so it may be null when that storage is unavailable.
     */
    @Nullable
    public File getCacheDir() {
        return FileUtils.getExternalFolder(getAppContext(), null);
    }

    /**
     * Unlike the files-root getters, creation here is the caller's choice; with create false a
     * missing folder gives null.
     */
    @Nullable
    public File getCacheSubDir(@NonNull String name, boolean create) {
        File root = getCacheDir();

        if (root == null) {
            return null;
        }

        return getSubDirectory(root, name, create);
    }

    /**
     * Sits directly in the files root with no subfolder and is not created here.
     */
    @Nullable
    public File getFileInFilesDir(@NonNull String filename, boolean timestamp) {
        File filesDir = getAppContext().getFilesDir();
        if (filesDir == null) {
            return null;
        }
        return new File(filesDir, timestamp ? timestampedName(filename) : filename);
    }

    @androidx.annotation.AnyThread
    @Nullable
    public File getFitDir() {
        return getFilesSubDir("fit");
    }

    /**
     * Returns an already split file when one matches; otherwise runs the splitter with only the
     * owner and the splits folder path, not the workout or index, and searches once more. Null
     * means the folder is unavailable, splitting failed or no file matched afterwards.
     */
    @androidx.annotation.AnyThread
    @Nullable
    public File getSessionFile(@NonNull String owner, @NonNull WorkoutId workoutId, int index) {

        final File splitsDir = getFitSplitsDir();

        if (splitsDir == null) {
            Log2.error(TAG, "getSessionFile FS error");
            return null;
        }

        final File existing = findSplitFile(splitsDir, workoutId, index);

        if (existing != null) {
            return existing;
        } else {

            final String splitDir = splitsDir.getPath();
            final CruxFitSessionSplitter splitter = new CruxFitSessionSplitter(owner, splitDir);

            if (splitter.splitFile()) {
                final File found = findSplitFile(splitsDir, workoutId, index);
                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * Candidates are files whose name contains "<appToken>-<workoutNum>"; the first, in list
     * order, whose name ends with the three-digit index plus ".fit" wins. For token "T", workout 7
     * and index 2 that is a name containing "T-7" and ending in "002.fit".
     */
    @Nullable
    private File findSplitFile(@NonNull File dir, @NonNull final WorkoutId workoutId, int index) {

        final List<File> fileList = FileUtils.listFiles(dir, new FileFilter() {
            @Override
            public boolean accept(File fileName) {
                if (fileName.getName().contains(workoutId.getAppToken() + "-" + workoutId.getWorkoutNum())) {
                    return true;
                }
                return false;
            }
        });

        // Formatted with a fixed locale rather than the device's, so the digits stay the same
        // everywhere; an index above 999 simply gets more digits.
        String indexKey = String.format(LocaleUtils.FALLBACK_LOCALE, "%03d", index);

        for (File file : fileList) {
            if (file.getName().endsWith(indexKey + ".fit")) {
                return file;
            }
        }

        return null;
    }

}
