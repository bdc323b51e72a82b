/*
 * Lets the user pick a destination on a map and sends a route to it to the primary Bolt device. A
 * destination comes from a map tap, a tap on a saved-location marker, the start coordinates passed
 * to newInstance, or routeToDestination. beginRoutingRequest asks for directions from the current
 * GPS fix, draws the result as a polyline and shows a footer with name, address and distance.
 * onSelectClicked turns the drawn polyline and the direction steps into an imported temporary
 * route and sends its id to the device. Shared state (destination, directionsRequest,
 * directionsResult, savedPois, pendingMarkerPois, roamConnected) is written by the callbacks, and
 * refreshView redraws footer, markers, busy indicator and select button from it. Listeners and GPS
 * are attached in onStart and detached in onStop, and the host activity is reached through the
 * RouteHost interface.
 */
package com.ralrevio.boltcompanion.ui.routes;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.fit.session.StdFormatter;
import app.ui.dialog.SnackbarHelper;
import app.cloud.CloudPoi;
import app.routes2.Directions;
import app.routes2.DirectionsRequest;
import app.routes2.RouteImportUtils;
import app.routes2.RoutePoint;
import app.route.sync.CoursePoint;
import app.route.sync.RouteImpl;
import app.util2.ListWrapper;
import app.log.Log2;
import app.util.DisplayUtils;
import sensor.gps.GpsConnector;
import com.mapbox.geojson.Point;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.ui.BCSendSetRouteHelper;
import com.ralrevio.boltcompanion.ui.BoltDialogs;
import com.ralrevio.crux.route.CruxRouteResultType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.map.StdMapView;
import com.ralrevio.support.map.StdMapViewObjectManager;
import com.ralrevio.support.map.MapBoxGeocoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses can override usesReverseGeocode to hand tapped points to the host instead of routing
 * them, and isSelectHidden to suppress the select button.
 */
public class RouteTakeMeToFragment extends StdFragment {
    @NonNull
    public static final String TAG = "BCRouteTakeMeToFragment";

