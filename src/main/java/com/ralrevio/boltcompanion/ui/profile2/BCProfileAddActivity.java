/*
 * Runs the first step of adding a workout profile. It shows BCProfileAddFragment first, then
 * reacts to that fragment's callbacks. Choosing a template or duplicating a profile shows another
 * fragment inside this activity. Choosing a new profile or a PMS type opens a separate activity
 * and finishes this one. The system back key and the toolbar home button both go through
 * navigateBack, so both reset the title in the same way.
 */
package com.ralrevio.boltcompanion.ui.profile2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltActivity;

import app.log.Log2;

public class BCProfileAddActivity extends BoltActivity
        implements BCProfileAddFragment.OnProfileAddListener,
        ProfileAddFromTemplateFragment.ProfileAddFromTemplateListener,
        BoltAddProfileFragment.BoltProfileListener {
    @NonNull
    private static final String TAG = "BCProfileAddActivity";

    @Override
    public void onUseTemplateSelected( boolean showCustomMultiSportProfiles) {
        ProfileAddFromTemplateFragment fragment = ProfileAddFromTemplateFragment.newInstance(getBoltId(), showCustomMultiSportProfiles);
        showFragment(fragment, "BCProfileAddFromTemplateFragment", true);
    }

    @Override
    protected @Nullable Fragment createInitialFragment() {
        // The extra defaults to true when it is absent, but launch always sets it, so the value
        // normally comes from the caller.
        return BCProfileAddFragment.newInstance(getBoltId(), getStartIntent().getBooleanExtra("showCustomMultiSportProfiles", true));
    }

    @Override
    public void onDuplicateProfileSelected() {
        showFragment(BoltAddProfileFragment.newInstance(getBoltId()), "BCBoltAddProfileFragment", true);
    }

    @Override
    public void onNewProfileSelected(int multisportProfileId) {
        String boltId = getBoltId();

        // If the bolt lookup returns null, the error is only logged and the editor is not opened.
        BoltDevice bolt = getBolt(true);

        if (bolt != null) {
            BCProfileEditNewActivity.launch(this, bolt, multisportProfileId);
        } else {
            Log2.error(TAG, "showBCProfileEditFragment no bolt", boltId);
        }

        // Runs whether or not the editor was launched, so this activity always closes after a new
        // profile is chosen.
        finish();
    }

    @Override
    public void onPmsTypeSelected(int cruxPmsCfgType) {
        String boltId = getBoltId();

        BoltDevice bolt = getBolt(true);

        if (bolt != null) {
            BCProfilePmsCfgActivity.launch(this, bolt, cruxPmsCfgType);
        } else {
            Log2.error(TAG, "showPmsCfgActivity no bolt", boltId);
        }

        // As with a new profile, this activity finishes even when no bolt was found and nothing
        // was launched.
        finish();
    }

    private void navigateBack() {
        FragmentManager fm = getStdFragmentManager();
        // The title is reset only while fragment back stack entries exist, since only then is a
        // pushed fragment being left. With no entries, super.onBackPressed is reached without
        // touching the title.
        if (fm.getBackStackEntryCount() > 0) {
            // if adding profile then update page title
            setAppBarTitle(null, R.string.ADD_WORKOUT_PROFILE, 0);
        }
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item has a case. Every item, handled or not, returns true, so no item
        // selection reaches the superclass.
        switch (item.getItemId()) {
            case android.R.id.home: {
                navigateBack();
                return true;
            }
        }
        return true;
    }

    public static void launch(@NonNull Context ctx, @NonNull BoltDevice bolt, boolean showCustomMultiSportProfiles) {
        Intent intent = new Intent(ctx, BCProfileAddActivity.class);
        populateIntent2(intent, bolt);
        // The key must match the one read in createInitialFragment.
        intent.putExtra("showCustomMultiSportProfiles", showCustomMultiSportProfiles);
        ctx.startActivity(intent);
    }
}
