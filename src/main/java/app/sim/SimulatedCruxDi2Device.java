/*
 * Simulates a Di2 gear-shifting device through a CruxDevice, whose received packets are forwarded
 * to a CapabilityHelper created in connect. Every simulated second it sends a gear page and then
 * polls the sensor. The front gear steps between 1 and 3 every 130 seconds, and the rear gear
 * steps between 1 and 13 every 15 seconds. A control message with first byte -128 and command 0x3F
 * flags a shift, which is answered with an extra page on the next second.
 */
package app.sim;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.crux.helpers.CapabilityHelper;
import app.sensor.model.AntConnectionParams;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.sensor.model.SimConnectionParams;
import ant.antplus.session.CruxDevice;
import com.ralrevio.crux.track.CruxTrackCfg;
import hardware.connector.DeviceConstants;
import app.packet.Packet;

public class SimulatedCruxDi2Device extends SimulatedDevice {

    @NonNull
    private static final String TAG = "SIMDeviceCruxDi2";

    /**
     * Used both as the product id in SENSOR_SPEC and as the device number written onto
     * DEVICE_INFO.
     */
    private static final int PRODUCT_ID = 2619;

    @NonNull
    public static final SimConnectionParams DEVICE_INFO = new SimConnectionParams(
            DeviceConstants.DeviceType.GEAR_SELECTION,
            DeviceType.SHIMANO_DI2,
            "DI2-1");

    @NonNull
    public static final AntConnectionParams SENSOR_SPEC = new AntConnectionParams(10, PRODUCT_ID, 0);

    @NonNull
    CruxDevice cruxDevice;

    /**
     * The gear positions move back and forth, with the direction flags flipping at the ends. For
     * example, the rear gear goes 1, 2, and so on up to 13, then 12 and so on down to 1, then up
     * again.
     */
    private int frontGear = 1;
    private int rearGear = 1;
    private boolean frontGearUp = true;
    private boolean rearGearUp = true;

    @Override
    @NonNull
    protected String getName() {
        return TAG;
    }

    public SimulatedCruxDi2Device(@NonNull Context context,
                                  @NonNull ConnectionParams deviceParams,
                                  @NonNull CruxTrackCfg trackCfg,
                                  int antNumber,
                                  @NonNull DeviceListener listener) {
        super(context, deviceParams, listener);
        // This sets the device number on the shared static DEVICE_INFO, so it affects every user of
        // that object.
        DEVICE_INFO.setDeviceNumber(PRODUCT_ID);
        cruxDevice = new CruxDevice(context,
                SENSOR_SPEC,
                trackCfg,
                antNumber,
                deviceParams.getDeviceName(),
                false,
                listener) {
            @Override
            public void onSensorDataReceived(@NonNull Packet packet) {
                super.onSensorDataReceived(packet);
                // connector is assigned only in connect, so packet forwarding depends on connect
                // having run first.
                connector.processPacket(packet);
            }

            @Override
            protected void sendData(@NonNull byte[] TXControlBytes) {
                // Only control messages whose first byte is -128 are inspected, and all others are
                // dropped without effect.
                if (TXControlBytes[0] != -128) {
                    return;
                }

                int command = TXControlBytes[1];
                if (command == 0x3F) {
                    // This only sets a flag. The reply page is sent from onSecond on the next
                    // simulated second, not from this call.
                    shiftPending = true;
                }
            }
        };
    }

    @Nullable
    CapabilityHelper connector = null;

    @Override
    public void connect() {
        super.connect();
        connector = new CapabilityHelper(cruxDevice.getCruxSensor(), host);
        registerHelper(connector);
        connector.enable();
    }

    private boolean shiftPending = false;

    @Override
    protected void onTick(long timeMs, long upTimeMs, long tick) {

    }

    @Override
    protected void onSecond(long timeMs, long upTimeMs, long second) {
        // The pending shift is answered once, and then the flag is cleared so later seconds do not
        // repeat the reply.
        if (shiftPending) {
            var data = new byte[]{0x11, (byte) 0xFF, 0x3, 0xD, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
            cruxDevice.sendPageData(upTimeMs, data);
            shiftPending = false;
        }

        // The front gear moves on seconds that are multiples of 130, second 0 included. Starting
        // at 1 going up, it goes to 2, then 3 (direction flips), then 2, then 1 (flips back).
        if (second % 130 == 0) {

            if (frontGearUp) {
                frontGear += 1;
            } else {
                frontGear -= 1;
            }
            if (frontGear >= 3) {
                frontGearUp = false;
            } else if (frontGear <= 1) {
                frontGearUp = true;
            }
        }
        if (second % 15 == 0) {
            if (rearGearUp) {
                rearGear += 1;
            } else {
                rearGear -= 1;
            }
            if (rearGear >= 13) {
                rearGearUp = false;
            } else if (rearGear <= 1) {
                rearGearUp = true;
            }
        }

        // The current gear numbers are placed in the third and fourth bytes. Both stay within 1 to
        // 13, so the byte casts keep their values.
        var data = new byte[]{0, -11, (byte) frontGear, (byte) rearGear, 60, 0, (byte) 255, (byte) 255};
        cruxDevice.sendPageData(upTimeMs, data);
        // The page is queued first and the sensor is then polled at the same uptime, so it can
        // process what was just sent.
        cruxDevice.getCruxSensor().onPoll(upTimeMs);
    }

}
