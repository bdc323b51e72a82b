/*
 * Hosts the live track sharing configuration as a stack of fragments, starting with LinksFragment.
 * Each host callback from the child fragments pushes the next fragment with a slide-left
 * transition and a tag, then increments currentStep. Back navigation decrements the step, and
 * updateSubtitle maps steps 1 to 4 to the text shown in the action bar. onEmailSelected pops the
 * selector by its tag, and finishFlow closes the activity.
 */
package com.ralrevio.support.ui.livetrack;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.ralrevio.support.ui.common.FragmentHostActivity;

import com.ralrevio.boltcompanion.R;

/**
 * Configure email addresses that live tracks should be posted to.
 */
public class UILiveTrackCfgActivity extends FragmentHostActivity implements AutoShareFragment.AutoShareListener, LinksFragment.LinksHost, EmailListFragment.EmailListListener, EmailSelectorFragment.EmailSelectorListener {

    @NonNull
    private static final String TAG = "UILiveTrackCfgActivity";

    /**
     * Tracks depth in the flow: 1 for the links screen, 2 for auto share, 3 for the email list and
     * 4 for the recipient selector.
     */
    private int currentStep = 1;

    public static void start(@NonNull Context context) {
        context.startActivity(new Intent(context, UILiveTrackCfgActivity.class));
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void onAddEmail() {
        /* Open email selector */
        EmailSelectorFragment fragment = EmailSelectorFragment.newInstance();
        // The tag given here is the one onEmailSelected uses to pop this fragment.
        addFragmentSlideLeft(fragment, "UILiveTrackCfgEmailSelectorFragment", true);
        // Example: from the email list at step 3, adding an email moves to step 4, and the title
        // becomes ADD_RECIPIENT.
        currentStep++;
        updateSubtitle();
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        return LinksFragment.newInstance();
    }

    @Override
    public void onEmailSelected() {
        popFragmentByTag("UILiveTrackCfgEmailSelectorFragment");
    }

    @Override
    public void onShareAutomatic() {
        /* Open auto share fragment */
        AutoShareFragment fragment = AutoShareFragment.newInstance(false);
        addFragmentSlideLeft(fragment, "UILiveTrackCfgAutoShareFragment", true);
        currentStep++;
        updateSubtitle();
    }

    @Override
    public void openEmailList() {
        /* Open email list flow */
        EmailListFragment fragment = EmailListFragment.newInstance();
        addFragmentSlideLeft(fragment, "UILiveTrackCfgEmailListFragment", true);
        currentStep++;
        updateSubtitle();
    }

    @Override
    public void finishFlow() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // The counter and title are updated before super pops the top fragment or, at the bottom
        // of the stack, closes the activity.
        currentStep--;
        updateSubtitle();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            updateSubtitle();
            // The Up arrow is sent through onBackPressed so the step counter goes down exactly as
            // it does for the system back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the subtitle text as a particular step is reached within an auto-post-email subflow
     */
    private void updateSubtitle() {
        // There is no default branch, so a step outside 1 to 4 leaves the current title in place.
        switch (currentStep) {
            case 1:
                setSubtitle(getString(R.string.SHARE_LIVE_TRACK_LINK));
                break;
            case 2:
                setSubtitle(getString(R.string.SHARE_AUTOMATICALLY));
                break;
            case 3:
                setSubtitle(getString(R.string.AUTOMATIC_EMAILS));
                break;
            case 4:
                setSubtitle(getString(R.string.ADD_RECIPIENT));
                break;
        }
    }

    private void setSubtitle(@NonNull String subtitle) {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            // The text is written as the action bar title, and nothing happens when the activity
            // has no support action bar.
            actionbar.setTitle(subtitle);
        }
    }
}
