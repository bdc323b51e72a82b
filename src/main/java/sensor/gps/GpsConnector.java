/*
 * Listens for GPS fixes from the platform LocationManager and spreads each one to three kinds of
 * receivers. The optional LocationListener2 passed to start is called directly. Speed listeners
 * and location callbacks are posted to the handler `logger`. The fields in `state` are read and
 * written only while holding its monitor. A non-null state.context means updates are registered,
 * and start and stop use that to avoid registering or removing twice. stop also empties both
 * listener sets.
 */
package sensor.gps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.LocationProvider;
import app.device.api.SpeedProvider;
import app.env.NamedHandler;
import app.log.Log2;
import app.units.Speed;
import app.units.TimeInstant;

import java.util.concurrent.CopyOnWriteArraySet;

public class GpsConnector implements SpeedProvider {

	private static final @NonNull String TAG = "GpsConnector";

	/**
	 * Posts listener notifications on this handler
	 */
	private final @NonNull NamedHandler logger = new NamedHandler(TAG);

	public interface LocationCallback {
		void onLocation(@NonNull Location location);
	}

	/**
	 * Copy-on-write sets let the posted loops iterate over a snapshot. Listeners can be added or
	 * removed while a dispatch is running without breaking the loop.
	 */
	private final @NonNull CopyOnWriteArraySet<LocationCallback> locationCallbacks;

	/**
	 * Every field is accessed only while synchronized on the single `state` instance. context
	 * doubles as the started flag.
	 */
	private static class LocationState {
		@Nullable Context context;
		@Nullable Location location;
		@Nullable SpeedProviderData speedSample;
		@Nullable LocationProvider.LocationListener2 callback;
	}

	/**
	 * Reads the passive provider's cached fix without starting any updates. It returns null when
	 * there is no LocationManager, when fine-location permission is missing on API 23 and later,
	 * or when nothing is cached. When a fix exists, callback receives it synchronously before it
	 * is returned.
	 */
	public static @Nullable Location getLastKnownLocation(@NonNull Context context, @Nullable LocationProvider.LocationListener2 callback) {

		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return null;
		}

