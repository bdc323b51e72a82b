/*
 * Maps integer workout type codes to values for display and export: Google Fit activity names, row
 * colours and triangle backgrounds, icons, localized title string resources, speed unit codes and
 * fuel-rate activity categories. Each method is a standalone static lookup with no shared state.
 * The only inputs besides the code are a Context, used to resolve string resources, and the
 * speed/distance setting read from StdCfgManager. Most lookups report an unknown code through
 * Log2.reportAssertion and then return a fallback value, so callers get a usable result instead of
 * an exception. The same set of codes recurs in every switch, and codes 24, 48 and 50–55 appear in
 * none of them. A new workout type therefore needs a case in each switch, or it takes the fallback
 * path and reports an assertion.
 */
package com.ralrevio.crux.track;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import app.config2.StdCfgManager;
import fuel.calc.ActivityType;

/**
 * Utilities relating to CruxWorkoutType.
 */
public class CruxWorkoutTypeUtils {

    /**
     * Returns the Google Fit activity name for a workout code, grouping several codes onto one
     * name. For example, codes 11, 14, 16 and 17 all give plain "biking", while 12, 13 and 15 get
     * their own "biking.*" names. Treadmill codes differ: 5 gives "running.treadmill", 19 gives
     * "treadmill" and 56 gives "walking.treadmill". Fourteen listed codes, including 47, map to
     * "other" without any report.
     */
    @NonNull
    public static String getGoogleFitActivityType(int workoutType) {
        switch (workoutType) {
            case 0:
            case 11:
            case 14:
            case 16:
            case 17:
            case 64:
                return "biking";
            case 1:
            case 3:
            case 4:
                return "running";
            case 2:
            case 18:
            case 37:
            case 42:
            case 43:
            case 47:
            case 57:
            case 58:
            case 59:
            case 60:
            case 62:
            case 63:
            case 65:
            case 66:
                return "other";
            case 5:
                return "running.treadmill";
            case 6:
                return "walking";
            case 7:
                return "walking.fitness";
            case 8:
                return "walking.nordic";
            case 9:
            case 10:
                return "hiking";
            case 12:
                return "biking.stationary";
            case 13:
                return "biking.mountain";
            case 15:
                return "biking.road";
            case 19:
                return "treadmill";
            case 20:
                return "elliptical";
            case 21:
                return "biking.utility";
            case 22:
                return "ergometer";
            case 23:
                return "stair_climbing.machine";
            case 25:
                return "swimming";
            case 26:
                return "swimming.open_water";
            case 27:
                return "snowboarding";
            case 28:
                return "skiing";
            case 29:
                return "skiing.downhill";
            case 30:
                return "skiing.cross_country";
            case 31:
                return "skating";
            case 32:
                return "ice_skating";
            case 33:
                return "skating.inline";
            case 34:
                return "surfing";
            case 35:
                return "sailing";
            case 36:
                return "windsurfing";
            case 38:
                return "kayaking";
            case 39:
                return "rowing";
            case 40:
                return "kitesurfing";
            case 41:
                return "standup_paddleboarding";
            case 44:
                return "stair_climbing";
            case 45:
                return "wheelchair";
            case 46:
                return "golf";
            case 49:
            case 61:
                return "biking.spinning";
            case 56:
                return "walking.treadmill";
            default:
                // An unlisted code such as 24 returns the same "other" as code 47, but the
                // assertion is reported first so the gap stays visible in logs.
                Log2.reportAssertion(workoutType);
                return "other";
        }
    }

    /**
     * Returns a colour resource from three groups. Codes 0, 1, 5, 6, 56 and 64 get
     * results_history_value; 20, 47 and 49 get results_orange; every other listed code gets black.
     * These groups match getIconBackgroundId case for case, so a row's colour and triangle stay
     * consistent, and a change to one method needs the same change in the other.
     */
    public static int getBackgroundColorId(int crux_workout_type) {
        switch (crux_workout_type) {
            case 0:
            case 1:
            case 5:
            case 6:
            case 56:
            case 64:
                return R.color.results_history_value;
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 65:
            case 66:
                return R.color.black;
            case 20:
            case 47:
            case 49:
                return R.color.results_orange;
            default:
                // Unknown codes get the same black as the large middle group, with an assertion
                // reported so the missing case can be found.
                Log2.reportAssertion(crux_workout_type);
                return R.color.black;
        }
    }

