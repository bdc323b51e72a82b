/*
 * Shows the four ways to add a profile and reports the user's choice to the host activity through
 * OnProfileAddListener. onCreate reads the bolt id and the custom multisport flag that newInstance
 * stored, so onCreateView depends on onCreate having run first. Each click looks up the bolt again
 * by id. A null result ends that click with only a log line. The new-profile option creates the
 * profile in StdCfgManager before it notifies the host, while the custom multisport option sends
 * the id -1 and creates nothing.
 */
package com.ralrevio.boltcompanion.ui.profile2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIItemActionLine2;
import com.ralrevio.support.ui.common.UIItemView;

import app.config2.StdCfgManager;
import app.log.Log2;

public class BCProfileAddFragment extends StdFragment {

    /**
     * Callbacks the host activity must implement to receive this fragment's choices.
     */
    public interface OnProfileAddListener {

        void onUseTemplateSelected(boolean showMultisportProfile);

        void onDuplicateProfileSelected();

        void onNewProfileSelected(int multisportProfileId);
    }

    /**
     * Returns the live activity when it implements the interface. Otherwise it logs and returns a
     * listener whose methods do nothing, so a click then has no effect instead of failing on a
     * cast.
     */
    @NonNull
    private OnProfileAddListener getParentListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof OnProfileAddListener) {
            return (OnProfileAddListener) activity;
        }
        Log2.error(FRAGMENT_TAG, "getParent no parent");
        return new OnProfileAddListener() {
            @Override
            public void onUseTemplateSelected( boolean showMultisportProfile) {

            }

            @Override
            public void onDuplicateProfileSelected() {

            }

            @Override
            public void onNewProfileSelected(int multisportProfileId) {

            }
        };
    }
    /**
     * Used as this fragment's log tag.
     */
    @NonNull
    public static final String FRAGMENT_TAG = "BCProfileEditFragment";

    /**
     * The argument keys must match those read in onCreate.
     */
    @NonNull
    public static BCProfileAddFragment newInstance(@NonNull String boltId, boolean showCustomMultiSportProfiles) {
        BCProfileAddFragment fragment = new BCProfileAddFragment();
        Bundle bundle = new Bundle();
        bundle.putString("boltId", boltId);
        bundle.putBoolean("showCustomMultiSportProfiles", showCustomMultiSportProfiles);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Empty until onCreate runs, and it stays empty if the argument is missing.
     */
    @NonNull
    private String boltId = "";

    private boolean showCustomMultiSportProfiles;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.verbose(FRAGMENT_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        Bundle args = getArgumentsOrNew();

        // A missing boltId becomes the empty string, so the field is never null.
        String tmp = args.getString("boltId");
        boltId = tmp != null ? tmp : "";
        // Bundle.getBoolean returns false when the key is absent, which would hide the custom
        // multisport option. newInstance always sets the key.
        showCustomMultiSportProfiles = args.getBoolean("showCustomMultiSportProfiles");

        Log2.verbose(FRAGMENT_TAG, "onCreate", boltId);

        applyAppBarTitle(R.string.ADD_WORKOUT_PROFILE);
    }

    @Override
    public @Nullable
    View onCreateView(final @NonNull LayoutInflater inflater,
                      final @Nullable ViewGroup container,
                      final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bc_rnnr_add_profile_fragment, container, false);

        UIItemActionLine2 useTemplate = StdFragment.findView(rootView, R.id.bc_rapf_use_template);
        useTemplate.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView v) {
                Log2.verbose(FRAGMENT_TAG, "onUseTemplate clicked");

                // The bolt is looked up at click time rather than cached, so each click checks
                // again whether the bolt is available.
                BoltDevice bolt = BCSensorManager
                        .getInstance4()
                        .getBoltByBoltId(boltId, true);
                if (bolt == null) {
                    Log2.error(FRAGMENT_TAG, "onUseTemplateClicked no bolt", boltId);
                    return;
                }

                // Passes the flag on so the template screen shows custom multisport profiles under
                // the same condition as this one.
                getParentListener().onUseTemplateSelected(showCustomMultiSportProfiles);
            }
        });

        UIItemActionLine2 duplicateProfile = StdFragment.findView(rootView, R.id.bc_rapf_duplicate);
        duplicateProfile.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView v) {
                Log2.verbose(FRAGMENT_TAG, "onDuplicateProfileClicked");

                BoltDevice bolt = BCSensorManager
                        .getInstance4()
                        .getBoltByBoltId(boltId, true);
                if (bolt == null) {
                    Log2.error(FRAGMENT_TAG, "onDuplicateProfileClicked no bolt", boltId);
                    return;
                }

                getParentListener().onDuplicateProfileSelected();
            }
        });
        UIItemActionLine2 useNewProfile = StdFragment.findView(rootView, R.id.bc_rapf_use_create_profile);
        useNewProfile.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView v) {
                Log2.verbose(FRAGMENT_TAG, "onAddNewProfileClicked");

                BoltDevice bolt = BCSensorManager
                        .getInstance4()
                        .getBoltByBoltId(boltId, true);
                if (bolt == null) {
                    Log2.error(FRAGMENT_TAG, "onAddNewProfileClicked no bolt", boltId);
                    return;
                }

                // The new profile is named from the NEW_PROFILE string resource.
                String profileName = getStringRes(R.string.NEW_PROFILE);
                // The profile is stored before the host is told, so the host receives an id that
                // already exists. 47 is passed as the third argument exactly as written.
                int profileId = StdCfgManager.getInstance().addAppProfile(boltId, profileName, 47);

                getParentListener().onNewProfileSelected(profileId);
            }
        });
        UIItemActionLine2 addCustomMultiSportProfiles = StdFragment.findView(rootView, R.id.bc_rapf_custom_multisport_profile);
        // Reads the flag set in onCreate. With false, the row is GONE and its click handler can
        // never fire.
        addCustomMultiSportProfiles.setVisibility(showCustomMultiSportProfiles ? View.VISIBLE : View.GONE);
        addCustomMultiSportProfiles.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView v) {
                Log2.verbose(FRAGMENT_TAG, "onAddCustomMultisportProfilesClicked");

                BoltDevice bolt = BCSensorManager
                        .getInstance4()
                        .getBoltByBoltId(boltId, true);
                if (bolt == null) {
                    Log2.error(FRAGMENT_TAG, "onAddCustomMultisportProfilesClicked no bolt", boltId);
                    return;
                }

                // Sends -1 instead of creating a profile. BCProfileEditNewActivity treats -1 as a
                // new multisport profile: it opens the multisport editor and skips the per-profile
                // title.
                getParentListener().onNewProfileSelected(-1);
            }
        });
        return rootView;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return FRAGMENT_TAG;
    }
}
