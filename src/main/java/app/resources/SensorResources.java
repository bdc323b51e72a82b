/*
 * Maps each DeviceType to what the UI shows for a sensor: a drawable icon id, a vendor ("product
 * type") string id, a model ("product name") string id, and a fixed English default name. Every
 * method is a static switch over the enum with no shared state, so calls can come in any order.
 * The two Context-taking methods only resolve the ids from the matching lookups into text. Each
 * switch names its constants explicitly and ends in a default branch that passes the type to
 * Log2.reportAssertion and returns a generic fallback, so a constant that is not listed still
 * yields a usable value but is reported.
 */
package app.resources;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.log.Log2;
import app.sensor.model.DeviceType;
import com.ralrevio.boltcompanion.R;

/**
 * Holds no fields and only static methods whose results depend on their arguments alone, so a
 * given DeviceType always maps to the same resource ids and default name.
 */
public class SensorResources {

    /**
     * Convenience overload that passes dual as false; the flag only affects the left power-pedal
     * constant, so callers of this form get the single-pedal drawable for it.
     */
    @DrawableRes
    public static int getIcon(@NonNull DeviceType deviceType) {
        return getIcon(deviceType, false);
    }

    /**
     * Picks a drawable id by switching on the type, with many constants sharing one drawable
     * through case fall-through. The dual flag is read in a single case only; every other branch
     * ignores it.
     */
    @DrawableRes
    public static int getIcon(@NonNull DeviceType deviceType, boolean dual) {
        // Switching on a null enum reference throws NullPointerException before any case is
        // tested, which is why the parameter is marked non-null.
        switch (deviceType) {
            case WAHOO_MELNOMEX:
                return R.drawable.ic_sensor_melnomex;
            case WAHOO_MELNOMEX_SNAP:
                return R.drawable.ic_sensor_melnomex_snap;
            case WAHOO_MELNOMEX_CORE:
                return R.drawable.ic_sensor_melnomex_core;
            case WAHOO_MELNOMEX_BIKE:
                return R.drawable.ic_sensor_melnomex_bike;
            case WAHOO_MELNOMEX_CLIMB:
                return R.drawable.ic_melnomex_climb;
            case WAHOO_HEADWIND:
                return R.drawable.ic_sensor_headwind;
            case WAHOO_DIRCON_ETHERNET:
                return R.drawable.ic_sensor_dircon;
            case WAHOO_BLUESC:
                return R.drawable.ic_sensor_bluesc;
            // These three heart-rate straps share one drawable, while the X and FIT variants below
            // each get their own.
            case WAHOO_BLUEHR:
            case WAHOO_TICKR:
            case WAHOO_TICKR_RUN:
                return R.drawable.ic_sensor_tickr;
            case WAHOO_TICKR_X:
                return R.drawable.ic_sensor_tickr_x;
            case WAHOO_TICKR_FIT:
                return R.drawable.ic_sensor_tickr_fit;
            case WAHOO_POWER_PEDALS_LEFT:
                // Worked case: getIcon(WAHOO_POWER_PEDALS_LEFT, true) returns
                // ic_sensor_powerpedals_dual, while getIcon(WAHOO_POWER_PEDALS_LEFT) goes through
                // the one-argument overload with false and returns ic_sensor_powerpedals_single.
                return dual ? R.drawable.ic_sensor_powerpedals_dual : R.drawable.ic_sensor_powerpedals_single;
            // The right pedal returns its single-right drawable whatever dual is, so a dual icon
            // is only produced through the left-pedal constant.
            case WAHOO_POWER_PEDALS_RIGHT:
                return R.drawable.ic_sensor_powerpedals_single_right;
            case WAHOO_BALANCE:
                return R.drawable.ic_sensor_scale;
            case WAHOO_RPM:
                return R.drawable.ic_sensor_cadence;
            case WAHOO_RPM_SPEED:
                return R.drawable.ic_sensor_speed;
            // Seven display-unit constants fall through to one shared drawable; WAHOO_ELEMNT_RIVAL
            // is handled separately and gets the watch drawable instead.
            case WAHOO_RFLKT:
            case WAHOO_RFLKT_PLUS:
            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_MINI:
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_ELEMNT_BOLT2:
            case WAHOO_ELEMNT_ROAM:
                return R.drawable.ic_sensor_rflkt;
            case WAHOO_ELEMNT_RIVAL:
                return R.drawable.ic_sensor_generic_watch;
            // Two heart-rate drawables exist: this constant uses ic_sensor_generic_hrm, while the
            // group below, including GENERIC_HEARTRATE, uses ic_sensor_heartrate.
            case VIIIIVA_4IIII_HRM:
                return R.drawable.ic_sensor_generic_hrm;
            case SPREE_FITNESS_MONITOR:
            case CATEYE_HR:
            case MIO_GLOBAL_ALPHA:
            case BEETS_BLU:
            case MI_COACH_HRM:
            case SLEEP_RATE_HR:
            case SMART_EASE_HR:
            case PEAR_HRM:
            case SCOSCHE_HRM:
            case GENERIC_HEARTRATE:
                return R.drawable.ic_sensor_heartrate;
            case POWER_BEAM_PRO_BT:
            case KINETIC_IN_RIDE:
            case GENERIC_BIKE_POWER:
            case TACX_SATORI:
            case _2INPOWER:
            case POWER2MAX_NG:
            case FITIF_PM:
            case PIONEER_PM:
            case STAGES_POWER:
            case VIIIIVA_4IIII_PRECISION_PM:
                return R.drawable.ic_sensor_powercrankset;
            case CYCLEOPS_POWERCAL:
            case CYCLEOPS_POWERTAP:
                return R.drawable.ic_sensor_powerhub;
            case POLAR_LOOK_KEO:
            case POWERTAP_P1_LEFT:
            case POWERTAP_P1_RIGHT:
            case POWERTAP_P1S:
            case ASSIOMA_PM_UNO:
            case ASSIOMA_PM_LEFT:
            case ASSIOMA_PM_RIGHT:
            case GARMIN_VECTOR_3:
                return R.drawable.ic_sensor_powerpedal;
            // The generic cadence and speed sensors reuse the same drawables as WAHOO_RPM and
            // WAHOO_RPM_SPEED above.
            case GENERIC_BIKE_CADENCE:
                return R.drawable.ic_sensor_cadence;
            case GENERIC_BIKE_SPEED:
                return R.drawable.ic_sensor_speed;
            case CATEYE_CSC:
            case SCOSCHE_SPEED_CADENCE:
            case GENERIC_BIKE_SPEED_CADENCE:
                return R.drawable.ic_sensor_generic_sc;
            case POLAR_RUN:
            case GENERIC_FOOTPOD:
                return R.drawable.ic_sensor_footpod;
            case GENERIC_FITNESS_EQUIPMENT:
                return R.drawable.ic_sensor_gymconnect;
            case CASIO_STB1000:
            case MAGELLAN_BOISE:
            case MAGELLAN_ECHO:
            case TIMEX_M054:
                return R.drawable.ic_sensor_generic_watch;
            case INTERNAL_GPS:
                return R.drawable.ic_sensor_gps;
            case INTERNAL_BAROMETER:
            case INTERNAL_TEMPERATURE:
            case INTERNAL_ACCELEROMETER:
            case INTERNAL_PPG:
            case INTERNAL_ENERGY_ESTIMATOR:
            case ANCS:
            case SHIMANO_DI2:
            case GENERIC_GEAR_SELECTION:
                return R.drawable.ic_sensor_gear_selection;
            case GENERIC_TYRE_PRESSURE:
                return R.drawable.ic_sensor_tyre_pressure;
            case GENERIC_BIKE_RADAR:
                return R.drawable.ic_radar;
            case GENERIC_LEV:
                return R.drawable.ic_e_bike;
            // Listing these explicitly gives the same drawable as the default branch but skips the
            // assertion report, so only constants missing from every case are reported.
            case ANGI:
            case GENERIC_MUSCLE_OXYGEN:
            case NORDIC_DFU_MODE:
            case WAHOO_DFU:
            case ELITE_DIRETO:
            case TACX_NEO:
            case UNKNOWN:
                return R.drawable.ic_sensor_generic;
            // Java does not check a switch statement over an enum for completeness, so this branch
            // is both the required final return path and the catch for constants added to
            // DeviceType later.
            default:
                // The unmapped type is handed to Log2.reportAssertion before the generic drawable
                // is returned, so the caller still gets a valid icon id.
                Log2.reportAssertion(deviceType);
                return R.drawable.ic_sensor_generic;
        }
    }


