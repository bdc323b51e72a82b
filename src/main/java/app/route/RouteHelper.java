/*
 * Converts route sort modes into category sort codes and empty-list messages, and orders or
 * filters a list of ParseRoute objects for a chosen mode. All three methods take the SORT_*
 * constants. Any other value is reported through Log2.reportAssertion and gets a default result
 * instead of an exception. For most modes sortRoutes reorders the caller's list in place, so a
 * caller that needs the original order must pass a copy.
 */
package app.route;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.ralrevio.boltcompanion.R;
import app.log.Log2;
import app.route.sync.ParseRoute;
import app.units.GeoLocation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RouteHelper {

    public static final int SORT_BY_NAME = 0;
    public static final int SORT_BY_NEAR = 1;
    public static final int SORT_BY_RECENT = 2;
    public static final int SORT_STARRED = 3;
    public static final int SORT_BY_DISTANCE = 4;

    /**
     * SOURCE retention means the annotation only serves static checks and leaves nothing in the
     * compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SortMode {
    }

    // Translates a sort mode into the matching category sort code
    public static int mapSortMode(int mode) {
        // Example: SORT_BY_NAME (0) returns 4 and SORT_BY_DISTANCE (4) returns 2. An unknown mode
        // returns 0, the same code as SORT_BY_NEAR.
        switch (mode) {
            case RouteHelper.SORT_BY_NAME:
                return 4;
            case RouteHelper.SORT_BY_NEAR:
                return 0;
            case RouteHelper.SORT_BY_RECENT:
                return 1;
            case RouteHelper.SORT_STARRED:
                return 3;
            case RouteHelper.SORT_BY_DISTANCE:
                return 2;
            default:
                Log2.reportAssertion(mode);
                return 0;
        }
    }

    public static @StringRes
    int getEmptyMessageResId(int sortMode) {
        // Every mode except SORT_STARRED yields routes_no_routes, and so does an unknown mode
        // after the assertion.
        switch (sortMode) {
            case SORT_BY_RECENT:
            case SORT_BY_NAME:
            case SORT_BY_NEAR:
                return R.string.routes_no_routes;
            case SORT_STARRED: return R.string.No_starred_routes_found;
            case SORT_BY_DISTANCE:
                return R.string.routes_no_routes;
            default:
                Log2.reportAssertion(sortMode);
                return R.string.routes_no_routes;
        }
    }

    public static @NonNull List<ParseRoute> sortRoutes(@Nullable Location location, @NonNull List<ParseRoute> unsorted, int sortMode) {
        // A fresh list is returned only by SORT_STARRED and by SORT_BY_NEAR without a location;
        // every other mode returns the sorted input list itself.
        List<ParseRoute> routes = new ArrayList<>();

        switch (sortMode) {
            case SORT_BY_NAME:
                // Sort alphabetically, ignoring case
                Collections.sort(unsorted, new Comparator<ParseRoute>() {
                    @Override
                    public int compare(@NonNull ParseRoute o1, @NonNull ParseRoute o2) {
                        return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                    }
                });

                return unsorted;
            case SORT_BY_NEAR:
                if (location == null) {
                    // Without a location the near mode yields an empty list, not the unsorted
                    // routes.
                    return routes;
                }

                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                GeoLocation currentLocation = new GeoLocation(latitude, longitude);

                // Each route's distance is cached on it through setDoubleValue so the comparator
                // can read it. Routes with no start location are not written and keep whatever
                // value they already hold.
                for (ParseRoute route : unsorted) {
                    GeoLocation startLocation = route.getStartLocation();
                    if (startLocation != null) {
                        route.setDoubleValue(GeoLocation.distanceBetween(startLocation, currentLocation));
                    }
                }

                Collections.sort(unsorted, new Comparator<ParseRoute>() {
                    @Override
                    public int compare(@NonNull ParseRoute lhs, @NonNull ParseRoute rhs) {
                        Double ldist = lhs.getDoubleValue();
                        // A route with no stored distance counts as Double.MAX_VALUE, so it sorts
                        // after every measured route.
                        double ldistance = ldist != null ? ldist : Double.MAX_VALUE;
                        Double rdist = rhs.getDoubleValue();
                        double rdistance = rdist != null ? rdist : Double.MAX_VALUE;

                        return Double.compare(ldistance, rdistance);
                    }
                });

                return unsorted;
            case SORT_BY_RECENT:
                Collections.sort(unsorted, new Comparator<ParseRoute>() {
                    @Override
                    public int compare(@NonNull ParseRoute lhs, @NonNull ParseRoute rhs) {
                        return lhs.getCreatedAt().compareTo(rhs.getCreatedAt());
                    }
                });

                // An ascending sort by creation time followed by a reversal gives newest first.
                // Routes with equal times also end up in reverse of their input order.
                Collections.reverse(unsorted);
                return unsorted;
            case SORT_STARRED:
                // Keeps only routes whose isLoop() is true, in input order, and leaves the
                // unsorted list untouched.
                routes.clear();
                for (ParseRoute route : unsorted) {
                    if (route.isLoop()) {
                        routes.add(route);
                    }
                }
                return routes;
            case SORT_BY_DISTANCE:
                Collections.sort(unsorted, new Comparator<ParseRoute>() {
                    @Override
                    public int compare(@NonNull ParseRoute lhs, @NonNull ParseRoute rhs) {
                        return lhs.getDistance().compareTo(rhs.getDistance());
                    }
                });
                return unsorted;
            // An unknown mode returns the input unchanged after the assertion.
            default: Log2.reportAssertion(sortMode); return unsorted;
        }
    }
}
