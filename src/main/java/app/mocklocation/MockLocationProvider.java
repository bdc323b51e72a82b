/*
 * Feeds simulated fixes to a named test location provider once started, moving east from a fixed
 * start point at a constant speed. start registers and enables the provider and schedules
 * updateRunnable on handler, which reschedules itself each interval until stop removes it and the
 * provider. Each tick derives speed from distance over the time actually elapsed and adds an
 * elevation step to a running altitude. pushLocation sends a fix only while context is set.
 */
package app.mocklocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import app.units.Angle;
import app.units.Distance;
import app.units.Speed;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.log.PrefixLogger;

import java.lang.reflect.Method;

/**
 * Pushes simulated locations, moving east from a fixed start point, through a test location provider.
 */
public class MockLocationProvider {
    private static final String ACTION_MOCK_LOCATION = "MOCK_LOCATION";

    private static final PrefixLogger log = new PrefixLogger("MockLocationProvider");
    private String providerName;

    private final static double baseLatitude = -27.47468;
    private final static double baseLongitude = 153.030163;
    protected final static Speed defaultSpeed = Speed.fromMps(10);
    protected final static TimePeriod updateInterval = TimePeriod.ofMillis(1000);

    boolean enabled = false;
    private Context context;
    long startTime;
    /**
     * Despite its name, this accumulates the elevation steps and its running total is pushed as
     * the altitude.
     */
    double currentLongitude = 0;

    /**
     * Created with no looper argument, so ticks run on the looper of the thread that constructs
     * this provider.
     */
    private final Handler handler = new Handler();
    Location lastLocation = null;
    long lastUpdateTime;

    private final Runnable updateRunnable = new Runnable() {
        long tickCount = 0;
        @Override
        public void run() {

            long now = TimeInstant.currentMillis();
            // Position follows wall-clock time since start, so a late tick jumps further east
            // instead of drifting behind.
            double elapsedSeconds = (now - startTime) / 1000.0;

            double lat = baseLatitude;
            double lon = baseLongitude + elapsedSeconds * speedToDegrees(defaultSpeed);

            Location newLocation = makeLocation(lat, lon);
            // Measured from the previous fix, so the speed and elevation step reflect the real gap
            // between ticks.
            Distance distance = Distance.ofMeters(Math.abs(newLocation.distanceTo(lastLocation)));

            // Elevation rises, falls and stays level in turns of 60 ticks
            long newUpdateTime = TimeInstant.currentMillis();
            Speed speed = Speed.fromDistance(distance, TimePeriod.ofMillis(newUpdateTime - lastUpdateTime));
            // Over each 180 ticks: 5 degrees for ticks 0-59, -5 degrees for 60-119, level for
            // 120-179.
            Angle elevationAngle = Angle.fromDegrees(tickCount % 180 < 60 ? 5 : tickCount % 180 < 120 ? -5 : 0);
            // At 10 m/s with 1 s ticks, about 10 m of travel times tan(5 degrees), about 0.0875,
            // gives roughly +0.87 m per climbing tick.
            double elevationDelta = Math.tan(elevationAngle.getRadians()) * distance.meters();

            pushLocation(lat, lon, currentLongitude += elevationDelta, speed.getValue());
            lastLocation = newLocation;
            lastUpdateTime = newUpdateTime;

            // Schedule next update
            handler.postDelayed(this, updateInterval.getMillis());
            tickCount++;
        }
    };

    private double speedToDegrees(Speed speed) {
        // At the default 10 m/s this gives 0.0000898 degrees of longitude per second.
        return speed.getValue() * .00000898;        // 1 degree is approximately one hundred thousand meters (111km).
    }

    static Location makeLocation(double lat, double lon) {
        // These locations only serve as distanceTo endpoints, so the provider string is a fixed
        // text built from the base coordinates.
        String key = baseLatitude + "" + baseLongitude;
        Location newLocation = new Location(key);
        newLocation.setLatitude(lat);
        newLocation.setLongitude(lon);
        return newLocation;
    }

    private void pushLocation(double lat, double lon, double elevation, double speed) {
        // Without a context the fix is dropped and logged, which happens before start and after
        // stop.
        if (context != null) {
            log.info("pushLocation", lat, lon, elevation, speed);
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location newLocation = new Location(providerName);
            newLocation.setLatitude(lat);
            newLocation.setLongitude(lon);
            newLocation.setAltitude(elevation);
            newLocation.setTime(TimeInstant.currentMillis());
            newLocation.setAccuracy(30);
            newLocation.setSpeed((float) speed);
            try {
                // makeComplete is looked up by reflection; if that fails the exception is printed
                // and the fix is still pushed.
                Method makeCompleteMethod = Location.class.getMethod("makeComplete");
                if (makeCompleteMethod != null) {
                    makeCompleteMethod.invoke(newLocation);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // setTestProviderLocation needs the provider that start added under providerName.
            locationManager.setTestProviderLocation(providerName, newLocation);
        } else {
            log.error("pushLocation not started", lat, lon);
        }
    }

    /**
     * Needs context set; both steps swallow IllegalArgumentException so calling this with nothing
     * to remove is harmless.
     */
    private void removeProvider() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeTestProvider(providerName);
        } catch (IllegalArgumentException e) {
            // Probably means there is no test provider
        }

        try {
            context.unregisterReceiver(mockReceiver);
        } catch (IllegalArgumentException e) {
            // Probably unregistering a receiver that was not registered
        }
    }

    private final BroadcastReceiver mockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_MOCK_LOCATION)) {
                // Missing extras default to 0, and the values are pushed unchanged with no motion
                // simulation.
                float lon = intent.getFloatExtra("lon", 0);
                float lat = intent.getFloatExtra("lat", 0);
                float speed = intent.getFloatExtra("speed", 0);
                float elevation = intent.getFloatExtra("elevation", 0);
                log.info("onReceive", "MOCK_LOCATION", lat, lon, elevation, speed);
                pushLocation(lat, lon, elevation, speed);
            }
        }
    };

    public void start(Context context, String providerName) {
        // A non-null context marks a running provider, so a second start is logged and ignored.
        if (this.context == null) {
            this.providerName = providerName;
            log.info("start");
            this.context = context;

            // Ensure any previous provider is removed
            removeProvider();

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // By the LocationManager parameter order this declares no altitude support but speed
            // and bearing support.
            locationManager.addTestProvider(providerName, false, false, false, false, false, true, true, 0, 5);
            locationManager.setTestProviderEnabled(providerName, true);

            startTime = TimeInstant.currentMillis();
            lastUpdateTime = startTime;
            // Seeding the base point as the previous fix makes the first tick's distance the
            // travel since start.
            lastLocation = makeLocation(baseLatitude, baseLongitude);
            handler.postDelayed(updateRunnable, updateInterval.getMillis());
        } else {
            log.error("start already started");
        }
    }

    public void stop() {
        if (context != null) {
            log.info("stop");
            // Must run before context is cleared, because removeProvider reads context.
            removeProvider();
            context = null;
            handler.removeCallbacks(updateRunnable);
        } else {
            log.info("stop already stopped");
        }
    }
}
