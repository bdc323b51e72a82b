/*
 * Declares a device-information contract keyed by InfoType: getInfo returns a string value or
 * null, isSupported says whether a type can be read, and listeners are told each value read along
 * with its type.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface DeviceInformation extends BaseDevice
{
    enum InfoType
    {
        FIRMWARE_REVISION,
        HARDWARE_REVISION,
        MANUFACTURER_NAME,
        MODEL_NUMBER,
        SOFTWARE_REVISION,
        SYSTEM_ID,
        DEVICE_NAME,
        SERIAL_NUMBER
    }

    interface InfoListener
    {
        void onInfoRead(@NonNull InfoType infoType, @NonNull String value);
    }

    @Nullable
    String getInfo(@NonNull InfoType type);

    boolean isSupported(@NonNull InfoType type);

    void addListener(@NonNull InfoListener listener);

    void removeListener(@NonNull InfoListener listener);
}
