/*
 * Hosts AttributionsFragment as its only screen; start launches it from any Context with a plain
 * intent carrying no extras, and createInitialFragment hands that fragment to the
 * FragmentHostActivity base.
 */
package com.ralrevio.support.ui.attributions;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.support.ui.common.FragmentHostActivity;

public class UIAttributionsActivity extends FragmentHostActivity {

    @NonNull
    private static final String TAG = "UIAttributionsActivity";

    public static void start(@NonNull Context context) {
        Intent intent = new Intent(context, UIAttributionsActivity.class);
        context.startActivity(intent);
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        return AttributionsFragment.newInstance();
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
