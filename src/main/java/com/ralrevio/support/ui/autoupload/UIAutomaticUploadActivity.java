/*
 * Launches the automatic-upload screen, carrying an optional app token from the caller through the
 * launch intent into AutomaticUploadFragment's arguments.
 */
package com.ralrevio.support.ui.autoupload;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.support.ui.common.FragmentHostActivity;

/**
 * Allows user to toggle automatic upload settings.
 */
public class UIAutomaticUploadActivity extends FragmentHostActivity {

    @NonNull
    private static final String TAG = "UIAutomaticUploadActivity";

    private static final String EXTRA_APP_TOKEN = "appToken";

    public static void start(@NonNull Activity activity, @Nullable String appToken) {
        Intent intent = new Intent(activity, UIAutomaticUploadActivity.class);
        // The extra is written only for a non-null token; when it is absent getStringExtra in
        // createInitialFragment returns null, which the fragment treats as no token.
        if (appToken != null) {
            intent.putExtra(EXTRA_APP_TOKEN, appToken);
        }
        activity.startActivity(intent);
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        String appToken = getLaunchIntent().getStringExtra(EXTRA_APP_TOKEN);
        return AutomaticUploadFragment.newInstance(appToken);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
