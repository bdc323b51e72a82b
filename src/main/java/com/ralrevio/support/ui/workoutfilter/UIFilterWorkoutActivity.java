/*
 * Opens the screen that sets the history list's filters, and hosts its single page. launch starts
 * it with no extras and no request code, so the caller gets no result back. The page is built
 * fresh, with no arguments. The Up button closes the screen.
 */
package com.ralrevio.support.ui.workoutfilter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.support.ui.common.FragmentHostActivity;

/**
 * Hosts UIFilterWorkoutFragment, which picks the workout types, devices and dates that the
 * history list shows.
 */
public class UIFilterWorkoutActivity extends FragmentHostActivity {

    @NonNull
    private static final String TAG = "UIFilterWorkoutActivity";

    public static void launch(@NonNull Activity activity) {
        activity.startActivity(new Intent(activity, UIFilterWorkoutActivity.class));
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        return new UIFilterWorkoutFragment();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up finishes the screen; other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
