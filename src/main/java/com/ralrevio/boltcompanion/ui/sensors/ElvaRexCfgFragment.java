/*
 * Lets the user view and edit a bike's front chainring and rear cassette tooth counts for one
 * sensor, held as two CruxElvaRexCfg objects read from and saved through StdCfgManager in slot 0
 * (front) and slot 1 (rear). onStart loads both configs and the gear-combos.json asset, whose
 * top-level keys are cog counts as strings, each holding a "cassettes" array of objects with
 * "gears" (largest cog first) and "description". Click listeners open integer or picker dialogs,
 * clamp or map the choice, write it into the in-memory config and save it, and updateGearViews
 * redraws both sections from those objects. The rear section shows either a compact range label or
 * a per-cog list, and whether that list is visible decides which of the two the refresh code
 * rewrites. A change listener, attached in onStart and detached in onStop, redraws the screen when
 * this sensor's settings change.
 */
package com.ralrevio.boltcompanion.ui.sensors;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.summary.AssetJsonLoader;
import app.config2.SettingKey;
import app.config2.StdCfgManager;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.crux.data_types.CruxElvaRexCfg;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.view.Dialogs;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElvaRexCfgFragment extends StdFragment {

    @NonNull private static final String TAG = "BCElvaRexCfgFragment";

    /**
     * Asset read in onStart; its parsed root is keyed by cog count, e.g. "11" for an 11-cog
     * cassette.
     */
    private static final String GEAR_COMBOS_FILE = "gear-combos.json";

    /**
     * Bounds every entered tooth count is clamped to before saving, so an entry of 5 becomes 8 and
     * an entry of 75 becomes 60.
     */
    private static final int MIN_TEETH = 8;
    private static final int MAX_TEETH = 60;

    /**
     * Parsed gear-combos.json; every method that reads it returns early when it is null.
     */
    @Nullable private JSONObject cassetteJson = null;
    /**
     * Front config from slot 0; null hides the front section and makes the chainring dialog do
     * nothing.
     */
    @Nullable private CruxElvaRexCfg frontGearCfg = null;
    /**
     * Rear config from slot 1; null hides the rear section and disables every rear dialog.
     */
    @Nullable private CruxElvaRexCfg rearGearCfg = null;
    /**
     * Shows either a "smallest-largestT" range or the Custom string; its text is also compared
     * with cassette descriptions to preselect the picker entry.
     */
    private TextView cassetteRangeValue;
    private TextView chainringSmallValue;
    private TextView chainringMiddleValue;
    private TextView chainringBigValue;
    /**
     * The option matching the rear cog count (10, 11 or 12) is marked selected on each refresh;
     * any other count selects none.
     */
    private View cassetteOption10;
    private View cassetteOption11;
    private View cassetteOption12;
    private View chainringOption1;
    private View chainringOption2;
    private View chainringOption3;
    /**
     * Front and rear sections, hidden when their config is null.
     */
    private ViewGroup section0;
    private ViewGroup section1;
    /**
     * Small, middle and big ring rows; each row's tag, parsed as an int, tells the chainring
     * dialog which ring it edits.
     */
    private ViewGroup row0;
    private ViewGroup row1;
    private ViewGroup row2;
    private View row0Divider;
    private View row1Divider;
    /**
     * Tooth counts for rear cogs 0 to 11 in the custom list, index 0 being the largest cog.
     */
    private TextView customGearValue0;
    private TextView customGearValue1;
    private TextView customGearValue2;
    private TextView customGearValue3;
    private TextView customGearValue4;
    private TextView customGearValue5;
    private TextView customGearValue6;
    private TextView customGearValue7;
    private TextView customGearValue8;
    private TextView customGearValue9;
    private TextView customGearValue10;
    private TextView customGearValue11;
    /**
     * Titles of the last three custom rows, rewritten so the last shown row carries the
     * smallest-gear label.
     */
    private TextView customGearTitle9;
    private TextView customGearTitle10;
    private TextView customGearTitle11;
    /**
     * Container of the custom cog list; whether it is VISIBLE decides if updateCassetteSelection
     * rewrites the range label or the per-cog values.
     */
    @Nullable private ViewGroup customGears;

    /**
     * Rows for cogs 10 and 11, made visible only for 11- and 12-cog cassettes.
     */
    @Nullable private ViewGroup customGear10;
    private View customGearDivider10;
    @Nullable private ViewGroup customGear11;
    private View customGearDivider11;

    /**
     * Set to -1 when the arguments carry none; compared with incoming change events.
     */
    private int sensorId;

    /**
     * Receives settings-change events while attached between onStart and onStop; events for this
     * sensor redraw the screen from the configs already held.
     */
    @NonNull
    private final StdCfgManager.CfgChangeReceiver sensorCfgListener = new StdCfgManager.CfgChangeReceiver() {

        @Override
        protected void onSensorCfgChanged(@Nullable String boltId, int sensorId, @NonNull SettingKey key, @Nullable String value) {

            // Only the sensor id is compared; the bolt id in the event is only logged.
            if (sensorId != ElvaRexCfgFragment.this.sensorId) {
                Log2.debug(TAG, "<< StdCfgManager onSensorCfgChanged (not mine)", boltId, sensorId, key);
                return;
            }

            Log2.debug(TAG, "<< StdCfgManager onSensorCfgChanged", boltId, sensorId, key);

            // frontGearCfg and rearGearCfg are not fetched again here, so the redraw uses the
            // objects loaded in onStart.
            updateGearViews();
        }
    };

    /**
     * The argument keys must match the ones read in onCreate.
     */
    @NonNull
    public static ElvaRexCfgFragment newInstance(@NonNull String boltId, int sensorId) {
        final ElvaRexCfgFragment fragment = new ElvaRexCfgFragment();
        final Bundle args = new Bundle();
        args.putString("boltId", boltId);
        args.putInt("sensorId", sensorId);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Nullable
    @Override
    protected String getScreenName() {
        return "Gear Ratio Setup";
    }


    // ---------------------------------------------------------------------------------------------
    // Fragment Lifecycle
    // ---------------------------------------------------------------------------------------------

    @NonNull
    private String boltId = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing boltId becomes an empty string and a missing sensorId becomes -1, so later
        // config calls never receive a null bolt id.
        Bundle args = getArgumentsOrNew();
        String _boltId = args.getString("boltId");
        boltId = _boltId == null ? "" : _boltId;
        sensorId = args.getInt("sensorId", -1);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds views and wires listeners; no config is read yet, so values stay empty until
        // onStart fills them.
        View root = inflater.inflate(R.layout.fragment_bike_gear_cfg, container, false);

        chainringOption1 = findView(root, R.id.fragment_bike_gear_cfg_chainrings_1);
        chainringOption2 = findView(root, R.id.fragment_bike_gear_cfg_chainrings_2);
        chainringOption3 = findView(root, R.id.fragment_bike_gear_cfg_chainrings_3);

        chainringSmallValue = findView(root, R.id.fragment_bike_gear_cfg_chainring_small_value);
        chainringMiddleValue = findView(root, R.id.fragment_bike_gear_cfg_chainring_middle_value);
        chainringBigValue = findView(root, R.id.fragment_bike_gear_cfg_chainring_big_value);
        cassetteOption10 = findView(root, R.id.fragment_bike_gear_cfg_cassette_10);
        cassetteOption11 = findView(root, R.id.fragment_bike_gear_cfg_cassette_11);
        cassetteOption12 = findView(root, R.id.fragment_bike_gear_cfg_cassette_12);
        cassetteRangeValue = findView(root, R.id.fragment_bike_gear_cfg_cassette_range_value);

        section0 = findView(root, R.id.fragment_bike_gear_cfg_front_section);
        section1 = findView(root, R.id.fragment_bike_gear_cfg_rear_section);

        row0 = findView(root, R.id.fragment_bike_gear_cfg_chainring_small);
        row1 = findView(root, R.id.fragment_bike_gear_cfg_chainring_middle);
        row2 = findView(root, R.id.fragment_bike_gear_cfg_chainring_big);

        row0Divider = findView(root, R.id.fragment_bike_gear_cfg_chainring_small_divider);
        row1Divider = findView(root, R.id.fragment_bike_gear_cfg_chainring_middle_divider);

        customGears = findView(root, R.id.fragment_bike_gear_cfg_custom_gears);
        customGearValue0 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_value_0);
        customGearValue1 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_value_1);
        customGearValue2 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_value_2);
        customGearValue3 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_value_3);
        customGearValue4 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_value_4);
        customGearValue5 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_value_5);
        customGearValue6 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_value_6);
        customGearValue7 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_value_7);
        customGearValue8 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_value_8);
        customGearValue9 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_value_9);
        customGearValue10 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_value_10);
        customGearValue11 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_value_11);

        customGear10 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_10);
        customGear11 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_11);

        customGearTitle9 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_title_9);
        customGearTitle10 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_title_10);
        customGearTitle11 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_title_11);

        customGearDivider10 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_divider_10);
        customGearDivider11 = findView(root, R.id.fragment_bike_gear_cfg_custom_gear_divider_11);

        // All three rows use the same listener class; the ring each one edits comes from the
        // clicked view's tag.
        row0.setOnClickListener(new ChainringClickListener());
        row1.setOnClickListener(new ChainringClickListener());
        row2.setOnClickListener(new ChainringClickListener());

        findView(root, R.id.fragment_bike_gear_cfg_cassette_range).setOnClickListener(new CassetteRangeClickListener());

        // Each of the twelve rows opens the same rear-cog dialog; rows 10 and 11 can only be
        // tapped while they are visible.
        findView(root, R.id.fragment_bike_gear_cfg_custom_gear_0).setOnClickListener(new ToothCountClickListener());
        findView(root, R.id.fragment_bike_gear_cfg_custom_gear_1).setOnClickListener(new ToothCountClickListener());
        findView(root, R.id.fragment_bike_gear_cfg_custom_gear_2).setOnClickListener(new ToothCountClickListener());
        findView(root, R.id.fragment_bike_gear_cfg_custom_gear_3).setOnClickListener(new ToothCountClickListener());
        findView(root, R.id.fragment_bike_gear_cfg_custom_gear_4).setOnClickListener(new ToothCountClickListener());
        findView(root, R.id.fragment_bike_gear_cfg_custom_gear_5).setOnClickListener(new ToothCountClickListener());
        findView(root, R.id.fragment_bike_gear_cfg_custom_gear_6).setOnClickListener(new ToothCountClickListener());
        findView(root, R.id.fragment_bike_gear_cfg_custom_gear_7).setOnClickListener(new ToothCountClickListener());
        findView(root, R.id.fragment_bike_gear_cfg_custom_gear_8).setOnClickListener(new ToothCountClickListener());
        findView(root, R.id.fragment_bike_gear_cfg_custom_gear_9).setOnClickListener(new ToothCountClickListener());
        findView(root, R.id.fragment_bike_gear_cfg_custom_gear_10).setOnClickListener(new ToothCountClickListener());
        findView(root, R.id.fragment_bike_gear_cfg_custom_gear_11).setOnClickListener(new ToothCountClickListener());

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getHostActivity();

        // The asset and both configs are fetched again on every start, replacing any objects held
        // from before.
        cassetteJson = AssetJsonLoader.readJsonAsset(activity, GEAR_COMBOS_FILE);

        StdCfgManager cfgManager = getCfgManager();
        // Slot 0 is the front and slot 1 the rear; saveGearCfg writes back to the same slots.
        frontGearCfg = cfgManager.getElvaRexCfg(boltId, sensorId, 0);
        rearGearCfg = cfgManager.getElvaRexCfg(boltId, sensorId, 1);

        // This check must follow the loads above because it needs both the JSON and the rear
        // config; opening the custom list here also keeps updateGearViews from replacing the
        // Custom label with a tooth range.
        if (isCustomCassette2()) {
            showCustomCassette();
        }

        updateGearViews();

        // Attached only after the first draw; onStop detaches it so no redraws reach a stopped
        // fragment.
        sensorCfgListener.attach(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        sensorCfgListener.detach();
    }

    @NonNull
    public StdCfgManager getCfgManager() {
        // Every config read and write in this class goes through this accessor.
        return StdCfgManager.getInstance();
    }

    // ---------------------------------------------------------------------------------------------

    // True when the rear cassette matches none of the known combinations for its cog count
    private boolean isCustomCassette2() {

        // A missing config or missing JSON counts as not custom, so the compact range view is
        // kept.
        if (rearGearCfg == null) return false;
        if (cassetteJson == null) return false;

        // A cog count with no entry in the JSON throws JSONException, which is logged and also
        // treated as not custom.
        String jsonKey = String.valueOf(rearGearCfg.getCogCount());

        try {
            JSONObject cogCountObj = cassetteJson.getJSONObject(jsonKey);
            JSONArray cassetteArray = cogCountObj.getJSONArray("cassettes");
            for (int c = 0, cs = cassetteArray.length(); c < cs; c++) {
                JSONObject cassetteObj = cassetteArray.getJSONObject(c);
                if (cassetteObj != null) {
                    JSONArray gearArray = cassetteObj.getJSONArray("gears");
                    boolean isMatch = true;
                    // Only as many positions as the JSON entry lists are compared, index by index;
                    // e.g. a config of 28 down to 11 matches only an entry listing those same
                    // values in that same order.
                    for (int g = 0, gs = gearArray.length(); g < gs; g++) {
                        int cogToothCount = gearArray.getInt(g);
                        if (cogToothCount != rearGearCfg.getCogToothCount(g)) {
                            isMatch = false;
                            break;
                        }
                    }
                    // The first match ends the search; running through every entry without a match
                    // means the cassette is custom.
                    if (isMatch) {
                        return false;
                    }
                }
            }
        } catch (JSONException e) {
            Log2.e(TAG, "isCustomCassette()", "ERROR", e);
            return false;
        }

        return true;
    }

    private void updateGearViews() {
        // A null front config hides the section; its old values are left in place.
        if (frontGearCfg == null) {
            section0.setVisibility(View.GONE);
        } else {
            int cogCount = frontGearCfg.getCogCount();
            section0.setVisibility(View.VISIBLE);
            updateChainringSelection(cogCount);

            String teethSmall = Integer.toString(frontGearCfg.getCogToothCount(0));
            String teethMiddle = Integer.toString(frontGearCfg.getCogToothCount(1));
            String teethBig = Integer.toString(frontGearCfg.getCogToothCount(2));

            // Values fill from the config's lowest indices, with the big-ring row always taking
            // the last one: one ring shows index 0 as big, two rings show 0 as small and 1 as big,
            // and a count outside 1 to 3 leaves all texts unchanged.
            switch (cogCount) {
                case 1:
                    chainringBigValue.setText(teethSmall);
                    break;
                case 2:
                    chainringSmallValue.setText(teethSmall);
                    chainringBigValue.setText(teethMiddle);
                    break;
                case 3:
                    chainringSmallValue.setText(teethSmall);
                    chainringMiddleValue.setText(teethMiddle);
                    chainringBigValue.setText(teethBig);
                    break;
            }
        }

        if (rearGearCfg == null) {
            section1.setVisibility(View.GONE);
        } else {
            section1.setVisibility(View.VISIBLE);
            // Passing false only redraws the selection and labels; nothing is applied or saved.
            updateCassetteSelection(rearGearCfg.getCogCount(), false);
        }
    }

    /**
     * Returns the rear section to the compact view; the cleared range label is rewritten by
     * updateCassetteSelection, which does so only once customGears is GONE.
     */
    private void hideCustomGearViews() {

        if (customGears != null) {
            customGears.setVisibility(View.GONE);
        }
        if (customGear10 != null) {
            customGear10.setVisibility(View.GONE);
        }
        if (customGearDivider10 != null) {
            customGearDivider10.setVisibility(View.GONE);
        }
        if (customGear11 != null) {
            customGear11.setVisibility(View.GONE);
        }
        if (customGearDivider11 != null) {
            customGearDivider11.setVisibility(View.GONE);
        }
        if (cassetteRangeValue != null) {
            cassetteRangeValue.setText(null);
        }
    }

    /**
     * Switches the rear section to the per-cog list and fills it from rearGearCfg. Rows 0 to 9 are
     * always written, while rows 10 and 11 are only ever made visible here; hideCustomGearViews is
     * what hides them again.
     */
    @SuppressLint("SetTextI18n")
    private void showCustomCassette() {

        if (rearGearCfg == null) {
            return;
        }

        // The Custom label, together with the list becoming visible, keeps updateCassetteSelection
        // from overwriting the label with a range.
        cassetteRangeValue.setText(getString(R.string.CUSTOM));

        int cogCount = rearGearCfg.getCogCount();
        customGears.setVisibility(View.VISIBLE);
        customGearValue0.setText(String.valueOf(rearGearCfg.getCogToothCount(0)));
        customGearValue1.setText(String.valueOf(rearGearCfg.getCogToothCount(1)));
        customGearValue2.setText(String.valueOf(rearGearCfg.getCogToothCount(2)));
        customGearValue3.setText(String.valueOf(rearGearCfg.getCogToothCount(3)));
        customGearValue4.setText(String.valueOf(rearGearCfg.getCogToothCount(4)));
        customGearValue5.setText(String.valueOf(rearGearCfg.getCogToothCount(5)));
        customGearValue6.setText(String.valueOf(rearGearCfg.getCogToothCount(6)));
        customGearValue7.setText(String.valueOf(rearGearCfg.getCogToothCount(7)));
        customGearValue8.setText(String.valueOf(rearGearCfg.getCogToothCount(8)));
        customGearValue9.setText(String.valueOf(rearGearCfg.getCogToothCount(9)));
        if (cogCount > 10) {
            customGearValue10.setText(String.valueOf(rearGearCfg.getCogToothCount(10)));
            customGear10.setVisibility(View.VISIBLE);
            customGearDivider10.setVisibility(View.VISIBLE);
        }
        if (cogCount > 11) {
            customGearValue11.setText(String.valueOf(rearGearCfg.getCogToothCount(11)));
            customGear11.setVisibility(View.VISIBLE);
            customGearDivider11.setVisibility(View.VISIBLE);
        }

        // The format string takes the cog count, and the result goes on the last row; for 11 cogs,
        // row 9 reads "10" and row 10 gets the label, so titles stay the row index plus one.
        String smallestGearLabel = String.format(
                getStringRes(R.string.fragment_bike_gear_cfg_smallest_gear_label),
                cogCount);

        if (cogCount == 10) {
            customGearTitle9.setText(smallestGearLabel);
        } else if (cogCount == 11) {
            customGearTitle9.setText(String.valueOf(10));
            customGearTitle10.setText(smallestGearLabel);
        } else if (cogCount == 12) {
            customGearTitle9.setText(String.valueOf(10));
            customGearTitle10.setText(String.valueOf(11));
            customGearTitle11.setText(smallestGearLabel);
        }

    }

    /**
     * id 0 saves the front config and id 1 the rear, matching the slots read in onStart.
     */
    private void saveGearCfg(@NonNull CruxElvaRexCfg elvaRexCfg, int id) {
        StdCfgManager cfgManager = getCfgManager();
        cfgManager.setElvaRexCfg(boltId, sensorId, id, elvaRexCfg);
    }

    /**
     * Replaces the rear cassette with entry cassetteIndex from the JSON list for chainCount cogs,
     * saves it and redraws the compact view. Returns false if the JSON or rear config is missing
     * or a JSON lookup fails, logging JSON errors.
     */
    private boolean applyCassette(int chainCount, int cassetteIndex) {

        if (cassetteJson == null) {
            return false;
        } else if (rearGearCfg == null) {
            return false;
        }

        // Read before reshaping because the removal loop needs the old count.
        int prevCogCount = rearGearCfg.getCogCount();

        try {
            JSONObject cogCountObject = cassetteJson.getJSONObject(String.valueOf(chainCount));
            JSONArray cassetteArray = cogCountObject.getJSONArray("cassettes");
            JSONObject cassetteObject = cassetteArray.getJSONObject(cassetteIndex);

            if (cassetteObject == null) {
                return false;
            }

            JSONArray gearArray = cassetteObject.getJSONArray("gears");

            // Shrinks the config to a single cog, then grows it one cog at a time; e.g. going from
            // 12 to 11 cogs removes 11, sets cog 0, then adds 10 more, ending with 11 cogs holding
            // the entry's gears in order.
            for (int i = 0; i < prevCogCount - 1; i++) {
                rearGearCfg.removeCog();
            }

            rearGearCfg.setCogToothCount(0, gearArray.getInt(0));

            int newCogCount = gearArray.length();
            for (int i = 1; i < newCogCount; i++) {
                rearGearCfg.addCog();
                int cogToothCount = gearArray.getInt(i);
                rearGearCfg.setCogToothCount(i, cogToothCount);
            }

            // Saved to slot 1, then the custom list is hidden so that updateGearViews, through
            // updateCassetteSelection, writes the new range label.
            saveGearCfg(rearGearCfg, 1);

            hideCustomGearViews();
            updateGearViews();
            return true;
        } catch (JSONException e) {
            Log2.e(TAG, "setCassette()", "ERROR", e);
            return false;
        }
    }

    /**
     * Marks the 10, 11 or 12 option matching cogCount and refreshes the rear labels. With apply
     * true it first loads a fixed entry per size: index 4 of the 10-cog list, index 2 of the
     * 11-cog list, index 0 of the 12-cog list; any other count applies nothing.
     */
    private void updateCassetteSelection(int cogCount, boolean apply) {

        if (rearGearCfg == null) return;

        cassetteOption10.setSelected(cogCount == 10);
        cassetteOption11.setSelected(cogCount == 11);
        cassetteOption12.setSelected(cogCount == 12);

        if (apply) {
            hideCustomGearViews();
            switch (cogCount) {
                case 10:
                    applyCassette(10, 4);
                    break;
                case 11:
                    applyCassette(11, 2);
                    break;
                case 12:
                    applyCassette(12, 0);
                    break;
            }
        }

        // The compact label is written only while the custom list is hidden, so a Custom label
        // stays in place; since index 0 holds the largest cog and the last index the smallest,
        // cogs 28 down to 11 display as "11-28T".
        if (customGears.getVisibility() != View.VISIBLE) {
            int largest = rearGearCfg.getCogToothCount(0);
            int smallest = rearGearCfg.getCogToothCount(rearGearCfg.getCogCount() - 1);
            cassetteRangeValue.setText(String.format(Locale.getDefault(), "%d-%dT", smallest, largest));
        } else {
            // In custom mode the per-cog values are rewritten instead, so an edit made in
            // ToothCountClickListener shows up after its updateGearViews call.
            customGearValue0.setText(String.valueOf(rearGearCfg.getCogToothCount(0)));
            customGearValue1.setText(String.valueOf(rearGearCfg.getCogToothCount(1)));
            customGearValue2.setText(String.valueOf(rearGearCfg.getCogToothCount(2)));
            customGearValue3.setText(String.valueOf(rearGearCfg.getCogToothCount(3)));
            customGearValue4.setText(String.valueOf(rearGearCfg.getCogToothCount(4)));
            customGearValue5.setText(String.valueOf(rearGearCfg.getCogToothCount(5)));
            customGearValue6.setText(String.valueOf(rearGearCfg.getCogToothCount(6)));
            customGearValue7.setText(String.valueOf(rearGearCfg.getCogToothCount(7)));
            customGearValue8.setText(String.valueOf(rearGearCfg.getCogToothCount(8)));
            customGearValue9.setText(String.valueOf(rearGearCfg.getCogToothCount(9)));
            if (cogCount > 10) {
                customGearValue10.setText(String.valueOf(rearGearCfg.getCogToothCount(10)));
            }
            if (cogCount > 11) {
                customGearValue11.setText(String.valueOf(rearGearCfg.getCogToothCount(11)));
            }
        }
    }

    /**
     * Marks the 1, 2 or 3 ring option and shows rows by ring count: the big-ring row is never
     * hidden here, the small row appears from two rings up and the middle row only with three.
     */
    private void updateChainringSelection(int cogCount) {
        chainringOption1.setSelected(cogCount == 1);
        chainringOption2.setSelected(cogCount == 2);
        chainringOption3.setSelected(cogCount == 3);

        // Small ring
        row0.setVisibility(cogCount > 1 ? View.VISIBLE : View.GONE);
        // Each divider copies its row's visibility.
        row0Divider.setVisibility(row0.getVisibility());

        // Middle ring
        row1.setVisibility(cogCount <= 2 ? View.GONE : View.VISIBLE);
        row1Divider.setVisibility(row1.getVisibility());
    }

    // ---------------------------------------------------------------------------------------------

    private class ChainringClickListener implements View.OnClickListener {

        /**
         * Edits one front ring's tooth count. The tag picks the ring (0 small, 1 middle, anything
         * else big, a null tag meaning 0); the big ring maps to the last index, so with two rings
         * it edits index 1 and with one ring index 0, matching how updateGearViews places the
         * values.
         */
        @Override
        public void onClick(View v) {

            final Activity activity = getLiveActivity();

            if (activity == null) {
                return;
            } else if (frontGearCfg == null) {
                return;
            }

            Object tag = v.getTag();

            final int ringIndex = (tag != null) ? Integer.parseInt(tag.toString()) : 0;
            final int cogCount = frontGearCfg.getCogCount();

            String title;
            int currentTeethCount;

            if (ringIndex == 0) {
                title = getString(R.string.fragment_bike_gear_cfg_small_ring);
                currentTeethCount = frontGearCfg.getCogToothCount(0);
            } else if (ringIndex == 1) {
                title = getString(R.string.fragment_bike_gear_cfg_middle_ring);
                currentTeethCount = frontGearCfg.getCogToothCount(1);
            } else {
                title = getString(R.string.fragment_bike_gear_cfg_big_ring);
                currentTeethCount = frontGearCfg.getCogToothCount(cogCount - 1);
            }

            final String message = getString(R.string.fragment_bike_gear_cfg_teeth_entry_description);
            final String valueDescription = getString(R.string.fragment_bike_gear_cfg_teeth);

            Dialogs.showIntegerInput(activity, 0, title, message, currentTeethCount, valueDescription,
                    new Dialogs.IntegerCallback() {
                        @Override
                        public void onIntegerEntered(int teethCount) {
                            // Entries are clamped to 8..60; if the config's setter still returns
                            // false, nothing is saved. No redraw is done here, unlike the rear
                            // handler.
                            teethCount = Math.min(Math.max(teethCount, MIN_TEETH), MAX_TEETH);
                            boolean success;
                            if (ringIndex == 0 || ringIndex == 1) {
                                success = frontGearCfg.setCogToothCount(ringIndex, teethCount);
                            } else {
                                success = frontGearCfg.setCogToothCount(cogCount - 1, teethCount);
                            }
                            if (success)
                                saveGearCfg(frontGearCfg, 0);
                        }
                    });
        }
    }

    /**
     * Edits one rear cog's tooth count through an integer dialog and saves the rear config.
     */
    private class ToothCountClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            final Activity activity = getLiveActivity();

            if (activity == null) {
                return;
            } else if (rearGearCfg == null) {
                return;
            }

            Object tag = v.getTag();

            // The view tag gives the cog index, 0 being the largest cog. The dialog title shows
            // this index plus one, matching the row labels.
            final int ringIndex = (tag != null) ? Integer.parseInt(tag.toString()) : 0;

            int currentTeethCount = rearGearCfg.getCogToothCount(ringIndex);

            final String title = String.format(
                    getStringRes(R.string.fragment_bike_gear_cfg_teeth_entry_title),
                    ringIndex + 1);

            final String message = getString(R.string.fragment_bike_gear_cfg_teeth_entry_description);
            final String valueDescription = getString(R.string.fragment_bike_gear_cfg_teeth);

            Dialogs.showIntegerInput(activity, 0, title, message, currentTeethCount, valueDescription,
                    new Dialogs.IntegerCallback() {
                        @Override
                        public void onIntegerEntered(int teethCount) {
                            // Same 8..60 clamp as the front; the view is redrawn whether or not
                            // the setter accepted the value, so the custom list is refreshed from
                            // the config either way.
                            teethCount = Math.min(Math.max(teethCount, MIN_TEETH), MAX_TEETH);
                            boolean success = rearGearCfg.setCogToothCount(ringIndex, teethCount);
                            if (success) saveGearCfg(rearGearCfg, 1);
                            updateGearViews();
                        }
                    });
        }
    }

    /**
     * Offers the known cassettes for the current rear cog count, plus a Custom entry, in a
     * number-picker dialog and applies the choice on OK.
     */
    private class CassetteRangeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final Activity activity = getLiveActivity();
            if (activity == null) {
                return;
            } else if (rearGearCfg == null) {
                return;
            } else if (cassetteJson == null) {
                return;
            }

            try {

                // Get current cog count
                final String cogCountStr = String.valueOf(rearGearCfg.getCogCount());

                // Get list of combinations for selected cog count
                JSONObject cogCountObject = cassetteJson.getJSONObject(cogCountStr);
                // The list only covers cassettes with the same cog count as the current config; a
                // change of size is not offered in this dialog.
                JSONArray cassetteArray = cogCountObject.getJSONArray("cassettes");

                // Index 0 is the custom entry
                final String[] entries = new String[cassetteArray.length() + 1];
                entries[0] = getString(R.string.CUSTOM);

                // Stays 0 (Custom) unless a description exactly equals the current range label;
                // e.g. the label "11-28T" preselects an entry only if its description is that
                // exact text.
                int currentIndex = 0;

                for (int i = 1, len = entries.length; i < len; i++) {
                    // Picker index i maps to JSON entry i - 1.
                    JSONObject cassetteObject = (JSONObject) cassetteArray.get(i - 1);
                    if (cassetteObject != null) {
                        entries[i] = cassetteObject.getString("description");
                        if (entries[i].equals((String) cassetteRangeValue.getText())) {
                            currentIndex = i;
                        }
                    }
                }

                final Dialog dialog = new Dialog(activity, R.style.WFDialogTheme);
                dialog.setContentView(R.layout.fragment_profile_dialog_row_value);
                dialog.setTitle(R.string.fragment_bike_gear_cfg_gear_combination);

                final NumberPicker picker;
                picker = dialog.findViewById(R.id.numberPicker1);
                picker.setMinValue(0);
                picker.setMaxValue(entries.length - 1);
                // Wrapping is off, so the wheel stops at Custom at one end and the last cassette
                // at the other.
                picker.setWrapSelectorWheel(false);
                picker.setDisplayedValues(entries);

                picker.setValue(currentIndex);

                Button button = dialog.findViewById(R.id.btnOK);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int newIndex = picker.getValue();

                        // Index 0 opens the per-cog list without changing the config; any other
                        // index applies JSON entry index - 1 for the current cog count, which
                        // saves and redraws.
                        if (newIndex == 0) {
                            showCustomCassette();
                        } else {
                            applyCassette(rearGearCfg.getCogCount(), newIndex - 1);
                        }

                        // The dialog closes whether or not applyCassette succeeded.
                        dialog.dismiss();
                    }
                });

                button = dialog.findViewById(R.id.btnCancel);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            } catch (JSONException e) {
                // A missing or malformed entry for this cog count is logged and no dialog is
                // shown.
                Log2.e(TAG, "CassetteRangeOnClickListener", "ERROR", e);
            }
        }
    }
}