    //------------------------------------------------------------------------------------------------

    /**
     * Returns the product type name of the given {@link DeviceType}
     *
     * @param context    context used to resolve the string resource
     * @param deviceType ({@link DeviceType}) of the sensor
     * @return product type name
     */
    @NonNull
    public static String getProductTypeName(@NonNull Context context, @NonNull DeviceType deviceType) {
        // getProductTypeResId returns an R.string id on every path, including its default, so this
        // method needs no zero check, unlike getProductName.
        return context.getString(getProductTypeResId(deviceType));
    }


    /**
     * Returns the product type resource id of a given {@link DeviceType}. Note: If you want to get the product name use {@link #getProductNameResId(DeviceType)} instead!
     *
     * @param deviceType ({@link DeviceType}) of the sensor
     * @return product type resource id
     */
    @StringRes
    public static int getProductTypeResId(@NonNull DeviceType deviceType) {
        // Groups constants by vendor: many device models fall through to one vendor string, so
        // different devices can share the same product type text.
        switch (deviceType) {
            case WAHOO_MELNOMEX:
            case WAHOO_MELNOMEX_SNAP:
            case WAHOO_MELNOMEX_CORE:
            case WAHOO_MELNOMEX_BIKE:
            case WAHOO_MELNOMEX_CLIMB:
            case WAHOO_HEADWIND:
            case WAHOO_DIRCON_ETHERNET:
            case WAHOO_BLUESC:
            case WAHOO_BLUEHR:
            case WAHOO_TICKR:
            case WAHOO_TICKR_RUN:
            case WAHOO_TICKR_X:
            case WAHOO_TICKR_FIT:
            case WAHOO_POWER_PEDALS_LEFT:
            case WAHOO_POWER_PEDALS_RIGHT:
            case WAHOO_BALANCE:
            case WAHOO_RPM:
            case WAHOO_RPM_SPEED:
            case WAHOO_RFLKT:
            case WAHOO_RFLKT_PLUS:
            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_MINI:
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_ELEMNT_BOLT2:
            case WAHOO_ELEMNT_ROAM:
            case WAHOO_ELEMNT_RIVAL:
            // WAHOO_DFU counts as a vendor device here, while NORDIC_DFU_MODE gets the
            // not-applicable string further down.
            case WAHOO_DFU:
                return R.string.product_type_wahoo_fitness;
            case VIIIIVA_4IIII_HRM:
            case VIIIIVA_4IIII_PRECISION_PM:
                return R.string.product_type__4iiii_innovations;
            case SPREE_FITNESS_MONITOR:
                return R.string.product_type_spree;
            case CATEYE_HR:
            case CATEYE_CSC:
                return R.string.product_type_cateye;
            case MIO_GLOBAL_ALPHA:
                return R.string.product_type_mio_global;
            case BEETS_BLU:
                return R.string.product_type_beets_blu;
            case MI_COACH_HRM:
                return R.string.product_type_adidas;
            case SLEEP_RATE_HR:
                return R.string.product_type_sleeprate;
            case SMART_EASE_HR:
                return R.string.product_type_smart_ease;
            case PEAR_HRM:
                return R.string.product_type_pear;
            case SCOSCHE_HRM:
            case SCOSCHE_SPEED_CADENCE:
                return R.string.product_type_scosche;
            case POWER_BEAM_PRO_BT:
                return R.string.product_type_power_beam;
            case KINETIC_IN_RIDE:
                return R.string.product_type_kinetic;
            case TACX_SATORI:
            case TACX_NEO:
                return R.string.product_type_tacx;
            case _2INPOWER:
                return R.string.product_type_rotor;
            case POWER2MAX_NG:
                return R.string.product_type_power2max;
            case FITIF_PM:
                return R.string.product_type_capitan_nugget;
            case PIONEER_PM:
                return R.string.product_type_pioneer;
            case STAGES_POWER:
                return R.string.product_type_stages_cycling;
            case CYCLEOPS_POWERCAL:
            case CYCLEOPS_POWERTAP:
            case POWERTAP_P1_LEFT:
            case POWERTAP_P1_RIGHT:
            case POWERTAP_P1S:
                return R.string.product_type_cycleops;
            case POLAR_LOOK_KEO:
            case POLAR_RUN:
                return R.string.product_type_polar;
            case ASSIOMA_PM_UNO:
            case ASSIOMA_PM_LEFT:
            case ASSIOMA_PM_RIGHT:
                return R.string.product_type_favero;
            case GARMIN_VECTOR_3:
                return R.string.product_type_garmin;
            case CASIO_STB1000:
                return R.string.product_type_casio;
            case MAGELLAN_BOISE:
            case MAGELLAN_ECHO:
                return R.string.product_type_magellan;
            case TIMEX_M054:
                return R.string.product_type_timex;
            case INTERNAL_GPS:
            case INTERNAL_BAROMETER:
            case INTERNAL_TEMPERATURE:
            case INTERNAL_ACCELEROMETER:
            case INTERNAL_PPG:
            case INTERNAL_ENERGY_ESTIMATOR:
                return R.string.product_type_built_in;
            case ANCS:
                return R.string.product_type_apple;
            case SHIMANO_DI2:
                return R.string.product_type_shimano;
            // ANGI uses the R.string.ANGi resource for both its product type and its product name.
            case ANGI:
                return R.string.ANGi;
            case NORDIC_DFU_MODE:
                return R.string.product_type_n_a;
            case ELITE_DIRETO:
                return R.string.product_type_elite;
            // Generic types and UNKNOWN are listed explicitly so they get the unknown-vendor
            // string without reaching the default branch and its assertion report.
            case GENERIC_HEARTRATE:
            case GENERIC_BIKE_POWER:
            case GENERIC_BIKE_CADENCE:
            case GENERIC_BIKE_SPEED:
            case GENERIC_BIKE_SPEED_CADENCE:
            case GENERIC_FOOTPOD:
            case GENERIC_FITNESS_EQUIPMENT:
            case GENERIC_GEAR_SELECTION:
            case GENERIC_TYRE_PRESSURE:
            case GENERIC_BIKE_RADAR:
            case GENERIC_LEV:
            case GENERIC_MUSCLE_OXYGEN:
            case UNKNOWN:
                return R.string.product_type_unknown;
            // Same fallback id as the generic group above, but reaching it means the constant is
            // in no case, so it is reported first.
            default:
                Log2.reportAssertion(deviceType);
                return R.string.product_type_unknown;
        }
    }
    //---------------------------------------------------------------------------------------------------

