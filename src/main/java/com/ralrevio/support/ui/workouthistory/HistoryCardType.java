/*
 * Describes every kind of card a workout history screen can show: each constant carries a fixed
 * integer code and maps to a layout, icon, short name and title resource. A static initializer
 * builds a code-to-constant lookup, checks that codes are unique, and starts the shared hidden set
 * with the elevation graph. supportsWorkoutType first checks that hidden set, which is static and
 * mutable and changed by hide() for all callers. It then uses CruxWorkoutType to pick one of four
 * per-sport tables. A constant that a switch does not cover is reported through Log2, and the
 * method then falls back to null, 0 or true.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.track.CruxWorkoutType;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import static com.ralrevio.boltcompanion.R.layout.ui_workout_detail_card_lap_summary;
import static com.ralrevio.boltcompanion.R.layout.ui_workout_detail_card_line_graph;
import static com.ralrevio.boltcompanion.R.layout.ui_workout_detail_card_map;
import static com.ralrevio.boltcompanion.R.layout.ui_workout_detail_card_metric_summary;
import static com.ralrevio.boltcompanion.R.layout.ui_workout_detail_card_metric_zone;
import static com.ralrevio.boltcompanion.R.layout.ui_workout_detail_card_segment;
import static com.ralrevio.boltcompanion.R.layout.ui_workout_detail_card_splits;
import static com.ralrevio.boltcompanion.R.layout.ui_workout_detail_card_summary;

/**
 * All possible history card types.
 */
public enum HistoryCardType {
    /**
     * The explicit code, not the ordinal, is what fromCode looks up and getCode returns, so the
     * declaration order can change without changing a code; each code must stay unique or the
     * static block reports it.
     */
    MAP(0),
    SUMMARY(1),
    LINE_GRAPH_SPEED(2),
    SUMMARY_POWER(3),
    LINE_GRAPH_POWER(4),
    POWER_CURVE(5),
    METRIC_ZONE_PWR(6),
    LINE_GRAPH_CLIMBING(7),
    LINE_GRAPH_HEARTRATE(8),
    METRIC_ZONE_HR(9),
    LINE_GRAPH_CADENCE(10),
    SEGMENTS(11),
    LINE_GRAPH_HEMOGLOBIN(12),
    LINE_GRAPH_ELEVATION(13),
    LAP(14),
    LINE_GRAPH_TEMPERATURE(15),
    LINE_GRAPH_GEAR(16),
    BURN_BURST(17),
    LINE_GRAPH_VERTICAL_OSCILLATION(18),
    LINE_GRAPH_GROUND_CONTACT_TIME(19),
    LINE_GRAPH_RUNNING_SMOOTHNESS(20),
    LINE_GRAPH_LEV_TRAVEL_ASSIST_MODE(21),
    METRIC_ZONE_LEV_TRAVEL_ASSIST_MODE(22),
    LINE_GRAPH_STROKE_RATE(23),
    SPLITS(24),
    ;
    
    /**
     * Cached once so the static block and callers share one array instead of getting a fresh copy
     * from every values() call.
     */
    @NonNull
    public static final HistoryCardType[] ALL = HistoryCardType.values();

    // Types that are never shown, whatever the workout type
    @NonNull
    private static final Set<HistoryCardType> hiddenTypes = EnumSet.noneOf(HistoryCardType.class);

    /**
     * Filled only by the static block below; keyed by code so lookups on an int need no boxing.
     */
    @NonNull
    private static SparseArray<HistoryCardType> byCode = new SparseArray<>();

    static {
        // Enum constants are constructed before this static block runs, so every code field is
        // already set. On a duplicate the assertion is only reported, and put then overwrites: if
        // two constants both had code 5, fromCode(5) would return the one declared later.
        for (HistoryCardType type : ALL) {
            if (byCode.indexOfKey(type.code) >= 0) {
                Log2.reportAssertion("Non unique code " + type.code); 
            }
            byCode.put(type.code, type);
        }
        // Because this runs in the static block, LINE_GRAPH_ELEVATION starts hidden, and
        // supportsWorkoutType returns false for it for every sport, even though the sport tables
        // list it as supported.
        hiddenTypes.add(LINE_GRAPH_ELEVATION);
    }

