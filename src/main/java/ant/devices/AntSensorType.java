/*
 * Gives every supported ANT sensor a small integer type and converts it to and from the other
 * identifiers the app uses. These are raw ANT device types qualified by network,
 * DeviceConstants.DeviceType, the sensor model's DeviceType, capability sets and several string
 * forms. fromAntDeviceType routes on the network ID to a per-network decoder, and toAntDeviceType
 * with getNetworkCategory give that pair back for a sensor type. On input they do not know, most
 * converters report an assertion or log a warning and return a fallback such as UNKNOWN, 0 or
 * "ERR" instead of throwing, so callers must check for those fallbacks.
 */
package ant.devices;

import android.annotation.SuppressLint;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import hardware.connector.DeviceConstants;
import app.device.api.Capability.CapabilityType;
import app.sensor.model.DeviceType;
import app.util2.EnumUtils;
import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.EnumSet;
import java.util.Set;

/**
 * Exposes the ANT sensor types as a single app-wide integer constants so you can easily use it
 * in a switch statement or as an id.
 */
public class AntSensorType {

    /**
     * Log tag for the warnings raised by the per-network decoders.
     */
    @NonNull private static final String TAG = "CruxAntSensorType";


    /** Bike Cadence Sensor. */
    public static final int BIKE_CADENCE = 0x00;
    /** Bike Power Sensor. */
    public static final int BIKE_POWER = 0x01;
    /** Bike Speed Sensor. */
    public static final int BIKE_SPEED = 0x02;
    /** Combined Bike Speed and Cadence Sensor. */
    public static final int BIKE_SPEED_CADENCE = 0x03;
    /** HeartRate Monitor. */
    public static final int HEARTRATE = 0x04;
    /** Generic Foot Pod Sensor */
    public static final int FOOTPOD = 0x05;
    /** Fitness Equipment, aka a Smart Trainer. */
    public static final int FITNESS_EQUIP = 0x06;
    /** MuscleOxygen Sensor for Moxy. */
    public static final int MUSCLE_OXYGEN = 0x07;
    /** Gear Shift Sensor. */
    public static final int GEAR_SELECTION = 0x08;
    /** Tyre Pressure Sensor. */
    public static final int TYRE_PRESSURE = 0x09;
    /** Shimano Di2 Electric Shifting Sensor. */
    public static final int SHIMANO_DI2 = 0x0A;
    /** Pioneer Power Meter Left. */
    public static final int PIONEER_PM_L = 0x0B;
    /** Pioneer Power Meter Right */
    public static final int PIONEER_PM_R = 0x0C;

    /**
     * Broadcast on NETWORK_ANT like the other plain ANT+ types; they map to raw device types 0x28
     * and 0x14.
     */
    public static final int BIKE_RADAR = 0x0D;
    public static final int LEV = 0x0E;

    /** Possible sensor type values; {@link AntSensorType#UNKNOWN} is not one of them. */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({BIKE_CADENCE, BIKE_POWER, BIKE_SPEED, BIKE_SPEED_CADENCE, HEARTRATE, FOOTPOD, FITNESS_EQUIP, MUSCLE_OXYGEN, GEAR_SELECTION, TYRE_PRESSURE, SHIMANO_DI2, PIONEER_PM_L, PIONEER_PM_R, BIKE_RADAR, LEV})
    public @interface SensorTypeDef {}

    /**
     * Fallback returned by the from* decoders. It is kept out of SensorTypeDef and differs from
     * the 0xFF UNKNOWN values of the network and device-type classes, so converters taking a
     * SensorTypeDef treat it as unexpected.
     */
    public static final int UNKNOWN = 0xFFFF;


