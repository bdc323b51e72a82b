/*
 * Edits a profile that already exists. createInitialFragment reads the profile's workout type and
 * opens either the multisport editor or the single-profile editor. It also stores the chosen tag
 * in currentFragmentTag, so getInitialTag returns the matching tag only after
 * createInitialFragment has run. The multisport editor calls back to open the leg picker, a single
 * leg's editor, the tutorial, or a new add flow. A picked leg is passed to the multisport fragment
 * found by tag, and the picker is then popped. Back and home restore the bolt title for the edited
 * profile before the default back handling runs.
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

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltProfileActivity;
import com.ralrevio.boltcompanion.ui.onboarding.BCTutorialRnnrActivity;
import com.ralrevio.crux.track.CruxWorkoutType;

import app.config2.StdCfgManager;
import app.log.Log2;

public class BCProfileEditExistingActivity extends BoltProfileActivity
        implements MultisportProfileEditFragment.Parent,
        ProfileAddLegFragment.LegSelectionListener {

    /**
     * Starts as the single-profile editor's tag. createInitialFragment switches it for multisport
     * profiles.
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
        // Passing false hides the custom multisport option in the add screen, because that
        // screen's fragment reads this flag.
        BCProfileAddActivity.launch(this, bolt, false);
    }

    @Override
    public void showAddLegFragment() {
        showFragment(ProfileAddLegFragment.newInstance(getBoltId()),
                ProfileAddLegFragment.TAG,
                true);
    }

    @Override
    public void onLegSelected(int profileId) {
        FragmentManager fragmentManager = getStdFragmentManager();
        // The tag must equal the one set in createInitialFragment. When the initial editor was the
        // single-profile one, the lookup returns null and the chosen leg is dropped after a log
        // line.
        MultisportProfileEditFragment multisportProfileEditFragment = (MultisportProfileEditFragment) fragmentManager.findFragmentByTag("BCProfileEditMultisportFragment");
        if (multisportProfileEditFragment == null) {
            Log2.error(getLogTag(), "could not find BCProfileEditMultisportFragment");
            return;
        }
        multisportProfileEditFragment.addLeg(profileId);
        // Pops the leg picker that showAddLegFragment pushed, returning to the multisport editor.
        fragmentManager.popBackStack();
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
        // Uses the same tag as the default single-profile editor.
        showFragment(ProfileEditFragment.newInstance(getBoltId(), profileId), "BCProfileEditFragment", true);
    }

    @Override
    public void closeProfileEditFragment() {
        // A close request from the editor ends the whole activity.
        finish();
    }

    @Override
    public void onBackPressed() {
        showBoltTitle(getProfileIdToEdit());
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.bc_profile_edit_activity, menu);
        // Returning false keeps the menu from being shown. The menu appears only when the profile
        // id to edit is negative.
        return getProfileIdToEdit() < 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Sets the title here, and onBackPressed then sets the same title again before
                // going back.
                showBoltTitle(getProfileIdToEdit());
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        int profileId = getProfileIdToEdit();

        showBoltTitle(profileId);

        // The stored workout type alone decides which editor opens. Only a multisport type gives
        // the multisport editor, and everything else falls through to ProfileEditFragment.
        int cruxWorkoutType = StdCfgManager.getInstance().getWorkoutType(getBoltId(), profileId);

        boolean isMultisport = CruxWorkoutType.isMultiSport(cruxWorkoutType);
        if (isMultisport) {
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
        return "BCProfileEditExistingActivity";
    }

    public static void launch(@NonNull Context ctx, @NonNull BoltDevice bolt, int profileId) {
        Intent intent = new Intent(ctx, BCProfileEditExistingActivity.class);
        BoltProfileActivity.putProfileExtras(intent, bolt, profileId);
        ctx.startActivity(intent);
    }
}
