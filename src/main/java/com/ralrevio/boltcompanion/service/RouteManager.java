/*
 * Adapts StdRouteManager to routes held per Bolt. The selected route id and size are read from the
 * primary Bolt's BCRouteInfo, while getting or setting a RouteImpl directly is refused with a
 * logged error. While started, it listens for route-change events and rebroadcasts only those from
 * the primary Bolt as a selected-route change.
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;
import app.routes2.StdRouteManager;
import app.route.sync.ParseRoute;
import app.route.sync.RouteImpl;
import app.sensor.std.BoltSensor;
import app.route.RouteInfo;

import com.ralrevio.crux.route.CruxRouteId;

public class RouteManager extends StdRouteManager {

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("BCRouteManager");

    @NonNull
    private final BoltCfgProcessor.BoltCfgBroadcasts routeListener = new BoltCfgProcessor.BoltCfgBroadcasts() {

        @Override
        protected void onRouteChangedEvent(@NonNull String boltId) {
            // An event for another Bolt, or any event while there is no primary Bolt, is dropped.
            BoltSensor primaryBolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);

            if (primaryBolt == null) {
                return;
            }

            // Only react to a route change of the primary bolt
            if (primaryBolt.getShortName().equals(boltId)) {
                LOG.verbose("<< BCProcessorBoltCfg onRouteChanged", boltId);
                SelectedRouteBroadcast.broadcastSelectedRouteChanged(getAppContext());
            }
        }
    };

    public RouteManager(@NonNull Context context) {
        super(context);
    }

    //
    // StdManager
    //

    @Override
    @CallSuper
    protected void onStart3() {
        super.onStart3();
        Context context = getAppContext();
        // The listener is live only between onStart3 and onStop, so no selected-route broadcasts
        // go out while stopped.
        routeListener.attach(context);
    }

    @Override
    @CallSuper
    protected void onStop() {
        super.onStop();
        routeListener.detach();
    }

    //
    // StdRouteManager
    //

    /**
     * Get the currently select route. Not supported here; always returns null.
     * <p>
     * See {@link com.ralrevio.boltcompanion.service.BCRouteInfo BCRouteInfo} for more.
     */
    @Nullable
    @Override
    public RouteImpl getSelectedRoute() {
        LOG.error("getSelectedRoute calling this not compatible with current routes implementation");
        return null;
    }

    @Nullable
    @Override
    public CruxRouteId getSelectedRouteId() {
        // Returns null at the first missing link: no primary Bolt, no BCRouteInfo, or a route not
        // yet loaded. The route is only set once BCRouteInfo.checkLoadData has finished building
        // the map path.
        BoltDevice primaryBolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);

        if (primaryBolt == null) {
            return null;
        }

        BCRouteInfo primaryBoltInfo = primaryBolt.getBoltInfo();

        if (primaryBoltInfo == null) {
            return null;
        }

        ParseRoute route = primaryBoltInfo.getRoute();
        if (route == null) {
            return null;
        }

        return route.getCruxRouteId();
    }

    @Override
    public int getSelectedRouteSize() {
        // Same lookup as getSelectedRouteId, but returns 0 when a link is missing. It does not
        // need a loaded route, because the value comes from the RouteInfo source, which
        // BCRouteInfo holds from construction.
        BoltDevice primaryBolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);

        if (primaryBolt == null) {
            return 0;
        }

        BCRouteInfo primaryBoltInfo = primaryBolt.getBoltInfo();

        if (primaryBoltInfo == null) {
            return 0;
        }

        RouteInfo source = primaryBoltInfo.getSource();
        return source.getType();
    }

    /**
     * Set the selected route. Not supported here; always returns false.
     * <p>
     * See {@link com.ralrevio.boltcompanion.service.BCRouteInfo BCRouteInfo} for more.
     */
    @Override
    public boolean setSelectedRoute(@Nullable RouteImpl route) {
        LOG.error("setSelectedRoute calling this not compatible with current routes implementation");
        return false;
    }
}
