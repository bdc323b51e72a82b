/*
 * Hosts the Strava tutorial as a pager of seven pages, where each position equals a page-type
 * constant in StravaPageTypes. Position INTRODUCING is a StravaTutorialIntroFragment, and every
 * other position is a StravaTutorialFragment set up for that type. launchIntro and launchUpgrade
 * start the activity for a result at a chosen page through the "pageType" extra. The "animateUD"
 * extra tells both the launch and finish whether to slide vertically. Fragments move between pages
 * by calling showPage and close the tutorial by calling finish. Opening with a valid page records
 * in SharedPrefs, named by TAG, that the tutorial was seen.
 */
package com.ralrevio.boltcompanion.ui.tutorial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.log.Log2;
import app.util.SharedPrefs;

import com.ralrevio.boltcompanion.BoundServiceActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.view.Dialogs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BCStravaTutorialActivity extends BoundServiceActivity {

    @NonNull
    private static final String TAG = "BCStravaTutorialActivity";

    /**
     * These constants are also pager positions, so they must run from 0 to PAGE_COUNT - 1 with no
     * gaps. The adapter uses PAGE_COUNT as its count, and showPage takes these values as indexes.
     */
    public static class StravaPageTypes {
        public static final int INTRODUCING = 0;
        public static final int TUT_1 = 1;
        public static final int TUT_2 = 2;
        public static final int TUT_3 = 3;
        public static final int TUT_4 = 4;
        public static final int CONNECT = 5;
        public static final int UPGRADE = 6;

        public static final int PAGE_COUNT = 7;

        /**
         * With SOURCE retention only source checks limit callers to these values; at runtime any
         * int is accepted.
         */
        @IntDef({
                INTRODUCING,
                TUT_1,
                TUT_2,
                TUT_3,
                TUT_4,
                CONNECT,
                UPGRADE
        })
        @Retention(RetentionPolicy.SOURCE)
        @interface PageTypeDef {
        }

        @NonNull
        public static String pageName(@BCStravaTutorialActivity.StravaPageTypes.PageTypeDef int pageType) {
            switch (pageType) {
                case INTRODUCING:
                    return "INTRODUCING";
                case TUT_1:
                    return "TUT_1";
                case TUT_2:
                    return "TUT_2";
                case TUT_3:
                    return "TUT_3";
                case TUT_4:
                    return "TUT_4";
                case CONNECT:
                    return "CONNECT";
                case UPGRADE:
                    return "UPGRADE";
            }
            Log2.reportAssertion(pageType);
            return "";
        }
    }

    private static class StravaPagerAdapter extends FragmentPagerAdapter {

        StravaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return StravaPageTypes.PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            Log2.info(TAG, "getItem", position);
            switch (position) {
                case StravaPageTypes.INTRODUCING:
                    return new StravaTutorialIntroFragment();
                case StravaPageTypes.TUT_1:
                case StravaPageTypes.TUT_2:
                case StravaPageTypes.TUT_3:
                case StravaPageTypes.TUT_4:
                case StravaPageTypes.CONNECT:
                case StravaPageTypes.UPGRADE:
                    return StravaTutorialFragment.newInstance(position);
            }
            // Reached only for a position with no case; it reports the position's name and falls
            // back to the intro page.
            Log2.reportAssertion(StravaPageTypes.pageName(position));
            return new StravaTutorialIntroFragment();
        }
    }

    private ViewPager pager;

    @SuppressLint("WrongConstant")
    private int getPageType() {
        Intent intent = getIntent();
        if (intent == null)
            return -1;
        else
            return intent.getIntExtra("pageType", -1);
    }

    @NonNull
    private static final String HAS_COMPLETED_TUTORIAL = "hasCompletedTutorial";

    private static SharedPrefs getPrefs(@NonNull Context context) {
        return new SharedPrefs(context, TAG);
    }

    public static boolean hasCompletedTutorial(@NonNull Context context) {
        return getPrefs(context).getBoolean(HAS_COMPLETED_TUTORIAL, false);
    }

    /**
     * Starts the activity with request code 12001. The slide-up is applied only when animateUD is
     * true, and finish later reads the same flag to pick its slide-down.
     */
    private static void launch(@NonNull Activity hostActivity, int pageType, boolean animateUD) {
        Intent intent = new Intent(hostActivity, BCStravaTutorialActivity.class);
        intent.putExtra("pageType", pageType);
        intent.putExtra("animateUD", animateUD);
        hostActivity.startActivityForResult(intent, 12001);

        if (animateUD)
            hostActivity.overridePendingTransition(R.anim.slide_bottom_to_top_in, R.anim.slide_bottom_to_top_out);
    }

    /**
     * Opens straight on the upgrade page with no vertical slide, so finish will not slide down
     * either.
     */
    public static void launchUpgrade(@NonNull Activity hostActivity) {
        launch(hostActivity, StravaPageTypes.UPGRADE, false);
    }

    /**
     * Opens on the intro page with the vertical slide.
     */
    public static void launchIntro(@NonNull Activity hostActivity) {
        launch(hostActivity, StravaPageTypes.INTRODUCING, true);
    }

    /**
     * reset the tutorial so it can be viewed again
     */
    public static void resetTutorial(@NonNull Context context) {
        getPrefs(context).putBoolean2(HAS_COMPLETED_TUTORIAL, false);
    }

    /**
     * Package-private so that the tutorial fragments in this package can drive the pager; the move
     * is animated.
     */
    void showPage(int pageIndex) {
        Log2.info(TAG, "launchBCRwgpsTbtTutorialFragment", pageIndex, pageIndex);
        pager.setCurrentItem(pageIndex, true);
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void finish() {
        super.finish();

        // Reads the launch extra, so the slide-down only mirrors a launch that slid up.
        if (getLaunchIntent().getBooleanExtra("animateUD", false))
            overridePendingTransition(R.anim.slide_top_to_bottom_in, R.anim.slide_top_to_bottom_out);
    }

    @Override
    public void onBackPressed() {
        // Chooses by the page type given at launch. An intro launch asks for confirmation on every
        // page, and an upgrade launch never asks.
        int pageType = getPageType();
        if (pageType == StravaPageTypes.INTRODUCING) {
            Dialogs.showConfirmDialog(this,
                    0,
                    R.string.Exit_Tutorial_q,
                    null,
                    R.string.Yes,
                    R.string.Cancel,
                    new Dialogs.ButtonCallback() {
                        @Override
                        public void onPositive() {
                            BCStravaTutorialActivity.super.onBackPressed();
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bc_view_pager_no_scroll_fragment);

        pager = (ViewPager) findView(R.id.bc_vpnsf_pager);
        // The adapter is set before showPage runs, so the requested position exists when the pager
        // jumps to it.
        pager.setAdapter(new StravaPagerAdapter(getFragments()));

        int pageType = getPageType();
        // With no page type there is nothing to show, so the activity closes at once and leaves
        // the completed flag unset.
        if (pageType == -1) {
            Log2.error(TAG, "onCreate pageType args not found");
            finish();
        } else {
            // Jumps with animation to the requested page, for example UPGRADE (6) when started by
            // launchUpgrade.
            showPage(pageType);

            getPrefs(this).putBoolean2(HAS_COMPLETED_TUTORIAL, true);
        }
    }
}
