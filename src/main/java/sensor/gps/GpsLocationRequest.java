/*
 * Asks for one location fix that meets optional accuracy limits, with an optional time limit. It
 * uses its own GpsConnector, whose location callback sends every fix to onLocation. The first fix
 * that passes the limits goes to onSuccess. If the timeout runs first, onTimeout receives the best
 * location available. Both paths call stop, which stops the connector and cancels any pending
 * timeout.
 */
package sensor.gps;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.LocationProvider;
import app.env.NamedHandler;
import app.log.Log2;

public class GpsLocationRequest {

	private final @NonNull String tag;
	private final @NonNull NamedHandler logger;

	private final @Nullable Integer maxHorizontalAccuracy;
	private final @Nullable Integer maxVerticalAccuracy;
	private final @Nullable Integer timeoutMs;

	private final @NonNull RequestCallback callback;

	private final @NonNull GpsConnector gpsConnector;

	private boolean started;

	public interface RequestCallback {
		void onSuccess(@NonNull Location location);
		void onTimeout(@Nullable Location bestLocation);
	}

	public GpsLocationRequest(@Nullable Integer maxHorizontalAccuracy, @Nullable Integer maxVerticalAccuracy,
							  @Nullable Integer timeoutMs, @NonNull RequestCallback callback, @NonNull String name) {
		this.tag = "GpsLocationRequest-" + name;
		// This handler runs on the main looper and is used only for the timeout runnable. That is
		// why stop can cancel it with removeCallbacksAndMessages.
		this.logger = NamedHandler.createOnMainLooper(tag);
		this.maxHorizontalAccuracy = maxHorizontalAccuracy;
		this.maxVerticalAccuracy = maxVerticalAccuracy;
		this.timeoutMs = timeoutMs;
		this.callback = callback;

		gpsConnector = new GpsConnector();
		gpsConnector.addLocationCallback(new GpsConnector.LocationCallback() {
			@Override
			public void onLocation(@NonNull Location location) {
				GpsLocationRequest.this.onLocation(location);
			}
		});
	}

	// Handle location changes, callback if good enough
	private void onLocation(@NonNull Location location) {

		// A null limit skips the check. A fix with no accuracy estimate is rejected whenever a
		// limit is set.
		if (maxHorizontalAccuracy != null) {
			if (!location.hasAccuracy()) {
				Log2.verbose(tag, "onLocation", location, "no horizontal accuracy");
				return;
			}
			if (location.getAccuracy() > maxHorizontalAccuracy) {
				Log2.verbose(tag, "onLocation", location, "insufficient horizontal accuracy");
				return;
			}
		}

		// Vertical accuracy exists only from API 26 (O). On older devices the vertical limit is
		// ignored, so horizontal accuracy alone decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (maxVerticalAccuracy != null) {
				if (!location.hasVerticalAccuracy()) {
					Log2.verbose(tag, "onLocation", location, "no verical accuracy");
					return;
				}
				if (location.getVerticalAccuracyMeters() > maxVerticalAccuracy) {
					Log2.verbose(tag, "onLocation", location, "insufficient verical accuracy");
					return;
				}
			}
		}

		Log2.verbose(tag, "onLocation", location);

		callback.onSuccess(location);

		// Stopping clears the connector's callbacks and the pending timeout, so onTimeout should
		// not follow a success.
		stop();
	}

	// Timeout occurred
	private void onTimeout() {
		// The location is read before stop, while the connector is still started. After stop,
		// getLocation would no longer fall back to the passive last-known fix.
		Location location = getLastLocation();

		Log2.verbose(tag, "onTimeout", location);

		callback.onTimeout(location);

		stop();
	}

	public @Nullable Location getLastLocation() {
		return gpsConnector.getLocation(true);
	}

	public boolean isStarted() {
		return started;
	}

	public void start(@NonNull Context context, @Nullable LocationProvider.LocationListener2 callback) {
		Log2.verbose(tag, "start");

		started = true;

		gpsConnector.start(context, callback);

		if (timeoutMs != null) {
			// The timeout is measured from this call. Without a timeout, only a fix that meets the
			// limits, or an explicit stop, ends the request.
			logger.postDelayed(new Runnable() {
				@Override
				public void run() {
					onTimeout();
				}
			}, timeoutMs);
		}
	}

	public void stop() {
		Log2.verbose(tag, "stop");

		gpsConnector.stop();

		// A null token removes every pending runnable on this handler, including the timeout.
		logger.removeCallbacksAndMessages(null);

		started = false;
	}
}
