/*
 * Device types on the Shimano network, with a name lookup; AntSensorType decodes DI2 from here and
 * logs these names for unknown values.
 */
package ant.devices;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ShimanoDeviceTypes {

    public static final int DI2 = 0x01;
    public static final int UNKNOWN = 0xFF;

    /**
     * Unlisted values keep their number, e.g. 7 gives "UNKNOWN_7".
     */
    @NonNull public static String getName(@ShimanoDeviceTypeDef int shimanoDeviceType) {
        switch (shimanoDeviceType) {
            case DI2:
                return "DI2";
            case UNKNOWN:
                return "UNKNOWN";
            default:
                return "UNKNOWN_" + shimanoDeviceType;
        }
    }

    /** Possible deviceType values, used by the {@link AntSensorType}. */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DI2, UNKNOWN})
    public @interface ShimanoDeviceTypeDef {}

}
