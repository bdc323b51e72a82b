/*
 * Shows one route, identified by the route id stored in the fragment arguments, as a map, a
 * summary header and an elevation chart, and lets the user send it to the primary BoltDevice in
 * either direction. The map view is handed to StdFragment through createMapView and configured
 * with the route id in onMapReady. When onPolylineChanged delivers the RouteImpl, refreshView
 * fills the header and chart and reveals the views. The reversed flag is shared by the header, the
 * chart, the map markers and the send call. The send helper and the connection listener are
 * attached in onStart and detached in onStop, and the select button's enabled state follows
 * isBoltReady.
 */
package com.ralrevio.boltcompanion.ui.routes;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.units.Distance;
import app.log.Log2;
import app.route.sync.RouteImpl;
import app.config2.StdCfgManager;
import app.geo.StdLocationManager;
import app.routes2.RoutePoint;
import app.util2.ListWrapper;
import hardware.connector.DeviceStatus;

import com.github.mikephil.charting.data.Entry;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.ui.BCSendSetRouteHelper;
import com.ralrevio.boltcompanion.ui.BoltDialogs;
import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.crux.route.CruxRouteResultType;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.map.StdMapView;
import com.ralrevio.support.ui.common.UIElevationLineChart;
import com.ralrevio.support.view.ViewAnimations;

import java.util.ArrayList;

/**
 * Show details (map/path/details) of a route.
 */
public class BCRouteDetailsFragment extends StdFragment {
    private final static String logTag = "BCRouteDetailsFragment";

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // RouteSelectionListener
    // ///////////////////////////////////////////////////////////////////////////////////////////

    public interface RouteSelectionListener {

        void onRouteSelected();

    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Static Construction
    // ///////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    public static BCRouteDetailsFragment newInstance(@NonNull CruxRouteId cruxRouteId) {
        // The route id is written under the key cruxRouteId, the same key getRouteId reads back,
        // so both sides must change together.
        BCRouteDetailsFragment fragment = new BCRouteDetailsFragment();

        Bundle args = new Bundle();
        cruxRouteId.populateBundle(args, "cruxRouteId");
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    private CruxRouteId getRouteId() {
        Bundle args = getArguments();
        // Returns null when the fragment has no arguments, for example when it was not built
        // through newInstance; onMapReady then passes a null id to the map config.
        if (args == null) return null;


        return CruxRouteId.fromBundle(args, "cruxRouteId");
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // onCreate/onCreateView
    // ///////////////////////////////////////////////////////////////////////////////////////////

    @Override // Fragment
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override // Fragment
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log2.verbose(logTag, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // Clears any items already in the menu, so this screen adds no actions and only sets the
        // app bar title.
        if (menu != null) {
            menu.clear();
        }
        applyAppBarTitle(R.string.ROUTE_DETAIL);
    }

    @Nullable
    private StdMapView mapView4;

    @Nullable
    private BCRouteDetailHeader detailHeader;

    @Nullable
    private ProgressBar loadingBar;

    @NonNull
    private ImageButton reverseButton;

    @NonNull
    private Button selectButton;

    @Nullable
    private UIElevationLineChart elevationChart;

    @Override // Fragment
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_route_details_fragment, container, false);

        mapView4 = findView(view, R.id.bcrmf_map);
        mapView4.setLogTag(logTag);

        detailHeader = findView(view, R.id.bcrmf_detail_header);

