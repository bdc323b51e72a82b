/*
 * Simulates a speed/cadence sensor that reports only wheel revolutions. connect registers a
 * NoopRequest helper. On every onTick the wheel RevolutionSimulator is asked for a due revolution,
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
import static app.sensor.model.DeviceType.WAHOO_RPM_SPEED;

public class SimRpmSpeedDevice extends SimulatedDevice {
    @NonNull private static final String TAG = "SIMDeviceRpmSpeed";

    @NonNull
    public static final ConnectionParams DEVICE_TYPE =
            new SimConnectionParams(BIKE_SPEED_CADENCE, WAHOO_RPM_SPEED, "SPD-1");

    /**
     * Read as revolutions per minute: 60 rpm gives one revolution every 1000 ms, and 70 rpm about
     * every 857 ms. At most one revolution is produced per tick.
     */
    @NonNull
    private final RevolutionSimulator wheelSimulator = new RevolutionSimulator(60, 70, 10000);

    private NoopRequest cscChannelHelper = null;

    public SimRpmSpeedDevice(@NonNull Context context, @NonNull ConnectionParams deviceConnectionParams,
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
        simulateSpeed(now, nowt, millisSinceStart);
    }

    @Override
    protected void onSecond(long now, long nowt, long millisSinceStart) {
    }

    // ------------------------------------------------------------------------------------------
    //	CSCM - simulate speed
    // ------------------------------------------------------------------------------------------

    private void simulateSpeed(long now, long nowt, long millisSinceStart) {
        if (cscChannelHelper == null) {
            Log2.error(TAG, "simHelperCscm no helper");
            return;
        }

        Pair<Long, Long> wheelEvent = wheelSimulator.nextEvent(millisSinceStart);
        // Null means the next revolution is not yet due, so this tick sends nothing.
        if (wheelEvent == null) return;
        // The count stays a Long while the time, in 1/1024 s units, is narrowed to int.
        Long cumulativeRevs = wheelEvent.first;
        Integer eventTime = wheelEvent.second.intValue();

        // The first value pair is null, and the count and time fill the last two arguments.
        CscMeasurementPacket packet = new CscMeasurementPacket(now, nowt, null, null, cumulativeRevs, eventTime);
        Log2.verbose(TAG, "SIMULATING", packet);

        cscChannelHelper.processPacket(packet);
    }

    @Override
    public void connect() {
        super.connect();
        // Assigned inside the call so simulateSpeed stops returning early once connected.
        registerHelper(cscChannelHelper = new NoopRequest(host));
    }
}
