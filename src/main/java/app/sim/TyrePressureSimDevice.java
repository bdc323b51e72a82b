/*
 * Simulates a tyre pressure sensor by wrapping a CruxDevice and, once per second, handing it a
 * hand-built 8-byte page carrying the current pressure, then polling its sensor. The pressure
 * starts at 5000 and moves by 100 on every tenth second, reversing direction at the 4000 and 6000
 * bounds, with the starting direction chosen at random. Packets the CruxDevice receives are passed
 * on to a CapabilityHelper that connect() creates, registers and enables.
 */
package app.sim;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.Random;

import app.sensors.connector.device.driver.BaseDevice.DeviceListener;
import ant.antplus.session.CruxDevice;
import app.crux.helpers.CapabilityHelper;
import app.sensor.model.AntConnectionParams;
import app.sensor.model.ConnectionParams;
import app.packet.Packet;

public class TyrePressureSimDevice extends SimulatedDevice {

    @NonNull
    private static final String TYRE_TAG = "SIMDeviceCruxTyrePressure";
    private static int antDeviceNumber = 6654;

    /**
     * Built from antDeviceNumber during class initialisation, so a later change to that static
     * field does not alter these params.
     */
    @NonNull
    public static final AntConnectionParams TYRE_DEVICE_INFO =
            new AntConnectionParams(9, antDeviceNumber, 0);
    
    @Nullable
    private CapabilityHelper dataSink;
    private int currentPressure;
    private boolean pressureRising; // Tyre increases in pressure

    // CONSTRUCTOR

    public TyrePressureSimDevice(@NonNull Context context, @NonNull final ConnectionParams params, @NonNull final CruxTrackCfg trackCfg, int simHardwareVersion, @NonNull DeviceListener listener) {
        super(context, params, listener);
        dataSink = null;
        currentPressure = 5000;
        pressureRising = (new Random()).nextBoolean();

        // The anonymous subclass runs the base handling first, then forwards the packet to
        // dataSink, which connect() assigns.
        pressureSensor = new CruxDevice(context, TYRE_DEVICE_INFO, trackCfg, simHardwareVersion, params.getDeviceName(), false, listener) {
            @Override
            public void onSensorDataReceived(@NonNull Packet packet) {
                super.onSensorDataReceived(packet);
                dataSink.processPacket(packet);
            }
        };
    }

    @NonNull
    private final CruxDevice pressureSensor;

    // --------------------------------------------------------------------------------------------
    // SimulatedDevice
    // --------------------------------------------------------------------------------------------

    @Override
    public void connect() {
        super.connect();
        // The helper wraps the CruxDevice's own sensor, so it sees the packets decoded from the
        // pages sent below.
        dataSink = new CapabilityHelper(pressureSensor.getCruxSensor(), host);
        registerHelper(dataSink);
        dataSink.enable();
    }

    @Override
    protected void onTick(long nowMs, long deviceUptimeMs, long elapsedMs) {

    }

    @Override
    protected void onSecond(long nowMs, long deviceUptimeMs, long secondCount) {

        // Steps on every second whose count is a multiple of 10, zero included.
        if (secondCount % 10 == 0) {
            // Modify pressure
            if (pressureRising) {
                currentPressure += 100;
            } else {
                currentPressure -= 100;
            }

            // Direction flips once a bound is reached: rising from 5900 to 6000 flips to falling,
            // so the next step gives 5900 and the value stays within 4000..6000.
            if (currentPressure >= 6000) {
                pressureRising = false;

            } else if (currentPressure <= 4000) {
                pressureRising = true;
            }
        }

        // Send message
        byte[] simCommonPage0x50 = {
                0x01,
                (secondCount % 60 == 0) ? (byte) 0x21 : (byte) 0x01,
                0x00,
                0x00,
                0x00,
                0x00,
                (byte) (currentPressure & 0xFF), // Pressure low byte
                (byte) ((currentPressure >> 8) & 0xFF) // Pressure high byte
        };

        // Pressure fills the last two bytes low byte first, e.g. 5000 = 0x1388 gives 0x88 then
        // 0x13; byte 1 differs on every 60th second.
        pressureSensor.sendPageData(deviceUptimeMs, simCommonPage0x50);
        // The poll follows the page, so the sensor is polled after this second's data has been
        // handed over.
        pressureSensor.getCruxSensor().onPoll(deviceUptimeMs);
    }

    @NonNull
    @Override
    protected String getName() {
        return TYRE_TAG;
    }

}
