/*
 * Simulates a bike power meter: once per second it samples two curves at the device's uptime and
 * sends the result to a metrics helper as a power packet. The helper is created and registered in
 * connect(), so a sample requested before connect() is dropped with an error log. The per-tick
 * callback does nothing, so all output comes from onSecond().
 */
package app.sim;

import android.content.Context;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.mocklocation.curve.Curve;
import app.mocklocation.curve.SineCurve;
import app.sensors.connector.device.driver.BaseDevice.DeviceListener;
import app.device.helper.BikeMetricsManager;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.sensor.model.SimConnectionParams;
import hardware.connector.DeviceConstants;
import cycling.power.cpmm.CpmmPacket;

public class BikePowerSimDevice extends SimulatedDevice {

    @NonNull
    private static final String TAG = "SIMDevicePwr";

    @NonNull
    public static final ConnectionParams PWR_INFO = new SimConnectionParams(DeviceConstants.DeviceType.BIKE_POWER, DeviceType.GENERIC_BIKE_POWER, "PWR-1");

    @NonNull
    private final Curve powerModel;

    @NonNull
    private final Curve powerRampModel;

    // -------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // -------------------------------------------------------------------------------------------

    public BikePowerSimDevice(@NonNull Context context, @NonNull ConnectionParams params, @NonNull DeviceListener listener) {
        super(context, params, listener);
        powerModel = new SineCurve(100.0, 230.0, 60000.0);
        powerRampModel = new SineCurve(0.0, 100.0, 300000.0);
        powerSink = null; // Will be registered by connect()
    }

    private BikeMetricsManager powerSink;

    // -------------------------------------------------------------------------------------------
    // SimulatedDevice
    // -------------------------------------------------------------------------------------------

    @Override
    public void connect() {
        super.connect();
        // Built from host only after super.connect() has run, then handed to registerHelper()
        // before any sample can use it.
        powerSink = new BikeMetricsManager(host);
        registerHelper(powerSink);
    }

    @Override
    protected void onTick(long nowMs, long deviceUptimeMs, long elapsedMs) {
    }

    @Override
    protected void onSecond(long nowMs, long deviceUptimeMs, long secondCount) {
        // One sample per second; the wall time and uptime are both passed through to the packet.
        sendSimulatedSample(nowMs, deviceUptimeMs);
    }

    @NonNull
    @Override
    protected String getName() {
        return TAG;
    }

    // -------------------------------------------------------------------------------------------
    // INTERNALS
    // -------------------------------------------------------------------------------------------

    private void sendSimulatedSample(long nowMs, long deviceUptimeMs) {
        // Null only in the window before connect(); the second is skipped rather than sending a
        // packet nowhere.
        if (powerSink == null) {
            Log2.e(TAG, "simHelperCpmm no helper");
            return;
        }

        // The curve value is truncated toward zero, so 187.9 becomes 187 W; both curves are
        // indexed by device uptime, while the packet also carries nowMs.
        int watts = (int) powerModel.valueAt(deviceUptimeMs);
        CpmmPacket packet = new CpmmPacket(nowMs, deviceUptimeMs).setPower(watts);

        // Balance comes from the second curve at the same uptime and is passed to setBalance()
        // with a true flag.
        packet.setBalance(true, (float) powerRampModel.valueAt(deviceUptimeMs));

        Log2.v(TAG, "SIMULATING", packet);
        powerSink.processPacket(packet);
    }
}
