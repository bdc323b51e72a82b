package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;

import app.display2.ButtonFlags;
import app.display2.DisplayConfig;
import app.display2.DisplayPage;
import device.protocol.dcpr.DateDisplayOptionsPacket;

/**
 * Manages Trainer Controllers.
 */
public interface TrainerController extends BaseDevice {

	/**
	 * Kind of a polled value, reported with its size through Callback.onResult.
	 */
	enum ValueType {

		/**
		 * A double value.
		 */
		DOUBLE,

		/**
		 * A long value.
		 */
		LONG,

		/**
		 * A single value.
		 */
		SINGLE

	}

	/**
	 * Outcome of a controller request; every constant other than SUCCESS is a reason the request
	 * was not carried out.
	 */
	enum Status {

		/**
		 * The controller is busy so cannot process the request.
		 */
		BUSY,

		/**
		 * Invalid configuration data request not processed.
		 */
		CONFIG_ERROR,

		/**
		 * There is a connection failure processing the request.
		 */
		CONNECTION_ERROR,

		/**
		 * There is a device error.
		 */
		DEVICE_ERROR,

		/**
		 * A load request operation already happening request not processed.
		 */
		LOAD_ALREADY_IN_PROGRESS,

		/**
		 * The request succeeded.
		 */
		SUCCESS,

		/**
		 * A resource timed out processing the request.
		 */
		TIMEOUT;

		/**
		 * True only for SUCCESS; every other constant, including BUSY and TIMEOUT, counts as
		 * failure.
		 */
		public boolean isSuccess() {
			return this == SUCCESS;
		}

	}

	/**
	 * A callback for the TrainerController interface to receive information updates from the TrainerController.
	 */
	interface Callback {

		/**
		 * Called when an update completes.
		 */
		void onComplete();

		/**
		 * Reports progress.
		 *
		 * @param percent as a percentage.
		 */
		void onProgress(int percent);

		/**
		 * Receives values.
		 *
		 * @param values for the interface.
		 */
		void onValues(int[] values);

		/**
		 * Called with no arguments, so the listener gets no reason for the cancellation.
		 */
		void onCancel();

		/**
		 * Gets the trainerController flag status updates.
		 *
		 * @param option to get.
		 */
		void onFlag(boolean option);

		/**
		 * Gets status updates from the trainerController.
		 */
		void onStatus(DateDisplayOptionsPacket.DateFormat currentMode, DateDisplayOptionsPacket.TimeFormat mode, DateDisplayOptionsPacket.DayOfWeek category, DateDisplayOptionsPacket.WatchfaceStyle style);

		/**
		 * Gets the running status of the TrainerController.
		 *
		 * @param state true is running.
		 */
		void onEnabled(boolean state);

		/**
		 * Deprecated along with setDeadline and getCalendar, yet every implementation must still
		 * provide it while the interface declares it.
		 */
		@Deprecated
		void onDate(Calendar date);

		/**
		 * Receives an index as a plain int; this interface sets no range for it.
		 */
		void onIndex(int index);

		/**
		 * Gets the updates back from the TrainerController for polled values.
		 *
		 * @param size of the value.
		 * @param type of value.
		 */
		void onResult(int size, ValueType type);

		/**
		 * Gets the error status of the trainerController.
		 *
		 * @param error status.
		 */
		void onError(Status error);

		/**
		 * Receives a count.
		 *
		 * @param command value.
		 */
		void onCount(int command);

	}

	/**
	 * @return true if open.
	 */
	boolean isOpen();

	/**
	 * @return true if ready to use.
	 */
	boolean isReady();

	/**
	 * Tests if the button with the given code is pressed.
	 *
	 * @param flags a {@link ButtonFlags} button code.
	 * @return true if pressed.
	 */
	boolean isSupportedBy(@ButtonFlags.ButtonFlagsValue int flags);

	/**
	 * Tests if the TrainerController supports the desired profile.
	 *
	 * @param profile to check.
	 * @return true if supported.
	 */
	boolean isEnabledFor(int profile);

	/**
	 * @return priority.
	 */
	int getPriority();

	/**
	 * @return the category.
	 */
	DateDisplayOptionsPacket.DateFormat getCategory();