    /**
     * Map object key for the route polyline; onPolylineAdded compares incoming keys against the
     * same literal, so both must stay equal.
     */
    @NonNull
    protected static final String ROUTE_LINE_KEY = "TAKE_ME_TO_ROUTE";
    /**
     * Used bare to hide all saved markers at once, and as a prefix joined with a POI token to form
     * each saved marker's own key.
     */
    @NonNull
    protected static final String SAVED_MARKER_KEY = "SavedLocationMarker";
    @Nullable
    protected StdMapView mapView3;
    @Nullable
    private FloatingActionButton selectButton;
    /**
     * Captured by onPolylineAdded for the route key only; onSelectClicked reads its points to
     * build the route sent to the device.
     */
    @Nullable
    private PolylineOptions routeOptions;
    @Nullable
    private ProgressBar busyIndicator;
    @Nullable
    private ConstraintLayout footerLayout;
    @Nullable
    private TextView footerLine1;
    @Nullable
    private TextView footerLine2;
    @Nullable
    private TextView footerLine3;
    @Nullable
    private ImageView mFooterSLIcon;
    /**
     * A route send that reports success ends the routing flow through the host; failures are only
     * logged here.
     */
    @NonNull
    private final BCSendSetRouteHelper setRouteHelper = new BCSendSetRouteHelper() {

        @Override
        protected void onSetRouteResult(int result) {
            Log2.verboseWith(TAG, "<< BCSendSetRouteHelper onSetRouteResult", CruxRouteResultType.toString(result));
            if (CruxRouteResultType.success(result)) {
                getRouteHost().finishRouting();
            }
        }
    };
    /**
     * POI currently being routed to. beginRoutingRequest sets it, the heart button may replace it,
     * and onSelectClicked clears it.
     */
    @Nullable
    private CloudPoi destination;
    /**
     * True while a reverse geocode is outstanding, so refreshView keeps the busy indicator shown.
     */
    private boolean geocoding;
    @NonNull
    private final GpsConnector locationHelper = new GpsConnector();
    /**
     * Starts from the fragment arguments and is updated by boltListener; it switches the heart
     * icon, the saved-location markers and the select button offset.
     */
    private boolean roamConnected = false;
    /**
     * Optional coordinates from the arguments, consumed once as a map tap in onResume.
     */
    private LatLng startLatLng = null;
    /**
     * Non-null only while a directions fetch is pending; the response callback compares against it
     * to drop stale answers.
     */
    @Nullable
    private DirectionsRequest directionsRequest = null;
    @Nullable
    private Directions directionsResult = null;
    /**
     * Set in onMapReady; until then refreshView skips all marker work.
     */
    private boolean mapReady = false;
    /**
     * Refilled asynchronously by reloadPois; each entry gets a marker or has its marker hidden in
     * refreshView.
     */
    @NonNull
    private List<CloudPoi> savedPois = new ArrayList<>();
    /**
     * Deleted POIs whose markers refreshView must hide once; the list is cleared after that pass.
     */
    @NonNull
    private List<CloudPoi> pendingMarkerPois = new ArrayList<>();
    @NonNull
    private final CloudPoi.PoiChangeReceiver poiListener = new CloudPoi.PoiChangeReceiver() {

        @Override
        protected void onPoiChanged(int id, @Nullable String source) {
            Log2.verboseWithArgs(TAG, "<< CloudPoi onPoiChanged", id, source);
            // Changes this fragment committed itself pass TAG as the source, so they are skipped
            // here.
            if (TAG.equals(source)) {
                return;
            }
            CloudPoi.queryById(id, new CloudPoi.PoiUpdateCallback() {
                @Override
                public void onResult(@Nullable CloudPoi result) {
                    boolean matched = false;
                    if (result != null) {
                        if (destination != null) {
                            // The change matches the destination when the tokens are equal or when
                            // both coordinates are exactly equal.
                            matched = destination.getToken().equals(result.getToken())
                                    | (destination.getLatDeg() == result.getLatDeg()
                                    && destination.getLonDeg() == result.getLonDeg());
                        }
                        // Queued so the next refreshView hides the marker of the deleted POI.
                        if (result.isDeleted()) {
                            pendingMarkerPois.add(result);

                            // A deleted saved location matching the destination turns it back into a custom location
                            if (matched && destination.getPoiType() == 0) {
                                destination.setPoiType(1);
                            }
                        } else {
                            // Keeps the footer name in step with a rename made elsewhere.
                            if (matched) {
                                destination.setName(result.getName());
                            }
                        }
                    }
                    // Runs even when the lookup returned null, so markers are rebuilt after any
                    // foreign change.
                    reloadPois();
                }
            });
        }
    };
    @NonNull
    private final PrimaryBoltManager.PrimaryBoltChangedReceiver boltListener = new PrimaryBoltManager.PrimaryBoltChangedReceiver() {
        @Override
        protected void onPrimaryBoltChanged() {
            PrimaryBoltManager tmbManager = PrimaryBoltManager.getInstance();
            BoltDevice primaryBolt = tmbManager.getPrimaryBolt(true);
            // Losing the device, or a device without feature 18, ends the routing flow instead of
            // refreshing.
            if (primaryBolt == null) {
                Log2.error(TAG, "onPrimaryBoltChanged in " + TAG + ", no bolt");
                getRouteHost().finishRouting();
                return;
            } else if (!primaryBolt.isFeatureSupported(18)) {
                Log2.error(TAG, "onPrimaryBoltChanged in " + TAG + ", routing not supported");
                getRouteHost().finishRouting();
                return;
            } else {
                // roamConnected follows whether the device type equals 4.
                roamConnected = primaryBolt.getType() == 4;
            }
            refreshView();
        }
    };

    /**
     * Removes a leading name from an address. For prefix "Cafe" and input "Cafe, 1 Main St",
     * substring gives ", 1 Main St", the comma is dropped and trimming gives "1 Main St". A null
     * input gives "", a null prefix returns the input unchanged, and an input without the prefix
     * is returned as is.
     */
    @NonNull
    private String stripNamePrefix(@Nullable String prefix, @Nullable String input) {
        String name;
        if (prefix == null) {
            name = input == null ? "" : input;
        } else if (input == null) {
            name = "";
        } else if (input.startsWith(prefix)) {
            String temp = input.substring(prefix.length()).trim();
            if (temp.startsWith(",")) {
                temp = temp.substring(1);
            }
            name = temp.trim();
        } else {
            name = input;
        }
        return name;
    }

