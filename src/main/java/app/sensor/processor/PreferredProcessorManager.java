/*
 * Keeps, for each group of related data types, the registered processor currently chosen to supply
 * it, and answers lookups from a data type to that processor. Processors join and leave through
 * register and unregister, which only edit the ordered candidate list and mark the state dirty.
 * The selection itself is rebuilt in refresh, which runs from onTimeTick when the state is dirty
 * or the tick time is a multiple of ten. refresh asks selectProcessor for each group, and it
 * mostly delegates to findBestProcessor, which ranks candidates by how current their values are.
 * The candidate list, the selection map and the dirty flag live in one ProcessorState and are
 * touched only while holding its lock.
 */
package app.sensor.processor;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.CallSuper;

import app.config2.FileManager;
import app.fit.session.DataResults;
import app.log.Log2;
import app.util2.SafeList;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.EnumMap;
import java.util.Map;

/**
 * Picks, for each data type, the registered processor best able to supply it.
 */
public class PreferredProcessorManager extends StdManager {

    @NonNull private static final String TAG = "StdPreferredProcessors";

    // Non-null when the matching config flag is set; used as the log key for processor selection.
    @Nullable private final String powerProcessorKey =
            FileManager.isFlagEnabled("cfg_StdPreferredProcessors_POWER") ? "POWER" : null;
    @Nullable private final String cadenceProcessorKey =
            FileManager.isFlagEnabled("cfg_StdPreferredProcessors_CADENCE") ? "CADENCE" : null;
    @Nullable private final String speedProcessorKey =
            FileManager.isFlagEnabled("cfg_StdPreferredProcessors_SPEED") ? "SPEED" : null;

    public PreferredProcessorManager(@NonNull Context appContext) {
        super(appContext);
    }

    /**
     * Groups of data types that share one selected processor. Each constant holds a representative
     * data type, which selectProcessor uses when it has no dedicated rule for that group.
     */
    private enum ProcessorType {

        ACCEL(CruxDataType.ACCEL_X),

        CADENCE(CruxDataType.CADENCE),
        CADENCE_BIKE(CruxDataType.CADENCE_BIKE),
        CADENCE_RUN(CruxDataType.CADENCE_RUN),

        CALORIES(CruxDataType.CALORIE_RATE),
        CALORIES_PWR(CruxDataType.CALORIE_RATE_PWR),
        CALORIES_HR(CruxDataType.CALORIE_RATE_HR),

        ELEVATION(CruxDataType.ELEVATION),
        ELEVATION_GPS(CruxDataType.ELEVATION_GPS),
        ELEVATION_ROUTE(CruxDataType.ELEVATION_ROUTE),
        PRESSURE_BAROM(CruxDataType.PRESSURE_BAROM),

        HEART(CruxDataType.HEARTRATE),

        LOCATION(CruxDataType.LAT),
        LOCATION_GPS(CruxDataType.LAT_GPS),
        LOCATION_ROUTE(CruxDataType.LAT_ROUTE),

        POWER(CruxDataType.POWER),
        POWER_BIKE(CruxDataType.POWER_BIKE),

        SPEED(CruxDataType.SPEED),
        SPEED_BIKE(CruxDataType.SPEED_BIKE),
        SPEED_GPS(CruxDataType.SPEED_GPS),
        SPEED_RUN(CruxDataType.SPEED_RUN),

        TEMPERATURE(CruxDataType.TEMPERATURE),

        TYRE_PRESSURE_FRONT(CruxDataType.TYRE_PRESSURE_FRONT),
        TYRE_PRESSURE_REAR(CruxDataType.TYRE_PRESSURE_REAR),

        MOTION(CruxDataType.MA_SMOOTHNESS),

        NIKE_FUEL(CruxDataType.NIKE_FUEL_RATE),
        HEMOGLOBIN_CONCENTRATION(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION),
        HEMOGLOBIN_SATURATION(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT),

        GEAR_FRONT(CruxDataType.GEAR_INDEX_FRONT),
        GEAR_REAR(CruxDataType.GEAR_INDEX_REAR),

        GRADE(CruxDataType.GRADE),

        LEV(CruxDataType.LEV_TRAVEL_ASSIST_LEVEL);

