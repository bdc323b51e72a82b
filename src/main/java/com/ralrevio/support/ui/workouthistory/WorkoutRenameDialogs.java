/*
 * Opens text-input dialogs that rename either one leg of a workout or a whole workout, and saves
 * the entered name when the user submits. On each submit an empty string becomes null before
 * setName is called, and the change is committed at once with the caller's commit key. The leg
 * dialog looks its session up only at submit time. The workout dialog writes to the StdPeriodDao
 * that the caller passed in.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import com.ralrevio.support.view.Dialogs;

/**
 * Shows dialogs to rename a {@link StdPeriodDao}.
 *
 * @see StdPeriodDao#setName(String)
 */
public abstract class WorkoutRenameDialogs {

    /**
     * Show a simple 'input' dialog to rename a leg
     */
    public static void showRenameLeg(@NonNull final Context context,
                                     @NonNull final WorkoutId workoutId,
                                     final int sessionIndex,
                                     final @Nullable String commitKey) {

        // Passes null in the position where the workout dialog passes the current name, so no
        // existing leg name is handed to this dialog.
        Dialogs.showTextInput(context,
                              0,
                              R.string.Workout_details_RENAME_LEG,
                              null,
                              null,
                              null,
                              new Dialogs.TextInputCallback() {
                                  // An empty entry becomes null, so submitting nothing clears the
                                  // name rather than storing an empty string. The session is
                                  // queried by app token, workout number and sessionIndex only
                                  // now, and if none is found the input is discarded.
                                  @Override
                                  protected void onSubmit(@NonNull String result) {
                                      if (result.isEmpty()) {
                                          result = null;
                                      }

                                      StdPeriodDao stdSessionDao = StdPeriodDao.querySession(
                                          workoutId.getAppToken(),
                                          workoutId.getWorkoutNum(),
                                          sessionIndex);
                                      if (stdSessionDao == null) {
                                          return;
                                      }

                                      // commitNow runs on the object returned by setName, with
                                      // commitKey passed through as given, null included.
                                      stdSessionDao.setName(result).commitNow(commitKey);
                                  }
                              });

    }

    /**
     * Show a simple 'input' dialog to rename a workout
     */
    public static void showRenameWorkout(@NonNull final Context context,
                                         @NonNull final StdPeriodDao period,
                                         final @Nullable String commitKey) {

        Dialogs.showTextInput(context,
                              0,
                              R.string.RENAME_WORKOUT,
                              null,
                              period.getName(),
                              null,
                              new Dialogs.TextInputCallback() {
                                  // Writes to the period object captured when the dialog opened,
                                  // with empty input stored as null and commitKey passed through
                                  // unchanged.
                                  @Override
                                  protected void onSubmit(@NonNull String result) {
                                      if (result.isEmpty()) {
                                          result = null;
                                      }

                                      period.setName(result).commitNow(commitKey);
                                  }
                              });
    }

}