    /**
     * Starts a directions fetch from lastPoint to the destination's coordinates, cancelling any
     * fetch still pending. The destination is stored and the old result cleared first, so until
     * the answer arrives refreshView hides the footer and select button and shows the busy
     * indicator.
     */
    private void beginRoutingRequest(@NonNull LatLng lastPoint, @NonNull CloudPoi destination) {
        if (directionsRequest != null) {
            directionsRequest.cancel();
        }
        getRouteHost().resetToolbar();
        directionsRequest = new DirectionsRequest(lastPoint, new LatLng(destination.getLatDeg(), destination.getLonDeg()));
        Log2.verbose(TAG, ">> StdMapBoxDirectionsReq fetchDirectionsAsync in beginRoutingRequest");
        RouteTakeMeToFragment.this.destination = null;
        directionsResult = null;
        RouteTakeMeToFragment.this.destination = destination;

        directionsRequest.fetchAsync(new DirectionsRequest.DirectionsCallback() {
            @Override
            public void onRouteFetched(@NonNull DirectionsRequest originalRequest, @NonNull Directions result) {
                Log2.verboseWith(TAG, "<< StdMapBoxDirectionsReq onStdMapBoxDirectionsRsp in beginRoutingRequest", result);
                // A newer call or onStop has replaced or cleared directionsRequest, so this answer
                // belongs to an abandoned request and is ignored.
                if (!originalRequest.equals(directionsRequest)) {
                    Log2.warn(TAG, "onStdMapBoxDirectionsRsp no longer current request");
                } else {
                    // Clearing the request lets refreshView hide the busy indicator again.
                    directionsRequest = null;
                    RouteTakeMeToFragment.this.directionsResult = result;
                    if (mapView3 == null) {
                        Log2.error(TAG, "onStdMapBoxDirectionsRsp mStdMapView is null");
                    } else {
                        // Following the current location would move the camera away from the route
                        // just drawn.
                        mapView3.setFollowCurrentLocation(false);
                        StdMapViewObjectManager mapObjectManager = mapView3.getObjectManager();
                        String key = ROUTE_LINE_KEY;
                        // The geometry is added under ROUTE_LINE_KEY; onPolylineAdded keeps the
                        // options of a polyline reported with that key for onSelectClicked.
                        mapObjectManager.addPolylineFromPath(key, result.getGeometry());
                        // With roamConnected set, all saved-location markers are hidden while a
                        // route is shown.
                        if (roamConnected) {
                            mapView3.getObjectManager().hideMarkers(SAVED_MARKER_KEY, true);
                        }
                        // The name falls back to the last named street of the route, then to the
                        // custom destination text. It is applied only to a destination whose name
                        // is still empty, such as a tapped point, which starts with an empty name.
                        String destStr = getLastStreetName(RouteTakeMeToFragment.this.directionsResult);
                        if (destStr == null) {
                            destStr = getStringRes(R.string.Custom_Destination);
                        }
                        if (RouteTakeMeToFragment.this.destination != null && RouteTakeMeToFragment.this.destination.getName().length() == 0) {
                            RouteTakeMeToFragment.this.destination.setName(destStr);
                        }
                        refreshView();
                    }
                }
            }
        });
        refreshView();
    }

    @NonNull
    public static RouteTakeMeToFragment newInstance( boolean isRoamConnected, @Nullable LatLng latLng) {
        RouteTakeMeToFragment arg = new RouteTakeMeToFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isRoamConnected", isRoamConnected);
        bundle.putParcelable("latLonValue", latLng);
        arg.setArguments(bundle);
        return arg;
    }

