/*
 * Builds a PMS profile that combines one app profile for each workout type that the PMS config
 * type from the intent requires. onCreate creates one slot per required workout type. A slot is
 * filled automatically when the bolt has zero matching profiles (a new profile is created) or
 * exactly one. Slots with several candidates are left for the user. On every onResume and after
 * every selection, checkNextProfile sends the first unfilled slot's candidates to the selection
 * fragment. Once every slot is filled, it creates the PMS profile and opens
 * BCProfileEditNewActivity. All selection state is held in workoutSlots.
 */
package com.ralrevio.boltcompanion.ui.profile2;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltActivity;
import com.ralrevio.crux.track.CruxPmsCfgType;
import com.ralrevio.crux.track.CruxPmsCfgTypeUtils;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;

import app.config2.StdCfgManager;
import app.log.Log2;

import java.util.ArrayList;
import java.util.List;

public class BCProfilePmsCfgActivity extends BoltActivity implements
        PmsCfgSelectionFragment.SelectionListener {
    private static final String TAG = "BCProfilePmsCfgActivity";

    private int pmsCfgType;

    /**
     * One required workout type together with the profile ids of that type that the user can
     * choose from.
     */
    private static class WorkoutTypeSlot {
        final int workoutType;
        @NonNull
        final List<Integer> profileIds = new ArrayList<>();

        // Initially selectedProfileId will either be null or match the single element in profileIds
        // But once the user has made selection this value will persist until the whole task is complete

        @Nullable
        Integer selectedProfileId;

        WorkoutTypeSlot(@NonNull Integer workoutType, @NonNull List<Integer> profileIds) {
            this.workoutType = workoutType;
            // Copies the ids into this slot's own list instead of keeping the caller's list.
            this.profileIds.addAll(profileIds);
        }
    }

    @NonNull
    private final List<WorkoutTypeSlot> workoutSlots = new ArrayList<>();

    @NonNull
    private String boltId = "";

    private void checkNextProfile() {
        WorkoutTypeSlot slot = findUnselectedSlot();
        if (slot != null) {
            Fragment currentFragment = getStdFragmentManager().findFragmentByTag("BCProfilePmsCfgSelectionFragment");
            if (currentFragment instanceof PmsCfgSelectionFragment) {
                PmsCfgSelectionFragment fragment = (PmsCfgSelectionFragment) currentFragment;
                // Shows the candidates of the first unfilled slot. The fragment is found by the
                // tag that getInitialTag returns.
                fragment.setProfiles(slot.workoutType, slot.profileIds, isSelectionComplete());
            } else {
                Log2.error(TAG, "processProfileSelectionItem BCProfilePmsCfgSelectionFragment not found");
            }
        } else {
            // No more profiles to process
            List<Integer> profileIds = new ArrayList<>();
            for (WorkoutTypeSlot workoutTypeSlot : workoutSlots) {
                profileIds.add(workoutTypeSlot.selectedProfileId);
            }
            String pmsProfileName = CruxPmsCfgTypeUtils.getString(this, pmsCfgType);

            int profileId = StdCfgManager.getInstance().addPmsProfile(boltId, pmsProfileName, pmsCfgType, profileIds);
            BoltDevice bolt = getBolt(true);
            if (bolt != null) {
                BCProfileEditNewActivity.launch(this, bolt, profileId);
            } else {
                Log2.error(TAG, "checkNextProfile no bolt");
                // Returns before finish, so this activity stays open when no bolt is found even
                // though the PMS profile was already added.
                return;
            }
            finish();
        }
    }

    @Nullable
    private WorkoutTypeSlot findUnselectedSlot() {
        for (WorkoutTypeSlot item : workoutSlots) {
            if (item.selectedProfileId == null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Counts the filled slots. Type 0 needs at least two, and any other type needs one. For
     * example, with 3 slots and 1 filled, type 0 gives false and any other type gives true.
     */
    private boolean isSelectionComplete() {
        int numFilled = 0;
        for (WorkoutTypeSlot workoutSlot : workoutSlots) {
            if (workoutSlot.selectedProfileId != null) {
                numFilled++;
            }
        }

        if (pmsCfgType == 0) {
            return numFilled >= 2;
        }

        return numFilled >= 1;
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);

        Intent intent = getStartIntent();
        // -1 when the extra is absent. launch always sets it.
        pmsCfgType = intent.getIntExtra("pmsCfgType", -1);
        boltId = getBoltId();

        List<Integer> collectedProfileIds = StdCfgManager.getInstance().getProfileIds(boltId, false, false);

        {
            List<Integer> workoutTypes = CruxPmsCfgType.getWorkoutTypes(pmsCfgType);
            for (Integer workoutType : workoutTypes) {
                List<Integer> profileIds = new ArrayList<>();
                for (Integer profileId : collectedProfileIds) {
                    int ww = StdCfgManager.getInstance().getWorkoutType(boltId, profileId);
                    // workoutType is an Integer and ww an int, so == unboxes and compares the
                    // values.
                    if (workoutType == ww) {
                        profileIds.add(profileId);
                    }
                }
                WorkoutTypeSlot slot = new WorkoutTypeSlot(workoutType, profileIds);

                // Can we auto fill the slot
                int numProfiles = slot.profileIds.size();
                // For example, 0 matching profiles creates and selects a new one, 1 selects that
                // one, and 2 or more leave selectedProfileId null for the user to pick.
                if (numProfiles == 0) {
                    // No profile for this workout type
                    String profileName = CruxWorkoutTypeUtils.getString(getAppContext(), slot.workoutType);
                    int newProfileId = StdCfgManager.getInstance().addAppProfile(boltId, profileName, slot.workoutType);
                    slot.selectedProfileId = newProfileId;
                } else if (numProfiles == 1) {
                    // Only one profile for this workout type
                    slot.selectedProfileId = slot.profileIds.get(0);
                }
                workoutSlots.add(slot);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate runs before onResume, so the slots exist before the first check. The check runs
        // again on every later resume.
        checkNextProfile();
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        return PmsCfgSelectionFragment.newInstance(getBoltId());
    }

    @Nullable
    @Override
    protected String getInitialTag() {
        return "BCProfilePmsCfgSelectionFragment";
    }

    @Override
    public void onProfileSelected(int profileId) {
        // The fragment always shows the first unfilled slot, so the selection belongs to that
        // slot.
        WorkoutTypeSlot item = findUnselectedSlot();

        if (item == null) {
            Log2.error(TAG, "onProfileSelected item null, but shouldn't be");
            return;
        }

        item.selectedProfileId = profileId;

        for (WorkoutTypeSlot workoutSlot : workoutSlots) {
            // WorkoutTypeSlot does not override equals, so this is an identity test that skips
            // only the slot just filled.
            if (workoutSlot.equals(item)) {
                continue;
            }
            // A workout type that appears in several slots is asked only once. For example, with
            // slots of types [A, B, A], picking profile 7 for the first A also fills the third
            // slot.
            if (workoutSlot.workoutType == item.workoutType) {
                workoutSlot.selectedProfileId = profileId;
            }
        }

        checkNextProfile();
    }

    public static void launch(@NonNull Context ctx, @NonNull BoltDevice bolt, int pmsCfgType) {
        Intent intent = new Intent(ctx, BCProfilePmsCfgActivity.class);
        populateIntent2(intent, bolt);
        // The key must match the one read in onCreate.
        intent.putExtra("pmsCfgType", pmsCfgType);
        ctx.startActivity(intent);
    }
}