    private int code;

    HistoryCardType(int code) {
        this.code = code;
    }

    /**
     * Adds to the static set shared by the whole enum, so every later supportsWorkoutType call for
     * these types returns false; there is no matching method to unhide. Repeated types are
     * absorbed by the set, an empty argument list changes nothing, and a null element is rejected
     * by EnumSet with a NullPointerException.
     */
    public static void hide(@NonNull HistoryCardType... types) {
        Collections.addAll(hiddenTypes, types);
    }

    @Nullable
    public static HistoryCardType fromCode(int code) {
        // Returns null when no constant has this code, since SparseArray.get yields null for a
        // missing key; callers must handle that.
        return byCode.get(code);
    }

    /**
     * Every constant is currently listed in one of the two groups, so default is reached only by a
     * constant added later without being placed here. Such a constant is reported and then treated
     * as supported by the return after the switch. Running-form graphs, stroke rate and splits are
     * excluded for bikes.
     */
    private boolean supportsBike() {
        switch (this) {
            case MAP:
            case SUMMARY:
            case BURN_BURST:
            case SUMMARY_POWER:
            case LINE_GRAPH_CADENCE:
            case LINE_GRAPH_CLIMBING:
            case LINE_GRAPH_HEARTRATE:
            case LINE_GRAPH_POWER:
            case LINE_GRAPH_SPEED:
            case LINE_GRAPH_ELEVATION:
            case LINE_GRAPH_HEMOGLOBIN:
            case LINE_GRAPH_TEMPERATURE:
            case LINE_GRAPH_GEAR:
            case LINE_GRAPH_LEV_TRAVEL_ASSIST_MODE:
            case POWER_CURVE:
            case METRIC_ZONE_PWR:
            case METRIC_ZONE_HR:
            case METRIC_ZONE_LEV_TRAVEL_ASSIST_MODE:
            case SEGMENTS:
            case LAP:
                return true;
            case LINE_GRAPH_VERTICAL_OSCILLATION:
            case LINE_GRAPH_GROUND_CONTACT_TIME:
            case LINE_GRAPH_RUNNING_SMOOTHNESS:
            case LINE_GRAPH_STROKE_RATE:
            case SPLITS:
                return false;
            default:
                Log2.reportAssertion(name());
        }
        return true;
    }

    /**
     * Every one of the 25 constants falls in the single true group, so for a workout type that is
     * not bike, run or swim, only the hidden set can exclude a card.
     */
    private boolean supportsOtherSport() {
        switch (this) {
            case MAP:
            case SUMMARY:
            case BURN_BURST:
            case SUMMARY_POWER:
            case LINE_GRAPH_CADENCE:
            case LINE_GRAPH_CLIMBING:
            case LINE_GRAPH_HEARTRATE:
            case LINE_GRAPH_POWER:
            case LINE_GRAPH_SPEED:
            case LINE_GRAPH_ELEVATION:
            case LINE_GRAPH_HEMOGLOBIN:
            case LINE_GRAPH_TEMPERATURE:
            case LINE_GRAPH_GEAR:
            case LINE_GRAPH_LEV_TRAVEL_ASSIST_MODE:
            case LINE_GRAPH_VERTICAL_OSCILLATION:
            case LINE_GRAPH_GROUND_CONTACT_TIME:
            case LINE_GRAPH_RUNNING_SMOOTHNESS:
            case LINE_GRAPH_STROKE_RATE:
            case POWER_CURVE:
            case METRIC_ZONE_PWR:
            case METRIC_ZONE_HR:
            case METRIC_ZONE_LEV_TRAVEL_ASSIST_MODE:
            case SEGMENTS:
            case LAP:
            case SPLITS:
                return true;
            default:
                Log2.reportAssertion(name());
        }
        return true;
    }

