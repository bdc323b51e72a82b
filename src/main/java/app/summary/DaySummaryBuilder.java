/*
 * Builds a provisional daily summary by feeding one day's FIT files into a merger. Two kinds of
 * file are used: files in the user's FIT directory whose names carry the day code, and FIT files
 * of workouts returned for that day's time span whose transfer has completed. The number of
 * successful registrations decides whether a merge is attempted at all. File-name day codes are
 * also used to pick files more than 20 days old.
 */
package app.summary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.cloud.CloudId;
import app.config2.FileManager;
import app.fit.session.FitFile;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutTransferStateManager;
import app.json.FileUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.units.TimePeriod;
import app.util2.TypeConverter;

import com.ralrevio.crux._247.Crux247DaySummary;
import com.ralrevio.crux._247.Crux247FitMerger;
import com.ralrevio.crux._247.Crux247Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class DaySummaryBuilder extends Crux247Utils {
    @NonNull
    private static final String TAG = "Std247Utils";

    /**
     * Does blocking file and database work. Returns null when no file could be registered or the
     * merge fails; otherwise it returns the merger's cloned summary.
     */
    @Nullable
    @WorkerThread
    public static Crux247DaySummary createProvisionalDaySummary(int dayCode, @Nullable CloudId cloudId) {
        long startMs = TimePeriod.upTimeMs();

        Crux247FitMerger merger = new Crux247FitMerger(dayCode);

        int files = 0;
        files += registerFitFiles(merger, dayCode, cloudId);
        files += registerWorkoutFitFiles(merger, dayCode, cloudId);

        // Only successful registrations are counted, so a day whose files all fail to register
        // also ends here.
        if (files == 0) {
            Log2.debug(TAG, "createProvisionalDaySummary no files");
            return null;
        }

        if (!merger.merge()) {
            Log2.error(TAG, "createProvisionalDaySummary merge FAILED");
            return null;
        }

        Crux247DaySummary ds = merger.cloneDaySummary();

        Log2.verbose(TAG, "createProvisionalDaySummary took", TimePeriod.msSince(startMs), "ms", files, "files");
        return ds;
    }

    /**
     * Returns an empty list, never null, when the user directory is unavailable.
     */
    @NonNull
    public static List<File> get247FitFiles(final int dayCode, @Nullable CloudId cloudId) {
        final File dir = FileManager.getInstance().getUserFitDir(cloudId);

        if (dir == null) {
            Log2.error(TAG, "get247FitFiles FS error");
            return new ArrayList<>();
        }

        return FileUtils.listFiles(dir, new FileFilter() {
            @Override
            public boolean accept(@NonNull File file) {
                // A file is kept only if it passes the FIT file check and the day code in its name
                // matches; names that fail to parse give -1.
                return FileUtils.isFitFile(file) && dayCode == getDayCodeFromFile(file);
            }
        });
    }

    public static int getDayCodeFromFile(@NonNull File file) {
        return parseDayCode(file.getName());
    }

    /**
     * Takes the text between the first dash and the first dot. For example, "mon-20123.fit" has
     * its dash at 3 and its dot at 9, giving "20123" and so 20123. Returns -1 when either mark is
     * missing or the text does not parse as an integer.
     */
    public static int parseDayCode(@NonNull String str) {
        int indexOfDash = str.indexOf("-");
        if (indexOfDash == -1) return -1;
        indexOfDash += 1;
        if (indexOfDash > str.length()) return -1;
        int indexOfDot = str.indexOf(".");
        if (indexOfDot == -1) return -1;
        Integer digits = TypeConverter.parseInteger(str.substring(indexOfDash, indexOfDot));
        return digits != null ? digits : -1;
    }

    /** Get files whose day code is more than 20 days before today */
    @NonNull
    public static List<File> getOldFiles(@NonNull List<File> all) {
        return getOldFilesBefore(all, null);
    }

    /** Get files whose day code is more than 20 days before dayCodeNow (today if null) */
    @NonNull
    public static List<File> getOldFilesBefore(@NonNull List<File> all, @Nullable Integer dayCodeNow) {
        List<File> old = new ArrayList<>();
        // Today's code is looked up once, so every file is compared with the same day.
        if (dayCodeNow == null) dayCodeNow = Crux247Utils.getDayCodeNow();

        for (File file : all) {
            int dayCode = getDayCodeFromFile(file);
            // The test is strictly more than 20 days: with dayCodeNow at 100, a file coded 79 is
            // old but one coded 80 is kept. Names that fail to parse are never selected.
            if (dayCode != -1 && dayCodeNow - dayCode > 20) {
                old.add(file);
            }
        }

        return old;
    }

    private static int registerFitFiles(@NonNull Crux247FitMerger merger,
                                        int dayCode, @Nullable CloudId cloudId) {
        List<File> files = get247FitFiles(dayCode, cloudId);

        int registered = 0;

        for (File file : files) {
            // Registered with false, whereas workout files are registered with true.
            boolean ok = merger.registerFitFile(file, false);
            Log2.verboseOrError(TAG, ok, "register247FitFilesToMerger registerFitFile", LogFormat.okOrFailed(ok), file);

            if (ok) registered++;
        }

        return registered;
    }

    private static int registerWorkoutFitFiles(@NonNull Crux247FitMerger merger,
                                               int dayCode, @Nullable CloudId cloudId) {
        final File fitDir = FileManager.getInstance().getFitDir();

        if (fitDir == null) {
            Log2.error(TAG, "registerWorkoutFitFilesToMerger FS error");
            return 0;
        }

        // The day's time span runs from its start, derived from the day code, to exactly one day
        // later.
        long startMs = Crux247Utils.getTimeMsFromDayCode(dayCode);
        long endMs = startMs + TimePeriod.ofDays(1.0).getMillisValue();
        List<StdPeriodDao> workouts = StdPeriodDao.queryWorkoutsBetween(cloudId, startMs, endMs, false);

        int registered = 0;
        WorkoutTransferStateManager wtsm = WorkoutTransferStateManager.getInstance();

        for (StdPeriodDao workout : workouts) {
            FitFile fitFile = FitFile.queryFirstFor(fitDir, workout);

            if (fitFile == null) {
                Log2.warn(TAG, "createProvisionalDaySummary no stdFitFile", workout);
                continue;
            }

            File file = fitFile.getFile();

            if (!file.isFile()) {
                Log2.warn(TAG, "createProvisionalDaySummary no file", file);
                continue;
            }

            // Skips workouts whose transfer is not complete, so only fully transferred workouts
            // contribute.
            if (!wtsm.isTransferComplete(workout.getWorkoutId())) {
                Log2.info(TAG, "createProvisionalDaySummary skipping incomplete workout", workout);
                continue;
            }

            boolean ok = merger.registerFitFile(file, true);
            Log2.verboseOrError(TAG, ok, "createProvisionalDaySummary registerFitFile", LogFormat.okOrFailed(ok), file);

            if (ok) registered++;
        }

        return registered;
    }
}
