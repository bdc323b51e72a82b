/*
 * Fills a StdRecyclerView with the profiles of one workout read from StdCfgManager and saves drag
 * reorders back to it. refresh builds two lists: allProfileIds holds every distinct id in stored
 * order, and profileIds holds the subset shown as rows after filtering. Row clicks and deletes
 * pass through itemListener to the Listener given in attach. A drag moves the id in both lists and
 * then stores the full list, so ids left out of the rows keep their place in the saved order.
 * attach has to run before refresh.
 */
package app.ui.profile.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.managers.DividerDecoration;
import com.ralrevio.support.view.StdRecyclerView;

import app.config2.StdCfgManager;
import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import app.util2.SafeList;

/**
 * Fills a StdRecyclerView with ProfileListItemView rows for the profiles of a workout.
 * <p>
 * Multisport profiles can be left out of the list.
 * <p>
 * Rows can be dragged to change the stored order of the profiles.
 */
public class ProfileListHelper {

    @NonNull
    private static final String TAG = "UIProfileListHelper";

    /**
     * Every distinct id from the last refresh in stored order, hidden ones included; this is the
     * list saved after a drag.
     */
    @NonNull
    private final SafeList<Integer> allProfileIds = new SafeList<>();

    /**
     * Ids shown as rows; index n is row n.
     */
    @NonNull
    private final SafeList<Integer> profileIds = new SafeList<>();

    /**
     * Given to each row; it forwards clicks and deletes to the outer listener when one is set, and
     * does not forward moves, since swapItems saves the new order itself.
     */
    @NonNull
    private final ProfileListItemView.Listener itemListener = new ProfileListItemView.Listener() {

        @Override
        public void onItemClick(@Nullable String workoutId, int profileId) {
            if (listener != null) {
                listener.onItemClick(workoutId, profileId);
            }
        }

        @Override
        public void onItemDelete(@Nullable String workoutId, int profileId) {
            if (listener != null) {
                listener.onItemDelete(workoutId, profileId);
            }
        }

        @Override
        public void onProfileMoved(int profileId) {

        }
    };

    @NonNull
    private final StdRecyclerView.ItemSource adapter = new StdRecyclerView.ItemSource() {

        @Override
        public int getItemCount() {
            return profileIds.size();
        }

        @Override
        public int getItemType(int position) {
            return 0;
        }

        @Override
        public void bindItem(@NonNull StdRecyclerView.ItemHolder itemHolder, int position) {
            int profileId = profileIds.get(position);
            ProfileListItemView profileListItemView = (ProfileListItemView) itemHolder.getContentView();
            profileListItemView.bind(workoutId, profileId, editMode);
        }

        @Override
        public void moveItem(int fromPosition, int toPosition) {
        }

        // Called for each one-step drag. Example: allProfileIds [A,X,B,C] with X hidden and rows
        // [A,B,C]; dragging row 2 (C) to row 1 (B) makes the rows [A,C,B]. t1 is 3 and t2 is 2, so
        // removing C and inserting it at 2 gives [A,X,C,B], and X keeps its place.
        @Override
        public void swapItems(int fromPosition, int toPosition) {
            Log2.v(TAG, "onStdRecyclerItemMoved", fromPosition, toPosition);

            Integer p1 = profileIds.get(fromPosition);
            Integer p2 = profileIds.get(toPosition);

            profileIds.remove(fromPosition);
            profileIds.add(toPosition, p1);

            // Also move p1 within allProfileIds, which also holds the ids left out of the visible list
            int t1 = allProfileIds.indexOf(p1);
            int t2 = allProfileIds.indexOf(p2);

            allProfileIds.remove(t1);
            allProfileIds.add(t2, p1);

            // The full list, hidden ids included, is written for this workout id on every step of
            // a drag.
            StdCfgManager.getInstance().setProfileIds(workoutId, allProfileIds);
        }

        @Override
        public void removeItem(int position) {
        }

        @Override
        @NonNull
        public StdRecyclerView.ItemHolder createItem(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
            // Rows report to itemListener, which reads the listener field when an event happens,
            // so rows created before attach sets a listener still reach it.
            ProfileListItemView view = new ProfileListItemView(context).setListener(itemListener);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new StdRecyclerView.ItemHolder(view, view.getDragView());
        }

        @Override
        public void recycleItem(@NonNull StdRecyclerView.ItemHolder holder) {
        }
    };

    private boolean showDivider = false;

    private boolean editMode;

    @Nullable
    private String workoutId;

    @Nullable
    private Listener listener;

    private StdRecyclerView recyclerView;

    public interface Listener {
        void onItemClick(@Nullable String workoutId, int profileId);

        void onItemDelete(@Nullable String workoutId, int profileId);
    }

    /**
     * Counts visible rows as of the last refresh; hidden and repeated ids are not counted.
     */
    public int getProfileCount() {
        return profileIds.size();
    }

    /**
     * Must run before refresh; the listener may be null, and then row clicks and deletes are
     * dropped.
     */
    public void attach(@NonNull StdRecyclerView recyclerView, Listener listener) {
        this.recyclerView = recyclerView;
        this.listener = listener;
        recyclerView.init(false, 0, adapter);
    }

    public void refresh(@Nullable String workoutId, boolean editMode, boolean excludeMultiSport) {
        // Without attach there is no view, so this reports an assertion and returns with nothing
        // changed.
        if (recyclerView == null) {
            Log2.reportAssertion();
            return;
        }

        this.workoutId = workoutId;
        this.editMode = editMode;

        StdCfgManager cfgManager = StdCfgManager.getInstance();

        profileIds.clear();
        allProfileIds.clear();
        // The two flags are passed straight to the manager; each id's workout type is read before
        // the duplicate check.
        for (Integer i : cfgManager.getProfileIds(workoutId, true, true)) {

            int workoutType = cfgManager.getWorkoutType(workoutId, i);

            // A repeated id is skipped for both lists, so its first occurrence keeps its place and
            // later ones are dropped.
            if (allProfileIds.contains(i)) {
                continue;
            }

            allProfileIds.add(i);

            // Excluded multisport ids are kept in allProfileIds but not shown
            if (excludeMultiSport && CruxWorkoutType.isMultiSport(workoutType)) {
                continue;
            }

            // Ids 65535 and 65534 are kept in allProfileIds but not shown
            if ((i == 65535) ||
                    (i == 65534)) {
                continue;
            }

            profileIds.add(i);
        }

        // With no visible rows the view is hidden, even when allProfileIds still holds hidden ids.
        if (profileIds.size() == 0) {
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }

        Log2.v(TAG, "refreshView", profileIds.size(), "profileIds");
        Context context = recyclerView.getContext();

        // The decoration gets the visible row count, so 5 shown rows give 5; nothing is built
        // unless setShowDivider(true) was called first.
        if (showDivider && (context != null)) {
            int startAt = profileIds.size();
            Drawable dividerDrawable = ContextCompat.getDrawable(context, R.drawable.uiitem_divider);
            DividerDecoration decoration = new DividerDecoration(context, LinearLayout.VERTICAL, dividerDrawable, startAt, false, false);
            decoration.setDrawOver(true);
            decoration.setItemCount(startAt);
            // Added only while the view holds at most one decoration, so once two are attached,
            // later refreshes add no more.
            if (recyclerView.getItemDecorationCount() <= 1) {
                recyclerView.addItemDecoration(decoration);
            }
        }

        // Rebinds every row so the new workout id and edit mode reach all of them.
        recyclerView.notifyDataChanged();
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }

}
