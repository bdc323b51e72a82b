package app.bolt.transfer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.BaseDevice;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import app.util2.SafeList;

/**
 * Source of information to track.
 */
public interface TrackSource extends BaseDevice {

	interface Listener {

		/**
		 * Called when the state changes.
		 *
		 * @param active true on started.
		 */
		void onState(boolean active);

		/**
		 * Sets the device value.
		 *
		 * @param key  of averages.
		 * @param type of value.
		 * @param avg  of the value.
		 * @param interval time.
		 * @param value  for the field.
		 */
		void onValue(int key, @NonNull CruxDataType type, @NonNull CruxAvgType avg, @Nullable Integer interval, @Nullable Double value);

		/**
		 * The summary is never null.
		 */
		void onSummary(@NonNull BoltWorkoutControl.WorkoutStatus summary);

		void onStop();

	}

	/**
	 * Add a source listener.
	 *
	 * @param listener to add.
	 */
	void addListener(@NonNull Listener listener);

	/**
	 * Remove a source listener.
	 *
	 * @param listener to remove.
	 */
	void removeListener(@NonNull Listener listener);

	/**
	 * Boxed so null is a third state besides true and false; unboxing a null result throws
	 * NullPointerException.
	 */
	@Nullable
	Boolean getLastResult();

	boolean isActive();

	/**
	 * Check if the source is supported.
	 *
	 * @param capability to support.
	 * @return true if supported.
	 */
	boolean hasCapability(@NonNull String capability);

	boolean isAvailableFor(int index);

	boolean isSupportedType(@NonNull String type);

	boolean isEnabledType(int type);

	/**
	 * The list passed in must not be null; returns true if accepted.
	 */
	boolean setCallback(@NonNull SafeList<BoltSensorManager.SensorDetails> trackingInterface);

	boolean setDeviceIds(int index, @NonNull String velocity, @NonNull String index_field_pos);

	boolean setInterval(int i, long interval);

	/**
	 * Parameters mirror Listener.onValue; interval may be null here as it may there.
	 */
	boolean setAverage(int averagesKey, @NonNull CruxDataType type, @NonNull CruxAvgType avg, @Nullable Integer interval);

	boolean setLimits(int index, int size);

}
