/*
 * Shows the stored workout plans as a scrollable list of section headers, plan rows and spacer
 * footers, with a sort dropdown above it and a floating menu for sync and new-plan actions.
 * refreshView asks PlanSortOrder for an ordered mix of CruxPlan objects and section pairs for the
 * current sort mode, and turns it into ListItem rows in the shared items list. The adapter
 * callbacks then read that list by position. The sort mode lives in SharedPrefs under "sortMode";
 * when it is unset, it is chosen from whether any plans fall on or after yesterday. A plan
 * broadcast receiver is attached in onStart and detached in onStop, and it rebuilds the list
 * whenever plans load or a sync completes.
 */
package com.ralrevio.support.ui.plannedworkout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.DrawableRes;
import androidx.annotation.UiThread;
import androidx.core.content.res.ResourcesCompat;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.DisplayUtils;
import app.util.SharedPrefs;
import app.util2.Pair;
import app.util2.SafeList;
import app.config2.StdCfgManager;

import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.plan.PlanSortOrder;
import com.ralrevio.support.plan.StdPlanEditPlanTestActivity;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.ui.common.DropdownOption;
import com.ralrevio.support.ui.common.SortFilterItem;
import com.ralrevio.support.ui.common.UIItemHeaderIcon;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.StdFloatingMenuButton;
import com.ralrevio.support.view.StdRecyclerView;
import com.ralrevio.support.view.StdTextView;

import java.util.ArrayList;
import java.util.List;

public class PlannedWorkoutListFragment extends StdListFragment {

    @NonNull
    private static final String TAG = "UIPlanListFragment";

    /**
     * Callbacks to the host activity; getListener uses the activity only when it implements this
     * interface.
     */
    public interface PlanListListener {
        void onSyncRequested();

        void onPlanSelected(@NonNull CruxPlan cruxPlan);
    }

    /**
     * Flattened rows in adapter order, so an index here is the RecyclerView position; refreshView
     * clears and refills it.
     */
    @NonNull
    private final SafeList<ListItem> items = new SafeList<>();
    /**
     * Created in onCreate, so getSortMode and the dropdown listener rely on onCreate having run
     * first.
     */
    private @Nullable
    SharedPrefs prefs;

    // ----------------------------------------------------------------------

    private abstract static class ListItem {
        /**
         * Header rows return 0, plan rows 1 and footers 2; createViewHolder builds the view for
         * each of these values.
         */
        abstract int getViewType();

        abstract void bindItemView(@NonNull StdRecyclerView.ItemHolder itemHolder);
    }

    // ----------------------------------------------------------------------

    private class FooterItem extends ListItem {
        FooterItem() {
        }

        @Override
        int getViewType() {
            return 2;
        }

