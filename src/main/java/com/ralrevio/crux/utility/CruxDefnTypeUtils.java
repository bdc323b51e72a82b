/*
 * Maps each CruxDefnType to the Android string resource id of its short on-screen label, picking
 * metric or imperial variants from three independent flags: isMetric for speed and distance,
 * isMetricAltitude for ascent and descent, and isMetricTemperature for temperature. Long names and
 * unit titles are not resolved here; those two methods pass their arguments straight to
 * CruxDefnResources together with a scope value. getWorkoutDetailsNameId gives dedicated labels to
 * a small set of types and sends every other type back through getShortNameId, so the two lookups
 * share one table. All methods are static and keep no state, so they can be called in any order.
 */
package com.ralrevio.crux.utility;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.log.Log2;

import com.ralrevio.boltcompanion.R;

import com.ralrevio.crux.track.CruxDefnType;

import static com.ralrevio.boltcompanion.R.string.*;

/**
 * Stateless holder of static lookups; it has no fields, and every result depends only on the
 * arguments passed in.
 */
public class CruxDefnTypeUtils {

    /**
     * Passes type and scope unchanged to CruxDefnResources. Scope matters only for long names and
     * unit titles; getShortNameId takes no scope, so a short label is the same in every scope.
     */
    @NonNull
    public static String getLongName(@NonNull CruxDefnType type, int scope) {
        return CruxDefnResources.getLongName(type, scope);
    }

