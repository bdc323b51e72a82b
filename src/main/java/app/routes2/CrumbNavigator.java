/*
 * Tracks progress along a breadcrumb route as a state machine driven by location fixes, with the
 * states FAR, NEAR, VERY_NEAR, ON_APPROACH, ON_ROUTE and OFF_ROUTE. Each fix passed to onLocation
 * goes, under the stateHolder lock, to the current state's handleLocation. That method measures
 * the fix against the route through a RouteProjector and may install a new state through setState.
 * State changes, along with start, completion, progress and off-route events, are sent as app
 * broadcasts tagged with the route's id, and CrumbEventReceiver subclasses decode them.
 * getSnapshot copies the current state's figures under the same lock, so a reader sees one
 * consistent state.
 */
package app.routes2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.analytics.events.SegmentsEvent;
import app.analytics.events.StdAnalyticsManager;
import app.log.PrefixLogger;
import app.units.Angle;
import app.units.Distance;
import app.units.TimeInstant;
import broadcast.BroadcastSender;

import java.util.PriorityQueue;

/**
 * Navigates a route made up of a set of lat/lon locations aka breadcrumbs.
 */
public class CrumbNavigator {

    /**
     * Events emitted by the navigator.
     */
    public enum CrumbEvent {STARTED, COMPLETE, STATE_CHANGED, PROGRESS_NOTIFICATION, OFF_ROUTE}

    /**
     * The current proximity to a breadcrumb.
     */
    public enum Proximity {
        /**
         * ON_CRUMB is reported only while on the route and OFF_CRUMB only after leaving it. The
         * approach state also reports VERY_NEAR, so proximity alone cannot tell VERY_NEAR from
         * ON_APPROACH.
         */
        FAR, NEAR, VERY_NEAR, ON_CRUMB, OFF_CRUMB;

        public boolean isFar() {
            return this == FAR;
        }

        public boolean isOnCrumb() {
            return this == ON_CRUMB;
        }

        public boolean isVeryNear() {
            return this == VERY_NEAR;
        }
    }

    @NonNull
    private final PrefixLogger log = new PrefixLogger("StdCrumbNavigator");

    /**
     * StateHolder is both the box for the current state and the lock. Every read or write of the
     * state, including the whole of a state's handleLocation, happens while holding it. setState
     * runs nested inside that lock, which works because Java monitors are re-entrant.
     */
    @NonNull
    private final StateHolder stateHolder = new StateHolder();

    @NonNull
    private final Context context;

    @NonNull
    private final CrumbTrail route;

    /**
     * Captured once; every broadcast carries this id whichever crumb is current, so receivers
     * identify the route, not the crumb.
     */
    @NonNull
    private final CrumbId startCrumb;

    @NonNull
    private final String tag;

    /**
     * Built once per navigator, so its flat-earth reference is fixed from the route's first crumb
     * at construction.
     */
    @NonNull
    private final RouteProjector projector;

    public CrumbNavigator(@NonNull Context context, @NonNull CrumbTrail route, @NonNull String tag) {
        this.context = context;
        this.route = route;
        this.startCrumb = route.getId();
        this.tag = tag;
        this.projector = new RouteProjector(route);
    }

    @SuppressWarnings("UnusedReturnValue")
    private boolean setState(long timeMs, @NonNull CrumbState state) {
        synchronized (stateHolder) {
            log.info("setState", stateHolder.state, "to", state);
            stateHolder.state = state;
            log.setPrefix(state.toString() + " " + tag);

            broadcastEvent(timeMs, startCrumb, CrumbEvent.STATE_CHANGED);
            return true;
        }
    }

    @NonNull
    public NavigatorSnapshot getSnapshot() {
        synchronized (stateHolder) {
            TimeInstant time = TimeInstant.ofEpochMillis(stateHolder.state.getTime());
            Distance position = Distance.fromMeters(stateHolder.state.getDistance());
            return new NavigatorSnapshot(stateHolder.state.toString(), stateHolder.state.getMovingTowardsStart(), time, position, stateHolder.state.getIndex(),
                                         stateHolder.state.getLatitude(), stateHolder.state.getLongitude(), stateHolder.state.getProximity());
        }
    }