    /**
     * Power, gear, e-bike, stroke rate and splits cards are excluded for runs. As in the other
     * tables, an unlisted constant is reported and then counted as supported.
     */
    private boolean supportsRun() {
        switch (this) {
            case MAP:
            case SUMMARY:
            case BURN_BURST:
            case LINE_GRAPH_CADENCE:
            case LINE_GRAPH_CLIMBING:
            case LINE_GRAPH_HEARTRATE:
            case LINE_GRAPH_SPEED:
            case LINE_GRAPH_ELEVATION:
            case LINE_GRAPH_HEMOGLOBIN:
            case LINE_GRAPH_TEMPERATURE:
            case LINE_GRAPH_VERTICAL_OSCILLATION:
            case LINE_GRAPH_GROUND_CONTACT_TIME:
            case LINE_GRAPH_RUNNING_SMOOTHNESS:
            case METRIC_ZONE_HR:
            case SEGMENTS:
            case LAP:
                return true;
            case SUMMARY_POWER:
            case LINE_GRAPH_POWER:
            case LINE_GRAPH_GEAR:
            case LINE_GRAPH_LEV_TRAVEL_ASSIST_MODE:
            case LINE_GRAPH_STROKE_RATE:
            case POWER_CURVE:
            case METRIC_ZONE_PWR:
            case METRIC_ZONE_LEV_TRAVEL_ASSIST_MODE:
            case SPLITS:
                return false;
            default:
                Log2.reportAssertion(name());
        }
        return true;
    }

    /**
     * Swims get the smallest true group: map, summary, burn burst, heart rate, speed, muscle
     * oxygen, stroke rate, heart rate zones, segments and splits. LAP is false here, while SPLITS
     * is true.
     */
    private boolean supportsSwim() {
        switch (this) {
            case MAP:
            case SUMMARY:
            case BURN_BURST:
            case LINE_GRAPH_HEARTRATE:
            case LINE_GRAPH_SPEED:
            case LINE_GRAPH_HEMOGLOBIN:
            case LINE_GRAPH_STROKE_RATE:
            case METRIC_ZONE_HR:
            case SEGMENTS:
            case SPLITS:
                return true;
            case SUMMARY_POWER:
            case LINE_GRAPH_CADENCE:
            case LINE_GRAPH_CLIMBING:
            case LINE_GRAPH_POWER:
            case LINE_GRAPH_ELEVATION:
            case LINE_GRAPH_TEMPERATURE:
            case LINE_GRAPH_GEAR:
            case LINE_GRAPH_LEV_TRAVEL_ASSIST_MODE:
            case LINE_GRAPH_VERTICAL_OSCILLATION:
            case LINE_GRAPH_GROUND_CONTACT_TIME:
            case LINE_GRAPH_RUNNING_SMOOTHNESS:
            case POWER_CURVE:
            case METRIC_ZONE_PWR:
            case METRIC_ZONE_LEV_TRAVEL_ASSIST_MODE:
            case LAP:
                return false;
            default:
                Log2.reportAssertion(name());
        }
        return true;
    }

