/*
 * Simulates an indoor bike that reports both speed/cadence and power. On every tick it asks two
 * revolution simulators for their next crank and wheel events, samples the power and balance
 * curves, and, when at least one revolution event is present, sends a CscMeasurementPacket to one
 * helper and a CpmmPacket to the other. Both helpers are created in connect(), and both must exist
 * before any sample is sent. A tick with no revolution event sends nothing, the power packet
 * included.
 */
package app.sim;

import android.content.Context;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.mocklocation.curve.Curve;
import app.mocklocation.curve.SineCurve;
import app.util2.Pair;
import app.sensors.connector.device.driver.BaseDevice.DeviceListener;
import app.device.helper.BikeMetricsManager;
import app.device.helper.NoopRequest;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.sensor.model.SimConnectionParams;
import hardware.connector.DeviceConstants;
import cycling.power.cpmm.CpmmPacket;
import c.i.c.l.g.cscmeasure.CscMeasurementPacket;

public class MelnomexBikeSimDevice extends SimulatedDevice {

    @NonNull
    private static final String TAG = "SIMDeviceMelnomexBike";

    @NonNull
    public static final ConnectionParams MELNOMEX_INFO = new SimConnectionParams(DeviceConstants.DeviceType.FITNESS_EQUIP, DeviceType.WAHOO_MELNOMEX_BIKE, "MELNOMEX-BIKE-1");

    @NonNull
    private final RevolutionSimulator cadenceModel;

    @NonNull
    private final RevolutionSimulator speedModel;

    @NonNull
    private final Curve powerModel;

    @NonNull
    private final Curve balanceModel;

    // -------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // -------------------------------------------------------------------------------------------

    public MelnomexBikeSimDevice(@NonNull Context context, @NonNull ConnectionParams params, @NonNull DeviceListener listener) {
        super(context, params, listener);
        // Stateful simulators: each tick feeds them the elapsed time, and a null result from
        // nextEvent() is treated as no new event.
        cadenceModel = new RevolutionSimulator(40.0, 60.0, 20000.0);
        speedModel = new RevolutionSimulator(240.0, 360.0, 50000.0);
        powerModel = new SineCurve(100.0, 230.0, 60000.0);
        balanceModel = new SineCurve(0.0, 100.0, 300000.0);
        cscSink = null;  // Will be registered by connect()
        cpmSink = null;  // Will be registered by connect()
    }

    private NoopRequest cscSink;
    private BikeMetricsManager cpmSink;

    // -------------------------------------------------------------------------------------------
    // SimulatedDevice
    // -------------------------------------------------------------------------------------------

    @Override
    public void connect() {
        // Base connect runs first, then the CSC helper and the power helper are each created from
        // host and registered right after.
        super.connect();
        cscSink = new NoopRequest(host);
        registerHelper(cscSink);
        cpmSink = new BikeMetricsManager(host);
        registerHelper(cpmSink);
    }

    @Override
    protected void onTick(long nowMs, long deviceUptimeMs, long elapsedMs) {
        // Unlike the other simple simulators here, this one works on every tick, so the rate of
        // output follows the tick rate and the simulators' events.
        sendSimulatedSample(elapsedMs, nowMs, deviceUptimeMs);
    }

    @Override
    protected void onSecond(long nowMs, long deviceUptimeMs, long secondCount) {
    }

    @NonNull
    @Override
    protected String getName() {
        return TAG;
    }

    // -------------------------------------------------------------------------------------------
    // INTERNALS
    // -------------------------------------------------------------------------------------------

    private void sendSimulatedSample(long elapsedMs, long nowMs, long deviceUptimeMs) {
        // Both helpers are checked up front because the two packets are only ever sent together.
        if (cscSink == null) {
            Log2.e(TAG, "simHelperCscm no helper");
            return;
        }
        if (cpmSink == null) {
            Log2.e(TAG, "simHelperCpmm no helper");
            return;
        }

        // Each result pairs a revolution count (first) with a tick value (second), as unpacked
        // below.
        Pair<Long, Long> cadence = cadenceModel.nextEvent(elapsedMs);
        Pair<Long, Long> speed = speedModel.nextEvent(elapsedMs);
        // Power is sampled at elapsedMs, while the balance below uses device uptime.
        int watts = (int) powerModel.valueAt(elapsedMs);

        CpmmPacket cpmmPacket = new CpmmPacket(nowMs, deviceUptimeMs)
                .setPower(watts);

        cpmmPacket.setBalance(true, (float) balanceModel.valueAt(deviceUptimeMs));

        // Example: a tick where only the wheel simulator reports gives null crank fields and a
        // filled wheel count and tick value.
        if (cadence != null || speed != null) {
            Integer crankRevs = null;
            Integer crankRevsTicks = null;
            if (cadence != null) {
                // Crank count and ticks are narrowed to int, while the wheel count is kept as a
                // Long.
                crankRevs = cadence.first.intValue();
                crankRevsTicks = cadence.second.intValue();
            }

            Long wheelRevs = null;
            Integer wheelRevsTicks = null;
            if (speed != null) {
                wheelRevs = speed.first;
                wheelRevsTicks = speed.second.intValue();
            }

            CscMeasurementPacket cscmPacket = new CscMeasurementPacket(nowMs, deviceUptimeMs, crankRevs, crankRevsTicks, wheelRevs, wheelRevsTicks);

            Log2.v(TAG, "SIMULATING", cscmPacket, cpmmPacket);
            // The CSC packet is processed first, then the power packet, both under the same event
            // check.
            cscSink.processPacket(cscmPacket);
            cpmSink.processPacket(cpmmPacket);
        }
    }
}
