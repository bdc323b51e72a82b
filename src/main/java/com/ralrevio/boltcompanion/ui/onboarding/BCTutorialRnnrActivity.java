/*
 * Hosts the RNNR tutorial flow, opening on the tutorial list and pushing one tutorial fragment
 * with a slide-left transition each time the list reports a selection through openTutorial. The
 * back key, the action bar home button and the LED tutorial's completion callback all go through
 * handleBackPress. When a tutorial is stacked, that pops it and restores the list title; otherwise
 * the inherited back handling runs. The "animateUD" flag that start writes into the launch intent
 * is read again in finish, so the exit slide mirrors the entry slide.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.MenuItem;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltActivity;
import com.ralrevio.support.ui.setupdevices.tickrtutorial.Tickr2LedTutorialFragment;
import app.sensor.model.DeviceType;

/**
 * Show the RNNR device tutorials.
 */
public class BCTutorialRnnrActivity extends BoltActivity implements
        TutorialsFragment.TutorialSelectionListener,
        TourFragment.TourHost,
        Tickr2LedTutorialFragment.TutorialCallbacks {

    /**
     * Start in BCTutorialRnnrActivity activity.
     *
     * @param context launching activity.
     * @param bolt    device.
     * @param fromUD  slide animation down to up.
     */
    public static void start(@NonNull Activity context, @NonNull BoltDevice bolt, boolean fromUD) {
        Intent intent = new Intent(context, BCTutorialRnnrActivity.class);
        // populateIntent2 is handed the intent and the device before the flag is added, so the
        // started activity receives both.
        populateIntent2(intent, bolt);
        // Kept in the intent so finish can read it back and play the reverse top-to-bottom slide.
        intent.putExtra("animateUD", fromUD);
        context.startActivity(intent);
        // overridePendingTransition only affects the transition just requested, so it must follow
        // startActivity; without fromUD the default animation is kept.
        if (fromUD) context.overridePendingTransition(R.anim.slide_bottom_to_top_in, R.anim.slide_bottom_to_top_out);
    }

    /**
     * When the back stack has entries, back closes the current tutorial through onDoneClicked,
     * which pops one entry and resets the title. With an empty stack only the list is showing, so
     * the inherited back handling takes over.
     */
    private void handleBackPress() {
        if (getFragments().getBackStackEntryCount() > 0) {
            onDoneClicked(false);
        } else {
            super.onBackPressed();
        }
    }

    //
    // TutorialsFragment.TutorialSelectionListener
    //

    @Override
    public void openTutorial(int tutorial) {
        // Indexes are those sent by TutorialsFragment's click handlers; any other value reaches
        // default and nothing opens. Cases 0–5 and 7 share one generic fragment that receives the
        // index itself.
        switch (tutorial) {
            default:
                break;

            case 0: // Quick Start
            case 1: // System Guide
            case 2: // Multisport Handover
            case 3: // Multisport Touchless Transitions
            case 4: // Workout Mode
            case 5: // HR Broadcasting
            case 7: // Customise your Watch
                addFragmentSlideLeft(TutorialFragment.newInstance(tutorial), "BCTutorialFragmentRnnr", true);
                break;

            case 6: // TICKR LED Guide
                // Only the LED guide sets its own title on opening; onDoneClicked puts the list
                // title back when it is popped.
                showHeader(null, R.string.tutorial_rnnr_TICKR_LED_GUIDE_Title, 0);
                addFragmentSlideLeft(Tickr2LedTutorialFragment.newInstance(DeviceType.WAHOO_TICKR, false), "UITickr2LedTutorialFragment", true);
                break;
        }
    }

    //
    // TutorialCallbacks
    //

    @Override
    public void onCompleted() {
        // Finishing the LED tutorial behaves exactly like pressing back.
        handleBackPress();
    }

    @Override
    public void onExit() {
    }

    //
    // TourHost
    //

    @Override
    public void onDoneClicked(boolean completed) {
        // The title is reset before popping, whether or not the tutorial was completed; a null
        // title with homeRes 0 changes only the title text.
        showHeader(null, R.string.tutorial_rnnr_Tutorials_Title, 0);
        getFragments().popBackStack();
    }

    //
    // Activity
    //

    @Override
    public void finish() {
        super.finish();
        Intent intent = getLaunchIntent();
        // The extra defaults to false, so an activity launched without start() closes with the
        // default animation.
        boolean fromUD = intent.getBooleanExtra("animateUD", false);
        if (fromUD) {
            // This is called after super.finish() so it applies to the closing transition.
            overridePendingTransition(R.anim.slide_top_to_bottom_in, R.anim.slide_top_to_bottom_out);
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed by returning true; any other item returns false and is left to other
        // handlers.
        if (item.getItemId() == android.R.id.home) {
            handleBackPress();
            return true;
        }
        return false;
    }

    //
    // BoltActivity
    //

    @Override
    public void showHeader(@Nullable String title, @StringRes int titleRes, @DrawableRes int homeRes) {
        // A non-null title wins over titleRes, a titleRes of 0 leaves the current title, and a
        // homeRes of 0 leaves the up indicator. For example, (null,
        // R.string.tutorial_rnnr_Tutorials_Title, 0) changes only the title text. Without an
        // action bar the call does nothing.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            if (title != null) {
                ab.setTitle(title);
            } else if (titleRes != 0) {
                ab.setTitle(titleRes);
            }
            if (homeRes != 0) {
                ab.setHomeAsUpIndicator(homeRes);
            }
        }
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return "BCTutorialRnnrActivity";
    }

    @Override
    @NonNull
    protected Fragment createInitialFragment() {
        // The tutorial list is the first screen and stays under every pushed tutorial.
        return TutorialsFragment.newInstance();
    }
}
