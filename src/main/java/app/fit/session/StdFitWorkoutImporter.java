package app.fit.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.cloud.CloudId;
import app.config2.StdDatabase;
import app.config2.StdDatabaseManager;
import app.config2.TrackCfgHolder;
import app.log.Log2;
import app.units.TimePeriod;
import app.util.AsyncTaskV2;

import com.ralrevio.crux.fit.CruxFitWorkoutImporter;
import com.ralrevio.crux.fit.CruxFitWorkoutImporterEditJobs;
import com.ralrevio.crux.track.CruxTrackCfg;
import com.ralrevio.crux.workout.CruxWorkoutPeriod;

import java.io.File;
import java.util.List;

/**
 * Converts a validated source .FIT file to a "standard" .FIT file.
 */
public class StdFitWorkoutImporter {

    /**
     * Tag passed to every Log2 call and to the DAO commits made by this importer.
     */
    @NonNull
    private final static String LOG_TAG = "StdFitWorkoutImporter";

    /**
     * Must already be a file when executeSync runs; otherwise the import fails before any importer
     * is created.
     */
    @NonNull
    private final File srcFit;          // The .FIT file this importer will convert.
    @NonNull
    private final File dstFolder;       // Where this importer will create the std.fit file.

    /**
     * When set, the output must keep this id or executeSync fails; when null, the importer assigns
     * a new workout number.
     */
    @Nullable
    private final WorkoutId stdWorkoutId;    // Optional - WorkoutId to use (null if not re-processing an existing workout).
    @Nullable
    private CruxFitWorkoutImporterEditJobs editJobs;   // Optional - edit jobs to run on the .FIT file

    private CruxFitWorkoutImporter cruxImporter;    // The CruxImporter that will actually do the work
    @Nullable
    private AsyncTaskV2<Void, Void, Boolean> asyncTask; // The async task we're currently running

    @Nullable
    private FitFile dstFile;           // The dstStdFit produced by cruxImporter
    @Nullable
    private CruxStdPeriod workoutPeriod;        // The workoutPeriod extracted from the dstStdFit produced by cruxImporter
    /**
     * Read from the written output file; stays null until that file parses, and getWorkoutPeriod
     * returns null until then.
     */
    private WorkoutId actualStdWorkoutId;    // The actual StdWorkoutId of the dstStdFit produced by cruxImporter (if edits might change this from stdWorkoutId).

    private boolean autoCommitToDatabase = true;

    public StdFitWorkoutImporter(@NonNull File srcFit,
                                 @NonNull File dstFolder,
                                 @Nullable WorkoutId stdWorkoutId) {
        this.srcFit = srcFit;
        this.dstFolder = dstFolder;
        this.stdWorkoutId = stdWorkoutId;
    }

    public void setAutoCommitToDatabase(boolean autoCommitToDatabase) {
        Log2.verbose(LOG_TAG, "setAutoCommitToDatabase", autoCommitToDatabase);
        this.autoCommitToDatabase = autoCommitToDatabase;
    }

    public void setEditJobs(@NonNull CruxFitWorkoutImporterEditJobs editJobs) {
        this.editJobs = editJobs;
    }

    /**
     * Callback.
     */
    public abstract static class ImportCallback {
        public void onSynced(boolean success) {
        }

        public abstract void onResult(boolean success);
    }

    /**
     * Start the async import.
     *
     * @return false if already running.
     */
    @androidx.annotation.AnyThread
    public boolean executeAsync(@NonNull final ImportCallback callback) {
        // Only one task may be in flight; the field is cleared in onPostExecute, so the same
        // importer can be run again after it finishes.
        if (asyncTask != null) {
            Log2.error(LOG_TAG, "executeAsync already running");
            return false;
        }

        asyncTask = new AsyncTaskV2<Void, Void, Boolean>(LOG_TAG, "executeAsync") {

            @Override
            public Boolean doInBackground(@NonNull Void[] params) {
                boolean success = executeSync();
                // Runs on the background thread before onResult, and with the same success value.
                callback.onSynced(success);
                return success;
            }

            @Override
            public void onPostExecute(@Nullable Boolean success, boolean cancelled) {
                // Cleared before calling back, so the callback may start a new executeAsync.
                asyncTask = null;
                // onResult is always delivered; cancellation or a missing result counts as
                // failure.
                if (cancelled || success == null) {
                    callback.onResult(false);
                } else {
                    callback.onResult(success);
                }
            }
        };
        asyncTask.start();
        return true;
    }

