/*
 * Opens the workout edit screen for one workout and session, and hosts its single edit page.
 * launch hands the workout id and session index to the shared launcher, which puts them into the
 * intent. createInitialFragment reads them back from the launch intent and builds the page from
 * them. The Up button closes the screen.
 */
package com.ralrevio.support.ui.workoutedit;

import android.app.Activity;
import android.app.Fragment;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.WorkoutId;
import app.log.Log2;

import com.ralrevio.support.ui.common.FragmentHostActivity;

/**
 * Hosts EditWorkoutFragment: rename, retype, trim, split or delete a workout. The screen's result
 * is the fragment's (98 edited, 99 deleted).
 */
public class UIEditWorkoutActivity extends FragmentHostActivity {

    @NonNull
    private static final String TAG = "UIEditWorkoutActivity";

    @NonNull
    public static final WorkoutActivityLauncher LAUNCHER = new WorkoutActivityLauncher(UIEditWorkoutActivity.class);

    public static void launch(@NonNull Activity activity, @NonNull WorkoutId workoutId, int sessionIndex, int requestCode) {
        LAUNCHER.launch(activity, workoutId, sessionIndex, requestCode);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        WorkoutId workoutId = WorkoutActivityLauncher.getWorkoutId(getLaunchIntent());
        // An intent without a workout id gets no page: the error is logged and null goes back to
        // the host.
        if (workoutId == null) {
            Log2.error(TAG, "createInitialFragment no workout");
            return null;
        }
        // An intent with no index reads as 0.
        return EditWorkoutFragment.newInstance(workoutId, WorkoutActivityLauncher.getIndex(getLaunchIntent()));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's Up arrow finishes this screen, so the edit page's result is what the
        // caller gets; other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
