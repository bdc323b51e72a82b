package app.route.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.routes2.RouteFileType;
import app.units.Distance;
import app.units.GeoLocation;

import com.ralrevio.crux.route.CruxRouteId;

import java.util.Date;

/**
 * A route.
 */
public interface Route {

    @NonNull
    String getUuid();

    int getRouteId();

    /**
     * @return unique id for route
     */
    @NonNull
    CruxRouteId getCruxRouteId();

    /**
     * @return the total length of the route
     */
    @NonNull
    Distance getDistance();

    /**
     * @return the climbing distance of the route, if known
     */
    @Nullable
    Distance getClimbDistance();

    @NonNull
    String getName();

    @NonNull
    String getDescription();

    @NonNull
    RouteFileType getSport();

    @Nullable
    String getSourceName();

    @Nullable
    GeoLocation getStartLocation();

    /**
     * In RouteImpl this is true when any route point carries altitude, whatever the ascent value.
     */
    boolean hasClimbs();

    int getAscent();

    int getDescent();

    /**
     * @return true if the route is a loop
     */
    boolean isLoop();

    /**
     * The raw number of getClimbDistance, or null when that is null.
     */
    @Nullable
    Double getClimbDistanceValue();

    @NonNull
    Date getCreatedAt();
}
