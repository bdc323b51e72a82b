/*
 * Builds connection parameters for the phone's own temperature sensor. The two static probes ask
 * the SensorManager for a default sensor of one Android type and return params for it, or null
 * when there is none. The chosen Android sensor type is kept with the params and makes up the id.
 * It is written to JSON by toJson under "tempSensorType" and read back by the JSON constructor, so
 * both must use the same key. Capabilities are fixed to temperature alone.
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
 * The Class TempConnectionParams.
 */
public class TempConnectionParams extends SamplePeriodConnectionParams {

    /**
     * Detect if a temperature sensor is available on the device.
     *
     * @return TempConnectionParams, or null if there is no such sensor
     */
    @Nullable
    public static TempConnectionParams detectTemperatureSensor(@NonNull Context context) {
        SensorManager sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);

        // getSystemService can return null, and that case gives the same null result as a missing
        // sensor.
        if (sensorManager != null) {
            Sensor temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
            if (temperatureSensor != null) {
                // Both probes use SENSOR_DELAY_NORMAL as the sample period handed to the
                // superclass.
                return new TempConnectionParams(Sensor.TYPE_TEMPERATURE,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        return null;
    }

    /**
     * Detect if an ambient temperature sensor is available on the device.
     *
     * @return TempConnectionParams, or null if there is no such sensor
     */
    @Nullable
    public static TempConnectionParams detectAmbientTemperatureSensor(@NonNull Context context) {
        SensorManager sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            Sensor temperatureSensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            if (temperatureSensor != null) {
                return new TempConnectionParams(Sensor.TYPE_AMBIENT_TEMPERATURE,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        return null;
    }

    /**
     * One fixed-size list shared by every instance and returned as is from
     * getSupportedCapabilities.
     */
    @NonNull
    private static final Collection<CapabilityType> CAPABILITIES = Arrays
            .asList(new CapabilityType[] {
                    CapabilityType.TemperatureCapability
            });

    private final int sensorType;

    public TempConnectionParams(int tempSensorType, int samplePeriod) {
        // Both temperature kinds share this name; getId tells them apart by sensor type.
        super(hardware.connector.DeviceConstants.DeviceType.TEMP, "TEMPERATURE SENSOR", samplePeriod);
        this.sensorType = tempSensorType;
    }

    protected TempConnectionParams(@NonNull JSONObject jObj) throws JSONException {
        super(jObj);
        // A JSON object without this key throws JSONException, so the params are not restored.
        sensorType = jObj.getInt("tempSensorType");
    }

    @Override
    @NonNull
    protected Collection<CapabilityType> getSupportedCapabilities() {
        return CAPABILITIES;
    }

    @Override
    @NonNull
    public String getId() {
        // The id is built from the sensor type, not stored, so the two probes give different ids;
        // a type value of 13 gives "INTERNAL_TEMPERATURE_13".
        return "INTERNAL_TEMPERATURE_" + sensorType;
    }

    @Override
    @NonNull
    public DeviceType getDeviceKind() {
        return DeviceType.INTERNAL_TEMPERATURE;
    }

    @Override
    public String toString() {
        return "TempConnectionParams [" + super.toString() + "]";
    }

    @NonNull
    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject obj = super.toJson();
        obj.put("tempSensorType", sensorType);
        return obj;
    }

    public int getTempSensorType() {
        return sensorType;
    }
}