        @Override
        void bindItemView(@NonNull StdRecyclerView.ItemHolder itemHolder) {
            // The footer is a plain View that becomes a 6dp grey spacer closing a section that had
            // plans.
            View view = itemHolder.getContentView();

            // Without an activity there is nothing to resolve the colour or the dp size from, so
            // the view is left unstyled.
            Activity activity = getActivityOrNull();
            if (activity == null) {
                Log2.error(TAG, "FooterItem onItemPopulate activity is null");
                return;
            }
            Resources resources = activity.getResources();
            if (resources == null) {
                Log2.error(TAG, "FooterItem onItemPopulate resources is null");
                return;
            }

            view.setBackgroundColor(resources.getColor(R.color.grey_5));
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    DisplayUtils.dpToPx(activity, 6)));
        }
    }

    // ----------------------------------------------------------------------

    private static class HeaderItem extends ListItem {
        @NonNull
        final String title;
        @DrawableRes
        final int iconRes;

        HeaderItem(@NonNull String title, @DrawableRes int iconRes) {
            this.title = title;
            this.iconRes = iconRes;
        }

        @Override
        int getViewType() {
            return 0;
        }

        @Override
        void bindItemView(@NonNull StdRecyclerView.ItemHolder itemHolder) {
            // The cast relies on createViewHolder making a UIItemHeaderIcon for view type 0.
            UIItemHeaderIcon uiHeaderIcon = (UIItemHeaderIcon) itemHolder.getContentView();
            uiHeaderIcon.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            uiHeaderIcon.setBackgroundColor(Color.WHITE);
            uiHeaderIcon.setIconResource(iconRes);
            uiHeaderIcon.setTitleText(title, false);
        }
    }

    // ----------------------------------------------------------------------

    private class PlanItem extends ListItem {
        @NonNull
        final CruxPlan plan;

        PlanItem(@NonNull CruxPlan plan) {
            this.plan = plan;
        }

        @Override
        int getViewType() {
            return 1;
        }

        @Override
        void bindItemView(@NonNull StdRecyclerView.ItemHolder itemHolder) {
            // The sort mode is read again at bind time, and showPlan gets true only for sort mode
            // 0.
            final int sortMode = getSortMode();

            View view = itemHolder.getContentView();
            UIPlannedWorkoutItem plannedWorkoutItem = (UIPlannedWorkoutItem) view;
            plannedWorkoutItem.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            plannedWorkoutItem.showPlan(plan, sortMode == 0);
            // The listener is set on every bind, so a reused view always reports its current plan.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getListener().onPlanSelected(plan);
                }
            });
            // Only plans whose provider type is 5 get a long-click that opens the edit activity on
            // the plan's path. Other plans have the listener cleared so a rebound view keeps no
            // earlier plan's handler.
            if (plan.getCruxPlanId().getCruxPlanProviderType() == 5) {
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        StdPlanEditPlanTestActivity.launch(getActivityNonNull(), plan.getPath());
                        return true;
                    }
                });
            } else {
                view.setOnLongClickListener(null);
            }
        }
    }

    // ----------------------------------------------------------------------

    @Override
    protected @NonNull
    String getLogTag() {
        return TAG;
    }

    @Override
    protected boolean hasFixedSize() {
        return false;
    }

    // ----------------------------------------------------------------------

    private final @NonNull
    StdPlanManager.PlanBroadcastReceiver planListener = new StdPlanManager.PlanBroadcastReceiver() {
        // Both callbacks rebuild the whole list, because any change in the plan set can move rows
        // between sections.
        @Override
        protected void onPlansLoaded() {
            Log2.info(TAG, "<< StdPlanManager onPlansListLoaded");
            refreshView(true);
        }

        @Override
        protected void onPlansSyncComplete() {
            Log2.info(TAG, "<< StdPlanManager onPlansSyncComplete");
            refreshView(true);
        }
    };

    // ----------------------------------------------------------------------

    private int getSortMode() {
        // A stored choice wins. -1 means the user never picked from the dropdown.
        int sortMode = prefs.getInt("sortMode", -1);
        if (sortMode != -1) {
            return sortMode;
        }

        // With no stored choice, the result is 0 if any plan is returned from the start of
        // yesterday onward (with -1 as the end bound), and 1 otherwise.
        TimeInstant yesterday = TimeInstant.startOfToday().minusDuration(TimePeriod.ONE_DAY);
        int numPlansPastYesterday = StdPlanManager.getInstance().getPlansInRange(yesterday.getEpochMillis(), -1L).size();
        if (numPlansPastYesterday > 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Maps a sort mode to the dropdown's position. Modes 0 and 1 keep their own index, and 2 and 3
     * both land on index 2, which is the Duration entry (value 3). Any other value falls back to
     * index 0.
     */
    private int sortModeToDropdownIndex(int sortMode) {
        switch (sortMode) {
            case 0:
            case 1:
                return sortMode;
            case 2:
            case 3:
                return 2;
            default:
                Log2.error(TAG, "getDropdownIndexForSortMode Created sortMode passed in");
                return 0;
        }
    }

    // ----------------------------------------------------------------------

    private @NonNull
    PlanListListener getListener() {
        // Returns a no-op listener when the activity is missing or does not implement
        // PlanListListener, so callers never need a null check.
        Activity activity = getActivityOrNull();
        if (activity instanceof PlanListListener) {
            return (PlanListListener) activity;
        }
        return new PlanListListener() {
            @Override
            public void onSyncRequested() {
            }

            @Override
            public void onPlanSelected(@NonNull CruxPlan cruxPlan) {
            }
        };
    }

    // ----------------------------------------------------------------------

    @UiThread
    protected void refreshView(boolean populateItems) {
        // Returns early when detached, because PlanSortOrder needs the activity as a context.
        Activity activity = getActivityOrNull();
        if (activity == null) {
            Log2.error(TAG, "refreshView no activity");
            return;
        }

        final int sortMode = getSortMode();

        // With false, only the refresh indicator and list state are updated, and the existing rows
        // are kept.
        if (populateItems) {
            // The list is rebuilt from scratch each time, in the order PlanSortOrder returns for
            // the current sort mode.
            items.clear();

            List<Object> planItems = PlanSortOrder.buildPlanList(activity, sortMode);

            // posBasedOnFilters counts the headers seen so far, and goodPlanCount is set one past
            // that count when a plan appears. For example, [A, plan, B, C, plan] gives header A
            // with no footer (0>0 false), then goodPlanCount=2. At B, 2>1 adds a footer. At C, 2>2
            // adds none, so the empty section B gets no footer. No footer follows the last
            // section.
            int goodPlanCount = 0;
            int posBasedOnFilters = 0;

            for (Object planItem : planItems) {
                if (planItem instanceof CruxPlan) {
                    CruxPlan cruxPlan = (CruxPlan) planItem;
                    items.add(new PlanItem(cruxPlan));
                    // Marks the current section as having plans
                    goodPlanCount = posBasedOnFilters + 1;
                } else if (planItem instanceof Pair) {
                    // A footer closes a previous section only if it had plans
                    if (goodPlanCount > posBasedOnFilters) {
                        items.add(new FooterItem());
                    }
                    // The counter moves to the new section before its header is added, so a plan
                    // after it sets goodPlanCount above the new count.
                    posBasedOnFilters++;
                    Pair pair = (Pair) planItem;
                    // Each section pair carries the header title first and its drawable resource
                    // id second.
                    items.add(new HeaderItem((String) pair.first, (int) pair.second));
                } else {
                    Log2.unexpected(planItem);
                }
            }
        }

        // The pull-to-refresh spinner mirrors the sync manager, so it stays visible while a sync
        // that started elsewhere runs.
        setRefreshingState(StdPlanManager.getInstance().getSyncManager().isSyncInProgress());
        updateListState();
    }

    // ----------------------------------------------------------------------

    @Override
    public void onPause() {
        Log2.info(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log2.info(TAG, "onResume");
        super.onResume();
        // The list is rebuilt on every resume, which picks up plan changes made while the fragment
        // was not visible.
        refreshView(true);
    }

    @Override
    public void onStart() {
        Log2.info(TAG, "onStart");
        super.onStart();
        // The receiver is attached only between onStart and onStop, so broadcasts never reach a
        // stopped fragment.
        planListener.attach(getActivityNonNull());
    }

    @Override
    public void onStop() {
        Log2.info(TAG, "onStop");
        super.onStop();
        planListener.detach();
    }

    // ----------------------------------------------------------------------

    @Override
    protected @NonNull
    StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        // The view type comes from getItemViewType, which reads it from the ListItem at that
        // position.
        switch (viewType) {
            case 0: {
                UIItemHeaderIcon view = new UIItemHeaderIcon(context);
                return new StdRecyclerView.ItemHolder(view, null);
            }

            case 1: {
                UIPlannedWorkoutItem view = new UIPlannedWorkoutItem(context);
                return new StdRecyclerView.ItemHolder(view, null);
            }

            case 2: {
                View view = new View(context);
                return new StdRecyclerView.ItemHolder(view, null);
            }

            // An unknown type is logged and given a plan row view, so the adapter always gets a
            // holder.
            default: {
                Log2.unexpected(viewType);
                UIPlannedWorkoutItem view = new UIPlannedWorkoutItem(context);
                return new StdRecyclerView.ItemHolder(view, null);
            }
        }
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder itemHolder, int position) {
        // When items.get returns null for this position, nothing is bound.
        ListItem listItem = items.get(position);
        if (listItem != null) {
            listItem.bindItemView(itemHolder);
        }
    }

    @Override
    protected View getHeaderView() {
        Activity activity = getActivityNonNull();

        // The option values are sort modes 0, 1 and 3, placed at dropdown indexes 0, 1 and 2,
        // which matches sortModeToDropdownIndex.
        SortFilterItem sortFilter = new SortFilterItem(activity);

        // Prepare dropdown list
        final List<DropdownOption> dropdownOptions = new ArrayList<>();

        dropdownOptions.add(new DropdownOption(0,
                getStringSafe(R.string.Schedule)));

        dropdownOptions.add(new DropdownOption(1,
                getStringSafe(R.string.AZ)));

        dropdownOptions.add(new DropdownOption(3,
                getStringSafe(R.string.Duration)));

        sortFilter.setOptions(dropdownOptions);

        // For example, a stored mode 3 selects index 2, and a defaulted mode 1 selects index 1.
        sortFilter.setIndexDropdown(sortModeToDropdownIndex(getSortMode()));

        sortFilter.setDropdownListener(new UIItemView.OnDropdownOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull DropdownOption option) {
                // The chosen value is saved before the rebuild so that getSortMode returns it from
                // then on, even across restarts.
                final int sortMode = (int) option.getValue();
                prefs.putInt("sortMode", sortMode);
                refreshView(true);
            }
        });

        return sortFilter;
    }

    @Override
    protected @Nullable
    View getEmptyView() {
        // Shown when getItemCount returns zero.
        TextView textView = new StdTextView(getActivityNonNull());
        textView.setText(R.string.NO_SCHEDULED_WORKOUTS);
        return textView;
    }

    @Override
    protected int getItemViewType(int position) {
        // When items.get returns null for this position, the error is logged and the header type 0
        // is returned.
        ListItem item = items.get(position);
        if (item == null) {
            Log2.error(TAG, "getItemViewType no item", position);
            return 0;
        }
        return item.getViewType();
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    // ----------------------------------------------------------------------

    @Override
    protected @Nullable
    Object getTitleLine1() {
        return "Plan List";
    }

    // ----------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences are created here because getSortMode reads them from refreshView and
        // getHeaderView, which run later.
        prefs = new SharedPrefs(getActivityNonNull(), TAG);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log2.verbose(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared after the superclass call, so this screen shows no action-bar items,
        // only the title.
        if (menu != null) {
            menu.clear();
        }
        setActionBarTitle(R.string.PLANNED_WORKOUTS);
    }

    // ----------------------------------------------------------------------

    @Override
    protected void onItemTapped(int position) {
        Log2.info(TAG, "onItemSwiped");
        // The toast is shown only when the string lookup gives a non-null message.
        String errMsg = getString(R.string.Cannot_delete_planned_workouts);
        if (errMsg != null) {
            showToast(errMsg);
        }
    }

    @Override
    protected int getRefreshTimeout() {
        // Passed to the base list fragment as its refresh timeout.
        return 120000;
    }

    @Override
    protected boolean onPullRefresh() {
        Log2.info(TAG, "onPullToRefresh");
        // Syncs every plan provider. Returning true keeps the refresh indicator, which refreshView
        // clears once isSyncInProgress is false.
        StdPlanManager.getInstance().syncAllProviders(null, false);
        return true;
    }

    @Override
    protected @Nullable
    List<StdFloatingMenuButton.MenuOption> getMenuOptions() {
        List<StdFloatingMenuButton.MenuOption> menuOptions = new ArrayList<>();

        int icon = R.drawable.ui_floating_action_button_menu_items;

        int fontRes = R.font.source_sans_pro_regular;
        Typeface typeface;
        try {
            // If the font resource is missing, the stack trace is printed and the menu options get
            // a null typeface.
            typeface = ResourcesCompat.getFont(getActivityNonNull(), fontRes);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            typeface = null;
        }

        {
            int tag_sync = 0;
            int strResId = R.string.Sync_from_web;
            menuOptions.add(new StdFloatingMenuButton.SimpleMenuOption(typeface, icon, strResId).setTag(tag_sync));
        }
        {
            int tag_newPlan = 1;

            // The new-plan option is added only when isAlphaPlus returns true for the current app
            // profile.
            if (CruxAppProfileType.isAlphaPlus(StdCfgManager.getInstance().getAppProfile(null))) {
                int strResId = R.string.Settings_New;
                menuOptions.add(new StdFloatingMenuButton.SimpleMenuOption(typeface, icon, strResId).setTag(tag_newPlan));
            }
        }

        return menuOptions;
    }

    @Override
    protected int getMenuClosedIconRes() {
        return R.drawable.ic_add_white_48dp;
    }

    @Override
    protected void onMenuOptionSelected(int position, @NonNull StdFloatingMenuButton.MenuOption menuOption) {
        // The switch is on the tags set in getMenuOptions, not on the position: 0 is sync and 1 is
        // new plan. Any other tag does nothing.
        int tagEnum = (int) ((StdFloatingMenuButton.SimpleMenuOption) menuOption).getTag();

        switch (tagEnum) {
            case 0: {
                getListener().onSyncRequested();
                break;
            }
            case 1: {
                // A null path opens the edit activity for a new plan, unlike the long-click, which
                // passes an existing plan's path.
                StdPlanEditPlanTestActivity.launch(getActivityNonNull(), null);
                break;
            }
        }
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.grey_5;
    }

}
