/*
 * Simulates a heart-rate strap: once per second it samples a single curve at device uptime,
 * truncates it to whole beats per minute and sends it as an HrmPacket to a heart-rate helper. The
 * helper is created and registered in connect(), and samples requested before then are dropped
 * with an error log. The per-tick callback does nothing.
 */
package app.sim;

import android.content.Context;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.mocklocation.curve.Curve;
import app.mocklocation.curve.SineCurve;
import app.sensors.connector.device.driver.BaseDevice.DeviceListener;
import app.device.helper.HeartrateHelper;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.sensor.model.SimConnectionParams;
import hardware.connector.DeviceConstants;
import app.hrm.HrmPacket;

public class HeartRateSimDevice extends SimulatedDevice {

    @NonNull
    private static final String TAG = "SIMDeviceHrm";

    @NonNull
    public static final ConnectionParams HRM_INFO = new SimConnectionParams(DeviceConstants.DeviceType.HEARTRATE, DeviceType.GENERIC_HEARTRATE, "HRM-1");

    @NonNull
    private final Curve heartRateModel;

    // -------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // -------------------------------------------------------------------------------------------

    public HeartRateSimDevice(@NonNull Context context, @NonNull ConnectionParams params, @NonNull DeviceListener listener) {
        super(context, params, listener);
        // Sampled only in sendSimulatedSample(), with device uptime as the curve position.
        heartRateModel = new SineCurve(100.0, 200.0, 60000.0);
        hrDataSink = null; // Will be registered by connect()
    }

    private HeartrateHelper hrDataSink;

    // -------------------------------------------------------------------------------------------
    // SimulatedDevice
    // -------------------------------------------------------------------------------------------

    @Override
    public void connect() {
        super.connect();
        // Built from host after super.connect(), then registered before the next second can use
        // it.
        hrDataSink = new HeartrateHelper(host);
        registerHelper(hrDataSink);
    }

    @Override
    protected void onTick(long nowMs, long deviceUptimeMs, long elapsedMs) {
    }

    @Override
    protected void onSecond(long nowMs, long deviceUptimeMs, long secondCount) {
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
        // Null until connect(); the error log marks a second that fired before it.
        if (hrDataSink == null) {
            Log2.e(TAG, "simHelperHrm no helper");
            return;
        }

        // Truncation, not rounding: a curve value of 142.7 yields 142 bpm.
        int hr = (int) heartRateModel.valueAt(deviceUptimeMs);
        // The packet carries both the wall time and the uptime that positioned the curve.
        HrmPacket packet = new HrmPacket(nowMs, deviceUptimeMs, hr);
        Log2.v(TAG, "SIMULATING", packet);

        hrDataSink.processPacket(packet);
    }
}
