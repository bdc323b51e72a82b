/*
 * Shared location manager that may own a GpsAltitudeConverter for turning GPS altitude into
 * altitude above mean sea level. onStart3 sets converterWanted and opens the converter on a
 * background task. onStop clears the flag and closes the converter. Both steps hold the
 * converter's own lock, so a start task that runs late will not reopen it. As a location listener,
 * the manager rewrites each incoming fix's altitude in place. It also builds LocationSample
 * objects either from the OS's last known fix or from the latest resolved data values.
 */
package app.geo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.CallSuper;

import app.device.api.LocationProvider;
import app.fit.session.DataResults;
import app.log.Log2;
import app.util.AsyncTaskV2;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import sensor.gps.GpsConnector;

public class StdLocationManager extends StdManager implements LocationProvider.LocationListener2 {
    
    @NonNull private static final String TAG = "StdLocationManager";

    @SuppressLint("StaticFieldLeak")
    private static StdLocationManager instance;

    /**
     * These definitions are resolved through StdApp in getStdLocationWithExtras to read the latest
     * GPS values.
     */
    @NonNull private static final CruxDefn headingDefn = CruxDefn.current(CruxDataType.HEADING_GPS);
    @NonNull private static final CruxDefn latDefn = CruxDefn.current(CruxDataType.LAT_GPS);
    @NonNull private static final CruxDefn lonDefn = CruxDefn.current(CruxDataType.LON_GPS);
    @NonNull private static final CruxDefn elevationDefn = CruxDefn.current(CruxDataType.ELEVATION_GPS);
    @NonNull private static final CruxDefn horAccDefn = CruxDefn.current(CruxDataType.HOR_ACC_GPS);

    /**
     * Null when isConverterEnabled returns false, and then altitudes pass through unchanged. It
     * also serves as the lock for converterWanted and for start/stop.
     */
    @Nullable
    private final GpsAltitudeConverter altitudeConverter;

    /** Whether the converter should be open; guarded by altitudeConverter. */
    private boolean converterWanted;

    public StdLocationManager(@NonNull Context context) {
        super(context);
        // Subclasses can override isConverterEnabled to build the manager without a converter.
        if (isConverterEnabled()) {
            altitudeConverter = new GpsAltitudeConverter();
        } else {
            altitudeConverter = null;
        }
    }
    
    @NonNull public static synchronized StdLocationManager getInstance() {
        // Lazily fetches the manager registered with StdApp and caches it; synchronized so
        // concurrent callers see a single instance.
        if (instance == null) instance = StdApp.getManager(StdLocationManager.class);
        return instance;
    }

    @SuppressLint("StaticFieldLeak")
    @CallSuper @Override protected void onStart3() {
        if (altitudeConverter != null) {
            synchronized (altitudeConverter) {
                converterWanted = true;
            }
            // Opening the converter may copy the model file, so do it in the background
            new AsyncTaskV2<Void, Void, Void>(TAG, "startConverter") {

                @Nullable @Override public Void doInBackground(@NonNull Void[] params) {
                    synchronized (altitudeConverter) {
                        // Checks the flag inside the lock: if onStop ran before this task, the
                        // flag is false and the converter is not opened. isStarted stops a second
                        // open.
                        if (converterWanted && !altitudeConverter.isStarted()) {
                            // The result is ignored; if the start fails, isStarted stays false and
                            // getAltitudeMeanSeaLevel returns altitudes unchanged.
                            altitudeConverter.start4(getAppContext());
                        }
                    }
                    return null;
                }
                
            }.start(new Void[0]);
        }
    }

    @CallSuper @Override protected void onStop() {
        if (altitudeConverter != null) {
            synchronized (altitudeConverter) {
                // Clearing the flag and stopping under the same lock means a pending start task
                // cannot reopen the converter afterwards.
                converterWanted = false;
                altitudeConverter.stop();
            }
        }
    }

