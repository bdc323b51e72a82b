/*
 * Hosts the live-track link test screen. start launches it by explicit intent from the given
 * context, and createInitialFragment supplies a new StdLiveTrackCfgLinksTestFragment as its first
 * fragment.
 */
package com.ralrevio.support.livetrack;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.support.managers.StdFragmentActivity;

public class StdLiveTrackCfgLinksTestActivity extends StdFragmentActivity {

    @NonNull
    private static final String TAG = "StdLiveTrackCfgLinksTestActivity";

    public static void start(@NonNull Context context) {
        Intent intent = new Intent(context, StdLiveTrackCfgLinksTestActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected @Nullable Fragment createInitialFragment() {
		return new StdLiveTrackCfgLinksTestFragment();
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
