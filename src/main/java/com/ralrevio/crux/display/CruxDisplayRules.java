/*
 * Answers rule questions about display pages and fields from fixed tables: which page types are
 * known, editable, deletable or can be switched off, how many fields fit on a page for a device
 * type, which fields and pages a new page or configuration starts with, and which picker category
 * each field is listed under. All methods are static and keep no state. The category methods build
 * on one another: getCategory classifies a field by its enum name, getTopCategory folds power
 * sub-categories into POWER, and getDefnTypes, getCategories and getSubCategories filter every
 * CruxDefnType through them, so a change to getCategory moves fields in every list.
 */
package com.ralrevio.crux.display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.track.CruxDefnCategory;
import com.ralrevio.crux.track.CruxDefnType;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's rules for display pages: what each page type allows on each device, the fields a new
 * page starts with, the pages a new configuration starts with, and the field picker's categories.
 * Device types are the CruxBoltType codes (0 to 2 and 4, 5 bike computers, 3 the watch).
 */
public final class CruxDisplayRules {

    /**
     * Not instantiable; only the static methods are used.
     */
    private CruxDisplayRules() {}

    // ---------------------------------------------------------------------------------------------
    // Page types

    public static boolean canEdit(int pageType) {
        // Segment, pedal monitor and lap list pages show no editable fields; any other code falls
        // through to isKnown, so unknown codes are refused.
        switch (pageType) {
            case CruxDisplayPageType.BOLTAPP_SEGMENT:
            case CruxDisplayPageType.BOLTAPP_PEDAL_MONITOR:
            case CruxDisplayPageType.RNNR_LAP_LIST:
            case CruxDisplayPageType.NONE:
                return false;
            default:
                return isKnown(pageType);
        }
    }

    /** Only the user's own (custom) pages can be deleted. */
    public static boolean canDelete(int pageType) {
        // These three types are also the ones getDefaultDefns gives the basic fields in its
        // default case.
        return pageType == CruxDisplayPageType.BOLTAPP_ZOOM
                || pageType == CruxDisplayPageType.MINI_CUSTOM
                || pageType == CruxDisplayPageType.RNNR_CUSTOM;
    }

    /** Every page but the main workout pages can be switched off. */
    public static boolean canDisable(int pageType) {
        // NONE cannot be switched off, and neither can an unknown code, since the default case
        // asks isKnown.
        switch (pageType) {
            case CruxDisplayPageType.BOLTAPP_WORKOUT:
            case CruxDisplayPageType.MINI_WORKOUT:
            case CruxDisplayPageType.RNNR_WORKOUT:
            case CruxDisplayPageType.NONE:
                return false;
            default:
                return isKnown(pageType);
        }
    }

    static boolean isKnown(int pageType) {
        // Known codes run from 0 up to BOLTAPP_MULTISPORT with the single code 7 left out;
        // negative codes are refused.
        return (pageType >= 0 && pageType <= CruxDisplayPageType.BOLTAPP_MULTISPORT && pageType != 7);
    }

    /** How many fields the page shows on the device; 0 for pages that show none. */
    public static int getMaxFields(int pageType, int boltType) {
        // Non-editable pages return 0 before the device is looked at, so
        // getMaxFields(BOLTAPP_PEDAL_MONITOR, 0) is 0, not 11.
        if (!canEdit(pageType)) return 0;
        int screen;
        switch (boltType) {
            case 0: // the large screens
            case 4:
                screen = 11;
                break;
            case 2: // the small screen
                screen = 3;
                break;
            case 3: // watch
                screen = 4;
                break;
            // Device types 1 and 5 and any unlisted value land here.
            default: // the mid-sized screens and others
                screen = 9;
                break;
        }
        // The page type caps the screen's count: a map page gets min(11, 4) = 4 on device type 0
        // but min(3, 4) = 3 on type 2, while a workout page keeps the full screen count.
        switch (pageType) {
            case CruxDisplayPageType.BOLTAPP_MAP:
            case CruxDisplayPageType.BOLTAPP_CLIMB:
            case CruxDisplayPageType.BOLTAPP_GRAPH:
                return Math.min(screen, 4);
            case CruxDisplayPageType.BOLTAPP_MELNOMEX:
            case CruxDisplayPageType.BOLTAPP_PLANNED_WORKOUT:
            case CruxDisplayPageType.BOLTAPP_MULTISPORT:
            case CruxDisplayPageType.RNNR_MULTISPORT:
            case CruxDisplayPageType.RNNR_TRAINER:
                return Math.min(screen, 6);
            case CruxDisplayPageType.MINI_CADENCE:
            case CruxDisplayPageType.MINI_HEARTRATE:
            case CruxDisplayPageType.MINI_CALORIES:
            case CruxDisplayPageType.RNNR_CADENCE:
            case CruxDisplayPageType.RNNR_HEARTRATE:
            case CruxDisplayPageType.RNNR_POWER:
            case CruxDisplayPageType.RNNR_CLIMB:
                return Math.min(screen, 3);
            default:
                return screen;
        }
    }