    /**
     * Builds a label for logs and display. Unlike getShortName and getConstantName, it accepts
     * UNKNOWN and any stray number without reporting, e.g. 0x20 gives "UNKNOWN_32".
     */
    @NonNull public static String getDisplayName(@SensorTypeDef int sensorType) {
        switch (sensorType) {
            case BIKE_CADENCE:
                  return "PLUS_BIKE_CADENCE";
            case BIKE_POWER:
                  return "PLUS_BIKE_POWER";
            case BIKE_SPEED:
                  return "PLUS_BIKE_SPEED";
            case BIKE_SPEED_CADENCE:
                  return "PLUS_BIKE_SPEED_CADENCE";
            case HEARTRATE:
                  return "PLUS_HEART_RATE";
            case FOOTPOD:
                  return "PLUS_STRIDE";
            case FITNESS_EQUIP:
                  return "PLUS_FITNESS_EQUIPMENT";
            case MUSCLE_OXYGEN:
                  return "PLUS_MUSCLE_OXYGEN";
            case GEAR_SELECTION:
                  return "PLUS_SHIFTING";
            case TYRE_PRESSURE:
                  return "PLUS_TYRE_PRESSURE";
            case SHIMANO_DI2:
                  return "SHIMANO_DI2";
            case PIONEER_PM_L:
                  return "PIONEER_PM_L";
            case PIONEER_PM_R:
                  return "PIONEER_PM_R";
            case BIKE_RADAR:
                  return "PLUS_BIKE_RADAR";
            case LEV:
                  return "PLUS_LEV";
             case UNKNOWN:
                   return "UNKNOWN";
             default:
                   return "UNKNOWN_" + sensorType;
        }
    }

    /**
     * fromName scans this array, so a sensor type can be resolved by name only if it appears here.
     */
    @NonNull public static final int[] SENSOR_TYPES = EnumUtils.getIntConstants(AntSensorType.class);

    /**
     * Maps an ANT device type to SensorType; only useful with shimano devices.
     *
     * @param type An ANT ChannelID.getDeviceType()
     */
    public static int fromShimanoType(int type) {
        // Only DI2 is decoded on the Shimano network. Both failure branches return UNKNOWN and
        // differ only in the logged message, e.g. type 5 logs "invalid" with "UNKNOWN_5".
        switch (type) {
            case ShimanoDeviceTypes.DI2:
                return SHIMANO_DI2;
            case ShimanoDeviceTypes.UNKNOWN:
                Log2.warn(TAG, "fromANTDeviceTypeShimano unknown", ShimanoDeviceTypes.getName(type));
                return UNKNOWN;
            default:
                Log2.warn(TAG, "fromANTDeviceTypeShimano invalid", ShimanoDeviceTypes.getName(type));
                return UNKNOWN;
        }
    }

    /**
     * Decodes a device type seen on the Pioneer network: 0x41 gives PIONEER_PM_L and 0x40 gives
     * PIONEER_PM_R. Any other value is logged with its Pioneer name and yields UNKNOWN.
     */
    public static int fromPioneerType(int pioneerDeviceType) {
        switch (pioneerDeviceType) {
            case PioneerDeviceTypes.PM_LEFT:
                return PIONEER_PM_L;
            case PioneerDeviceTypes.PM_RIGHT:
                return PIONEER_PM_R;
            case PioneerDeviceTypes.UNKNOWN:
                Log2.warn(TAG, "fromANTDeviceTypePioneer unknown", PioneerDeviceTypes.getPioneerName(pioneerDeviceType));
                return UNKNOWN;
            default:
                Log2.warn(TAG, "fromANTDeviceTypePioneer invalid", PioneerDeviceTypes.getPioneerName(pioneerDeviceType));
                return UNKNOWN;
        }
    }

    /**
     * Maps an ANT+ device type to a SensorType.
     *
     * @param type An ANT ChannelID.getDeviceType()
     */
    public static int fromAntPlusType(int type) {
        // Each raw value here must equal what toAntDeviceType returns for the same sensor type, so
        // decoding on NETWORK_ANT gives back the original type, e.g. BIKE_POWER goes to 0x0B and
        // 0x0B comes back as BIKE_POWER.
        switch (type) {
            case 0x7A:
                return BIKE_CADENCE;
            case 0x0B:
                return BIKE_POWER;
            case 0x7B:
                return BIKE_SPEED;
            case 0x79:
                return BIKE_SPEED_CADENCE;
            case 0x78:
                return HEARTRATE;
            case 0x7C:
                return FOOTPOD;
            case 0x11:
                return FITNESS_EQUIP;
            case 0x1F:
                return MUSCLE_OXYGEN;
            case 0x22:
                return GEAR_SELECTION;
            case 0x30:
                return TYRE_PRESSURE;
            case 0x28:
                return BIKE_RADAR;
            case 0x14:
                return LEV;
            // A value such as 0x01, which is decoded only on the Shimano network, ends up here as
            // UNKNOWN if it arrives with NETWORK_ANT.
            default:
                Log2.warn(TAG, "fromANTDeviceTypeAntPlus unexpected", type);
                return UNKNOWN;
        }
    }

