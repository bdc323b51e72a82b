/*
 * Maps a FIT recording to a file whose name encodes its start time, app token and workout number,
 * so files can be found and filtered by listing a folder instead of reading them. The public
 * constructor builds the name from those properties. The private constructors reverse it by
 * splitting a name on dashes, and the static query methods run that parse on every file in a
 * folder and filter the results. Both directions share one GMT SimpleDateFormat, which every user
 * locks. Instances compare equal only by file path, and the copy, move and backup methods act on
 * that path.
 */
package app.fit.session;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.ralrevio.crux.fit.CruxFitTool;

import app.json.FileUtils;
import app.log.Log2;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util2.SafeList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Properties encoded in the FIT file name so it can later be retrieved without having to be loaded.
 */
public class FitFile {

    // <yyyy-MM-dd-HHmmss GMT>-<AppToken>-<Workout#>-<File_Version_Num>.fit

    @NonNull private static final String TAG = "StdFitFile";

    /**
     * This pattern yields four dash-separated date fields, which is why a parsed name must split
     * into exactly seven parts: four for the time, then token, workout number and file version.
     */
    @NonNull
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US);

    static {
        // GMT keeps names independent of the device time zone, so a name written in one zone
        // parses to the same instant in another.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @NonNull
    private final String appToken;
    private final int workoutNum;
    @NonNull
    private final TimeInstant timestamp;

    @NonNull
    private final File file;

    /**
     * A dash in the token would add a field, so the name could no longer be parsed back into seven
     * parts; an empty token would leave an empty field. The version part is always written as 0.
     */
    public FitFile(@NonNull File parent, @NonNull String appToken, int workoutNum, @NonNull TimeInstant timestamp) {
        if (appToken.isEmpty()) {
            throw new IllegalArgumentException("appToken can't be empty");
        }
        if (appToken.contains("-")) {
            throw new IllegalArgumentException("appToken can't contain dashes '" + appToken + "'");
        }
        if (workoutNum < 0) {
            throw new IllegalArgumentException("invalid workoutNum " + workoutNum);
        }

        this.appToken = appToken;
        this.workoutNum = workoutNum;
        this.timestamp = timestamp;

        String filename;
        try {
            // The shared formatter is locked because SimpleDateFormat keeps mutable state and is
            // not safe for concurrent use.
            synchronized (DATE_FORMAT) {
                filename = timestamp.formatWith(DATE_FORMAT) + "-" + appToken + "-" + workoutNum + "-0.fit";
            }
        } catch (Exception ex) {
            Log2.reportAssertion("constructor threw", ex, timestamp);
            // If formatting throws, the file still gets a parseable name with a fixed placeholder
            // time, so the constructor does not fail for that reason; the stored timestamp keeps
            // the real value.
            filename =  "2000-01-01-000000" + "-" + appToken + "-" + workoutNum + "-0.fit";
        }

        this.file = new File(parent, filename);
    }

    /**
     * Returns null instead of throwing when the name does not follow the pattern, which lets
     * folder scans skip unrelated files.
     */
    @AnyThread
    @Nullable
    public static FitFile fromFile(@NonNull File f) {
        try {
            return new FitFile(f);
        } catch (FormatException ex) {
            return null;
        }
    }

    /**
     * Same parse as fromFile, but the resulting object points at target, so properties read from
     * one name are paired with operations on another file.
     */
    @AnyThread
    @Nullable
    public static FitFile fromFileIn(@NonNull File f, @NonNull File target) {
        try {
            return new FitFile(f, target);
        } catch (FormatException ex) {
            return null;
        }
    }

    @NonNull
    public static FitFile fromSession(@NonNull Workout session, @NonNull File parent) {
        final WorkoutId appKey = session.getStdWorkoutId();
        return new FitFile(parent,
                appKey.getAppToken(),
                appKey.getWorkoutNum(),
                session.getStartTime());
    }

    /**
     * Negative bounds disable the time filter, so this matches on token and workout number only.
     */
    @AnyThread
    @NonNull
    public static List<FitFile> query(@NonNull File parent, @Nullable String appToken, int workoutNum) {
        return queryInRange(parent, appToken, workoutNum, -1, -1);
    }

    @AnyThread
    @NonNull
    public static List<FitFile> queryAt(@NonNull File parent, @Nullable String appToken, int workoutNum, long epochTimeMs) {
        // Equal start and end bounds keep only files whose encoded time is exactly epochTimeMs;
        // since names carry whole seconds, only a multiple of 1000 can match.
        return queryInRange(parent, appToken, workoutNum, epochTimeMs, epochTimeMs);
    }

    /**
     * A null token, a negative workoutNum or a negative bound each disables that filter, and both
     * bounds are inclusive. Files whose names fail to parse are skipped silently, and results keep
     * listFiles order, which is unspecified.
     */
    @AnyThread
    @NonNull
    public static List<FitFile> queryInRange(@NonNull File parent, @Nullable String appToken, int workoutNum, long epochTimeStartMs,
                                             long epochTimeEndMs) {
        final File[] list = parent.listFiles();
        // listFiles returns null when parent is not a directory or cannot be read, so that case
        // yields an empty list instead of an exception.
        if (list == null) {
            Log2.warn(TAG, "query folder.list() returned null");
            return new SafeList<>();
        }

        final List<FitFile> results = new ArrayList<>();
        for (File file : list) {
            final FitFile f = fromFile(file);
            if (f != null) {
                if (appToken != null && !appToken.equals(f.appToken)) {
                    continue;
                }
                if (workoutNum >= 0 && workoutNum != f.workoutNum) {
                    continue;
                }
                if (epochTimeStartMs >= 0) {
                    if (f.timestamp.getEpochMillis() < epochTimeStartMs) {
                        continue;
                    }
                }
                if (epochTimeEndMs >= 0) {
                    if (f.timestamp.getEpochMillis() > epochTimeEndMs) {
                        continue;
                    }
                }
                results.add(f);
            }
        }
        return results;
    }

    @AnyThread
    @Nullable
    public static FitFile queryFirstFor(@NonNull File parent, @NonNull StdPeriod p) {
        final WorkoutId key = p.getWorkoutId();
        return queryFirstMatching(parent, key.getAppToken(), key.getWorkoutNum());
    }

    @AnyThread
    @Nullable
    public static FitFile queryFirstByKey(@NonNull File parent, @NonNull WorkoutId key) {
        return queryFirstMatching(parent, key.getAppToken(), key.getWorkoutNum());
    }

    @AnyThread
    @Nullable
    public static FitFile queryFirstMatching(@NonNull File parent, @Nullable String appToken, int workoutNum) {
        final List<FitFile> l = query(parent, appToken, workoutNum);
        // With several matches the first in listing order wins; which one that is depends on the
        // file system, so the warning records the ambiguity.
        switch (l.size()) {
            case 0:
                return null;

            case 1:
                return l.get(0);

            default:
                Log2.warnArgs(TAG, "queryFirst " + l.size() + " results found, using first",
                        parent, appToken, workoutNum);
                return l.get(0);
        }
    }

    @AnyThread
    @Nullable
    public static FitFile queryLatest(@NonNull File parent) {
        // The window runs from now back by TimePeriod.upTimeMs(), so only files stamped inside
        // that span are considered.
        final long endTs = TimeInstant.currentMillis();
        final long startTs = endTs - TimePeriod.upTimeMs();

        final List<FitFile> files = queryInRange(parent, null, -1, startTs, endTs);

        if (files.isEmpty()) {
            Log2.verbose(TAG, "queryLatestThisLaunch no FIT files this launch");
            return null;
        }

        // An ascending sort by start time puts the newest file last, which is the one returned.
        Collections.sort(files, new Comparator<FitFile>() {
            @Override
            public int compare(@NonNull FitFile lhs, @NonNull FitFile rhs) {
                return Long.compare(lhs.getStartTimeMs(), rhs.getStartTimeMs());
            }
        });

        return files.get(files.size() - 1);
    }

    @WorkerThread
    public static int validate(@NonNull FitFile f) {
        final CruxFitTool fitTool = new CruxFitTool();
        // Returns the FIT tool's integer result unchanged.
        return fitTool.validateFitFileSync(f.getFile(), 4);
    }

    /**
     * Checks the backup folder for files for this workout. If none are found copies this file to the backup folder.
     */
    @NonNull
    @WorkerThread
    public FileUtils.FileResult backupTo(@NonNull File backupFolder) {
        // The backup check matches by token and workout number, not by name, so any file for the
        // same workout counts as a backup even if its timestamp differs; a match that is not a
        // regular file still leads to a copy.
        final FitFile fileInBackup = findIn(backupFolder);
        if (fileInBackup != null && fileInBackup.getFile().isFile()) {
            Log2.verboseArgs(TAG, "checkBackup already backed up", this);
            return FileUtils.FileResult.SUCCESS;
        }

        final File newBackupFitFile = new File(backupFolder, file.getName());
        final FileUtils.FileResult result = FileUtils.copyPath(file, newBackupFitFile);
        Log2.verboseOrError(TAG, result.isSuccess(), "checkBackup", result, newBackupFitFile);
        return result;
    }

    @WorkerThread
    public boolean copyTo(@NonNull File folder) {
        final File copy = new File(folder, getFileName());
        // An existing file of the same name counts as success and is never overwritten.
        if (copy.exists()) return true;
        return FileUtils.copyPath(getFile(), copy).isSuccess();
    }

    @WorkerThread
    public boolean fixHeader() {
        return StdFitUtils.fixFitHeader(file);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // Equality and hashCode use only the file path, so an object from fromFileIn equals any
        // other object for the same target, whatever name it was parsed from.
        if (o == null || !FitFile.class.equals(o.getClass())) return false;

        final FitFile other = (FitFile) o;
        if (!file.equals(other.file)) return false;

        return true;
    }

    @NonNull
    public String getAppToken() {
        return appToken;
    }

    @NonNull
    public File getFile() {
        return file;
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @NonNull
    public String getFileName() {
        return file.getName();
    }

    @NonNull
    public TimeInstant getTimestamp() {
        return timestamp;
    }

    public long getStartTimeMs() {
        return timestamp.getEpochMillis();
    }

    @AnyThread
    @NonNull
    public WorkoutId getKey() {
        return new WorkoutId(appToken, workoutNum);
    }

    public int getWorkoutNum() {
        return workoutNum;
    }

    public boolean moveTo(File folder) {
        final File newFitFile = new File(folder, getFileName());
        // As in copyTo, an existing destination counts as success, and the source is then left
        // where it was.
        if (newFitFile.exists()) return true;
        return FileUtils.moveFile(getFile(), newFitFile).isSuccess();
    }

    @Nullable
    public FitFile findIn(@NonNull File parent) {
        // Matches on token and workout number only, so a file in parent with a different timestamp
        // still counts.
        return queryFirstMatching(parent, appToken, workoutNum);
    }

    @Override
    @NonNull
    public String toString() {
        return "StdFitFile [" + appToken + ":" + workoutNum + " " + timestamp + " " + file + "]";
    }

    /**
     * Never leaves this class; the public factories turn it into a null return.
     */
    private static class FormatException extends Exception {
        FormatException(@NonNull String reason) {
            super(reason);
        }
    }

    private FitFile(@NonNull File f) throws FormatException {
        final String filename = f.getName();

        if (!filename.endsWith(".fit")) {
            throw new FormatException("Incorrect extension " + f);
        }

        // Only a trailing .fit is stripped. A name shaped yyyy-MM-dd-HHmmss-Tok-3-0.fit splits
        // into seven fields: four date parts, token Tok, workout number 3 and version 0, which is
        // not read.
        final String[] fields = filename.replaceAll("\\.fit$", "").split("-");
        if (fields.length != 7) {
            throw new FormatException("Incorrect '-' count " + f);
        }

        TimeInstant timestamp;
        synchronized (DATE_FORMAT) {
            final String dateStr = fields[0] + "-" + fields[1] + "-" + fields[2] + "-" + fields[3];
            timestamp = TimeInstant.parseWith(DATE_FORMAT, dateStr);
            if (timestamp == null) {
                throw new FormatException("Incorrect start time " + f);
            }
        }
        // Underscores in the token are read back as spaces.
        final String appToken = fields[4].replace("_", " ");
        int workoutNum;
        try {
            // A dash cannot reach this field after the split, so the parsed number is never
            // negative; a non-numeric value rejects the file.
            workoutNum = Integer.parseInt(fields[5]);
        } catch (NumberFormatException ex) {
            Log2.error(TAG, "fromFile invalid workoutNum", fields[5]);
            throw new FormatException("Incorrect workoutNum " + f);
        }

        this.appToken = appToken;
        this.workoutNum = workoutNum;
        this.timestamp = timestamp;
        this.file = f;
    }

    // Parses the properties from the name of f but refers to target
    private FitFile(@NonNull File f, @NonNull File target) throws FormatException {
        final String filename = f.getName();

        if (!filename.endsWith(".fit")) {
            throw new FormatException("Incorrect extension " + f);
        }

        final String[] fields = filename.replaceAll("\\.fit$", "").split("-");
        if (fields.length != 7) {
            throw new FormatException("Incorrect '-' count " + f);
        }

        TimeInstant timestamp;
        synchronized (DATE_FORMAT) {
            final String dateStr = fields[0] + "-" + fields[1] + "-" + fields[2] + "-" + fields[3];
            timestamp = TimeInstant.parseWith(DATE_FORMAT, dateStr);
            if (timestamp == null) {
                throw new FormatException("Incorrect start time " + f);
            }
        }
        final String appToken = fields[4].replace("_", " ");
        int workoutNum;
        try {
            workoutNum = Integer.parseInt(fields[5]);
        } catch (NumberFormatException ex) {
            Log2.error(TAG, "fromFile invalid workoutNum", fields[5]);
            throw new FormatException("Incorrect workoutNum " + f);
        }

        this.appToken = appToken;
        this.workoutNum = workoutNum;
        this.timestamp = timestamp;
        // Only this assignment differs from the single-file constructor.
        this.file = target;
    }
}
