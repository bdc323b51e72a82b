/*
 * Maps the device kind in a SimConnectionParams to one simulated device. Each case returns a newly
 * constructed device, so callers always receive a non-null result. Only some constructors also
 * receive the track config and hardware version; the others are not given them. A kind without a
 * case is passed to Log2.assertion and still yields a heart-rate simulator.
 */
package app.sim;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.crux.track.CruxTrackCfg;

import app.log.Log2;
import app.sensors.connector.device.driver.BaseDevice.DeviceListener;
import app.sensor.model.DeviceType;
import app.sensor.model.SimConnectionParams;

/**
 * Construct simulated devices.
 */
public class SimDeviceFactory {
    @NonNull
    public static SimulatedDevice createDevice(
            @NonNull Context context,
            @NonNull SimConnectionParams params,
            @NonNull CruxTrackCfg trackCfg,
            int hardwareVersion,
            @NonNull DeviceListener listener) {

        // The kind must be non-null, since a switch on a null enum value throws
        // NullPointerException.
        DeviceType deviceKind = params.getDeviceKind();
        switch (deviceKind) {
            case GENERIC_BIKE_POWER:
                return new BikePowerSimDevice(context, params, listener);

            case GENERIC_FOOTPOD:
                return new FootpodSimDevice(context, params, listener);

            case GENERIC_HEARTRATE:
                return new HeartRateSimDevice(context, params, listener);

            case GENERIC_BIKE_SPEED_CADENCE:
                // Track config and hardware version are forwarded only here and in the other cases
                // that pass them; the remaining simulators take just context, params and listener.
                return new SpeedCadenceSimDevice(context, params, trackCfg, hardwareVersion, listener);

            case WAHOO_RPM:
                return new SimRpmCrankDevice(context, params, listener);

            case WAHOO_RPM_SPEED:
                return new SimRpmSpeedDevice(context, params, listener);

            case WAHOO_BLUESC:
                return new SimulatedCscDevice(context, params, listener);

            case WAHOO_MELNOMEX_BIKE:
                return new MelnomexBikeSimDevice(context, params, listener);

            case WAHOO_POWER_PEDALS_LEFT:
                return new SimulatedCruxPowerDevice(context, params, trackCfg, hardwareVersion, listener);

            case WAHOO_TICKR:
                return new SimulatedCruxHrDevice(context, params, trackCfg, hardwareVersion, listener);

            case WAHOO_RFLKT_PLUS:
                return new SimRflktDevice(context, params, listener);

            case ASSIOMA_PM_LEFT:
                return new SimPowerSpdCadDevice(context, params, listener);

            case PIONEER_PM:
                return new PioneerPowerSimDevice(context, params, listener);

            case GENERIC_TYRE_PRESSURE:
                return new TyrePressureSimDevice(context, params, trackCfg, hardwareVersion, listener);

            case SHIMANO_DI2:
                return new SimulatedCruxDi2Device(context, params, trackCfg, hardwareVersion, listener);

            default: {
                // Fallback for any kind with no case: the kind is handed to Log2.assertion, then a
                // heart-rate device is returned so creation never fails.
                Log2.assertion(deviceKind);
                return new HeartRateSimDevice(context, params, listener); // Fake something
            }
        }
    }
}