    /**
     * Derive a SensorType from the combination of ANT ChannelID network and deviceType.
     * @see AntNetworkTypes
     */
    public static int fromAntDeviceType(@AntNetworkTypes.NetworkTypeDef int network, int deviceType) {
        // The network decides which table reads deviceType, because the same number can decode
        // differently per network: network 0x01 with type 0x01 gives SHIMANO_DI2, while network
        // 0x00 with type 0x01 gives UNKNOWN.
        switch (network) {
            case AntNetworkTypes.NETWORK_SHIMANO:
                return AntSensorType.fromShimanoType(deviceType);
            case AntNetworkTypes.NETWORK_PIONEER:
                return AntSensorType.fromPioneerType(deviceType);
            case AntNetworkTypes.NETWORK_ANT:
                return AntSensorType.fromAntPlusType(deviceType);
            // NETWORK_UNKNOWN has no table to decode with, so it is reported like any unlisted
            // network.
            case AntNetworkTypes.NETWORK_UNKNOWN:
            default:
                Log2.reportAssertion(network);
                return UNKNOWN;
        }
    }

    /** Get a SensorType integer from a SensorType's constant name eg ANTPLUS_BIKE_CADENCE_SENSOR or {@link #UNKNOWN}. */
    public static int fromName(@NonNull String sensorTypeName) {
        // Linear scan that compares each type's getConstantName with the input; the first exact,
        // case-sensitive match wins. For example "ANTPLUS_LEV" gives LEV, while the getDisplayName
        // form "PLUS_LEV" matches nothing.
        for (@SensorTypeDef int sensorType : SENSOR_TYPES) {
            if (getConstantName(sensorType).equals(sensorTypeName)) {
                return sensorType;
            }
        }
        // A name that matches no constant yields UNKNOWN without any log or report.
        return UNKNOWN;
    }

    /**
     * Maps the app-wide DeviceConstants.DeviceType to a sensor type. No DeviceType yields
     * SHIMANO_DI2 or either Pioneer type, so this does not undo toSensorType for those.
     */
    public static int fromDeviceType(@NonNull DeviceConstants.DeviceType deviceType) {
        switch (deviceType) {
            case HEARTRATE:
                return HEARTRATE;
            case BIKE_SPEED:
                return BIKE_SPEED;
            case BIKE_CADENCE:
                return BIKE_CADENCE;
            case BIKE_SPEED_CADENCE:
                return BIKE_SPEED_CADENCE;
            case BIKE_POWER:
                return BIKE_POWER;
            case FOOTPOD:
                return FOOTPOD;
            case FITNESS_EQUIP:
                return FITNESS_EQUIP;
            case MUSCLE_OXYGEN:
                return MUSCLE_OXYGEN;
            case GEAR_SELECTION:
                return GEAR_SELECTION;
            case TYRE_PRESSURE:
                return TYRE_PRESSURE;
            case BIKE_RADAR:
                return BIKE_RADAR;
            case LEV:
                return LEV;
            // Device types with no ANT sensor type are expected and return UNKNOWN quietly; only
            // an enum value missing from both lists is reported.
            case ANCS:
            case DISPLAY:
            case GPS:
            case HEADWIND:
            case BAROM:
            case TEMP:
            case ACCEL:
            case ELEMNT:
            case PPG:
            case PEDOMETER:
            case ENERGY_ESTIMATOR:
            case DFU:
            case UNKNOWN:
                break;
            default:
                Log2.reportAssertion(deviceType);
                break;
        }
        return UNKNOWN;
    }

