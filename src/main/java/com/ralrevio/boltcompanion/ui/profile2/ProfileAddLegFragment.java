/*
 * Shows the profiles stored for one bolt so the user can pick one as a multisport leg, or ask to
 * add a new one; both choices go to the hosting activity through LegSelectionListener. The bolt id
 * arrives in the arguments and is read in onCreate. onCreateView wires the list helper and the add
 * button, and onResume refreshes the list with the bolt id so it reflects profiles added
 * elsewhere.
 */
package com.ralrevio.boltcompanion.ui.profile2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.ui.profile.list.ProfileListHelper;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.view.StdRecyclerView;

public class ProfileAddLegFragment extends StdFragment {

    @NonNull
    public static String TAG = "BCProfileAddLegFragment";

    /**
     * onLegSelected receives the tapped row position; onAddClicked asks the activity to start
     * adding a profile.
     */
    public interface LegSelectionListener {
        void onLegSelected(int legNum);
        void onAddClicked();
    }

    @NonNull
    public static ProfileAddLegFragment newInstance(@NonNull String boltId) {
        ProfileAddLegFragment fragment = new ProfileAddLegFragment();
        Bundle args = new Bundle();
        args.putString("boltId", boltId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A no-op listener is returned when the activity is gone or does not implement the interface,
     * so clicks are only logged.
     */
    @NonNull
    private LegSelectionListener getListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof LegSelectionListener) {
            return (LegSelectionListener) activity;
        } else {
            Log2.error(getLogTag(), "getParent no parent");
            return new LegSelectionListener() {
                @Override
                public void onLegSelected(int pmsType) { }

                @Override
                public void onAddClicked() { }
            };
        }
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**********************************************************************************************
     *
     * LIFECYCLE
     *
     *********************************************************************************************/

    @NonNull
    private String boltId = "";
    @NonNull
    private final ProfileListHelper profileAdapter = new ProfileListHelper();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        Bundle args = getArgumentsOrNew();
        String bId = args.getString("boltId");
        // Stored as empty rather than null when the id is missing.
        this.boltId = (bId == null) ? "" : bId;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items already in the menu before the base class adds its own, so this screen does
        // not show actions from elsewhere.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.bc_profile_add_leg_fragment, container, false);

        applyAppBarTitle(R.string.rnnr_multisport_profile_add_leg);
        final StdRecyclerView profileList = findView(rootView, R.id.bc_pal_profile_list);
        // Row clicks report only the position, and deletion is ignored, so this screen never
        // removes profiles.
        profileAdapter.attach(profileList, new ProfileListHelper.Listener() {
            @Override
            public void onItemClick(String token, int pos) {
                // The row position is passed as the leg number, so the list order defines leg
                // numbering.
                getListener().onLegSelected(pos);
            }
            @Override
            public void onItemDelete(@Nullable String token, int pos) {
            }
        });
        profileAdapter.setShowDivider(true);

        UIButton addBtn = findView(rootView, R.id.bc_pal_profiles_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onAddClicked();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up a profile created after the add button took the user
        // away.
        profileAdapter.refresh(boltId, false, true);
    }
}
