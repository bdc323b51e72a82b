/*
 * Exposes the display categories a user can pick fields from, their sub-categories, the field
 * definition types in each category, and a category's name. Each public static method forwards to
 * a private helper that asks CruxDisplayRules. The helpers drop every argument except the
 * category, so sport, device, definition level and source flags do not change the answer.
 */
package com.ralrevio.crux.display;

import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxDisplayCategory {

    @Nullable
    public static int[] getCategories(
            int skiBsc,
            int deviceType,
            int defnLevel,
            int valueSourceFlags) {
        return get_categories(skiBsc, deviceType, defnLevel, valueSourceFlags);
    }

    @Nullable
    public static int[] getSubCategories(
            @CruxDisplayCategoryEnum int category,
            int skiBsc,
            int defnLevel,
            int valueSourceFlags,
            int deviceType) {
        // The call reorders arguments: the helper takes skiBsc before category, unlike this
        // method.
        return get_sub_categories(skiBsc, category, defnLevel, valueSourceFlags, deviceType);
    }

    @Nullable
    public static int[] getCategoryDefns(
            @CruxDisplayCategoryEnum int category,
            int skiBsc,
            int defnLevel,
            int valueSourceFlags,
            int deviceType) {
        return get_defn_types(skiBsc, category, defnLevel, valueSourceFlags, deviceType);
    }

    @Nullable
    public static String getCategoryName(
            @CruxDisplayCategoryEnum int category,
            int dim) {
        // dim is passed on, but the helper ignores it, so every dim gives the same name.
        return get_category_name(category, dim);
    }

    /**
     * Retained only in source, this annotation documents that an int is one of the constants
     * below; nothing checks it at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxDisplayCategoryEnum {}

    /**
     * Category codes run from 0 to 30 without gaps, and CruxDisplayRules receives these values as
     * the category argument.
     */
    public static final int SPEED = 0;

    public static final int DISTANCE = 1;

    public static final int MAP = 2;

    public static final int TIME = 3;
    
    public static final int CLIMBING = 4;

    public static final int WEATHER = 5;

    public static final int CADENCE = 6;

    public static final int HEART_RATE = 7;

    public static final int CALORIES = 8;

    public static final int POWER = 9;

    public static final int TARGET = 10;

    public static final int MELNOMEX = 11;

    public static final int GEAR_SELECTION = 12;

    public static final int MUSCLE_OXYGEN = 13;

    public static final int BATTERY = 14;

    public static final int WORKOUT = 15;

    public static final int STRAVA = 16;

    public static final int PLANNED_WORKOUTS = 17;

    public static final int TYRE_PRESSURE = 18;

    public static final int POWER_GENERAL = 19;

    public static final int POWER_BALANCE = 20;

    public static final int POWER_AVG_OVER_TIME = 21;

    public static final int POWER_MAX_OVER_TIME = 22;

    public static final int POWER_TORQUE = 23;

    public static final int POWER_ZONES = 24;

    public static final int POWER_FTP = 25;

    public static final int POWER_PEDALING = 26;

    public static final int SWIMMING = 27;

    public static final int LEV = 28;

    public static final int MULTISPORT = 29;

    public static final int RUN_DYNAMICS = 30;

    private static int[] get_categories(
            int skiBsc,
            int deviceType,
            int defnLevel,
            int valueSourceFlags) {
        // Every category that lists fields; the sport and device do not narrow the list.
        return CruxDisplayRules.getCategories();
    }

    private static int[] get_sub_categories(
            int skiBsc,
            int category,
            int defnLevel,
            int valueSourceFlags,
            int deviceType) {
        // Only the category reaches CruxDisplayRules; the other four parameters are unused.
        return CruxDisplayRules.getSubCategories(category);
    }

    private static int[] get_defn_types(
            int skiBsc,
            int category,
            int defnLevel,
            int valueSourceFlags,
            int deviceType) {
        // As with sub-categories, the definition types depend on the category alone.
        return CruxDisplayRules.getDefnTypes(category);
    }

    private static String get_category_name(
            int category,
            int dim) {
        return CruxDisplayRules.getCategoryName(category);
    }

}
