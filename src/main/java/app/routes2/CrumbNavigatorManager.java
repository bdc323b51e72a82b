/*
 * Owns a keyed set of CrumbNavigator instances and drives them from the app's periodic tick. On
 * each onTimeTick it reads fresh latitude, longitude and heading values and hands them as one
 * sample to a LocationInterpolator. The interpolator's locations are fanned out to every
 * navigator, and after the sample step every navigator is ticked. Every access to the registry map
 * holds the registry lock, and location delivery keeps it while each navigator takes its own state
 * lock, so in this class the registry lock always comes first. getInstance returns a single
 * instance obtained from StdApp's manager lookup.
 */
package app.routes2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.DataResults;
import app.log.PrefixLogger;
import app.receiver.SimpleReceiver;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages navigation to multiple targets by listening for location updates
 * and feeding them to navigators.
 */
public class CrumbNavigatorManager extends StdManager {

    @NonNull
    private static final String tag = "StdCrumbNavigatorManager";

    /**
     * Cached on the first getInstance call; StdApp performs the lookup itself.
     */
    @SuppressLint("StaticFieldLeak")
    private static CrumbNavigatorManager instance;

    /////////////////////////////////////////////////////////////////////////
    //
    //  Static
    //
    /////////////////////////////////////////////////////////////////////////

    @NonNull
    private final static CruxDefn latDefn = CruxDefn.instant(CruxDataType.LAT);

    @NonNull
    private final static CruxDefn lonDefn = CruxDefn.instant(CruxDataType.LON);

    @NonNull
    private final static CruxDefn headingDefn = CruxDefn.instant(CruxDataType.HEADING);

    @NonNull
    private static final PrefixLogger log = new PrefixLogger(tag);


    /////////////////////////////////////////////////////////////////////////
    //
    //  Members
    //
    /////////////////////////////////////////////////////////////////////////

    @NonNull
    private final NavigatorRegistry registry = new NavigatorRegistry();

    @NonNull
    private final LocationInterpolator locationListener = new LocationInterpolator() {
        @Override
        protected void onInterpolatedLocation(long timeMs, double lat, double lon, double heading) {
            synchronized (registry) {
                for (CrumbNavigator crumbNavigator : registry.navigators.values()) {
                    crumbNavigator.onLocation(timeMs, lat, lon, heading);
                }
            }
        }
    };

    @NonNull
    private final SimpleReceiver routeReceiver = new SimpleReceiver() {

        private static final String routePrefix = "com.ralrevio.support.routes.";

        private static final String routeAction = routePrefix + "ROUTE";

        private static final String segmentAction = routePrefix + "SEGMENT";

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            if (action.equals(routeAction)) {
            } else if (action.equals(segmentAction)) {
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(routeAction);
            intentFilter.addAction(segmentAction);
        }
    };


    /////////////////////////////////////////////////////////////////////////
    //
    //  CrumbNavigatorManager
    //
    /////////////////////////////////////////////////////////////////////////
    public CrumbNavigatorManager(@NonNull Context context) {
        super(context);
    }

    @NonNull
    public synchronized static CrumbNavigatorManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(CrumbNavigatorManager.class);
        }
        return instance;
    }

    @Override
    public void onTimeTick(long timeMs) {
        // asFresh(true) is requested for all three channels. If any of them comes back null, no
        // sample is added this tick.
        DataResults.TimedValue latSnapshot = StdApp.resolveDefn(latDefn).asFresh(true);
        DataResults.TimedValue lonSnapshot = StdApp.resolveDefn(lonDefn).asFresh(true);
        DataResults.TimedValue headingSnapshot = StdApp.resolveDefn(headingDefn).asFresh(true);

        if (latSnapshot != null && lonSnapshot != null && headingSnapshot != null) {
            // The sample is stamped with the latitude's time, and the longitude and heading are
            // taken as belonging to the same fix.
            long fixTimeMs = latSnapshot.getTimeMs();
            double lat = latSnapshot.getValue();
            double lon = lonSnapshot.getValue();
            double heading = headingSnapshot.getValue();

            locationListener.addSample(fixTimeMs, lat, lon, heading);
        }

        // Navigators are ticked on every call, whether or not a sample was added.
        synchronized (registry) {
            for (CrumbNavigator crumbNavigator : registry.navigators.values()) {
                crumbNavigator.onTick(timeMs);
            }
        }
    }

    @Override
    @CallSuper
    protected void onStart3() {
        routeReceiver.attach(getAppContext());
    }

    @Override
    @CallSuper
    protected void onStop() {
        routeReceiver.detach();
    }

    /**
     * Navigators are dropped without being notified, and this manager no longer feeds them
     * locations or ticks.
     */
    public void deregisterAllCrumbs() {
        log.info("deregisterAllCrumbs");
        synchronized (registry) {
            registry.navigators.clear();
        }
    }

    /**
     * An unknown key is a no-op.
     */
    public void deregisterCrumb(@NonNull Object key) {
        log.info("deregisterCrumb", key);
        synchronized (registry) {
            registry.navigators.remove(key);
        }
    }

    @Nullable
    public CrumbNavigator getCrumbNavigator(@NonNull Object key) {
        synchronized (registry) {
            return registry.navigators.get(key);
        }
    }

    public void registerCrumb(@NonNull Object key, @NonNull CrumbTrail route, @NonNull String tag) {
        synchronized (registry) {
            // A duplicate key keeps the existing navigator and its progress; the new route is only
            // logged.
            if (registry.navigators.containsKey(key)) {
                log.error("registerCrumb", key, route, tag, "already registered");
            } else {
                log.info("registerCrumb", key, route, tag);
                registry.navigators.put(key, new CrumbNavigator(getAppContext(), route, tag));
            }
        }
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return tag;
    }

    /**
     * Keys are matched with equals and hashCode, so any object with consistent equality can serve
     * as a key.
     */
    private static class NavigatorRegistry {
        @NonNull
        final Map<Object, CrumbNavigator> navigators = new HashMap<>();
    }
}
