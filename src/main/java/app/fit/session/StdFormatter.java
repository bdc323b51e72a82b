/*
 * Turns raw workout values into display strings and works out the units code that goes with each.
 * The central switch in getValueInfo runs in two modes: given a null value it returns the Integer
 * units code for a data type, and given a value it returns the formatted String, so the choice of
 * unit and number lives in one place per type. Unit preferences and the time format are read from
 * StdCfgManager on every call, so a settings change shows on the next format. One shared instance
 * is reached through getInstance or initialize. Three UnitFormatter objects, each bound to a
 * workout type, carry that type into the outer methods for callers that render fresh, stale,
 * waiting, no-workout and not-sourced states.
 */
package app.fit.session;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.Angle;
import app.units.Distance;
import app.units.EnergyConverter;
import app.units.Pressure;
import app.units.Speed;
import app.units.Temperature;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.units.Weight;
import app.util2.LocaleUtils;
import app.util2.Pair;
import app.device.api.TrainerControl;
import com.ralrevio.boltcompanion.R;
import app.config2.StdCfgManager;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxUnitsUtils;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.text.DecimalFormat;

/**
 * A single class used wherever a String representation of a value is required.
 */
public class StdFormatter extends StdManager {

    /**
     * Used as the log tag in every Log2 call here and returned by getLogTag.
     */
    @NonNull
    private static final String TAG = "StdFormatter";

    /**
     * Shown for values that have no source and also handed out through getNotAvailableString.
     */
    @NonNull
    private static final String NOT_AVAILABLE = "n/a";

    /**
     * Forces exactly one fractional digit, so 3 becomes "3.0". DecimalFormat takes the default
     * locale's separator when the class loads and rounds HALF_EVEN, so 2.25 gives "2.2", unlike
     * formatInteger's half-up rounding. It keeps internal state, so formatDecimalOne locks on it.
     */
    @NonNull
    private static final DecimalFormat ONE_DECIMAL = new DecimalFormat("0.0");

    /**
     * Same as ONE_DECIMAL with two digits, so 1.5 becomes "1.50". Guarded by the same lock pattern
     * in formatDecimalTwo.
     */
    @NonNull
    private static final DecimalFormat TWO_DECIMAL = new DecimalFormat("0.00");

    /**
     * Cached shared instance, filled by getInstance or initialize. It lives for the whole process
     * and keeps the app context reachable, which is why the static-field lint warning is
     * suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static StdFormatter instance = null;

    /**
     * The three formatters are built once per instance and handed out by getFormatterFor. Each
     * only stores the int given here and passes it on as the workout type wherever an outer method
     * takes one.
     */
    @NonNull
    private final UnitFormatter runFormatter = new UnitFormatter(1);

    @NonNull
    private final UnitFormatter swimFormatter = new UnitFormatter(26);

    /**
     * Built with 0, the same workout type that getValueInfo falls back to when none is given.
     */
    @NonNull
    private final UnitFormatter defaultFormatter = new UnitFormatter(0);

    /**
     * The context goes to StdManager; getAppContext later supplies it for every string resource
     * lookup.
     */
    public StdFormatter(@NonNull Context appContext) {
        super(appContext);
    }

    @Override
    @CallSuper
    protected void onStart3() {

    }

    @Override
    @CallSuper
    protected void onStop() {

    }

    /**
     * The definition is not consulted: every data type gets the same disabled text.
     */
    @NonNull
    protected String getDisabledDisplay(@NonNull CruxDefn defn) {
        return getAppContext().getString(R.string.display_status_disabled);
    }

    /**
     * @param defn the CruxDefn value
     * @return the error display string
     */
    @NonNull
    protected String getErrorDisplay(@NonNull CruxDefn defn) {
        // Like the disabled display, every data type gets one shared error text.
        return getAppContext().getString(R.string.display_status_error);
    }

    /**
     * @param defn the CruxDefn value
     * @return the formatted value
     */
    @NonNull
    protected String getFreshDisplay(@NonNull CruxDefn defn, double value, int workoutType) {
        // Fresh values go through the full data-type switch. An ACCUM_OVER_TIME definition is
        // formatted as its rate type (see getDefnValueInfo).
        return getDefnValueInfo(defn, value, workoutType);
    }

    /**
     * @param defn the CruxDefn value
     * @return "--" for DataTypes for which it is inappropriate to display "0" values (e.g. balance)
     */
    @NonNull
    protected String getNoWorkoutDisplay(@NonNull CruxDefn defn, int workoutType) {
        // Torque effectiveness and smoothness show dashes instead of "0" while no workout runs.
        // Balance types show two dash groups to match the "left/right" shape that formatBalance
        // produces. Every other type formats a literal 0 as if it were fresh, so heart rate gives
        // formatInteger(60 * 0) = "0".
        switch (defn.getCruxDataType()) {
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT:
            case POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LEFT:
            case POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT:
                return "--";

            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:
                return "--/--";

            default:
                return getDefnValueInfo(defn, 0, workoutType);
        }
    }

    /**
     * @param defn the CruxDefn value
     * @return n/a
     */
    @NonNull
    protected String getNotSourcedDisplay(@NonNull CruxDefn defn) {
        // The same text for every data type.
        return NOT_AVAILABLE;
    }

    /**
     * @param defn the CruxDefn value
     * @return "--/--" for balance DataTypes, "--" for all others
     */
    @NonNull
    protected String getStaleDisplay(@NonNull CruxDefn defn, double value) {
        // The value argument is not used; only the data type picks the placeholder. The balance
        // case keeps the slash so the field shape stays the same while the reading is stale.
        switch (defn.getCruxDataType()) {
            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:
                return "--/--";

            default:
                return "--";
        }
    }

    /**
     * @param defn the CruxDefn value
     * @return "--/--" for balance DataTypes, "--" for all others
     */
    @NonNull
    protected String getWaitingDisplay(@NonNull CruxDefn defn) {
        // Same mapping as getStaleDisplay. Change both together so stale and waiting fields look
        // alike.
        switch (defn.getCruxDataType()) {
            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:
                return "--/--";

            default:
                return "--";
        }
    }

    /**
     * Run is tested before swim, so a type for which both checks held would get the run formatter.
     * Every other code, including unknown ones, gets the default formatter. Both this and
     * getInstance lock on the class.
     */
    @NonNull
    public static synchronized UnitFormatter getFormatterFor(int workoutType) {
        if (CruxWorkoutType.isRun(workoutType)) {
            return getInstance().runFormatter;
        } else if (CruxWorkoutType.isSwim(workoutType)) {
            return getInstance().swimFormatter;
        } else {
            return getInstance().defaultFormatter;
        }
    }

