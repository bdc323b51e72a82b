/*
 * Gives a COMPLETE transfer state to each stored workout that has neither a local nor any other
 * transfer state. Workouts come from StdPeriodDao.observeWorkouts, and the loop runs inside its
 * onLoad callback. It counts the states it creates for the log and then reports success. Workouts
 * that already have a state from either lookup are left as they are.
 */
package app.migration.localworkout;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutTransferStateManager;
import app.log.Log2;
import app.migration.MigrationManager;
import app.migration.MigrationTask;

import java.util.List;

public class LocalWorkoutTransferMigrationTask extends MigrationTask {

    @NonNull
    private final static String TASK_NAME = "StdMigrationTask_LocalWorkoutTransferState";

    @SuppressLint("StaticFieldLeak")
    @Override
    public void run(@NonNull final Context context, @NonNull final MigrationManager.MigrationCallback callback) {
        Log2.verbose(TASK_NAME, "migrate");
        StdPeriodDao.observeWorkouts(new StdPeriodDao.ItemCallback() {

            @Override
            public void onLoad(@NonNull List<StdPeriodDao> list) {
                Log2.verbose(TASK_NAME, "<< StdPeriodDao onComplete in migrate", list.size());
                int localWorkoutTransferStatesCreated = 0;
                for (StdPeriodDao workout : list) {
                    WorkoutId workoutId = workout.getWorkoutId();
                    WorkoutTransferStateManager manager = WorkoutTransferStateManager.getInstance();
                    // Both lookups must return null before anything is written, so a workout known
                    // to either query is skipped.
                    if ((manager.getLocalTransferState(workoutId) == null) && (manager.getAnyTransferState(workoutId) == null)) {
                        // This means that the workout has no BTLE transfer state
                        Log2.verbose(TASK_NAME, "<< StdPeriodDao onComplete no BTLE transfer state found adding LOCAL COMPLETE for", workoutId);
                        manager.setTransferState(workoutId, WorkoutTransferStateManager.TransferState.COMPLETE, 3);
                        // The counter only feeds the final log line and does not affect the
                        // result.
                        localWorkoutTransferStatesCreated++;
                    }
                }
                Log2.verbose(TASK_NAME, "<< StdPeriodDao onComplete in migrate localWorkoutTransferStatesCreated=", localWorkoutTransferStatesCreated);
                // Success is reported even when the list is empty or no state was created.
                succeed(callback);
            }

        });
    }

    @NonNull
    @Override
    protected String getKey() {
        return TASK_NAME;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

}
