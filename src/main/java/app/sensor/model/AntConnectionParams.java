/*
 * Identifies one ANT sensor by an integer sensor type, a device number and a transmission type,
 * deriving the superclass transport, sensor type and key from the sensor type through
 * AntSensorType lookups. Identity rests on the sensor type and device number: equals, hashCode and
 * the key ignore the transmission type, while toString and JSON include it. JSON stores the sensor
 * type by its constant name and the protected JSON constructor resolves it back, so toJson and
 * that constructor must agree on the three keys. isSensorTypeSupported and isClaimed classify
 * sensor types by separate switches whose sets differ.
 */
package app.sensor.model;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import ant.devices.AntSensorType;
import app.device.api.Capability.CapabilityType;
import app.json.FileUtils;
import app.log.Log2;
import hardware.connector.DeviceConstants.Transport;

import java.util.Collection;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection parameters for an ANT sensor.
 */
public class AntConnectionParams extends ConnectionParams
{


    /**
     * JSON key names shared by toJson and the JSON constructor; renaming one stops params written
     * under the old name from loading.
     */
    private static final String ANT_SENSOR_TYPE_KEY             = "antSensorTypeSerialized";
    private static final String DEVICE_NUMBER_KEY               = "deviceNumber";
    private static final String TRANSMISSION_TYPE_KEY           = "transmissionType";

    // Default transmission type
    public static final int DEFAULT_TYPE = 0;

    // ANT sensor type
    private final int antSensorType;
    /**
     * Part of equals, hashCode, the key and the id, unlike transmissionType.
     */
    private final int deviceNumber;
    /**
     * Carried only into toString, JSON and getTransmissionType, so two params differing only here
     * compare equal.
     */
    private final int transmissionType;

    /**
     * Builds the key passed to the superclass: the sensor type's short name, a colon and the
     * decimal device number, so device number 1234 gives the short name followed by ':1234'. The
     * transmission type is not part of it.
     */
    @NonNull
    public static String createKey(int antSensorType, int deviceNumber)
    {
        return AntSensorType.getShortName(antSensorType) + ":" + deviceNumber;
    }

    /**
     *
     * @param antSensorType ANT sensor type
     * @param deviceNumber  device identifier
     * @param transmissionType transmission type
     */
    public AntConnectionParams(int antSensorType, int deviceNumber, int transmissionType)
    {
        // All superclass arguments are derived from the constructor inputs through static helpers,
        // since the fields are assigned only after super returns. The key sits in the argument
        // position where the BTLE subclass passes a device name.
        super(networkForType(antSensorType), AntSensorType.toSensorType(antSensorType), createKey(antSensorType, deviceNumber));
        this.antSensorType = antSensorType;
        this.deviceNumber = deviceNumber;
        this.transmissionType = transmissionType;
    }

    @NonNull
    private static Transport networkForType(int antSensorType)
    {
        // Two-step mapping: the sensor type gives a numeric network category, which toNetworkType
        // turns into a Transport; getNetwork returns that middle value.
        return AntSensorType.toNetworkType(AntSensorType.getNetworkCategory(antSensorType));
    }

    /**
     * @return our transmission type
     */
    public int getTransmissionType()
    {
        return transmissionType;
    }

    /**
     * @return true if the ANT sensor type is supported.
     */
    public boolean isSensorTypeSupported()
    {
        // Sensor types 0 to 9, 13 and 14 count as supported.
        switch (antSensorType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 13:
            case 14:
                return true;

            // Not supported
            case 10:
            case 11:
            case 12:
                return false;

            // Values outside 0 to 14 are reported through Log2 before returning false, whereas 10
            // to 12 return false without a report.
            default:
                Log2.reportAssertion(antSensorType);
                return false;
        }
    }

    /**
     * Return the device number
     *
     * @return device number
     */
    @Override
    public int getDeviceNumber()
    {
        // Both device-number getters return the stored field.
        return getDeviceNumber2();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        // Requires the exact runtime class, so a subclass instance never equals an instance of
        // this class; the superclass comparison runs before the field comparison.
        if (o == null || !AntConnectionParams.class.equals(o.getClass()))
            return false;

        if (!super.equals(o))
            return false;

        AntConnectionParams that = (AntConnectionParams)o;
        // transmissionType is left out here and in hashCode, which keeps the two consistent.
        return antSensorType == that.antSensorType && deviceNumber == that.deviceNumber;
    }