    /**
     * @param lat The latitude in world degrees
     * @param lon The longitude in world degrees
     * @param altitudeM The altitude in meters as reported by the GPS
     * @return The altitude relative to MSL, or altitudeM unchanged if the converter is unavailable or not started
     */
    public double getAltitudeMeanSeaLevel(double lat, double lon, double altitudeM) {

        if (altitudeConverter == null) {
            return altitudeM;
        } else if (!altitudeConverter.isStarted()) {
            Log2.error(TAG, "getAltitudeM_MeanSeaLevel not started");
            return altitudeM;
        } else {
            return altitudeConverter.toMeanSeaLevel(lat, lon, altitudeM);
        }
    }

    /**
     * @return The last GPS location known by this device's primary LocationProvider, or null if unknown
     */
    @Nullable
    public Location getLocation() {
        return GpsConnector.getLastKnownLocation(getAppContext(), this);
    }

    /**
     * @return The {@link LocationSample} available from the OS's GPS sensor (or null if none)
     */
    @Nullable
    public LocationSample getStdLocation() {
        Location location = getLocation();
        if (location == null) {
            return null;
        }

        long timeMs = location.getTime();
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        
        // Each optional value is filled only when the Location reports having it; otherwise it
        // stays null.
        Float bearing = location.hasBearing() ? location.getBearing() : null;
        Double altitude = location.hasAltitude() ? location.getAltitude() : null;
        Float horAcc = location.hasAccuracy() ? location.getAccuracy() : null;
        Float vertAcc = null;
        // The vertical accuracy calls need API level 26, so on older devices the value stays null.
        if (Build.VERSION.SDK_INT >= 26) {
            vertAcc = location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : null;
        }

        return new LocationSample(timeMs, lat, lon, bearing, altitude, horAcc, vertAcc);
    }

    /**
     *
     * @return the current GPS location from the latest data values, optionally with heading, elevation and
     *         horizontal accuracy added, or null if lat or lon is unknown
     */
    @Nullable
    public LocationSample getStdLocationWithExtras(boolean includeBearing, boolean includeAltitudeSl, boolean includeHorAcc) {
        DataResults.TimedValue latTV = StdApp.resolveDefn(latDefn).asFresh(false);
        DataResults.TimedValue lonTV = StdApp.resolveDefn(lonDefn).asFresh(false);
        // Both coordinates are needed. The sample's time comes from the latitude value only; the
        // longitude's timestamp is not compared.
        if (latTV == null || lonTV == null) {
            return null;
        }
        long timeMs = latTV.getTimeMs();
        double latDeg = latTV.getValue();
        double lonDeg = lonTV.getValue();

        Float bearing = null;
        if (includeBearing) {
            DataResults.TimedValue bearingTV = StdApp.resolveDefn(headingDefn).asFresh(false);
            if (bearingTV != null) {
                bearing = bearingTV.getValue().floatValue();
            }
        }

        Double altitude = null;
        if (includeAltitudeSl) {
            DataResults.TimedValue altitudeTV = StdApp.resolveDefn(elevationDefn).asFresh(false);
            if (altitudeTV != null) {
                altitude = altitudeTV.getValue();
            }
        }

        Float horAcc = null;
        if (includeHorAcc) {
            DataResults.TimedValue horAccTV = StdApp.resolveDefn(horAccDefn).asFresh(false);
            if (horAccTV != null) {
                horAcc = horAccTV.getValue().floatValue();
            }
        }

        // No vertical accuracy source is read here, so that field is always null.
        return new LocationSample(timeMs, latDeg, lonDeg, bearing, altitude, horAcc, null);
    }

    @Override public void onLocationChanged(@NonNull Location location) {
        // Changes the caller's Location in place. For example, a GPS altitude of 100 m where the
        // table's offset is 30 m becomes 70 m; fixes with no altitude are left untouched.
        if (location.hasAltitude()) {
            // Convert from GPS altitude (height above ellipsoid) to altitude above MSL.
            location.setAltitude(getAltitudeMeanSeaLevel(location.getLatitude(), location.getLongitude(),
                    location.getAltitude()));
        }
    }

    /**
     * Returning this makes the provider deliver fixes to onLocationChanged, where the altitude
     * conversion happens.
     */
    @Nullable public LocationProvider.LocationListener2 getLocationListener() {
        return this;
    }

    protected boolean isConverterEnabled() {
        return true;
    }

    @NonNull @Override
    protected String getLogTag() {
        return TAG;
    }
}
