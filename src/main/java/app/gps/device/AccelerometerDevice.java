/*
 * Reads the phone's built-in accelerometer through SensorManager and feeds each reading to an
 * AccelerometerHelper. The helper gets both the raw values and a linear-acceleration estimate,
 * found by taking out a low-pass gravity estimate. connect registers the helper and then the
 * sensor listener at the sample period from the connection params, and disconnect unregisters that
 * listener. The reported connection state is fixed at CONNECTED, whether or not a listener is
 * registered.
 */
package app.gps.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

import app.device.api.Capability;
import app.device.helper.AccelerometerHelper;
import app.device.helper.CharacteristicHelper;
import app.log.Log2;
import app.sensor.model.AccelConnectionParams;
import app.sensor.model.SamplePeriodConnectionParams;
import app.sensors.connector.device.driver.BaseDevice;
import hardware.connector.DeviceStatus;

/**
 * Class to connect to the accelerometer in a phone or tablet (uses the Android SensorManager).
 */

public class AccelerometerDevice extends BaseDevice implements CharacteristicHelper.Host
    {
    @NonNull
    private static final String LOG_TAG = "AccelDevice";

    @NonNull
    private final AccelerometerHelper motionProcessor;

    private final SensorEventListener sensorListener = new SensorEventListener()
        {
        // The gravity estimate per axis persists across events for the life of this listener. It
        // starts at zero, so the first readings are only partly filtered.
        @NonNull
        final float[] gravity = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event)
            {
            if ((event != null) && (event.values != null))
                {
                // Each update keeps 80% of the old estimate and takes 20% of the new sample. For
                // example, from zero, a z reading of 9.8 gives gravity 1.96 and linear 7.84, and a
                // second 9.8 gives gravity 3.528 and linear 6.272.
                final float alpha = 0.8f;

                // Isolate the force of gravity with the low-pass filter.
                gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
                gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
                gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

                // Remove the gravity contribution with the high-pass filter.
                float[] rawValues =
                    {
                        event.values[0],
                        event.values[1],
                        event.values[2]
                    };
                // Linear values are the raw sample minus the just-updated gravity, so each reading
                // affects its own subtraction.
                float[] linValues =
                    {
                        event.values[0] - gravity[0],
                        event.values[1] - gravity[1],
                        event.values[2] - gravity[2]
                    };

                AccelerometerHelper processor = motionProcessor;
                processor.updateAccelerometer(rawValues, linValues, event.timestamp);
                }
            }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
            {
            // Nothing happens.
            }
        };

    public AccelerometerDevice(@NonNull Context context, @NonNull AccelConnectionParams sensorParams, @NonNull DeviceListener listener)
        {
        super(context, sensorParams, listener);

        this.motionProcessor = new AccelerometerHelper(this);
        }

    @Override
    @NonNull
    protected String getName()
        {
        return LOG_TAG;
        }

    /**
     * A missing SensorManager or accelerometer throws AssertionError instead of returning, and no
     * helper or listener is registered in that case.
     */
    @Override
    public void connect()
        {
        // Add an Android sensor listener - this should route the readings to updateAccelerometer.

        Context context = getContext();
        Object svcObj = context.getSystemService(Context.SENSOR_SERVICE);
        SensorManager sensorMgr = (SensorManager) svcObj;
        if (sensorMgr == null)
            {
            throw new AssertionError();
            }
        Sensor accelerometer = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null)
            {
            throw new AssertionError();
            }

        // The helper is registered before the listener, so it is in place before the first reading
        // can arrive.
        registerHelper(this.motionProcessor);

        // The cast requires the params passed to the constructor to be AccelConnectionParams. The
        // sample period is passed unchanged to registerListener.
        SamplePeriodConnectionParams params = (AccelConnectionParams) getParams();
        int samplePeriod = params.getSamplePeriod();
        sensorMgr.registerListener(this.sensorListener, accelerometer, samplePeriod);
        }

    /**
     * Always true, since getConnectionState below returns CONNECTED unconditionally.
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
     * Forwards each capability the helper registers to the device listener, with this device as
     * the source.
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
     * Unregisters the listener from every sensor it was on. With no SensorManager this does
     * nothing.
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