    @NonNull
    public static List<CruxDefnType> getDefaultDefns(int pageType) {
        // A new list on each call, so callers may change it; createDefault takes from its front
        // only as many fields as getMaxFields allows.
        List<CruxDefnType> d = new ArrayList<>();
        switch (pageType) {
            case CruxDisplayPageType.BOLTAPP_WORKOUT:
            case CruxDisplayPageType.MINI_WORKOUT:
            case CruxDisplayPageType.RNNR_WORKOUT:
                // Nine fields, more than types 2 and 3 can show, so those devices keep only the
                // first few.
                add(d, CruxDefnType.SPEED, CruxDefnType.DISTANCE, CruxDefnType.DURATION_ACTIVE,
                        CruxDefnType.HEARTRATE, CruxDefnType.CADENCE, CruxDefnType.POWER_BIKE,
                        CruxDefnType.SPEED_AVG, CruxDefnType.ASCENT, CruxDefnType.TIME);
                break;
            case CruxDisplayPageType.BOLTAPP_LAP:
            case CruxDisplayPageType.MINI_LAP:
            case CruxDisplayPageType.RNNR_LAP:
                // One lap list serves all three devices; createDefault trims it to each screen.
                add(d, CruxDefnType.LAP_NUMBER, CruxDefnType.DURATION_ACTIVE_LAP, CruxDefnType.DISTANCE_LAP,
                        CruxDefnType.SPEED_LAP_AVG, CruxDefnType.HEARTRATE_LAP_AVG, CruxDefnType.POWER_LAP_AVG,
                        CruxDefnType.CADENCE_LAP_AVG, CruxDefnType.DURATION_ACTIVE_LAST);
                break;
            case CruxDisplayPageType.BOLTAPP_CLIMB:
            case CruxDisplayPageType.RNNR_CLIMB:
                add(d, CruxDefnType.GRADE, CruxDefnType.ASCENT, CruxDefnType.ELEVATION, CruxDefnType.VERT_SPEED);
                break;
            case CruxDisplayPageType.BOLTAPP_MAP:
                add(d, CruxDefnType.SPEED, CruxDefnType.DISTANCE, CruxDefnType.DURATION_ACTIVE);
                break;
            case CruxDisplayPageType.BOLTAPP_MELNOMEX:
                add(d, CruxDefnType.POWER_MELNOMEX, CruxDefnType.MELNOMEX_ERG, CruxDefnType.CADENCE,
                        CruxDefnType.SPEED);
                break;
            case CruxDisplayPageType.BOLTAPP_GRAPH:
                add(d, CruxDefnType.POWER_BIKE, CruxDefnType.HEARTRATE);
                break;
            case CruxDisplayPageType.BOLTAPP_PLANNED_WORKOUT:
                add(d, CruxDefnType.PLAN_TARGET_POWER, CruxDefnType.PLAN_INTERVAL_REMAINING,
                        CruxDefnType.POWER_BIKE, CruxDefnType.PLAN_WORKOUT_REMAINING);
                break;
            case CruxDisplayPageType.BOLTAPP_MULTISPORT:
            case CruxDisplayPageType.RNNR_MULTISPORT:
                add(d, CruxDefnType.DURATION_TOTAL_WORKOUT, CruxDefnType.DURATION_ACTIVE_LAST_LEG,
                        CruxDefnType.DISTANCE, CruxDefnType.HEARTRATE);
                break;
            case CruxDisplayPageType.MINI_CADENCE:
            case CruxDisplayPageType.RNNR_CADENCE:
                add(d, CruxDefnType.CADENCE, CruxDefnType.CADENCE_AVG);
                break;
            case CruxDisplayPageType.MINI_HEARTRATE:
            case CruxDisplayPageType.RNNR_HEARTRATE:
                add(d, CruxDefnType.HEARTRATE, CruxDefnType.HEARTRATE_AVG, CruxDefnType.HEARTRATE_ZONE);
                break;
            case CruxDisplayPageType.MINI_CALORIES:
                add(d, CruxDefnType.CALORIES, CruxDefnType.CALORIE_RATE);
                break;
            case CruxDisplayPageType.RNNR_POWER:
                add(d, CruxDefnType.POWER_BIKE, CruxDefnType.POWER_AVG);
                break;
            case CruxDisplayPageType.RNNR_TRAINER:
                add(d, CruxDefnType.POWER_BIKE, CruxDefnType.CADENCE, CruxDefnType.HEARTRATE,
                        CruxDefnType.DURATION_ACTIVE);
                break;
            default:
                // Custom pages start with the basics; pages without fields get none.
                if (canDelete(pageType)) {
                    add(d, CruxDefnType.SPEED, CruxDefnType.DISTANCE, CruxDefnType.DURATION_ACTIVE);
                }
                break;
        }
        return d;
    }

