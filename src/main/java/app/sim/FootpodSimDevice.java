/*
 * Simulates a running foot pod that emits one packet per second. Each onSecond() call samples two
 * curves at device uptime, advances an integrator to obtain speed and distance, packs all four
 * values into an RscmPacket and passes it to a run sensor helper. That helper exists only after
 * connect(); until then each sample is skipped with an error log. The integrator is the only model
 * that keeps state between calls, so its readings depend on every uptime it has been updated with.
 */
package app.sim;

import android.content.Context;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.mocklocation.curve.Curve;
import app.mocklocation.curve.Integrator;
import app.mocklocation.curve.SineCurve;
import app.sensors.connector.device.driver.BaseDevice.DeviceListener;
import app.device.helper.RunSensorHub;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.sensor.model.SimConnectionParams;
import hardware.connector.DeviceConstants;
import c.i.c.l.rscm.RscmPacket;

public class FootpodSimDevice extends SimulatedDevice {

    @NonNull
    private static final String TAG = "SIMDeviceFoot";

    @NonNull
    public static final ConnectionParams FOOTPOD_INFO = new SimConnectionParams(DeviceConstants.DeviceType.FOOTPOD, DeviceType.GENERIC_FOOTPOD, "FOOTPOD-1");

    @NonNull
    private final Curve speedModel;

    @NonNull
    private final Integrator distanceModel;

    @NonNull
    private final Curve strideModel;

    // -------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // -------------------------------------------------------------------------------------------

    public FootpodSimDevice(@NonNull Context context, @NonNull ConnectionParams params, @NonNull DeviceListener listener) {
        super(context, params, listener);
        speedModel = new SineCurve(40.0, 100.0, 120000.0);
        distanceModel = new Integrator(new SineCurve(0.0, 12.5, 60000.0));
        strideModel =   new SineCurve(0.0, 2.3, 60000.0);
        footpodHelper = null; // Will be registered by connect()
    }

    private RunSensorHub footpodHelper;

    // -------------------------------------------------------------------------------------------
    // SimulatedDevice
    // -------------------------------------------------------------------------------------------

    @Override
    public void connect() {
        super.connect();
        // Created from host after super.connect() and then registered, so it is non-null for every
        // later sample.
        footpodHelper = new RunSensorHub(host);
        registerHelper(footpodHelper);
    }

    @Override
    protected void onTick(long nowMs, long deviceUptimeMs, long elapsedMs) {
    }

    @Override
    protected void onSecond(long nowMs, long deviceUptimeMs, long secondCount) {
        // Only uptime is needed here, since the RscmPacket carries no timestamps.
        sendSimulatedSample(deviceUptimeMs);
    }

    @NonNull
    @Override
    protected String getName() {
        return TAG;
    }

    // -------------------------------------------------------------------------------------------
    // INTERNALS
    // -------------------------------------------------------------------------------------------

    private void sendSimulatedSample(long deviceUptimeMs) {
        // Guards seconds that fire before connect(); nothing is sent for them.
        if (footpodHelper == null) {
            Log2.e(TAG, "simHelperRscm no helper");
            return;
        }

        // Cadence is read from speedModel and truncated to an int, e.g. 73.9 gives 73.
        int cadence = (int) speedModel.valueAt(deviceUptimeMs);
        // update() comes before both reads, so getPreviousValue() and getTotal() are taken after
        // the integrator has seen this uptime.
        distanceModel.update(deviceUptimeMs);
        float speedMps = (float) distanceModel.getPreviousValue();
        // The running total is truncated to whole units, e.g. 1234.8 becomes 1234.
        int distance = (int) distanceModel.getTotal();
        float strideMeters = (float) strideModel.valueAt(deviceUptimeMs);

        RscmPacket packet = new RscmPacket(cadence, distance, speedMps, strideMeters, true);
        Log2.v(TAG, "SIMULATING", footpodHelper);

        footpodHelper.processPacket(packet);
    }
}