    /**
     * Returns the first POI whose coordinates exactly equal latLng, or null. Exact double
     * comparison works here because marker positions are built from the same POI coordinates.
     */
    @Nullable
    private CloudPoi findPoiAt(@NonNull List<CloudPoi> queryResult, @NonNull LatLng latLng) {
        boolean sameLat;
        boolean sameLon;
        for (CloudPoi poi : queryResult) {
            sameLat = poi.getLatDeg() == latLng.getLatitude();
            sameLon = poi.getLonDeg() == latLng.getLongitude();
            if (sameLat && sameLon) {
                return poi;
            }
        }
        return null;
    }

    /**
     * Walks the steps from last to first and returns the first non-empty name. For step names
     * "Main St", "", "" the loop stops at index 0 and returns "Main St". It returns null when
     * there are no steps or every name is empty.
     */
    @Nullable
    private String getLastStreetName(@NonNull Directions result) {
        List<CoursePoint> cp = result.getSteps();
        if (cp.isEmpty()) {
            Log2.info(TAG, "getLastStreetName coursePoints is empty");
            return null;
        }
        String lastStreetName = "";
        for (int i = cp.size() - 1; i >= 0; --i) {
            lastStreetName = cp.get(i).getName();
            if (!TextUtils.isEmpty(lastStreetName)) break;
        }
        if (TextUtils.isEmpty(lastStreetName)) {
            Log2.info(TAG, "getLastStreetName lastStreetName is empty");
            return null;
        }
        return lastStreetName;
    }

