/*
 * Lists the sub-categories of the category passed in, and opens a tapped one through the host.
 * onCreate finds the unit, sport type, version code, workout type and page, then copies the
 * sub-category ids into a list. If the unit or the sub-categories cannot be found, it finishes the
 * activity instead. Rows follow the top-level screen: an optional counter at position 0 while a
 * selection is in progress, then one category row per id.
 */
package com.ralrevio.boltcompanion.ui.display2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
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

public class SubCategoryFieldSelectorFragment extends BaseFieldSelectorFragment {

    @NonNull
    protected static final String TAG = "BCDisplayCfgFieldSelectorFragment_2_SubCategories";

    @NonNull
    public static SubCategoryFieldSelectorFragment newInstance(int category, @NonNull String boltId, int profileId, int pageId, int profileIdToEdit, int maxFields) {
        SubCategoryFieldSelectorFragment fragment = new SubCategoryFieldSelectorFragment();

        Bundle args = new Bundle();
        BoltArgsFragment.putBoltArgs(args, boltId, profileId, profileIdToEdit);
        args.putInt("maxFields", maxFields);
        args.putInt("pageId", pageId);
        args.putInt("displayCat", category);

        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    private final List<Integer> categories = new ArrayList<>();

    /**
     * Set in onCreate only after the unit lookup succeeds; otherwise it stays 0.
     */
    protected int workoutType;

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
            // With the counter shown, position 1 binds categories[0].
            int headerOffset = hasSelection() ? 1 : 0;
            int categoryIndex = position - headerOffset;
            int category = categories.get(categoryIndex);

            ((CategoryViewHolder) vh).bindCategory(category);
        }
    }

    @Override
    protected int getItemCount() {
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
        // Returns the workout type, which serves as the second argument of getCategoryName when
        // rows bind.
        return workoutType;
    }

    @Override
    protected void onCategoryClicked(int category) {
        Log2.v(TAG, "onDisplayCategoryClicked", category);

        // Sub-categories are treated as the last level, so the host is always told there are none
        // below.
        getSelectorHost().openCategory(category, /* hasSubCategories */ false);
    }

    //
    // Fragment
    //

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BCSensorManager mgr = BCSensorManager.getInstance();
        BoltSensor sensor = mgr.getBoltByBoltId(getBoltId(), true);
        // Closing the activity leaves the list empty, so getItemCount returns 0 or 1.
        if (sensor == null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
            return;
        }

        // Defaults to -1 when absent; getSubCategories then decides whether any sub-categories
        // exist.
        int category = getArgumentsOrNew().getInt("displayCat", /* def */ -1);
        int sportType = sensor.getType();
        int appVersionCode = BoltCfgManager.getInstance2().getBoltAppVersionCode(sensor.getShortName(), /* default */ 0);
        workoutType = StdCfgManager.getInstance().getWorkoutType(getBoltId(), getProfileIdToEdit());
        int pageId = getArgumentsOrNew().getInt("pageId", /* def */ -1);
        int[] subCategories = CruxDisplayCategory.getSubCategories(category, sportType, appVersionCode, workoutType, pageId);
        // With no sub-categories there is nothing to show, so the activity is closed, as when the
        // unit is missing.
        if (subCategories == null) {
            Activity activity = getActivity();
            if (activity != null) {

                activity.finish();
            }
            return;
        }

        for (int subCategory : subCategories) {
            categories.add(subCategory);
        }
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