    /**
     * Convert srcFit to dstFit.
     * This is synchronous - call in background thread.
     *
     * @return true if success.
     */
    @WorkerThread
    public boolean executeSync() {
        long t0 = TimePeriod.upTimeMs();

        if (!srcFit.isFile()) {
            Log2.error(LOG_TAG, "executeSync not a file", srcFit);
            return false;
        }

        Log2.verbose(LOG_TAG, "executeSync srcFit", srcFit);
        Log2.verbose(LOG_TAG, "executeSync srcFit", srcFit.length(), "bytes");
        Log2.verbose(LOG_TAG, "executeSync dstFolder", dstFolder);
        Log2.verbose(LOG_TAG, "executeSync dstStdWorkoutId", stdWorkoutId);

        final CruxTrackCfg trackCfg = new TrackCfgHolder().getTrackCfg();

        String dstFolderPath = dstFolder.getPath();
        trackCfg.setOverride(0, 35, dstFolderPath);
        trackCfg.setOverride(0, 36, dstFolderPath);

        // -1 asks the importer for a new workout number; otherwise the existing one is reused.
        int workoutNum = stdWorkoutId == null ? -1 : stdWorkoutId.getWorkoutNum();

        cruxImporter = new CruxFitWorkoutImporter(srcFit.getPath(), trackCfg, workoutNum);
        if (stdWorkoutId != null) {
            // The app token is registered only when reprocessing, so the output keeps the existing
            // workout's key.
            cruxImporter.registerEdit_AppToken(stdWorkoutId.getAppToken());
        }
        if (editJobs != null) {
            cruxImporter.registerEditJobs(editJobs);
        }

        cruxImporter.executeSync();

        String dstFitPath = cruxImporter.getDstFitPath();
        if (dstFitPath == null) {
            Log2.error(LOG_TAG, "executeSync getDstFitPath FAILED");
            return false;
        }

        // Confirm the CruxImporter actually wrote a valid .FIT file
        dstFile = FitFile.fromFile(new File(dstFitPath));
        if (dstFile == null) {
            Log2.error(LOG_TAG, "executeSync invalid dstFitPath", dstFitPath);
            return false;
        }

        actualStdWorkoutId = dstFile.getKey();

        // Verify we used the expected StdWorkoutId
        if ((stdWorkoutId != null) && !stdWorkoutId.equals(actualStdWorkoutId)) {
            Log2.error(LOG_TAG, "executeSync edit StdWorkoutId failed", stdWorkoutId, actualStdWorkoutId);
            return false;
        }

        if (!dstFile.getKey().equals(actualStdWorkoutId)) {
            Log2.error(LOG_TAG, "executeSync StdWorkoutId mismatch", dstFile, actualStdWorkoutId);
            return false;
        }

        CruxWorkoutPeriod cruxWorkoutPeriod = cruxImporter.getWorkoutPeriod();
        if (cruxWorkoutPeriod == null) {
            Log2.error(LOG_TAG, "executeSync no cruxWorkoutPeriod");
            return false;
        }

        // Cached for getStartTimeMs; it is set only when the file and id checks above pass.
        workoutPeriod = new CruxStdPeriod(actualStdWorkoutId, cruxWorkoutPeriod);

        Log2.verbose(LOG_TAG, "executeSync mAutoCommitToDatabase=" + autoCommitToDatabase);

        // With auto-commit off, the caller gets the file and period but no database rows are
        // written.
        if (autoCommitToDatabase) {
            if (!commitToDatabase(cruxImporter)) {
                Log2.error(LOG_TAG, "executeSync commitToDatabase FAILED");
                return false;
            }
        }

        Log2.verbose(LOG_TAG, "executeSync took", TimePeriod.msSince(t0), "ms");

        return true;
    }

