/*
 * Runs the first stage of the V1 import for one transferred FIT file. doInBackground decodes the
 * file and repairs its header only when decoding succeeds. onPostExecute then either advances the
 * owning transfer with a FAILED state or hands the decoded workout to a PostImportTask on the
 * database queue. The committing state, the remaining workout ids and the start time are kept here
 * so the later task can report timing and advance the same transfer.
 */
package com.ralrevio.boltcompanion.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.LogFormat;
import app.util.AsyncTaskV2;
import app.util2.SafeList;
import app.config2.StdDatabaseManager;
import app.fit.session.FitFile;
import app.fit.session.WorkoutFit;
import app.fit.session.WorkoutTransferStateManager.TransferState;

class ImportV1Task extends AsyncTaskV2<Void, Void, WorkoutFit> {

    final WorkoutTransferTask.CommittingState committing;

    final FitFile fitFile;

    final SafeList summaries;

    final long startTimeMs;

    ImportV1Task(WorkoutTransferTask.CommittingState committing, String tag, String name, FitFile fitFile, SafeList summaries, long startTimeMs) {
        super(tag, name);
        this.committing = committing;
        this.fitFile = fitFile;
        this.summaries = summaries;
        this.startTimeMs = startTimeMs;
    }

    @Override
    public @Nullable WorkoutFit doInBackground(@NonNull Void[] params) {
        Log2.verbose(WorkoutTransferTask.LOG_TAG, "<< AsyncTaskV2 onBackground in startImportV1");

        WorkoutFit fit = WorkoutFit.decodeFile(fitFile);
        if (fit != null) {
            Log2.verbose(WorkoutTransferTask.LOG_TAG, "onBackground decodeSync OK");
            // The header fix runs only on a file that decoded; its result is logged but does not
            // change the returned workout.
            boolean fixHeader = fitFile.fixHeader();
            Log2.verboseOrError(WorkoutTransferTask.LOG_TAG, fixHeader, "onComplete fixHeader", LogFormat.okOrFailed(fixHeader));

        } else {
            Log2.error(WorkoutTransferTask.LOG_TAG, "doInBackground decodeSync FAILED");
        }
        return fit;
    }

    @Override
    public void onPostExecute(@Nullable WorkoutFit fit, boolean ok) {
        Log2.verbose(WorkoutTransferTask.LOG_TAG, "<< AsyncTaskV2 onComplete in startImportV1");

        if (fit == null) {
            // A decode failure marks this workout FAILED and continues with the remaining ids
            // rather than ending the whole transfer.
            committing.getOwner().gotoNextWorkout(false, committing.workoutId, TransferState.FAILED, summaries, "failed to read FIT  file");
            return;
        }

        // Commit to SQL
        Log2.verbose(WorkoutTransferTask.LOG_TAG, ">> StdDatabaseManager post in startImportV1");
        StdDatabaseManager databaseMgr = StdDatabaseManager.getInstance();
        // The commit runs on the database queue, and the transfer advances only when
        // PostImportTask completes.
        databaseMgr.enqueueTask(new PostImportTask(this, WorkoutTransferTask.LOG_TAG + "-startImportV1", fit));
    }

}
