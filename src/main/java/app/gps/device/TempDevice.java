/*
 * Presents an Android hardware sensor, whose type comes from the connection params, as a device.
 * connect registers a listener at the configured sample period, and each event's first value and
 * timestamp are passed to the temperature helper. disconnect unregisters that listener. The
 * connection state is reported as CONNECTED at all times, so isConnected is true even before
 * connect or after disconnect.
 */
package app.gps.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

import app.device.api.Capability;
import app.device.helper.CharacteristicHelper;
import app.device.helper.TemperatureHelper;
import app.log.Log2;
import app.sensor.model.SamplePeriodConnectionParams;
import app.sensor.model.TempConnectionParams;
import app.sensors.connector.device.driver.BaseDevice;
import hardware.connector.DeviceStatus;

public class TempDevice extends BaseDevice implements CharacteristicHelper.Host {

    @NonNull
    private static final String TAG = "TempDevice";

    @NonNull
    private final TemperatureHelper sampleProcessor = new TemperatureHelper(this);
    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Sensor Listeners
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private final SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Skips events without a values array. Only the first element is read as the
            // temperature, with the event's own timestamp.
            if (event != null && event.values != null) {
                double value = event.values[0];
                sampleProcessor.recordTemperature(value, event.timestamp);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public TempDevice(@NonNull Context context,
                      @NonNull TempConnectionParams deviceParams,
                      @NonNull DeviceListener listener) {
        super(context, deviceParams, listener);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // BaseDevice
    // ////////////////////////////////////////////////////////////////////////////////////////////


    @Override
    public void connect() {
        Context context = getContext();
        SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Without a sensor service, connect returns before registering the helper or any listener.
        if (mSensorManager == null) {
            return;
        }

        int sensorType = ((TempConnectionParams) getParams()).getTempSensorType();
        // Android returns null here when the device has no default sensor of that type.
        Sensor sensor = mSensorManager.getDefaultSensor(sensorType);

        // The helper is registered before the listener, so it is already attached when the first
        // event reaches recordTemperature.
        registerHelper(sampleProcessor);

        // The params are read again through the SamplePeriodConnectionParams view, which
        // TempConnectionParams can be assigned to, to get the period passed to registerListener.
        SamplePeriodConnectionParams params = (TempConnectionParams) getParams();
        int samplePeriod = params.getSamplePeriod();
        mSensorManager.registerListener(sensorListener, sensor, samplePeriod);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // BaseDevice
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    protected String getName() {
        return TAG;
    }

    @NonNull
    @Override
    protected CharacteristicHelper.Host getSensorSource() {
        // The device acts as its own helper host, which is how onCapabilityRegistered below
        // receives the helper's registrations.
        return this;
    }

    @Override
    public boolean isConnected() {
        return getConnectionState().isConnected();
    }

    @Override
    public void onCapabilityRegistered(@NonNull Capability.CapabilityType capabilityType) {
        // Forwards each capability the helper registers to the device listener, with this device
        // as the source.
        getListener().onCapabilityChanged(this, capabilityType);
    }

    @Override
    public void disconnect() {
        Log2.i(TAG, "disconnect");
        Context context = getContext();
        SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            return;
        }
        // Removes the listener from every sensor it was registered for, ending the flow into the
        // temperature helper.
        mSensorManager.unregisterListener(sensorListener);
    }

    @NonNull
    @Override
    public DeviceStatus.ConnectionState getConnectionState() {
        return DeviceStatus.ConnectionState.CONNECTED;
    }
}