		if (Build.VERSION.SDK_INT >= 23) { // Marshmallow
			if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return null;
			}
		}

		@SuppressLint("MissingPermission") Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		if (location == null) {
			return null;
		}

		if (callback != null) {
			callback.onLocationChanged(location);
		}

		return location;
	}

	private final @NonNull GpsConnector.LocationState state = new LocationState();

	private final @NonNull CopyOnWriteArraySet<SpeedProviderListener> speedListeners;

	private void notifySpeed(@NonNull final SpeedProviderData speedData) {
		Log2.verbose(TAG, "notifyGpsSpeedData", speedData);

		// With no listeners nothing is posted, so no runnable is queued for nothing.
		if (speedListeners.isEmpty()) {
			return;
		}

		// Posting means the listeners run later on the handler. They do not run inside the
		// synchronized block of onLocationChanged that called this.
		logger.post(new Runnable() {
			@Override
			public void run() {
				for (SpeedProviderListener speedListener : speedListeners) {
					speedListener.onSpeed(speedData);
				}
			}
		});
    }

	private void notifyLocation(@NonNull final Location location) {
		Log2.verbose(TAG, "notifyLocation", location);

		if (locationCallbacks.isEmpty()) {
			return;
		}

		logger.post(new Runnable() {
			@Override
			public void run() {
				for (LocationCallback callback : locationCallbacks) {
					callback.onLocation(location);
				}
			}
		});
    }

	@Override
	public void addListener(@NonNull SpeedProviderListener speedListener) {
		speedListeners.add(speedListener);
	}

	@Override
	public void removeListener(@NonNull SpeedProviderListener speedListener) {
		speedListeners.remove(speedListener);
	}

	private class MyLocationListener implements LocationListener {

		public MyLocationListener() {
			super();
		}

		public void onLocationChanged(Location newLocation) {

			if (newLocation == null) {
				return;
			}

			// The speed sample and the location are both updated under the same lock. That way
			// getState and getLocation, which take this lock too, never see half of an update.
			synchronized (state) {

				if (state.callback != null) {
					state.callback.onLocationChanged(newLocation);
				}

				Speed speed = Speed.fromMetersPerSecond(newLocation.getSpeed());
				Log2.debug(TAG, "onLocationChanged", newLocation, speed);

				// The sample is stamped with the current app time when the fix arrives, not with
				// the fix's own time.
				state.speedSample = new SpeedProviderData(TimeInstant.currentMillis(), speed);
				notifySpeed(state.speedSample);

				state.location = newLocation;
				notifyLocation(state.location);
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	private final LocationListener locationListener = new MyLocationListener();

	public GpsConnector() {
		locationCallbacks = new CopyOnWriteArraySet<>();
		speedListeners = new CopyOnWriteArraySet<>();
	}

	public @NonNull GpsConnector addLocationCallback(@NonNull LocationCallback locationCallback) {
		locationCallbacks.add(locationCallback);
		return this;
	}

	/**
	 * Returns the latest fix seen since construction. If there is none, and only while started, it
	 * falls back to the passive last-known fix. That fallback also passes the fix to the start
	 * callback.
	 */
	public @Nullable Location getLocation(boolean useLastKnown) {
		synchronized (state) {
			if (state.location != null) {
				return state.location;
			} else if (useLastKnown && state.context != null) {
				return getLastKnownLocation(state.context, state.callback);
			} else {
				return null;
			}
		}
	}

	@Override
	public @Nullable SpeedProviderData getState() {
		synchronized (state) {
			return state.speedSample;
		}
	}

	public void removeLocationCallback(@NonNull LocationCallback locationCallback) {
		locationCallbacks.remove(locationCallback);
	}

	public boolean start(@NonNull Context context, @Nullable LocationProvider.LocationListener2 callback) {
		synchronized (state) {

			// A second start returns true and keeps the first context and callback. The arguments
			// of this call are ignored.
			if (state.context != null) {
				Log2.info(TAG, "start already started");
				return true;
			}

			Log2.info(TAG, "start");

			final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null) {
				Log2.error(TAG, "start no locationManager");
				return false;
			}

			if (Build.VERSION.SDK_INT >= 23) { // Marshmallow
				if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					Log2.error(TAG, "start no permission");
					return false;
				}
			}

			// A minimum time and distance of 0 ask for every fix. Without an explicit Looper,
			// updates are delivered on the calling thread's Looper, so that thread must have one.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

			// These are set only after registration has succeeded. An early false return therefore
			// leaves the connector stopped and lets start be tried again.
			state.context = context;
			state.callback = callback;

			return true;
		}
	}

	public void stop() {
		final Context context;

		synchronized (state) {

			if (state.context == null) {
				Log2.info(TAG, "stop already stopped");
				return;
			}

			Log2.info(TAG, "stop");

			// The context is copied and cleared under the lock, and the platform is unregistered
			// after the lock is released. The connector counts as stopped even if the removal
			// below is skipped.
			context = state.context;
			state.context = null;
			state.callback = null;
		}

		// Every listener and callback is dropped. After a later start, callers must add them again
		// to receive anything.
		locationCallbacks.clear();
		speedListeners.clear();

		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager == null) {
			Log2.error(TAG, "stop no LocationManager");
			return;
		}

		if (Build.VERSION.SDK_INT >= 23) { // Marshmallow
			if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				Log2.error(TAG, "stop no permissions");
				return;
			}
		}

		// Uses the same listener instance that start registered, so this unregisters exactly that
		// registration.
		locationManager.removeUpdates(locationListener);
	}

	/**
	 * Returns true if the GPS or network provider is enabled. An exception from checking either
	 * provider counts as disabled for that provider.
	 */
	public static boolean isLocationServicesEnabled(@NonNull Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager == null) {
			Log2.error(TAG, "isLocationServicesEnabled no locationManager");
			return false;
		}

		boolean gpsStatus = false;
		try {
			gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			Log2.error(TAG, "isLocationServicesEnabled no GPS_PROVIDER", ex);
		}

		boolean networkStatus = false;
		try {
			networkStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			Log2.error(TAG, "isLocationServicesEnabled no NETWORK_PROVIDER", ex);
		}

		return gpsStatus || networkStatus;
	}
}