    /**
     * Copy cruxImporter's workoutPeriod to database.
     */
    private boolean commitToDatabase(@NonNull CruxFitWorkoutImporter cruxImporter) {
        CloudId cloudId = CloudId.getCurrent();

        CruxWorkoutPeriod cruxWorkoutPeriod = cruxImporter.getWorkoutPeriod();
        if (cruxWorkoutPeriod == null) {
            Log2.error(LOG_TAG, "commitToDatabase getWorkoutPeriod FAILED");
            return false;
        }

        if (dstFile == null) {
            Log2.reportAssertion("No DstStdFitFile");
            return false;
        }

        WorkoutId workoutId = dstFile.getKey();

        StdPeriodDao workoutDao = StdPeriodDao.queryWorkoutOf(workoutId);
        if (workoutDao == null) {
            Log2.verbose(LOG_TAG, "commitToDatabase creating new workoutDao");
            workoutDao = StdPeriodDao.createWorkout(cloudId, workoutId, cruxWorkoutPeriod.getStartTimeMs());
        } else {
            Log2.verbose(LOG_TAG, "commitToDatabase updating existing workoutDao");
        }

        // Read before copyFromPeriod so the name can be restored after the copy.
        String existingWorkoutName = workoutDao.getName();
        CruxStdPeriod cruxStdWorkoutPeriod = new CruxStdPeriod(workoutId, cruxWorkoutPeriod);
        workoutDao.copyFromPeriod(cruxStdWorkoutPeriod);

        // The name is only adjusted when edit jobs are set. An edit name wins, an empty one clears
        // the name; otherwise a non-empty previous name is put back, and an empty one is not.
        if (editJobs != null) {
            String editWorkoutName = editJobs.getEditWorkoutName();
            if (editWorkoutName != null) {
                Log2.verbose(LOG_TAG, "commitToDatabase updating workout name", editWorkoutName);
                workoutDao.setName(editWorkoutName.isEmpty() ? null : editWorkoutName);
            } else if ((existingWorkoutName != null) && !existingWorkoutName.isEmpty()) {
                workoutDao.setName(existingWorkoutName);
            }
        }
        // Only workout type 25 takes these values; a number the file gives no value for leaves the
        // DAO's setting as it was.
        if (workoutDao.getCruxWorkoutType() == 25) {
            // This workout type takes some config values from the imported file
            int[] valueCfgs = new int[]{24};

            for (int num : valueCfgs) {
                Float valueNUm = cruxImporter.getCfgValueNum(num);
                if (valueNUm != null) {
                    workoutDao.setTrackCfgNum(num, valueNUm);
                }
            }
        }

        // Surplus session and lap rows are deleted during these syncs, before anything below is
        // committed.
        List<StdPeriodDao> sessionDaos = syncSessionDaos(cruxImporter, workoutId);
        List<StdPeriodDao> lapDaos = syncLapDaos(cruxImporter, workoutId);

        // Commit order is the workout, then its sessions, then its laps.
        workoutDao.commitNow(LOG_TAG);

        for (StdPeriodDao sessionDao : sessionDaos) {
            sessionDao.commitNow(LOG_TAG);
        }
        for (StdPeriodDao lapDao : lapDaos) {
            lapDao.commitNow(LOG_TAG);
        }

        return true;
    }


    /**
     * Synchronize lapDaos with workout laps
     *
     * @return List of lapDaos synchronized with workout laps
     */
    @NonNull
    private List<StdPeriodDao> syncLapDaos(@NonNull CruxFitWorkoutImporter cruxImporter,
                                           @NonNull WorkoutId workoutId) {
        StdDatabase db = StdDatabaseManager.getDatabase();

        int lapCount = cruxImporter.getLapCount();

        // Laps are looked up by app token and workout number and are assumed to be in lap-index
        // order.
        List<StdPeriodDao> lapDaos = StdPeriodDao.queryLaps(workoutId.getAppToken(), workoutId.getWorkoutNum());

        // New laps are appended from the first missing index. Example: 3 stored and 5 imported
        // creates indices 3 and 4. An index mismatch is logged but the lap is still created.
        while (lapCount > lapDaos.size()) {
            // CruxImporter is providing additional laps - create additional lapDaos
            Log2.verbose(LOG_TAG, "executeSync removing lapDao");
            int idx = lapDaos.size();
            CruxWorkoutPeriod cruxLapPeriod = cruxImporter.getLapPeriod(idx);
            int sess0 = cruxLapPeriod.getSessionIndex();
            int lap0 = cruxLapPeriod.getLapIndex();
            if (idx != lap0) {
                Log2.error(LOG_TAG, "executeSync lapIndex mismatch", lap0, idx);
            }
            StdPeriodDao lap = StdPeriodDao.createLap(workoutId, cruxLapPeriod.getStartTimeMs(), sess0, lap0);
            lapDaos.add(lap);
        }

        // Surplus laps are removed from the tail, so indices below lapCount keep their rows.
        while (lapCount < lapDaos.size()) {
            // CruxImporter is providing less laps than before - remove laps we no longer have
            Log2.verbose(LOG_TAG, "executeSync creating new lapDao");
            StdPeriodDao lapDao = lapDaos.get(lapDaos.size() - 1);
            db.delete2(lapDao);
            lapDaos.remove(lapDao);
        }

        // After the two loops the list size equals lapCount, so every imported lap maps onto the
        // row at the same index.
        for (int idx = 0; idx < lapCount; idx++) {
            // CruxImporter is providing correct number of laps - update lap daos
            Log2.verbose(LOG_TAG, "executeSync updating lapDao");
            CruxWorkoutPeriod cruxLapPeriod = cruxImporter.getLapPeriod(idx);
            CruxStdPeriod cruxStdLapPeriod = new CruxStdPeriod(workoutId, cruxLapPeriod);
            StdPeriodDao lapDao = lapDaos.get(idx);
            lapDao.copyFromPeriod(cruxStdLapPeriod);
        }

        return lapDaos;
    }

