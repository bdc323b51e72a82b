/*
 * Holds plan provider types as plain int constants rather than an enum, with an IntDef annotation
 * so lint checks arguments, VALUES gathered by EnumUtils, and toString giving a readable label.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.util2.EnumUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Defines different Plan Providers.
 */
public class CruxPlanProviderType {

    /**
     * SOURCE retention keeps the annotation out of the class files; it only guides static checks
     * of parameters marked with CruxPlanProviderTypeEnum.
     */
    @IntDef({
            BUILT_IN_TESTS,
            TRAINING_PEAKS,
            TODAYS_PLAN,
            SD_FOLDER,
            INEOS,
            WAHOO,
            TRAINER_ROAD,
            TODAYS_PLAN_WORLD_TOUR,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxPlanProviderTypeEnum {
    }

    /**
     * The constants are compile-time literals, so they are already set when this initializer runs.
     */
    @NonNull
    public static final int[] VALUES = EnumUtils.getIntConstants(CruxPlanProviderType.class);

    public static final int BUILT_IN_TESTS = 0;

    public static final int TRAINING_PEAKS = 1;

    public static final int TODAYS_PLAN = 2;

    public static final int SD_FOLDER = 3;

    public static final int INEOS = 4;

    public static final int WAHOO = 5;

    public static final int TRAINER_ROAD = 6;

    public static final int TODAYS_PLAN_WORLD_TOUR = 7;

    @NonNull
    public static String toString(@CruxPlanProviderTypeEnum int val) {
        // Codes without a case return UNKNOWN_ followed by the number, e.g. 9 gives UNKNOWN_9.
        switch (val) {
            case BUILT_IN_TESTS:
                return "BUILT_IN_TESTS";

            case TRAINING_PEAKS:
                return "TRAINING_PEAKS";

            case TODAYS_PLAN:
                return "TODAYS_PLAN";

            case TRAINER_ROAD:
                return "TRAINER_ROAD";

            case TODAYS_PLAN_WORLD_TOUR:
                return "TODAYS_PLAN_WORLD_TOUR";

            case SD_FOLDER:
                return "SD_FOLDER";

            case INEOS:
                return "INEOS";

            case WAHOO:
                return "ACME";

            default:
                return "UNKNOWN_" + val;
        }
    }

}
