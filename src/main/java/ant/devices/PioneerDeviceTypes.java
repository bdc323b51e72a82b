package ant.devices;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Device types on the proprietary Pioneer network (0x02).
 */
public class PioneerDeviceTypes {

    /** The Pioneer PM for the right leg. */
    public static final int PM_RIGHT = 0x40;
    /** The Pioneer PM for the left leg. */
    public static final int PM_LEFT = 0x41;
    /** An unknown deviceType occurred on the Pioneer network. */
    public static final int UNKNOWN = 0xFF;

    /**
     * The PM names match AntSensorType.getDisplayName for the Pioneer sensors. Unlisted values
     * become "UNKNOWN_" plus the decimal value, e.g. 0x42 gives "UNKNOWN_66".
     */
    @NonNull public static String getPioneerName(@PioneerDeviceTypeDef int pioneerDeviceType) {
        switch (pioneerDeviceType) {
            case PM_RIGHT:
                return "PIONEER_PM_R";
            case PM_LEFT:
                return "PIONEER_PM_L";
            case UNKNOWN:
                return "UNKNOWN";
            default:
              return "UNKNOWN_" + pioneerDeviceType;
        }
    }

    /** Possible deviceType values, used by the {@link AntSensorType}. */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PM_RIGHT, PM_LEFT, UNKNOWN})
    public @interface PioneerDeviceTypeDef {}

}
