/*
 * Keeps the user location in the bolt config manager up to date on two schedules, both driven by
 * onTimeTick with uptime in seconds. Every six hours it starts a one-shot GPS fix if a type-3 bolt
 * is connected, and every minute it copies the standard location manager's last known sample
 * unless a fix is in progress. A connection receiver, attached in onStart3 and detached in onStop,
 * also starts a fix whenever a type-3 bolt connects. Both paths share the single gpsRequest field,
 * and startGpsRequest refuses to build a second request while the current one reports started.
 */
package com.ralrevio.boltcompanion.service.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;
import app.log.Log2;
import hardware.connector.DeviceStatus;
import sensor.gps.GpsLocationRequest;
import app.geo.StdLocationManager;
import app.geo.LocationSample;
import app.sensor.std.BoltSensor;
import app.sensor.std.StdSensor;

import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.support.managers.StdApp;

public class BCLocationManager extends StdLocationManager {

    @NonNull private static final String TAG = "BCLocationManager";

    @SuppressLint("StaticFieldLeak")
    private static BCLocationManager sInstance;

    /**
     * Fetches the instance from StdApp's manager registry on the first call and caches it. The
     * method is synchronized, so concurrent first calls perform only one lookup.
     */
    public static synchronized @NonNull BCLocationManager getInstance() {
        if (sInstance == null) {
            sInstance = StdApp.getManager(BCLocationManager.class);
        }
        return sInstance;
    }

    /**
     * Holds the current or most recent GPS request, and stays null until the first start.
     * onTimeTick reads it to skip the last-known update while a fix is pending.
     */
    private @Nullable GpsLocationRequest gpsRequest;

    public BCLocationManager(@NonNull Context context) {
        super(context);
    }

    /**
     * Starts a GPS fix with a 120000 ms (2 min) timeout, and a successful fix becomes the user
     * location. A null context only logs. A request that is still started is left running; a
     * finished one is stopped and dropped before the new one is built.
     */
    private void startGpsRequest(@Nullable Context context) {
        if (context == null) {
            Log2.error(TAG, "startGpsRequest context is null");
            return;
        }
        if (gpsRequest != null) {
            if (gpsRequest.isStarted()) {
                Log2.verbose(TAG, "startGpsrequest currently active");
                return;
            } else {
                gpsRequest.stop();
                gpsRequest = null;
            }
        }

        Log2.verbose(TAG, ">> GpsLocationRequest on startGpsrequest");

        int timeout = 120000; // 2 min
        GpsLocationRequest.RequestCallback requestCallback = new GpsLocationRequest.RequestCallback() {
            @Override
            public void onSuccess(@NonNull Location location) {
                Log2.verbose(TAG, "<< GpsLocationRequest onLocation in startGpsRequest");
                long timestamp = location.getTime();
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                // Each optional field becomes null when the Location lacks it, so the stored
                // sample can tell an absent value from a real 0.
                Float bearing = location.hasBearing() ? location.getBearing() : null;
                Double altitude = location.hasAltitude() ? location.getAltitude() : null;
                Float accuracy = location.hasAccuracy() ? location.getAccuracy() :  null;
                Float verticalAccuracyVal = null;
                // getVerticalAccuracyMeters exists only from API 26 (Android O), so older devices
                // always pass null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (location.hasVerticalAccuracy()) {
                        verticalAccuracyVal = location.getVerticalAccuracyMeters();
                    }
                }
                BoltCfgManager.getInstance2().setUserLocation(new LocationSample(timestamp,
                        lat,
                        lng,
                        bearing,
                        altitude,
                        accuracy,
                        verticalAccuracyVal));
            }

            @Override
            public void onTimeout(@Nullable Location lastLocation) {
                Log2.verbose(TAG, "<< GpsLocationRequest onTimeout in startGpsRequest");
            }
        };

        gpsRequest = new GpsLocationRequest(null, null, timeout, requestCallback, TAG);
        // The request is given this manager as well as the context when it starts.
        gpsRequest.start(context, this);
    }

    @Override
    public void onTimeTick(long uptimeS) {
        super.onTimeTick(uptimeS);

        // Six hours is 6 * 3600 = 21600 seconds.
        long hr6 = 6 * 3600;
        if ((uptimeS % hr6) == 0) {
            // 6hr poll - request a GPS fix, but only if an RNNR (bolt type 3) is connected

            BCSensorManager bcSensorManager = BCSensorManager.getInstance();

            if (!bcSensorManager.hasBoltOfType(3, true)) {
                Log2.verbose(TAG, "onPoll, 6hr GPS fix but no Rnnr connected");
            } else {
                startGpsRequest(getAppContext());
            }
        }

        long min1 = 60;
        if ((uptimeS % min1) == 0) {
            // 1min poll - update with last known location
            if (gpsRequest == null || !gpsRequest.isStarted()) {
                final LocationSample lastKnownUserLocation = StdLocationManager.getInstance().getStdLocation();
                Log2.verbose(TAG, "onPoll, last known location", lastKnownUserLocation);
                BoltCfgManager.getInstance2().setUserLocation(lastKnownUserLocation);
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Listen for Bolt Connections
    // ////////////////////////////////////////////////////////////////////////////////////////

    private final StdSensor.StdSensorReceiver connectionListener = new StdSensor.StdSensorReceiver() {
        // Only CONNECTED is handled, and other states fall through the switch. An unknown sensor
        // id, or a bolt of any type other than 3, returns without starting a fix.
        @Override protected void onConnectionStateChanged(int sensorId, @NonNull DeviceStatus.ConnectionState connectionState) {
            Log2.verbose(TAG, "<< StdSensor onConnectionStateChanged", sensorId, connectionState);
            switch (connectionState) {
                case CONNECTED: {
                    final BCSensorManager bcSensorManager = BCSensorManager.getInstance();
                    final BoltSensor bolt = bcSensorManager.getBoltBySensorId(sensorId, false);
                    if (bolt == null) return;
                    final int boltType = bolt.getType();
                    // Only an RNNR (bolt type 3) triggers a GPS request
                    if (boltType != 3)
                        return;
                    startGpsRequest(BCLocationManager.this.getAppContext());
                    break;
                }
            }
        }
    };

    /**
     * The receiver is attached here after the superclass start and detached in onStop, so it is
     * registered only between those calls.
     */
    @Override protected void onStart3() {
        super.onStart3();
        final Context context = getAppContext();
        connectionListener.attach(context);
    }

    @Override protected void onStop() {
        super.onStop();
        connectionListener.detach();
    }
}