    /**
     * Returns the product name of the given {@link DeviceType}
     *
     * @param context    context used to resolve the string resource
     * @param deviceType ({@link DeviceType}) of the sensor
     * @return product name
     */
    @NonNull
    public static String getProductName(@NonNull Context context, @NonNull DeviceType deviceType) {
        // getProductNameResId returns 0 for INTERNAL_PPG, INTERNAL_ENERGY_ESTIMATOR and UNKNOWN;
        // these get the unknown string, as unlisted types do.
        int resId = getProductNameResId(deviceType);
        // Android's getString cannot resolve id 0, so the zero result must be swapped for a real
        // string id before the lookup.
        return context.getString(resId != 0 ? resId : R.string.product_type_unknown);
    }

    /**
     * Returns the product name resource id of a given {@link DeviceType}. Note: If you want to get the product type use {@link #getProductTypeResId(DeviceType)} instead!
     *
     * @param deviceType ({@link DeviceType}) of the sensor
     * @return product name resource id
     */
    @StringRes
    public static int getProductNameResId(@NonNull DeviceType deviceType) {
        // Maps each constant to its model name string. Unlike the other lookups, three explicit
        // cases return 0 rather than a string id, so callers using the id directly must check for
        // 0 as getProductName does.
        switch (deviceType) {
            case WAHOO_MELNOMEX:
                return R.string.product_type_melnomex;
            case WAHOO_MELNOMEX_SNAP:
                return R.string.product_type_melnomex_snap;
            case WAHOO_MELNOMEX_CORE:
                return R.string.product_type_melnomex_core;
            case WAHOO_MELNOMEX_BIKE:
                return R.string.product_type_melnomex_bike;
            case WAHOO_MELNOMEX_CLIMB:
                return R.string.product_type_melnomex_climb;
            case WAHOO_HEADWIND:
                return R.string.product_type_headwind;
            case WAHOO_DIRCON_ETHERNET:
                return R.string.product_type_melnomex_dircon;
            case WAHOO_BLUESC:
                return R.string.product_type_bluesc;
            case WAHOO_BLUEHR:
                return R.string.product_type_bluehr;
            case WAHOO_TICKR:
                return R.string.product_type_tickr;
            case WAHOO_TICKR_RUN:
                return R.string.product_type_tickr_run;
            case WAHOO_TICKR_X:
                return R.string.product_type_tickr_x;
            case WAHOO_TICKR_FIT:
                return R.string.product_type_tickr_fit;
            // Left and right power pedals share one name; the side only shows up in the icon
            // lookup.
            case WAHOO_POWER_PEDALS_LEFT:
            case WAHOO_POWER_PEDALS_RIGHT:
                return R.string.product_type_power_pedals;
            case WAHOO_BALANCE:
                return R.string.product_type_balance_smartphone_scale_;
            case WAHOO_RPM:
                return R.string.product_type_rpm;
            case WAHOO_RPM_SPEED:
                return R.string.product_type_rpm_speed;
            case WAHOO_RFLKT:
                return R.string.product_type_rflkt;
            case WAHOO_RFLKT_PLUS:
                return R.string.product_type_rflkt_plus;
            case WAHOO_ELEMNT:
                return R.string.product_type_elemnt;
            case WAHOO_ELEMNT_MINI:
                return R.string.product_type_mini;
            case WAHOO_ELEMNT_BOLT:
                return R.string.product_type_bolt;
            // WAHOO_ELEMNT_BOLT2 returns the same string id as WAHOO_ELEMNT_BOLT, so the two
            // cannot be told apart by product name.
            case WAHOO_ELEMNT_BOLT2:
                return R.string.product_type_bolt;
            case WAHOO_ELEMNT_ROAM:
                return R.string.product_type_roam;
            case WAHOO_ELEMNT_RIVAL:
                return R.string.product_type_rival;
            case VIIIIVA_4IIII_HRM:
                return R.string.product_type__4iiii;
            case SPREE_FITNESS_MONITOR:
                return R.string.product_type_spree_fitness_monitor;
            case CATEYE_HR:
                return R.string.product_type_cateye_heartrate;
            case MIO_GLOBAL_ALPHA:
                return R.string.product_type_mio_alpha;
            case BEETS_BLU:
                return R.string.product_type_beets_blu_hrm;
            case MI_COACH_HRM:
                return R.string.product_type_micoach_hrm;
            case SLEEP_RATE_HR:
                return R.string.product_type_sleep_rate_hrm;
            case SMART_EASE_HR:
                return R.string.product_type_smart_ease_hrm;
            case PEAR_HRM:
                return R.string.product_type_pear_hr;
            case SCOSCHE_HRM:
                return R.string.product_type_scosche_hrm;
            case GENERIC_HEARTRATE:
                return R.string.product_type_heartrate_monitor;
            case POWER_BEAM_PRO_BT:
                return R.string.product_type_powerbeam_pro;
            case KINETIC_IN_RIDE:
                return R.string.product_type_kinetic_inride;
            case GENERIC_BIKE_POWER:
                return R.string.product_type_bike_power;
            case TACX_SATORI:
                return R.string.product_type_tacx_satori;
            case _2INPOWER:
                return R.string.product_type_2inpower;
            case POWER2MAX_NG:
                return R.string.product_type_power2max_ng;
            case FITIF_PM:
                return R.string.product_type_fitif_pm;
            case PIONEER_PM:
                return R.string.product_type_pioneer_power;
            case STAGES_POWER:
                return R.string.product_type_stages_power;
            case VIIIIVA_4IIII_PRECISION_PM:
                return R.string.product_type__4iiii_PRECISION;
            case CYCLEOPS_POWERCAL:
                return R.string.product_type_powercal;
            case CYCLEOPS_POWERTAP:
                return R.string.product_type_powertap;
            case POLAR_LOOK_KEO:
                return R.string.product_type_polar_look_keo;
            case POWERTAP_P1_LEFT:
                return R.string.product_type_powertap_p1_left;
            case POWERTAP_P1_RIGHT:
                return R.string.product_type_powertap_p1_right;
            case POWERTAP_P1S:
                return R.string.product_type_powertap_p1s;
            case ASSIOMA_PM_UNO:
            case ASSIOMA_PM_LEFT:
            case ASSIOMA_PM_RIGHT:
                return R.string.product_type_assioma;
            case GARMIN_VECTOR_3:
                return R.string.product_type_vector_3;
            case GENERIC_BIKE_CADENCE:
                return R.string.product_type_bike_cadence;
            case GENERIC_BIKE_SPEED:
                return R.string.product_type_bike_speed;
            case CATEYE_CSC:
                return R.string.product_type_cateye_speed_cadence;
            case SCOSCHE_SPEED_CADENCE:
                return R.string.product_type_scosche_speed_cadence;
            case GENERIC_BIKE_SPEED_CADENCE:
                return R.string.product_type_bike_speed_cadence;
            case POLAR_RUN:
                return R.string.product_type_polar_run;
            case GENERIC_FOOTPOD:
                return R.string.product_type_footpod;
            case GENERIC_FITNESS_EQUIPMENT:
                return R.string.product_type_fitnessequip;
            case CASIO_STB1000:
                return R.string.product_type_stb_1000;
            case MAGELLAN_BOISE:
                return R.string.product_type_echo_fit;
            case MAGELLAN_ECHO:
                return R.string.product_type_echo;
            case TIMEX_M054:
                return R.string.product_type_run_x50;
            case INTERNAL_GPS:
                return R.string.product_type_gps;
            case INTERNAL_BAROMETER:
                return R.string.product_type_barometer;
            case ANCS:
                return R.string.product_type_ancs;
            case INTERNAL_TEMPERATURE:
                return R.string.product_type_temperature_sensor;
            case INTERNAL_ACCELEROMETER:
                return R.string.product_type_accelerometer;
            case SHIMANO_DI2:
                return R.string.product_type_shimano_di2;
            case GENERIC_GEAR_SELECTION:
                return R.string.product_type_gear_selection;
            case GENERIC_TYRE_PRESSURE:
                return R.string.product_type_tyre_pressure;
            case GENERIC_BIKE_RADAR:
                return R.string.product_type_radar;
            case GENERIC_LEV:
                return R.string.product_type_LEV;
            case ANGI:
                return R.string.ANGi;
            case GENERIC_MUSCLE_OXYGEN:
                return R.string.product_type_muscle_oxygen;
            // Both DFU constants share one name here, even though the product type lookup gives
            // them different strings.
            case NORDIC_DFU_MODE:
            case WAHOO_DFU:
                return R.string.product_type_wahoo_dfu;
            case ELITE_DIRETO:
                return R.string.product_type_elite_direto;
            case TACX_NEO:
                return R.string.product_type_tacx_neo;
            case INTERNAL_PPG:
            case INTERNAL_ENERGY_ESTIMATOR:
            case UNKNOWN:
                // No product name resource for these types
                return 0;
            // The default returns the unknown string id, not 0, so a caller testing for 0 only
            // catches the three constants listed just above, not unmapped ones.
            default:
                Log2.reportAssertion(deviceType);
                return R.string.product_type_unknown;
        }
    }

