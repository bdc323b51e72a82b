/*
 * Produces simulated power and speed/cadence readings from generated curves instead of radio data.
 * connect registers a BikeMetricsManager and a NoopRequest as helpers. After that, each onTick
 * walks the wheel and crank RevolutionSimulators and sends a CscMeasurementPacket whenever either
 * one produces a revolution. Each onSecond sends a CpmmPacket whose power and balance come from
 * two SineCurves. Until connect runs, both helpers are null, so each simulate method logs an error
 * and returns.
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
import app.sensor.model.SimConnectionParams;
import c.i.c.l.g.cscmeasure.CscMeasurementPacket;
import cycling.power.cpmm.CpmmPacket;

import static hardware.connector.DeviceConstants.DeviceType.BIKE_POWER;
import static app.sensor.model.DeviceType.ASSIOMA_PM_LEFT;

public class SimPowerSpdCadDevice extends SimulatedDevice {
    @NonNull private static final String TAG = "SIMDevicePwrSpdCad";

    @NonNull
    public static final ConnectionParams DEVICE_TYPE =
            new SimConnectionParams(BIKE_POWER, ASSIOMA_PM_LEFT, "PWR-SPD-CAD-1");

    @NonNull
    private final Curve powerModel = new SineCurve(100, 230, 60000);

    /**
     * RevolutionSimulator reads the curve as revolutions per minute. At 40 rpm a revolution takes
     * 60/40 = 1.5 s, and at 60 rpm it takes 1 s. nextEvent yields at most one revolution per call.
     */
    @NonNull
    private final RevolutionSimulator wheelSimulator = new RevolutionSimulator(40, 60, 20000);

    /**
     * At 240 rpm a crank revolution takes 250 ms, and at 360 rpm about 167 ms. Ticks slower than
     * that let the count fall behind the curve, since each call yields at most one event.
     */
    @NonNull
    private final RevolutionSimulator crankSimulator = new RevolutionSimulator(240, 360, 50000);

    @NonNull
    private final Curve cadenceModel = new SineCurve(0, 100, 300000);

    private BikeMetricsManager powerChannelHelper = null;

    private NoopRequest cscChannelHelper = null;

    public SimPowerSpdCadDevice(@NonNull Context context, @NonNull ConnectionParams deviceConnectionParams,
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
        simulateSpeedCadence(millisSinceStart, now, nowt);
    }

    @Override
    protected void onSecond(long now, long nowt, long millisSinceStart) {
        simulatePower(now, nowt, nowt);
    }

    // ------------------------------------------------------------------------------------------
    //	CPM - simulate power
    // ------------------------------------------------------------------------------------------

    private void simulatePower(long now, long nowt, long millisSinceStart) {
        if (powerChannelHelper == null) {
            Log2.error(TAG, "simHelperCpmm no helper");
            return;
        }

        // The cast truncates, so a curve value of 229.8 becomes 229.
        int power = (int) powerModel.valueAt(millisSinceStart);
        CpmmPacket packet = new CpmmPacket(now, nowt).setPower(power);
        packet.setBalance(true, (float) cadenceModel.valueAt(millisSinceStart));
        Log2.verbose(TAG, "SIMULATING", packet);

        powerChannelHelper.processPacket(packet);
    }

    // ------------------------------------------------------------------------------------------
    //	CSCM - simulate speed/cadence
    // ------------------------------------------------------------------------------------------

    private void simulateSpeedCadence(long millisSinceStart, long now, long nowt) {
        if (cscChannelHelper == null) {
            Log2.error(TAG, "simHelperCscm no helper");
            return;
        }

        Pair<Long, Long> wheelEvent = wheelSimulator.nextEvent(millisSinceStart);
        Pair<Long, Long> crankEvent = crankSimulator.nextEvent(millisSinceStart);

        // A packet goes out if either wheel or crank produced a revolution on this tick; the side
        // without one is passed as null.
        if (wheelEvent != null || crankEvent != null) {
            Integer wheelCumulativeRevs = null;
            Integer wheelEventTime = null;

            if (wheelEvent != null) {
                // The long count and time are narrowed to int for the packet, while the crank
                // count stays a Long.
                wheelCumulativeRevs = wheelEvent.first.intValue();
                wheelEventTime = wheelEvent.second.intValue();
            }

            Long crankCumulativeRevs = null;
            Integer crankEventTime = null;

            if (crankEvent != null) {
                crankCumulativeRevs = crankEvent.first;
                crankEventTime = crankEvent.second.intValue();
            }

            CscMeasurementPacket packet = new CscMeasurementPacket(now, nowt,
                    wheelCumulativeRevs, wheelEventTime, crankCumulativeRevs, crankEventTime);
            Log2.verbose(TAG, "SIMULATING", packet);

            cscChannelHelper.processPacket(packet);
        }
    }

    @Override
    public void connect() {
        super.connect();
        // Each helper is stored in its field inside the registerHelper call; the simulate methods
        // read these fields and skip their work while they are null.
        registerHelper(powerChannelHelper = new BikeMetricsManager(host));
        registerHelper(cscChannelHelper = new NoopRequest(host));
    }
}
