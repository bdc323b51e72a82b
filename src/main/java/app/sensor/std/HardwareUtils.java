/*
 * Reads the hardware revision reported in a sensor's device info to tell revisions of one device
 * type apart. Both public checks return false for any other device type and whenever the revision
 * is missing or empty.
 */
package app.sensor.std;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.DeviceInformation.InfoType;
import app.sensor.model.DeviceType;
import app.util2.TypeConverter;

public class HardwareUtils {

    /**
     * @return the value of hardwareRevision or null if unknown
     */
    @Nullable
    private static Integer getHardwareRevision(@NonNull StdSensor sensor) {
        String hardwareRevision = sensor.getDeviceInfo(InfoType.HARDWARE_REVISION);
        if (hardwareRevision != null && !hardwareRevision.isEmpty()) {
            // The result is whatever TypeConverter.parseInteger gives for the text, and only an
            // Integer equal to 6 satisfies isMelnomexRevisionSix.
            return TypeConverter.parseInteger (hardwareRevision);
        }
        return null;
    }

    public static boolean isMelnomexRevision(@NonNull StdSensor sensor) {
        String hardwareRevision = sensor.getDeviceInfo(InfoType.HARDWARE_REVISION);

        if (hardwareRevision != null && !hardwareRevision.isEmpty()) {
            DeviceType deviceType = sensor.getSensorType();
            // This is a substring match, so "1", "10", "21" and "DX2" all count, while "2" does
            // not.
            if (deviceType == DeviceType.WAHOO_MELNOMEX && (hardwareRevision.contains("1") || hardwareRevision.contains("DX"))) {
                return true;
            }
        }

        return false;
    }

    public static boolean isMelnomexRevisionSix(@NonNull StdSensor sensor) {
        DeviceType deviceType = sensor.getSensorType();
        Integer hardwareRevision = getHardwareRevision(sensor);

        // The null check runs before the comparison, so a missing revision returns false instead
        // of unboxing null.
        if (deviceType == DeviceType.WAHOO_MELNOMEX && hardwareRevision != null && hardwareRevision == 6) {
            return true;
        }

        return false;
    }
}