    /**
     * Uses the same layout per constant as getLayoutRes, so the two switches must be changed
     * together.
     */
    @Nullable
    public View createView(@NonNull Context context, @Nullable ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        switch (this) {
            case MAP:
                // attachToRoot is false, so the view is returned unattached; parent only supplies
                // layout parameters and may be null, in which case the root gets none.
                return inflater.inflate(ui_workout_detail_card_map, parent, false);

            case SUMMARY:
                return inflater.inflate(ui_workout_detail_card_summary, parent, false);

            // Burn burst and the power summary share the metric summary layout.
            case BURN_BURST:
            case SUMMARY_POWER:
                return inflater.inflate(ui_workout_detail_card_metric_summary, parent, false);

            case LINE_GRAPH_CADENCE:
            case LINE_GRAPH_CLIMBING:
            case LINE_GRAPH_HEARTRATE:
            case LINE_GRAPH_POWER:
            case LINE_GRAPH_SPEED:
            case LINE_GRAPH_ELEVATION:
            case LINE_GRAPH_HEMOGLOBIN:
            case LINE_GRAPH_TEMPERATURE:
            case LINE_GRAPH_GEAR:
            case LINE_GRAPH_LEV_TRAVEL_ASSIST_MODE:
            case LINE_GRAPH_VERTICAL_OSCILLATION:
            case LINE_GRAPH_GROUND_CONTACT_TIME:
            case LINE_GRAPH_RUNNING_SMOOTHNESS:
            case LINE_GRAPH_STROKE_RATE:
            // POWER_CURVE reuses the line graph layout, although it is not named as a line graph.
            case POWER_CURVE:
                return inflater.inflate(ui_workout_detail_card_line_graph, parent, false);

            case METRIC_ZONE_PWR:
            case METRIC_ZONE_HR:
            case METRIC_ZONE_LEV_TRAVEL_ASSIST_MODE:
                return inflater.inflate(ui_workout_detail_card_metric_zone, parent, false);

            case SEGMENTS:
                return inflater.inflate(ui_workout_detail_card_segment, parent, false);

            case LAP:
                return inflater.inflate(ui_workout_detail_card_lap_summary, parent, false);

            case SPLITS: {
                return inflater.inflate(ui_workout_detail_card_splits, parent, false);
            }

        }

        // Reached only by a constant not covered above, which is reported and gets null, so
        // callers must handle a null view.
        Log2.reportAssertion(this);
        return null;
    }

    /**
     * Returns the same value that fromCode accepts, so for every constant, fromCode(t.getCode())
     * returns t while codes stay unique.
     */
    public int getCode() {
        return code;
    }

    @DrawableRes
    public int getIconRes(boolean stride) {
        switch (this) {
            case MAP:
                return R.drawable.ic_hist_map;
            case SUMMARY:
                return R.drawable.ic_assignment_white_48dp ;
            case BURN_BURST:
                return R.drawable.ic_hist_heart;
            case SUMMARY_POWER:
            case LINE_GRAPH_POWER:
            case POWER_CURVE:
            case METRIC_ZONE_PWR:
                return R.drawable.ic_hist_power;
            case LINE_GRAPH_CADENCE:
                // stride matters only for the cadence graph: getIconRes(true) on
                // LINE_GRAPH_CADENCE gives the stride icon, which the running-form graphs also
                // use, and getIconRes(false) gives the cadence icon; every other case ignores the
                // flag.
                if (stride)
                    return R.drawable.ic_history_stride;
                else
                    return R.drawable.ic_hist_cadence;
            case LINE_GRAPH_CLIMBING:
                return R.drawable.ic_hist_climb;
            case LINE_GRAPH_HEARTRATE:
            case METRIC_ZONE_HR:
                return R.drawable.ic_hist_heart;
            case LINE_GRAPH_SPEED:
                return R.drawable.ic_hist_speed;
            case LINE_GRAPH_ELEVATION:
                return R.drawable.ic_hist_climb;
            case LINE_GRAPH_HEMOGLOBIN:
                return R.drawable.ic_hist_moxy;
            case LINE_GRAPH_TEMPERATURE:
                return R.drawable.ic_hist_temperature;
            case LINE_GRAPH_GEAR:
                return R.drawable.ic_hist_gears;
            case LINE_GRAPH_LEV_TRAVEL_ASSIST_MODE:
                return R.drawable.ic_e_bike;
            case LINE_GRAPH_VERTICAL_OSCILLATION:
            case LINE_GRAPH_GROUND_CONTACT_TIME:
            case LINE_GRAPH_RUNNING_SMOOTHNESS:
                return R.drawable.ic_history_stride;
            case LINE_GRAPH_STROKE_RATE:
                return R.drawable.ic_hist_swim_lap;
            case METRIC_ZONE_LEV_TRAVEL_ASSIST_MODE:
                return R.drawable.ic_e_bike;
            case SEGMENTS:
                return R.drawable.ic_hist_strava;
            case LAP:
            case SPLITS: {
                return R.drawable.ic_hist_laps;
            }
        }

        // Reached only by an uncovered constant; 0 is not a valid resource ID, so callers must
        // check for it before loading the drawable.
        Log2.reportAssertion(name());
        return 0;
    }