    /**
     * Each call runs one switch, and each case returns a resource id directly. Where a case uses a
     * unit flag, only that flag is read. For example, ASCENT with isMetric=false and
     * isMetricAltitude=true returns bdefn_ascent_m, because ascent checks only the altitude flag.
     */
    @StringRes
    public static int getShortNameId(@NonNull CruxDefnType type, boolean isMetric, boolean isMetricAltitude, boolean isMetricTemperature) {
        // The switch is over an enum, so a null type throws NullPointerException here before any
        // case runs, despite the @NonNull annotation being the only guard.
        switch (type) {
            case TORQUE_BIKE:
                return bdefn_torque_bike;
            case TORQUE_BIKE_AVG:
                return bdefn_torque_bike_avg;
            case TORQUE_BIKE_LAP_AVG:
                return bdefn_torque_bike_lap;
            case TORQUE_BIKE_LAST_LAP_AVG:
                return bdefn_torque_bike_last_lap;
            case POWER_MELNOMEX:
                return bdefn_pwr_melnomex;
            case GAP:
                return bdefn_gap;
            case GAP_AVG:
                return bdefn_gap_avg;
            case GAP_LAP_AVG:
                return bdefn_gap_lap_avg;
            case GAP_LAST_LAP_AVG:
                return bdefn_gap_last_lap_avg;
    		// These three speed types fall through to one return, so the compare variants show
    		// exactly the same label as live speed. With isMetric=true all three give bdefn_kph.
    		case SPEED:
            case SPEED_CMP_LAP_AVG:
	    	case SPEED_CMP_AVG:
        		return isMetric ? bdefn_kph : bdefn_mph;
    		case DISTANCE:
        		return isMetric ? bdefn_kilometers : bdefn_miles;
    		// As with speed, live bike power and both compare variants share bdefn_watts, and no
    		// unit flag applies to them.
    		case POWER_BIKE:
            case POWER_CMP_LAP_AVG:
            case POWER_CMP_AVG:
    		    return bdefn_watts;
    		case CADENCE:
        		return bdefn_rpm;	
    		case HEARTRATE:
        		return bdefn_bpm;
    		case CALORIES:
        		return bdefn_cal;
    		case MECHANICAL_WORK_BIKE:
        		return bdefn_kjoules;
    		case SPEED_AVG:
                return isMetric ? bdefn_avg_kph : bdefn_avg_mph;
    		case SPEED_MAX:
                return isMetric ? bdefn_max_kph : bdefn_max_mph;
    		// Ascent reads isMetricAltitude, not isMetric, so a user can have imperial speed and
    		// metric climbing at the same time.
    		case ASCENT:
                return isMetricAltitude ? bdefn_ascent_m : bdefn_ascent_ft;
    		case GRADE:
        		return bdefn_grade;
    		case GRADE_AVG:
        		return bdefn_grade_avg;

            case GRADE_LAP_AVG:
                return bdefn_grade_lap_avg;
            case GRADE_LAST_LAP_AVG:
                return bdefn_grade_last_lap_avg;

    	    // The elevation cases here and the elevation max and min cases further down return one
    	    // resource whatever the flags are.
    	    case ELEVATION:
                return bdefn_elevation;
    		
    		// Lap and last-lap distances follow isMetric like total distance, each with its own km
    		// and miles pair.
    		case DISTANCE_LAP:
                return isMetric ? bdefn_km_lap : bdefn_miles_lap;
    		case DISTANCE_LAST_LAP:
                return isMetric ? bdefn_km_last_lap : bdefn_miles_last_lap;
            // The active lap duration is labelled with the plain bdefn_lap resource rather than a
            // time-specific one.
            case DURATION_ACTIVE_LAP:
                return bdefn_lap;
    		case SPEED_LAP_AVG:
                return isMetric ? bdefn_kph_lap : bdefn_mph_lap;
    		case SPEED_LAST_LAP_AVG:
                return isMetric ? bdefn_kph_last : bdefn_mph_last;

    		case SPEED_BEST_AVG:
                return isMetric ? bdefn_best_lap_kph : bdefn_best_lap_mph;
            // Lap and last-lap ascent, like total ascent, are driven by isMetricAltitude.
            case ASCENT_LAP:
                return isMetricAltitude ? bdefn_lap_ascent_m : bdefn_lap_ascent_ft;
            case ASCENT_LAST_LAP:
                return isMetricAltitude ? bdefn_last_lap_ascent_m : bdefn_last_lap_ascent_ft;
    		case CADENCE_LAP_AVG:
        		return bdefn_rpm_lap;
    		case CADENCE_LAST_LAP_AVG:
        		return bdefn_rpm_last_lap;
    		case POWER_BIKE_TSS:
        		return bdefn_tss;
    		case POWER_BIKE_VI:
        		return bdefn_vi;  
    		case POWER_AVG:
        		return bdefn_avg_watts;  
    		case HEARTRATE_LAP_AVG:
        		return bdefn_bpm_lap;  
    		case HEARTRATE_LAST_LAP_AVG:
        		return bdefn_bpm_last_lap;
    		case SPEED_LAP_MAX:
                return isMetric ? bdefn_spd_lap_max_kph : bdefn_spd_lap_max_mph;
    		// Only the remaining route distance has unit variants; the distance to the next course
    		// point uses a single resource for both unit systems.
    		case ROUTE_DISTANCE_REMAINING:
                return isMetric ? bdefn_nav_dist_remaining_km : bdefn_nav_dist_remaining_mi;
            case ROUTE_DISTANCE_NEXT_COURSE_POINT:
                return bdefn_nav_dist_next_turn;
    		case LAT:
        		return bdefn_nav_lat;
    		case LON:
        		return bdefn_nav_lon;
    		case HEADING_GPS:
        		return bdefn_nav_gps_heading;
    		case HOR_ACC_GPS:
        		return bdefn_nav_gps_accuracy;
    		
    		case TIME:
        		return bdefn_time_of_day;
    		case DURATION_TOTAL:
        		return bdefn_time_total;

            case DURATION_ACTIVE:
        		return bdefn_time_active;
    		case SEGMENT_DURATION_ACTIVE:
        		return bdefn_SEGMENT;
    		case SEGMENT_AHEAD_BEHIND_TIME:
        		return bdefn_segment_ahead;
    		case SEGMENT_DURATION_TARGET:
        		return bdefn_segment_pr_time;
            // Segment distance remaining is chosen by isMetric, and it picks between metre and
            // foot resources rather than kilometre and mile ones.
            case SEGMENT_DISTANCE_REMAINING:
                return isMetric ? bdefn_togo_m : bdefn_togo_ft;
    		case SEGMENT_DURATION_ESTIMATED:
        		return bdefn_est_end_time;
    		case DURATION_PAUSED:
        		return bdefn_time_paused;	
    		case DURATION_ACTIVE_LAST:
        		return bdefn_time_lap_active_last;
    		case DURATION_ACTIVE_BEST:
        		return bdefn_time_lap_active_best;
    		
    		// The three descent cases mirror the three ascent cases, and all are switched by
    		// isMetricAltitude.
    		case DESCENT:
                return isMetricAltitude ? bdefn_descent_m : bdefn_descent_ft;
    		case DESCENT_LAP:
                return isMetricAltitude ? bdefn_lap_descent_m : bdefn_lap_descent_ft;
    		case DESCENT_LAST_LAP:
                return isMetricAltitude ? bdefn_last_lap_descent_m : bdefn_last_lap_descent_ft;
    		case ELEVATION_MAX:
        		return bdefn_elevation_max;
    		case ELEVATION_MIN:
        		return bdefn_elevation_min;
    		case VERT_SPEED:
                return bdefn_vertical_spd_m;
    		// The four temperature cases, current, max, min and average, each read only
    		// isMetricTemperature; isMetric and isMetricAltitude have no effect on them.
    		case TEMPERATURE:
                return isMetricTemperature ? bdefn_temp_c : bdefn_temp_f;
    		case TEMPERATURE_MAX:
                return isMetricTemperature ? bdefn_temp_max_c : bdefn_temp_max_f;
    		case TEMPERATURE_MIN:
                return isMetricTemperature ? bdefn_temp_min_c : bdefn_temp_min_f;

    		case TEMPERATURE_AVG:
                return isMetricTemperature ? bdefn_temp_avg_c : bdefn_temp_avg_f;
    		case CADENCE_AVG:
        		return bdefn_cadence_avg;
    		case CADENCE_MAX:
        		return bdefn_cadence_max;
    		case CADENCE_LAP_MAX:
        		return bdefn_cadence_lap_max;
    		case HEARTRATE_AVG:
        		return bdefn_hr_avg;
    		case HEARTRATE_MAX:
        		return bdefn_hr_max;
    		case HEARTRATE_LAP_MAX:
        		return bdefn_hr_lap_max; 
    		case HEARTRATE_LAST_LAP_MAX:
        		return bdefn_LAST_LAP_MAX_HR; 
    		case HEARTRATE_ZONE:
        		return bdefn_hr_zone; 
    		case POWER_ZONE:
	    		return bdefn_pwr_zone; 
    		case HEARTRATE_TIZ_VISUAL:
        		return bdefn_hr_tiz_visual; 
    		case POWER_TIZ_VISUAL:
        		return bdefn_pwr_tiz_visual; 
    		case HEARTRATE_PERC:
        		return bdefn_hr_percent_max; 
    		
    		// Heart-rate time-in-zone has five numbered cases and power time-in-zone has eight. A
    		// type numbered outside these ranges has no case and ends in the default branch.
    		case TIZ_HR1:
						return bdefn_hr_tiz_1;
					case TIZ_HR2:
						return bdefn_hr_tiz_2;
					case TIZ_HR3:
						return bdefn_hr_tiz_3;
					case TIZ_HR4:
						return bdefn_hr_tiz_4;
					case TIZ_HR5:
						return bdefn_hr_tiz_5;
    		
    		case TIZ_PWR1:
                return bdefn_pwr_tiz_1;
            case TIZ_PWR2:
                return bdefn_pwr_tiz_2;
            case TIZ_PWR3:
                return bdefn_pwr_tiz_3;
            case TIZ_PWR4:
                return bdefn_pwr_tiz_4;
            case TIZ_PWR5:
                return bdefn_pwr_tiz_5;
            case TIZ_PWR6:
                return bdefn_pwr_tiz_6;
            case TIZ_PWR7:
                return bdefn_pwr_tiz_7;
            case TIZ_PWR8:
                return bdefn_pwr_tiz_8;

            // Workout calories and calorie rate use separate resources from the plain CALORIES
            // case above.
            case CALORIES_WORKOUT:
                return bdefn_CALORIES_WORKOUT;
            case CALORIE_RATE:
                return bdefn_pwr_cal_per_hr;
            case POWER_BIKE_NP:
                return bdefn_pwr_normalized;
            case POWER_BIKE_NP_LAP:
                return bdefn_pwr_normalized_lap;
            case POWER_BIKE_NP_LAST_LAP:
                return bdefn_pwr_normalized_last_lap;
            case POWER_BIKE_IF:
                return bdefn_pwr_if;
            case POWER_TO_WEIGHT:
                return bdefn_pwr_to_weight;
            case POWER_TO_WEIGHT_AVG:
                return bdefn_pwr_to_weight_avg;
            case POWER_TO_WEIGHT_LAP_AVG:
                return bdefn_pwr_to_weight_lap;
            case POWER_TO_WEIGHT_LAST_LAP_AVG:
                return bdefn_pwr_to_weight_last_lap;
            case POWER_LAP_AVG:
                return bdefn_pwr_lap_avg;
            case POWER_LAST_LAP_AVG:
                return bdefn_pwr_last_lap_avg;
            case POWER_MAX:
                return bdefn_pwr_max;
            case POWER_LAP_MAX:
                return bdefn_pwr_lap_max;

            case POWER_BIKE_LR_BALANCE:
                return bdefn_pwr_lr_balance;
            case POWER_BIKE_LR_BALANCE_AVG:
                return bdefn_pwr_lrbal_avg;
            case POWER_BIKE_LR_BALANCE_LAP_AVG:
                return bdefn_pwr_lrbal_lap_avg;
            case POWER_BIKE_LR_BALANCE_LAST_LAP_AVG:
                return bdefn_pwr_lrbal_last_lap_avg;
            case POWER_BIKE_PEDAL_SMOOTHNESS:
                return bdefn_pwr_pedal_smooth;
            case POWER_BIKE_PEDAL_SMOOTHNESS_AVG:
                return bdefn_pwr_pedal_smooth_avg;
            case POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG:
                return bdefn_pwr_pedal_smooth_lap;
            case POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG:
                return bdefn_pwr_pedal_smooth_last_lap;
            case POWER_BIKE_TORQUE_EFFECTIVENESS:
                return bdefn_torque_effectiveness;
            case POWER_BIKE_TORQUE_EFFECTIVENESS_AVG:
                return bdefn_torque_effectiveness_avg;
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG:
                return bdefn_torque_effectiveness_lap;
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG:
                return bdefn_torque_effectiveness_last_lap;

            // Balance, torque and power each have rolling-window variants, and every window size
            // maps to its own resource. Adding a window needs a new case here, or the default
            // branch catches it.
            case POWER_BIKE_LR_BALANCE_03S:
                return bdefn_pwr_lrbal_ma3;
            case POWER_BIKE_LR_BALANCE_05S:
                return bdefn_pwr_lrbal_ma5;
            case POWER_BIKE_LR_BALANCE_20S:
                return bdefn_pwr_lrbal_ma20;
            case POWER_BIKE_LR_BALANCE_30S:
                return bdefn_pwr_lrbal_ma30;

            case TORQUE_BIKE_03S:
                return bdefn_torque_bike_ma3;
            case TORQUE_BIKE_05S:
                return bdefn_torque_bike_ma5;
            case TORQUE_BIKE_20S:
                return bdefn_torque_bike_ma20;
            case TORQUE_BIKE_30S:
                return bdefn_torque_bike_ma30;

            // Nine rolling-average power windows, from 3 seconds to 60 minutes, each have one
            // resource and no unit variant.
            case POWER_03S:
                return bdefn_pwr_03s_avg;
            case POWER_05S:
                return bdefn_pwr_05s_avg;
            case POWER_20S:
                return bdefn_pwr_20s_avg;
            case POWER_30S:
                return bdefn_pwr_30s_avg;
            case POWER_60S:
                return bdefn_pwr_60s_avg;
            case POWER_05M:
                return bdefn_pwr_05m_avg;
            case POWER_20M:
                return bdefn_pwr_20m_avg;
            case POWER_30M:
                return bdefn_pwr_30m_avg;
            case POWER_60M:
                return bdefn_pwr_60m_avg;

            // These nine peak-power cases match the nine in getWorkoutDetailsNameId. The
            // workout-details lookup uses its own strings for them and reaches these ids only when
            // called for other types.
            case POWER_03S_MAX:
                return bdefn_pwr_03s_max;
            case POWER_05S_MAX:
                return bdefn_pwr_05s_max;
            case POWER_20S_MAX:
                return bdefn_pwr_20s_max;
            case POWER_30S_MAX:
                return bdefn_pwr_30s_max;
            case POWER_60S_MAX:
                return bdefn_pwr_60s_max;
            case POWER_05M_MAX:
                return bdefn_pwr_05m_max;
            case POWER_20M_MAX:
                return bdefn_pwr_20m_max;
            case POWER_30M_MAX:
                return bdefn_pwr_30m_max;
            case POWER_60M_MAX:
                return bdefn_pwr_60m_max;

            // Percent-of-FTP labels come in live, average, lap and last-lap forms plus four
            // rolling windows, and none of them depend on the unit flags.
            case POWER_BIKE_PERCENT_FTP:
                return bdefn_pwr_percent_ftp;
            case POWER_BIKE_PERCENT_FTP_AVG:
                return bdefn_pwr_percent_ftp_avg;
            case POWER_BIKE_PERCENT_FTP_LAP:
                return bdefn_pwr_percent_ftp_lap;
            case POWER_BIKE_PERCENT_FTP_LAST_LAP:
                return bdefn_pwr_percent_ftp_last_lap;
            case POWER_BIKE_03S_PERCENT_FTP:
                return bdefn_pwr_03s_percent_ftp;
            case POWER_BIKE_05S_PERCENT_FTP:
                return bdefn_pwr_05s_percent_ftp;
            case POWER_BIKE_20S_PERCENT_FTP:
                return bdefn_pwr_20s_percent_ftp;
            case POWER_BIKE_30S_PERCENT_FTP:
                return bdefn_pwr_30s_percent_ftp;

            // MELNOMEX_ERG and ROUTE_TARGET_POWER return the same resource. Changing
            // bdefn_melnomex_target_pwr changes the label of both.
            case MELNOMEX_ERG:
                return bdefn_melnomex_target_pwr;
            case MELNOMEX_LVL:
                return bdefn_melnomex_level;
            case MELNOMEX_RES:
                return bdefn_melnomex_resistance;
            case ROUTE_TARGET_POWER:
                return bdefn_melnomex_target_pwr;
            // Route target speed is the only route target that reads isMetric; route target power
            // shares its resource with the ERG target, as noted above.
            case ROUTE_TARGET_SPEED:
                return isMetric ? bdefn_target_spd_kph : bdefn_target_spd_mph;
            case BATTERY_LOCAL:
                return bdefn_battery;
            case BATTERY_REMOTE:
                return bdefn_battery_phone;

            // Each muscle-oxygen quantity has seven cases: live, average, lap average, min, lap
            // min, max and lap max. Each case returns its own resource.
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION:
                return bdef_muscle_oxygen_total_concentration;
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_AVG:
                return bdef_muscle_oxygen_total_concentration_avg;
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_AVG:
                return bdef_muscle_oxygen_total_concentration_lap_avg;
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MIN:
                return bdef_muscle_oxygen_total_concentration_min;
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MIN:
                return bdef_muscle_oxygen_total_concentration_lap_min;
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MAX:
                return bdef_muscle_oxygen_total_concentration_max;
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MAX:
                return bdef_muscle_oxygen_total_concentration_lap_max;

            case MUSCLE_OXYGEN_SATURATED_PERCENT:
                return bdef_muscle_oxygen_saturated_percent;
            case MUSCLE_OXYGEN_SATURATED_PERCENT_AVG:
                return bdef_muscle_oxygen_saturated_percent_avg;
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_AVG:
                return bdef_muscle_oxygen_saturated_percent_lap_avg;
            case MUSCLE_OXYGEN_SATURATED_PERCENT_MIN:
                return bdef_muscle_oxygen_saturated_percent_min;
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MIN:
                return bdef_muscle_oxygen_saturated_percent_lap_min;
            case MUSCLE_OXYGEN_SATURATED_PERCENT_MAX:
                return bdef_muscle_oxygen_saturated_percent_max;
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MAX:
                return bdef_muscle_oxygen_saturated_percent_lap_max;

            case LAP_NUMBER:
                return bdefn_info_lap;
            case START_TIME:
                return bdefn_info_start_time;

            // The gear cases split into whole-drivetrain, front and rear, each with and without a
            // total, plus a visual form and a tooth-ratio form. The tooth-ratio resource is also
            // what the default branch returns.
            case GEAR_SELECTION_NUMBER:
                return bdefn_gear_selection_number;
            case GEAR_SELECTION_NUMBER_WITH_TOTAL:
                return bdefn_gear_selection_number_with_total;
            case GEAR_SELECTION_NUMBER_FRONT:
                return bdefn_gear_selection_number_front;
            case GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL:
                return bdefn_gear_selection_number_front_with_total;
            case GEAR_SELECTION_NUMBER_REAR:
                return bdefn_gear_selection_number_rear;
            case GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL:
                return bdefn_gear_selection_number_rear_with_total;
            case GEAR_SELECTION_NUMBER_VISUAL:
                return bdefn_gear_selection_number_visual;
            case GEAR_SELECTION_RATIO_NUMBER_OF_TEETH:
                return bdefn_gear_selection_ratio_teeth;
            case RELATIVE_EFFORT:
                return bdefn_relative_effort;

            case WORKOUT_TYPE:
                return bdefn_workout_type;

            // The plan remaining-time cases return resources that are distinct from the plain
            // duration labels used elsewhere.
            case PLAN_TARGET_POWER:
                return bdefn_plan_target_power;
            case PLAN_TARGET_CADENCE:
                return bdefn_plan_target_cadence;
            case PLAN_TARGET_HEARTRATE:
                return bdefn_plan_target_heartrate;
            case PLAN_INTERVAL_REMAINING:
                return bdefn_plan_interval_duration_remaining_sec;
            case PLAN_WORKOUT_REMAINING:
                return bdefn_plan_workout_duration_remaining_sec;
            case PLAN_INTERVAL_COUNT:
                return bdefn_plan_interval_count;
            
            case TYRE_PRESSURE:
            			return bdefn_tyre_pressure;
            
            // These three pedal-efficiency types cover live, workout and lap values; no last-lap
            // case exists, so a last-lap type would fall to the default.
            case PIONEER_PM_EFFICIENCY:
                return bdefn_pedal_efficiency;
            case PIONEER_PM_EFFICIENCY_AVG:
                return bdefn_pedal_efficiency_workout;
            case PIONEER_PM_EFFICIENCY_LAP_AVG:
                return bdefn_pedal_efficiency_lap;

            case GLUCOSE:
                return bdefn_glucose;
                
            // The swim cases label strokes, pool lengths and SWOLF at workout, interval and length
            // level. Interval here is shown with the SET resources, as with the other interval
            // cases below.
            case SWIM_STROKE_RATE:
                return bdefn_SPM;
            case SWIM_STROKES:
                return bdefn_STROKES;
            case SWIM_STROKES_INTERVAL:
                return bdefn_INT_STRKS_10;
            case SWIM_STROKES_LAST_INTERVAL:
                return bdefn_L_dot_INT_STRKS_11;
            case SWIM_POOL_LENGTHS:
                return bdefn_LENGTHS;
            case SWIM_POOL_LENGTHS_INTERVAL:
                return bdefn_INT_LENGTHS_12;
            case SWIM_POOL_LENGTHS_LAST_INTERVAL:
                return bdefn_L_dot_INT_LENS_2;
            case SWOLF:
                return bdefn_SWOLF;
            case SWOLF_INTERVAL:
                return bdefn_SWOLF_SET;
            case SWOLF_LAST_INTERVAL:
                return bdefn_SWOLF_LAST_SET;
            case SWOLF_LENGTH:
                return bdefn_SWOLF_LENGTH;
            case SWOLF_LAST_LENGTH:
                return bdefn_SWOLF_LAST_LENGTH;
            // LENGTH_IS_ACTIVE and DURATION_ACTIVE_LENGTH both return bdefn_LENGTH, so editing
            // that string relabels both fields.
            case LENGTH_IS_ACTIVE:
                return bdefn_LENGTH;
            case DURATION_ACTIVE_LENGTH:
                return bdefn_LENGTH;
            case DURATION_ACTIVE_LAST_LENGTH:
                return bdefn_LAST_LENGTH;
            case SWIM_STROKES_LENGTH:
                return bdefn_LENGTH_STROKES;
            case SWIM_STROKES_LAST_LENGTH:
                return bdefn_LAST_LENGTH_STROKES;
            case SWIM_STROKE_RATE_AVG:
                return bdefn_AVG_SPM;
            case SWIM_STROKE_RATE_INTERVAL_AVG:
                return bdefn_SET_SPM;
            case SWIM_STROKE_RATE_LAST_INTERVAL_AVG:
                return bdefn_LAST_SET_SPM;

            // Interval distance is the only interval case that reads isMetric; with isMetric=false
            // it returns bdefn_SET_MI.
            case DURATION_INTERVAL:
                return bdefn_SET;
            case DISTANCE_INTERVAL:
                return isMetric ? bdefn_SET_KM : bdefn_SET_MI;
            case INTERVAL_NUMBER:
                return bdefn_SET_NO;
            case HEARTRATE_INTERVAL_AVG:
                return bdefn_SET_BPM;
            case HEARTRATE_LAST_INTERVAL_AVG:
                return bdefn_LAST_SET_BPM;
            case HEARTRATE_INTERVAL_MAX:
                return bdefn_SET_MAX_HR;
            case HEARTRATE_LAST_INTERVAL_MAX:
                return bdefn_LAST_SET_MAX_HR;

            // Remaining range reads isMetric like other distances, while the assist level and
            // battery percent have one label each.
            case TRAVEL_ASSIST_LEVEL:
                return bdefn_MODE;
            case REMAINING_RANGE:
                return isMetric ? bdefn_KM_RANGE : bdefn_MI_RANGE;
            case LEV_BATTERY_PERC:
                return bdefn_BATT_PERC;

            // Workout-level durations and the two transition durations are separate from the lap
            // and total durations above, each with its own resource.
            case DURATION_ACTIVE_WORKOUT:
                return bdefn_DURATION_ACTIVE_WORKOUT;
            case DURATION_TOTAL_WORKOUT:
                return bdefn_DURATION_TOTAL_WORKOUT;
            case DURATION_ACTIVE_LAST_LEG:
                return bdefn_DURATION_ACTIVE_LAST_LEG;
            case DURATION_ACTIVE_LATEST_TRANSITION:
                return bdefn_DURATION_ACTIVE_LATEST_TRANSITION;
            case DURATION_ACTIVE_PREVIOUS_TRANSITION:
                return bdefn_DURATION_ACTIVE_PREVIOUS_TRANSITION;

            case BATTERY_WATCH:
                return bdefn_BATTERY_WATCH;

            // Each of these two groups has six cases: live, average, lap average, last-lap
            // average, max and min. Neither group has a lap max or lap min case.
            case MA_GCT_MS:
                return bdefn_MA_GCT_MS;
            case MA_GCT_MS_AVG:
                return bdefn_MA_GCT_MS_AVG;
            case MA_GCT_MS_LAP_AVG:
                return bdefn_MA_GCT_MS_LAP_AVG;
            case MA_GCT_MS_LAST_LAP_AVG:
                return bdefn_MA_GCT_MS_LAST_LAP_AVG;
            case MA_GCT_MS_MAX:
                return bdefn_MA_GCT_MS_MAX;
            case MA_GCT_MS_MIN:
                return bdefn_MA_GCT_MS_MIN;

            case MA_VERT_OCS_CM:
                return bdefn_MA_VERT_OCS_CM;
            case MA_VERT_OCS_CM_AVG:
                return bdefn_MA_VERT_OCS_CM_AVG;
            case MA_VERT_OCS_CM_LAP_AVG:
                return bdefn_MA_VERT_OCS_CM_LAP_AVG;
            case MA_VERT_OCS_CM_LAST_LAP_AVG:
                return bdefn_MA_VERT_OCS_CM_LAST_LAP_AVG;
            case MA_VERT_OCS_CM_MAX:
                return bdefn_MA_VERT_OCS_CM_MAX;
            case MA_VERT_OCS_CM_MIN:
                return bdefn_MA_VERT_OCS_CM_MIN;

            // Any enum constant without its own case lands here. For example, LEV_BATTERY_USED has
            // a label only in getWorkoutDetailsNameId, so calling this method with it reaches the
            // default.
            default:
                // The unmatched type is handed to Log2.reportAssertion so the gap is recorded, and
                // execution continues instead of throwing.
                Log2.reportAssertion(type);
                // A real string id is still returned, so callers can always resolve a label. Any
                // type without a case is shown with the gear tooth-ratio text.
                return bdefn_gear_selection_ratio_teeth;
        }
    }

