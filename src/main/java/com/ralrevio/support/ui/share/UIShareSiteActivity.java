/*
 * Shows a share-site fragment as the whole content of an Activity. start packs a mode and up to
 * two title lines into the intent extras, and createInitialFragment reads them back to build the
 * fragment. The host's Next callback and the action-bar Up button both close the screen.
 */
package com.ralrevio.support.ui.share;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.LogFormat;

import com.ralrevio.support.ui.common.FragmentHostActivity;

/**
 * Show a ShareSiteFragment as the sole Activity.
 */
public class UIShareSiteActivity extends FragmentHostActivity implements ShareSiteFragment.ShareSiteHost {

    @NonNull
    private static final String TAG = "UIShareSiteActivity";

    // Starts the UIShareSiteActivity.
    public static void start(@NonNull Activity activity, int MODE, @Nullable Object titleLine1, @Nullable Object titleLine2) {
        Intent intent = new Intent(activity, UIShareSiteActivity.class);
        intent.putExtra("mode", MODE);
        // A title that is null or equal to Integer 0 is left out; any other title is converted
        // with LogFormat.toText. A Long 0 does not equal Integer 0, so it would still be added.
        if ((titleLine1 != null) && !titleLine1.equals(0))
            intent.putExtra("titleLine1", LogFormat.toText(activity, titleLine1));
        if ((titleLine2 != null) && !titleLine2.equals(0))
            intent.putExtra("titleLine2", LogFormat.toText(activity, titleLine2));
        activity.startActivity(intent);
    }

    //region ShareSiteHost

    @Override
    public boolean hasNextButton() {
        // NA for this Activity
        return false;
    }

    @Override
    public void onNextClicked() {
        finish();
    }

    //endregion ShareSiteHost

    //region FragmentHostActivity

    @Override
    @Nullable
    protected Fragment createInitialFragment() {
        Intent intent = getLaunchIntent();
        int MODE = intent.getIntExtra("mode", -1);
        // A missing mode extra reports an assertion and falls back to mode 0, so a fragment is
        // still created.
        if (MODE == -1) {
            Log2.reportAssertion();
            MODE = 0;
        }
        // Titles that were left out come back as null from getStringExtra.
        return ShareSiteFragment.newInstance(MODE, false, intent.getStringExtra("titleLine1"), intent.getStringExtra("titleLine2"));
    }

    //endregion FragmentHostActivity

    //region Actionbar

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //endregion Actionbar

    //region BaseActivity

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    //endregion BaseActivity

}
