/*
 * Enumerates the kinds of route being followed and decides which of them count as a planned route.
 * The codes are not contiguous: 3 and 6 are unused, so toString and isPlannedRoute both report
 * them as assertions.
 */
package com.ralrevio.crux.route;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxRouteType {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NO_ROUTE, ROUTE_ID, ROUTE_ID_REVERSED, RETRACE_TO_START, REROUTE_TO_START, ROUTE_TO_LOCATION})
    public @interface CruxRouteTypeEnum {}

    public static final int NO_ROUTE            = 0;
    public static final int ROUTE_ID            = 1;
    public static final int ROUTE_ID_REVERSED   = 2;
    public static final int RETRACE_TO_START    = 4;
    public static final int REROUTE_TO_START    = 5;
    public static final int ROUTE_TO_LOCATION   = 7;

    @NonNull
    public static String toString(@CruxRouteTypeEnum int route) {
        switch (route) {
            case NO_ROUTE: return "NO_ROUTE";
            case ROUTE_ID: return "ROUTE_ID";
            case ROUTE_ID_REVERSED: return "ROUTE_ID_REVERSED";
            case RETRACE_TO_START: return "RETRACE_TO_START";
            case REROUTE_TO_START: return "REROUTE_TO_START";
            case ROUTE_TO_LOCATION: return "ROUTE_TO_LOCATION";
            default:
                Log2.reportAssertion(route);
                return "UNKNOWN_" + route;
        }
    }

    /**
     * ROUTE_ID, ROUTE_ID_REVERSED and RETRACE_TO_START count as planned; NO_ROUTE,
     * REROUTE_TO_START and ROUTE_TO_LOCATION do not.
     */
    public static boolean isPlannedRoute(@CruxRouteTypeEnum int route) {
        switch (route) {
            case NO_ROUTE: return false;

            case RETRACE_TO_START:
            case ROUTE_ID:
            case ROUTE_ID_REVERSED:
                return true;

            case REROUTE_TO_START:
            case ROUTE_TO_LOCATION:
                return false;
        }

        // Only undeclared codes reach this point, because the switch returns for every declared
        // one; they are reported and treated as not planned.
        Log2.reportAssertion(route);
        return false;
    }
}