    @LayoutRes
    public int getLayoutRes() {
        switch (this) {
            case MAP:
                return ui_workout_detail_card_map;

            case SUMMARY:
                return ui_workout_detail_card_summary;

            case BURN_BURST:
            case SUMMARY_POWER:
                return ui_workout_detail_card_metric_summary;

            case LINE_GRAPH_CADENCE:
            case LINE_GRAPH_CLIMBING:
            case LINE_GRAPH_HEARTRATE:
            case LINE_GRAPH_POWER:
            case LINE_GRAPH_SPEED:
            case LINE_GRAPH_ELEVATION:
            case LINE_GRAPH_HEMOGLOBIN:
            case LINE_GRAPH_TEMPERATURE:
            case LINE_GRAPH_GEAR:
            case LINE_GRAPH_LEV_TRAVEL_ASSIST_MODE:
            case LINE_GRAPH_VERTICAL_OSCILLATION:
            case LINE_GRAPH_GROUND_CONTACT_TIME:
            case LINE_GRAPH_RUNNING_SMOOTHNESS:
            case LINE_GRAPH_STROKE_RATE:
            case POWER_CURVE:
                return ui_workout_detail_card_line_graph;

            case METRIC_ZONE_PWR:
            case METRIC_ZONE_HR:
            case METRIC_ZONE_LEV_TRAVEL_ASSIST_MODE:
                return ui_workout_detail_card_metric_zone;

            case SEGMENTS:
                return ui_workout_detail_card_segment;

            case LAP:
                return ui_workout_detail_card_lap_summary;

            case SPLITS: {
                return ui_workout_detail_card_splits;
            }
        }

        Log2.reportAssertion(this);
        return 0;
    }

    /**
     * Returns a short name resource, separate from getTitleRes, so the two switches can give the
     * same card different text.
     */
    public int getNameRes() {
        switch (this) {
            case MAP:
                return R.string.Map;
            case SUMMARY:
                return R.string.Summary;
            case BURN_BURST:
                return R.string.Burn_burst;
            case SUMMARY_POWER:
                return R.string.Power_metrics;
            case LINE_GRAPH_CADENCE:
                return R.string.Cadence;
            case LINE_GRAPH_CLIMBING:
                return R.string.Climbing;
            case LINE_GRAPH_HEARTRATE:
                return R.string.Heart_rate;
            case LINE_GRAPH_POWER:
                return R.string.Power_chart;
            case LINE_GRAPH_SPEED:
                return R.string.Speed;
            case LINE_GRAPH_ELEVATION:
                return R.string.Elevation_chart;
            case LINE_GRAPH_HEMOGLOBIN:
                return R.string.Muscle_oxygen;
            case LINE_GRAPH_TEMPERATURE:
                return R.string.Temperature;
            case LINE_GRAPH_GEAR:
                return R.string.Gears;
            case LINE_GRAPH_LEV_TRAVEL_ASSIST_MODE:
                return R.string.E_bike;
            case LINE_GRAPH_VERTICAL_OSCILLATION:
                return R.string.Vertical_oscillation;
            case LINE_GRAPH_GROUND_CONTACT_TIME:
                return R.string.Ground_contact_time;
            case LINE_GRAPH_RUNNING_SMOOTHNESS:
                return R.string.Running_smoothness;
            case LINE_GRAPH_STROKE_RATE:
                return R.string.Stroke_rate;
            case POWER_CURVE:
                return R.string.Power_curve;
            case METRIC_ZONE_PWR:
                return R.string.Power_zones;
            case METRIC_ZONE_HR:
                return R.string.Heart_rate_zones;
            case METRIC_ZONE_LEV_TRAVEL_ASSIST_MODE:
                return R.string.E_bike_Zones;
            case SEGMENTS:
                return R.string.Segments;
            case LAP:
                return R.string.Lap_data;
            case SPLITS: {
                return R.string.Splits;
            }
        }

        // Reached only by an uncovered constant, which gets 0 instead of a string ID.
        Log2.reportAssertion(name());
        return 0;
    }