    /**
     * Returns a speed units code. Run types get 31 or 32, swim types get 44 or 45, and everything
     * else gets 13 or 14. In each pair, the first value is used when
     * StdCfgManager.getInstance().isMetricSpeedDistance() is true.
     */
    public static int getCruxUnitsForSpeed(int crux_workout_type) {
        // "other" uses the bike units
        if (crux_workout_type == 47) {
            // Reassigning the parameter means code 47 is classified by whatever isRun and isSwim
            // report for code 0.
            crux_workout_type = 0;
        }

        // The setting is read on every call, so a change to metric or imperial takes effect on the
        // next lookup without any caching here.
        boolean isMetric = StdCfgManager.getInstance().isMetricSpeedDistance();
        // Run is tested before swim, so a code that satisfied both would get run units. Unknown
        // codes are not reported here; they simply fall through to the last pair.
        if (CruxWorkoutType.isRun(crux_workout_type)) {
            return isMetric ? 31 : 32;
        }
        if (CruxWorkoutType.isSwim(crux_workout_type)) {
            return isMetric ? 44 : 45;
        }
        // Everything else uses the bike units
        return isMetric ? 13 : 14;
    }

    /**
     * Returns the row triangle drawable, using the same three code groups as getBackgroundColorId:
     * bluer, black and orange in place of the matching colours.
     */
    public static int getIconBackgroundId(int crux_workout_type) {
        switch (crux_workout_type) {
            case 0:
            case 1:
            case 5:
            case 6:
            case 56:
            case 64:
                return R.drawable.fragment_results_row_triangle_bluer;
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 65:
            case 66:
                return R.drawable.fragment_results_row_triangle_black;
            case 20:
            case 47:
            case 49:
                return R.drawable.fragment_results_row_triangle_orange;
            default:
                // The fallback is the black triangle, matching the black colour that
                // getBackgroundColorId returns for the same unknown code.
                Log2.reportAssertion(crux_workout_type);
                return R.drawable.fragment_results_row_triangle_black;
        }
    }