    /**
     * Returns a fixed English literal per type instead of a string resource, so it needs no
     * Context and its text is not localized. Every branch, including the default, returns a
     * non-null string.
     */
    @NonNull
    public static String getDefaultName(@NonNull DeviceType deviceType) {
        // As with the other lookups, a null type makes this switch throw NullPointerException
        // rather than fall to the default.
        switch (deviceType) {
            case WAHOO_MELNOMEX:
                return "Kicker";
            case WAHOO_MELNOMEX_SNAP:
                return "Kicker snap";
            case WAHOO_MELNOMEX_CORE:
                return "Kicker core";
            case WAHOO_MELNOMEX_BIKE:
                return "Kicker bike";
            case WAHOO_MELNOMEX_CLIMB:
                return "Kicker climb";
            case WAHOO_HEADWIND:
                return "Head wind";
            case WAHOO_DIRCON_ETHERNET:
                return "direct connect";
            case WAHOO_BLUESC:
                return "Blue SC";
            case WAHOO_BLUEHR:
                return "Blue HR";
            case WAHOO_TICKR:
                return "Ticker";
            case WAHOO_TICKR_RUN:
                return "Ticker run";
            case WAHOO_TICKR_X:
                return "Ticker X";
            case WAHOO_TICKR_FIT:
                return "Ticker";
            case WAHOO_POWER_PEDALS_LEFT:
            case WAHOO_POWER_PEDALS_RIGHT:
                return "power pedals";
            case WAHOO_BALANCE:
                return "Balance";
            case WAHOO_RPM:
                return "Wahoo CADENCE";
            case WAHOO_RPM_SPEED:
                return "Wahoo SPEED";
            case WAHOO_RFLKT:
                return "Reflect";
            case WAHOO_RFLKT_PLUS:
                return "Reflect plus";
            case WAHOO_ELEMNT:
                return "element";
            case WAHOO_ELEMNT_MINI:
                return "element mini";
            // Both bolt constants return the same default name, matching how the name lookup
            // treats them.
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_ELEMNT_BOLT2:
                return "element bolt";
            case WAHOO_ELEMNT_ROAM:
                return "element roam";
            case WAHOO_ELEMNT_RIVAL:
                return "element rival";
            case VIIIIVA_4IIII_HRM:
                return "Four eyes";
            case SPREE_FITNESS_MONITOR:
                return "Spree";
            case CATEYE_HR:
                return "Cat eye heart rate";
            case MIO_GLOBAL_ALPHA:
                return "Mio global";
            case BEETS_BLU:
                return "Beets BLU";
            case MI_COACH_HRM:
                return "My coach";
            case SLEEP_RATE_HR:
                return "Sleep rate heart rate";
            case SMART_EASE_HR:
                return "Smart ease heart rate";
            case PEAR_HRM:
                return "Pear heart rate";
            case SCOSCHE_HRM:
                return "Scosh heart rate";
            case GENERIC_HEARTRATE:
                return "Heart rate";
            case POWER_BEAM_PRO_BT:
                return "Power beam";
            case KINETIC_IN_RIDE:
                return "Kinetic in ride";
            case GENERIC_BIKE_POWER:
                return "Bike power";
            case TACX_SATORI:
                return "Tacks";
            case _2INPOWER:
                return "2 in power";
            case POWER2MAX_NG:
                return "power to max";
            case FITIF_PM:
                return "fit if power";
            case PIONEER_PM:
                return "pioneer";
            case STAGES_POWER:
                return "Stages power";
            case VIIIIVA_4IIII_PRECISION_PM:
                return "Precision";
            case CYCLEOPS_POWERCAL:
                return "Cyclops power";
            case CYCLEOPS_POWERTAP:
                return "Cyclops power";
            case POLAR_LOOK_KEO:
                return "keo power";
            case POWERTAP_P1_LEFT:
                return "left power tap";
            case POWERTAP_P1_RIGHT:
                return "right power tap";
            case POWERTAP_P1S:
                return "power tap p1s";
            case ASSIOMA_PM_UNO:
            case ASSIOMA_PM_LEFT:
            case ASSIOMA_PM_RIGHT:
                return "assioma";
            case GARMIN_VECTOR_3:
                return "vector 3";
            case GENERIC_BIKE_CADENCE:
                return "Bike cadence";
            case GENERIC_BIKE_SPEED:
                return "Bike speed";
            case CATEYE_CSC:
                return "Cat eye speed and cadence";
            case SCOSCHE_SPEED_CADENCE:
                return "Scosh speed and cadence";
            case GENERIC_BIKE_SPEED_CADENCE:
                return "Bike speed and cadence";
            case POLAR_RUN:
                return "Polar run";
            case GENERIC_FOOTPOD:
                return "Footpod";
            case GENERIC_FITNESS_EQUIPMENT:
                return "fitness equipment";
            case CASIO_STB1000:
                return "Casio";
            case MAGELLAN_BOISE:
                return "Echo fit";
            case MAGELLAN_ECHO:
                return "Echo";
            case TIMEX_M054:
                return "Timex";
            case INTERNAL_GPS:
                return "GPS";
            case INTERNAL_BAROMETER:
                return "barometer";
            case INTERNAL_TEMPERATURE:
                return "temperature sensor";
            case INTERNAL_ACCELEROMETER:
                return "accelerometer";
            case INTERNAL_PPG:
                return "ppg";
            case INTERNAL_ENERGY_ESTIMATOR:
                return "energy estimator";
            case ANCS:
                return "apple";
            case SHIMANO_DI2:
                return "DI2";
            case GENERIC_GEAR_SELECTION:
                return "gear device";
            case GENERIC_TYRE_PRESSURE:
                return "tyre pressure sensor";
            case GENERIC_BIKE_RADAR:
                return "radar";
            case GENERIC_LEV:
                return "lev";
            case ANGI:
                return "angie";
            case GENERIC_MUSCLE_OXYGEN:
                return "Muscle oxygen";
            case ELITE_DIRETO:
                return "elite direto";
            case TACX_NEO:
                return "neo";
            case NORDIC_DFU_MODE:
            case WAHOO_DFU:
            // The DFU constants and UNKNOWN return the same "device" text as the default branch,
            // so the text alone does not show whether a type was mapped.
            case UNKNOWN:
                return "device";
            // Unmapped types are reported through Log2.reportAssertion and then get the same
            // "device" fallback as UNKNOWN.
            default:
                Log2.reportAssertion(deviceType);
                return "device";
        }
    }
}