        /**
         * Cached once because values() builds a new array on each call, and refresh walks this
         * array on every pass.
         */
        final static ProcessorType[] VALUES = ProcessorType.values();

        /**
         * Maps any data type to the group whose selection serves it: for example, DISTANCE_GPS
         * maps to SPEED_GPS, POWER_30S to POWER_BIKE and TIZ_PWR3 to POWER. Types with no group,
         * whether listed at the end or not named in this switch, report an assertion and fall back
         * to ACCEL. Callers therefore get the accelerometer group rather than null.
         */
        @NonNull static ProcessorType fromDataType(@NonNull CruxDataType dataType) {
            switch (dataType) {
                default:
                    Log2.reportAssertion(dataType);
                    return ACCEL;

                case ACCEL_X:
                case ACCEL_Y:
                case ACCEL_Z:
                    return ACCEL;

                case CADENCE:
                case REVS:
                    return CADENCE;

                case GRADE:
                case GRADE_GPS:
                case GRADE_BAROM:
                case GRADE_ROUTE:
                    return GRADE;

                case CADENCE_BIKE:
                case CRANK_REVS:
                    return CADENCE_BIKE;

                case CADENCE_RUN:
                case RUN_STRIDES:
                    return CADENCE_RUN;

                case CALORIES:
                case CALORIE_RATE:
                    return CALORIES;

                case CALORIES_HR:
                case CALORIE_RATE_HR:
                    return CALORIES_HR;

                case CALORIES_PWR:
                case CALORIE_RATE_PWR:
                    return CALORIES_PWR;

                case ASCENT:
                case DESCENT:
                case ELEVATION:
                case VERT_SPEED:
                    return ELEVATION;

                case ASCENT_GPS:
                case DESCENT_GPS:
                case ELEVATION_GPS:
                case VERT_SPEED_GPS:
                    return ELEVATION_GPS;

                case ASCENT_ROUTE:
                case DESCENT_ROUTE:
                case ELEVATION_ROUTE:
                case VERT_SPEED_ROUTE:
                    return ELEVATION_ROUTE;

                case ASCENT_BAROM:
                case DESCENT_BAROM:
                case ELEVATION_BAROM:
                case VERT_SPEED_BAROM:
                case PRESSURE_BAROM:
                    return PRESSURE_BAROM;

                case GEAR_INDEX_FRONT:
                case GEAR_COUNT_FRONT:
                    return GEAR_FRONT;

                case GEAR_INDEX_REAR:
                case GEAR_COUNT_REAR:
                    return GEAR_REAR;

                case SPEED:
                case DISTANCE:
                case SPD_ZONE:
                case GAP:
                    return SPEED;

                case POWER:
                case POWER_TO_WEIGHT:
                case WORK:
                case PWR_ZONE:
                case TIZ_PWR1:
                case TIZ_PWR2:
                case TIZ_PWR3:
                case TIZ_PWR4:
                case TIZ_PWR5:
                case TIZ_PWR6:
                case TIZ_PWR7:
                case TIZ_PWR8:
                case PIONEER_PM_EFFICIENCY:
                    return POWER;

                case SPEED_BIKE:
                case DISTANCE_BIKE:
                    return SPEED_BIKE;

                case SPEED_GPS:
                case DISTANCE_GPS:
                    return SPEED_GPS;

                case SPEED_RUN:
                case DISTANCE_RUN:
                    return SPEED_RUN;

                case HEADING:
                case HOR_ACC:
                case LAT:
                case LON:
                    return LOCATION;

                case HEADING_GPS:
                case HOR_ACC_GPS:
                case LAT_GPS:
                case LON_GPS:
                    return LOCATION_GPS;

                case HEADING_ROUTE:
                case HOR_ACC_ROUTE:
                case LAT_ROUTE:
                case LON_ROUTE:
                    return LOCATION_ROUTE;

                case HEARTRATE:
                case HEART_BEATS:
                case TIZ_HR1:
                case TIZ_HR2:
                case TIZ_HR3:
                case TIZ_HR4:
                case TIZ_HR5:
                case TIZ_HR_BURN:
                case TIZ_HR_BURST:
                case BB_ZONE:
                case HEARTRATE_ZONE:
                case HEARTRATE_PERC:
                    return HEART;

                case MA_GCT_MS:
                case MA_SMOOTHNESS:
                case MA_SMOOTHNESS_X:
                case MA_SMOOTHNESS_Y:
                case MA_SMOOTHNESS_Z:
                case MA_VERT_OCS_CM:
                    return MOTION;

                // Derived bike power, balance, torque and work metrics all resolve to the group
                // that selects the bike power source.
                case POWER_BIKE:

                case POWER_03S:
                case POWER_05S:
                case POWER_20S:
                case POWER_30S:
                case POWER_60S:
                case POWER_05M:
                case POWER_20M:
                case POWER_30M:
                case POWER_60M:

                case POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED:
                case POWER_BIKE_PEDAL_SMOOTHNESS_LEFT:
                case POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT:
                case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT:
                case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT:

                case POWER_BIKE_LEFT:
                case POWER_BIKE_LEFT_PERC:
                case POWER_BIKE_LR_BALANCE:
                case POWER_BIKE_LR_BALANCE_03S:
                case POWER_BIKE_LR_BALANCE_05S:
                case POWER_BIKE_LR_BALANCE_20S:
                case POWER_BIKE_LR_BALANCE_30S:
                case POWER_BIKE_RIGHT:
                case POWER_BIKE_RIGHT_PERC:

                case POWER_BIKE_NP:
                case POWER_BIKE_IF:
                case POWER_BIKE_TSS:
                case POWER_BIKE_VI:

                case POWER_BIKE_PERCENT_FTP:
                case POWER_BIKE_03S_PERCENT_FTP:
                case POWER_BIKE_05S_PERCENT_FTP:
                case POWER_BIKE_20S_PERCENT_FTP:
                case POWER_BIKE_30S_PERCENT_FTP:

                case TORQUE_BIKE:
                case TORQUE_BIKE_03S:
                case TORQUE_BIKE_05S:
                case TORQUE_BIKE_20S:
                case TORQUE_BIKE_30S:

                case WORK_BIKE:
                    return POWER_BIKE;

                case NIKE_FUEL:
                case NIKE_FUEL_RATE:
                    return NIKE_FUEL;

                case TEMPERATURE:
                    return TEMPERATURE;

                case HEMOGLOBIN_SATURATED_PERCENT:
                    return HEMOGLOBIN_SATURATION;
                case HEMOGLOBIN_TOTAL_CONCENTRATION:
                    return HEMOGLOBIN_CONCENTRATION;

                case TYRE_PRESSURE_FRONT:
                case TYRE_PRESSURE_FRONT_OK:
                    return TYRE_PRESSURE_FRONT;

                case TYRE_PRESSURE_REAR:
                case TYRE_PRESSURE_REAR_OK:
                    return TYRE_PRESSURE_REAR;

                case LEV_TRAVEL_ASSIST_LEVEL:
                case LEV_REMAINING_RANGE_M:
                case LEV_BATTERY_0_PERC:
                case LEV_BATTERY_1_PERC:
                    return LEV;

                // Session, plan, route, swim and similar values have no preferred processor. They
                // are listed so they report a specific message instead of the bare data type that
                // the default case reports.
                case DURATION_ACTIVE:
                case DURATION_SWIM_ACTIVE:
                case DURATION_SWIM_IDLE:
                case SEGMENT_DURATION_ACTIVE:
                case SEGMENT_DURATION_ESTIMATED:
                case SEGMENT_DURATION_TARGET:
                case SEGMENT_AHEAD_BEHIND_TIME:
                case SEGMENT_DISTANCE_REMAINING:

                case ROUTE_TARGET_POWER:
                case ROUTE_TARGET_SPEED:
                case ROUTE_DISTANCE_NEXT_COURSE_POINT:
                case ROUTE_DISTANCE_REMAINING:

                case DURATION_PAUSED:
                case DURATION_TOTAL:
                case SESSION_INDEX:
                case LAP_INDEX:

                case LENGTH_INDEX:
                case TIME:

                case BATTERY_LOCAL:
                case BATTERY_REMOTE:
                case BATTERY_WATCH:

                case MELNOMEX_ERG:
                case MELNOMEX_LVL:
                case MELNOMEX_RES:
                case MELNOMEX_MODE:

                case WORKOUT_TYPE:
                case WORKOUT_STATE:

                case RELATIVE_EFFORT:

                case PLAN_TARGET_POWER_LO:
                case PLAN_TARGET_POWER_HI:
                case PLAN_TARGET_CADENCE_LO:
                case PLAN_TARGET_CADENCE_HI:
                case PLAN_TARGET_HEARTRATE_LO:
                case PLAN_TARGET_HEARTRATE_HI:
                case PLAN_INTERVAL_DURATION_REMAINING:
                case PLAN_INTERVAL_DURATION:
                case PLAN_INTERVAL_DISTANCE_REMAINING:
                case PLAN_INTERVAL_DISTANCE:
                case PLAN_WORKOUT_DURATION_REMAINING:
                case PLAN_WORKOUT_DURATION:
                case PLAN_WORKOUT_DISTANCE:
                case PLAN_WORKOUT_DISTANCE_REMAINING:
                case PLAN_INTERVAL_INDEX:
                case PLAN_INTERVAL_COUNT:

                case LENGTH_ACTIVE_INDEX:
                case SWIM_STROKE_RATE:
                case SWIM_STROKES:
                case LENGTH_IDLE_INDEX:

                case GLUCOSE:

                case TIZ_TAL_1:
                case TIZ_TAL_2:
                case TIZ_TAL_3:
                case TIZ_TAL_4:
                case TIZ_TAL_5:
                case TIZ_TAL_6:
                case TIZ_TAL_7:
                case TIZ_TAL_8:

                case SPEED_SWIM:
                case DISTANCE_SWIM:

                case SUMMARY_CLOUD_ID:
                    Log2.reportAssertion(dataType + " not available from a preferred processor");
                    return ACCEL;
            }
        }

