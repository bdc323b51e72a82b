/*
 * Opens the leg editor for one workout. LAUNCHER builds intents for this activity class, and
 * createInitialFragment reads the workout id and leg index back through WorkoutActivityLauncher's
 * static helpers to create MultisportLegEditFragment. An intent without a workout id produces no
 * fragment.
 */
package com.ralrevio.support.ui.workoutedit;

import android.app.Fragment;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.WorkoutId;
import app.log.Log2;

import com.ralrevio.support.ui.common.FragmentHostActivity;

/**
 * Hosts MultisportLegEditFragment, which moves the boundaries of one leg of a multisport workout.
 */
public class UIEditMultiSportGraphActivity extends FragmentHostActivity {

    @NonNull
    private static final String TAG = "UIEditMultiSportGraphActivity";

    /**
     * Callers start this screen through this shared launcher, so the intent keys match the ones
     * that getWorkoutId and getIndex read.
     */
    @NonNull
    public static final WorkoutActivityLauncher LAUNCHER = new WorkoutActivityLauncher(UIEditMultiSportGraphActivity.class);

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        WorkoutId workoutId = WorkoutActivityLauncher.getWorkoutId(getLaunchIntent());
        if (workoutId == null) {
            Log2.error(TAG, "createInitialFragment no workout");
            return null;
        }
        return MultisportLegEditFragment.newInstance(workoutId, WorkoutActivityLauncher.getIndex(getLaunchIntent()));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button closes the editor instead of moving to a parent screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