    /**
     * The title for temperature, segments and laps comes from differently named string keys than
     * the other titles, but each constant still maps to exactly one resource.
     */
    public int getTitleRes() {
        switch (this) {
            case MAP:
                return R.string.history_card_title_map;
            case SUMMARY:
                return R.string.history_card_title_summary;
            case BURN_BURST:
                return R.string.history_card_title_burn_burst;
            case SUMMARY_POWER:
                return R.string.history_card_title_power_metrics;
            case LINE_GRAPH_CADENCE:
                return R.string.history_card_title_cadence;
            case LINE_GRAPH_CLIMBING:
                return R.string.history_card_title_climbing;
            case LINE_GRAPH_HEARTRATE:
                return R.string.history_card_title_heartrate;
            case LINE_GRAPH_POWER:
                return R.string.history_card_title_power_chart;
            case LINE_GRAPH_SPEED:
                return R.string.history_card_title_speed_graph;
            case LINE_GRAPH_ELEVATION:
                return R.string.history_card_title_elevation;
            case LINE_GRAPH_HEMOGLOBIN:
                return R.string.history_card_title_moxy;
            case LINE_GRAPH_TEMPERATURE:
                return R.string.TEMPERATURE;
            case LINE_GRAPH_GEAR:
                return R.string.history_card_title_gear;
            case LINE_GRAPH_LEV_TRAVEL_ASSIST_MODE:
                return R.string.history_card_title_ebike;
            case LINE_GRAPH_VERTICAL_OSCILLATION:
                return R.string.history_card_title_vertical_oscillation;
            case LINE_GRAPH_GROUND_CONTACT_TIME:
                return R.string.history_card_title_ground_contact_time;
            case LINE_GRAPH_RUNNING_SMOOTHNESS:
                return R.string.history_card_title_running_smoothness;
            case LINE_GRAPH_STROKE_RATE:
                return R.string.history_card_title_stroke_rate;
            case POWER_CURVE:
                return R.string.history_card_title_power_curve;
            case METRIC_ZONE_PWR:
                return R.string.history_card_title_power_zones;
            case METRIC_ZONE_HR:
                return R.string.history_card_title_heartrate_zones;
            case METRIC_ZONE_LEV_TRAVEL_ASSIST_MODE:
                return R.string.history_card_title_ebike_zones;
            case SEGMENTS:
                return R.string.STRAVA_SEGMENTS;
            case LAP:
                return R.string.LAPS;
            case SPLITS: {
                return R.string.history_card_title_splits;
            }
        }

        // Same fallback as getNameRes: an uncovered constant is reported and gets 0.
        Log2.reportAssertion(name());
        return 0;
    }

    /**
     * The hidden set is checked before the sport tables, so a hidden card is rejected for every
     * workout type. For example, LINE_GRAPH_ELEVATION with a bike type returns false here, even
     * though supportsBike lists it as true.
     */
    public boolean supportsWorkoutType(int workoutType) {
        if (hiddenTypes.contains(this)) {
            return false;
        }

        // The predicates are tried in the order bike, run, swim, so if a type matched more than
        // one, the earlier table decides. For example, LINE_GRAPH_POWER with a run type goes to
        // supportsRun and returns false, and SPLITS with a bike type returns false.
        if (CruxWorkoutType.isBike(workoutType)) {
            return supportsBike();
        } else if (CruxWorkoutType.isRun(workoutType)) {
            return supportsRun();
        } else if (CruxWorkoutType.isSwim(workoutType)) {
            return supportsSwim();
        } else {
            // Any type that is not bike, run or swim lands here, where every card not hidden is
            // accepted.
            return supportsOtherSport();
        }
    }
}
