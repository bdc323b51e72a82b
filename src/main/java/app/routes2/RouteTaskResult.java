/*
 * Immutable pair of an integer result code and an optional route, passed from the route tasks to
 * their callers; toString names the code through CruxRouteResultType.
 */
package app.routes2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.route.sync.RouteImpl;

import com.ralrevio.crux.route.CruxRouteResultType;

@SuppressWarnings("JavaDoc")
public class RouteTaskResult {

    /**
     * Shared route-less result with code 1; since the class is immutable, this one instance can be
     * reused.
     */
    @NonNull
    public static final RouteTaskResult DEFAULT_RESULT = new RouteTaskResult(1, null);

    @Nullable
    private final RouteImpl route;

    private final int code;

    public RouteTaskResult(int code, @Nullable RouteImpl route) {
        this.code = code;
        this.route = route;
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public RouteImpl getRoute() {
        return route;
    }

    @NonNull
    @Override
    public String toString() {
        return "StdRouteTaskResult [" + CruxRouteResultType.toString(code) + " " + route + "]";
    }
}