    /**
     * Converts sensor types back into ANT deviceTypes.
     * @param sensorType one of the sensor types.
     * @return the ANT device ID.
     */
    public static int toAntDeviceType(@SensorTypeDef int sensorType) {
        // The result means something only together with getNetworkCategory's network for the same
        // type, since SHIMANO_DI2 gives ShimanoDeviceTypes.DI2 (0x01), a number NETWORK_ANT does
        // not decode.
        switch (sensorType) {
            case BIKE_CADENCE:
                return 0x7A;
            case BIKE_POWER:
                return 0x0B;
            case BIKE_SPEED:
                return 0x7B;
            case BIKE_SPEED_CADENCE:
                return 0x79;
            case HEARTRATE:
                return 0x78;
            case FITNESS_EQUIP:
                return 0x11;
            case FOOTPOD:
                return 0x7C;
            case MUSCLE_OXYGEN:
                return 0x1F;
            case GEAR_SELECTION:
                return 0x22;
            case TYRE_PRESSURE:
                return 0x30;
            case SHIMANO_DI2:
                return ShimanoDeviceTypes.DI2;
            case PIONEER_PM_L:
                return PioneerDeviceTypes.PM_LEFT;
            case PIONEER_PM_R:
                return PioneerDeviceTypes.PM_RIGHT;
            case BIKE_RADAR:
                return 0x28;
            case LEV:
                return 0x14;
        }
        // Sensor types with no case, UNKNOWN included, fall out of the switch, are reported and
        // give 0.
        Log2.reportAssertion(sensorType);
        return 0;

    }

    /**
     * @param sensorType The sensor's type.
     * @return The network the sensor is broadcasted on.
     * @see AntNetworkTypes
     */
    @AntNetworkTypes.NetworkTypeDef
    public static int getNetworkCategory(@SensorTypeDef int sensorType) {
        // Pairs with toAntDeviceType: the network returned here is the one fromAntDeviceType must
        // receive to decode that device type back to the same sensor type.
        switch (sensorType) {
            case AntSensorType.BIKE_CADENCE:
            case AntSensorType.BIKE_POWER:
            case AntSensorType.BIKE_SPEED:
            case AntSensorType.BIKE_SPEED_CADENCE:
            case AntSensorType.FITNESS_EQUIP:
            case AntSensorType.FOOTPOD:
            case AntSensorType.GEAR_SELECTION:
            case AntSensorType.HEARTRATE:
            case AntSensorType.MUSCLE_OXYGEN:
            case AntSensorType.TYRE_PRESSURE:
            case BIKE_RADAR:
            case LEV:
                return AntNetworkTypes.NETWORK_ANT;
            case AntSensorType.SHIMANO_DI2:
                return AntNetworkTypes.NETWORK_SHIMANO;
            case AntSensorType.PIONEER_PM_L:
            case AntSensorType.PIONEER_PM_R:
                return AntNetworkTypes.NETWORK_PIONEER;
            // UNKNOWN gets no network and is reported just as an unlisted value would be.
            case AntSensorType.UNKNOWN:
            default:
                Log2.reportAssertion(sensorType);
                return AntNetworkTypes.NETWORK_UNKNOWN;
        }
    }

    /**
     * Builds a fresh EnumSet on every call, starting from DeviceInfo and adding what the type
     * supplies. For example BIKE_SPEED_CADENCE gives {DeviceInfo, CrankRevs, WheelRevs}.
     * FITNESS_EQUIP, UNKNOWN or any unlisted number get DeviceInfo alone, with no report.
     */
    @NonNull public static Set<CapabilityType> getCapabilities(@SensorTypeDef int sensorType) {
        Set<CapabilityType> capabilities = EnumSet.noneOf(CapabilityType.class);
        capabilities.add(CapabilityType.DeviceInfo);  // Assume they will have device information
        switch (sensorType) {
            case AntSensorType.BIKE_CADENCE:
                capabilities.add(CapabilityType.CrankRevs);
                break;
            case AntSensorType.BIKE_POWER:
                capabilities.add(CapabilityType.BikePower);
                break;
            case AntSensorType.BIKE_SPEED:
                capabilities.add(CapabilityType.WheelRevs);
                break;
            case AntSensorType.BIKE_SPEED_CADENCE:
                capabilities.add(CapabilityType.CrankRevs);
                capabilities.add(CapabilityType.WheelRevs);
                break;
            case AntSensorType.FOOTPOD:
                capabilities.add(CapabilityType.RunSteps);
                break;
            // Shimano Di2 and ANT+ shifting sensors get the same pair, so capability checks cannot
            // tell them apart.
            case AntSensorType.GEAR_SELECTION:
            case AntSensorType.SHIMANO_DI2:
                capabilities.add(CapabilityType.Battery);
                capabilities.add(CapabilityType.GearSelection);
                break;
            case AntSensorType.HEARTRATE:
                capabilities.add(CapabilityType.Heartrate);
                break;
            case AntSensorType.MUSCLE_OXYGEN:
                capabilities.add(CapabilityType.Moxy);
                break;
            case AntSensorType.BIKE_RADAR:
                capabilities.add(CapabilityType.BikeRadar);
                break;
            case AntSensorType.PIONEER_PM_L:
            case AntSensorType.PIONEER_PM_R:
                capabilities.add(CapabilityType.PioneerPedalMonitor);
                break;
            case AntSensorType.TYRE_PRESSURE:
                capabilities.add(CapabilityType.TyrePressure);
                break;
            case LEV:
                capabilities.add(CapabilityType.Lev);
                break;
        }
        return capabilities;
    }

