package com.ralrevio.support.ui.workoutedit;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.WorkoutId;

/**
 * Opens one of the workout edit screens for a workout and an index (a session, or a mode), and
 * reads them back in the screen.
 */
public class WorkoutActivityLauncher {

    private static final String KEY_WORKOUT_ID = "stdWorkoutId";

    private static final String KEY_INDEX = "sessionIndex";

    @NonNull
    private final Class<? extends Activity> activityClass;

    WorkoutActivityLauncher(@NonNull Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    /**
     * The screen's result comes back to the caller's onActivityResult under requestCode.
     */
    public void launch(@NonNull Activity activity, @NonNull WorkoutId workoutId, int index, int requestCode) {
        Intent intent = new Intent(activity, activityClass);
        workoutId.putInIntent(intent, KEY_WORKOUT_ID);
        intent.putExtra(KEY_INDEX, index);
        activity.startActivityForResult(intent, requestCode);
    }

    @Nullable
    static WorkoutId getWorkoutId(@NonNull Intent intent) {
        return WorkoutId.fromIntent(intent, KEY_WORKOUT_ID);
    }

    static int getIndex(@NonNull Intent intent) {
        return intent.getIntExtra(KEY_INDEX, 0);
    }
}
