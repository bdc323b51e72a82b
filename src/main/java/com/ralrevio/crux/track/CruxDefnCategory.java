/*
 * Maps each CruxDefnType to one coarse category, and each category carries a numeric code.
 * fromDefn holds the whole mapping as a switch. Each group of listed types returns one category,
 * and the default reports an assertion and answers NONE. fromDefnArray and contains are both built
 * on fromDefn. At class load the static block builds a code-to-category table from VALUES and
 * reports any code that two constants share.
 */
package com.ralrevio.crux.track;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.log.Log2;

import java.util.EnumSet;
import java.util.Set;

/**
 * Top level categorization of {@link CruxDefnType}.
 */
public enum CruxDefnCategory {

    /**
     * Codes are fixed per constant and differ from ordinals: HEART has ordinal 0 but code 1, and
     * NONE is declared last but has code 0.
     */
    HEART(1),
    CADENCE(2),
    POWER(3),
    GEAR_SELECTION(4),
    MUSCLE_OXYGEN(5),
    PLANNED_WORKOUT(6),
    TYRE_PRESSURE(7),
    LEV(8),

    /**
     * NONE is the answer both for types listed as having no category and for any type the switch
     * in fromDefn does not list.
     */
    NONE(0);

    /**
     * Cached result of values(), which builds a fresh array on every call. The enum constants
     * exist before this field is set, and this field is set before the static block below runs, so
     * the loop there can use it.
     */
    public static final @NonNull CruxDefnCategory[] VALUES = CruxDefnCategory.values();

    /**
     * Code-to-category table, filled once by the static block below.
     */
    private static final @NonNull SparseArray<CruxDefnCategory> CODE_LOOKUP;

    static {
        CODE_LOOKUP = new SparseArray<CruxDefnCategory>();
        for (CruxDefnCategory cat : CruxDefnCategory.VALUES) {
            // SparseArray.get returns null for an absent key, so a non-null hit means an earlier
            // constant already took this code. The assertion is reported, but the put below still
            // runs, so the later constant replaces the earlier one in the table.
            if (CODE_LOOKUP.get(cat.code) != null) {
                Log2.reportAssertion("Non unique code");
            }
            CODE_LOOKUP.put(cat.code, cat);
        }
    }

    private final int code;

    CruxDefnCategory(int code) {
        this.code = code;
    }

    /**
     * Returns the fixed code rather than the ordinal, so the number does not change if constants
     * are reordered.
     */
    public int getCode() {
        return code;
    }

