/*
 * Shows a drag-and-drop list where the user can reorder summary cards, switch them on or off, and
 * edit the goal value behind each card. The order and on/off flags are stored as a JSON array
 * string in a SharedPrefs store named after TAG. onCreate loads the list into `cards` through
 * getOrderedCardCfgs, and the adapter callbacks read and change that list. Each move or toggle
 * rewrites the whole saved list and then sends a change broadcast that SummaryCardChangeReceiver
 * subclasses pick up. Tapping a card opens an integer dialog that converts between the stored goal
 * unit and the unit shown, then writes the result through StdCfgManager.
 */
package com.ralrevio.support.ui.workouthistory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.ui.common.DragSwitchLine2View;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdRecyclerView;

import app.log.Log2;
import app.util.SharedPrefs;
import app.units.Distance;
import app.util2.SafeList;
import broadcast.BroadcastSender;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import com.ralrevio.boltcompanion.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allow the user to show and order summary items.
 * 
 * Saved in SharedPreference.
 */
public class GoalSummaryCardFragment extends StdListFragment {
    /**
     * TAG is also the SharedPrefs name and the prefix of the broadcast action, so changing it
     * points the code at a different store and a different action string.
     */
    private static final String TAG = "UIHistoryGoalSummaryCardFragment";

    /**
     * cruxBoltType is stored only when it is non-null; onCreate reads a missing key as -1 and
     * turns it back into null.
     */
    @NonNull
    public static GoalSummaryCardFragment newInstance(@Nullable Integer cruxBoltType, boolean hasRun, boolean hasSwim, boolean hasGym, boolean isStepsAllowed) {
        GoalSummaryCardFragment fragment = new GoalSummaryCardFragment();
        Bundle args = new Bundle();
        if (cruxBoltType != null) {
            args.putInt("cruxBoltType", cruxBoltType);
        }
        args.putBoolean("hasRun", hasRun);
        args.putBoolean("hasSwim", hasSwim);
        args.putBoolean("hasGym", hasGym);
        args.putBoolean("isStepsAllowed", isStepsAllowed);
        fragment.setArguments(args);
        return fragment;
    }

    //--------------------------------------------------------------------------------------------
    // Statics
    //--------------------------------------------------------------------------------------------

