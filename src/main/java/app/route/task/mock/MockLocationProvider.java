/*
 * Publishes made-up locations through an Android LocationManager test provider. start registers
 * and enables the provider, and stop removes it again. The push methods build a Location and fill
 * in bearing and speed from the last accepted location when none are given, then hand it to the
 * system. The state object is the lock for the enabled flag and the last accepted location, which
 * player threads and readers share.
 */
package app.route.task.mock;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.TimeInstant;

public class MockLocationProvider {

    @NonNull private static final String TAG = "MockLocationProvider";

    private static class LocationState {
        private boolean enabled;
        private Location lastLocation;
    }

    @NonNull private final Context context;
    @NonNull private final String provider;
    @NonNull private final LocationManager locationManager;
    @NonNull private final LocationState state = new LocationState();

    public MockLocationProvider(@NonNull Context context, @NonNull String provider) {
        this.context = context;
        this.provider = provider;
        this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLocation() {
        synchronized (state) {
            return state.lastLocation;
        }
    }

    public boolean isEnabled() {
        synchronized (state) {
            return state.enabled;
        }
    }

    /**
     * Stamps the location with the current time. Each overload returns the timestamp it used,
     * which callers can keep as their clock.
     */
    public long pushLocation(double lat, double lng, Double alt) {
        return pushLocationAt(TimeInstant.currentMillis(), lat, lng, alt);
    }

    public long pushLocationAt(long ms, double lat, double lng, @Nullable Double alt) {
        return pushLocationDetailed(ms, lat, lng, alt, null, null);
    }

    public long pushLocationDetailed(long ms, double lat, double lng, @Nullable Double alt, @Nullable Float bearing, @Nullable Float speed) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(ms);
        if (alt != null) {
            location.setAltitude(alt);
        }

        // Without a given bearing, the bearing points from the last accepted location to this one.
        // The first location gets 0.
        if (bearing == null) {
            synchronized (state) {
                bearing = state.lastLocation == null ? 0 : state.lastLocation.bearingTo(location);
            }
        }
        location.setBearing(bearing);

        // Derived speed is distance over seconds since the last location: 10 m pushed 2000 ms
        // later gives 10 / 2 = 5. An equal timestamp reuses the last speed instead of dividing by
        // zero, and the first location gets 0.
        if (speed == null) {
            synchronized (state) {
                speed = state.lastLocation == null ? 0
                        : ms == state.lastLocation.getTime() ? state.lastLocation.getSpeed()
                        : state.lastLocation.distanceTo(location) / ((ms - state.lastLocation.getTime()) / 1000f);
            }
        }
        location.setSpeed(speed);

        // setTestProviderLocation rejects a Location without elapsed realtime and accuracy, so
        // both are set on every push.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setAccuracy(5);

        try {
            // lastLocation changes only after the system accepts the location, under the same
            // lock. Later bearing and speed are therefore measured from the last location actually
            // published.
            synchronized (state) {
                locationManager.setTestProviderLocation(provider, location);
                state.lastLocation = location;
            }
        } catch (Exception ignored) {
            // location not set; the previous one is kept
        }

        return ms;
    }

    public void stop() {
        // The first call that throws skips the rest, but the finally block still marks the
        // provider disabled.
        try {
            locationManager.clearTestProviderLocation(provider);
            locationManager.setTestProviderEnabled(provider, false);
            locationManager.clearTestProviderEnabled(provider);
            locationManager.clearTestProviderStatus(provider);
            locationManager.removeTestProvider(provider);
        } catch (Exception ignored) {

        } finally {
            synchronized (state) {
                state.enabled = false;
            }
        }
    }

    public void start() {
        try {
            // The flags declare a provider that needs no network, satellite or cell and has no
            // cost, and that reports altitude, speed and bearing. If this throws, enabled stays
            // false.
            locationManager.addTestProvider(provider, false, false, false, false, true, true, true, 0, 5);
            locationManager.setTestProviderEnabled(provider, true);
            synchronized (state) {
                Log2.i(TAG, "start MockLocation provider started");
                state.enabled = true;
            }
        } catch (Exception ex) {
            Log2.e(TAG, "start MockLocations not allowed", ex);
        }
    }
}