    /**
     * On the first call the manager is fetched from StdApp's registry. Later calls return the
     * cached field. The class lock stops two threads from racing the first lookup.
     */
    @NonNull
    public static synchronized StdFormatter getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(StdFormatter.class);
        }
        return instance;
    }

    @NonNull
    private String formatDeviceType(double value) {
        // The cast truncates toward zero, so 3.9 looks up code 3. A code that fromCode does not
        // know gives the literal "Err" instead of a product name.
        app.sensor.model.DeviceType type = app.sensor.model.DeviceType.fromCode((int) value);
        if (type == null) {
            return "Err";
        }
        return app.resources.SensorResources.getProductTypeName(getAppContext(), type);
    }

    /**
     * Returns the units code (Integer) when value is null, otherwise the formatted value (String).
     */
    private Object getValueInfo(@NonNull CruxDataType cdt, @Nullable Double value, @Nullable Integer units, @Nullable Integer workoutType) {
        // Captured once because value is never reassigned here, while units and workoutType may be
        // overwritten by defaults further down.
        boolean valueIsNull = (value == null);

        // This only reports. Execution carries on, and each case applies its own fallback: cadence
        // and speed assume workout type 0 with a warning, and distance assumes 0 silently.
        if ((units == null) && (workoutType == null)) {
            Log2.reportAssertion("units or workoutType must be specified");
        }

        // Every case answers in both modes: a null value returns an Integer units code, a non-null
        // value returns a String. Callers cast the Object to what they expect, so a case returning
        // the wrong kind throws ClassCastException at the caller. When editing a case, keep the
        // code returned in null mode equal to the default used in value mode, or the unit text
        // will not describe the number.
        switch (cdt) {
            case REVS:
            case CRANK_REVS:
            case RUN_STRIDES:
            case HEART_BEATS:
            case POWER_BIKE_NP:
                // Counts are rounded to whole numbers and share units code 7 with many other
                // plain-number cases below.
                return valueIsNull ? 7 : formatInteger(value);

            case CALORIES:
            case CALORIES_HR:
            case CALORIES_PWR:
                // In null mode these report units code 0. In value mode the units are ignored and
                // the value is just rounded.
                return valueIsNull ? 0 : formatInteger(value);

            case NIKE_FUEL:
                return valueIsNull ? 25 : formatInteger(value);

            case POWER_TO_WEIGHT:
                // Printed with one decimal through the shared DecimalFormat; units are ignored in
                // value mode.
                return valueIsNull ? 7 : formatDecimalOne(value);

            case POWER_BIKE_TSS:
                return valueIsNull ? 7 : formatTss(value);

            case POWER_BIKE_VI:
                return valueIsNull ? 7 : formatVariabilityIndex(value);

            case POWER_BIKE_IF:
                return valueIsNull ? 7 : formatIntensityFactor(value);

            // Caller-supplied units select the conversion in formatPower; otherwise code 4 is
            // used, which prints the value rounded, so 212.6 gives "213".
            case POWER:
            case MELNOMEX_ERG:
            case POWER_BIKE:
            case POWER_BIKE_LEFT:
            case POWER_BIKE_RIGHT:
            case POWER_03S:
            case POWER_05S:
            case POWER_20S:
            case POWER_30S:
            case POWER_60S:
            case POWER_05M:
            case POWER_20M:
            case POWER_30M:
            case POWER_60M:
            case ROUTE_TARGET_POWER:
            case PLAN_TARGET_POWER_LO:
            case PLAN_TARGET_POWER_HI:
                if (valueIsNull) {
                    return 4;
                } else {
                    return formatPower(value, (units != null) ? units : 4);
                }

            case LEV_TRAVEL_ASSIST_LEVEL:
                return valueIsNull ? 7 : formatInteger(value);

            // The unit follows the elevation preference, not the distance one. Metric falls back
            // to code 20 (whole meters) and imperial to 21 (feet). Explicit units override the
            // default only in value mode.
            case ELEVATION:
            case ELEVATION_ROUTE:
            case ASCENT_ROUTE:
            case DESCENT_ROUTE:
                if (valueIsNull) {
                    return usesMetricElevation() ? 20 : 21;
                } else if (usesMetricElevation()) {
                    return formatDistance(value, (units != null) ? units : 20);
                } else {
                    return formatDistance(value, (units != null) ? units : 21);
                }

            // Value mode ignores units and always prints one decimal, so 35.27 gives "35.3".
            case TORQUE_BIKE:
            case TORQUE_BIKE_03S:
            case TORQUE_BIKE_05S:
            case TORQUE_BIKE_20S:
            case TORQUE_BIKE_30S:
                if (valueIsNull) {
                    return 27;
                } else {
                    return formatTorque(value);
                }

            // Run workout types get cadence code 41 and all others get 16 (getCadenceUnits). Value
            // mode multiplies by 60 for codes 16 and 24 and by 120 for 41, so 1.5 shows "90" for a
            // ride and "180" for a run. Any other code logs a warning and uses the ×60 path.
            case CADENCE:
            case CADENCE_RUN:
            case CADENCE_BIKE:
            case PLAN_TARGET_CADENCE_LO:
            case PLAN_TARGET_CADENCE_HI:
                if (valueIsNull) {
                    // A missing workout type becomes 0 so getCadenceUnits still has an input. Only
                    // the local parameter changes.
                    if (workoutType == null) {
                        Log2.warn(TAG, "getValueInfo", cdt, "units assuming workoutType BIKING");
                        workoutType = 0;
                    }
                    return getCadenceUnits(workoutType);
                } else {
                    if (units == null) {
                        if (workoutType == null) {
                            Log2.warn(TAG, "getValueInfo", cdt, "value assuming workoutType BIKING");
                            workoutType = 0;
                        }
                        units = getCadenceUnits(workoutType);
                    }
                    // Unboxing cannot fail here because units was filled in just above whenever it
                    // arrived null.
                    switch (units) {
                        case 16:
                            return formatInteger(60 * value);

                        case 24:
                            return formatInteger(60 * value);

                        case 41:
                            return formatInteger(120 * value);

                        default:
                            Log2.warn(TAG, "getValueInfo unexpected units", cdt, units);
                            return formatInteger(60 * value);
                    }
                }

            case SESSION_INDEX:
            case LAP_INDEX:
            case LENGTH_INDEX:
            case LENGTH_ACTIVE_INDEX:
            case LENGTH_IDLE_INDEX:
            case GEAR_INDEX_FRONT:
            case GEAR_INDEX_REAR:
                return valueIsNull ? 7 : formatInteger(value);

            // Printed by truncating with intValue rather than rounding, so 2.7 shows "2".
            case WORKOUT_STATE:
            case WORKOUT_TYPE:
                return valueIsNull ? 7 : "" + value.intValue();

            // The code follows the Celsius preference. formatTemperature treats the value as
            // Celsius and converts only for code 19.
            case TEMPERATURE:
                if (valueIsNull) {
                    return usesCelsius() ? 18 : 19;
                } else if (usesCelsius()) {
                    return formatTemperature(value, (units != null) ? units : 18);
                } else {
                    return formatTemperature(value, (units != null) ? units : 19);
                }

            // Multiplied by 60 and rounded, so 0.5 gives "30".
            case SWIM_STROKE_RATE:
                return valueIsNull ? 47 : formatInteger(60 * value);

            case SWIM_STROKES:
                return valueIsNull ? 48 : formatInteger(value);

            // Percent-style values are rounded to whole numbers and share units code 10 with
            // balance, battery and smoothness.
            case POWER_BIKE_PERCENT_FTP:
            case POWER_BIKE_03S_PERCENT_FTP:
            case POWER_BIKE_05S_PERCENT_FTP:
            case POWER_BIKE_20S_PERCENT_FTP:
            case POWER_BIKE_30S_PERCENT_FTP:
            case POWER_BIKE_LEFT_PERC:
            case POWER_BIKE_RIGHT_PERC:
            case LEV_BATTERY_0_PERC:
            case LEV_BATTERY_1_PERC:
                return valueIsNull ? 10 : formatRoundedInt(value);

            // The value is rounded to the nearest code before lookup. An unknown code maps to
            // NONE, which formatTrainerMode shows as "ERR".
            case MELNOMEX_MODE:
                if (valueIsNull) {
                    return 7;
                } else {
                    TrainerControl.TrainerMode mode = TrainerControl.TrainerMode.fromCode((int) Math.round(value));
                    return (mode != null) ? formatTrainerMode(mode) : formatTrainerMode(TrainerControl.TrainerMode.NONE);
                }

            case MELNOMEX_LVL:
                return valueIsNull ? 7 : formatInteger(value);

            case MELNOMEX_RES:
                return valueIsNull ? 10 : formatRoundedInt(value);

            // Zones are held 0-based and formatZone adds one, so 0 displays "1".
            case HEARTRATE_ZONE:
            case PWR_ZONE:
            case SPD_ZONE:
                return valueIsNull ? 7 : formatZone(value);

            // Every duration is read as milliseconds, with any fraction dropped by longValue.
            // formatDurationHms then rounds to whole seconds.
            case DURATION_ACTIVE:
            case DURATION_PAUSED:
            case DURATION_TOTAL:
            case DURATION_SWIM_ACTIVE:
            case DURATION_SWIM_IDLE:
            case SEGMENT_DURATION_ACTIVE:
            case SEGMENT_AHEAD_BEHIND_TIME:
            case SEGMENT_DURATION_TARGET:
            case SEGMENT_DURATION_ESTIMATED:
            case TIZ_HR1:
            case TIZ_HR2:
            case TIZ_HR3:
            case TIZ_HR4:
            case TIZ_HR5:
            case TIZ_HR_BURN:
            case TIZ_HR_BURST:
            case TIZ_PWR1:
            case TIZ_PWR2:
            case TIZ_PWR3:
            case TIZ_PWR4:
            case TIZ_PWR5:
            case TIZ_PWR6:
            case TIZ_PWR7:
            case TIZ_PWR8:
            case TIZ_TAL_1:
            case TIZ_TAL_2:
            case TIZ_TAL_3:
            case TIZ_TAL_4:
            case TIZ_TAL_5:
            case TIZ_TAL_6:
            case TIZ_TAL_7:
            case TIZ_TAL_8:
            case PLAN_INTERVAL_DURATION_REMAINING:
            case PLAN_INTERVAL_DURATION:
            case PLAN_WORKOUT_DURATION_REMAINING:
            case PLAN_WORKOUT_DURATION:
                return valueIsNull ? 7 : formatDurationHms(value.longValue());

            // Without explicit units, code 8 makes formatPressure print the value rounded, with no
            // conversion.
            case PRESSURE_BAROM:
                if (valueIsNull) {
                    return 8;
                } else {
                    return formatPressure(value, (units != null) ? units : 8);
                }

            // Multiplied by 60, so 2.5 gives "150".
            case HEARTRATE:
            case PLAN_TARGET_HEARTRATE_LO:
            case PLAN_TARGET_HEARTRATE_HI:
                return valueIsNull ? 15 : formatInteger(60 * value);

            case NIKE_FUEL_RATE:
                return valueIsNull ? 26 : formatInteger(60 * value);

            // Multiplied by 3600 and rounded, so 0.05 gives "180".
            case CALORIE_RATE:
            case CALORIE_RATE_HR:
            case CALORIE_RATE_PWR:
                return valueIsNull ? 3 : formatInteger(3600 * value);

            // A missing workout type becomes 0 so the swim test can run. Swim workouts use code 20
            // (meters) or 46 (yards). Others use 11 or 12, which formatDistance prints as
            // kilometres or miles with two decimals. The choice follows the distance preference,
            // and caller units win in value mode.
            case DISTANCE:
            case DISTANCE_RUN:
            case DISTANCE_BIKE:
            case DISTANCE_GPS:
            case DISTANCE_SWIM:
            case LEV_REMAINING_RANGE_M:
                if (workoutType == null) {
                    workoutType = 0;
                }
                if (CruxWorkoutType.isSwim(workoutType)) {
                    if (usesMetricDistance()) {
                        if (valueIsNull) {
                            return 20;
                        } else {
                            return formatDistance(value, (units != null) ? units : 20);
                        }
                    } else {
                        if (valueIsNull) {
                            return 46;
                        } else {
                            return formatDistance(value, (units != null) ? units : 46);
                        }
                    }
                } else {
                    if (usesMetricDistance()) {
                        if (valueIsNull) {
                            return 11;
                        } else {
                            return formatDistance(value, (units != null) ? units : 11);
                        }
                    } else {
                        if (valueIsNull) {
                            return 12;
                        } else {
                            return formatDistance(value, (units != null) ? units : 12);
                        }
                    }
                }

            // The unit code comes from getSpeedUnitCode, by workout type and distance preference.
            // Caller units win in value mode. The run and swim codes make formatSpeed print a pace
            // time rather than a rate.
            case SPEED:
            case SPEED_BIKE:
            case SPEED_GPS:
            case SPEED_RUN:
            case SPEED_SWIM:
            case GAP:
            case ROUTE_TARGET_SPEED:
                if (valueIsNull) {
                    if (workoutType == null) {
                        Log2.warn(TAG, "getValueInfo", cdt, "units assuming workoutType BIKING");
                        workoutType = 0;
                    }
                    return getSpeedUnitCode(workoutType);
                } else {
                    if (units == null) {
                        if (workoutType == null) {
                            Log2.warn(TAG, "getValueInfo", cdt, "value assuming workoutType BIKING");
                            workoutType = 0;
                        }
                        units = getSpeedUnitCode(workoutType);
                    }
                    return formatSpeed(value, units);
                }

            case HEARTRATE_PERC:
                return valueIsNull ? 10 : formatRoundedInt(value);

            // Intervals are held 0-based, so index 0 displays "1".
            case PLAN_INTERVAL_INDEX:
                return valueIsNull ? 7 : formatInteger(value + 1);

            case GEAR_COUNT_FRONT:
            case GEAR_COUNT_REAR:
            case PLAN_INTERVAL_COUNT:
                return valueIsNull ? 7 : formatInteger(value);

            // formatBalance renders the value as a "left/right" pair.
            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:
                return valueIsNull ? 10 : formatBalance(value);

            // Coordinates go through formatRaw, which keeps the full double precision.
            case LAT:
            case LON:
            case LAT_GPS:
            case LON_GPS:
            case LAT_ROUTE:
            case LON_ROUTE:
                return valueIsNull ? 17 : formatRaw(value);

            // The value is read as epoch milliseconds and shown in the user's configured time
            // format.
            case TIME:
                return valueIsNull ? 7 : formatTimeOfDay(TimeInstant.ofEpochMillis(value.longValue()));

            case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT:
            case POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LEFT:
            case POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT:
                return valueIsNull ? 10 : formatRoundedInt(value);

            // Rounded to an int first. Only 0 and 1 produce text; every other value gives an empty
            // string.
            case BB_ZONE:
                return valueIsNull ? 7 : formatWorkZone((int) Math.round(value));

            // Converted with Angle.toGradePercent, then printed with one decimal.
            case GRADE:
            case GRADE_ROUTE:
            case GRADE_GPS:
            case GRADE_BAROM:
                return valueIsNull ? 7 : formatGrade(value);

            // Sensor elevation and climb totals follow the elevation preference, exactly like the
            // route elevation case above.
            case ELEVATION_GPS:
            case ELEVATION_BAROM:
            case ASCENT:
            case DESCENT:
            case ASCENT_GPS:
            case DESCENT_GPS:
            case ASCENT_BAROM:
            case DESCENT_BAROM:
                if (usesMetricElevation()) {
                    if (valueIsNull) {
                        return 20;
                    } else {
                        return formatDistance(value,  (units != null) ? units : 20);
                    }
                } else {
                    if (valueIsNull) {
                        return 21;
                    } else {
                        return formatDistance(value,  (units != null) ? units : 21);
                    }
                }

            // Horizontal accuracy follows the distance preference but always uses the short codes
            // 20 and 21, never 11 or 12.
            case HOR_ACC:
            case HOR_ACC_GPS:
            case HOR_ACC_ROUTE:
                if (usesMetricDistance()) {
                    if (valueIsNull) {
                        return 20;
                    } else {
                        return formatDistance(value,  (units != null) ? units : 20);
                    }
                } else {
                    if (valueIsNull) {
                        return 21;
                    } else {
                        return formatDistance(value,  (units != null) ? units : 21);
                    }
                }

            // Default code 30 makes formatSpeed multiply by 3600 and round, so 0.25 gives "900".
            case VERT_SPEED:
            case VERT_SPEED_GPS:
            case VERT_SPEED_BAROM:
            case VERT_SPEED_ROUTE:
                return valueIsNull ? 30 : formatSpeed(value, (units != null) ? units : 30);

            // Printed as a compass abbreviation by formatCompass; it shares null-mode code 17 with
            // coordinates.
            case HEADING:
            case HEADING_GPS:
            case HEADING_ROUTE:
                return valueIsNull ? 17 : formatCompass(value);

            // Default code 28 divides by 1000 before rounding, so 152400 gives "152".
            case WORK:
            case WORK_BIKE:
                return valueIsNull ? 28 : formatWork(value, (units != null) ? units : 28);

            case ACCEL_X:
            case ACCEL_Y:
            case ACCEL_Z:
                return valueIsNull ? 9 : formatAccel(value);

            case BATTERY_LOCAL:
            case BATTERY_REMOTE:
            case BATTERY_WATCH:
                return valueIsNull ? 10 : formatRoundedInt(value);

            // The unit switches at 1000. Metric 750 uses code 20 and prints "750", while 1500 uses
            // code 11 and prints kilometres with two decimals. Imperial compares the value after
            // conversion to feet. In null mode only the short code (20 or 21) is returned, and
            // caller units are not consulted here.
            case ROUTE_DISTANCE_NEXT_COURSE_POINT:
            case ROUTE_DISTANCE_REMAINING:
            case PLAN_WORKOUT_DISTANCE_REMAINING:
            case PLAN_WORKOUT_DISTANCE:
            case PLAN_INTERVAL_DISTANCE_REMAINING:
            case PLAN_INTERVAL_DISTANCE:
                if (usesMetricDistance()) {
                    if (valueIsNull) {
                        return 20;
                    } else if (value >= 1000) {
                        return formatDistance(value, 11);
                    } else {
                        return formatDistance(value, 20);
                    }
                } else {
                    if (valueIsNull) {
                        return 21;
                    } else if (Distance.metersToFeet(value) >= 1000) {
                        return formatDistance(value, 12);
                    } else {
                        return formatDistance(value, 21);
                    }
                }

            case PIONEER_PM_EFFICIENCY:
                return valueIsNull ? 10 : formatRoundedInt(value);

            // Same threshold rule as the route and plan distances above; keep the two blocks in
            // step.
            case SEGMENT_DISTANCE_REMAINING:
                if (usesMetricDistance()) {
                    if (valueIsNull) {
                        return 20;
                    } else if (value >= 1000) {
                        return formatDistance(value, 11);
                    } else {
                        return formatDistance(value, 20);
                    }
                } else {
                    if (valueIsNull) {
                        return 21;
                    } else if (Distance.metersToFeet(value) >= 1000) {
                        return formatDistance(value, 12);
                    } else {
                        return formatDistance(value, 21);
                    }
                }

            // Default code 40 makes formatPressure convert pascals to psi before rounding.
            case TYRE_PRESSURE_FRONT:
            case TYRE_PRESSURE_REAR:
                if (valueIsNull) {
                    return 40;
                } else {
                    return formatPressure(value, (units != null) ? units : 40);
                }

            case TYRE_PRESSURE_FRONT_OK:
            case TYRE_PRESSURE_REAR_OK:
                return valueIsNull ? 7 : formatInteger(value);

            case RELATIVE_EFFORT:
                return valueIsNull ? 7 : formatInteger(value);

            // Printed with two decimals; null mode gives code 29.
            case HEMOGLOBIN_TOTAL_CONCENTRATION:
                return valueIsNull ? 29 : formatDecimalTwo(value);

            case HEMOGLOBIN_SATURATED_PERCENT:
                return valueIsNull ? 10 : formatDecimalOne(value);

            case SUMMARY_CLOUD_ID:
                return valueIsNull ? 7 : formatInteger(value);

            case MA_SMOOTHNESS:
            case MA_SMOOTHNESS_X:
            case MA_SMOOTHNESS_Y:
            case MA_SMOOTHNESS_Z:
                return valueIsNull ? 7 : formatInteger(value);

            case MA_VERT_OCS_CM:
                return valueIsNull ? 33 : formatDecimalOne(value);

            // With code 42, or with no units, formatMilliseconds prints the value rounded.
            case MA_GCT_MS:
                return valueIsNull ? 42 : formatMilliseconds(value, (units != null) ? units : 42);

            case GLUCOSE:
                return valueIsNull ? 43 : formatInteger(value);

            // A type without its own case is reported, then falls back to code 7 or a rounded
            // integer, so it still displays a number.
            default:
                Log2.reportAssertion(cdt);
                return valueIsNull ? 7 : formatInteger(value);
        }
    }

    /**
     * value is a primitive, so it arrives boxed and non-null, and getValueInfo always answers with
     * a String; the cast relies on that.
     */
    @NonNull
    private String getDefnValueInfo(@NonNull CruxDefn defn, double value, int workoutType) {
        CruxDataType cdt = defn.getCruxDataType();

        // Accumulated totals are displayed as their rate type, and getUnitsCodeFor makes the same
        // swap so the number and its unit describe one type. When getRateType returns null, the
        // original type is kept after the report.
        if (defn.getCruxAvgType() == CruxAvgType.ACCUM_OVER_TIME) {
            CruxDataType avgCdt = cdt.getRateType();
            if (avgCdt != null) {
                cdt = avgCdt;
            } else {
                Log2.reportAssertion("getValueInfo invalid CruxDataType for CruxAvgType.ACCUM_OVER_TIME");
            }
        }

        return (String) getValueInfo(cdt, value, defn.getUnits(), workoutType);
    }

    /**
     * Resolves the units code through null mode, then looks up the unit text with the requested
     * case.
     */
    @NonNull
    private String getUnitsString(@NonNull CruxDataType cruxDataType, boolean lowerCase, int workoutType) {
        int unitsCode = getUnitsCode(cruxDataType, workoutType);
        return CruxUnitsUtils.getString(getAppContext(), unitsCode, lowerCase);
    }

    /**
     * Goes through getUnitsCodeFor, so an ACCUM_OVER_TIME definition yields its rate type's unit.
     */
    @NonNull
    private String getDefnUnitsString(@NonNull CruxDefn defn, boolean lowerCase, int workoutType) {
        int unitsCode = getUnitsCodeFor(defn, workoutType);
        return CruxUnitsUtils.getString(getAppContext(), unitsCode, lowerCase);
    }

    /**
     * The null value forces the Integer branch. Units are null, so each case picks its preference
     * default, and the boxed workout type is never null.
     */
    private int getUnitsCode(@NonNull CruxDataType cruxDataType, int workoutType) {
        return (Integer) getValueInfo(cruxDataType, null, null, workoutType);
    }

    /**
     * Must apply the same rate-type swap as getDefnValueInfo; changing one without the other makes
     * values and units disagree.
     */
    public int getUnitsCodeFor(@NonNull CruxDefn defn, int workoutType) {
        CruxDataType cdt = defn.getCruxDataType();

        if (defn.getCruxAvgType() == CruxAvgType.ACCUM_OVER_TIME) {
            CruxDataType avgCdt = cdt.getRateType();
            if (avgCdt != null) {
                cdt = avgCdt;
            } else {
                Log2.reportAssertion("getUnits invalid CruxDataType for CruxAvgType.ACCUM_OVER_TIME");
            }
        }

        return getUnitsCode(cdt, workoutType);
    }

    /**
     * Read fresh on every call with no caching, so a preference change shows on the next format.
     */
    private boolean usesMetricDistance() {
        return StdCfgManager.getInstance().isMetricSpeedDistance();
    }

    private boolean usesCelsius() {
        return StdCfgManager.getInstance().isMetricTemperature();
    }

    private boolean usesMetricElevation() {
        return StdCfgManager.getInstance().isMetricElevation();
    }

    /**
     * Reuses a registry instance if there is one, otherwise builds one directly from the given
     * context. Once instance is set this does nothing, and getInstance returns the field without
     * touching StdApp.
     */
    public static synchronized void initialize(@NonNull Context context) {
        if (instance == null) {
            instance = StdApp.getManagerOrNull(StdFormatter.class);
            if (instance == null) {
                instance = new StdFormatter(context);
            }
        }
    }

    @NonNull
    public String formatAccel(double accel) {
        return formatDecimalOne(accel);
    }

    /**
     * Left is the rounded balance and right is 100 minus it. 52 gives "52/48", and 52.3 gives
     * "52/48" because 47.7 rounds up. When balance is a multiple of 0.5, the right side is
     * truncated first, so 52.5 gives "53/47" and the two sides still add up to 100.
     */
    @NonNull
    public String formatBalance(double balance) {
        if (balance % 0.5 == 0) {
            return formatInteger(balance) + "/" + formatInteger((int) (100 - balance));
        } else {
            return formatInteger(balance) + "/" + formatInteger(100 - balance);
        }
    }

    public String formatDurationShort(@NonNull TimeInstant duration) {
        return duration.formatDateTime(1, 3);
    }

    /**
     * The format code is passed to TimeInstant.formatDateTime unchanged, with null as the second
     * argument.
     */
    @NonNull
    public String formatDuration(@NonNull TimeInstant duration, int format) {
        return duration.formatDateTime(format, null);
    }

    /**
     * Same half-up integer rounding as formatInteger.
     */
    public String formatRounded(double value) {
        return formatInteger(value);
    }

    /**
     * Same half-up integer rounding as formatInteger.
     */
    @NonNull
    public String formatRoundedInt(double value) {
        return formatInteger(value);
    }

    /**
     * Math.round rounds halves toward positive infinity, so 2.5 gives "3" and -2.5 gives "-2". The
     * long it returns is narrowed by the cast, so values outside the int range wrap. Concatenation
     * adds no grouping or locale digits.
     */
    @NonNull
    public String formatInteger(double value) {
        return "" + (int) Math.round(value);
    }

    @NonNull
    public String formatDecimalOne(double value) {
        // Locks on the shared DecimalFormat because it is not thread-safe.
        synchronized (ONE_DECIMAL) {
            return ONE_DECIMAL.format(value);
        }
    }

    @NonNull
    public String formatDecimalTwo(double value) {
        // Locks on the shared DecimalFormat because it is not thread-safe.
        synchronized (TWO_DECIMAL) {
            return TWO_DECIMAL.format(value);
        }
    }

    @NonNull
    public String formatCompass(double heading) {

        // After wrapping, the circle is split into eight 45-degree bands centred on the compass
        // points, each including its lower bound. 100 falls in the east band, and exactly 22.5 is
        // northeast. The north band straddles 0, so it is tested with "or".
        double degrees = Angle.wrapTo360(heading);

        if ((degrees >= 22.5) && (degrees < 67.5)) {
            return getAppContext().getString(R.string.compass_northeast_abbreviation);
        } else if ((degrees >= 67.5) && (degrees < 112.5)) {
            return getAppContext().getString(R.string.compass_east_abbreviation);
        } else if ((degrees >= 112.5) && (degrees < 157.5)) {
            return getAppContext().getString(R.string.compass_southeast_abbreviation);
        } else if ((degrees >= 157.5) && (degrees < 202.5)) {
            return getAppContext().getString(R.string.compass_south_abbreviation);
        } else if ((degrees >= 202.5) && (degrees < 247.5)) {
            return getAppContext().getString(R.string.compass_southwest_abbreviation);
        } else if ((degrees >= 247.5) && (degrees < 292.5)) {
            return getAppContext().getString(R.string.compass_west_abbreviation);
        } else if ((degrees >= 292.5) && (degrees < 337.5)) {
            return getAppContext().getString(R.string.compass_northwest_abbreviation);
        } else if ((degrees >= 337.5) || (degrees < 22.5)) {
            return getAppContext().getString(R.string.compass_north_abbreviation);
        }

        // Reached only when no band matched, for example a NaN heading, where every comparison is
        // false. It reports and shows north.
        Log2.reportAssertion(degrees);
        return getAppContext().getString(R.string.compass_north_abbreviation);
    }

    @NonNull
    public String formatDurationHms(long milliSeconds) {
        // Dividing by 1000.0 keeps the fraction for rounding: 61499 → 61.499 → 61000, and 61500 →
        // 62000. TimePeriod.formatBestFit then picks among the given patterns.
        milliSeconds = Math.round(milliSeconds / 1000.0) * 1000; // round to whole seconds
        return TimePeriod.fromMillis(milliSeconds).formatBestFit(null, null, "[H]:[mm]:[ss]", "[mm]:[ss]", "[mm]:[ss]");
    }

    /**
     * @param vam distance in meters
     * @return the units code for the distance
     */
    public int getDistanceUnitCode(double vam, boolean lowestUnit) {
        // With lowestUnit false the long unit is always returned. In imperial the test is in feet:
        // 250 m (about 820 ft) gives 21, and 400 m (about 1312 ft) gives 12.
        if (usesMetricDistance()) {
            return (lowestUnit && (vam < 1000)) ? 20 : 11;
        } else {
            vam = Distance.metersToFeet(vam);
            return (lowestUnit && (vam < 1000)) ? 21 : 12;
        }
    }


    /**
     * @param vam distance in meters
     * @return the units code for a swim distance
     */
    public int getSwimDistanceUnitCode(double vam) {
        if (usesMetricDistance()) {
            // The short unit is kept unless the value reaches 999000. Imperial compares the value
            // in yards.
            return (vam >= 999000) ? 11 : 20;
        } else {
            vam = Distance.metersToYards(vam);
            return (vam >= 999000) ? 12 : 46;
        }
    }

    @SuppressLint("SwitchIntDef")
    @NonNull
    public String formatDistance(double value, int units) {
        // Expects meters. Codes 11 and 12 print two decimals, and the rest are rounded to whole
        // units. An unknown code logs an error and prints the meters rounded.
        switch (units) {
            case 11:
                return formatDecimalTwo(Distance.metersToKilometers(value));

            case 12:
                return formatDecimalTwo(Distance.metersToMiles(value));

            case 20:
                return formatInteger(value);

            case 21:
                return formatInteger(Distance.metersToFeet(value));

            case 46:
                return formatInteger(Distance.metersToYards(value));

            case 33:
                return formatInteger(Distance.metersToCentimeters(value));

            default:
                Log2.error(TAG, "fmtDistance invalid units", units);
                return formatInteger(value);
        }
    }

    @NonNull
    public String formatDistanceWithUnits(double value, int units, @NonNull String template) {
        // The same code drives both the number and the unit text, so they cannot disagree.
        return applyUnitsTemplate(formatDistance(value, units), units, template);
    }

    @NonNull
    public String formatDistanceAuto(double meters, boolean lowestUnit) {
        // The unit is picked by getDistanceUnitCode from the size of the value and the preference.
        return formatDistance(meters, getDistanceUnitCode(meters, lowestUnit));
    }

    @NonNull
    public String formatDistanceAutoWithUnits(double meters, boolean lowestUnit, @NonNull String template) {
        // The unit is resolved once, so the number and the template's unit text use the same code.
        int units = getDistanceUnitCode(meters, lowestUnit);
        return applyUnitsTemplate(formatDistance(meters, units), units, template);
    }

    @NonNull
    public String formatFeetInches(double meters) {
        // Rounds to whole inches before splitting, so 71.6 inches becomes 72 and shows 6'0" rather
        // than 5'12". FALLBACK_LOCALE fixes the digit form.
        int inches = (int) Math.round(Distance.metersToInches(meters));
        int feet = inches / 12;
        inches = inches % 12;
        return String.format(LocaleUtils.FALLBACK_LOCALE, "%d'%d\"", feet, inches);
    }


    /**
     * Forces a KM/MI scalar value so the caller can add its own units text.
     */
    @SuppressLint("SwitchIntDef")
    @NonNull
    public String formatDistanceKm(double value, int units) {
        // Whole kilometres or miles only; an unknown code logs and falls back to kilometres.
        switch (units) {
            case 11:
                return formatInteger(Distance.metersToKilometers(value));
            case 12:
                return formatInteger(Distance.metersToMiles(value));
            default:
                Log2.error(TAG, "fmtDistance invalid units", units);
                return formatInteger(Distance.metersToKilometers(value));
        }
    }

    /**
     * Returns the distance value and units strings separately.<br>
     * The caller can specify upper case units.
     */
    @NonNull
    public Pair<String, String> formatDistanceParts(double distkm, boolean lowestUnit, boolean upperCase) {
        // The value is passed as given to getDistanceUnitCode and formatDistance, which treat it
        // as meters. Upper-casing here uses the device default locale, unlike applyUnitsTemplate.
        int units = getDistanceUnitCode(distkm, lowestUnit);

        String unitString = CruxUnitsUtils.getString(getAppContext(), units);
        if (upperCase) unitString = unitString.toUpperCase(LocaleUtils.getDefaultLocale());
        String distanceString = formatDistance(distkm, units);

        return new Pair<>(distanceString, unitString);
    }

    @NonNull
    public String formatGrade(double grade) {
        // Converted with Angle.toGradePercent, then printed with one decimal.
        return formatDecimalOne(Angle.toGradePercent(grade));
    }


    @NonNull
    public String formatIntensityFactor(double power) {
        return formatDecimalTwo(power);
    }

    @NonNull
    public String formatVariabilityIndex(double power) {
        return formatDecimalTwo(power);
    }

    /*
     * @param workout type
     * @return the cadence units code for the workout type
     */
    public int getCadenceUnits(int workoutType) {
        // Every non-run type, swim included, gets code 16.
        if (CruxWorkoutType.isRun(workoutType)) {
            return 41;
        } else {
            return 16;
        }
    }

    @NonNull
    public String formatValueWithUnitsAt(@NonNull CruxDataType cdt, double value, @NonNull String template, int workoutType) {
        // Value mode runs with null units, so the preference default is used, and getUnitsCode
        // resolves the same default for the unit text.
        return applyUnitsTemplate((String)getValueInfo(cdt, value, null, workoutType), getUnitsCode(cdt, workoutType), template);
    }

    @NonNull
    public String formatValueWithUnits(@NonNull CruxDataType cdt, double value, int units, @NonNull String template) {
        // units is boxed and non-null, so the assertion at the top of getValueInfo does not fire,
        // and cadence and speed use these units directly. Distance types still assume workout type
        // 0, because null is passed.
        return applyUnitsTemplate((String) getValueInfo(cdt, value, units, null), units, template);
    }

    @NonNull
    public Pair<String, Integer> formatValueAndUnits(@NonNull CruxDataType cdt, double value, @NonNull String template, int workoutType) {
        // Two passes through the switch: first value mode, then null mode. The resolved code is
        // returned so callers can reuse it without a third lookup.
        String valueString = (String) getValueInfo(cdt, value, null, workoutType);
        Integer unitsCode = (Integer) getValueInfo(cdt, null, null, workoutType);
        String formattedString = applyUnitsTemplate(valueString, unitsCode, template);
        return new Pair<>(formattedString, unitsCode);
    }

    /**
     * Run, swim and everything else each get a metric and an imperial code, chosen from the
     * distance preference.
     */
    public int getSpeedUnitCode(int workoutType) {
        boolean metric = usesMetricDistance();
        if (CruxWorkoutType.isRun(workoutType)) {
            return metric ? 31 : 32;
        } else if (CruxWorkoutType.isSwim(workoutType)) {
            return metric ? 44 : 45;
        } else {
            return metric ? 13 : 14;
        }
    }

    /**
     * Formats a speed value in the given units.
     *
     * @param value speed in m/s
     * @param units the units code
     * @return the formatted value
     */
    @SuppressLint("SwitchIntDef")
    @NonNull
    public String formatSpeed(double value, int units) {
        // 13 and 14 print km/h and mph with one decimal. 30 multiplies by 3600, 22 multiplies by
        // 60, and 23 converts value × 60 to feet, each rounded.
        switch (units) {
            case 13:
                return formatDecimalOne(Speed.mpsToKilometersPerHour(value));

            case 30:
                return formatInteger(3600 * value);

            case 14:
                return formatDecimalOne(Speed.mpsToMph(value));

            case 22:
                return formatInteger(value * 60);

            case 23:
                return formatInteger(Distance.metersToFeet(value * 60));

            case 31:
            case 32: {
                // Below 0.01 it shows dashes instead of an enormous pace. The pace helpers get a
                // cap of 99.0, and their result times 60000 is treated as milliseconds, so they
                // work in minutes.
                if (value < 0.01) {
                    return "--";
                } else {
                    long millis;
                    boolean perMile = (units == 32);
                    if (perMile) {
                        millis = (long) (Speed.limitPaceMile(value, 99.0) * 60000.0);
                    } else {
                        millis = (long) (Speed.limitPace(value, 99.0) * 60000.0);
                    }
                    return formatDurationHms(millis);
                }
            }

            case 44:
                // The per-hundred pace times 1000 is treated as milliseconds, so the helper works
                // in seconds. The yard variant converts to yards first.
                return formatDurationHms((long) (Speed.pacePerHundred(value) * 1000.0));

            case 45:
                return formatDurationHms((long) (Speed.pacePerHundred(Distance.metersToYards(value)) * 1000.0));

            default:
                // An unknown code logs an error and prints the raw value with one decimal.
                Log2.error(TAG, "fmtSpeed invalid units", units);
                return formatDecimalOne(value);
        }
    }

    @NonNull
    public String formatSpeedWithUnits(double value, int speedUnits, @NonNull String template) {
        return applyUnitsTemplate(formatSpeed(value, speedUnits), speedUnits, template);
    }

    @NonNull
    public String formatTorque(double value) {
        return formatDecimalOne(value);
    }

    /**
     * Get the TSS String.
     *
     * @param tss the floating value.
     * @return The String for the rounded integer value.
     */
    @NonNull
    public String formatTss(double tss) {
        return formatInteger(tss);
    }

    @SuppressLint("SwitchIntDef")
    @NonNull
    public String formatTemperature(double value, int units) {
        // Expects Celsius. Code 18 rounds it as is, and code 19 converts first, so 20 gives "68".
        switch (units) {
            case 18:
                return formatInteger(value);
            case 19:
                return formatInteger(Temperature.celsiusToFahrenheit(value));
            default:
                Log2.error(TAG, "fmtTemp invalid units", units);
                return formatInteger(value);
        }
    }

    @NonNull
    public String formatTrainerMode(@NonNull TrainerControl.TrainerMode mode) {
        // ERG and FTP come from string resources, and the other modes are fixed literals. An
        // unlisted mode is reported and falls through to "STD".
        switch (mode) {
            case ERG:
                return getAppContext().getString(R.string.ERG);
            case FTP:
                return getAppContext().getString(R.string.FTP);
            case RESISTANCE:
                return "RES";
            case SIM:
                return "SIM";
            case STANDARD:
                return "STD";
            case NONE:
                return "ERR";
            default:
                Log2.reportAssertion(mode);
                break;
        }
        return "STD";
    }


    @NonNull
    public String formatTimeOfDay(@NonNull TimeInstant timeOfDay) {
        // The pattern is read from configuration on every call.
        return timeOfDay.format2(getTimeFormat());
    }

    @NonNull
    private String getTimeFormat() {
        return StdCfgManager.getInstance().getTimeFormat();
    }

    @NonNull
    public String formatRaw(double value) {
        // Double.toString output, so 51.5 gives "51.5", whole values keep ".0", and magnitudes
        // below 0.001 appear in scientific notation.
        return "" + value;
    }

    @NonNull
    public String formatWeightWithUnits(double value, int units, @NonNull String template) {
        return applyUnitsTemplate(formatWeight(value, units), units, template);
    }

    @SuppressLint("SwitchIntDef")
    @NonNull
    public String formatWeight(double value, int units) {
        // Code 35 converts kilograms to pounds. Code 34 and unknown codes round the value as is;
        // unknown codes also log an error.
        switch (units) {
            case 35:
                return formatInteger(Weight.kilogramsToPounds(value));

            case 34:
                return formatInteger(value);

            default:
                Log2.error(TAG, "fmtWeight invalid units", units);
                return formatInteger(value);
        }
    }

    @SuppressLint("SwitchIntDef")
    @NonNull
    public String formatMilliseconds(double value, int units) {
        // Code 42 and unknown codes round the value the same way; only unknown codes log an error.
        switch (units) {
            case 42:
                return "" + formatInteger(value);
            default:
                Log2.error(TAG, "fmtMilliseconds invalid units", units);
                return formatInteger(value);
        }
    }

    @SuppressLint("SwitchIntDef")
    @NonNull
    public String formatPressure(double value, int units) {
        // Code 40 converts pascals to psi. Code 8 and unknown codes round the value as is; unknown
        // codes also log an error.
        switch (units) {
            case 40:
                return "" + (int) Math.round(Pressure.pascalsToPsi(value));
            case 8:
                return "" + (int) Math.round(value);
            default:
                Log2.error(TAG, "fmtPressure invalid units", units);
                return "" + (int) Math.round(value);
        }
    }

    /**
     * Helper for formatting power values.
     *
     * @param value  the power value
     * @param units  the units to use
     * @return the ready to display value.
     */
    @SuppressLint("SwitchIntDef")
    @NonNull
    public String formatPower(double value, int units) {
        // Code 4 rounds the value as is, while 3 and 5 convert through EnergyConverter first.
        // Unknown codes log an error and round the raw value.
        switch (units) {
            case 4:
                return formatInteger(value);
            case 3:
                return formatInteger(EnergyConverter.caloriesToKilometersPerHour(value));
            case 5:
                return formatInteger(EnergyConverter.caloriesToWattHours(value));
            default:
                Log2.error(TAG, "fmtPwr invalid units", units);
                return formatInteger(value);
        }
    }

    /**
     * Helper for formatting work values.
     *
     * @param value  the work value
     * @param units  the units to use
     * @return the ready to display value.
     */
    @SuppressLint("SwitchIntDef")
    @NonNull
    public String formatWork(double value, int units) {
        // Code 28 divides by 1000. Code 0 converts to kilocalories, code 1 keeps the value, and
        // code 2 converts to joules and then divides by 1000. Each result is rounded.
        switch (units) {
            case 28:
                return formatInteger(value / 1000);
            case 0:
                return formatInteger(EnergyConverter.caloriesToKilocalories(value));
            case 1:
                return formatInteger(value);
            case 2:
                return formatInteger(EnergyConverter.caloriesToJoules(value) / 1000);
            default:
                Log2.error(TAG, "fmtWork invalid units", units);
                return formatInteger(value);
        }
    }

    @NonNull
    public String formatZone(double value) {
        // Rounds after adding one, so 2.4 gives "3".
        return "" + (int) Math.round(value + 1); // zones are displayed 1-based
    }

    @NonNull
    public String formatWorkZone(int value) {
        // Only 0 and 1 have names; every other value gives an empty string.
        switch (value) {
            case 0: return "Burn";
            case 1: return "Burst";
        }
        return "";
    }

    /**
     * @return the "n/a" value
     */
    @NonNull
    public String getNotAvailableString() {
        return NOT_AVAILABLE;
    }

    @NonNull
    private String applyUnitsTemplate(@NonNull String value, int unitsCode, @NonNull String unitsTemplate) {
        // Replaces [v], then [u], then [U]. Unit text is cased with FALLBACK_LOCALE, so the result
        // does not depend on the device language. With template "[v] [U]", value "12.5" and unit
        // text "Ab", the result is "12.5 AB". Any other template text is left as it is.
        String units = CruxUnitsUtils.getString(getAppContext(), unitsCode);
        return unitsTemplate
                .replace("[v]", value)
                .replace("[u]", units.toLowerCase(LocaleUtils.FALLBACK_LOCALE))
                .replace("[U]", units.toUpperCase(LocaleUtils.FALLBACK_LOCALE));
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }



    /**
     * An instance of this class should be retrieved for each workout so that it knows about the
     * sport type (Run v Swim etc)
     */
    public class UnitFormatter implements DataResults.FormatterCallback {

        /**
         * Fixed at construction and passed to every outer method that takes a workout type.
         */
        private final int workoutType;

        /**
         * Private, so only the outer class creates these, through its three fields.
         */
        private UnitFormatter(int workoutType) {
            this.workoutType = workoutType;
        }

        /**
         * Get the the preferred units string for the supplied type.<br>
         *
         * @param cruxDataType a datatype.
         * @param lowerCase true for lowercase format.
         * @return N.b. Most units like distances will be in use preference whereas some like W etc will be product specific.
         */
        @NonNull
        public String getUnitsString(@NonNull CruxDataType cruxDataType, boolean lowerCase) {
            // Resolves the unit through null mode using this formatter's workout type.
            return StdFormatter.this.getUnitsString(cruxDataType, lowerCase, workoutType);
        }

        @NonNull
        public String getDefnUnitsString(@NonNull CruxDefn defn, boolean lowerCase) {
            return StdFormatter.this.getDefnUnitsString(defn, lowerCase, workoutType);
        }

        /**
         * Formats the supplied value in the given units and applies the units template.
         *
         * @param cdt the type of the value.
         * @param v the value - In that datatypes raw units.
         * @param units the units code to use
         * @param unitsTemplate the units fmt template
         * @return the formatted value with units.
         */
        @NonNull
        public String formatValue(@NonNull CruxDataType cdt, double v, int units, @NonNull String unitsTemplate) {
            // This formatter's workout type is not used here; the explicit units decide, as in
            // formatValueWithUnits.
            return StdFormatter.this.formatValueWithUnits(cdt, v, units, unitsTemplate);
        }

        @NonNull
        public String formatValueWithUnitsString(@NonNull CruxDataType cdt, double v, @NonNull String unitsTemplate) {
            // Uses this formatter's workout type to pick the default unit for both the number and
            // its text.
            return StdFormatter.this.formatValueWithUnitsAt(cdt, v, unitsTemplate, workoutType);
        }

        @NonNull
        public Pair<String, Integer> formatValueAndUnitsPair(@NonNull CruxDataType cdt, double v, @NonNull String unitsTemplate) {
            return StdFormatter.this.formatValueAndUnits(cdt, v, unitsTemplate, workoutType);
        }

        @NonNull
        @Override
        public String getFreshValueString(@NonNull CruxDefn defn, double value) {
            // Delegates with this formatter's workout type, so cadence, speed and distance pick
            // the matching sport's units.
            return StdFormatter.this.getFreshDisplay(defn, value, workoutType);
        }

        @NonNull
        @Override
        public String getNoWorkoutValueString(@NonNull CruxDefn defn) {
            // Balance and smoothness types get dashes. Other types format 0 in this formatter's
            // sport units.
            return StdFormatter.this.getNoWorkoutDisplay(defn, workoutType);
        }

        @NonNull
        @Override
        public String getNotSourcedValueString(@NonNull CruxDefn defn) {
            // Same "n/a" text regardless of workout type.
            return StdFormatter.this.getNotSourcedDisplay(defn);
        }

        @NonNull
        @Override
        public String getStaleValueString(@NonNull CruxDefn defn, double value) {
            // The workout type plays no part; only the data type chooses between "--" and "--/--".
            return StdFormatter.this.getStaleDisplay(defn, value);
        }

        @NonNull
        @Override
        public String getWaitingValueString(@NonNull CruxDefn defn) {
            // Same dash rule as the stale state, independent of workout type.
            return StdFormatter.this.getWaitingDisplay(defn);
        }

    }

}
