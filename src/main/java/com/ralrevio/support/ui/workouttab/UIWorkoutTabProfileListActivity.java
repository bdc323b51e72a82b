/*
 * Opens the workout profile picker for one device and hosts its single page. start puts the app
 * token in the intent under the "appToken" key, and createInitialFragment reads it back under the
 * same key, so the two keys must match. A null token reaches the page as null. The screen is
 * started without a request code, so it returns nothing to the caller.
 */
package com.ralrevio.support.ui.workouttab;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.support.ui.common.FragmentHostActivity;

/**
 * Hosts WorkoutTabProfileListFragment: picks the workout profile of the device with the given app
 * token.
 */
public class UIWorkoutTabProfileListActivity extends FragmentHostActivity {

    @NonNull
    private static final String TAG = "UIWorkoutTabProfileListActivity";

    public static void start(@NonNull Activity activity, @Nullable String appToken) {
        Intent intent = new Intent(activity, UIWorkoutTabProfileListActivity.class);
        intent.putExtra("appToken", appToken);
        activity.startActivity(intent);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        return WorkoutTabProfileListFragment.newInstance(getLaunchIntent().getStringExtra("appToken"));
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
