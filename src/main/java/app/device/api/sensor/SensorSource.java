package app.device.api.sensor;

import androidx.annotation.NonNull;

import app.device.api.BaseDevice;
import app.sensor.model.AntConnectionParams;

/**
 * A source of sensor data.
 */
public interface SensorSource extends BaseDevice {

	/**
	 * A single sensor reading.
	 */
	interface SensorReading extends Timestamped {

		/**
		 * @return sensor sample.
		 */
		@NonNull
		AntConnectionParams getSample();

		/**
		 * @return true if the sample is valid.
		 */
		boolean isValid();

		/**
		 * @return payload of the data.
		 */
		@NonNull
		byte[] getPayload();

	}

	/**
	 * A listener to receive direct sensor readings.
	 */
	interface Listener {

		/**
		 * An incoming reading from a sensor.
		 *
		 * @param reading to process.
		 */
		void onReading(@NonNull SensorReading reading);

	}

	/**
	 * Add a listener for sensor readings.
	 *
	 * @param listener to add.
	 */
	void addListener(@NonNull Listener listener);

	/**
	 * Remove a listener for sensor readings.
	 *
	 * @param listener to remove.
	 */
	void removeListener(@NonNull Listener listener);

}
