/*
 * Shows a tutorial as a pager whose pages come from RwgpsTbtTutorialFragment. It opens for a
 * result with a slide-up animation and closes with the matching slide-down. Each page calls back
 * through RwgpsTutorialHost: showPage moves the pager with animation, and finish closes the
 * activity. A SharedPrefs store named by TAG holds a completed flag. onCreate sets the flag,
 * resetTutorial clears it, and hasCompletedTutorial reads it with false as the default. Pressing
 * back on the first page asks for confirmation before leaving.
 */
package com.ralrevio.boltcompanion.ui.tutorial;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.log.Log2;
import app.util.SharedPrefs;

import com.ralrevio.boltcompanion.BoundServiceActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.view.Dialogs;

/**
 * A tutorial for RWGPS-TBT, shown as a pager of five pages.
 */
public class BCRwgpsTbtTutorialActivity extends BoundServiceActivity
        implements RwgpsTbtTutorialFragment.RwgpsTutorialHost {

    @NonNull
    private static final String TAG = "BCRwgpsTbtTutorialActivity";

    /**
     * Assigned in onCreate, and read by onBackPressed and showPage, so both rely on onCreate
     * having run first.
     */
    private ViewPager pager;

    @NonNull
    private static final String COMPLETED_KEY = "RwgpsHasCompletedTutorial";

    /**
     * Builds a fresh fragment for each position through newInstance(i), so a pager position is the
     * same number as the page index stored in that fragment's arguments.
     */
    private static class RwgpsPagerAdapter extends FragmentPagerAdapter {

        public RwgpsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return RwgpsTbtTutorialFragment.PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int i) {
            return RwgpsTbtTutorialFragment.newInstance(i);
        }
    }

    /**
     * The store is named by TAG, so this flag is kept apart from the flag in
     * BCStravaTutorialActivity, which uses its own TAG.
     */
    private static SharedPrefs getPrefs(@NonNull Context context) {
        return new SharedPrefs(context, TAG);
    }

    public static boolean hasCompletedTutorial(@NonNull Context context) {
        return getPrefs(context).getBoolean(COMPLETED_KEY, false);
    }

    /**
     * Starts the activity with request code 12002, which the caller's onActivityResult sees when
     * the tutorial closes. The slide-up transition is set right after the start call so that it
     * applies to this launch.
     */
    public static void start(@NonNull Activity hostActivity) {
        hostActivity.startActivityForResult(new Intent(hostActivity, BCRwgpsTbtTutorialActivity.class), 12002);
        hostActivity.overridePendingTransition(R.anim.slide_bottom_to_top_in, R.anim.slide_bottom_to_top_out);
    }

    /**
     * reset the tutorial so it can be viewed again
     */
    public static void resetTutorial(@NonNull Context context) {
        getPrefs(context).putBoolean2(COMPLETED_KEY, false);
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Every way out ends here: the last page's button, back, or the dialog's positive button. So
     * each exit slides down, which mirrors the slide-up in start.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_top_to_bottom_in, R.anim.slide_top_to_bottom_out);
    }

    @Override
    public void onBackPressed() {
        // Past the first page the default back handling runs at once. On page 0 a confirm dialog
        // appears instead, and only its positive button reaches the default handling.
        if (pager.getCurrentItem() > 0) {
            super.onBackPressed();
        } else {
            Dialogs.showConfirmDialog(this,
                    0,
                    R.string.rwgps_tbt_tut_exit_dlg_title,
                    null,
                    R.string.rwgps_tbt_tut_exit_dlg_yes,
                    R.string.rwgps_tbt_tut_exit_cancel,
                    new Dialogs.ButtonCallback() {
                        @Override
                        public void onPositive() {
                            BCRwgpsTbtTutorialActivity.super.onBackPressed();
                        }
                    });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bc_view_pager_no_scroll_fragment);

        pager = (ViewPager) findView(R.id.bc_vpnsf_pager);
        pager.setAdapter(new RwgpsPagerAdapter(getFragments()));
        // Shows page 0 without animation, so the tutorial always opens at its first page.
        pager.setCurrentItem(0, false);

        // The flag is written when the screen opens, not when the last page is reached. So
        // hasCompletedTutorial returns true even if the user leaves on the first page.
        getPrefs(this).putBoolean2(COMPLETED_KEY, true);
    }

    @Override
    public void showPage(int pageIndex) {
        Log2.verbose(TAG, "launchBCRwgpsTbtTutorialFragment pageIndex=" + pageIndex);
        pager.setCurrentItem(pageIndex, true);
    }
}
