/*
 * Builds a DataResults value for a CruxDefn by routing it to whichever source owns that kind of
 * data. create chooses between two paths by whether the definition carries an average type:
 * instant values go through getInstantData and averaged ones through getAverageData. Each path
 * switches on the definition's data type. A few instant values (clock time, local battery) are
 * built here and some are reported as not sourced. The rest are handed to the session, segment,
 * route, plan, Melnomex or sensor singletons. The only state held is the Context used for the
 * battery reading.
 */
package com.ralrevio.support.managers;

import android.content.Context;

import androidx.annotation.NonNull;

import app.fit.session.StdSessionManager;
import app.fit.session.DataResults;
import app.melnomex.MelnomexManager;
import app.routes2.StdRouteManager;
import app.sensor.std.StdSensorManager;
import app.units.TimeInstant;
import app.util.BatteryHelper;
import segments.StdSegmentManager;

import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.plan.StdPlanManager;

/**
 * Keeps no cache of its own, so every call to create queries the chosen source again.
 */
public class CruxDataProvider implements DataResults.StdValueFactory {
    
    /**
     * Used only by the local battery reading.
     */
    @NonNull
    private final Context context;
    
    public CruxDataProvider(@NonNull Context context) {
        this.context = context;
    }
    
    @NonNull
    protected DataResults getInstantData(@NonNull CruxDefn defn) {
        switch (defn.getCruxDataType()) {
        case TIME: {
            // The same clock reading serves as both timestamp and value, so a TIME result taken at
            // 1000000 ms carries 1000000 in both.
            long now = TimeInstant.currentMillis();
            return DataResults.createFresh(defn, now, now);
        }
        case BATTERY_LOCAL: {
            // The cast to int drops any fraction of the battery reading, so 87.9 would be reported
            // as 87.
            int percent = (int) BatteryHelper.getBatteryPercent(context);
            return DataResults.createFresh(defn, TimeInstant.currentMillis(), percent);
        }
        case BATTERY_REMOTE:
        // Remote and watch battery levels have no source in this provider and always come back not
        // sourced.
        case BATTERY_WATCH: {
            return DataResults.createNotSourced(defn);
        } 
        
        case MELNOMEX_ERG:
        case MELNOMEX_LVL:
        case MELNOMEX_MODE:
        case MELNOMEX_RES: {
            // The shared Melnomex instance can be null; its types are then reported as not sourced.
            MelnomexManager melnomexManager = MelnomexManager.getSharedInstance();
            if (melnomexManager != null)
                return melnomexManager.create(defn);
            
            return DataResults.createNotSourced(defn);
        }
        
        case WORKOUT_STATE:
        case WORKOUT_TYPE:
            return StdSessionManager.getInstance().create(defn);
            
        case SEGMENT_AHEAD_BEHIND_TIME:
        case SEGMENT_DISTANCE_REMAINING:
        case SEGMENT_DURATION_ACTIVE:
        case SEGMENT_DURATION_ESTIMATED:
        case SEGMENT_DURATION_TARGET:
            return StdSegmentManager.getInstance().createDataQuery(defn);
            
        case ROUTE_DISTANCE_NEXT_COURSE_POINT:
        case ROUTE_DISTANCE_REMAINING:
        case ROUTE_TARGET_POWER:
        case ROUTE_TARGET_SPEED:
            return StdRouteManager.getInstance().toRouteDefn(defn);
            
        case PLAN_TARGET_POWER_LO:
        case PLAN_TARGET_POWER_HI:
        case PLAN_TARGET_CADENCE_LO:
        case PLAN_TARGET_CADENCE_HI:
        case PLAN_TARGET_HEARTRATE_LO:
        case PLAN_TARGET_HEARTRATE_HI:
        case PLAN_INTERVAL_INDEX:
        case PLAN_INTERVAL_COUNT:
        case PLAN_INTERVAL_DURATION_REMAINING:
        case PLAN_INTERVAL_DURATION:
        case PLAN_INTERVAL_DISTANCE_REMAINING:
        case PLAN_INTERVAL_DISTANCE:
        case PLAN_WORKOUT_DURATION_REMAINING:
        case PLAN_WORKOUT_DURATION:
        case PLAN_WORKOUT_DISTANCE_REMAINING:
        case PLAN_WORKOUT_DISTANCE:
            return StdPlanManager.getInstance().getDataValueFor(defn);
            
        // Any type not named in this switch falls back to the sensor manager.
        default:
            return StdSensorManager.getInstance().create(defn);
        }
    }
    
    @NonNull
    protected DataResults getAverageData(@NonNull CruxDefn defn) {
        // The blank lines only group the labels: CALORIE_RATE through POWER_BIKE_30S_PERCENT_FTP
        // all fall through into the one block below.
        switch (defn.getCruxDataType()) {
        case CALORIE_RATE:
            
        case HEARTRATE_PERC:
            
        case BB_ZONE:
        case PWR_ZONE:
        case SPD_ZONE:
        case HEARTRATE_ZONE:
            
        case POWER_03S:
        case POWER_05S:
        case POWER_20S:
        case POWER_30S:
        case POWER_60S:
        case POWER_05M:
        case POWER_20M:
        case POWER_30M:
        case POWER_60M:
        case POWER_BIKE_LR_BALANCE_03S:
        case POWER_BIKE_LR_BALANCE_05S:
        case POWER_BIKE_LR_BALANCE_20S:
        case POWER_BIKE_LR_BALANCE_30S:
        case POWER_BIKE_03S_PERCENT_FTP:
        case POWER_BIKE_05S_PERCENT_FTP:
        case POWER_BIKE_20S_PERCENT_FTP:
        case POWER_BIKE_30S_PERCENT_FTP: {
            StdSessionManager stdSessionManager = StdSessionManager.getInstance();
            
            // These types come from the session while a workout exists and otherwise from live
            // sensors. For example, POWER_03S reads the session value during a workout and the
            // sensor value outside one.
            if (stdSessionManager.hasWorkout()) {
                return stdSessionManager.create(defn);
            } 

            return StdSensorManager.getInstance().create(defn);
        }
            
        // Every other averaged type goes to the session manager whether or not a workout is
        // running.
        default: 
            return StdSessionManager.getInstance().create(defn);
        }
    }
    
    @Override
    @NonNull
    public final DataResults create(@NonNull CruxDefn defn) {
        // A null average type means an instant reading; any non-null average type takes the
        // averaged path.
        return defn.getCruxAvgType() == null ? getInstantData(defn) : getAverageData(defn);
    }
    
}