	/**
	 * @return role.
	 */
	DateDisplayOptionsPacket.DayOfWeek getRole();

	/**
	 * @return the mode.
	 */
	DateDisplayOptionsPacket.TimeFormat getTimeFormat();

	/**
	 * @return the style.
	 */
	DateDisplayOptionsPacket.WatchfaceStyle getConnectionState();

	/**
	 * Sets the display options.
	 *
	 * @return true if set.
	 */
	boolean update(DateDisplayOptionsPacket.DateFormat currentMode, DateDisplayOptionsPacket.TimeFormat mode, DateDisplayOptionsPacket.DayOfWeek category, DateDisplayOptionsPacket.WatchfaceStyle style);

	/**
	 * @return displayPage.
	 */
	DisplayPage getProfile();

	/**
	 * @return units.
	 */
	DisplayConfig getUnits();

	/**
	 * Add a listener.
	 *
	 * @param listener to add.
	 */
	void addCallback(@NonNull Callback listener);

	/**
	 * Remove a listener.
	 *
	 * @param listener to remove.
	 */
	void removeCallback(@NonNull Callback listener);

	/**
	 * Starts the TrainerController with the given properties.
	 *
	 * @param properties to set.
	 * @return Trainer Status or null.
	 */
	@Nullable
	Status startFor(DisplayConfig properties);

	/**
	 * Sets the date of the TrainerController.
	 *
	 * @param deadline to set.
	 * @return true if set.
	 */
	@Deprecated
	boolean setDeadline(Calendar deadline);

	/**
	 * Tests if the device is started.
	 *
	 * @return true if started.
	 */
	boolean isStarted();

	/**
	 * Tests if the device is running.
	 *
	 * @return true if running.
	 */
	boolean isRunning();

	/**
	 * Tests if a device is locked from use.
	 *
	 * @return true if locked.
	 */
	boolean isConnected8();

	/**
	 * @return the values.
	 */
	int[] getValues();

	/**
	 * @return the sample rate.
	 */
	int getSampleRate();

	/**
	 * Sets a feature flag.
	 *
	 * @param feature to set.
	 * @param on true to enable.
	 * @return true if set.
	 */
	boolean setFlag(int feature, boolean on);

	/**
	 * Counterpart to setFlag that names the feature by string rather than by int; returns true if
	 * set.
	 */
	boolean setOption(String feature, boolean on);

	/**
	 * @return version.
	 */
	int getVersion();

	/**
	 * May return null, so callers must check for null before calling isSuccess on the result.
	 */
	@Nullable
	Status getError();

	/**
	 * Current index as a plain int; no range is fixed here.
	 */
	int getIndex();

	/**
	 * Takes the key and token as plain strings; the result says whether they were set.
	 */
	boolean setCredentials(String key, String token);

	/**
	 * Tests a TrainerController supports a feature.
	 *
	 * @param feature to check.
	 * @return true if supported.
	 */
	boolean hasFeature(int feature);

	/**
	 * @return the current enabled state of a TrainerController.
	 */
	boolean isEnabled();

	/**
	 * @return the current date of the TrainerController if set.
	 */
	@Deprecated
	Calendar getCalendar();

	/**
	 * @param value to set.
	 * @return true if set.
	 */
	boolean isSupported(int value);

	/**
	 * Sets a pair of values.
	 *
	 * @return true if set.
	 */
	boolean setRange(int index, int value);

	/**
	 * @return true if the TrainerController is calibrated.
	 */
	boolean isCalibrated();

	/**
	 * Sets the active state.
	 *
	 * @param active on or off.
	 * @return true if the request was accepted.
	 */
	boolean setActive(boolean active);

	/**
	 * @return true if active.
	 */
	boolean sendGetDisplayOptions();

	/**
	 * @return true if paused.
	 */
	boolean isPaused();

	/**
	 * @return true if the TrainerController is busy.
	 */
	boolean isBusy();

	/**
	 * Sets the recording state.
	 *
	 * @param recording true if only recording available.
	 * @return true if the request is accepted.
	 */
	boolean setRecording(boolean recording);

	/**
	 * Check to see if the TrainerController has the given device.
	 *
	 * @return true if has a device.
	 */
	boolean hasDevice(String device);

}