    /**
     * Delegates with all four unit flags. isMetricOther is forwarded here only; getShortNameId has
     * no parameter for it, so short labels cannot vary by that flag.
     */
    @NonNull
    public static String getUnitTitle(@NonNull CruxDefnType type, int scope, boolean isMetric, boolean isMetricAltitude, boolean isMetricTemperature, boolean isMetricOther) {
        return CruxDefnResources.getUnitTitle(type, scope, isMetric, isMetricAltitude, isMetricTemperature, isMetricOther);
    }


    /**
     * A type with a dedicated details string returns it from the switch. Every other type leaves
     * the switch, which has no default, and is resolved by getShortNameId. For example,
     * POWER_20M_MAX gives workout_details_pwr_20m_max, while POWER_20M falls through and gives
     * bdefn_pwr_20m_avg.
     */
    public static int getWorkoutDetailsNameId(@NonNull CruxDefnType type, boolean isMetric, boolean isMetricAltitude, boolean isMetricTemperature) {
        switch (type) {
            // LEV_BATTERY_USED is listed first because this is the only place that gives it a
            // label; without this case it would reach the default branch of getShortNameId.
            case LEV_BATTERY_USED:
                return R.string.workout_details_lev_battery_used;

            // These nine peak-power windows must stay in step with the nine max cases in
            // getShortNameId; a new window added only there would show its short label on the
            // details screen.
            case POWER_03S_MAX:
                return R.string.workout_details_pwr_03s_max;
            case POWER_05S_MAX:
                return R.string.workout_details_pwr_05s_max;
            case POWER_20S_MAX:
                return R.string.workout_details_pwr_20s_max;
            case POWER_30S_MAX:
                return R.string.workout_details_pwr_30s_max;
            case POWER_60S_MAX:
                return R.string.workout_details_pwr_60s_max;
            case POWER_05M_MAX:
                return R.string.workout_details_pwr_05m_max;
            case POWER_20M_MAX:
                return R.string.workout_details_pwr_20m_max;
            case POWER_30M_MAX:
                return R.string.workout_details_pwr_30m_max;
            case POWER_60M_MAX:
                return R.string.workout_details_pwr_60m_max;

        }

        // Types not matched above fall through to here, and the three unit flags are passed on
        // unchanged, so metric choices behave the same as on the short labels.
        return getShortNameId(type, isMetric, isMetricAltitude, isMetricTemperature);
    }
}