    /**
     * Toggles the destination between custom and saved. The snackbar tells the user which way it
     * went, or that no destination is set yet.
     */
    private void onHeartButtonClicked() {
        View view = getView();
        if (view == null) {
            Log2.error(TAG, "onHeartButtonClicked view is null");
            return;
        }
        String msg;
        if (destination == null) {
            msg = getStringRes(R.string.routes_Take_me_to_Destination_not_set);

            SnackbarHelper.show(getHostActivity(), view, msg, null, null);
            return;
        }
        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "onHeartButtonClicked activity null");
            return;
        }

        // By the existing comments, type 1 is a custom location and type 0 a saved location.
        if (destination.getPoiType() == 1) {
            // Changing POI type to a saved location
            destination.setPoiType(0);
            // Committing with TAG as the source makes poiListener skip the change this fragment
            // made itself.
            destination.commit(-1, TAG);

            msg = getStringRes(R.string.routes_location_saved);
            SnackbarHelper.show(getHostActivity(), view, msg, null, null);
        }
        else {
            //marking poi as "deleted" and creating a new CUSTOM_LOCATION poi
            CloudPoi previousCloudPoi = new CloudPoi(1, destination.getName(), destination.getAddress(), destination.getLatDeg(), destination.getLonDeg());
            // A saved location is not converted in place. It is marked deleted and committed, and
            // a new type 1 copy with the same name, address and coordinates becomes the
            // destination.
            destination.markDeleted();
            destination.commit(-1, TAG);

            destination = previousCloudPoi;
            destination.commit(-1, TAG);
            msg = String.format(getStringRes(R.string.routes_saved_location_deleted), destination.getName());

            SnackbarHelper.show(getHostActivity(), view, msg, null, null);
        }
    }

    /**
     * Needs a live activity and a GPS fix, otherwise the tap is dropped. The tapped point becomes
     * a custom POI with an empty name and the "tapped location" text as its address.
     */
    private void onMapClick(@NonNull final LatLng sourceLatLng) {
        if (getLiveActivity() == null) {
            Log2.error(TAG, "onMapClick no activity");
            return;
        }
        Location lastLocation = locationHelper.getLocation(true);
        if (lastLocation == null) {
            Log2.error(TAG, "onMapClick no location");
            return;
        }
        LatLng lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        final CloudPoi tappedPoi = new CloudPoi(1,"",getStringRes(R.string.routes_Tapped_location),sourceLatLng.getLatitude(),sourceLatLng.getLongitude());
        // When reverse geocoding is on, no route is fetched here; the resolved POI is handed to
        // the host through onDestinationSelected.
        if (usesReverseGeocode()) {
            geocoding = true;
            MapBoxGeocoder.reverseGeocode(Point.fromLngLat(tappedPoi.getLonDeg(), tappedPoi.getLatDeg()), new MapBoxGeocoder.GeocodeCallback() {
                @Override
                public void onAddressResolved(@Nullable String result) {
                    Log2.infoWith(TAG, "<< StdMapBoxGeocodeCallback onStdMapBoxReverseGeocodeAddress", result);
                    geocoding = false;
                    if (result != null) {
                        tappedPoi.setAddress(result);
                    }
                    refreshView();
                    getRouteHost().onDestinationSelected(tappedPoi);
                }
            });
            // geocoding is already true at this point, so this refresh shows the busy indicator.
            refreshView();
        }
        else {
            beginRoutingRequest(lastLatLng, tappedPoi);
        }
    }

    /**
     * Commits a custom destination, keeps its name for the route, and clears destination, all
     * before the checks below. It then needs a connected device, directions and polyline points.
     * The points become RoutePoints, and the route is imported with the direction distance and
     * steps and sent to the device by its id.
     */
    private void onSelectClicked() {
        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "onSelectClicked no activity");
            return;
        }
        String destinationName = getStringRes(R.string.Custom_Destination);
        CloudPoi poi = this.destination;
        if (poi != null) {
            if(poi.getPoiType() == 1) {
                destination.commit(-1, TAG);
            }
            destinationName = destination.getName();
            destination = null;
        }
        PrimaryBoltManager primaryBoltManager = PrimaryBoltManager.getInstance();
        if (!primaryBoltManager.hasPrimaryBolt()) {
            Log2.error(TAG, "onSelectClicked no connection");
            BoltDialogs.showElemntNotFound(activity);
            return;
        }
        if (directionsResult == null) {
            Log2.error(TAG, "onSelectClicked no directions");
            showToast(R.string.Failed_to_select_route);
            return;
        }
        PolylineOptions polylineOptions = this.routeOptions;
        if (polylineOptions == null) {
            Log2.error(TAG, "onSelectClicked no route points");
            showToast(R.string.Failed_to_select_route);
            return;
        }
        List<LatLng> latLngs = polylineOptions.getPoints();
        if (latLngs == null) {
            Log2.error(TAG, "onSelectClicked no route points");
            showToast(R.string.Failed_to_select_route);
            return;
        }
        // Sized up front because each polyline point becomes exactly one RoutePoint, in the same
        // order.
        List<RoutePoint> routePoints = new ArrayList<>(latLngs.size());
        for (LatLng latLng : latLngs) {
            routePoints.add(new RoutePoint(latLng.getLatitude(), latLng.getLongitude()));
        }
        ListWrapper routePointList = new ListWrapper<>(routePoints);

        Log2.verbose(TAG, ">> StdRouteImportUtils createImportTmpRouteAsync in onSelectClicked");
        RouteImportUtils.createImportTmpRouteAsync(activity, directionsResult.getDistance(), routePointList, directionsResult.getSteps(), destinationName, new RouteImportUtils.ImportCallback() {

            @Override
            public void onImported(@Nullable RouteImpl route) {
                Log2.verbose(TAG, "<< StdRouteImportUtils onComplete in onSelectClicked");
                // The import finishes asynchronously, so the activity and the device are looked up
                // again.
                Activity activity = getLiveActivity();
                if (activity == null) {
                    Log2.error(TAG, "onSelectClicked no activity");
                } else if (route == null) {
                    Log2.error(TAG, "onSelectClicked no route");
                } else {
                    BoltDevice primaryBolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
                    if (primaryBolt == null) {
                        Log2.error(TAG, "onSelectClicked no bolt");
                        return;
                    }
                    Log2.verboseWith(TAG, "onSelectClicked sendSetRouteInfo", route);
                    int result = setRouteHelper.sendRouteById(primaryBolt, route.getCruxRouteId(), false, 0L);
                    Log2.verboseOrError(TAG, !BCSendSetRouteHelper.RouteResultCodes.isSuccess(result), "onSelectClicked sendSetRouteInfo", BCSendSetRouteHelper.RouteResultCodes.describe(result));
                    // Codes 1 and 2 both show the device-not-found dialog; any other code is only
                    // logged.
                    if (result == 1) {
                        BoltDialogs.showElemntNotFound(activity);
                    } else if (result == 2) {
                        BoltDialogs.showElemntNotFound(activity);
                    }
                }
            }

        });
    }

    /**
     * Redraws the whole view from the shared state and returns early without a live activity. The
     * footer shows only when both a directions result and a destination exist.
     */
    private void refreshView() {
        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "refreshView no activity");
            return;
        }

        if (directionsResult == null || destination == null) {
            footerLayout.setVisibility(View.GONE);
        } else {
            double distValue = directionsResult.getDistance();

            footerLayout.setVisibility(View.VISIBLE);
            String line = destination.getName();

            // Strip the name prefix from the address
            String line2 = stripNamePrefix(line, destination.getAddress());
            footerLine1.setText(line);
            footerLine2.setText(line2);

            // A negative distance means none is known, so the third footer line is left as it was.
            if (distValue >= 0.0) {
                String line3 = StdFormatter.getFormatterFor(0).formatValueWithUnitsString(CruxDataType.DISTANCE, distValue, "[v] [U]");
                footerLine3.setText(line3);
            }

            if (roamConnected) {
                if (mFooterSLIcon != null && mFooterSLIcon.getVisibility() != View.VISIBLE) {
                    mFooterSLIcon.setVisibility(View.VISIBLE);
                }

                // Type 0 (saved) gets a filled blue heart and other types an outlined grey one;
                // tapping it runs onHeartButtonClicked.
                if (destination.getPoiType() == 0) {
                    mFooterSLIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_heart_grey));
                    mFooterSLIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.wahoo_blue)));
                }
                else {
                    mFooterSLIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_heart_outline));
                    mFooterSLIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.grey_3)));
                }
            } else if (mFooterSLIcon != null && mFooterSLIcon.getVisibility() == View.VISIBLE) {
                mFooterSLIcon.setVisibility(View.GONE);
            }
        }

        if (mapView3 != null && mapReady) {
            StdMapViewObjectManager mapObjectManager = mapView3.getObjectManager();
            String markerKey;
            // Markers of deleted POIs are hidden before the saved list is drawn.
            if (pendingMarkerPois.size() > 0) {
                for (CloudPoi pendingMarkerPoi : pendingMarkerPois) {
                    markerKey = SAVED_MARKER_KEY + pendingMarkerPoi.getToken();
                    mapObjectManager.hideMarkers(markerKey, false);
                }
                pendingMarkerPois.clear();
            }

            for (CloudPoi item : savedPois) {
                markerKey = SAVED_MARKER_KEY + item.getToken();
                // A saved POI gets a heart marker only when roamConnected is set and its type is
                // not 1; otherwise its marker is hidden.
                if (roamConnected && item.getPoiType() != 1) {
                    mapObjectManager.addMarkerAt(activity, markerKey, item.getLatDeg(), item.getLonDeg(), R.drawable.ic_saved_location_marker_heart);
                } else {
                    mapObjectManager.hideMarkers(markerKey, false);
                }
            }
        }

        // 4 and 0 are Android's INVISIBLE and VISIBLE values: the indicator shows while a
        // directions fetch or a geocode is pending.
        int busyVisibility = this.directionsRequest == null && !this.geocoding ? 4 : 0;
        busyIndicator.setVisibility(busyVisibility);
        if (directionsResult != null) {
            selectButton.show();
            if (roamConnected) {
                // When roamConnected is set the select button is lifted by 50 dp, converted to
                // pixels for this screen.
                int roamViewGap = DisplayUtils.dpToPx(activity, -50);
                selectButton.setTranslationY((float) roamViewGap);
            } else {
                selectButton.setTranslationY(0);
            }
        } else {
            selectButton.hide();
        }

        // Checked last so that a subclass hiding the button overrides the show above.
        if (isSelectHidden()) {
            selectButton.hide();
        }
    }

    /**
     * Triggers a reload of poi
     */
    private void reloadPois() {
        // Cleared right away and refilled when the query answers, so for a short time no saved
        // markers are known.
        savedPois.clear();

        CloudPoi.queryUpdated(false, new CloudPoi.PoiQuery() {
            @Override
            public void onResult(@NonNull List<CloudPoi> result) {
                if (getLiveActivity() == null) {
                    Log2.error(TAG, "onComplete in reloadPois activity null");
                    return;
                }
                savedPois.addAll(result);
                refreshView();
            }
        });
    }

    /**
     * Public entry point for a destination chosen elsewhere; routes from the current GPS fix. It
     * returns without effect when there is no live activity or no fix.
     */
    public void routeToDestination(@NonNull CloudPoi destination) {
        if (getLiveActivity() == null) {
            Log2.error(TAG, "routeSelectedDestination no activity");
            return;
        }

        Location lastLocation = locationHelper.getLocation(true);
        if (lastLocation == null) {
            Log2.error(TAG, "routeSelectedDestination no location");
            return;
        }

        LatLng lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        beginRoutingRequest(lastLatLng, destination);
    }

    @Override
    protected void refreshData() {
        if (mapView3 != null) {
            mapView3.onMapMoved();
        }
    }

    @Override
    protected void onMapClicked(@NonNull LatLng latLng) {
        Log2.verbose("<< StdMapView onStdMapViewClick", latLng);
        onMapClick(latLng);
    }

    /**
     * Decides in onMapClick between routing a tapped point at once and geocoding it for the host
     * first.
     */
    protected boolean usesReverseGeocode() {
        return false;
    }

    @Override
    @Nullable
    protected StdMapView createMapView() {
        return mapView3;
    }

    @Override
    protected void onPolylineAdded(@NonNull String key, @NonNull PolylineOptions polylineOptions) {
        Log2.infoWith(TAG, "onStdMapViewPolylineAdded", key);
        if (!key.equals("TAKE_ME_TO_ROUTE")) {
            Log2.errorWith(TAG, "onStdMapViewPolylineAdded polyline not handled", key);
            return;
        }
        this.routeOptions = polylineOptions;
    }

    @Override
    protected void onMapReady(@NonNull StdMapView stdMapView) {
        stdMapView.configure(StdMapView.buildConfigBundle(
                false,
                false,
                true,
                false,
                true,
                true,
                null,
                -1,
                null,
                false));
        mapReady = true;
        if (mapView3 != null) {
            StdMapViewObjectManager mapObjectManager = mapView3.getObjectManager();

            mapObjectManager.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(@NonNull Marker marker) {
                    final LatLng position = marker.getPosition();
                    if (position == null) {
                        Log2.error(TAG, "onMarkerClick null position returned from marker");
                        // Returning true tells Mapbox the click was handled, including when the
                        // position is missing.
                        return true;
                    } else {
                        CloudPoi.queryUpdated(false, new CloudPoi.PoiQuery() {
                            @Override
                            public void onResult(@NonNull List<CloudPoi> result) {
                                CloudPoi cloudPoi = findPoiAt(result, position);
                                if (cloudPoi == null) {
                                    Log2.error(TAG, "onMarkerClick cloudPoiDao is null");
                                    return;
                                }

                                Activity activity = getLiveActivity();
                                if (activity == null) {
                                    Log2.error(TAG, "onMarkerClick no activity");
                                    return;
                                }
                                Location lastLocation = locationHelper.getLocation(true);
                                if (lastLocation == null) {
                                    Log2.error(TAG, "onMarkerClick no location");
                                    return;
                                }

                                LatLng lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                                beginRoutingRequest(lastLatLng, cloudPoi);
                            }
                        });
                       return true;
                    }
                }
            });
        }
        refreshView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.info(TAG, "onCreate");
        Bundle options = getArgumentsOrNew();
        roamConnected = options.getBoolean("isRoamConnected");
        startLatLng = getArguments().getParcelable("latLonValue");
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup vg, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.bc_route_take_me_to_fragment, vg, false);
        if (ret == null) {
            Log2.error(TAG, "onCreateView unable to inflate layout");
            getRouteHost().finishRouting();

            return null;
        }
        Context context = ret.getContext();
        if (context == null) {
            Log2.error(TAG, "onCreateView context is null");
            return null;
        }

        ConstraintLayout mapLayout = (ConstraintLayout) ret.findViewById(R.id.brtmtf_map_layout);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mapLayout.getLayoutParams();
        if (layoutParams != null && vg != null) {
            layoutParams.height = vg.getHeight();
        }
        mapView3 = ret.findViewById(R.id.brtmtf_map);
        selectButton = ret.findViewById(R.id.brtmtf_select);
        busyIndicator = ret.findViewById(R.id.brtmtf_busy);

        footerLayout = ret.findViewById(R.id.brtmtf_footer_layout);
        footerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // intercept/swallow clicks on footer
            }
        });
        footerLine1 = ret.findViewById(R.id.brtmtf_footer_line1);
        footerLine2 = ret.findViewById(R.id.brtmtf_footer_line2);
        footerLine3 = ret.findViewById(R.id.brtmtf_footer_line3);

        mFooterSLIcon = ret.findViewById(R.id.brtmft_footer_sl_icon);
        // The heart icon toggles saved and custom locations via onHeartButtonClicked.
        mFooterSLIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeartButtonClicked();
            }
        });

        this.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectClicked();
            }
        });

        FloatingActionButton gotoMyLocationFAB = ret.findViewById(R.id.brtmtf_goto_my_location);
        gotoMyLocationFAB.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.gray1)));
        gotoMyLocationFAB.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white)));
        // Recenters the map on the user; does nothing before the map view is bound.
        gotoMyLocationFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapView3 != null) {
                    mapView3.goToMyLocation();
                }
            }
        });

        return ret;
    }

    @Override
    public void onDestroy() {
        getRouteHost().releaseRouting();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log2.verbose(TAG, "onResume");
        super.onResume();
        if (startLatLng != null) {
            onMapClicked(startLatLng);
            getRouteHost().resetRouting();
            startLatLng = null;
        }
        reloadPois();
    }

    @Override
    public void onStart() {
        Log2.verbose(TAG, "onStart");
        super.onStart();
        Activity activity = getHostActivity();
        setRouteHelper.attach(activity);
        boltListener.attach(activity);
        poiListener.attach(activity);
        locationHelper.start(activity, null);
        getRouteHost().attachRouting();
    }

    @Override
    public void onStop() {
        Log2.verbose(TAG, "onStop");
        super.onStop();
        if (directionsRequest != null) {
            directionsRequest.cancel();
            directionsRequest = null;
        }
        boltListener.detach();
        poiListener.detach();
        setRouteHelper.detach();
        locationHelper.stop();
        getRouteHost().resetRouting();
        getRouteHost().resetToolbar();
    }

    @NonNull
    protected RouteHost getRouteHost() {
        Activity activity = getLiveActivity();
        if (activity instanceof RouteHost) {
            return (RouteHost) activity;
        } else {
            Log2.error(TAG, "getParent no parent");
            return new RouteHost() {
                @Override
                public void resetRouting() {
                }

                @Override
                public void finishRouting() {
                }

                @Override
                public boolean onDestinationSelected(@NonNull CloudPoi destination) {
                    return false;
                }

                @Override
                public void releaseRouting() {
                }

                @Override
                public void resetToolbar() {
                }

                @Override
                public void attachRouting() {
                }

                @Override
                public void detachRouting() {
                }
            };
        }
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Hook for subclasses; returning true keeps the select button hidden even with a route.
     */
    protected boolean isSelectHidden() {
        return false;
    }

    /**
     * Implemented by the host activity: attachRouting runs in onStart, resetRouting in onResume
     * and onStop, releaseRouting in onDestroy, and finishRouting when a route is sent or the
     * device is lost.
     */
    public interface RouteHost {
        void attachRouting();

        void detachRouting();

        void resetRouting();

        void releaseRouting();

        void finishRouting();

        void resetToolbar();

        boolean onDestinationSelected(@NonNull CloudPoi destination);
    }
}