        @NonNull final CruxDataType dataType;

        private ProcessorType(@NonNull CruxDataType dataType) {
            this.dataType = dataType;
        }

        @NonNull CruxDataType getDataType() {
            return dataType;
        }
    }

    /**
     * Mutable state shared between the tick path and register and unregister callers; every access
     * synchronizes on this object. processors holds the current pick per group, registered holds
     * the candidates in priority order, and dirty records whether the candidates changed since the
     * last refresh.
     */
    private static class ProcessorState {
        @NonNull final Map<ProcessorType, BaseProcessor> processors = new EnumMap<>(ProcessorType.class);
        @NonNull final SafeList<BaseProcessor> registered = new SafeList<>();
        boolean dirty;
    }

    /**
     * Lazily filled singleton returned by getInstance. It holds a manager built from a Context,
     * which is why the static-field lint check is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static PreferredProcessorManager instance;

    /**
     * Returns the first processor with a fresh value, else the first with a known value,
     * else the first sourced one, checking the definitions in order.
     */
    @Nullable
    private static BaseProcessor findBestProcessor(@Nullable String logKey,
                                                   @NonNull SafeList<BaseProcessor> registered,
                                                   @NonNull CruxDefn... defns) {
        BaseProcessor known = null;
        BaseProcessor sourced = null;

        // The definitions form the outer loop, so they act as a priority list. A fresh value on
        // any definition wins at once, while the known and sourced fallbacks keep the first one
        // found, favouring earlier definitions and then earlier registrations. Example for SPEED:
        // a bike processor with a stale but known value is noted as known, then a GPS processor
        // with a fresh value is returned at once when SPEED_GPS is reached.
        for (CruxDefn defn : defns) {

            for (BaseProcessor registeredProcessor : registered) {

                DataResults value = registeredProcessor.create(defn);

                // A null result means this processor does not offer the definition at all, so it
                // is neither ranked nor logged.
                if (value == null) {
                    continue;
                }

                if (value.isFresh()) {
                    if (logKey != null) {
                        Log2.verbose(TAG, logKey, "findBestProcessor fresh", registeredProcessor, value);
                    }
                    return registeredProcessor;
                }

                // A processor holding a value outranks one that is merely usable; isUsable is
                // consulted only when there is no value.
                if (value.hasValue()) {
                    if (known == null) {
                        known = registeredProcessor;
                    }
                    if (logKey != null) {
                        Log2.verbose(TAG, logKey, "findBestProcessor known", registeredProcessor, value);
                    }

                } else if (value.isUsable()) {
                    if (sourced == null) {
                        sourced = registeredProcessor;
                    }
                    if (logKey != null) {
                        Log2.verbose(TAG, logKey, "findBestProcessor sourced", registeredProcessor, value);
                    }
                }
            }
        }

        // With no fresh value anywhere, the first known processor is preferred, then the first
        // sourced one. Otherwise the result is null, which is also the result when registered or
        // defns is empty.
        if (known != null) {
            if (logKey != null) {
                Log2.verbose(TAG, logKey, "findBestProcessor using known", known);
            }
            return known;
        }

        if (sourced != null) {
            if (logKey != null) {
                Log2.verbose(TAG, logKey, "findBestProcessor using sourced", sourced);
            }
            return sourced;
        }

        if (logKey != null) {
            Log2.verbose(TAG, logKey, "findBestProcessor nothing");
        }
        return null;
    }

