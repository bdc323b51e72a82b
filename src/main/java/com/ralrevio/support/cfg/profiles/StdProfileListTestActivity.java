/*
 * Hosts the profile list fragment as a standalone screen and passes an app token from the
 * launching intent into that fragment.
 */
package com.ralrevio.support.cfg.profiles;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.support.managers.StdFragmentActivity;

public class StdProfileListTestActivity extends StdFragmentActivity {

    @NonNull
    private static final String TAG = "StdProfileListTestActivity";

    public static void start(@NonNull Activity activity,
                             @Nullable String appToken) {
        Intent intent = new Intent(activity, StdProfileListTestActivity.class);
        // createInitialFragment reads back this same key; a null token is allowed.
        intent.putExtra("appToken", appToken);
        activity.startActivity(intent);
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override
    @Nullable
    protected Fragment createInitialFragment() {
        String appToken = getLaunchIntent().getStringExtra("appToken");
        return StdProfileListFragment.newInstance(appToken);
    }

}
