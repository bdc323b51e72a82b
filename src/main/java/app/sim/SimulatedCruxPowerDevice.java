/*
 * Simulates a BLE power pedal on top of CruxSensor. Every simulated second it samples a power
 * curve and a cadence curve, packs them into a five-byte payload under characteristicId, and polls
 * the sensor. Packets that the sensor passes back through the parent callback are fed into the
 * CapabilityHelper created in connect. Read, write and acknowledged-send requests are only logged.
 */
package app.sim;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.queue.adapter.CharacteristicTypes;
import app.crux.helpers.CapabilityHelper;
import app.log.Log2;
import app.log.LogFormat;
import app.mocklocation.curve.Curve;
import app.mocklocation.curve.SineCurve;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.sensor.model.SimConnectionParams;
import com.ralrevio.crux.sensor.CruxSensor;
import com.ralrevio.crux.track.CruxTrackCfg;
import hardware.connector.DeviceConstants;
import app.packet.Packet;

public class SimulatedCruxPowerDevice extends SimulatedDevice {

    @NonNull
    private static final String TAG = "SIMDeviceCruxPwrBtle";

    @NonNull
    public static final ConnectionParams DEVICE_INFO = new SimConnectionParams(
            DeviceConstants.DeviceType.BIKE_POWER,
            DeviceType.WAHOO_POWER_PEDALS_LEFT,
            "WAHOO_POWER_PEDALS");

    @NonNull
    CruxSensor sensor;

    @NonNull
    private final Curve powerCurve = new SineCurve(100, 230, 60 * 1000);
    @NonNull
    private final Curve cadenceCurve = new SineCurve(80, 120, 300 * 1000);

    @Override
    @NonNull
    protected String getName() {
        return TAG;
    }

    public SimulatedCruxPowerDevice(@NonNull Context context,
                                    @NonNull ConnectionParams deviceParams,
                                    @NonNull CruxTrackCfg cfg,
                                    int antNumber,
                                    @NonNull DeviceListener listener) {
        super(context, deviceParams, listener);
        // The parent field initializer has already run by this point, since field initializers
        // precede the constructor body in Java, so the callback passed here is non-null.
        this.sensor = new CruxSensor("POWERLINK", 65535, cfg, antNumber, parent);
    }

    @NonNull
    private final CruxSensor.Parent parent = new CruxSensor.Parent() {

        @Override
        public void onCruxEvent(int type, int count, @Nullable Object data) {
        }

        @Override
        public void onPacket(@NonNull Packet packet) {
            // connector is only set in connect, so forwarding assumes connect has already run.
            connector.processPacket(packet);
        }

        @Override
        public void onSendAntAckData(@NonNull byte[] bytes, int i) {
            Log2.d(TAG, "onSendAntAckData unexpected", LogFormat.bytesPreview(bytes), i);
        }

        @Override
        public boolean onSendBtleReadData(int charType) {
            Log2.d(TAG, "onSendBtleReadData unexpected charType=", CharacteristicTypes.toName(charType));
            // Returns success without performing any read or write, so callers proceed as if the
            // request went through.
            return true;
        }

        @Override
        public boolean onSendBtleWriteData(int charType, @NonNull byte[] data) {
            Log2.d(TAG, "onSendBtleWriteData unexpected charType=", CharacteristicTypes.toName(charType), "data=", LogFormat.bytesPreview(data));
            return true;
        }
    };

    @Nullable
    CapabilityHelper connector = null;

    @Override
    public void connect() {
        super.connect();
        connector = new CapabilityHelper(sensor, host);
        registerHelper(connector);
        connector.enable();
    }

    @Override
    protected void onTick(long timeMs, long upTimeMs, long tick) {
    }

    /**
     * This characteristic id is attached to every power packet, and it can be changed to route
     * packets under another id.
     */
    int characteristicId = 0x2A63;

    /**
     * Power goes into bytes 2 and 3 with the low byte first, so 230 gives 230 then 0, and 300
     * gives 0x2C then 0x01. Cadence takes the single byte 4, and both curve values are truncated
     * by the int casts.
     */
    private void emitPowerPacket(long timeMs, long upTimeMs) {
        int power = (int) this.powerCurve.valueAt(upTimeMs);
        int cadence = (int) this.cadenceCurve.valueAt(upTimeMs);
        byte[] data = new byte[5];
        data[0] = 0x3;
        data[1] = 0;
        data[2] = (byte) (power & 0xFF);
        data[3] = (byte) ((power >> 8) & 0xFF);
        data[4] = (byte) cadence;

        sensor.addPacketBtle(upTimeMs, characteristicId, data);
        sensor.onPoll(upTimeMs);
    }

    @Override
    protected void onSecond(long timeMs, long upTimeMs, long second) {
        // Power packets come only from the per-second callback. onTick does nothing here.
        emitPowerPacket(timeMs, upTimeMs);
    }

}
