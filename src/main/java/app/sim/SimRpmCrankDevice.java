/*
 * Simulates a speed/cadence sensor that reports only crank revolutions. connect registers a
 * NoopRequest helper. On every onTick the crank RevolutionSimulator is asked for a due revolution,
 * and if there is one, a CscMeasurementPacket is sent with that revolution's count and event time.
 * onSecond does nothing.
 */
package app.sim;

import android.content.Context;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.util2.Pair;
import app.sensors.connector.device.driver.BaseDevice.DeviceListener;
import app.device.helper.NoopRequest;
import app.sensor.model.ConnectionParams;
import app.sensor.model.SimConnectionParams;
import c.i.c.l.g.cscmeasure.CscMeasurementPacket;

import static hardware.connector.DeviceConstants.DeviceType.BIKE_SPEED_CADENCE;
import static app.sensor.model.DeviceType.WAHOO_RPM;

public class SimRpmCrankDevice extends SimulatedDevice {
    @NonNull private static final String TAG = "SIMDeviceRpmCrank";

    @NonNull
    public static final ConnectionParams DEVICE_TYPE =
            new SimConnectionParams(BIKE_SPEED_CADENCE, WAHOO_RPM, "RPM-1");

    /**
     * Read as revolutions per minute: 60 rpm gives one revolution every 1000 ms, and 70 rpm about
     * every 857 ms. At most one revolution is produced per tick.
     */
    @NonNull
    private final RevolutionSimulator crankSimulator = new RevolutionSimulator(60, 70, 10000);

    private NoopRequest cscChannelHelper = null;

    public SimRpmCrankDevice(@NonNull Context context, @NonNull ConnectionParams deviceConnectionParams,
                      @NonNull DeviceListener deviceListener) {
        super(context, deviceConnectionParams, deviceListener);
    }

    @NonNull
    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    protected void onTick(long now, long nowt, long millisSinceStart) {
        // Must run on every tick, since the simulator only advances when asked.
        simulateCrank(now, nowt, millisSinceStart);
    }

    @Override
    protected void onSecond(long now, long nowt, long millisSinceStart) {
    }

    // ------------------------------------------------------------------------------------------
    //	CSCM - simulate cadence
    // ------------------------------------------------------------------------------------------

    private void simulateCrank(long now, long nowt, long millisSinceStart) {
        if (cscChannelHelper == null) {
            Log2.error(TAG, "simHelperCscm no helper");
            return;
        }

        Pair<Long, Long> crankEvent = crankSimulator.nextEvent(millisSinceStart);
        // Null means the next revolution is not yet due, so this tick sends nothing.
        if (crankEvent == null) return;
        // The long count and time are narrowed to int; the event time is in 1/1024 s units from
        // RevolutionSimulator.
        Integer cumulativeRevs = crankEvent.first.intValue();
        Integer eventTime = crankEvent.second.intValue();

        // The count and time fill the first value pair, and the last two arguments are null.
        CscMeasurementPacket packet = new CscMeasurementPacket(now, nowt, cumulativeRevs, eventTime, null, null);
        Log2.verbose(TAG, "SIMULATING", packet);

        cscChannelHelper.processPacket(packet);
    }

    @Override
    public void connect() {
        super.connect();
        // Assigned inside the call so simulateCrank stops returning early once connected.
        registerHelper(cscChannelHelper = new NoopRequest(host));
    }
}