    /**
     * Synchronize sessionDaos with workout sessions
     *
     * @return List of sessionDaos synchronized with workout sessions
     */
    @NonNull
    private List<StdPeriodDao> syncSessionDaos(@NonNull CruxFitWorkoutImporter cruxImporter,
                                               @NonNull WorkoutId workoutId) {
        StdDatabase db = StdDatabaseManager.getDatabase();
        int sessionCount = cruxImporter.getSessionCount();

        // Sessions are assumed to be in session-index order; the grow, shrink and copy steps match
        // syncLapDaos.
        List<StdPeriodDao> sessionDaos = StdPeriodDao.querySessionsFor(workoutId);

        while (sessionCount > sessionDaos.size()) {
            // CruxImporter is providing additional sessions - create additional sessionDao
            Log2.verbose(LOG_TAG, "executeSync removing sessionDao");
            int idx = sessionDaos.size();
            CruxWorkoutPeriod cruxSessionPeriod = cruxImporter.getSessionPeriod(idx);
            int sess0 = cruxSessionPeriod.getSessionIndex();
            // A mismatch is only logged; the session is created with the importer's index.
            if (idx != sess0) {
                Log2.error(LOG_TAG, "executeSync sessionIndex mismatch", sess0, idx);
            }
            StdPeriodDao session = StdPeriodDao.createSession(workoutId, cruxSessionPeriod.getStartTimeMs(), sess0);
            sessionDaos.add(session);
        }

        while (sessionCount < sessionDaos.size()) {
            // CruxImporter is providing less sessions than before - remove sessions we no longer have
            Log2.verbose(LOG_TAG, "executeSync creating new sessionDao");
            StdPeriodDao sessionDao = sessionDaos.get(sessionDaos.size() - 1);
            db.delete2(sessionDao);
            sessionDaos.remove(sessionDao);
        }

        for (int idx = 0; idx < sessionCount; idx++) {
            // CruxImporter is providing correct number of sessions - update sessions daos
            Log2.verbose(LOG_TAG, "executeSync updating sessionDao");
            CruxWorkoutPeriod cruxSessionPeriod = cruxImporter.getSessionPeriod(idx);
            CruxStdPeriod cruxStdSessionPeriod = new CruxStdPeriod(workoutId, cruxSessionPeriod);
            StdPeriodDao sessionDao = sessionDaos.get(idx);
            sessionDao.copyFromPeriod(cruxStdSessionPeriod);
        }

        return sessionDaos;
    }

    @Nullable
    public File getDstFile() {
        return dstFile == null ? null : dstFile.getFile();
    }

    /**
     * Returns 0 before a successful executeSync and after one that failed before the period was
     * extracted.
     */
    public long getStartTimeMs() {
        if (cruxImporter == null) {
            Log2.error(LOG_TAG, "getStartTimeMs no mCruxImporter");
            return 0L;
        }

        if (workoutPeriod == null) {
            Log2.error(LOG_TAG, "getStartTimeMs no workoutPeriod");
            return 0L;
        }

        return workoutPeriod.getStartTimeMs();
    }

    @Nullable
    public StdPeriod getWorkoutPeriod() {
        if (cruxImporter == null) {
            Log2.error(LOG_TAG, "getWorkoutPeriod no mCruxImporter");
            return null;
        }

        CruxWorkoutPeriod cruxWorkoutPeriod = cruxImporter.getWorkoutPeriod();
        if (cruxWorkoutPeriod == null) {
            Log2.error(LOG_TAG, "getWorkoutPeriod no workoutPeriod");
            return null;
        }

        if (actualStdWorkoutId == null) {
            Log2.error(LOG_TAG, "getWorkoutPeriod no mActualStdWorkoutId");
            return null;
        }

        return new CruxStdPeriod(actualStdWorkoutId, cruxWorkoutPeriod);
    }

    /**
     * @return true if the .FIT file was successfully parsed.
     */
    public boolean isValid() {
        return (cruxImporter != null) && cruxImporter.isSrcFitValid();
    }
}
