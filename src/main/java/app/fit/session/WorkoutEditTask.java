/*
 * Rebuilds the stored FIT file for one workout. It finds the file by WorkoutId and, depending on
 * checkBackup, either refreshes the backup copy and imports the current file with the queued edit
 * jobs, or takes the backup copy as the source. The input is then deleted, and the result is moved
 * into the FIT folder under a name built from the app token, the workout number and the imported
 * start time. executeAsync runs executeSync on a TimedAsyncTask and reports through EditCallback;
 * an instance allows one asynchronous run at a time. Callers fill the edit jobs through
 * getImporter before executing.
 */
package app.fit.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.annotation.AnyThread;

import app.config2.FileManager;
import app.json.FileUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.units.TimeInstant;
import app.util.TimedAsyncTask;

import com.ralrevio.crux.fit.CruxFitWorkoutImporterEditJobs;

import java.io.File;

public class WorkoutEditTask {

    private static @NonNull final String TAG = "StdWorkoutEditTask";

    @NonNull private final WorkoutId source;
    private final boolean checkBackup;
    /**
     * Edit jobs given to the importer, but only when checkBackup is true. With checkBackup false,
     * any edits queued here are ignored.
     */
    private @NonNull final CruxFitWorkoutImporterEditJobs importer = new CruxFitWorkoutImporterEditJobs();
    /**
     * Non-null only while an asynchronous run is in flight, and used as the re-entry guard.
     */
    private @Nullable TimedAsyncTask<Void, Void, Boolean> importTask;

    public interface EditCallback {
        void onComplete(boolean success);
    }

    /**
     * @param source      the source WorkoutId
     * @param checkBackup true if original FitFile should be compared to backup - and updated if different. false if original FitFile has changed but now needs to be processed.
     */
    public WorkoutEditTask(@NonNull WorkoutId source, boolean checkBackup) {
        this.source = source;
        this.checkBackup = checkBackup;
    }

    @AnyThread
    public boolean executeAsync(@NonNull final EditCallback callback) {
        // A second call during a run starts nothing and returns false. The callback of that second
        // call is never invoked.
        if (importTask != null) {
            Log2.error(TAG, "executeAsync already running");
            return false;
        }

        importTask = new TimedAsyncTask<Void, Void, Boolean>(TAG, "executeAsync") {
            @Override
            protected Boolean onBackground(@NonNull Void[] voids) {
                return executeSync();
            }

            @Override
            protected void onComplete(@Nullable Boolean isSuccess, boolean isCancelled) {
                // Cleared before the callback runs, so the callback itself can start another run
                // on this instance.
                importTask = null;
                // A cancelled run or a missing result is reported as failure.
                if (isCancelled || isSuccess == null) {
                    callback.onComplete(false);
                } else {
                    callback.onComplete(isSuccess);
                }
            }
        };
        importTask.start();
        return true;
    }

    @WorkerThread
    public boolean executeSync() {
        FileManager fileManager = FileManager.getInstance();
        File workingFolder = fileManager.getTempDir();
        // The temp, FIT and backup folders must all be present, otherwise nothing is touched.
        if (workingFolder == null) {
            Log2.error(TAG, "executeSync no workingFolder");
            return false;
        }

        File fitFolder = fileManager.getFitDir();
        if (fitFolder == null) {
            Log2.error(TAG, "executeSync no fitFolder");
            return false;
        }

        File backupFolder = fileManager.getFitBackupDir();
        if (backupFolder == null) {
            Log2.error(TAG, "executeSync no backupFolder");
            return false;
        }

        // The file found here supplies the app token and workout number that are reused for the
        // output file's name.
        FitFile inputFitFile = FitFile.queryFirstByKey(fitFolder, source);
        if (inputFitFile == null) {
            Log2.error(TAG, "executeSync no stdFitFile");
            return false;
        }
        String appToken = inputFitFile.getAppToken();
        int workoutNum = inputFitFile.getWorkoutNum();
        File inputFile = inputFitFile.getFile();

        // Looked up before any backup is made; only the non-checkBackup branch reads it.
        FitFile backupFitFile = inputFitFile.findIn(backupFolder);

        File srcFile;

        if (checkBackup) {
            // Update backup.fit (if changed)
            FileUtils.FileResult fileResult = inputFitFile.backupTo(backupFolder);
            // A failed backup is only logged; the import goes on from the current file.
            Log2.logResult(TAG, fileResult.isSuccess(), "executeSync checkBackup", fileResult);
            srcFile = inputFile;
        } else {
            // Just Process changes in backup.fit
            srcFile = backupFitFile.getFile();
        }

        // This local importer has the same name as the edit-jobs field, which is passed in as
        // this.importer.
        StdFitWorkoutImporter importer = new StdFitWorkoutImporter(srcFile, workingFolder, source);
        if (checkBackup) {
            importer.setEditJobs(this.importer); // Edits (if any) will be saved to working.fit
        }
        Log2.info(TAG, "executeSync calling importer.executeSync()");
        boolean importedOK = importer.executeSync();
        if (!importedOK) {
            Log2.error(TAG, "executeSync executeSync FAILED");
            return false;
        }
        Log2.info(TAG, "executeSync importer.executeSync() OK");

        File workingFile = importer.getDstFile();
        if (workingFile == null) {
            Log2.error(TAG, "executeSync no workingFile");
            return false;
        }

        // The output name uses the start time that the importer produced, so a workout whose start
        // time changed ends up under a new file name.
        long startTimeMs = importer.getStartTimeMs();

        // Deletion comes before the move and is skipped when the input is not a regular file. A
        // failed delete is only logged and does not stop the move.
        boolean deleted = inputFile.isFile() && inputFile.delete();
        Log2.logOutcome(TAG, deleted, "executeSync delete", LogFormat.fromBoolean(deleted), inputFile);

        TimeInstant startTime = TimeInstant.ofEpochMillis(startTimeMs);
        FitFile outputFitFile = new FitFile(fitFolder, appToken, workoutNum, startTime);

        FileUtils.FileResult fileResult;

        // With checkBackup the importer's working output is moved; otherwise the backup file
        // itself is moved into the FIT folder.
        if (checkBackup) {
            fileResult = FileUtils.moveFile(workingFile, outputFitFile.getFile());
        } else {
            fileResult = FileUtils.moveFile(srcFile, outputFitFile.getFile());
        }

        boolean moved = fileResult.isSuccess();
        Log2.logOutcome(TAG, moved, "executeSync move", fileResult, outputFitFile.getFile());

        // The overall result is whether the final move succeeded.
        return moved;
    }

    public @NonNull CruxFitWorkoutImporterEditJobs getImporter() {
        return importer;
    }

}