    @CallSuper
    protected void broadcastEvent(long timeMs, @NonNull CrumbId crumbId, @NonNull CrumbEvent event) {
        CrumbEventReceiver.broadcast(context, timeMs, crumbId, event);
    }

    /**
     * The coordinates and heading are normalised with the Angle helpers before the lock is taken.
     * The time is written after handleLocation and re-reads stateHolder.state, so when the fix
     * causes a transition, the new state gets this fix's time.
     */
    public void onLocation(long timeMs, double lat, double lon, double head) {
        final double extLat = Angle.wrapToSigned(lat);
        final double extLon = Angle.wrapToSigned(lon);
        final double extHead = Angle.wrapTo360(head);

        synchronized (stateHolder) {
            stateHolder.state.handleLocation(timeMs, extLat, extLon, extHead);
            stateHolder.state.time = timeMs;
        }
    }

    /**
     * The base onTick ignores the tick, and none of the states in this class override it.
     */
    public void onTick(long timeMs) {
        synchronized (stateHolder) {
            stateHolder.state.onTick(timeMs);
        }
    }

    @NonNull
    @Override
    public String toString() {
        synchronized (stateHolder) {
            return "StdCrumbNavigator [tag=" + tag + " state=" + stateHolder.state + "]";
        }
    }


    /**
     * Base of all states. Unless a state overrides them, its latitude and longitude are those of
     * the crumb at getIndex(), which is crumb 0 for every pre-route state.
     */
    private abstract class CrumbState {
        long time = 0;
        /**
         * Only VeryNearState assigns this, once per fix, from the projection's onSegment flag.
         * Each transition creates a new state object, so it reads null again after leaving that
         * state.
         */
        @Nullable
        Boolean movingTowardsStart = null;

        double getLatitude() {
            RoutePoint res = getCurrentCrumb();
            return res.getLatitude();
        }

        double getLongitude() {
            RoutePoint res = getCurrentCrumb();
            return res.getLongitude();
        }

        @NonNull
        final RoutePoint getCurrentCrumb() {
            return route.getCrumb(getIndex());
        }

        long getTime() {
            return time;
        }

        abstract double getDistance();

        abstract int getIndex();

        @NonNull
        abstract Proximity getProximity();

        /**
         * Consume a location whilst being modelled by this state.
         */
        abstract void handleLocation(long timeMs, double lat, double lon, double heading);

        /**
         * Only OnRouteState returns true.
         */
        boolean isOnRoute() {
            return false;
        }

        @Nullable
        final Boolean getMovingTowardsStart() {
            return movingTowardsStart;
        }

        void onTick(long timeMs) {

        }

        @Override
        @NonNull
        public abstract String toString();
    }

    /////////////////////////////////////////////////////////////////////////
    //
    //  States.
    //
    /////////////////////////////////////////////////////////////////////////

    /**
     * The user isnt near the route
     */
    private class FarState extends CrumbState {
        double distance;

        @Override
        double getDistance() {
            return distance;
        }

        @Override
        int getIndex() {
            return 0;
        }

        @Override
        @NonNull
        public String toString() {
            return "FAR";
        }

        @Override
        @NonNull
        Proximity getProximity() {
            return Proximity.FAR;
        }

        @Override
        void handleLocation(long timeMs, double lat, double lon, double heading) {
            // NEAR is entered at 1600 m or closer, and NearState falls back only at 1650 m or
            // more. A fix wobbling around 1620 m therefore does not flip between the two states.
            distance = projector.distanceToStart(lat, lon);
            if (distance <= 1600) {
                log.info("handleLocation distanceToStart", distance);
                setState(timeMs, new NearState(distance));
            } else {
                log.verbose("handleLocation distanceToStart", distance, "ignore");
            }
        }
    }

    /**
     * The user is near the start of the route.
     */
    private class NearState extends CrumbState {
        double distance;

        final double maxDistance;

        public NearState(double distance) {
            this.distance = distance;
            // The VERY_NEAR threshold is 200 m, capped by the last crumb's fallback altitude,
            // which this code uses as the route's total along-route length. For a 150 m route the
            // threshold is 150 m. When that value comes back 0, only a fix at distance 0
            // qualifies.
            this.maxDistance = Math.min(200, route.getCrumb(route.size() - 1).getFallbackAltitudeOr(0));
        }

