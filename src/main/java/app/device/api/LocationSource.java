package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Distance;
import app.units.Pressure;

/**
 * Source of location updates.
 */
public interface LocationSource extends BaseDevice {

	/**
	 * A specific fix of a location.
	 */
	interface Fix extends Timestamped {

		/**
		 * @return the pressure in pascals.
		 */
		double getPressurePascals();

		/**
		 * @return the standard elevation in metres.
		 */
		double getStdElevationMeters();

		/**
		 * @return the pressure.
		 */
		@NonNull
		Pressure getPressure();

		/**
		 * @return the calibrated elevation in metres if available otherwise null.
		 */
		@Nullable
		Double getCalibratedElevationMeters();

		/**
		 * @return the calibrated elevation if available otherwise null.
		 */
		@Nullable
		Distance getCalibratedElevation();

		/**
		 * @return the timestamp of the location.
		 */
		long getTimestamp();

		/**
		 * @return the standard elevation.
		 */
		@NonNull
		Distance getStdElevation();

	}

	/**
	 * A listener to receive location updates.
	 */
	interface Listener {

		/**
		 * The current location.
		 *
		 * @param location the current fix.
		 */
		void onFix(@NonNull Fix location);

	}

	/**
	 * Add a location listener.
	 *
	 * @param listener to add.
	 */
	void addListener(@NonNull Listener listener);

	/**
	 * Remove a location listener.
	 *
	 * @param listener to remove.
	 */
	void removeListener(@NonNull Listener listener);

	/**
	 * @return the last fix or null if none.
	 */
	@Nullable
	Fix getLastFix();

	/**
	 * Tests if the supplied altitude is valid.
	 *
	 * @param altitude to check.
	 * @return true if valid altitude.
	 */
	boolean isAltitudeValid(double altitude);

	/**
	 * Sets the position.
	 *
	 * @param position to set.
	 * @param point is the new point.
	 * @return true if the position was set.
	 */
	boolean setPosition(@NonNull Distance position, @NonNull Pressure point);

	/**
	 * Sets the longitude latitude.
	 *
	 * @param longitude to set.
	 * @param latitude  to set.
	 * @return true if set.
	 */
	boolean setLocation(double longitude, double latitude);

	/**
	 * Adds a sample.
	 *
	 * @param reading to add.
	 * @return true if added.
	 */
	boolean addSample(@NonNull Distance reading);

	/**
	 * Set the source of the update.
	 *
	 * @param source name or null if not set.
	 */
	void setSourceName(@Nullable String source);

}
