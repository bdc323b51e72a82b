/*
 * Turns stored connection parameters into a live BaseDevice. It picks the device class by the
 * params' transport, and for INTERNAL also by sensor type. Each branch casts the params to the
 * subclass that transport expects, so params whose class does not match throw ClassCastException.
 * When a transport or internal sensor type has no branch, it reports an assertion and returns a
 * StubDevice, so callers always receive a non-null device.
 */
package app.sensors.connector.device.driver;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import hardware.connector.DeviceConstants;
import hardware.connector.DeviceStatus.ConnectionState;
import app.device.api.Capability;
import app.device.api.Capability.CapabilityType;
import app.sensors.connector.device.driver.BaseDevice.DeviceListener;
import app.ble.queue.BtleDevice;
import app.gps.device.AccelerometerDevice;
import app.gps.device.BarometerDevice;
import app.gps.device.GpsDevice;
import app.gps.device.TempDevice;
import app.sim.SimDeviceFactory;
import app.device.helper.CharacteristicHelper;
import app.sensor.model.AccelConnectionParams;
import app.sensor.model.AntConnectionParams;
import app.sensor.model.BarometerConnectionParams;
import app.sensor.model.BtleConnectionParams;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.sensor.model.GpsConnectionParams;
import app.sensor.model.SimConnectionParams;
import app.sensor.model.TempConnectionParams;
import app.log.Log2;

import com.ralrevio.crux.track.CruxTrackCfg;

/**
 * Create the actual device based on the connection parameters.
 */
public abstract class DeviceFactory {

    /**
     * Return the instance of the device based on the network type in the connection parameters.
     *
     * @param context the current application context
     * @param connectionParams the connection parameters
     * @param listener the device listener
     */
    @NonNull
    public static BaseDevice createDevice(@NonNull Context context,
            @NonNull ConnectionParams connectionParams,
            @NonNull CruxTrackCfg activityType,
            int maxHrFromProfile,
            @NonNull DeviceListener listener) {

        // pick the device implementation by network type
        DeviceConstants.Transport networkType = connectionParams.getNetworkType();

        switch (networkType) {
            case GPS:
                return new GpsDevice(context, (GpsConnectionParams) connectionParams, listener);

            case BTLE:
                return new BtleDevice(context, (BtleConnectionParams) connectionParams,
                        activityType, maxHrFromProfile, listener);

            // All three ANT transports take the same path, with AntConnectionParams passed to the
            // ANT session factory.
            case ANT:
            case ANT_SHIMANO:
            case ANT_PIONEER:
                return ant.antplus.session.DeviceFactory.create(context, (AntConnectionParams) connectionParams,
                        activityType, maxHrFromProfile, listener);

            // Simulated devices are built elsewhere from SimConnectionParams, which carry the
            // product type and id.
            case SIM:
                return SimDeviceFactory.createDevice(context,
                        (SimConnectionParams) connectionParams,
                        activityType, maxHrFromProfile, listener);

            // Internal sensors share one transport, so the sensor type from the params picks the
            // device class.
            case INTERNAL:

                // this is device internal
                DeviceConstants.DeviceType deviceType = connectionParams.getSensorType();
                switch (deviceType) {
                    case BAROM:
                        return new BarometerDevice(context, (BarometerConnectionParams) connectionParams,
                                listener);
                    case TEMP:
                        return new TempDevice(context, (TempConnectionParams) connectionParams,
                                listener);
                    case ACCEL:
                        return new AccelerometerDevice(context, (AccelConnectionParams) connectionParams,
                                listener);
                    // Each matched case returns, so only unmatched sensor types leave the inner
                    // switch and reach the assertion below.
                    default:
                        // falls through
                }
                Log2.reportAssertion("Invalid sensorType", deviceType);
                return new StubDevice(context, connectionParams, listener);

            default:
                // Any transport without a case, such as a value added to the enum later, ends up
                // here.
                Log2.reportAssertion("Invalid networkType", networkType);
                return new StubDevice(context, connectionParams, listener);
        }
    }

    /**
     * Placeholder that never connects. connect and disconnect do nothing and the state is always
     * DISCONNECTED, so the inherited getConnectedValue returns 0. getCruxSensor is not overridden
     * and returns null, so incoming packets register no helpers.
     */
    private static class StubDevice extends BaseDevice {

        @NonNull
        static final String STUB_NAME = "StubDevice";


        /**
         * Host handed to helpers through getSensorSource. It reports no connection, finds no
         * capability and ignores registrations. Its connection kind is always GENERIC_HEARTRATE,
         * whatever the params say.
         */
        @NonNull
        final CharacteristicHelper.Host stubHelper
                = new CharacteristicHelper.Host() {
            @NonNull
            @Override
            public DeviceType getConnection() {
                return DeviceType.GENERIC_HEARTRATE;
            }

            @Override
            public boolean isConnected() {
                return false;
            }

            @Override
            public void onCapabilityRegistered(@NonNull CapabilityType type) {

            }

            @Override
            @Nullable
            public Capability findHelper(@NonNull CapabilityType type) {
                return null;
            }
        };

        /**
         * DeviceContructor
         *
         * @param context the context
         * @param params the connection parameters
         * @param listener the device listener
         */
        StubDevice(@NonNull Context context,
                @NonNull ConnectionParams params,
                @NonNull DeviceListener listener) {
            super(context, params, listener);
        }

        @Override
        public void connect() {
            // NOOP
        }

        @Override
        @NonNull
        protected String getName() {
            return STUB_NAME;
        }

        @NonNull
        @Override
        public ConnectionState getConnectionState() {
            return ConnectionState.DISCONNECTED;
        }

        @Override
        public void disconnect() {
            // NOOP
        }

        @NonNull
        @Override
        protected CharacteristicHelper.Host getSensorSource() {
            return stubHelper;
        }

    }
}
