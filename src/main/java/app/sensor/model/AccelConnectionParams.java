/*
 * Describes the device's built-in accelerometer as a sample-period sensor. createIfSensorPresent
 * asks the platform SensorManager for a default accelerometer and returns params with a sample
 * period of 3 only when one exists, otherwise null. Id, device kind and capabilities are fixed
 * constants. The class adds no fields, so JSON reading and writing pass straight through to the
 * superclass.
 */
package app.sensor.model;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability.CapabilityType;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief connection parameters for an accelerometer attached to the local device
 *
 * ConnectionParams for an accelerometer attached to the local device.
 */
public class AccelConnectionParams extends SamplePeriodConnectionParams
{
    /**
     * Single-element list built once and returned by every call. This type's capabilities come
     * from here, not from DeviceCapabilities, which maps the internal accelerometer kind to an
     * empty list.
     */
    @NonNull
    private static final Collection<CapabilityType> CAPABILITIES               = Arrays.asList(CapabilityType.Accelerometer);

    public AccelConnectionParams(int samplePeriod)
    {
        // The superclass receives a hardware-connector type constant and a fixed name, while
        // getDeviceKind reports a separate constant from another DeviceType enum.
        super(hardware.connector.DeviceConstants.DeviceType.ACCEL, "ACCELEROMETER", samplePeriod);
    }

    @Nullable
    public static AccelConnectionParams createIfSensorPresent(@NonNull Context appContext)
    {
        // Check for the presence of an accelerometer.
        SensorManager mSensorManager = (SensorManager)appContext.getSystemService(appContext.SENSOR_SERVICE);
        // A null SensorManager counts the same as a missing sensor, so the method returns null
        // instead of throwing.
        Sensor sensor = (mSensorManager != null) ? mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER): null;

        return ((sensor != null) ? new AccelConnectionParams(3) : null);
    }
    /**
     * Capabilities
     *
     * @return list of capabilities
     */
    @NonNull
    @Override
    protected Collection<CapabilityType> getSupportedCapabilities()
    {
        return CAPABILITIES;
    }

    @Override
    @NonNull
    public DeviceType getDeviceKind()
    {
        return DeviceType.INTERNAL_ACCELEROMETER;
    }

    @NonNull
    @Override
    public String getId()
    {
        return "INTERNAL_ACCELEROMETER";
    }

    @Override
    public String toString()
    {
        return "AccelConnectionParams [" + super.toString() + "]";
    }

    @NonNull
    @Override
    protected JSONObject toJson()
            throws JSONException
    {
        return super.toJson();
    }

    protected AccelConnectionParams(@NonNull JSONObject json)
            throws JSONException
    {
        super(json);
    }

}
