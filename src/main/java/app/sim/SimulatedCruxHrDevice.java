/*
 * Simulates a BLE heart-rate sensor on top of CruxSensor. Every simulated second it samples a sine
 * curve at the current uptime and passes a two-byte payload to the sensor under characteristic id
 * 10807, then polls it. The sensor returns packets through the parent callback, which feeds the
 * CapabilityHelper created in connect. Read, write and acknowledged-send requests from the sensor
 * are only logged.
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

public class SimulatedCruxHrDevice extends SimulatedDevice {

    @NonNull
    private static final String TAG = "SIMDeviceCruxHrBtle";

    @NonNull
    public static final ConnectionParams DEVICE_INFO = new SimConnectionParams(
            DeviceConstants.DeviceType.HEARTRATE,
            DeviceType.WAHOO_TICKR,
            "SIM BTLE CRUX HR");

    @NonNull
    CruxSensor sensor;

    @NonNull
    private final Curve heartRateCurve = new SineCurve(100, 200, 60 * 1000);

    @Override
    @NonNull
    protected String getName() {
        return TAG;
    }

    public SimulatedCruxHrDevice(@NonNull Context context,
                                 @NonNull ConnectionParams deviceParams,
                                 @NonNull CruxTrackCfg cfg,
                                 int antNumber,
                                 @NonNull DeviceListener listener) {
        super(context, deviceParams, listener);
        // parent is a field initializer, and Java runs those before the constructor body, so the
        // callback object already exists when it is handed to CruxSensor here.
        this.sensor = new CruxSensor("simHR", 4, cfg, antNumber, parent);
    }

    @NonNull
    private final CruxSensor.Parent parent = new CruxSensor.Parent() {

        @Override
        public void onCruxEvent(int type, int count, @Nullable Object data) {
        }

        @Override
        public void onPacket(@NonNull Packet packet) {
            // connector is null until connect, so this relies on packets arriving only after
            // connect has run.
            connector.processPacket(packet);
        }

        @Override
        public void onSendAntAckData(@NonNull byte[] bytes, int i) {
            Log2.d(TAG, "onSendAntAckData unexpected", LogFormat.bytesPreview(bytes), i);
        }

        @Override
        public boolean onSendBtleReadData(int charType) {
            Log2.d(TAG, "onSendBtleReadData unexpected charType=", CharacteristicTypes.toName(charType));
            // Reports success while doing nothing beyond logging, so the sensor does not treat the
            // request as failed.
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

    @Override
    protected void onSecond(long timeMs, long upTimeMs, long second) {
        // The curve value is truncated toward zero by the int cast, for example 153.9 becomes 153.
        int heart_rate = (int) heartRateCurve.valueAt(upTimeMs);

        byte[] data = new byte[2];

        data[0] = 0;
        // The first byte stays 0 and the rate fills the single second byte. A rate of 200 is
        // stored as the Java byte -56, which keeps the bit pattern for 200.
        data[1] = (byte) (heart_rate);

        sensor.addPacketBtle(upTimeMs, 10807, data);
        sensor.onPoll(upTimeMs);
    }

}