    /**
     * UNKNOWN has no short label and, like any unlisted value, is reported and gives "ERR".
     */
    @NonNull public static String getShortName(@SensorTypeDef int sensorType) {
        switch (sensorType) {
            case AntSensorType.BIKE_CADENCE:
                return "CAD";
            case AntSensorType.BIKE_POWER:
                return "PM";
            case AntSensorType.BIKE_SPEED_CADENCE:
                return "SPD_CAD";
            case AntSensorType.BIKE_SPEED:
                return "SPD";
            case AntSensorType.FOOTPOD:
                return "FOOT";
            case AntSensorType.FITNESS_EQUIP:
                return "FE";
            case AntSensorType.GEAR_SELECTION:
                return "SHIFT";
            case AntSensorType.SHIMANO_DI2:
                return "DI2";
            case AntSensorType.HEARTRATE:
                return "HRM";
            case AntSensorType.TYRE_PRESSURE:
                return "TYRE";
            case AntSensorType.MUSCLE_OXYGEN:
                return "MOXY";
            case AntSensorType.PIONEER_PM_L:
                return "PIONEER-L";
            case AntSensorType.PIONEER_PM_R:
                return "PIONEER-R";
            case AntSensorType.BIKE_RADAR:
                return "RADAR";
            case LEV:
                return "LEV";
            default:
                Log2.reportAssertion(sensorType);
                return "ERR";
        }
    }

    /**
     * Produces the names fromName accepts. They must stay unique across types, because fromName
     * returns the first match.
     */
    @NonNull public static String getConstantName(@SensorTypeDef int sensorType) {
        switch (sensorType) {
            case BIKE_CADENCE:
                return "ANTPLUS_BIKE_CADENCE_SENSOR";
            case BIKE_POWER:
                return "ANTPLUS_BIKE_POWER_SENSOR";
            case BIKE_SPEED_CADENCE:
                return "ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR";
            case BIKE_SPEED:
                return "ANTPLUS_BIKE_SPEED_SENSOR";
            case FOOTPOD:
                return "ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR";
            case FITNESS_EQUIP:
                return "ANTPLUS_FITNESS_EQUIPMENT";
            case GEAR_SELECTION:
                return "ANTPLUS_SHIFTING_SENSOR";
            case SHIMANO_DI2:
                return "SHIMANO_DI2_SENSOR";
            case HEARTRATE:
                return "ANTPLUS_HEART_RATE_SENSOR";
            case MUSCLE_OXYGEN:
                return "ANTPLUS_MUSCLE_OXYGEN_SENSOR";
            case PIONEER_PM_L:
                return "ANT_PIONEER_PM_L";
            case PIONEER_PM_R:
                return "ANT_PIONEER_PM_R";
            case BIKE_RADAR:
                return "ANTPLUS_BIKE_RADAR";
            case LEV:
                return "ANTPLUS_LEV";
            case TYRE_PRESSURE:
                return "ANTPLUS_TYRE_PRESSURE";
            default:
                Log2.reportAssertion(sensorType);
                return "";
        }
    }