    /**
     * Appends in argument order, which becomes the order of the fields on the page.
     */
    private static void add(@NonNull List<CruxDefnType> list, @NonNull CruxDefnType... defns) {
        for (CruxDefnType defn : defns) list.add(defn);
    }

    /**
     * The pages a new configuration starts with for a display source: 2 the small device's pages,
     * 3 the watch's, any other the bike computer app's. Optional pages (climb, map, segments, planned
     * workout ...) start enabled.
     */
    @NonNull
    public static int[] getDefaultPageTypes(int displaySource) {
        // This order becomes the page order of a new configuration, since
        // CruxDisplayData.createDefault adds pages as it walks the array and numbers them from 1.
        switch (displaySource) {
            case 2:
                return new int[]{CruxDisplayPageType.MINI_WORKOUT, CruxDisplayPageType.MINI_LAP,
                        CruxDisplayPageType.MINI_CADENCE, CruxDisplayPageType.MINI_HEARTRATE,
                        CruxDisplayPageType.MINI_CALORIES};
            case 3:
                return new int[]{CruxDisplayPageType.RNNR_WORKOUT, CruxDisplayPageType.RNNR_LAP,
                        CruxDisplayPageType.RNNR_HEARTRATE, CruxDisplayPageType.RNNR_CADENCE,
                        CruxDisplayPageType.RNNR_CLIMB, CruxDisplayPageType.RNNR_LAP_LIST,
                        CruxDisplayPageType.RNNR_MULTISPORT};
            // Every display source other than 2 and 3, unknown ones included, gets these nine bike
            // computer app pages.
            default:
                return new int[]{CruxDisplayPageType.BOLTAPP_WORKOUT, CruxDisplayPageType.BOLTAPP_LAP,
                        CruxDisplayPageType.BOLTAPP_CLIMB, CruxDisplayPageType.BOLTAPP_MAP,
                        CruxDisplayPageType.BOLTAPP_SEGMENT, CruxDisplayPageType.BOLTAPP_PLANNED_WORKOUT,
                        CruxDisplayPageType.BOLTAPP_MELNOMEX, CruxDisplayPageType.BOLTAPP_PEDAL_MONITOR,
                        CruxDisplayPageType.BOLTAPP_MULTISPORT};
        }
    }

    /** The device type whose screen the display source's pages are sized for. */
    public static int getBoltType(int displaySource) {
        // Sources 2 and 3 map to the device type of the same number; any other source uses type 0,
        // whose pages hold up to 11 fields.
        switch (displaySource) {
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 0;
        }
    }

