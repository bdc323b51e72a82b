/*
 * Wraps a CruxFitWorkoutEditor around the first FIT file stored for a workout id, so edits can be
 * applied, undone and redone on working copies and finally imported back into the FIT folder.
 * create finds that file and a timestamped temp folder. editSync backs up the stored file before
 * each edit, and commitSync runs StdFitWorkoutImporter on whatever file the editor currently
 * points at. The async variants share one commitTask slot, so only one edit or commit runs at a
 * time, and undo and redo are refused while that slot is taken.
 */
package app.fit.session;

import com.ralrevio.crux.fit.CruxFitWorkoutEditor;
import com.ralrevio.crux.fit.CruxFitWorkoutImporterEditJobs;
import com.ralrevio.crux.track.CruxTrackCfg;

import java.io.File;

import app.config2.FileManager;
import app.config2.StdCfgManager;
import app.json.FileUtils;
import app.log.Log2;
import app.util.TimedAsyncTask;

public class StdFitWorkoutEditor {

    /**
     * Receives the outcome of editAsync or commitAsync; a cancelled task and a failing sync step
     * both arrive as null.
     */
    public interface EditCallback {
        /**
         * @param fitFile resulting edited FIT File. null iff error
         */
        void onResult(@androidx.annotation.Nullable File fitFile);
    }

    @androidx.annotation.NonNull
    private static final String TAG = "StdFitWorkoutEditor";

    @androidx.annotation.NonNull
    private final CruxFitWorkoutEditor editor;

    @androidx.annotation.NonNull
    private final FitFile stdFile;

    /**
     * The folder the stored file was looked up in, and the destination handed to
     * StdFitWorkoutImporter on commit.
     */
    private final File fitFolder;

    @androidx.annotation.NonNull
    private final WorkoutId dataStore;

    /**
     * Single slot for the running background edit or commit. It is set before start and cleared in
     * onComplete, and while it is non-null editAsync, commitAsync, undo and redo refuse and isBusy
     * reports true.
     */
    @androidx.annotation.Nullable
    private TimedAsyncTask<Void, Void, File> commitTask;

    private StdFitWorkoutEditor(@androidx.annotation.NonNull CruxTrackCfg cfg,
            @androidx.annotation.NonNull WorkoutId dataStore,
            @androidx.annotation.NonNull FitFile stdFile,
            @androidx.annotation.NonNull File fitFolder,
            @androidx.annotation.NonNull File tempFolder) {
        this.dataStore = dataStore;
        this.stdFile = stdFile;
        this.fitFolder = fitFolder;
        // commitSync compares the editor's current file against stdFile.getFile() to decide
        // whether anything needs importing.
        this.editor = new CruxFitWorkoutEditor(cfg, stdFile.getFile(), tempFolder);
    }

    /**
     * Create a backup
     * @return true iff there is no backup folder
     */
    private boolean isBackupFailed() {
        // Returns true only when no backup folder is available. When the folder exists, the copy's
        // result is logged (verbose on success, error otherwise) and false is returned either way.
        File backupFolder = FileManager.getInstance().getFitBackupDir();
        if (backupFolder == null) {
            Log2.error(TAG, "checkBackupMasterFit no backupFolder");
            return true;
        }

        FileUtils.FileResult backupResult = stdFile.backupTo(backupFolder);
        Log2.verboseOrError(TAG, backupResult.isSuccess(), "checkBackupMasterFit checkBackup", backupResult);
        return false;
    }

    @androidx.annotation.Nullable
    public static StdFitWorkoutEditor create(@androidx.annotation.NonNull File fitFolder, @androidx.annotation.NonNull WorkoutId dataStore) {
        // The temp subdirectory name is TAG plus a timestamp; if it cannot be provided, no editor
        // is built and create returns null.
        File tempDir = FileManager.getInstance().getTempSubDirectory(FileManager.timestampedName(TAG));
        if (tempDir == null) {
            Log2.error(TAG, "create FS error");
            return null;
        }

        // Takes the first FIT file in fitFolder matching dataStore; with none there is nothing to
        // edit, so callers of create must handle null.
        FitFile stdFitFile = FitFile.queryFirstByKey(fitFolder, dataStore);
        if (stdFitFile == null) {
            Log2.error(TAG, "create no stdFitFile", dataStore, fitFolder);
            return null;
        }
        CruxTrackCfg cfg = StdCfgManager.getInstance().getTrackCfg();

        return new StdFitWorkoutEditor(cfg, dataStore, stdFitFile, fitFolder, tempDir);
    }

    // --------------------------------------------------------------------------------------------
    // Query - status
    // --------------------------------------------------------------------------------------------

    public boolean canRedo() {
        return editor.canRedo();
    }

    public boolean canUndo() {
        return editor.canUndo();
    }