    @NonNull
    public static List<WorkoutFilterItem> getOrderedCardCfgs(@NonNull Context context,
                                                             @Nullable Integer cruxBoltType, boolean hasRun, boolean hasSwim, boolean hasGym) {
        // Builds the card list from the saved JSON. It falls back to
        // WorkoutFilterItem.createFilters when nothing is saved, the string does not parse, no
        // parsed card is enabled, or the list is empty after the support check.
        SharedPrefs prefs = getPrefs(context);

        // Checking for the key separates "never saved" from a saved value, so first use goes
        // straight to the defaults.
        if (!prefs.contains("summary_card_order")) {
            return WorkoutFilterItem.createFilters(cruxBoltType, hasRun, hasSwim, hasGym);
        }

        String str = prefs.getString("summary_card_order", "");
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(str);
        } catch (JSONException e) {
            Log2.errorArgs(TAG, "getOrderedCardCfgs JSONException", e);
            e.printStackTrace();
            return WorkoutFilterItem.createFilters(cruxBoltType, hasRun, hasSwim, hasGym);
        }
        List<WorkoutFilterItem> workoutFilterItems = new ArrayList<>();
        boolean atLeastOneCardEnabled = false;
        // An entry that is not an object or has no "enabled" boolean throws, and only that entry
        // is skipped; a missing "type" reads as 0.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int type = jsonObject.optInt("type", 0);
                boolean enabled = jsonObject.getBoolean("enabled");
                workoutFilterItems.add(new WorkoutFilterItem(type, enabled));
                atLeastOneCardEnabled |= enabled;
            } catch (JSONException e) {
                Log2.errorArgs(TAG, "getOrderedCardCfgs JSONException", e);
                e.printStackTrace();
            }
        }
        // The enabled check runs before the support check, so a list whose only enabled cards are
        // later removed as unsupported can still be returned.
        if (!atLeastOneCardEnabled) {
            Log2.error(TAG, "getOrderedCardCfgs no cards enabled");
            return WorkoutFilterItem.createFilters(cruxBoltType, hasRun, hasSwim, hasGym);
        }

        //
        // Check to remove any cards which are not supported
        //
        // Check to add any support cards that are missing
        //

        for (int type = 0; type < 8; type++) {
            // For each type 0 to 7, only the first saved item of that type is looked at. Supported
            // types with no saved item are appended at the end as enabled, and unsupported ones
            // are removed. Example: saved [3 on, 0 off] with types 0, 2 and 3 supported gives [3
            // on, 0 off, 2 on]. Saved types outside 0 to 7 are never checked and stay.
            WorkoutFilterItem match = null;
            for (WorkoutFilterItem workoutFilterItem : workoutFilterItems) {
                if (workoutFilterItem.getType() == type) {
                    match = workoutFilterItem;
                    break;
                }
            }
            if (GoalSummaryView.CardTitles.isCardEnabled(cruxBoltType, type, hasRun, hasSwim, hasGym)) {
                if (match == null) {
                    Log2.info(TAG, "getOrderedCardCfgs adding new card type");
                    workoutFilterItems.add(new WorkoutFilterItem(type, true));
                }
            } else {
                if (match != null) {
                    Log2.infoArgs(TAG, "getOrderedCardCfgs removing non supported card type", match, match.getType());
                    workoutFilterItems.remove(match);
                }
            }
        }

        // The list can become empty when every saved card was unsupported and no supported type
        // was missing.
        if (workoutFilterItems.isEmpty()) {
            Log2.error(TAG, "getOrderedCardCfgs no cards");
            return WorkoutFilterItem.createFilters(cruxBoltType, hasRun, hasSwim, hasGym);
        }

        return workoutFilterItems;
    }

    @NonNull
    public static SharedPrefs getPrefs(@NonNull Context context) {
        // A new SharedPrefs is created on each call. Being static lets getOrderedCardCfgs and
        // saveCards use the store without a fragment instance.
        return new SharedPrefs(context, TAG);
    }

    /**
     * Backing list of the adapter in display order; adapter positions index it directly, and
     * saving writes it in this order.
     */
    @NonNull
    private final SafeList<WorkoutFilterItem> cards = new SafeList<>();
    /**
     * Taken from the "isStepsAllowed" argument, which defaults to true when absent; it controls
     * only how the steps card (type 6) is bound.
     */
    private boolean stepsAllowed;

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    //--------------------------------------------------------------------------------------------
    // RecyclerView.Adapter
    //--------------------------------------------------------------------------------------------

    @Override
    protected int getItemCount() {
        // Adapter size comes straight from `cards`, so the list and the adapter must change
        // together.
        return cards.size();
    }

    //--------------------------------------------------------------------------------------------
    // RecyclerView.Adapter
    //--------------------------------------------------------------------------------------------

    @Override
    protected void onItemMoved(int src, int dst) {
        // Removing and then inserting moves the item and shifts the ones between. Example:
        // [A,B,C,D] moved from 0 to 2 becomes [B,C,D] and then [B,C,A,D]. Each move is saved at
        // once.
        Log2.infoArgs(TAG, "onItemMoved", src, dst);
        WorkoutFilterItem workoutFilterItem = cards.get(src);
        cards.remove(src);
        cards.add(dst, workoutFilterItem);
        saveCardOrder();
    }

    @Override
    @NonNull
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        // The view's drag icon is handed to the holder as the drag handle for reordering.
        DragSwitchLine2View view = new DragSwitchLine2View(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new StdRecyclerView.ItemHolder(view, view.getDragIcon());
    }

    @Override
    protected void bindViewHolder(@NonNull final StdRecyclerView.ItemHolder viewHolder, final int position) {
        // Returns without binding if no item is found at this position.
        final WorkoutFilterItem w = cards.get(position);

        if (w == null) {
            Log2.errorArgs(TAG, "onItemPopulate no item", position);
            return;
        }

        final Activity activity = getHostActivity();
        final DragSwitchLine2View view = (DragSwitchLine2View) viewHolder.getContentView();

        view.setTitle(w.getLabel(activity));

        // bindWorkoutItem runs with no check listener attached, so any check state it sets cannot
        // fire a listener left over from an earlier item bound to this recycled view, or trigger a
        // save.
        view.setOnCheckChangedListener(null);
        // The second argument is false only for the steps card (type 6) when steps are not
        // allowed; every other card passes true.
        view.bindWorkoutItem(w, w.getType() != 6 || stepsAllowed);

        view.setOnCheckChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The toggle changes the shared item object in `cards`, so the save that follows
                // writes the new flag.
                w.setSelected(isChecked);
                saveCardOrder();
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Types with no case here, such as 1 and 5, do nothing when tapped. The position
                // captured at bind time is passed on so the row at that position can be refreshed
                // after an edit.
                switch (w.getType()) {

                    case 0:
                        editWeeklyActiveTime(position);
                        break;

                    case 7:
                        editCalories(position);
                        break;

                    case 2:
                        editWeeklyBikeDistance(position);
                        break;

                    case 4:
                        editWeeklySwimDistance(position);
                        break;

                    case 3:
                        editWeeklyRunDistance(position);
                        break;

                    case 6:
                        editSteps(position);
                        break;

                }
            }
        });
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    //--------------------------------------------------------------------------------------------
    // My card editing
    //--------------------------------------------------------------------------------------------

    private void editCalories(final int position) {
        final StdCfgManager stdCfg = StdCfgManager.getInstance();
        final ProfileSettingKey key = ProfileSettingKey.TARGET_DAILY_CALORIES;
        final int calories_per_day = R.string.watchface_widget_calories_per_day;
        // The calorie goal is read as an Integer and written back unchanged, with no unit
        // conversion.
        final int val = (Integer) stdCfg.getProfileValue(null, 65535, key);
        Dialogs.showIntegerInput(getHostActivity(), 0, calories_per_day, null, val, null,
                new Dialogs.IntegerCallback() {
                    @Override
                    public void onIntegerEntered(int value) {
                        // The new value is stored first, then the row is refreshed so its content
                        // reflects the new goal.
                        stdCfg.setValueInternal(null, 65535, key, value, null, null);
                        onItemChanged(position);
                    }
                }
        );
    }

    private void editSteps(final int position) {
        final StdCfgManager stdCfg = StdCfgManager.getInstance();
        final ProfileSettingKey key = ProfileSettingKey.TARGET_DAILY_STEPS;

        // The steps goal is stored as a Long, narrowed to int for the dialog and widened back to
        // long when saved.
        final int val = ((Long) stdCfg.getProfileValue(null, 65535, key)).intValue();

        Dialogs.showIntegerInput(getHostActivity(), 0, "Steps/Day", null, val, null,
                new Dialogs.IntegerCallback() {
                    @Override
                    public void onIntegerEntered(int value) {
                        stdCfg.setValueInternal(null, 65535, key, (long) value, null, null);
                        onItemChanged(position);
                    }
                }
        );
    }

    private void editWeeklyBikeDistance(final int position) {
        StdCfgManager stdCfg = StdCfgManager.getInstance();
        ProfileSettingKey key = ProfileSettingKey.TARGET_WEEKLY_BIKE_DISTANCE;

        // The stored value is used as metres and shown rounded to a whole km or mile. Because the
        // dialog takes integers, confirming it saves the rounded figure converted back to metres,
        // not the original metres.
        long rawMeters = (Long) stdCfg.getProfileValue(null, 65535, key);
        // The units follow stdCfg.isMetricSpeedDistance(): true selects kilometres, false selects miles.
        final boolean metric = stdCfg.isMetricSpeedDistance();
        long showDistance = Math.round(metric ? Distance.metersToKilometers(rawMeters) : Distance.metersToMiles(rawMeters));
        int labelRes = metric ? R.string.watchface_widget_km_per_week : R.string.watchface_widget_mi_per_week;

        Dialogs.showIntegerInput(getHostActivity(), 0, labelRes, null, (int) showDistance, null,
                new Dialogs.IntegerCallback() {
                    @Override
                    public void onIntegerEntered(int value) {
                        // The final `metric` captured at open time is used here, so the value is
                        // converted back in the same unit the dialog showed.
                        long meters = Math.round(metric ? Distance.kilometersToMeters(value) : Distance.milesToMeters(value));
                        stdCfg.setValueInternal(null, 65535, key, meters, null, null);
                        onItemChanged(position);
                    }
                }
        );
    }

    private void editWeeklyRunDistance(final int position) {
        StdCfgManager stdCfg = StdCfgManager.getInstance();
        ProfileSettingKey key = ProfileSettingKey.TARGET_WEEKLY_RUN_DISTANCE;
        // Works the same way as the bike goal, using the run distance key.
        long rawMeters = (Long) stdCfg.getProfileValue(null, 65535, key);
        final boolean metric = stdCfg.isMetricSpeedDistance();
        long showDistance = Math.round(metric ? Distance.metersToKilometers(rawMeters) : Distance.metersToMiles(rawMeters));
        int labelRes = metric ? R.string.watchface_widget_km_per_week : R.string.watchface_widget_mi_per_week;

        Dialogs.showIntegerInput(getHostActivity(), 0, labelRes, null, (int) showDistance, null,
                new Dialogs.IntegerCallback() {
                    @Override
                    public void onIntegerEntered(int value) {
                        long meters = Math.round(metric ? Distance.kilometersToMeters(value) : Distance.milesToMeters(value));
                        stdCfg.setValueInternal(null, 65535, key, meters, null, null);
                        onItemChanged(position);
                    }
                }
        );
    }

    private void editWeeklySwimDistance(final int position) {
        final StdCfgManager stdCfg = StdCfgManager.getInstance();
        final ProfileSettingKey key = ProfileSettingKey.TARGET_WEEKLY_SWIM_DISTANCE;
        final long rawMeters = (Long) stdCfg.getProfileValue(null, 65535, key);
        final boolean metric = stdCfg.isMetricSpeedDistance();
        // Metric shows the stored metres as they are; otherwise the value is converted to yards
        // and rounded. The long is cast to int for the dialog either way.
        long showDistance = !metric ? Math.round(Distance.metersToYards(rawMeters)) : rawMeters;
        int labelRes = metric ? R.string.watchface_widget_meters_per_week : R.string.watchface_widget_yards_per_week;
        Dialogs.showIntegerInput(getHostActivity(), 0, labelRes, null, (int) showDistance, null,
                new Dialogs.IntegerCallback() {
                    @Override
                    public void onIntegerEntered(int value) {
                        // Metric input is stored as metres directly; yards are converted back and
                        // rounded to whole metres.
                        long meters = !metric ? Math.round(Distance.yardsToMeters(value)) : value;
                        stdCfg.setValueInternal(null, 65535, key, meters, null, null);
                        onItemChanged(position);
                    }
                }
        );

    }

    private void editWeeklyActiveTime(final int position) {
        StdCfgManager stdCfg = StdCfgManager.getInstance();
        ProfileSettingKey key = ProfileSettingKey.TARGET_WEEKLY_ACTIVE_TIME;
        int labelRes = R.string.watchface_widget_hours_per_week;
        // The goal is stored in minutes and shown in whole hours rounded half up. Example: 90 min
        // is 1.5 h, which shows as 2, and saving 2 stores 120 min.
        int activeTimeMinutes = (Integer) stdCfg.getProfileValue(null, 65535, key);
        int activeTimeHours = (int) Math.round(activeTimeMinutes / 60d);
        Dialogs.showIntegerInput(getHostActivity(), 0, labelRes, null, activeTimeHours, null,
                new Dialogs.IntegerCallback() {
                    @Override
                    public void onIntegerEntered(int newHours) {
                        int newMinutes = newHours * 60;
                        stdCfg.setValueInternal(null, 65535, key, newMinutes, null, null);
                        onItemChanged(position);
                    }
                }
        );
    }

    //--------------------------------------------------------------------------------------------
    // Saving to SharedPreferences
    //--------------------------------------------------------------------------------------------

    private void saveCardOrder() {
        // Serialises `cards` in display order as {"type","enabled"} objects and replaces the whole
        // saved string. Any entry that fails to serialise is left out.
        Log2.info(TAG, "saveCardOrder");

        // getActivity is null when the fragment is not attached; in that case nothing is saved and
        // no broadcast is sent.
        Activity activity = getActivity();
        if (activity == null) {
            Log2.error(TAG, "saveCardOrder activity null");
            return;
        }

        SharedPrefs prefs = getPrefs(activity);
        JSONArray jsonArray = new JSONArray();
        for (WorkoutFilterItem workoutFilterItem : cards) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", workoutFilterItem.getType());
                jsonObject.put("enabled", workoutFilterItem.isSelected());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                Log2.errorArgs(TAG, "saveCardOrder JSONException", e);
                e.printStackTrace();
            }
        }
        prefs.putString2("summary_card_order", jsonArray.toString());

        // The broadcast goes out after the write, so receivers that reload through
        // getOrderedCardCfgs see the new order.
        GoalSummaryCardFragment.SummaryCardChangeReceiver.sendChangedBroadcast(activity);
    }

    /**
     * Writes any list in the same format as saveCardOrder and then broadcasts, without needing a
     * fragment. The keys must match what getOrderedCardCfgs parses: "type" as an int and "enabled"
     * as a boolean.
     */
    public static void saveCards(@NonNull Context context, @NonNull List<WorkoutFilterItem> items) {
        Log2.info(TAG, "saveCards");

        SharedPrefs prefs = getPrefs(context);
        JSONArray jsonArray = new JSONArray();
        for (WorkoutFilterItem workoutFilterItem : items) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", workoutFilterItem.getType());
                jsonObject.put("enabled", workoutFilterItem.isSelected());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                Log2.errorArgs(TAG, "saveCards JSONException", e);
                e.printStackTrace();
            }
        }
        prefs.putString2("summary_card_order", jsonArray.toString());

        GoalSummaryCardFragment.SummaryCardChangeReceiver.sendChangedBroadcast(context);
    }

    //--------------------------------------------------------------------------------------------
    // Lifecycle
    //--------------------------------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.verbose(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        applyAppBarTitle(R.string.history_SUMMARY_CARDS);

        Integer cruxBoltType;
        {
            // -1 is the marker for a missing cruxBoltType and maps back to null.
            int cruxBoltTypeInt = getArgumentsOrNew().getInt("cruxBoltType", -1);
            if (cruxBoltTypeInt == -1) {
                cruxBoltType = null;
            } else {
                cruxBoltType = cruxBoltTypeInt;
            }
        }

        // The hasRun, hasSwim and hasGym flags default to false when absent; they are passed only
        // to the card loading and support check.
        boolean hasRun = getArgumentsOrNew().getBoolean("hasRun", false);
        boolean hasSwim = getArgumentsOrNew().getBoolean("hasSwim", false);
        boolean hasGym = getArgumentsOrNew().getBoolean("hasGym", false);
        stepsAllowed = getArgumentsOrNew().getBoolean("isStepsAllowed", true);

        // Clearing before loading means a recreated fragment starts from the saved order, not from
        // an earlier copy of the list.
        cards.clear();
        cards.addAll(GoalSummaryCardFragment.getOrderedCardCfgs(getHostActivity(), cruxBoltType, hasRun, hasSwim, hasGym));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log2.verbose(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);

        // Removes every item already in the menu, so this screen shows no options entries.
        if (menu != null) {
            menu.clear();
        }
    }

    @Override
    public void onResume() {
        Log2.info(TAG, "onResume");
        super.onResume();
        updateListState();
    }

    //--------------------------------------------------------------------------------------------
    // Inner Classes
    //--------------------------------------------------------------------------------------------

    public static class SummaryCardChangeReceiver extends StdFragment.VisibilityReceiver {

        /**
         * The action string is built from TAG, so sender and receiver agree only while both use
         * this class's TAG.
         */
        private static final String ACTION_PREFIX3 = TAG + ".";

        private static final String ACTION_CHANGED = ACTION_PREFIX3 + "CHANGED";

        /**
         * Private, so only this class's save methods send the change action.
         */
        private static void sendChangedBroadcast(@NonNull Context context) {
            Intent intent = new Intent(ACTION_CHANGED);
            BroadcastSender.sendIntent(context, intent);
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                // The change action goes to onCardsChanged; every other action is handed to the
                // base receiver.
                case ACTION_CHANGED:
                    onCardsChanged();
                    break;
                default:
                    super.onIntentReceived(action, intent);
                    break;
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter intentFilter) {
            super.configureFilter(intentFilter);
            // The base class's filter setup runs first, then the change action is added.
            intentFilter.addAction(ACTION_CHANGED);
        }

        /**
         * Does nothing here; subclasses override it to react when the card order or flags are
         * saved.
         */
        protected void onCardsChanged() {
        };
    }

}
