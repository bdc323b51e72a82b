/*
 * Lists the integer outcome codes that a route operation reports, with helpers that name a code
 * and test for success. SUCCESS is 0 and each failure reason has its own code from 1 to 9, so a
 * single equality check separates success from failure.
 */
package com.ralrevio.crux.route;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxRouteResultType {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            SUCCESS, ROUTE_NOT_FOUND, BUILDER_ERROR, FILESYSTEM_ERROR,
            NO_WORKOUT, BAD_DATA, CANCELLED, FAILED,
            NO_START_LOCATION, DESTINATION_TOO_FAR
    })
    public @interface CruxRouteResultTypeEnum {}

    // Success
    public static final int SUCCESS                 = 0;

    // Failure
    public static final int ROUTE_NOT_FOUND         = 1;
    public static final int BUILDER_ERROR           = 2;
    public static final int FILESYSTEM_ERROR        = 3;
    public static final int NO_WORKOUT              = 4;
    public static final int BAD_DATA                = 5;
    public static final int CANCELLED               = 6;
    public static final int FAILED                  = 7;
    public static final int NO_START_LOCATION       = 8;
    public static final int DESTINATION_TOO_FAR     = 9;


    @NonNull
    public static String toString(@CruxRouteResultTypeEnum int result) {
        switch (result) {
            case SUCCESS: return "SUCCESS";
            case ROUTE_NOT_FOUND: return "ROUTE_NOT_FOUND";
            case BUILDER_ERROR: return "BUILDER_ERROR";
            case FILESYSTEM_ERROR: return "FILESYSTEM_ERROR";
            case NO_WORKOUT: return "NO_WORKOUT";
            case BAD_DATA: return "BAD_DATA";
            case CANCELLED: return "CANCELLED";
            case FAILED: return "FAILED";
            case NO_START_LOCATION: return "NO_START_LOCATION";
            case DESTINATION_TOO_FAR: return "DESTINATION_TOO_FAR";
            default:
                // Unlike the provider and route type helpers, this one does not report an
                // assertion for an unknown code; it only returns text such as "UNKNOWN_12".
                return "UNKNOWN_" + result;
        }
    }

    public static boolean success(@CruxRouteResultTypeEnum int result) {
        // Only 0 counts as success; every failure code and any undeclared value returns false.
        return result == SUCCESS;
    }
}
