/*
 * Reads the phone's built-in pressure sensor through SensorManager and passes each reading to a
 * PressureHelper. The helper first writes a CSV row, then gets the pressure change. connect
 * registers the helper and then a sensor listener at the configured sample period, and disconnect
 * unregisters it. The connection state reported is fixed at CONNECTED.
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
import app.device.helper.PressureHelper;
import app.log.Log2;
import app.sensor.model.BarometerConnectionParams;
import app.sensor.model.SamplePeriodConnectionParams;
import app.sensors.connector.device.driver.BaseDevice;
import hardware.connector.DeviceStatus;

/**
 * Class to connect to the barometer in a phone or tablet (uses the Android SensorManager).
 */

public class BarometerDevice extends BaseDevice implements CharacteristicHelper.Host
    {
    @NonNull
    private static final String LOG_TAG = "BaromDevice";

    @NonNull
    private final PressureHelper pressureProcessor;

    @NonNull
    private final SensorEventListener sensorListener = new SensorEventListener()
        {

        @Override
        public void onSensorChanged(SensorEvent event)
            {
            // Events that are null or have no values are dropped. Only the first value, the
            // pressure, is used.
            if ((event != null) && (event.values != null) && (event.values.length != 0))
                {
                // Forward the pressure reading to the helper.
                float pressurePa = event.values[0];

                PressureHelper processor = pressureProcessor;

                // The CSV row is written before onPressureChanged, so each sample is logged even
                // if processing it later fails.
                processor.writeCsvRow(event.timestamp, pressurePa);

                processor.onPressureChanged(pressurePa, event.timestamp);
                }
            }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
            {
            // Nothing happens.
            }
        };

    public BarometerDevice(@NonNull Context context, @NonNull BarometerConnectionParams sensorParams, @NonNull DeviceListener listener)
        {
        super(context, sensorParams, listener);

        this.pressureProcessor = new PressureHelper(this);
        }

    @Override
    @NonNull
    protected String getName()
        {
        return LOG_TAG;
        }

    /**
     * Unlike the accelerometer device, missing pieces are reported through Log2.reportAssertion
     * and the call returns without throwing.
     */
    @Override
    public void connect()
        {
        // Add an Android sensor listener - this should route the readings to onPressureChanged.

        Context context = getContext();
        Object svcObj = context.getSystemService(Context.SENSOR_SERVICE);
        SensorManager sensorMgr = (SensorManager) svcObj;
        if (sensorMgr == null)
            {
            Log2.reportAssertion("No SensorManager");
            return;
            }

        // The helper is registered before the pressure sensor is looked up, so on a device with no
        // pressure sensor the helper stays registered while no readings ever arrive.
        registerHelper(this.pressureProcessor);

        Sensor pressureSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (pressureSensor == null)
            {
            Log2.reportAssertion("No pressure sensor");
            return;
            }

        // The cast requires BarometerConnectionParams. The sample period goes unchanged to
        // registerListener.
        SamplePeriodConnectionParams params = (BarometerConnectionParams) getParams();
        int samplePeriod = params.getSamplePeriod();
        sensorMgr.registerListener(this.sensorListener, pressureSensor, samplePeriod);
        }

    /**
     * Always true, because getConnectionState returns CONNECTED whether or not connect succeeded.
     */
    @Override
    public boolean isConnected()
        {
        boolean result;
        DeviceStatus.ConnectionState state = getConnectionState();
        result = state.isConnected();
        return result;
        }

    /**
     * Forwards each capability registered by the helper to the device listener, with this device
     * as the source.
     */
    @Override
    public void onCapabilityRegistered(@NonNull Capability.CapabilityType capabilityType)
        {
        DeviceListener listener = getListener();
        listener.onCapabilityChanged(this, capabilityType);
        }

    @Override
    @NonNull
    protected CharacteristicHelper.Host getSensorSource()
        {
        return this;
        }

    /**
     * Removes the listener from all sensors it was registered on. This is harmless if connect
     * returned early, and it does nothing when no SensorManager exists.
     */
    @Override
    public void disconnect()
        {
        Log2.info(LOG_TAG, "disconnect");

        Context context = getContext();
        Object svcObj = context.getSystemService(Context.SENSOR_SERVICE);
        SensorManager sensorMgr = (SensorManager) svcObj;
        if (sensorMgr != null)
            {
            sensorMgr.unregisterListener(this.sensorListener);
            }
        }

    @Override
    @NonNull
    public DeviceStatus.ConnectionState getConnectionState()
        {
        return DeviceStatus.ConnectionState.CONNECTED;
        }
    }
