/*
 * Describes the device's built-in pressure sensor as one kind of sampled connection. It always
 * reports the pressure capability and the fixed id "INTERNAL_BAROMETER". Instances come from the
 * public constructor, from the factory that first checks the hardware, or from the JSON
 * constructor that the base class's deserializer calls.
 */
package app.sensor.model;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability;

import hardware.connector.DeviceConstants;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class BarometerConnectionParams extends SamplePeriodConnectionParams {
    @NonNull
    private static final Collection<Capability.CapabilityType> capabilities = Arrays.asList(Capability.CapabilityType.PressureCapability);

    public BarometerConnectionParams(int sampleDelay) {
        super(DeviceConstants.DeviceType.BAROM,
                "BAROMETER", sampleDelay);
    }

    @Override
    @NonNull
    public DeviceType getDeviceKind() {
        return DeviceType.INTERNAL_BAROMETER;
    }

    @NonNull
    @Override
    protected Collection<Capability.CapabilityType> getSupportedCapabilities() {
        return capabilities;
    }

    @Nullable
    public static BarometerConnectionParams createIfSupported(@NonNull Context context, int sampleDelay) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (manager != null && manager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
            return new BarometerConnectionParams(sampleDelay);
        }

        return null;
    }

    //*********************************************************************************************
    // JSON
    //*********************************************************************************************

    @NonNull
    @Override
    public String getId() {
        // Every barometer instance has this same id, so they all share one capability store file
        // and one set id.
        return "INTERNAL_BAROMETER";
    }

    @NonNull
    @Override
    protected JSONObject toJson() throws JSONException {
        return super.toJson();
    }

    protected BarometerConnectionParams(@NonNull JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public String toString() {
        return "BaromConnectionParams [" + super.toString() + "]";
    }
}