        @Override
        double getDistance() {
            return distance;
        }

        @Override
        int getIndex() {
            return 0;
        }

        @Override
        @NonNull
        public String toString() {
            return "NEAR";
        }

        @Override
        @NonNull
        Proximity getProximity() {
            return Proximity.NEAR;
        }

        @Override
        void handleLocation(long timeMs, double lat, double lon, double heading) {
            distance = projector.distanceToStart(lat, lon);
            // True when the bearing to the start is within 90° of the heading.
            boolean movingTowards = projector.isHeadingAlignedWithStart(lat, lon, heading);

            // Both closeness and heading toward the start are needed. Between maxDistance and 1650
            // m, or when close but heading away, the state stays NEAR.
            if (distance <= maxDistance && movingTowards) {
                log.info("handleLocation distanceToStart", distance, "movingTowardsStart true");
                VeryNearState veryNear = new VeryNearState(timeMs, lat, lon, heading);
                setState(timeMs, veryNear);
                // If the new state advances at once, a second STATE_CHANGED is broadcast within
                // the same fix.
                veryNear.handleLocation(timeMs, lat, lon, heading);
            } else if (distance >= 1650) {
                log.info("handleLocation distanceToStart", distance, "movingTowardsStart", movingTowards);
                setState(timeMs, new FarState());
            } else {
                log.verbose("handleLocation distanceToStart", distance, "movingTowardsStart", movingTowards, "ignore");
            }
        }
    }

    /**
     * The user is very near the start of the route.
     */
    private class VeryNearState extends CrumbState {
        double distance;

        public VeryNearState(long timeMs, double lat, double lon, double heading) {
            // Only the distance is set here. The caller evaluates the triggering fix once this
            // state is current, still under the lock, so movingTowardsStart is set before the
            // first snapshot.
            distance = projector.distanceToStart(lat, lon);
        }

        @Override
        double getDistance() {
            return distance;
        }

        @Override
        int getIndex() {
            return 0;
        }

        @Override
        @NonNull
        public String toString() {
            return "VERY_NEAR";
        }

        @Override
        @NonNull
        Proximity getProximity() {
            return Proximity.VERY_NEAR;
        }

        @Override
        void handleLocation(long timeMs, double lat, double lon, double heading) {
            distance = projector.distanceToStart(lat, lon);
            boolean movingTowards = projector.isHeadingAlignedWithStart(lat, lon, heading);
            // The heading must be within 90° of the first segment's bearing, from crumb 0 to crumb
            // 1.
            boolean aligned = projector.isAlignedWithSegment(heading, 0, 90);

            // The state returns to NEAR at 250 m, while NEAR needs 200 m or less to come here,
            // leaving a band where neither state moves.
            if (distance >= 250) {
                log.info("handleLocation distanceToStart", distance, "movingTowardsStart", movingTowards);
                setState(timeMs, new NearState(distance));
            } else {
                // The search runs from crumb 0 with no minimum, up to 1000 m along the route, and
                // accepts a match within 30 m. A null result counts as not on segment.
                RouteProjector.RouteProjection proj = projector.projectOntoRoute(lat, lon, 0, 0, 1000, 30);
                movingTowardsStart = (proj != null) ? proj.onSegment : false;
                // All four conditions must hold: within 65 m of the start, heading toward it,
                // heading within 90° of the first segment, and the projection not flagged
                // onSegment.
                if (distance <= 65 && movingTowards && aligned && !movingTowardsStart) {
                    log.info("handleLocation distanceToStart", distance, "movingTowardsStart");
                    setState(timeMs, new ApproachState(distance));
                } else {
                    log.verbose("handleLocation distanceToStart", distance, "movingTowardsStart", movingTowards, "ignore");
                }
            }
        }
    }

    /**
     * The user has successfully navigated to the first breadcrumb, waiting for them to start.
     */
    private class ApproachState extends CrumbState {
        double distance;

        private ApproachState(double distance) {
            this.distance = distance;
        }

        @Override
        double getDistance() {
            return distance;
        }

        @Override
        int getIndex() {
            return 0;
        }

        @Override
        @NonNull
        public String toString() {
            return "ON_APPROACH";
        }

        @Override
        @NonNull
        Proximity getProximity() {
            return Proximity.VERY_NEAR;
        }

