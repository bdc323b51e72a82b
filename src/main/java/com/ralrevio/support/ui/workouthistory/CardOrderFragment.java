/*
 * Lets the user reorder and show or hide the detail cards for one workout category, and stores
 * that choice as a JSON array in shared preferences, with one key per category (bike, run, swim,
 * other). onCreate reads the workout type that newInstance put in the arguments, sets the title
 * and fills cardItems from loadOrderedCardConfigs. Drag moves and switch toggles change cardItems
 * in place and call saveCardOrder, which rewrites the whole list and broadcasts a change action
 * through the nested CardOrderReceiver. loadOrderedCardConfigs is static and needs only a Context,
 * so it can be called without an instance of the fragment. It falls back to
 * WorkoutDetailsCardConfig.getConfigsFor when nothing is stored or the stored data is unusable.
 */
package com.ralrevio.support.ui.workouthistory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.StdRecyclerView;

import app.util2.SafeList;
import app.log.Log2;
import app.util.SharedPrefs;
import broadcast.BroadcastSender;
import com.ralrevio.boltcompanion.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardOrderFragment extends StdListFragment {

    @NonNull
    private static final String TAG = "UIWorkoutDetailsCardOrderFragment";

    /**
     * Set in onCreate from the arguments and 0 when the argument is missing. It selects both the
     * preference key and the title.
     */
    private int workoutType;

    @NonNull
    private final SafeList<WorkoutDetailsCardConfig> cardItems = new SafeList<>();

    @NonNull
    public static CardOrderFragment newInstance(int workoutType) {
        CardOrderFragment fragment = new CardOrderFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("workoutType", workoutType);
        fragment.setArguments(bundle);

        return fragment;
    }

    @NonNull
    private static String getCardOrderKey(int workoutType) {
        if (CruxWorkoutType.isBike(workoutType))
            return "cycle_card_order";
        else if (CruxWorkoutType.isRun(workoutType))
            return "run_card_order";
        else if (CruxWorkoutType.isSwim(workoutType))
            return "swim_card_order";

        return "other_card_order";
    }

    @NonNull
    public static List<WorkoutDetailsCardConfig> loadOrderedCardConfigs(@NonNull Context context, int workoutType) {
        String key = getCardOrderKey(workoutType);

        SharedPrefs sharedPrefs = getPreferences(context);

        // The stored string is parsed only when the key exists; otherwise the defaults are
        // returned.
        if (sharedPrefs.contains(key)) {
            String jsonString = sharedPrefs.getString(key, "");
            JSONArray jsonArray;
            try {
                // If the stored string is not a JSON array, the whole saved order is ignored and
                // the defaults are returned.
                jsonArray = new JSONArray(jsonString);
            } catch (JSONException e) {
                Log2.errorWithArg(TAG, "getOrderedCardCfgs JSONException", e);
                e.printStackTrace();
                return WorkoutDetailsCardConfig.getConfigsFor(workoutType);
            }

            List<WorkoutDetailsCardConfig> configs = new ArrayList<>();

            boolean hasAtLeastOneCard = false;

            for (int i = 0; i < jsonArray.length(); i++) {
                // Each entry is parsed on its own, so an entry missing "type" or "show" is logged
                // and skipped without discarding the rest.
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    int type = jsonObject.getInt("type");
                    HistoryCardType cardType = HistoryCardType.fromCode(type);
                    // Codes that HistoryCardType no longer recognises are skipped rather than
                    // failing the load.
                    if (cardType == null) {
                        Log2.errorWithArg(TAG, "getOrderedCardCfgs invalid cardTypeCode", type);
                        continue;
                    }

                    boolean enabled = jsonObject.getBoolean("show");

                    configs.add(new WorkoutDetailsCardConfig(cardType, enabled));

                    // This only becomes true through a recognised entry with show=true. For
                    // example, two saved entries that are both hidden leave it false.
                    hasAtLeastOneCard = hasAtLeastOneCard || enabled;
                } catch (JSONException e) {
                    Log2.errorWithArg(TAG, "getOrderedCardCfgs JSONException", e);
                    e.printStackTrace();
                }
            }

            // A saved order that hides every card is treated as unusable and replaced by the
            // defaults.
            if (!hasAtLeastOneCard) {
                Log2.error(TAG, "getOrderedCardCfgs no cards enabled");
                return WorkoutDetailsCardConfig.getConfigsFor(workoutType);
            }

            // Add newly supported card types and drop unsupported ones
            for (HistoryCardType cardType : HistoryCardType.ALL) {
                // Only the first config with this type is found, so for duplicated entries only
                // the first is removed when the type is unsupported. Example: saved [A,B], with A,
                // B and C all supported, yields [A,B,C] with C appended enabled.
                WorkoutDetailsCardConfig found = null;

                for (WorkoutDetailsCardConfig config : configs) {
                    if (config.getCardType() == cardType) {
                        found = config;
                        break;
                    }
                }

                if (cardType.supportsWorkoutType(workoutType) && found == null) {
                    Log2.info(TAG, "getOrderedCardCfgs adding new card type");
                    configs.add(new WorkoutDetailsCardConfig(cardType, true));
                } else if (!cardType.supportsWorkoutType(workoutType) && found != null) {
                    Log2.infoWithArg(TAG, "getOrderedCardCfgs removing non supported card type", found);
                    configs.remove(found);
                }
            }

            // The list can end up empty when every saved type was dropped as unsupported and none
            // was added.
            if (configs.isEmpty()) {
                Log2.error(TAG, "getOrderedCardCfgs no cards");
                configs = WorkoutDetailsCardConfig.getConfigsFor(workoutType);
            }

            return configs;
        } else {
            // Return default order

            return WorkoutDetailsCardConfig.getConfigsFor(workoutType);
        }
    }

    @NonNull
    public static SharedPrefs getPreferences(@NonNull Context context) {
        return new SharedPrefs(context, TAG);
    }

    /**
     * Each card is written as {"type": code, "show": enabled}, the shape loadOrderedCardConfigs
     * parses. An entry that fails to serialize is logged and left out of the saved array.
     */
    private void saveCardOrder() {
        Log2.info(TAG, "saveCardOrder");

        Activity activity = getHostActivity();

        SharedPrefs sharedPrefs = getPreferences(activity);

        JSONArray jsonArray = new JSONArray();

        for (WorkoutDetailsCardConfig cardConfig : cardItems) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", cardConfig.getCardType().getCode());
                jsonObject.put("show", cardConfig.isEnabled());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                Log2.errorWithArg(TAG, "saveCardOrder JSONException", e);
                e.printStackTrace();
            }
        }

        // Overwrites the previous order for this category in one write.
        sharedPrefs.putString2(getCardOrderKey(workoutType), jsonArray.toString());

        // Sent after the write, so a receiver that reloads on this action sees the new order.
        CardOrderReceiver.sendCardOrderChanged(activity);
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.verbose(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called, where the menu is emptied.
        setHasOptionsMenu(true);

        Bundle bundle = getArgumentsOrNew();
        workoutType = bundle.getInt("workoutType", 0);

        if (CruxWorkoutType.isBike(workoutType))
            applyAppBarTitle(R.string.CYCLING_CARDS);
        else if (CruxWorkoutType.isRun(workoutType))
            applyAppBarTitle(R.string.RUNNING_CARDS);
        else if (CruxWorkoutType.isSwim(workoutType))
            applyAppBarTitle(R.string.SWIMMING_CARDS);
        else
            applyAppBarTitle(R.string.WORKOUT_CARDS);

        // cardItems is final and keeps its contents for the instance's lifetime, so it is cleared
        // before being refilled.
        cardItems.clear();
        cardItems.addAll(loadOrderedCardConfigs(getHostActivity(), workoutType));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log2.verbose(TAG, "onCreateOptionsMenu");

        super.onCreateOptionsMenu(menu, inflater);

        // Removes whatever the superclass or host added, so this screen shows no menu items.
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

    @NonNull
    @Override
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        // Inflates one row; the icon view is passed to ItemHolder as its second argument.
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.ui_workout_detail_order_fragment_item, parent, false);
        View iconView = contentView.findViewById(R.id.ui_wd_of_item_icon);
        return new StdRecyclerView.ItemHolder(contentView, iconView);
    }

    @Override
    protected int getItemCount() {
        return cardItems.size();
    }

    @Override
    protected void onItemMoved(int originPos, int targetPos) {
        // Remove, then insert at the target index. Example: [A,B,C] with a move from 0 to 2
        // becomes [B,C] and then [B,C,A]. The order is saved after every single move.
        Log2.infoWithTwoArgs(TAG, "onItemMoved", originPos, targetPos);

        WorkoutDetailsCardConfig cardCfg = cardItems.get(originPos);
        cardItems.remove(originPos);
        cardItems.add(targetPos, cardCfg);

        saveCardOrder();
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder itemHolder, int position) {
        final WorkoutDetailsCardConfig cardConfig = cardItems.get(position);
        // Guards against a position that has no item; the row is then left unbound.
        if (cardConfig == null) {
            Log2.errorWithArg(TAG, "onItemPopulate no item", position);
            return;
        }

        HistoryCardType cardType = cardConfig.getCardType();

        View view = itemHolder.getContentView();

        TextView title = (TextView) StdFragment.findView(view, R.id.ui_wd_of_item_title);
        title.setText(cardType.getNameRes());

        Switch enabledSwitch = (Switch) StdFragment.findView(view, R.id.ui_wd_of_item_switch);

        // The summary card gets no switch, so it can only be reordered, and its enabled flag keeps
        // whatever value was loaded.
        if (cardType == HistoryCardType.SUMMARY) {
            enabledSwitch.setVisibility(View.GONE);
        } else {
            enabledSwitch.setVisibility(View.VISIBLE);

            // The old listener is detached first, so setChecked on a recycled row does not fire
            // the previous card's listener and save the wrong card.
            enabledSwitch.setOnCheckedChangeListener(null);
            enabledSwitch.setChecked(cardConfig.isEnabled());
            enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Changes the same config object held in cardItems, then saves the whole list.
                    cardConfig.setEnabled(isChecked);
                    saveCardOrder();
                }
            });
        }
    }

    //======================================================================================
    // CardOrderReceiver
    //======================================================================================

    public static class CardOrderReceiver extends BroadcastSender {

        /**
         * Actions are prefixed with TAG, giving
         * "UIWorkoutDetailsCardOrderFragment.CARD_ORDER_CHANGED".
         */
        private static final String keyPrefix = TAG + '.';
        private static final String actionCardOrderChanged = keyPrefix + "CARD_ORDER_CHANGED";

        /**
         * Private, yet reachable from the enclosing fragment because it is a nested class.
         */
        private static void sendCardOrderChanged(@NonNull Context context) {
            sendIntent(context, new Intent(actionCardOrderChanged));
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Dispatches on the action string; any other action is ignored.
            switch (action) {
                case actionCardOrderChanged:
                    onCardOrderChanged();
                    break;
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter intentFilter) {
            // Registers only the change action, so onIntentReceived sees no other action through
            // this filter.
            intentFilter.addAction(actionCardOrderChanged);
        }

        /**
         * Does nothing here; a subclass overrides it to react to a saved order change.
         */
        protected void onCardOrderChanged() {

        }
    }
}
