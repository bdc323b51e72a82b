/*
 * Moves a simulated rider along a CrumbTrail by pushing positions through a MockLocationProvider
 * on its own thread. For each pair of neighbouring crumbs, playRoute computes an arrival time from
 * the distance and the current speed. It then pushes points interpolated between the two crumbs
 * every 500 ms, each stamped with its planned time rather than the wall clock. setPaused and
 * setNextSegment change the shared state under its lock and notify the player, whose waits use the
 * player object as monitor.
 */
package app.route.task.mock;

import androidx.annotation.NonNull;

import app.log.PrefixLogger;
import app.routes2.CrumbTrail;
import app.units.GeoLocation;
import app.units.Speed;
import app.units.TimeInstant;

public class MockRoutePlayer extends Thread {

    private static final PrefixLogger LOG = new PrefixLogger("MockRoutePlayer");

    private static class PlayerState {
        private boolean ready;
        /**
         * Speed used for the next stretch. A zero speed holds the player just as a pause does.
         */
        private @NonNull Speed segment = Speed.fromKilometersPerHour(20);
    }

    @NonNull private final CrumbTrail route;
    @NonNull private final MockLocationProvider locationProvider;
    private final PlayerState state = new PlayerState();

    public MockRoutePlayer(@NonNull CrumbTrail route, @NonNull MockLocationProvider locationProvider) {
        this.route = route;
        this.locationProvider = locationProvider;
    }

    private void playRoute() throws InterruptedException {
        int totalCrumbs = route.size();
        if (totalCrumbs == 0) {
            LOG.e("doWork no crumbs");
            return;
        }
        int crumbIndex = 1;

        LOG.d("doWork Putting first location");
        GeoLocation prevLoc = route.getCrumb(0).getLocation();
        long nowMs = locationProvider.pushLocation(prevLoc.getLatitude(), prevLoc.getLongitude(), prevLoc.getElevation());

        while (crumbIndex < totalCrumbs && !isInterrupted()) {
            // Wait for any pause / segment
            Speed segment;
            // Polls every 100 ms, or sooner when notified, while ready is set or the speed is
            // zero. An interrupt found here ends playback.
            while (true) {
                boolean proceed;
                synchronized (state) {
                    segment = state.segment;
                    proceed = !state.ready && !segment.isZero();
                }
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                if (proceed) {
                    break;
                }
                synchronized (MockRoutePlayer.this) {
                    MockRoutePlayer.this.wait(100);
                }
                // Restarting the clock after a wait keeps paused time out of the next stretch's
                // travel time.
                nowMs = TimeInstant.currentMillis();
            }

            // Read next location
            final GeoLocation nextLoc = route.getCrumb(crumbIndex).getLocation();

            double metersToNext = GeoLocation.distanceBetween(prevLoc, nextLoc);

            // Example: 100 m with a speed value of 5 gives 100 / 5 * 1000 = 20000 ms after nowMs.
            final long expectedArrivalMs = (long) (metersToNext / segment.getValue() * 1000) + nowMs;
            final long totalDelta = expectedArrivalMs - nowMs;

            LOG.v("doWork distance,totalDelta", metersToNext, totalDelta);

            long lastPushMs = nowMs;
            while (expectedArrivalMs > TimeInstant.currentMillis()) {
                long expectedTime = lastPushMs + 500; // Push location every 0.5 second
                if (expectedTime > expectedArrivalMs) {
                    expectedTime = expectedArrivalMs;
                }

                // Share of the stretch covered at the planned push time. The first push of a 20000
                // ms stretch gives 500 / 20000 = 0.025, and the capped last push gives 1, which is
                // nextLoc itself.
                final double ratio = (expectedTime - nowMs) / (double) totalDelta;
                final GeoLocation location = GeoLocation.interpolate(prevLoc, nextLoc, ratio);

                long delay = expectedTime - TimeInstant.currentMillis();

                LOG.v("doWork delay,ratio,loc", delay, ratio, location);
                if (delay > 0) {
                    // Pause and speed changes are read only before each stretch. A notify here
                    // just ends this wait early, and the point still carries its planned time.
                    synchronized (MockRoutePlayer.this) {
                        MockRoutePlayer.this.wait(delay);
                    }
                }
                LOG.d("doWork pushLocaiton:", location);
                lastPushMs = locationProvider.pushLocationAt(expectedTime, location.getLatitude(), location.getLongitude(), location.getElevation());
            }

            crumbIndex++;
            prevLoc = nextLoc;
            // The next stretch starts from the last planned push time, so timestamps stay
            // continuous across crumbs.
            nowMs = lastPushMs;
        }
    }

    public boolean isPaused() {
        synchronized (state) {
            return state.ready;
        }
    }

    public void setPaused(boolean paused) {
        synchronized (state) {
            state.ready = paused;
        }
        synchronized (MockRoutePlayer.this) {
            this.notify();
        }
    }

    public void setNextSegment(@NonNull Speed segment) {
        synchronized (state) {
            state.segment = segment;
        }
        synchronized (MockRoutePlayer.this) {
            this.notify();
        }
    }

    @Override
    public void run() {
        try {
            playRoute();
        } catch (InterruptedException ex) {
            LOG.e("run InterruptedException", ex);
            ex.printStackTrace();
        }
    }
}
