/*
 * Shows a list of profile ids for one device and passes the one the user taps to the hosting
 * activity. setProfiles copies the ids and the workout type into the fragment and calls refresh.
 * refresh sets the app bar title from the workout type and redraws the list. The list's item
 * source reads profileIds directly, so the rows follow the last set given. Taps go from each
 * ProfileListItemView to itemListener and then to the activity as
 * SelectionListener.onProfileSelected; the delete, move and reorder callbacks do nothing.
 */
package com.ralrevio.boltcompanion.ui.profile2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.view.StdRecyclerView;

import app.log.Log2;
import app.ui.profile.list.ProfileListItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the profiles of one workout type so the host (BCProfilePmsCfgActivity) can fill one slot
 * of a PMS profile. The host sets the shown profiles with setProfiles.
 */
public class PmsCfgSelectionFragment extends StdFragment {

    @NonNull
    private static final String TAG = "BCProfilePmsCfgSelectionFragment";

    /**
     * The host activity must implement this; otherwise a tap is only logged as an error.
     */
    public interface SelectionListener {
        void onProfileSelected(int profileId);
    }

    @NonNull
    public static PmsCfgSelectionFragment newInstance(@NonNull String boltId) {
        PmsCfgSelectionFragment fragment = new PmsCfgSelectionFragment();
        Bundle args = new Bundle();
        args.putString("boltId", boltId);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    private String boltId = "";
    @NonNull
    private final List<Integer> profileIds = new ArrayList<>();
    /**
     * Stays -1 until setProfiles runs; refresh sets a title only for values of 0 or more.
     */
    private int workoutType = -1;
    @Nullable
    private StdRecyclerView profileList;

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Shows the given profiles of workoutType. selectionComplete tells whether enough slots are
     * already filled; the host asks for every slot anyway, so it is only logged.
     */
    public void setProfiles(int workoutType, @NonNull List<Integer> profileIds, boolean selectionComplete) {
        Log2.v(TAG, "setProfiles", workoutType, profileIds.size(), selectionComplete);
        this.workoutType = workoutType;
        // The given list is copied, so the host can change or reuse its own list afterwards
        // without changing what is shown.
        this.profileIds.clear();
        this.profileIds.addAll(profileIds);
        refresh();
    }

    private void refresh() {
        // Without a live activity the title is skipped and only the list is redrawn.
        Activity activity = getLiveActivity();
        if (activity != null && workoutType >= 0) {
            applyAppBarTitle(CruxWorkoutTypeUtils.getString(activity, workoutType));
        }
        // profileList is null before onCreateView and after onDestroyView. Ids set during those
        // times are kept and shown by the refresh at the end of onCreateView.
        if (profileList != null) {
            profileList.notifyDataChanged();
        }
    }

    private void onSelected(int profileId) {
        Activity activity = getLiveActivity();
        if (activity instanceof SelectionListener) {
            ((SelectionListener) activity).onProfileSelected(profileId);
        } else {
            Log2.error(TAG, "onSelected no listener");
        }
    }

    @NonNull
    private final ProfileListItemView.Listener itemListener = new ProfileListItemView.Listener() {
        @Override
        public void onItemClick(@Nullable String workoutId, int profileId) {
            onSelected(profileId);
        }

        // Profiles are only picked here, not deleted or moved.
        @Override
        public void onItemDelete(@Nullable String workoutId, int profileId) {
        }

        @Override
        public void onProfileMoved(int profileId) {
        }
    };

    @NonNull
    private final StdRecyclerView.ItemSource source = new StdRecyclerView.ItemSource() {
        @Override
        public int getItemCount() {
            return profileIds.size();
        }

        @Override
        public int getItemType(int position) {
            // Every row is the same kind of view.
            return 0;
        }

        // position indexes profileIds, whose size getItemCount reports.
        @Override
        public void bindItem(@NonNull StdRecyclerView.ItemHolder itemHolder, int position) {
            ((ProfileListItemView) itemHolder.getContentView()).bind(boltId, profileIds.get(position), false);
        }

        // Rows cannot be moved, swapped or removed here, so these methods do nothing.
        @Override
        public void moveItem(int fromPosition, int toPosition) {
        }

        @Override
        public void swapItems(int fromPosition, int toPosition) {
        }

        @Override
        public void removeItem(int position) {
        }

        @NonNull
        @Override
        public StdRecyclerView.ItemHolder createItem(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
            // Each row sends its clicks to itemListener, which forwards the profile id through
            // onSelected.
            ProfileListItemView view = new ProfileListItemView(context).setListener(itemListener);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new StdRecyclerView.ItemHolder(view, null);
        }

        @Override
        public void recycleItem(@NonNull StdRecyclerView.ItemHolder holder) {
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String bId = getArgumentsOrNew().getString("boltId");
        // A missing boltId falls back to an empty string, so the rows are never bound with null.
        boltId = (bId == null) ? "" : bId;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bc_profile_add_leg_fragment, container, false);
        profileList = findView(rootView, R.id.bc_pal_profile_list);
        profileList.init(false, 0, source);
        // The shared layout's add button has no use when picking an existing profile.
        findView(rootView, R.id.bc_pal_profiles_add).setVisibility(View.GONE);
        // Shows whatever setProfiles passed in before the view existed.
        refresh();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Dropping the view reference makes refresh skip the list until the view is created again.
        profileList = null;
        super.onDestroyView();
    }
}