    /**
     * Both Pioneer sides collapse to PIONEER_PM, so the side can only be recovered from the sensor
     * type itself.
     */
    @NonNull public static DeviceType toDeviceType(@SensorTypeDef int sensorType) {
        switch (sensorType) {
            case BIKE_CADENCE:
                return DeviceType.GENERIC_BIKE_CADENCE;
            case BIKE_POWER:
                return DeviceType.GENERIC_BIKE_POWER;
            case BIKE_SPEED:
                return DeviceType.GENERIC_BIKE_SPEED;
            case BIKE_SPEED_CADENCE:
                return DeviceType.GENERIC_BIKE_SPEED_CADENCE;
            case HEARTRATE:
                return DeviceType.GENERIC_HEARTRATE;
            case FOOTPOD:
                return DeviceType.GENERIC_FOOTPOD;
            case FITNESS_EQUIP:
                return DeviceType.GENERIC_FITNESS_EQUIPMENT;
            case MUSCLE_OXYGEN:
                return DeviceType.GENERIC_MUSCLE_OXYGEN;
            case GEAR_SELECTION:
                return DeviceType.GENERIC_GEAR_SELECTION;
            case TYRE_PRESSURE:
                return DeviceType.GENERIC_TYRE_PRESSURE;
            case SHIMANO_DI2:
                return DeviceType.SHIMANO_DI2;
            case PIONEER_PM_L:
            case PIONEER_PM_R:
                return DeviceType.PIONEER_PM;
            case BIKE_RADAR:
                return DeviceType.GENERIC_BIKE_RADAR;
            case LEV:
                return DeviceType.GENERIC_LEV;
            default:
                Log2.reportAssertion(sensorType);
                return DeviceType.UNKNOWN;
        }
    }

    /**
     * Maps to the coarser DeviceConstants category: Pioneer meters become BIKE_POWER and
     * SHIMANO_DI2 becomes GEAR_SELECTION. fromDeviceType on the result therefore gives BIKE_POWER
     * or GEAR_SELECTION, not the original type.
     */
    @NonNull public static DeviceConstants.DeviceType toSensorType(@SensorTypeDef int sensorType) {
        switch (sensorType) {
            case BIKE_CADENCE:
                return DeviceConstants.DeviceType.BIKE_CADENCE;
            case BIKE_POWER:
            case PIONEER_PM_L:
            case PIONEER_PM_R:
                return DeviceConstants.DeviceType.BIKE_POWER;
            case BIKE_SPEED:
                return DeviceConstants.DeviceType.BIKE_SPEED;
            case BIKE_SPEED_CADENCE:
                return DeviceConstants.DeviceType.BIKE_SPEED_CADENCE;
            case HEARTRATE:
                return DeviceConstants.DeviceType.HEARTRATE;
            case FOOTPOD:
                return DeviceConstants.DeviceType.FOOTPOD;
            case FITNESS_EQUIP:
                return DeviceConstants.DeviceType.FITNESS_EQUIP;
            case MUSCLE_OXYGEN:
                return DeviceConstants.DeviceType.MUSCLE_OXYGEN;
            case SHIMANO_DI2:
            case GEAR_SELECTION:
                return DeviceConstants.DeviceType.GEAR_SELECTION;
            case TYRE_PRESSURE:
                return DeviceConstants.DeviceType.TYRE_PRESSURE;
            case BIKE_RADAR:
                return DeviceConstants.DeviceType.BIKE_RADAR;
            case LEV:
                return DeviceConstants.DeviceType.LEV;
            // Unknown input is reported but still answered with HEARTRATE, so the returned value
            // alone does not reveal that the input was unknown.
            default:
                Log2.reportAssertion(sensorType);
                return DeviceConstants.DeviceType.HEARTRATE;
        }
    }
    /**
     * Delegates to AntNetworkTypes.toNetworkType, so NETWORK_UNKNOWN and other unlisted values
     * come back as Transport.ANT after a report.
     */
    @NonNull public static DeviceConstants.Transport toNetworkType(@AntNetworkTypes.NetworkTypeDef int networkType) {
        return AntNetworkTypes.toNetworkType(networkType);
    }

    /**
     * Builds the whole capability set on each call and tests membership. Every type, UNKNOWN
     * included, supports DeviceInfo.
     */
    public static boolean supports(int sensorType, @NonNull CapabilityType capability) {
        return getCapabilities(sensorType).contains(capability);
    }

    /**
     * A plain comparison, so it accepts any int and is false for UNKNOWN and every non-Pioneer
     * type.
     */
    @SuppressLint("SwitchIntDef")
    public static boolean isPioneer(int sensorType) {
        return sensorType == AntSensorType.PIONEER_PM_L || sensorType == AntSensorType.PIONEER_PM_R;
    }

}