    /**
     * Returns the white workout icon for a code; some codes share a drawable. Codes 2 and 18 share
     * the strength icon, 5 and 19 the treadmill, 12 and 61 indoor cycling, 21 and 49 the indoor
     * bike, and 23 and 59 the tread climber. Codes 28–30 all use skiing and 31–33 all use skating.
     * Code 63 returns the same misc transition drawable that getIconTransition gives for
     * multisport.
     */
    public static int getIconId(int crux_workout_type) {
        switch (crux_workout_type) {
            case 0:
                return R.drawable.ic_workout_biking_white;
            case 1:
                return R.drawable.ic_workout_running_white;
            case 2:
                return R.drawable.ic_workout_strength_white;
            case 3:
                return R.drawable.ic_workout_trackrunning_white;
            case 4:
                return R.drawable.ic_workout_trailrunning_white;
            case 5:
                return R.drawable.ic_workout_treadmill_white;
            case 6:
                return R.drawable.ic_workout_walking_white;
            case 7:
                return R.drawable.ic_workout_speedwalking_white;
            case 8:
                return R.drawable.ic_workout_nordicwalking_white;
            case 9:
                return R.drawable.ic_workout_hiking_white;
            case 10:
                return R.drawable.ic_workout_mountaineering_white;
            case 11:
                return R.drawable.ic_workout_cyclecross_white;
            case 12:
            case 61:
                return R.drawable.ic_workout_indoorcycling_white;
            case 13:
                return R.drawable.ic_workout_mountainbiking_white;
            case 14:
                return R.drawable.ic_workout_recumbentcycling_white;
            case 15:
                return R.drawable.ic_workout_roadcycling_white;
            case 16:
                return R.drawable.ic_workout_trackcycling_white;
            case 17:
                return R.drawable.ic_workout_motocycling_white;
            case 18:
                return R.drawable.ic_workout_strength_white;
            case 19:
                return R.drawable.ic_workout_treadmill_white;
            case 20:
                return R.drawable.ic_workout_elliptical_white;
            case 21:
                return R.drawable.ic_workout_indoorbike_white;
            case 22:
                return R.drawable.ic_workout_rower_white;
            case 23:
                return R.drawable.ic_workout_treadclimber_white;
            case 25:
                return R.drawable.ic_workout_swimming_lap_white;
            case 26:
                return R.drawable.ic_workout_swimming_open_water_white;
            case 27:
                return R.drawable.ic_workout_snowboard_white;
            case 28:
            case 29:
            case 30:
                return R.drawable.ic_workout_skiing_white;
            case 31:
            case 32:
            case 33:
                return R.drawable.ic_workout_skating_white;
            case 34:
                return R.drawable.ic_workout_longboarding_white;
            case 35:
                return R.drawable.ic_workout_sailing_white;
            case 36:
                return R.drawable.ic_workout_windsurfing_white;
            case 37:
                return R.drawable.ic_workout_canoeing_white;
            case 38:
                return R.drawable.ic_workout_kayaking_white;
            case 39:
                return R.drawable.ic_workout_rowing_white;
            case 40:
                return R.drawable.ic_workout_kiteboarding_white;
            case 41:
                return R.drawable.ic_workout_paddleboard_white;
            case 42:
                return R.drawable.ic_workout_workout_white;
            case 43:
                return R.drawable.ic_workout_cardioclass_white;
            case 44:
                return R.drawable.ic_workout_stairclimb_white;
            case 45:
                return R.drawable.ic_workout_wheelchair_white;
            case 46:
                return R.drawable.ic_workout_golfing_white;
            case 47:
                return R.drawable.ic_workout_other_white;
            case 49:
                return R.drawable.ic_workout_indoorbike_white;
            case 56:
                return R.drawable.ic_workout_treadmillwalking_white;
            case 57:
                return R.drawable.ic_workout_stepper_white;
            case 58:
                return R.drawable.ic_workout_stepmill_white;
            case 59:
                return R.drawable.ic_workout_treadclimber_white;
            case 60:
                return R.drawable.ic_workout_totalbody_white;
            case 62:
                return R.drawable.ic_workout_multisport_white;
            case 63:
                return R.drawable.ic_workout_transition_misc;
            case 64:
                return R.drawable.ic_e_bike;
            case 65:
                return R.drawable.ic_sensor_tickr_x;
            case 66:
                return R.drawable.ic_workout_yoga;
            default:
                Log2.reportAssertion(crux_workout_type);
                // Unlike the string and Google Fit lookups, which fall back to an "other" value,
                // an unknown code here falls back to the biking icon, so a missing case shows as a
                // bike after the assertion.
                return R.drawable.ic_workout_biking_white;
        }
    }

    /**
     * Picks a transition icon from two inputs, and the multisport flag takes precedence. If it is
     * false, only currentTransition == 1 gives the T1 icon; any other value, such as 0, 2 or a
     * negative number, gives T2. No value is reported as unexpected here.
     */
    @DrawableRes
    public static int getIconTransition(boolean isMultiSportType, int currentTransition) {
        if (isMultiSportType) {
            return R.drawable.ic_workout_transition_misc;
        } else if (currentTransition == 1) {
            return R.drawable.ic_workout_transition_t1;
        } else {
            return R.drawable.ic_workout_transition_t2;
        }
    }

    /**
     * Resolves the coarse title through getShortTitleStringId, so an unknown code still yields the
     * OTHER text and the assertion is reported once. The Context must be non-null because
     * getString is called on it directly.
     */
    public static String getShortTitleString(@NonNull Context context, int crux_workout_type) {
        return context.getString(getShortTitleStringId(crux_workout_type));
    }