        @Override
        void handleLocation(long timeMs, double lat, double lon, double heading) {
            // Measured against crumb 0 explicitly, which gives the same value as distanceToStart.
            distance = projector.distanceToCrumb(lat, lon, 0);
            boolean movingTowards = projector.isHeadingAlignedWithCrumb(lat, lon, heading, 0);
            boolean aligned = projector.isAlignedWithSegment(heading, 0, 75);

            // The start counts as passed when crumb 0 lies more than 90° off the heading while the
            // heading is within 75° of the first segment. Example: heading 40°, first segment at
            // 30° and start bearing 200° give differences of 160° and 10°, so the route starts.
            if (!movingTowards && aligned) {
                log.info("handleLocation distanceToStart", distance, "target passed");
                // STARTED goes out before the STATE_CHANGED that setState sends.
                broadcastEvent(timeMs, startCrumb, CrumbEvent.STARTED);
                OnRouteState onRoute = new OnRouteState(timeMs, lat, lon, heading, 0);
                setState(timeMs, onRoute);
                // The crossing fix is also the first on-route fix, so index, distance and position
                // are filled at once.
                onRoute.handleLocation(timeMs, lat, lon, heading);
            } else {
                log.verbose("handleLocation distanceToStart", distance, "target approaching");
            }
        }
    }

    /**
     * Route navigation in underway.
     */
    private class OnRouteState extends CrumbState {
        /**
         * Progress fractions still to be announced, smallest first. Each is removed when
         * announced, so it fires at most once.
         */
        @NonNull
        final PriorityQueue<Double> pendingProgress = new PriorityQueue<>();
        double distance;
        double latitude;
        double longitude;
        int index;

        /**
         * Milestones are queued only when the route's total along-route value is positive, so a
         * route whose total is 0 never announces progress.
         */
        private OnRouteState(long timeMs, double lat, double lon, double heading, final int startIndex) {
            index = startIndex;
            final int endIndex = route.size() - 1;
            if (route.getCrumb(endIndex).getFallbackAltitudeOr(0) > 0) {
                pendingProgress.add(.25);
                pendingProgress.add(.5);
                pendingProgress.add(.75);
            }
        }

        @Override
        boolean isOnRoute() {
            return true;
        }

        @Override
        double getDistance() {
            return distance;
        }

        @Override
        double getLatitude() {
            return latitude;
        }

        @Override
        double getLongitude() {
            return longitude;
        }

        @Override
        int getIndex() {
            return index;
        }

        @Override
        @NonNull
        public String toString() {
            return "ON_ROUTE";
        }

        @Override
        @NonNull
        Proximity getProximity() {
            return Proximity.ON_CRUMB;
        }

        @Override
        void handleLocation(long timeMs, double lat, double lon, double heading) {
            // The search starts one crumb behind the last match, so a fix still on the previous
            // segment can match it.
            int from = (index == 0) ? 0 : index - 1;
            final int endIndex = route.size() - 1;

            // Looks 100 to 500 m along the route from crumb `from` and accepts a match within 30
            // m.
            RouteProjector.RouteProjection proj = projector.projectOntoRoute(lat, lon, from, 100, 500, 30);
            // The navigator goes off route when nothing was found or the best segment is more than
            // 30 m away. A match on the final segment is exempt from the distance test, so the
            // finish check below can run.
            if (proj == null || (proj.distance > 30 && proj.crumbIndex != endIndex)) {
                // The percentage counts crumbs, not distance: index 3 of endIndex 12 reports 25.
                StdAnalyticsManager.trackEvent(new SegmentsEvent((int) (100f * index / endIndex), "FAIL", 30));
                broadcastEvent(timeMs, startCrumb, CrumbEvent.OFF_ROUTE);
                // The distance passed on is the last on-route value, from before this fix.
                setState(timeMs, new OffRouteState(index, distance));
                return;
            }

            final double totalDistance = route.getCrumb(endIndex).getFallbackAltitudeOr(0);

            // crumbIndex is the end crumb of the matched segment.
            index = proj.crumbIndex;
            // Along-route position is the matched crumb's cumulative value minus the straight-line
            // distance still to reach it. A crumb at 1200 with the fix 80 m short gives 1120.
            distance = route.getCrumb(index).getFallbackAltitudeOr(0) - projector.distanceToCrumb(lat, lon, index);

            latitude = proj.latitude; //match the course
            longitude = proj.longitude;

            if (index == endIndex) {
                // Reaching the final segment is not enough. Completion also needs the last crumb
                // to lie more than 90° off the heading, meaning it has been passed.
                if (!projector.isHeadingAlignedWithCrumb(lat, lon, heading, index)) {
                    StdAnalyticsManager.trackEvent(new SegmentsEvent((int) (100f * index / endIndex), "SUCCESS", 30));
                    broadcastEvent(timeMs, startCrumb, CrumbEvent.COMPLETE);
                    setState(timeMs, new FarState());
                    return;
                }
            }

            // Example: a distance of 600 on a total of 2000 gives 0.3.
            double traveledFraction = distance / totalDistance;

            Double nextFractionProgress = pendingProgress.peek();
            // Only the smallest pending milestone is checked per fix. A jump from 0.2 to 0.8
            // announces 0.25 now, then 0.5 and 0.75 on the next two fixes if still past them.
            if (nextFractionProgress != null && nextFractionProgress <= traveledFraction) {
                pendingProgress.poll();
                broadcastEvent(timeMs, startCrumb, CrumbEvent.PROGRESS_NOTIFICATION);
            }
        }
    }

