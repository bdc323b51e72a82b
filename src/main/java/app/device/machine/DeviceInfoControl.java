package app.device.machine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.BaseDevice;

/**
 * Device information interface.
 */
public interface DeviceInfoControl extends BaseDevice {

    /**
     * Information about the device.
     */
    interface DeviceInfo extends Timestamped {

        /**
         * Get a name of the particular device.
         * @return Device name
         */
        @NonNull
        String getDeviceName();
    }

    /**
     * Listener for device information.
     */
    interface DeviceInfoListener {

        /**
         * If device information has changed.
         * @param info Current (changed) device information
         */
        void onInfoChanged(@NonNull DeviceInfo info);
    }

    /**
     * Check if device is ready.
     * @return True if device responds
     */
    boolean isReady();

    /**
     * Returns information about the specific device.
     * @return Device information
     */
    @Nullable
    DeviceInfo getInfo();

    /**
     * Adds a device information listener.
     * @param listener Listener for the basic device information {@link DeviceInfoListener}
     */
    void addListener(@NonNull DeviceInfoListener listener);

    /**
     * Removes a device information listener.
     * @param listener Previously registered device information listener {@link DeviceInfoListener}
     */
    void removeListener(@NonNull DeviceInfoListener listener);
}
