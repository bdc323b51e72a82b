/*
 * Simulates a bike speed and cadence sensor. On every scheduler tick, two revolution simulators
 * are asked for their next crank and wheel event. When either one produces an event, a
 * CscMeasurementPacket is built with nulls for the missing half and passed to the NoopRequest
 * helper created in connect. The scheduler already runs before connect, so until then each tick
 * only logs an error and returns.
 */
package app.sim;

import android.content.Context;

import androidx.annotation.NonNull;

import app.device.helper.NoopRequest;
import app.log.Log2;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.sensor.model.SimConnectionParams;
import app.util2.Pair;
import hardware.connector.DeviceConstants;
import c.i.c.l.g.cscmeasure.CscMeasurementPacket;

public class SimulatedCscDevice extends SimulatedDevice {

    @NonNull
    private static final String TAG = "SIMDeviceBlueSc";

    @NonNull
    public static final ConnectionParams DEVICE_INFO = new SimConnectionParams(
            DeviceConstants.DeviceType.BIKE_SPEED_CADENCE,
            DeviceType.WAHOO_BLUESC,
            "BLUE-SC-1");

    @NonNull
    private final RevolutionSimulator cadenceWindow = new RevolutionSimulator(40, 60, 20000);

    @NonNull
    private final RevolutionSimulator speedWindow = new RevolutionSimulator(240, 360, 50000);

    private NoopRequest cscHelper = null;

    @Override
    @NonNull
    protected String getName() {
        return TAG;
    }

    public SimulatedCscDevice(@NonNull Context context,
                              @NonNull ConnectionParams deviceParams,
                              @NonNull DeviceListener listener) {
        super(context, deviceParams, listener);
    }

    @Override
    public void connect() {
        super.connect();

        // Created here rather than at construction, so emitCscPacket finds it null and bails out
        // on every tick before connect.
        cscHelper = new NoopRequest(host);
        registerHelper(cscHelper);
    }

    @Override
    protected void onTick(long timeMs, long upTimeMs, long tick) {
        // Packets are produced per tick rather than per second, so the revolution simulators
        // decide how often an event falls due.
        emitCscPacket(tick, timeMs, upTimeMs);
    }

    @Override
    protected void onSecond(long timeMs, long upTimeMs, long second) {
    }

    private void emitCscPacket(long tick, long timeMs, long upTimeMs) {

        if (cscHelper == null) {
            Log2.e(TAG, "simHelperCscm no helper");
            return;
        }

        Pair<Long, Long> cadence = cadenceWindow.nextEvent(tick);
        Pair<Long, Long> speed = speedWindow.nextEvent(tick);

        // A tick on which neither simulator reports an event produces no packet.
        if ((cadence == null) && (speed == null)) return;

        Integer crankRevolutions = null;
        Integer lastCrankEventTime = null;

        if (cadence != null) {
            // The crank count and time are narrowed to int. The wheel revolution count is kept as
            // the Long it came in as.
            crankRevolutions = cadence.first.intValue();
            lastCrankEventTime = cadence.second.intValue();
        }

        Long cumulativeWheelRevolutions = null;
        Integer lastWheelEventTime = null;

        if (speed != null) {
            cumulativeWheelRevolutions = speed.first;
            lastWheelEventTime = speed.second.intValue();
        }

        // Either half can be null, for example a tick with only a wheel event carries null crank
        // revolutions and null crank time.
        CscMeasurementPacket packet = new CscMeasurementPacket(timeMs, upTimeMs,
                crankRevolutions,
                lastCrankEventTime,
                cumulativeWheelRevolutions,
                lastWheelEventTime);

        Log2.v(TAG, "SIMULATING", packet);
        cscHelper.processPacket(packet);
    }

}