    /** The field a sensor of the category brings to the workout page. */
    @Nullable
    public static CruxDefnType getCategoryDefaultDefn(int defnCategoryCode) {
        // Finds the category by code; a code that no category has, or a category with no case
        // below, gives null, and addDefaultFields then returns false.
        for (CruxDefnCategory cat : CruxDefnCategory.VALUES) {
            if (cat.getCode() != defnCategoryCode) continue;
            switch (cat) {
                case HEART:
                    return CruxDefnType.HEARTRATE;
                case CADENCE:
                    return CruxDefnType.CADENCE;
                case POWER:
                    return CruxDefnType.POWER_BIKE;
                case GEAR_SELECTION:
                    return CruxDefnType.GEAR_SELECTION_NUMBER;
                case MUSCLE_OXYGEN:
                    return CruxDefnType.MUSCLE_OXYGEN_SATURATED_PERCENT;
                case PLANNED_WORKOUT:
                    return CruxDefnType.PLAN_TARGET_POWER;
                case TYRE_PRESSURE:
                    return CruxDefnType.TYRE_PRESSURE;
                case LEV:
                    return CruxDefnType.TRAVEL_ASSIST_LEVEL;
                default:
                    return null;
            }
        }
        return null;
    }

    public static boolean isWorkoutPage(int pageType) {
        // Only these three page types receive a sensor's default field from addDefaultFields.
        return pageType == CruxDisplayPageType.BOLTAPP_WORKOUT || pageType == CruxDisplayPageType.MINI_WORKOUT
                || pageType == CruxDisplayPageType.RNNR_WORKOUT;
    }

    // ---------------------------------------------------------------------------------------------
    // Field picker categories (CruxDisplayCategory codes)

    @NonNull
    private static final int[] POWER_SUB_CATEGORIES = {
            CruxDisplayCategory.POWER_GENERAL, CruxDisplayCategory.POWER_BALANCE,
            CruxDisplayCategory.POWER_AVG_OVER_TIME, CruxDisplayCategory.POWER_MAX_OVER_TIME,
            CruxDisplayCategory.POWER_TORQUE, CruxDisplayCategory.POWER_ZONES,
            CruxDisplayCategory.POWER_FTP, CruxDisplayCategory.POWER_PEDALING,
    };

