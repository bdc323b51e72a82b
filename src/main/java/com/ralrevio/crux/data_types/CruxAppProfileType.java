/*
 * Maps the integer profile codes STD through FACTORY to and from their key strings, and answers
 * tier checks on them. getKey and toString return the same text. For any code outside 0..4, both
 * report an assertion and return UNKNOWN_ followed by the number. fromKey reverses the mapping for
 * the five keys only. The tier checks form a ladder of BETA, ALPHA and DEV; STD and FACTORY sit
 * outside it.
 */
package com.ralrevio.crux.data_types;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxAppProfileType {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STD, BETA, ALPHA, DEV, FACTORY})
    public @interface CruxAppProfileTypeEnum {}

    public static final int STD = 0;
    public static final int BETA = 1;
    public static final int ALPHA = 2;
    public static final int DEV = 3;
    public static final int FACTORY = 4;

    @NonNull
    public static String getKey(int cruxAppProfileType) {
        switch (cruxAppProfileType) {
            case STD:       return "STD";
            case BETA:      return "BETA";
            case ALPHA:     return "ALPHA";
            case DEV:       return "DEV";
            case FACTORY:   return "FACTORY";
        }
        // Reached only for codes outside 0..4. For example, 7 logs an assertion and yields
        // "UNKNOWN_7".
        Log2.reportAssertion(cruxAppProfileType);
        return "UNKNOWN_" + cruxAppProfileType;
    }

    @Nullable
    public static Integer fromKey(@NonNull String cruxAppProfileTypeKey) {
        // Matching is exact and case-sensitive, so "beta" or "UNKNOWN_7" returns null. A null key
        // throws, because a string switch cannot take null.
        switch (cruxAppProfileTypeKey) {
            case "STD":     return STD;
            case "BETA":    return BETA;
            case "ALPHA":   return ALPHA;
            case "DEV":     return DEV;
            case "FACTORY": return FACTORY;
            default:        return null;
        }
    }

    @NonNull
    public static String toString(int cruxAppProfileType) {
        switch (cruxAppProfileType) {
            case STD:       return "STD";
            case BETA:      return "BETA";
            case ALPHA:     return "ALPHA";
            case DEV:       return "DEV";
            case FACTORY:   return "FACTORY";
        }
        Log2.reportAssertion(cruxAppProfileType);
        return "UNKNOWN_" + cruxAppProfileType;
    }

    public static boolean isStd(int appProfileType) {
        return appProfileType == STD;
    }

    /**
     * True for BETA, ALPHA and DEV. FACTORY and any unknown code give false.
     */
    public static boolean isBetaPlus(int appProfileType) {
        switch (appProfileType) {
            case BETA:
            case ALPHA:
            case DEV:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for ALPHA and DEV only, so BETA and FACTORY fall outside.
     */
    public static boolean isAlphaPlus(int appProfileType) {
        switch (appProfileType) {
            case ALPHA:
            case DEV:
                return true;
            default:
                return false;
        }
    }

    public static boolean isDev(int appProfileType) {
        return appProfileType == DEV;
    }
}
