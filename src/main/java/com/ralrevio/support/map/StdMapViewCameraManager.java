/*
 * Controls a Mapbox map's camera, either following the current location or fitting the view to the
 * shown markers, polylines and optionally the user. Subclasses supply the map, the current
 * location and the object manager. Callers report events such as the go-to button, map scrolls and
 * object changes. These flip the follow flag and move the camera. Every move goes through
 * moveCamera, which skips the move while the map is absent and never animates the first one. Route
 * fitting computes bounds in a TimedAsyncTask, and only the latest task may apply its result.
 */
package com.ralrevio.support.map;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.List;

import app.averaging.RunningStats;
import app.log.Log2;
import app.util.TimedAsyncTask;

/**
 * Camera management
 * <p>
 * See {@link MapUtils}.
 */
public abstract class StdMapViewCameraManager {

    @NonNull
    private static final String TAG = "StdMapViewCameraManager";

    //-----------------------------------------------------------------
    // Camera 
    //-----------------------------------------------------------------

    boolean mFollowCurrentLocation; // Track user's location?

    /**
     * While the user's location is shown, fitting the camera to the objects keeps it in view too.
     */
    boolean showUser;

    /**
     * Set by the first moveCamera call that finds a map, so that first positioning is always
     * instant even when animation was asked for.
     */
    private boolean mCameraPositioned;

    /**
     * The most recent route-fitting task; a newer call replaces it, and older tasks then find they
     * no longer match and discard their bounds.
     */
    @Nullable
    private TimedAsyncTask<Void, Void, LatLngBounds> mRouteTask;

    /**
     * Handed to markersExcludingPrefix when picking markers to fit; null until setRouteFilter is
     * called.
     */
    @Nullable
    private String routeFilter = null;

    StdMapViewCameraManager() {
    }

    @Nullable
    protected abstract LatLng getCurrentLocation();

    @NonNull
    protected abstract StdMapViewObjectManager getOverlayProvider();

    @Nullable
    protected abstract MapboxMap getMapboxMap();

    /**
     * Centers the camera on the current location. A negative zoom level keeps the current zoom,
     * zero uses the default zoom.
     *
     * @return false if no current location is known
     */
    private boolean moveCameraToCurrentLocation(int zoomLevel, boolean animate) {
        Log2.debug(TAG, "moveCameraToCurrentLocation", zoomLevel);

        // Without a location nothing moves and false is returned, which lets onObjectsAddRemoved
        // fall back to fitting the route.
        final LatLng latLng = getCurrentLocation();

        if (latLng == null) {
            Log2.error(TAG, "moveCameraToCurrentLocation no location");
            return false;
        }

        final CameraUpdate update;

        // For example -1 keeps the map's zoom and only recentres, 0 uses zoom 15, and 12 uses zoom
        // 12.
        if (zoomLevel < 0) {
            update = CameraUpdateFactory.newLatLng(latLng);
        } else if (zoomLevel == 0) {
            update = CameraUpdateFactory.newLatLngZoom(latLng, 15);
        } else {
            update = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
        }
        moveCamera(update, animate);
        return true;
    }


    /**
     * Computes, in the background, the bounds of the markers returned for the route filter and of
     * all polylines, then moves the camera to fit them.
     *
     * @see #moveCamera(CameraUpdate, boolean)
     */
    @SuppressLint("StaticFieldLeak")
    private void moveCameraToIncludeRoute(final boolean animate) {
        // Markers, polylines and the user location are gathered here, before the task starts, so
        // the background step works only on these locals.
        final StdMapViewObjectManager objectManager = getOverlayProvider();

        final List<StdMapViewMarker> markers = objectManager.markersExcludingPrefix(routeFilter);

        final List<PolylineOptions> polylines = objectManager.getPolylineOptions();

        // Null when showUser is off or no location is known, so the user then does not widen the
        // bounds.
        final LatLng userLocation = showUser ? getCurrentLocation() : null;

        mRouteTask = new TimedAsyncTask<Void, Void, LatLngBounds>(TAG, "moveCameraToIncludeRoute") {
            @Override
            @Nullable
            protected LatLngBounds onBackground(@NonNull Void[] voids) {
                // Each point is added as longitude first, then latitude; markers, the user and
                // every polyline vertex all feed the same stats, and null positions are skipped.
                RunningStats rs = new RunningStats();

                for (StdMapViewMarker marker : markers) {
                    LatLng latLng = marker.getPosition();
                    if (latLng != null) {
                        rs.add2(latLng.getLongitude(), latLng.getLatitude());
                    }
                }

                if (userLocation != null) {
                    rs.add2(userLocation.getLongitude(), userLocation.getLatitude());
                }

                for (PolylineOptions polyline : polylines) {
                    List<LatLng> latLngs = polyline.getPoints();
                    if (latLngs != null) {
                        for (LatLng latLng : latLngs) {
                            if (latLng != null) {
                                rs.add2(latLng.getLongitude(), latLng.getLatitude());
                            }
                        }
                    }
                }

                return MapUtils.computeBounds(rs);
            }

            @Override
            protected void onComplete(@Nullable LatLngBounds latLngBounds, boolean cancelled) {
                // Another call has replaced this task, so its result is dropped to keep a stale
                // fit from overriding a newer one.
                if (!this.equals(mRouteTask)) {
                    Log2.warn(TAG(), "onComplete task superseded");
                    return;
                }
                mRouteTask = null;

                Log2.verboseOrError(TAG(), (latLngBounds != null), "onComplete", latLngBounds);
                // Null bounds leave the camera and the follow flag untouched.
                if (latLngBounds == null) {
                    return;
                }

                // Showing the route, so stop following the current location
                mFollowCurrentLocation = false;

                // Zero padding fits the bounds edge to edge.
                final CameraUpdate update = CameraUpdateFactory
                        .newLatLngBounds(latLngBounds, 0);
                moveCamera(update, animate);
            }
        };
        mRouteTask.start();
    }