    /**
     * Returns a coarse category title, in contrast to the detailed name from getStringId. For
     * example, code 20 (elliptical) and 59 both give Run, 23 and 44 give Walk, and 64 gives
     * CYCLING. This switch has no default branch; every case returns, so control reaches the
     * assertion after the switch only for a code with no case.
     */
    public static int getShortTitleStringId(int crux_workout_type) {
        switch (crux_workout_type) {
            case 0:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 21:
            case 49:
            case 61:
            case 64:
                return R.string.CYCLING;
            case 1:
            case 3:
            case 4:
            case 5:
            case 19:
            case 20:
            case 59:
                return R.string.Run;
            case 2:
            case 18:
            case 42:
            case 43:
            case 60:
            case 66:
                return R.string.workout;
            case 6:
            case 7:
            case 8:
            case 23:
            case 44:
            case 56:
            case 57:
            case 58:
                return R.string.Walk;
            // This group returns the same Walk string as the group above; it is kept as its own
            // case group.
            case 9:
            case 10:
                return R.string.Walk;
            case 22:
            case 39:
                return R.string.Row;
            case 25:
            case 26:
                return R.string.Swim;
            case 27:
                return R.string.stdworkouttype_SNOWBOARDING;
            case 28:
            case 29:
            case 30:
                return R.string.stdworkouttype_SKING;
            case 31:
            case 32:
            case 33:
                return R.string.stdworkouttype_SKATING;
            case 34:
                return R.string.stdworkouttype_LONG_BOARDING;
            case 35:
                return R.string.stdworkouttype_SAILING;
            case 36:
                return R.string.stdworkouttype_WINDSURFING;
            case 37:
                return R.string.stdworkouttype_CANOEING;
            case 38:
                return R.string.stdworkouttype_KAYAKING;
            case 40:
                return R.string.stdworkouttype_KITEBOARDING;
            case 41:
                return R.string.stdworkouttype_STAND_UP_PADDLE_BOARD;
            case 45:
                return R.string.stdworkouttype_WHEELCHAIR;
            case 46:
                return R.string.stdworkouttype_GOLFING;
            case 47:
                return R.string.stdworkouttype_OTHER;
            case 62:
                return R.string.workout_type_multisport;
            case 63:
                return R.string.workout_type_transition;
            case 65:
                return R.string.stdworkouttype_TICKR_OFFLINE;
        }
        // Reached only when no case matched, for example code 24, which then gets the OTHER string
        // just as code 47 does.
        Log2.reportAssertion(crux_workout_type);
        return R.string.stdworkouttype_OTHER;
    }

    /**
     * Resolves the detailed name through getStringId, so an unknown code gives the OTHER text
     * after the assertion is reported.
     */
    public static String getString(@NonNull Context context, int crux_workout_type) {
        return context.getString(getStringId(crux_workout_type));
    }