    /**
     * Resolves the category by switch fall-through: consecutive case labels share the return that
     * ends their group. Grouping follows the switch, not the name prefix. CALORIE_RATE gives
     * HEART, PLAN_TARGET_POWER gives PLANNED_WORKOUT rather than POWER, and TIZ_PWR1 gives NONE
     * while POWER_TIZ_VISUAL gives POWER. A null argument throws NullPointerException, as any
     * switch on an enum does.
     */
    public static @NonNull CruxDefnCategory fromDefn(@NonNull CruxDefnType defnType) {
        switch (defnType) {
            case CADENCE:
            case CADENCE_AVG:
            case CADENCE_LAP_AVG:
            case CADENCE_MAX:
            case CADENCE_LAP_MAX:
            case CADENCE_LAST_LAP_AVG:
                return CADENCE;

            // The three calorie types have no return of their own; they fall through the
            // heart-rate labels below and end at HEART.
            case CALORIES:
            case CALORIES_WORKOUT:
            case CALORIE_RATE:

            case HEARTRATE:
            case HEARTRATE_ZONE:
            case HEARTRATE_PERC:

            case HEARTRATE_AVG:
            case HEARTRATE_LAP_AVG:
            case HEARTRATE_LAST_LAP_AVG:
            case HEARTRATE_INTERVAL_AVG:
            case HEARTRATE_LAST_INTERVAL_AVG:

            case HEARTRATE_MAX:
            case HEARTRATE_LAP_MAX:
            case HEARTRATE_INTERVAL_MAX:
            case HEARTRATE_LAST_LAP_MAX:
            case HEARTRATE_LAST_INTERVAL_MAX:

            case HEARTRATE_TIZ_VISUAL:
                return HEART;

            case POWER_ZONE:
            case POWER_TIZ_VISUAL:

            case POWER_AVG:
            case POWER_LAP_AVG:
            case POWER_LAST_LAP_AVG:
            case POWER_03S:
            case POWER_05S:
            case POWER_20S:
            case POWER_30S:
            case POWER_60S:
            case POWER_05M:
            case POWER_20M:
            case POWER_30M:
            case POWER_60M:

            case POWER_MAX:
            case POWER_LAP_MAX:
            case POWER_03S_MAX:
            case POWER_05S_MAX:
            case POWER_20S_MAX:
            case POWER_30S_MAX:
            case POWER_60S_MAX:
            case POWER_05M_MAX:
            case POWER_20M_MAX:
            case POWER_30M_MAX:
            case POWER_60M_MAX:

            case POWER_BIKE:
            case POWER_BIKE_TSS:
            case POWER_BIKE_IF:
            case POWER_BIKE_VI:
            case POWER_BIKE_NP:
            case POWER_BIKE_NP_LAP:
            case POWER_BIKE_NP_LAST_LAP:
            case POWER_BIKE_PERCENT_FTP:
            case POWER_BIKE_03S_PERCENT_FTP:
            case POWER_BIKE_05S_PERCENT_FTP:
            case POWER_BIKE_20S_PERCENT_FTP:
            case POWER_BIKE_30S_PERCENT_FTP:
            case POWER_BIKE_PERCENT_FTP_AVG:
            case POWER_BIKE_PERCENT_FTP_LAP:
            case POWER_BIKE_PERCENT_FTP_LAST_LAP:
            // POWER_MELNOMEX belongs to POWER, while MELNOMEX_ERG, MELNOMEX_LVL and MELNOMEX_RES return NONE.
            case POWER_MELNOMEX:

            case POWER_CMP_AVG:
            case POWER_CMP_LAP_AVG:

            case POWER_BIKE_PEDAL_SMOOTHNESS:
            case POWER_BIKE_PEDAL_SMOOTHNESS_AVG:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG:

            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_LR_BALANCE_AVG:
            case POWER_BIKE_LR_BALANCE_LAP_AVG:
            case POWER_BIKE_LR_BALANCE_LAST_LAP_AVG:
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:

            case POWER_BIKE_TORQUE_EFFECTIVENESS:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_AVG:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG:

            // Torque, mechanical work, power-to-weight and PIONEER_PM types continue the same
            // fall-through and also end at POWER.
            case TORQUE_BIKE:
            case TORQUE_BIKE_03S:
            case TORQUE_BIKE_05S:
            case TORQUE_BIKE_20S:
            case TORQUE_BIKE_30S:
            case TORQUE_BIKE_AVG:
            case TORQUE_BIKE_LAP_AVG:
            case TORQUE_BIKE_LAST_LAP_AVG:

            case MECHANICAL_WORK_BIKE:

            case POWER_TO_WEIGHT:
            case POWER_TO_WEIGHT_AVG:
            case POWER_TO_WEIGHT_LAP_AVG:
            case POWER_TO_WEIGHT_LAST_LAP_AVG:

            case PIONEER_PM_EFFICIENCY:
            case PIONEER_PM_EFFICIENCY_AVG:
            case PIONEER_PM_EFFICIENCY_LAP_AVG:
                return POWER;

            case GEAR_SELECTION_NUMBER:
            case GEAR_SELECTION_NUMBER_WITH_TOTAL:
            case GEAR_SELECTION_NUMBER_FRONT:
            case GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL:
            case GEAR_SELECTION_NUMBER_REAR:
            case GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL:
            case GEAR_SELECTION_NUMBER_VISUAL:
            case GEAR_SELECTION_RATIO_NUMBER_OF_TEETH:
                return GEAR_SELECTION;

            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MIN:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_AVG:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MAX:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MIN:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_AVG:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MAX:

            case MUSCLE_OXYGEN_SATURATED_PERCENT:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_MIN:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_AVG:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_MAX:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MIN:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_AVG:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MAX:

                return MUSCLE_OXYGEN;

            // The plan targets for cadence, heart rate and power are grouped here, so
            // CADENCE.contains(PLAN_TARGET_CADENCE) is false.
            case PLAN_INTERVAL_REMAINING:
            case PLAN_INTERVAL_COUNT:
            case PLAN_WORKOUT_REMAINING:
            case PLAN_TARGET_CADENCE:
            case PLAN_TARGET_HEARTRATE:
            case PLAN_TARGET_POWER:
                return PLANNED_WORKOUT;

            case TYRE_PRESSURE:
                return TYRE_PRESSURE;

            case LEV_BATTERY_PERC:
            case REMAINING_RANGE:
            case TRAVEL_ASSIST_LEVEL:
                return LEV;

            // These types get NONE explicitly, which avoids the assertion in the default branch.
            // The group includes TIZ_HR1 to TIZ_HR5 and TIZ_PWR1 to TIZ_PWR8, unlike the two
            // TIZ_VISUAL types, which map to HEART and POWER.
            case ASCENT:
            case ASCENT_LAP:
            case ASCENT_LAST_LAP:
            case BATTERY_LOCAL:
            case BATTERY_REMOTE:
            case DESCENT:
            case DESCENT_LAP:
            case DESCENT_LAST_LAP:
            case DISTANCE:
            case DISTANCE_LAP:
            case DISTANCE_LAST_LAP:
            case DURATION_ACTIVE:
            case DURATION_ACTIVE_BEST:
            case DURATION_ACTIVE_LAP:
            case DURATION_ACTIVE_LAST:
            case SEGMENT_DURATION_ACTIVE:
            case SEGMENT_AHEAD_BEHIND_TIME:
            case SEGMENT_DURATION_TARGET:
            case SEGMENT_DISTANCE_REMAINING:
            case SEGMENT_DURATION_ESTIMATED:
            case DURATION_PAUSED:
            case DURATION_TOTAL:
            case ELEVATION:
            case ELEVATION_MAX:
            case ELEVATION_MIN:
            case GRADE:
            case GRADE_AVG:
            case GRADE_LAP_AVG:
            case GRADE_LAST_LAP_AVG:
            case HEADING_GPS:
            case HOR_ACC_GPS:
            case MELNOMEX_ERG:
            case MELNOMEX_LVL:
            case MELNOMEX_RES:
            case ROUTE_TARGET_POWER:
            case ROUTE_TARGET_SPEED:
            case LAP_NUMBER:
            case ROUTE_DISTANCE_NEXT_COURSE_POINT:
            case ROUTE_DISTANCE_REMAINING:
            case SPEED:
            case SPEED_AVG:
            case SPEED_BEST_AVG:
            case SPEED_LAP_AVG:
            case SPEED_LAP_MAX:
            case SPEED_LAST_LAP_AVG:
            case SPEED_MAX:
            case SPEED_CMP_AVG:
            case SPEED_CMP_LAP_AVG:
            case GAP:
            case GAP_AVG:
            case GAP_LAP_AVG:
            case GAP_LAST_LAP_AVG:
            case START_TIME:
            case TEMPERATURE:
            case TEMPERATURE_AVG:
            case TEMPERATURE_MAX:
            case TEMPERATURE_MIN:
            case TIME:
            case TIZ_HR1:
            case TIZ_HR2:
            case TIZ_HR3:
            case TIZ_HR4:
            case TIZ_HR5:
            case TIZ_PWR1:
            case TIZ_PWR2:
            case TIZ_PWR3:
            case TIZ_PWR4:
            case TIZ_PWR5:
            case TIZ_PWR6:
            case TIZ_PWR7:
            case TIZ_PWR8:
            case VERT_SPEED:
            case RELATIVE_EFFORT:
            case LAT:
            case LON:
            case WORKOUT_TYPE:
            case DISTANCE_INTERVAL:
            case DURATION_INTERVAL:
            case INTERVAL_NUMBER:
            case SWIM_STROKE_RATE_AVG:
            case SWIM_STROKE_RATE_INTERVAL_AVG:
            case SWIM_STROKE_RATE_LAST_INTERVAL_AVG:
            case DURATION_ACTIVE_WORKOUT:
            case DURATION_TOTAL_WORKOUT:
            case DURATION_ACTIVE_LAST_LEG:
            case BATTERY_WATCH:
            case DURATION_ACTIVE_LATEST_TRANSITION:
            case DURATION_ACTIVE_PREVIOUS_TRANSITION:
            case MA_GCT_MS:
            case MA_GCT_MS_AVG:
            case MA_GCT_MS_LAP_AVG:
            case MA_GCT_MS_LAST_LAP_AVG:
            case MA_GCT_MS_MAX:
            case MA_GCT_MS_MIN:
            case MA_VERT_OCS_CM:
            case MA_VERT_OCS_CM_AVG:
            case MA_VERT_OCS_CM_LAP_AVG:
            case MA_VERT_OCS_CM_LAST_LAP_AVG:
            case MA_VERT_OCS_CM_MAX:
            case MA_VERT_OCS_CM_MIN:
            case GLUCOSE:
                return NONE;

            //Swim
            case SWOLF:
            case SWOLF_INTERVAL:
            case SWOLF_LAST_INTERVAL:
            case SWOLF_LENGTH:
            case SWOLF_LAST_LENGTH:
            case LENGTH_IS_ACTIVE:
            case DURATION_ACTIVE_LENGTH:
            case DURATION_ACTIVE_LAST_LENGTH:
            case SWIM_STROKES_LENGTH:
            case SWIM_STROKES_LAST_LENGTH:
            case SWIM_STROKE_RATE:
            case SWIM_STROKES:
            case SWIM_STROKES_INTERVAL:
            case SWIM_STROKES_LAST_INTERVAL:
            case SWIM_POOL_LENGTHS:
            case SWIM_POOL_LENGTHS_INTERVAL:
            case SWIM_POOL_LENGTHS_LAST_INTERVAL:
            case SWIM_PACE_AVG:
            case SWIM_PACE_INTERVAL_AVG:
            case SWIM_INTERVAL_COUNT_IN_SESSION:
            case DISTANCE_SWIM:
            case DURATION_SWIM_ACTIVE:
            case DURATION_SWIM_IDLE_INTERVAL:
            case DURATION_SWIM_ACTIVE_INTERVAL_LATEST:
            case DURATION_SWIM_ACTIVE_INTERVAL:
            case SWIM_REPEAT_ON:
                // The swim group also returns NONE; it is split from the block above only for
                // grouping and gives the same result.
                return NONE;
            // Reached by any type not listed above. The assertion is reported with the type, and
            // NONE is still returned, so every path of fromDefn gives a non-null category.
            default:
                Log2.reportAssertion(defnType);
                return NONE;
        }
    }

    /**
     * Collects the distinct categories of the given types into an EnumSet, so a category shared by
     * several types appears once. For example, {CADENCE, CADENCE_MAX, SPEED} gives {CADENCE,
     * NONE}. An empty input gives an empty set, not {NONE}. The result is a new set and iterates
     * in declaration order.
     */
    public static @NonNull Set<CruxDefnCategory> fromDefnArray(@NonNull Set<CruxDefnType> defnTypes) {
        Set<CruxDefnCategory> ret = EnumSet.noneOf(CruxDefnCategory.class);
        for (CruxDefnType defnType : defnTypes) {
            ret.add(fromDefn(defnType));
        }
        return ret;
    }

    /**
     * True when fromDefn places the type in this category. NONE.contains is true both for types
     * listed as NONE and for unlisted types, and for unlisted types it also reports an assertion.
     */
    public boolean contains(@NonNull CruxDefnType defnType) {
        return fromDefn(defnType) == this;
    }

}