        selectButton = findView(view, R.id.bcrmf_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onSelectButtonPressed();
            }
        });
        // The initial enabled state is computed once here; after that, only connection changes
        // reported to connectionListener update it.
        setSelectEnabled(isBoltReady());

        reverseButton = findView(view, R.id.bcrmf_select_reverse);
        reverseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(@NonNull View v) {
                onReverseButtonPressed();
            }
        });

        elevationChart = findView(view, R.id.bcrmf_climb_chart);

        loadingBar = findView(view, R.id.bcrmf_loading);

        return view;
    }

    @Override // Fragment
    public void onStart() {
        super.onStart();
        Activity activity = getHostActivity();
        // Attaching here and detaching in onStop keeps send results and connection callbacks to
        // the span between onStart and onStop.
        setRouteHelper.attach(activity);
        connectionListener.attach(activity);
    }

    @Override // Fragment
    public void onStop() {
        super.onStop();
        setRouteHelper.detach();
        connectionListener.detach();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // StdMapView (map support)
    // ///////////////////////////////////////////////////////////////////////////////////////////

    @Override // StdFragment
    @Nullable
    protected StdMapView createMapView() {
        return mapView4;
    }

    @Override // StdFragment
    protected void onMapReady(@NonNull StdMapView stdMapView) {
        Log2.verbose(logTag, "<< StdMapView onMapReady");
        CruxRouteId cruxRouteId = getRouteId();

        // The route id read from the arguments ties this map configuration to the route; the other
        // arguments are the same for every route.
        Bundle args = StdMapView.buildConfigBundle(false,
                false,
                false, true, true,
                true, null, -1,
                cruxRouteId, false);
        stdMapView.configure(args);
    }

    @Override // StdFragment
    protected void onPolylineChanged(@NonNull String label, @NonNull RouteImpl route) {
        Log2.verboseDetails(logTag, "<< StdMapView onRouteDecoded", label, route);
        // Stores the route for refreshView and both button handlers; until this runs, each of them
        // treats the route as missing.
        this.route = route;
        refreshView();
    }

    @Nullable private RouteImpl route;
    /**
     * Starts false and only onReverseButtonPressed flips it.
     */
    private boolean reversed = false;

    private void refreshView() {
        // Returns early without an activity, because the colour lookups below need one, and
        // without a route; in both cases the loading bar stays visible, since only the end of this
        // method hides it.
        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(logTag, "refreshView no activity");
            return;
        }

        if (route == null) {
            Log2.warn(logTag, "refreshView route not decoded yet");
            return;
        }

        Location location = StdLocationManager.getInstance().getLocation();
        detailHeader.bindRoute(route, location, reversed);

        reverseButton.setSelected(reversed);
        // The selected state and tint mark whether reverse is on: white when reversed, the other
        // colour resource otherwise.
        if (reversed) {
            reverseButton.setColorFilter(ContextCompat.getColor(activity, R.color.white));
        } else {
            reverseButton.setColorFilter(ContextCompat.getColor(activity, R.color.wahoo_blue));
        }

        ListWrapper<RoutePoint> crumbs = route.getCrumbs();

        ArrayList<Entry> data = new ArrayList<>();
        int step = 1;
        int index = 0;
        double maxElevationMeters = 0.0;

        // In reverse the walk starts at the last crumb and steps back while x stays i, so the
        // chart always runs in the direction of travel; with 3 crumbs reversed, crumbs 2, 1, 0 are
        // plotted at x 0, 1, 2.
        if (reversed) {
            index = crumbs.size() - 1;
            step = -1;
        }

        boolean metric = StdCfgManager.getInstance().isMetricElevation();

        for (int i = 0; i < crumbs.size(); i++) {
            RoutePoint rp = crumbs.getAt(index);

            // Crumbs without altitude are skipped, but their x value is still used up, so the x
            // values stay tied to crumb positions.
            if (rp != null && rp.hasAltitude()) {
                double elevationMeters = rp.getAltitudeOr(0.0);
                if (metric) {
                    // Keep in meters
                } else {
                    // When elevation is not metric, the chart values and the maximum are in feet,
                    // whatever the variable names say.
                    elevationMeters = Distance.metersToFeet(elevationMeters);
                }

                // The maximum starts at 0.0, so a route whose plotted elevations are all negative
                // passes 0.0 as its maximum.
                if (maxElevationMeters < elevationMeters) maxElevationMeters = elevationMeters;

                Entry entry = new Entry(i, (float) elevationMeters);
                data.add(entry);
            }

            index += step;
        }
        elevationChart.setElevationData(data, maxElevationMeters);

        // The loading bar is swapped for the content views only after the header and chart have
        // been bound.
        ViewAnimations.hideViews(false, loadingBar);
        ViewAnimations.showViews(true, detailHeader, reverseButton, selectButton, mapView4, elevationChart);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Bolt Communication
    // ///////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final BCSendSetRouteHelper setRouteHelper = new BCSendSetRouteHelper() {
        // Notifies the host only when CruxRouteResultType reports success; other results are only
        // logged.
        @Override // BCSendSetRouteHelper
        protected void onSetRouteResult(int resultCode) {
            Log2.verboseDetail(logTag, "<< BCSendSetRouteHelper onSetRouteResult", CruxRouteResultType.toString(resultCode));
            if (CruxRouteResultType.success(resultCode)) {
                getListener().onRouteSelected();
            }
        }
    };

    private void onReverseButtonPressed() {
        // Toggles before refreshing so the chart, the header and a later select all use the new
        // direction. The route drawn on the map keeps its line and swaps its start and end markers.
        reversed = !reversed;

        // The marker swap needs both the map and the decoded route; without them only the flag
        // changes and the views refresh.
        if (mapView4 != null && route != null) {
            CruxRouteId cruxRouteId = route.getCruxRouteId();
            mapView4.getObjectManager().swapRouteMarkers(cruxRouteId);
        }

        refreshView();
    }

    private void onSelectButtonPressed() {
        // With no decoded route, the host is still notified through onRouteSelected, as after a
        // successful send, and nothing is sent.
        if (route == null) {
            Log2.error(logTag, "onSelectButtonPressed no route");
            getListener().onRouteSelected();
            return;
        }

        BoltDevice bolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        // A missing primary device shows the not-found dialog and sends nothing.
        if (bolt == null) {
            Log2.error(logTag, "onSelectButtonPressed no bolt");
            BoltDialogs.showElemntNotFound(getHostActivity());
            return;
        }

        CruxRouteId cruxRouteId = route.getCruxRouteId();
        // The send carries the route id, the direction and the route's creation time as the
        // millisecond value from getTime.
        long createdAt = route.getCreatedAt().getTime();
        int resultCode = setRouteHelper.sendRouteById(bolt, cruxRouteId, reversed, createdAt);
        Log2.verboseOrError(logTag, BCSendSetRouteHelper.RouteResultCodes.isSuccess(resultCode),
                "onSelectButtonPressed sendSetRouteInfo", BCSendSetRouteHelper.RouteResultCodes.describe(resultCode));
        // The returned code is logged as success or error. Code 1 shows the not-found dialog, code
        // 2 the not-supported dialog, and any other code shows nothing here.
        if (resultCode == 1) {
            BoltDialogs.showElemntNotFound(getHostActivity());
        } else if (resultCode == 2) {
            BoltDialogs.showFeatureNotSupported(getHostActivity());
        }
    }

    /**
     * Ready means a primary device exists and reports feature 9 as supported; this is what gates
     * the select button.
     */
    protected boolean isBoltReady() {
        BoltDevice bolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        if (bolt == null) return false;
        return bolt.isFeatureSupported(9);
    }

    @NonNull
    private final BoltDevice.RomUpgradeReceiver connectionListener = new BoltDevice.RomUpgradeReceiver() {
        @Override // BoltDevice.RomUpgradeReceiver
        protected void onConnectionStateChanged(int deviceId, @NonNull DeviceStatus.ConnectionState connectionState) {
            Log2.info(logTag, "<< BCBolt onConnectionStateChanged", deviceId,
                    connectionState);
            // Each connection change rechecks readiness, so the select button follows connection
            // changes while the fragment is started.
            setSelectEnabled(isBoltReady());
        }
    };

    public void setSelectEnabled(boolean selectEnabled) {
        selectButton.setEnabled(selectEnabled);
    }

    @NonNull
    private RouteSelectionListener getListener() {
        // Throws ClassCastException if the host activity does not implement
        // RouteSelectionListener.
        return (RouteSelectionListener) getHostActivity();
    }

    @NonNull
    @Override // StdFragment
    protected String getScreenName() {
        return logTag;
    }

}