    /**
     * User strayed off the course.
     */
    private class OffRouteState extends CrumbState {
        final int index;
        double distance;

        private OffRouteState(int index, double distance) {
            this.index = index;
            this.distance = distance;
        }

        @Override
        double getDistance() {
            return distance;
        }

        @Override
        int getIndex() {
            return index;
        }

        @Override
        @NonNull
        public String toString() {
            return "OFF_ROUTE";
        }

        @Override
        @NonNull
        Proximity getProximity() {
            return Proximity.OFF_CRUMB;
        }

        @Override
        void handleLocation(long timeMs, double lat, double lon, double heading) {
            // Whatever the fix, the state drops to FAR. Rejoining therefore always goes back
            // through NEAR, VERY_NEAR and ON_APPROACH.
            distance = projector.distanceToStart(lat, lon);
            log.info("handleLocation distanceToStart", distance);
            setState(timeMs, new FarState());
        }
    }

    /////////////////////////////////////////////////////////////////////////
    //
    //  StateHolder
    //
    /////////////////////////////////////////////////////////////////////////

    private class StateHolder {
        /**
         * Every navigator starts FAR.
         */
        @NonNull
        CrumbState state = new FarState();
    }

    /////////////////////////////////////////////////////////////////////////
    //
    //  CrumbEventReceiver
    //
    /////////////////////////////////////////////////////////////////////////

    public static class CrumbEventReceiver extends BroadcastSender {
        /**
         * The sender and the receiver share this action string, and the filter admits only this
         * action.
         */
        private static final String packagePrefix = "com.ralrevio.support.routes.StdCrumbNavigator.";
        private static final String navEventAction = packagePrefix + "NAV_EVENT";

        /**
         * The id is written by CrumbId.populateIntent and read back by CrumbId.fromIntent, so the
         * two must agree.
         */
        private static void broadcast(@NonNull Context context, long timeMs, @NonNull CrumbId crumbId, @NonNull CrumbEvent event) {
            Intent intent = new Intent(navEventAction);
            crumbId.populateIntent(intent);
            intent.putExtra("crumbEvent", event);
            intent.putExtra("timeMs", timeMs);
            BroadcastSender.sendIntent(context, intent);
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            if (action.equals(navEventAction)) {
                CrumbId crumbId = CrumbId.fromIntent(intent);
                CrumbEvent event = (CrumbEvent) intent.getSerializableExtra("crumbEvent");
                // A missing time falls back to the receiving side's current clock.
                long timeMs = intent.getLongExtra("timeMs", TimeInstant.currentMillis());

                // Intents without a readable id or event are dropped without notice.
                if (crumbId != null && event != null) {
                    onCrumbEvent(timeMs, crumbId, event);
                }
            }
        }

        /**
         * Override to react to navigator events; the default ignores them.
         */
        protected void onCrumbEvent(long timeMs, @NonNull CrumbId id, @NonNull CrumbEvent event) {
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(navEventAction);
        }
    }

}