    /** The category (a power sub-category for power fields) a field is listed under. */
    public static int getCategory(@NonNull CruxDefnType defn) {
        // Tests run in order and the first match wins, so the order is part of the rule:
        // POWER_MELNOMEX is caught by the MELNOMEX test before any power test, SPEED_LAP_AVG lands
        // in SPEED, HEARTRATE_LAP_AVG in HEART_RATE, and a name matching nothing falls to WORKOUT.
        String n = defn.name();
        if (n.startsWith("MA_")) return CruxDisplayCategory.RUN_DYNAMICS;
        if (n.startsWith("SWIM") || n.startsWith("SWOLF") || n.contains("LENGTH") || n.contains("_SWIM")) {
            return CruxDisplayCategory.SWIMMING;
        }
        // && binds tighter than ||, so this reads (ends with _WORKOUT and starts with DURATION) or
        // contains _LEG or contains TRANSITION; DURATION_TOTAL_WORKOUT and
        // DURATION_ACTIVE_LAST_LEG therefore reach MULTISPORT before the DURATION prefix test for
        // TIME sees them.
        if (n.endsWith("_WORKOUT") && n.startsWith("DURATION") || n.contains("_LEG") || n.contains("TRANSITION")) {
            return CruxDisplayCategory.MULTISPORT;
        }
        if (n.startsWith("PLAN_")) return CruxDisplayCategory.PLANNED_WORKOUTS;
        if (n.startsWith("SEGMENT_")) return CruxDisplayCategory.STRAVA;
        if (n.startsWith("ROUTE_TARGET")) return CruxDisplayCategory.TARGET;
        if (n.contains("MELNOMEX")) return CruxDisplayCategory.MELNOMEX;
        if (n.startsWith("GEAR_")) return CruxDisplayCategory.GEAR_SELECTION;
        if (n.startsWith("MUSCLE_OXYGEN")) return CruxDisplayCategory.MUSCLE_OXYGEN;
        if (n.startsWith("TYRE_")) return CruxDisplayCategory.TYRE_PRESSURE;
        if (n.startsWith("TRAVEL_ASSIST") || n.equals("REMAINING_RANGE") || n.startsWith("LEV_")) {
            return CruxDisplayCategory.LEV;
        }
        if (n.startsWith("BATTERY")) return CruxDisplayCategory.BATTERY;
        if (n.startsWith("SPEED") || n.startsWith("GAP")) return CruxDisplayCategory.SPEED;
        if (n.startsWith("DISTANCE") || n.startsWith("ROUTE_DISTANCE")) return CruxDisplayCategory.DISTANCE;
        if (n.equals("LAT") || n.equals("LON") || n.endsWith("_GPS")) return CruxDisplayCategory.MAP;
        if (n.equals("TIME") || n.startsWith("DURATION") || n.equals("START_TIME")) return CruxDisplayCategory.TIME;
        if (n.startsWith("ASCENT") || n.startsWith("DESCENT") || n.startsWith("GRADE") || n.startsWith("ELEVATION")
                || n.equals("VERT_SPEED")) {
            return CruxDisplayCategory.CLIMBING;
        }
        if (n.startsWith("TEMPERATURE")) return CruxDisplayCategory.WEATHER;
        if (n.startsWith("CADENCE")) return CruxDisplayCategory.CADENCE;
        // TIZ_HR names group with heart rate, as TIZ_PWR names group with power zones further
        // down.
        if (n.startsWith("HEARTRATE") || n.startsWith("TIZ_HR")) return CruxDisplayCategory.HEART_RATE;
        if (n.startsWith("CALORIE") || n.startsWith("MECHANICAL_WORK")) return CruxDisplayCategory.CALORIES;
        // The power tests come last, so a name with BALANCE, PERCENT_FTP or the pedaling words
        // lands in its power sub-category even without a POWER prefix, while a name matched by an
        // earlier test never reaches them.
        if (n.contains("BALANCE")) return CruxDisplayCategory.POWER_BALANCE;
        if (n.contains("PERCENT_FTP")) return CruxDisplayCategory.POWER_FTP;
        if (n.contains("PEDAL_SMOOTHNESS") || n.contains("EFFECTIVENESS") || n.startsWith("PIONEER")) {
            return CruxDisplayCategory.POWER_PEDALING;
        }
        if (n.startsWith("TORQUE")) return CruxDisplayCategory.POWER_TORQUE;
        if (n.startsWith("TIZ_PWR") || n.equals("POWER_ZONE") || n.equals("POWER_TIZ_VISUAL")) {
            return CruxDisplayCategory.POWER_ZONES;
        }
        // String.matches needs the whole name to fit, two digits then S or M: POWER_30S_MAX
        // matches only this pattern and POWER_05M only the next, while one or three digits fall to
        // POWER_GENERAL.
        if (n.matches("POWER_\\d\\d[SM]_MAX")) return CruxDisplayCategory.POWER_MAX_OVER_TIME;
        if (n.matches("POWER_\\d\\d[SM]")) return CruxDisplayCategory.POWER_AVG_OVER_TIME;
        if (n.startsWith("POWER")) return CruxDisplayCategory.POWER_GENERAL;
        return CruxDisplayCategory.WORKOUT;
    }

    static boolean isPowerSubCategory(int category) {
        // A linear scan of the eight sub-category codes.
        for (int sub : POWER_SUB_CATEGORIES) if (sub == category) return true;
        return false;
    }

    /** The top-level category a field falls under: power sub-categories fold into POWER. */
    static int getTopCategory(@NonNull CruxDefnType defn) {
        int cat = getCategory(defn);
        return isPowerSubCategory(cat) ? CruxDisplayCategory.POWER : cat;
    }

    /** The fields listed under a category (or power sub-category), in CruxDefnType order. */
    @NonNull
    public static int[] getDefnTypes(int category) {
        List<Integer> codes = new ArrayList<>();
        for (CruxDefnType defn : CruxDefnType.VALUES) {
            // Asked for a sub-category, fields are compared by their exact category; asked for
            // anything else, by top category, so POWER collects the fields of all eight
            // sub-categories.
            int cat = isPowerSubCategory(category) ? getCategory(defn) : getTopCategory(defn);
            if (cat == category) codes.add(defn.getCode());
        }
        return toArray(codes);
    }

