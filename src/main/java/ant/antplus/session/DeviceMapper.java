package ant.antplus.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ant.datapage.pedal.PedalSide;
import app.ant.datapage.shifting.ShifterType;
import app.device.api.SpeedSensor;
import app.log.Log2;
import ant.devices.AntSensorType;

/**
 * Helper class to map ANT plugin values and ANT device types to device gear values.
 */
class DeviceMapper
{

    /**
     * Map battery status from one enum to another.
     *
     * @param batteryStatus defined by the ANT plugin library
     * @return null if it cannot be mapped.
     */
    static @Nullable
    SpeedSensor.BatteryLevel toBatteryStatus(@NonNull com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus batteryStatus)
    {
        // OK, GOOD and NEW all map to GOOD. Any other value gives null.
        switch (batteryStatus)
        {
            case CRITICAL:
                return SpeedSensor.BatteryLevel.CRITICAL;
            case LOW:
                return SpeedSensor.BatteryLevel.LOW;
            case OK:
            case GOOD:
            case NEW:
                return SpeedSensor.BatteryLevel.GOOD;
            default:
                return null;
        }
    }

    /**
     * Map an ANT sensor type and its device subtype to a device gear value.
     */
    static int getDeviceGear(int antDeviceType, int deviceSubtype)
    {
        final int networkCategory = AntSensorType.getNetworkCategory(antDeviceType);
        // Category 0 maps by device subtype. Categories 1 and 2 always give 1. Any other category
        // reports an assertion and gives 0.
        switch (networkCategory)
        {
            case 0:
                return mapDeviceSubtype(AntSensorType.toAntDeviceType(antDeviceType), deviceSubtype);

            case 1:
            case 2:
                return 1;

            default:
                Log2.reportAssertion(networkCategory);
                return 0;
        }
    }

    /**
     * RIGHT_PEDAL gives 12 and LEFT_PEDAL gives 13. UNKNOWN and unlisted sides give 0.
     */
    static int mapPedalSide(@NonNull PedalSide side)
    {
        switch (side)
        {
            case UNKNOWN:
                break;
            case RIGHT_PEDAL:
                return 12;
            case LEFT_PEDAL:
                return 13;
            default:
                Log2.reportAssertion(side);
                break;
        }

        return 0;
    }

    /**
     * Listed shifter types give 1 to 11. UNKNOWN and unlisted types give 0.
     */
    private static int mapShifterType(@NonNull ShifterType shifterType)
    {
        switch (shifterType)
        {
            case UNKNOWN:
                break;
            case SYSTEM:
                return 1;
            case FRONT_DERAILLEUR:
                return 2;
            case REAR_DERAILLEUR:
                return 3;
            case LEFT_SHIFTER:
                return 4;
            case RIGHT_SHIFTER:
                return 5;
            case EXTENSION_SHIFTER_ONE:
                return 6;
            case LEFT_EXTENSION_SHIFTER_ONE:
                return 7;
            case RIGHT_EXTENSION_SHIFTER_ONE:
                return 8;
            case EXTENSION_SHIFTER_TWO:
                return 9;
            case LEFT_EXTENSION_SHIFTER_TWO:
                return 10;
            case RIGHT_EXTENSION_SHIFTER_TWO:
                return 11;
            default:
                Log2.reportAssertion(shifterType);
                break;
        }

        return 0;
    }

    /**
     * Map an ANT device type and its device subtype to a device gear value.
     *
     * @param deviceSubtype pedal side or shifter type, depending on the device type
     * @param antDeviceType the ANT device type
     */
    private static int mapDeviceSubtype(int antDeviceType, int deviceSubtype)
    {
        switch (antDeviceType)
        {
            // For type 11 the subtype is read as a pedal side, and for type 34 as a shifter type.
            // A code with no match gives 0.
            case 11:
                final PedalSide pedal = PedalSide.fromCode(deviceSubtype);
                if (pedal != null)
                {
                    return DeviceMapper.mapPedalSide(pedal);
                }
                return 0;

            case 34:
                ShifterType shifter = ShifterType.fromCode(deviceSubtype);
                if (shifter != null)
                {
                    return mapShifterType(shifter);
                }
                return 0;

            // These types give 0 without reporting an assertion, unlike unlisted types.
            case 17:
            case 255:
                return 0;

            // 14 stays distinct from the pedal values 12 and 13.
            case 20:
                return 14;

            case 31:
            case 40:
            case 48:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
                return 1;

            default:
                Log2.reportAssertion(antDeviceType);
                break;
        }

        return 0;
    }
}
