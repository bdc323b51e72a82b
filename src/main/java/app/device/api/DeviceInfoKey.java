package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Names one component of a device, such as one battery of a shifting system or one pedal, by a
 * component code and an index. Keys with the same code and index are equal.
 */
public final class DeviceInfoKey {

    /**
     * The device itself, for a device with a single battery.
     */
    @NonNull
    public static final DeviceInfoKey Battery = new DeviceInfoKey(0, 0);

    /**
     * The device itself, for the version of its own firmware.
     */
    @NonNull
    public static final DeviceInfoKey FIRMWARE_VERSION = new DeviceInfoKey(0, 0);

    private final int code;

    private final int index;

    public DeviceInfoKey(int code, int index) {
        this.code = code;
        this.index = index;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (!(o instanceof DeviceInfoKey)) {
            return false;
        }
        DeviceInfoKey other = (DeviceInfoKey) o;
        return code == other.code && index == other.index;
    }

    @Override
    public int hashCode() {
        return 31 * code + index;
    }

    @NonNull
    @Override
    public String toString() {
        return "DeviceInfoKey [" + code + " " + index + "]";
    }
}