    /** Top-level categories that list at least one field, in code order. */
    @NonNull
    public static int[] getCategories() {
        List<Integer> cats = new ArrayList<>();
        // Walks every code from SPEED to RUN_DYNAMICS and skips the sub-categories; each remaining
        // code costs a full pass over CruxDefnType.VALUES, and a code that lists no field is left
        // out.
        for (int cat = CruxDisplayCategory.SPEED; cat <= CruxDisplayCategory.RUN_DYNAMICS; cat++) {
            if (isPowerSubCategory(cat)) continue;
            if (getDefnTypes(cat).length > 0) cats.add(cat);
        }
        return toArray(cats);
    }

    /** The power sub-categories that list fields; null for a category without sub-categories. */
    @Nullable
    public static int[] getSubCategories(int category) {
        // Only POWER has sub-categories; those with no field are left out, so for POWER the array
        // may be empty but is not null.
        if (category != CruxDisplayCategory.POWER) return null;
        List<Integer> subs = new ArrayList<>();
        for (int sub : POWER_SUB_CATEGORIES) if (getDefnTypes(sub).length > 0) subs.add(sub);
        return toArray(subs);
    }

    @NonNull
    private static int[] toArray(@NonNull List<Integer> list) {
        // Unboxes into a fresh array; the lists passed here hold only codes added as ints, so no
        // null is met.
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }

    @Nullable
    public static String getCategoryName(int category) {
        // Any code without a case, including a code between the listed ones, gives null, which
        // callers must handle.
        switch (category) {
            case CruxDisplayCategory.SPEED: return "Speed";
            case CruxDisplayCategory.DISTANCE: return "Distance";
            case CruxDisplayCategory.MAP: return "Map";
            case CruxDisplayCategory.TIME: return "Time";
            case CruxDisplayCategory.CLIMBING: return "Climbing";
            case CruxDisplayCategory.WEATHER: return "Weather";
            case CruxDisplayCategory.CADENCE: return "Cadence";
            case CruxDisplayCategory.HEART_RATE: return "Heart Rate";
            case CruxDisplayCategory.CALORIES: return "Calories";
            case CruxDisplayCategory.POWER: return "Power";
            case CruxDisplayCategory.TARGET: return "Target";
            case CruxDisplayCategory.MELNOMEX: return "Smart Trainer";
            case CruxDisplayCategory.GEAR_SELECTION: return "Gear Selection";
            case CruxDisplayCategory.MUSCLE_OXYGEN: return "Muscle Oxygen";
            case CruxDisplayCategory.BATTERY: return "Battery";
            case CruxDisplayCategory.WORKOUT: return "Workout";
            case CruxDisplayCategory.STRAVA: return "Segments";
            case CruxDisplayCategory.PLANNED_WORKOUTS: return "Planned Workouts";
            case CruxDisplayCategory.TYRE_PRESSURE: return "Tyre Pressure";
            case CruxDisplayCategory.POWER_GENERAL: return "General";
            case CruxDisplayCategory.POWER_BALANCE: return "Balance";
            case CruxDisplayCategory.POWER_AVG_OVER_TIME: return "Average over Time";
            case CruxDisplayCategory.POWER_MAX_OVER_TIME: return "Max over Time";
            case CruxDisplayCategory.POWER_TORQUE: return "Torque";
            case CruxDisplayCategory.POWER_ZONES: return "Zones";
            case CruxDisplayCategory.POWER_FTP: return "FTP";
            case CruxDisplayCategory.POWER_PEDALING: return "Pedaling";
            case CruxDisplayCategory.SWIMMING: return "Swimming";
            case CruxDisplayCategory.LEV: return "E-Bike";
            case CruxDisplayCategory.MULTISPORT: return "Multisport";
            case CruxDisplayCategory.RUN_DYNAMICS: return "Running Dynamics";
            default: return null;
        }
    }
}
