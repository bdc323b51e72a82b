/*
 * Shows the profile ids of a multisport config object as draggable rows in a StdRecyclerView and
 * writes drag reorders back into that config. attach must run first: it stores the recycler view,
 * the config and the row listener, and hands the item source to the view. refresh then copies the
 * config's ids into a local list and stores the workout id and edit mode that each bound row
 * reads, then tells the view its data changed. A swap moves the id in the config and in the local
 * list the same way, so row positions keep matching config positions.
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

import com.ralrevio.crux.codecs.bolt.CruxBoltPmsCfg;
import com.ralrevio.support.managers.DividerDecoration;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;

public class MultisportProfileListHelper {

    @NonNull
    private static final String TAG = "UIMultisportProfileListHelper";

    /**
     * Local copy of the config's ids, refilled by each refresh; index n in this list is row n.
     */
    @NonNull
    private List<Integer> mProfileIds = new ArrayList<>();

    /**
     * Item source handed to the view in attach; it reads the helper's fields at call time, so
     * values set by refresh show up on the next bind.
     */
    @NonNull
    private final StdRecyclerView.ItemSource mAdapter = new StdRecyclerView.ItemSource() {

        @Override
        public int getItemCount() {
            return mProfileIds.size();
        }

        @Override
        public int getItemType(int position) {
            // A single row type is used, so every row is built the same way by createItem.
            return 0;
        }

        @Override
        public void bindItem(@NonNull StdRecyclerView.ItemHolder itemHolder, int position) {
            int profileId = mProfileIds.get(position);
            ProfileListItemView profileListItemView = (ProfileListItemView) itemHolder.getContentView();
            profileListItemView.bind(mWorkoutId, profileId, mEditMode);
        }

        @Override
        public void moveItem(int fromPosition, int toPosition) {
        }

        // Called for each one-step drag. For fromPosition 2 and toPosition 3, the id at index 2
        // moves to index 3 in the config and in mProfileIds, and the listener then gets the id now
        // stored at index 3 in the config, which is the dragged one.
        @Override
        public void swapItems(int fromPosition, int toPosition) {

            Log2.v(TAG, "onStdRecyclerItemMoved", fromPosition, toPosition);

            mConfig.moveProfile(fromPosition, toPosition);
            mProfileIds.add(toPosition, mProfileIds.remove(fromPosition));

            if (mListener != null) {
                int profileId = mConfig.getProfileId(toPosition);
                mListener.onProfileMoved(profileId);
            }
        }

        @Override
        public void removeItem(int position) {
        }

        @Override
        @NonNull
        public StdRecyclerView.ItemHolder createItem(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
            // Rows take mListener at creation, so attach must have run before rows are created for
            // their clicks and deletes to be reported.
            ProfileListItemView view = new ProfileListItemView(context).setListener(mListener);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The row's drag view is given to the holder as its drag handle.
            return new StdRecyclerView.ItemHolder(view, view.getDragView());
        }

        @Override
        public void recycleItem(@NonNull StdRecyclerView.ItemHolder holder) {
        }
    };

    @NonNull
    private CruxBoltPmsCfg mConfig;

    private boolean mShowDivider = false;

    private boolean mEditMode;

    @Nullable
    private String mWorkoutId;

    @Nullable
    private ProfileListItemView.Listener mListener;

    @Nullable
    private StdRecyclerView mStdRecyclerView;

    /**
     * Must be called before refresh; the view holds no rows until the first refresh fills
     * mProfileIds.
     */
    public void attach(@NonNull StdRecyclerView stdRecyclerView, @NonNull  CruxBoltPmsCfg config, @NonNull  ProfileListItemView.Listener listener) {
        mStdRecyclerView = stdRecyclerView;
        mListener = listener;
        mConfig = config;
        stdRecyclerView.init(false, 0, mAdapter);
    }

    public void refresh(@Nullable String workoutId, boolean editMode) {
        // Without attach there is no view to fill, so the call reports an assertion and changes
        // nothing.
        if (mStdRecyclerView == null) {
            Log2.reportAssertion("mStdRecyclerView is null");
            return;
        }

        mWorkoutId = workoutId;
        mEditMode = editMode;

        mProfileIds.clear();
        // The false argument is passed straight to the config, and the ids it returns become the
        // rows in that order.
        mProfileIds.addAll(mConfig.getProfileIds(false));

        // An empty config hides the view entirely rather than showing an empty list.
        if (mProfileIds.size() == 0) {
            mStdRecyclerView.setVisibility(View.GONE);
        } else {
            mStdRecyclerView.setVisibility(View.VISIBLE);
        }

        Log2.v(TAG, "refreshView", mConfig.getProfileIdsCount(), "profileIds (including transitions)");
        Context context = mStdRecyclerView.getContext();

        // Dividers are built only when setShowDivider(true) was called beforehand and the view has
        // a context; the decoration gets the row count of this refresh, so 4 rows give 4.
        if (mShowDivider && (context != null)) {
            int startAt = mProfileIds.size();
            Drawable dividerDrawable = ContextCompat.getDrawable(context, R.drawable.uiitem_divider);
            DividerDecoration decoration = new DividerDecoration(context, LinearLayout.VERTICAL, dividerDrawable, startAt, false, false);
            decoration.setDrawOver(true);
            decoration.setItemCount(startAt);
            // A decoration is added only while the view holds at most one, so once two are
            // attached, later refreshes add no more.
            if (mStdRecyclerView.getItemDecorationCount() <= 1) {
                mStdRecyclerView.addItemDecoration(decoration);
            }
        }

        // Rebinds all rows so the new workout id and edit mode reach every row.
        mStdRecyclerView.notifyDataChanged();
    }

    /**
     * Takes effect on the next refresh, not on rows already shown.
     */
    public void setShowDivider(boolean showDivider) {
        mShowDivider = showDivider;
    }

}
