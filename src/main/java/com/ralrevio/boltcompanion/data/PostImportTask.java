/*
 * Second V1 import stage, run on the database queue after ImportV1Task decoded the file: it
 * commits the decoded workout's periods, then on completion logs the time since the import began
 * and advances the owning transfer with COMPLETE, passing on the same list of remaining workout
 * ids.
 */
package com.ralrevio.boltcompanion.data;

import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.TimePeriod;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutFit;
import app.fit.session.WorkoutTransferStateManager.TransferState;

import com.ralrevio.support.managers.StdManager;

class PostImportTask extends StdManager.BackgroundTask<Void> {

    final ImportV1Task importTask;
    final WorkoutFit fit;

    PostImportTask(ImportV1Task importTask, String name, WorkoutFit fit) {
        super(name);
        this.importTask = importTask;
        this.fit = fit;
    }

    @Override
    protected @Nullable Void doInBackground() {
        Log2.verbose(WorkoutTransferTask.LOG_TAG, "<< StdDatabaseManager post in startImportV1");
        StdPeriodDao.commitPeriods(fit, null);
        return null;
    }

    @Override
    protected void onPostExecute(@Nullable Void result) {
        Log2.verbose(WorkoutTransferTask.LOG_TAG, "<< StdDatabaseManager onComplete in startImportV1");
        Log2.verbose(WorkoutTransferTask.LOG_TAG, "startImportV1 took", TimePeriod.msSince(importTask.startTimeMs), "ms");

        WorkoutTransferTask.CommittingState committing = importTask.committing;
        // The transfer is reached through the import task's committing state, so success is
        // reported for that state's workout id.
        committing.getOwner().gotoNextWorkout(true, committing.workoutId, TransferState.COMPLETE, importTask.summaries, "final summaries updated");
    }

}