    void moveCamera(@NonNull CameraUpdate update, boolean animate) {
        MapboxMap mapboxMap = getMapboxMap();
        if (mapboxMap == null) {
            Log2.warn(TAG, "moveCamera MapboxMap not ready yet");
            return;
        }

        boolean doAnimate = animate;

        // The first successful move clears the animate request, so the map jumps straight to its
        // starting view.
        if (!mCameraPositioned) {
            // This is our initial camera positioning
            mCameraPositioned = true;
            doAnimate = false;
        }

        if (doAnimate) {
            mapboxMap.animateCamera(update);
        } else {
            mapboxMap.moveCamera(update);
        }
    }

    /**
     * Padding is passed through unchanged to the bounds update; this goes through moveCamera like
     * every other move, so the first-move rule applies.
     */
    public void moveCameraToBounds(@NonNull LatLngBounds latLngBounds, boolean animate, int padding) {
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(latLngBounds, padding);
        moveCamera(update, animate);
    }

    /**
     * Click on the 'go to' button: starts tracking the current location if possible, otherwise
     * zooms to show all objects.
     */
    protected void onGoToClicked(boolean trackingButtonExists, int objectCount) {
        // Tracking wins only when the button exists and tracking is off. A second press while
        // already following falls through to zoom-to-all if there are objects.
        if (trackingButtonExists && !mFollowCurrentLocation) {
            Log2.verbose(TAG, "onGoToClicked enabling camera tracking");
            mFollowCurrentLocation = true;

            // Zero means the default zoom of 15.
            moveCameraToCurrentLocation(0, true);
        } else if (objectCount > 0) {
            Log2.verbose(TAG, "onGoToClicked zoom to all");
            mFollowCurrentLocation = false;
            moveCameraToIncludeRoute(true);
        } else {
            Log2.verbose(TAG, "onGoToClicked nothing to do");
        }
    }

    /**
     * Called when the map is scrolled; stops following the current location.
     */
    void onMapScroll() {
        // A user scroll ends tracking, so the next object update does not pull the camera back.
        if (mFollowCurrentLocation) {
            Log2.verbose(TAG, "onMapScroll disabling camera tracking");
            mFollowCurrentLocation = false;
        }
    }

    void onObjectsAddRemoved() {
        Log2.verbose(TAG, "onObjectsAddRemoved mIsFollowCurrentLocation=" + mFollowCurrentLocation);

        // While following, the camera recentres on the user; if no location is known it fits the
        // route instead, and that fit turns following off.
        if (mFollowCurrentLocation) {
            boolean moved = moveCameraToCurrentLocation(0, false);
            if (!moved) {
                Log2.warn(TAG, "onObjectsAddRemoved moveCameraToCurrentLocation FAILED, revert to moveCameraToIncludeRoute");
                moveCameraToIncludeRoute(true);
            }
        } else {
            moveCameraToIncludeRoute(true);
        }
    }

    void onObjectsUpdated() {
        Log2.verbose(TAG, "onObjectsUpdated mIsFollowCurrentLocation=" + mFollowCurrentLocation);

        // Unlike add or remove, an update while not following leaves the camera alone, and a
        // missing location here is ignored.
        if (mFollowCurrentLocation) {
            moveCameraToCurrentLocation(0, false);
        }
    }

    /**
     * @see #moveCameraToIncludeRoute
     */
    public void setRouteFilter(@Nullable String routeFilter) {
        // Only read when a route fit starts, so the new filter applies from the next fit.
        this.routeFilter = routeFilter;
    }

    protected void setFollowCurrentLocation(boolean follow) {
        mFollowCurrentLocation = follow;
    }
}
