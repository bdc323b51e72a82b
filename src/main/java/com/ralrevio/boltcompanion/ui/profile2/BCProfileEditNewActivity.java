/*
 * Edits a profile that was just created, where the id -1 stands for a new custom multisport
 * profile that is not yet stored. The opening editor is chosen as in the existing-profile
 * activity, except that -1 always opens the multisport editor. Back, home and a picked leg all go
 * through handleBackNavigation. That method pops a pushed page when one exists. On the first page
 * it asks for confirmation, then deletes the new profile and finishes. The OK menu item finishes
 * without deleting, which keeps the profile. The home icon shows a back arrow over a pushed page
 * and a cancel icon on the first page.
 */
package com.ralrevio.boltcompanion.ui.profile2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltProfileActivity;
import com.ralrevio.boltcompanion.ui.onboarding.BCTutorialRnnrActivity;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.view.Dialogs;

import app.config2.StdCfgManager;
import app.log.Log2;

public class BCProfileEditNewActivity extends BoltProfileActivity
        implements MultisportProfileEditFragment.Parent,
        ProfileAddLegFragment.LegSelectionListener {

    /**
     * Starts as the single-profile editor's tag. createInitialFragment switches it for multisport
     * or -1 profiles.
     */
    @NonNull
    private String currentFragmentTag = "BCProfileEditFragment";

    @Override
    public void onAddClicked() {
        BoltDevice bolt = getBolt(true);
        if (bolt == null) {
            Log2.error(getLogTag(), "onAddWorkoutProfileClicked no bolt");
            return;
        }
        BCProfileAddActivity.launch(this, bolt, false);
    }

    @Override
    public void showAddLegFragment() {
        showFragment(ProfileAddLegFragment.newInstance(getBoltId()), ProfileAddLegFragment.TAG, true);
    }

    @Override
    public void onLegSelected(int profileId) {
        // The tag must match the one set in createInitialFragment. The single-profile path has no
        // such fragment, so the lookup can return null.
        MultisportProfileEditFragment multisportProfileEditFragment = (MultisportProfileEditFragment) getStdFragmentManager().findFragmentByTag("BCProfileEditMultisportFragment");

        if (multisportProfileEditFragment == null) {
            Log2.error(getLogTag(), "could not find BCProfileEditMultisportFragment");
            return;
        }
        multisportProfileEditFragment.addLeg(profileId);

        // Returns through the shared back logic. With the leg picker on the back stack, this pops
        // the picker and restores the title.
        handleBackNavigation();
    }

    @Override
    public void showMultisportTutorial() {
        BoltDevice bolt = getBolt(true);
        if (bolt == null) {
            Log2.error(getLogTag(), "Could not show multisport tutorial as bolt was not found");
            return;
        }

        BCTutorialRnnrActivity.start(this, bolt, true);
    }

    @Override
    public void showSingleLegProfile(int profileId) {
        Log2.verbose(getLogTag(), "showSingleLegProfile with profileId " + profileId);
        showBoltTitle(profileId);
        showFragment(ProfileEditFragment.newInstance(getBoltId(), profileId), "BCProfileEditFragment", true);
    }

    /**
     * Leaving this editor goes only through the back and OK paths.
     */
    @Override
    public void closeProfileEditFragment() {
        // Nothing to do
    }


    /**
     * The back stack count picks the path. For example, with one pushed page (count 1) the title
     * is restored and the page popped. With count 0 the discard dialog appears.
     */
    private void handleBackNavigation() {
        if (getStdFragmentManager().getBackStackEntryCount() > 0) {
            // a page has been pushed onto the stack - handle the back
            int profileId = getProfileIdToEdit();
            // A -1 profile is not stored, so it has no bolt title, and the fixed Multisport string
            // is used instead.
            if (profileId == -1) {
                setAppBarTitle(getString(R.string.Multisport), 0, 0);
            } else {
                showBoltTitle(profileId);
            }
            // Calls the superclass directly, because this class's onBackPressed calls
            // handleBackNavigation, and calling it here would recurse.
            super.onBackPressed();
        } else {
            // no pages have been pushed onto the back stack
            // dismiss the profile editor
            Dialogs.showOkCancelDialog(this,
                    0,
                    getString(R.string.rnnr_multisport_profile_Discard_profile),
                    getString(R.string.are_you_sure),
                    new Dialogs.ButtonCallback() {
                        @Override
                        protected void onPositive() {
                            // -1 means nothing was stored, so only a real id is removed before
                            // finishing. Cancel leaves both the profile and the activity as they
                            // are.
                            int profileId = getProfileIdToEdit();
                            if (profileId != -1) {
                                Log2.verbose(getLogTag(), "handleBackNavigation - removing profile with id " + profileId);
                                StdCfgManager.getInstance().removeAppProfile(getBoltId(), profileId);
                            }
                            finish();
                        }
                    });
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        Log2.verbose(getLogTag(), "onSupportNavigateUp");
        handleBackNavigation();
        // Returns false after the back logic has already run.
        return false;
    }

    @Override
    public void onBackPressed() {
        Log2.verbose(getLogTag(), "onBackPressed");
        handleBackNavigation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        {
            // set up the toolbar
            // configure the toolbar back arrow or dark cancel icon as appropriate
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                FragmentManager fm = getStdFragmentManager();
                // Each pushed page counts as one entry. For example, one entry gives the back
                // arrow and zero gives the cancel icon that leads to the discard dialog.
                int numDismissableFragments = fm.getBackStackEntryCount();
                actionBar.setHomeAsUpIndicator(numDismissableFragments > 0 ? R.drawable.ic_arrow_back_black_24dp : R.drawable.ic_dark_cancel_icon);
            }
        }
        getMenuInflater().inflate(R.menu.bc_profile_edit_new_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Finishes without calling removeAppProfile, so the new profile is kept. This case
            // still returns false.
            case R.id.bc_pena_ok:
                finish();
                return false;
            default:
                return false;
        }
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        int profileId = getProfileIdToEdit();
        // Skips the title for -1, since there is no stored profile to take it from.
        if (profileId != -1) {
            showBoltTitle(profileId);
        }

        // The workout type is queried even for -1. The -1 check below picks the multisport editor
        // whatever this returns.
        int cruxWorkoutType = StdCfgManager.getInstance().getWorkoutType(getBoltId(), profileId);

        boolean isMultisport = CruxWorkoutType.isMultiSport(cruxWorkoutType);
        if (isMultisport || profileId == -1) {
            currentFragmentTag = "BCProfileEditMultisportFragment";
            return MultisportProfileEditFragment.newInstance(getBoltId(), profileId);
        }
        return ProfileEditFragment.newInstance(getBoltId(), profileId);
    }

    @NonNull
    @Override
    protected String getInitialTag() {
        return currentFragmentTag;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return "BCProfileEditNewActivity";
    }

    public static void launch(@NonNull Context ctx, @NonNull BoltDevice bolt, int profileId) {
        Intent intent = new Intent(ctx, BCProfileEditNewActivity.class);
        BoltProfileActivity.putProfileExtras(intent, bolt, profileId);
        ctx.startActivity(intent);
    }

}