    @NonNull
    public synchronized static PreferredProcessorManager getInstance() {
        // getManager is called only on first use; later calls return the cached instance, guarded
        // by the class lock.
        if (instance == null) {
            instance = StdApp.getManager(PreferredProcessorManager.class);
        }
        return instance;
    }

    @NonNull private final ProcessorState state = new ProcessorState();

    /**
     * Rebuilds the pick for every group in one pass under the state lock. Java locks are
     * reentrant, so calling this from onTimeTick, which already holds the lock, does not block.
     */
    private void refresh() {
        synchronized (state) {
            for (ProcessorType processorType : ProcessorType.VALUES) {

                BaseProcessor selected = selectProcessor(processorType, state.registered);

                if (selected != null) {

                    // put returns the previous pick. A change is logged only when the new
                    // processor reports a different sensor id, so a swap to another processor with
                    // the same id is not logged.
                    BaseProcessor existing = state.processors.put(processorType, selected);

                    if (existing == null) {
                        Log2.info(TAG, "refresh", processorType, "setting", selected);


                    } else {

                        int selectedSensorId = selected.getSensorId();
                        if (existing.getSensorId() != selectedSensorId) {
                            Log2.info(TAG, "refresh " + processorType + " changing", existing, "to", selected);
                        }
                    }

                } else {
                    // No candidate exists for this group, so any earlier pick is dropped and
                    // getProcessor returns null for the group's types.
                    BaseProcessor existing = state.processors.remove(processorType);
                    if (existing != null) {
                        Log2.warn(TAG, "refresh", processorType, "removing", existing);
                    }
                }
            }
        }
    }