    /**
     * Returns a detailed, one-per-code name resource. For example, 29 gives SKING_DOWNHILL where
     * getShortTitleStringId gives SKING, and 42 gives workout_type_strength where the short title
     * is workout. Only 61 returns a product_type string instead of a workout type string.
     */
    public static int getStringId(int crux_workout_type) {
        switch (crux_workout_type) {
            case 0:
                return R.string.stdworkouttype_BIKING;
            case 1:
                return R.string.stdworkouttype_RUNNING;
            case 2:
                return R.string.stdworkouttype_FE;
            case 3:
                return R.string.stdworkouttype_RUNNING_TRACK;
            case 4:
                return R.string.stdworkouttype_RUNNING_TRAIL;
            case 5:
                return R.string.stdworkouttype_RUNNING_TREADMILL;
            case 6:
                return R.string.stdworkouttype_WALKING;
            case 7:
                return R.string.stdworkouttype_WALKING_SPEED;
            case 8:
                return R.string.stdworkouttype_WALKING_NORDIC;
            case 9:
                return R.string.stdworkouttype_HIKING;
            case 10:
                return R.string.stdworkouttype_MOUNTAINEERING;
            case 11:
                return R.string.stdworkouttype_BIKING_CYCLECROSS;
            case 12:
                return R.string.stdworkouttype_BIKING_INDOOR;
            case 13:
                return R.string.stdworkouttype_BIKING_MOUNTAIN;
            case 14:
                return R.string.stdworkouttype_BIKING_RECUMBENT;
            case 15:
                return R.string.stdworkouttype_BIKING_ROAD;
            case 16:
                return R.string.stdworkouttype_BIKING_TRACK;
            case 17:
                return R.string.stdworkouttype_BIKING_MOTOCYCLING;
            case 18:
                return R.string.stdworkouttype_FE_GENERAL;
            case 19:
                return R.string.stdworkouttype_FE_TREADMILL;
            case 20:
                return R.string.stdworkouttype_FE_ELLIPTICAL;
            case 21:
                return R.string.stdworkouttype_FE_BIKE;
            case 22:
                return R.string.stdworkouttype_FE_ROWER;
            case 23:
                return R.string.stdworkouttype_FE_CLIMBER;
            case 25:
                return R.string.stdworkouttype_SWIMMING_LAP;
            case 26:
                return R.string.stdworkouttype_SWIMMING_OPEN_WATER;
            case 27:
                return R.string.stdworkouttype_SNOWBOARDING;
            case 28:
                return R.string.stdworkouttype_SKING;
            case 29:
                return R.string.stdworkouttype_SKING_DOWNHILL;
            case 30:
                return R.string.stdworkouttype_SKINGCROSS_COUNTRY;
            case 31:
                return R.string.stdworkouttype_SKATING;
            case 32:
                return R.string.stdworkouttype_SKATING_ICE;
            case 33:
                return R.string.stdworkouttype_SKATING_INLINE;
            case 34:
                return R.string.stdworkouttype_LONG_BOARDING;
            case 35:
                return R.string.stdworkouttype_SAILING;
            case 36:
                return R.string.stdworkouttype_WINDSURFING;
            case 37:
                return R.string.stdworkouttype_CANOEING;
            case 38:
                return R.string.stdworkouttype_KAYAKING;
            case 39:
                return R.string.stdworkouttype_ROWING;
            case 40:
                return R.string.stdworkouttype_KITEBOARDING;
            case 41:
                return R.string.stdworkouttype_STAND_UP_PADDLE_BOARD;
            case 42:
                return R.string.workout_type_strength;
            case 43:
                return R.string.stdworkouttype_CARDIO_CLASS;
            case 44:
                return R.string.stdworkouttype_STAIR_CLIMBER;
            case 45:
                return R.string.stdworkouttype_WHEELCHAIR;
            case 46:
                return R.string.stdworkouttype_GOLFING;
            case 47:
                return R.string.stdworkouttype_OTHER;
            case 49:
                return R.string.stdworkouttype_BIKING_INDOOR_CYCLING_CLASS;
            case 56:
                return R.string.stdworkouttype_WALKING_TREADMILL;
            case 57:
                return R.string.stdworkouttype_FE_STEPPER;
            case 58:
                return R.string.stdworkouttype_FE_STEP_MILL;
            case 59:
                return R.string.stdworkouttype_FE_TREAD_CLIMBER;
            case 60:
                return R.string.stdworkouttype_FE_TOTAL_BODY;
            case 61:
                return R.string.product_type_melnomex;
            case 62:
                return R.string.workout_type_multisport;
            case 63:
                return R.string.workout_type_transition;
            case 64:
                return R.string.stdworkouttype_E_BIKING;
            case 65:
                return R.string.stdworkouttype_TICKR_OFFLINE;
            case 66:
                return R.string.stdworkouttype_YOGA;
            default:
                // Unknown codes share the OTHER string with code 47; the assertion call is what
                // tells the two cases apart.
                Log2.reportAssertion(crux_workout_type);
                return R.string.stdworkouttype_OTHER;
        }
    }

    /**
     * Maps a code to the fuel.calc ActivityType used for rate calculation, and never returns null.
     * The categories do not follow the short titles. Code 5 (treadmill running) gives OTHER rather
     * than RUN, and 21 gives OTHER while 49 and 61 give CYCLE. Code 34 is the only one giving
     * SKATEBOARD, and 46 the only one giving GOLF. Walking and hiking codes 6–10 and 56 give WALK.
     */
    @NonNull
    public static ActivityType getNikeFuelRateActivity(int crux_workout_type) {
        switch (crux_workout_type) {
            case 0:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 49:
            case 61:
            case 64:
                return ActivityType.CYCLE;
            case 1:
            case 3:
            case 4:
                return ActivityType.RUN;
            case 2:
            case 5:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 47:
            case 57:
            case 58:
            case 59:
            case 60:
            case 62:
            case 63:
            case 65:
            case 66:
                return ActivityType.OTHER;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 56:
                return ActivityType.WALK;
            case 46:
                return ActivityType.GOLF;
            case 34:
                return ActivityType.SKATEBOARD;
        }
        // As in getShortTitleStringId, there is no default branch, so only codes with no case
        // reach this point; they are reported and treated as OTHER, the same as the long listed
        // OTHER group.
        Log2.reportAssertion(crux_workout_type);
        return ActivityType.OTHER;
    }

}
