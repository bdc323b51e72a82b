/*
 * Simulates a display device. Once per second it sends a PressureTemperaturePacket built from two
 * SineCurves to a PressureHelper registered in connect; onTick does nothing. Until connect runs,
 * the helper is null and simulateDisplay only logs an error.
 */
package app.sim;

import android.content.Context;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.mocklocation.curve.Curve;
import app.mocklocation.curve.SineCurve;
import app.sensors.connector.device.driver.BaseDevice.DeviceListener;
import app.device.helper.PressureHelper;
import app.sensor.model.ConnectionParams;
import app.sensor.model.SimConnectionParams;
import pressure.packet.PressureTemperaturePacket;

import static hardware.connector.DeviceConstants.DeviceType.DISPLAY;
import static app.sensor.model.DeviceType.WAHOO_RFLKT_PLUS;

public class SimRflktDevice extends SimulatedDevice {
    @NonNull private static final String TAG = "SIMDeviceRflkt";

    @NonNull
    public static final ConnectionParams DEVICE_TYPE =
            new SimConnectionParams(DISPLAY, WAHOO_RFLKT_PLUS,
                    "RFLKT-PLUS-1");

    /**
     * Sampled by simulateDisplay and passed as the packet's temperature value.
     */
    @NonNull
    private final Curve cadenceModel = new SineCurve(20, 35, 600000);

    /**
     * Sampled by simulateDisplay and passed as the packet's seconds value.
     */
    @NonNull
    private final Curve timeModel = new SineCurve(101025, 101625, 30000);

    private PressureHelper dwellChannelHelper = null;

    public SimRflktDevice(@NonNull Context context, @NonNull ConnectionParams deviceConnectionParams,
                   @NonNull DeviceListener deviceListener) {
        super(context, deviceConnectionParams, deviceListener);
    }

    @NonNull
    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    protected void onTick(long now, long nowt, long ms) {
    }

    @Override
    protected void onSecond(long now, long nowt, long ms) {
        simulateDisplay(now, nowt);
    }

    @Override
    public void connect() {
        super.connect();
        // The field assignment inside the call is what lets simulateDisplay run; before this,
        // every second only logs an error.
        registerHelper(dwellChannelHelper = new PressureHelper(host));
    }

    // ------------------------------------------------------------------------------------------
    //	Display - simulate environment data
    // ------------------------------------------------------------------------------------------

    private void simulateDisplay(long now, long nowt) {
        if (dwellChannelHelper == null) {
            Log2.error(TAG, "simHelperDwe no helper");
            return;
        }

        // Both curves are sampled at nowt, not at the time since start that onSecond also
        // receives.
        double seconds = timeModel.valueAt(nowt);
        double temperature = cadenceModel.valueAt(nowt);

        PressureTemperaturePacket packet = new PressureTemperaturePacket(now, nowt, seconds, temperature);
        Log2.verbose(TAG, "SIMULATING", packet);

        dwellChannelHelper.processPacket(packet);
    }
}
