/*
 * Lists the existing profiles for one app token and, when one is tapped, clones it through the
 * shared config manager and hands the new profile id to the hosting activity. The token comes in
 * the arguments bundle built by newInstance and is read in onCreate. onCreateView attaches the
 * list helper, and onResume refreshes it, so the rows reflect profile changes made while the
 * fragment was hidden. A row click goes from the helper's listener to onProfileClicked, which uses
 * the row position as the source profile index.
 */
package com.ralrevio.boltcompanion.ui.profile2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.config2.StdCfgManager;
import app.ui.profile.list.ProfileListHelper;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.view.StdRecyclerView;

public class BoltAddProfileFragment extends StdFragment {

    @NonNull
    public final static String TAG = "BCBoltAddProfileFragment";

    /**
     * Callback the hosting activity implements to receive the id of the profile created by
     * cloning.
     */
    public interface BoltProfileListener {
        void onNewProfileSelected(int profileId);
    }

    /**
     * The token is stored under "appToken" and read back in onCreate, so it survives fragment
     * re-creation.
     */
    @NonNull
    public static BoltAddProfileFragment newInstance(@NonNull String appToken) {
        BoltAddProfileFragment fragment = new BoltAddProfileFragment();
        Bundle args = new Bundle();
        args.putString("appToken", appToken);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Falls back to a no-op listener when the activity is gone or does not implement the
     * interface, so a late click is logged and dropped instead of throwing.
     */
    @NonNull
    private BoltProfileListener getListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof BoltProfileListener) {
            return (BoltProfileListener) activity;
        } else {
            Log2.error(TAG, "getParent no parent");
            return new BoltProfileListener() {
                @Override
                public void onNewProfileSelected(int profileId) {
                }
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

    @Nullable
    private String appToken;

    /**
     * The helper owns the list view binding and is reused for the fragment's whole life, across
     * view re-creation.
     */
    @NonNull
    private final ProfileListHelper profileAdapter = new ProfileListHelper();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArgumentsOrNew();
        // May be null if the fragment was created without newInstance; it is passed on as is.
        this.appToken = args.getString("appToken");
        
        applyAppBarTitle(R.string.DUPLICATE_PROFILE);
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.bc_profile_duplicate_fragment, container, false);
        final StdRecyclerView listView = findView(rootView, R.id.bc_pdf_profileView);

        // Only clicks are handled; delete is a no-op, so this screen cannot remove profiles.
        profileAdapter.attach(listView, new ProfileListHelper.Listener() {
            @Override
            public void onItemClick(String token, int pos) {
                onProfileClicked(pos);
            }
            @Override
            public void onItemDelete(@Nullable String token, int pos) {
            }
        });
        profileAdapter.setShowDivider(true);
        
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume rather than once keeps the list current after returning from
        // other screens.
        reloadProfiles();
    }

    private void reloadProfiles() {
        // Skips the refresh when no live activity is attached.
        if (getLiveActivity() == null) {
            return;
        }
        profileAdapter.refresh(appToken, false, false);
    }

    /**********************************************************************************************
     *
     * HELPERS
     *
     *********************************************************************************************/

    protected void onProfileClicked(int profilePos) {
        Log2.verbose(TAG, "onProfileClicked", Integer.valueOf(profilePos));

        final StdCfgManager cfgMgr = StdCfgManager.getInstance();
        // The clicked position is used directly as the index of the profile to copy, so the list
        // order must match the config manager's profile order.
        final int destAppProfileId = cfgMgr.cloneAppProfile(appToken, profilePos);

        getListener().onNewProfileSelected(destAppProfileId);
    }
}