    @Nullable
    private BaseProcessor selectProcessor(@NonNull ProcessorType processorType,
                                          @NonNull SafeList<BaseProcessor> registered) {

        // Groups with several source variants list their definitions in priority order for
        // findBestProcessor. Only speed, cadence and power pass a log key, which is non-null only
        // when the matching config flag is set, enabling verbose ranking logs.
        switch (processorType) {

            case SPEED:
                return findBestProcessor(
                        speedProcessorKey,
                        registered,
                        CruxDefn.SPEED_BIKE,
                        CruxDefn.SPEED_GPS,
                        CruxDefn.SPEED_RUN,
                        CruxDefn.SPEED);

            case CADENCE: {
                return findBestProcessor(
                        cadenceProcessorKey,
                        registered,
                        CruxDefn.CADENCE_BIKE,
                        CruxDefn.CADENCE_RUN,
                        CruxDefn.CADENCE);
            }

            case POWER:
                return findBestProcessor(
                        powerProcessorKey,
                        registered,
                        CruxDefn.POWER_BIKE,
                        CruxDefn.POWER);

            // Only the GPS and route latitude definitions are ranked for the plain LOCATION group.
            case LOCATION:
                return findBestProcessor(
                        null,
                        registered,
                        CruxDefn.LAT_GPS,
                        CruxDefn.LAT_ROUTE);

            case CALORIES:
                return findBestProcessor(
                        null,
                        registered,
                        CruxDefn.CALORIE_RATE_PWR,
                        CruxDefn.CALORIE_RATE_HR,
                        CruxDefn.CALORIE_RATE);

            // Any registered BarometerElevationProcessor is returned without checking its values,
            // ahead of the ranked search. GRADE applies the same rule below.
            case ELEVATION: {
                for (BaseProcessor processor : registered) {
                    // a registered BarometerElevationProcessor takes precedence
                    if (processor instanceof BarometerElevationProcessor) {
                        return processor;
                    }
                }

                return findBestProcessor(
                        null,
                        registered,
                        CruxDefn.ELEVATION_BAROM,
                        CruxDefn.ELEVATION_GPS,
                        CruxDefn.ELEVATION_ROUTE,
                        CruxDefn.ELEVATION);
            }

            case GRADE: {
                for (BaseProcessor processor : registered) {
                    // a registered BarometerElevationProcessor takes precedence
                    if (processor instanceof BarometerElevationProcessor) {
                        return processor;
                    }
                }

                return findBestProcessor(
                        null,
                        registered,
                        CruxDefn.GRADE_BAROM,
                        CruxDefn.GRADE_GPS,
                        CruxDefn.GRADE_ROUTE,
                        CruxDefn.GRADE);
            }

            // The remaining groups rank candidates on the group's single representative data type,
            // wrapped as an instant definition.
            default:
                return findBestProcessor(
                        null,
                        registered,
                        CruxDefn.instant(processorType.getDataType()));
        }
    }