    /**
     * Runs commitSync on a TimedAsyncTask and reports through callback. It returns false, without
     * calling the callback, when another edit or commit already holds commitTask.
     */
    public boolean commitAsync(@androidx.annotation.NonNull EditCallback callback) {
        if (commitTask != null) {
            Log2.error(TAG, "commit already running");
            return false;
        }

        commitTask = new TimedAsyncTask<Void, Void, File>(TAG, "edit") {
            @Override
            protected File onBackground(@androidx.annotation.NonNull Void[] params) {
                return commitSync();
            }

            @Override
            protected void onComplete(@androidx.annotation.Nullable File result, boolean cancelled) {
                // Cleared before the callback runs, so the callback can start another edit or
                // commit right away.
                commitTask = null;
                if (!cancelled && result != null) {
                    callback.onResult(result);
                } else {
                    callback.onResult(null);
                }
            }
        };
        commitTask.start();

        return true;
    }

    // --------------------------------------------------------------------------------------------
    // Apply Edits
    // --------------------------------------------------------------------------------------------

    @androidx.annotation.Nullable
    public File commitSync() {
        if (fitFolder == null) {
            Log2.error(TAG, "commitSync mFitFolder FS Error");
            return null;
        }

        // If the editor's current file is still the stored file itself, no edit was applied, and
        // the stored file is returned without importing.
        File originalFitFile = getCurrentFitFile();
        if (originalFitFile.equals(stdFile.getFile())) {
            Log2.verbose(TAG, "commitSync nothing to commit");
            return originalFitFile; // No edits made
        }

        // Imports the edited working file into fitFolder for the same workout id; the importer's
        // destination file, not the working copy, becomes the result.
        StdFitWorkoutImporter importer = new StdFitWorkoutImporter(originalFitFile, fitFolder, dataStore);
        if (!importer.executeSync()) {
            Log2.error(TAG, "commitSync executeSync FAILED");
            return null;
        }

        File dstFitFile = importer.getDstFile();
        // A successful import still counts as failure if it reports no destination or the path is
        // not an existing regular file.
        if (dstFitFile == null || !dstFitFile.isFile()) {
            Log2.error(TAG, "commitSync no dstFitFile or not found", dstFitFile);
            return null;
        }

        return dstFitFile;
    }

    @androidx.annotation.AnyThread
    public boolean editAsync(@androidx.annotation.NonNull CruxFitWorkoutImporterEditJobs jobs, @androidx.annotation.NonNull EditCallback callback) {
        if (commitTask != null) {
            Log2.error(TAG, "edit already running");
            return false;
        }

        commitTask = new TimedAsyncTask<Void, Void, File>(TAG, "edit") {
            @Override
            protected File onBackground(@androidx.annotation.NonNull Void[] params) {
                return editSync(jobs);
            }

            @Override
            protected void onComplete(@androidx.annotation.Nullable File result, boolean cancelled) {
                commitTask = null;
                if (!cancelled && result != null) {
                    callback.onResult(result);
                } else {
                    callback.onResult(null);
                }
            }
        };
        commitTask.start();

        return true;
    }

    @androidx.annotation.Nullable
    @androidx.annotation.WorkerThread
    public File editSync(@androidx.annotation.NonNull CruxFitWorkoutImporterEditJobs jobs) {
        // The stored file is backed up before every edit. Only a missing backup folder stops the
        // edit.
        if (isBackupFailed()) {
            Log2.error(TAG, "editSync checkBackupMasterFit FAILED");
            return null;
        }

        return editor.edit(jobs);
    }

    @androidx.annotation.AnyThread
    @androidx.annotation.NonNull
    public File getCurrentFitFile() {
        return editor.getCurrentFitFile();
    }

    public int getUndoQueueLength() {
        return editor.getUndoQueueLength();
    }

    public int getUndoQueuePosition() {
        return editor.getUndoQueuePosition();
    }

    // --------------------------------------------------------------------------------------------

    public boolean isBusy() {
        return commitTask != null;
    }

    // --------------------------------------------------------------------------------------------
    // Redo
    // --------------------------------------------------------------------------------------------

    /**
     * Redo the last undone edit
     *
     * @return FIT file or null iff error
     */
    @androidx.annotation.AnyThread
    @androidx.annotation.Nullable
    public File redo() {
        // Undo and redo are refused while a background edit or commit holds commitTask, so the
        // editor's current file is not moved under a running task.
        if (commitTask != null) {
            Log2.error(TAG, "redo edit task is running");
            return null;
        }
        return editor.redo();
    }

    // --------------------------------------------------------------------------------------------
    // Undo
    // --------------------------------------------------------------------------------------------

    /**
     * Undo the last edit
     *
     * @return FIT file or null iff error
     */
    @androidx.annotation.AnyThread
    @androidx.annotation.Nullable
    public File undo() {
        if (commitTask != null) {
            Log2.error(TAG, "undo edit task is running");
            return null;
        }
        return editor.undo();
    }
}
