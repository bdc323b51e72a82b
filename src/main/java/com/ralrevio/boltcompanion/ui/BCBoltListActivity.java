/*
 * Hosts the bolt list fragment in its own activity and passes it the isOnlyList flag from the
 * launch intent. It closes itself when the fragment reports that its request has finished.
 */
package com.ralrevio.boltcompanion.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.ralrevio.boltcompanion.BoundServiceFragment;
import com.ralrevio.boltcompanion.R;

public class BCBoltListActivity extends BoundServiceFragment
        implements BoltListFragment.ParentCallback {

    @NonNull
    private static final String TAG = "BCBoltListActivity";

    @Override
    protected @NonNull String getLogTag() {
        return TAG;
    }

    /**
     * Names the intent extra that is written only by launchList and read back in
     * createInitialFragment.
     */
    private static final String IS_ONLY_LIST = "isOnlyList";

    /**
     * Launches the bolt list activity.
     *
     * @param context context to start the activity from
     */
    public static void launch(@NonNull Context context) {
        launchList(context, false);
    }

    /**
     * Launches the bolt list activity.
     *
     * @param context context to start the activity from
     * @param isOnlyList passed on to the bolt list fragment
     */
    public static void launchList(@NonNull Context context, boolean isOnlyList) {
        final Intent intent = new Intent(context, BCBoltListActivity.class);
        intent.putExtra(IS_ONLY_LIST, isOnlyList);
        context.startActivity(intent);
    }

    /**
     * The list fragment calls this through ParentCallback, and finishing hands control back to
     * whichever screen launched this activity.
     */
    @Override public void onRequestFinish() {
        finish();
    }

    @Override
    protected @Nullable Fragment createInitialFragment() {
        // A missing extra reads as false, which is the same value launch passes.
        final boolean isOnlyList = getStartIntent().getBooleanExtra(IS_ONLY_LIST, false);
        return BoltListFragment.newInstance(isOnlyList);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Swaps the up arrow for a cancel icon, and does nothing when no support action bar
            // exists.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
        }
    }
}