    @Override
    public void onTimeTick(long timeMs) {
        super.onTimeTick(timeMs);

        synchronized (state) {
            // Refresh when a processor was registered or unregistered since the last pass, or when
            // timeMs is a multiple of 10, so the ranking follows changes in the candidates'
            // values. For example, ticks at 1230 and 1240 refresh, while 1235 refreshes only if
            // dirty.
            if (state.dirty || timeMs % 10 == 0) {
                refresh();
                state.dirty = false;
            }
        }
    }

    @Override
    @CallSuper protected void onStart3() {
        Log2.info(TAG, "onStart");
    }

    @Override
    @CallSuper protected void onStop() {
        Log2.info(TAG, "onStop");
    }

    @NonNull @Override protected String getLogTag() {
        return TAG;
    }

    /**
     * Looks up the current pick for the data type's group, so HEART_BEATS, for example, returns
     * whatever serves HEARTRATE. The result is null until a refresh has found a candidate for that
     * group.
     */
    @Nullable
    public BaseProcessor getProcessor(@NonNull CruxDataType cruxDataType) {
        ProcessorType processorType = ProcessorType.fromDataType(cruxDataType);
        synchronized (state) {
            return state.processors.get(processorType);
        }
    }

    public boolean isProcessorFor(@NonNull CruxDataType cruxDataType, @NonNull BaseProcessor processor) {
        // Returns false when the group has no pick, because equals on a non-null processor returns
        // false for null.
        return processor.equals(getProcessor(cruxDataType));
    }

    /**
     * Duplicates are ignored. New processors go to the front of the list, so the most recently
     * registered wins ties in findBestProcessor. A BikeCadenceProcessor with its filter enabled is
     * appended to the end instead, which makes it the last cadence choice.
     */
    public void register(@NonNull BaseProcessor processor) {
        synchronized (state) {
            if (state.registered.contains(processor)) {
                return;
            }
            if (processor instanceof BikeCadenceProcessor) {
                if (((BikeCadenceProcessor) processor).isFilterEnabled()) {
                    Log2.info(TAG, "register cadence from TICKR, add to end", processor);
                    // use TICKR as last choice of cadence
                    state.registered.add(processor);
                } else {
                    Log2.info(TAG, "register", processor);
                    // add to the front so it is checked first
                    state.registered.add(0, processor);
                }
            } else {
                Log2.info(TAG, "register", processor);
                // add to the front so it is checked first
                state.registered.add(0, processor);
            }
            // The selection is not recomputed here; the next onTimeTick sees the flag and runs
            // refresh.
            state.dirty = true;
        }
    }

    /**
     * The removed processor stays in the selection map until the next tick runs refresh, so
     * getProcessor may still return it until then.
     */
    public void unregister(@NonNull BaseProcessor processor) {
        synchronized (state) {
            if (state.registered.remove(processor)) {
                Log2.info(TAG, "unregister", processor, "removed");
                state.dirty = true;
            } else {
                Log2.error(TAG, "unregister", processor, "not found");
            }
        }
    }

}
