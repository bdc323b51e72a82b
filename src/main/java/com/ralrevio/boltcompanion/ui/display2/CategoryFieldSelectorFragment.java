/*
 * Lists the top-level display categories for the unit's sport type, version code, workout type and
 * page, and hands a tapped category to the host. onCreate builds the category list once from
 * CruxDisplayCategory. The adapter methods then place an optional counter row at position 0, shown
 * only while hasSelection is true, ahead of one row per category. On a tap it checks whether the
 * category has sub-categories, so the host can choose what to open next. If no unit matches the
 * bolt id, the activity is finished and the list stays empty.
 */
package com.ralrevio.boltcompanion.ui.display2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;
import app.config2.StdCfgManager;
import app.log.Log2;
import app.sensor.std.BoltSensor;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.ui.BoltArgsFragment;
import com.ralrevio.crux.display.CruxDisplayCategory;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CategoryFieldSelectorFragment extends BaseFieldSelectorFragment {

    /**
     * Serves both for logging and as the getLogTag result, so base-class log lines carry it too.
     */
    @NonNull
    static final String TAG = "BCDisplayCfgFieldSelectorFragment_1_Categories";

    @NonNull
    public static CategoryFieldSelectorFragment newInstance(@NonNull String boltId, int profileId, int pageId, int profileIdToEdit, int maxFields) {
        CategoryFieldSelectorFragment fragment = new CategoryFieldSelectorFragment();

        Bundle args = new Bundle();
        BoltArgsFragment.putBoltArgs(args, boltId, profileId, profileIdToEdit);
        args.putInt("maxFields", maxFields);
        args.putInt("pageId", pageId);

        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    private final List<Integer> categories = new ArrayList<>();

    /**
     * Read in onCreate before the unit lookup, so it is set even when the activity is being
     * finished.
     */
    protected int workoutType;
    protected int pageId;
    private int sportType;
    private int appVersionCode;

    @Override
    @NonNull
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        switch (viewType) {
            case ViewTypes.VIEW_COUNTER:
                View counterView = inflater.inflate(R.layout.bc_display_cfg_field_selector_fragment_counter, viewGroup, false);
                return new CounterViewHolder(counterView, null);

            default:
                View pageItemView = inflater.inflate(R.layout.bc_display_cfg_editor_fragment_2_page_item, viewGroup, false);
                return new CategoryViewHolder(pageItemView, null);
        }
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder vh, int position) {
        if (vh instanceof CounterViewHolder) {
            ((CounterViewHolder) vh).updateCounter();
        } else {
            // Row positions shift by one when the counter is shown: with a selection in progress,
            // position 1 binds categories[0].
            int headerOffset = hasSelection() ? 1 : 0;
            int categoryIndex = position - headerOffset;
            int category = categories.get(categoryIndex);

            ((CategoryViewHolder) vh).bindCategory(category);
        }
    }

    @Override
    protected int getItemCount() {
        // Must agree with getItemViewType and bindViewHolder on the counter offset, or category
        // indexes would be off by one.
        if (hasSelection()) {
            return categories.size() + 1;
        } else {
            return categories.size();
        }
    }

    @Override
    protected int getItemViewType(int position) {
        if (hasSelection() && (position == 0)) return ViewTypes.VIEW_COUNTER;

        return ViewTypes.VIEW_ITEM;
    }

    //
    // BaseFieldSelectorFragment
    //

    @Override
    public int getDisplayCategory() {
        // Returns the workout type, which CategoryViewHolder passes to getCategoryName as its
        // second argument.
        return workoutType;
    }

    @Override
    protected void onCategoryClicked(int category) {
        Log2.v(TAG, "onDisplayCategoryClicked", category);

        // A null result counts as having no sub-categories; an empty array still counts as having
        // them.
        int[] subCategories = CruxDisplayCategory.getSubCategories(category, sportType, appVersionCode, workoutType, pageId);

        boolean hasSubCategories = (subCategories != null);

        getSelectorHost().openCategory(category, hasSubCategories);
    }

    //
    // Fragment
    //

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Defaults to -1 when the argument is absent.
        pageId = getArgumentsOrNew().getInt("pageId", /* def */ -1);
        workoutType = StdCfgManager.getInstance().getWorkoutType(getBoltId(), getProfileIdToEdit());

        BCSensorManager mgr = BCSensorManager.getInstance();
        BoltSensor sensor = mgr.getBoltByBoltId(getBoltId(), true);
        // Without a unit there is no sport type or version code to query with, so the activity is
        // closed and the list is left empty.
        if (sensor == null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
            return;
        }

        sportType = sensor.getType();
        // Falls back to 0 when no version code is stored for the unit's short name.
        appVersionCode = BoltCfgManager.getInstance2().getBoltAppVersionCode(sensor.getShortName(), /* default */ 0);

        int[] catIds = CruxDisplayCategory.getCategories(sportType, appVersionCode, workoutType, pageId);
        // A null category array leaves the list empty rather than failing.
        if (catIds != null) {
            for (int catId : catIds) {
                categories.add(catId);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The title is applied before the null check, so it is set even without a menu.
        applyAppBarTitle(R.string.SELECT_FIELDS);

        if (menu == null) return;

        MenuItem search = menu.findItem(R.id.bc_dcfsa_search);
        // Search is shown on this top-level screen; the single-category screen hides it.
        if (search != null) search.setVisible(true);
    }

    //
    // BaseFieldSelectorFragment
    //

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

}