    @Override
    @NonNull
    protected Collection<CapabilityType> getSupportedCapabilities()
    {
        return AntSensorType.getCapabilities(antSensorType);
    }

    @NonNull
    @Override
    public String getId()
    {
        // Joins the transport name, the sensor type's constant name and the device number with
        // hyphens; unlike createKey it uses the constant name rather than the short name.
        return getNetworkType().getName() + "-" + AntSensorType.getConstantName(antSensorType) + "-" + getDeviceNumber2();
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), antSensorType, deviceNumber);
    }

    @NonNull
    @Override
    public DeviceType getDeviceKind()
    {
        DeviceType rv = AntSensorType.toDeviceType(antSensorType);

        return rv;
    }

    @Override
    @SuppressLint("SdCardPath")
    public boolean isClaimed()
    {
        // A claim by the superclass wins over the per-type rules below.
        if (super.isClaimed()) {
            return true;
        }

        switch (antSensorType) {
            case 6: {
                // Only claimed when the matching config file is present
                final String path = "/sdcard/cfg_ANTConnectionParams_Crux_" + AntSensorType.getShortName(antSensorType);  // NOT device number

                // So the presence of a single file decides the claim for every device of sensor
                // type 6.
                return FileUtils.isFilePath(path);
            }
            // Types 10 to 12 are claimed here even though isSensorTypeSupported reports them
            // unsupported.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return true;
            default:
                // Values outside 0 to 14 end up false without the assertion report that
                // isSensorTypeSupported makes.
                break;
        }
        return false;
    }

    @NonNull
    @Override
    public String toString()
    {
        return "ANTConnectionParams [" + AntSensorType.getShortName(antSensorType) + ":" + deviceNumber + ":" + transmissionType + "]";
    }

    @NonNull
    @Override
    protected JSONObject toJson()
            throws JSONException
    {
        // Adds three entries to the superclass JSON. The sensor type goes in by constant name,
        // which the JSON constructor maps back with fromName.
        final JSONObject json = super.toJson();

        json.put(ANT_SENSOR_TYPE_KEY, AntSensorType.getConstantName(antSensorType));
        json.put(DEVICE_NUMBER_KEY, deviceNumber);
        json.put(TRANSMISSION_TYPE_KEY, transmissionType);

        return json;
    }

    public int getNetwork()
    {
        // Returns the numeric network category that networkForType converts to a Transport.
        return AntSensorType.getNetworkCategory(getAntSensorType());
    }

    public int getAntSensorType()
    {
        return antSensorType;
    }

    public int getDeviceNumber2()
    {
        return deviceNumber;
    }

    public int getAntDeviceType()
    {
        return AntSensorType.toAntDeviceType(antSensorType);
    }

    protected AntConnectionParams(@NonNull JSONObject json)
            throws JSONException
    {
        super(json);

        final String antSensorTypeKey = json.getString(ANT_SENSOR_TYPE_KEY);
        // fromName signals an unknown name with 65535; that aborts construction with a
        // JSONException instead of storing the value.
        final int antSensorType = AntSensorType.fromName(antSensorTypeKey);
        if (antSensorType == 65535) {
            throw new JSONException("Invalid antSensorTypeKey " + antSensorTypeKey);
        }
        this.antSensorType = antSensorType;
        // The device number is required: getInt throws JSONException if the key is missing or
        // cannot be read as an int.
        this.deviceNumber = json.getInt(DEVICE_NUMBER_KEY);
        int transmissionType = 0;

        // The transmission type is optional: a missing or unreadable value leaves it at 0, so JSON
        // written without the key still loads.
        try
        {
            transmissionType = json.getInt(TRANSMISSION_TYPE_KEY);
        }
        catch (JSONException ignore) {}
        this.transmissionType = transmissionType;
    }

}
