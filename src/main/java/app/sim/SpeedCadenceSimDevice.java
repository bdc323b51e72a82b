/*
 * Simulates a speed/cadence sensor by building raw 8-byte ANT frames and feeding them to a
 * CruxSensor, which decodes them and reports packets back through sensorParent. A frame is
 * produced when at least 250 ms of elapsed time has passed, from four 16-bit counters that advance
 * by a cadence-derived step, and the sensor is polled once per second. Decoded packets reach a
 * CapabilityHelper that connect() creates, registers and enables; the parent's other callbacks
 * only log.
 */
package app.sim;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.sensor.CruxSensor;
import com.ralrevio.crux.track.CruxTrackCfg;

import app.log.Log2;
import app.log.LogFormat;
import app.mocklocation.curve.Curve;
import app.mocklocation.curve.SineCurve;
import app.sensors.connector.device.driver.BaseDevice.DeviceListener;
import app.ble.queue.adapter.CharacteristicTypes;
import app.crux.helpers.CapabilityHelper;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.sensor.model.SimConnectionParams;
import hardware.connector.DeviceConstants;
import app.packet.Packet;

public class SpeedCadenceSimDevice extends SimulatedDevice {

    @NonNull
    private static final String TAG = "SIMDeviceCruxSpdCadAnt";

    @NonNull
    public static final ConnectionParams DEVICE_INFO = new SimConnectionParams(DeviceConstants.DeviceType.BIKE_SPEED_CADENCE, DeviceType.GENERIC_BIKE_SPEED_CADENCE, "SIM_SPD_CAD");

    @NonNull 
    private final Curve cadenceModel;
    @NonNull
    CruxSensor sensor;
    /**
     * This counter and the three below are kept in 0..0xFFFF and written low byte first into each
     * frame.
     */
    int pageCount;
    int eventTime;
    int revCount;
    int wheelTime;
    /**
     * Elapsed time of the last frame sent, used to throttle onTick().
     */
    long lastPacketTime;
    @Nullable
    CapabilityHelper dataSink;

    // -------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // -------------------------------------------------------------------------------------------

    public SpeedCadenceSimDevice(@NonNull Context context, @NonNull ConnectionParams params, @NonNull final CruxTrackCfg trackCfg, int simHardwareVersion, @NonNull DeviceListener listener) {
        super(context, params, listener);

        cadenceModel = new SineCurve(180.0, 360.0, 60000.0);

        pageCount = 0;
        eventTime = 0;
        revCount = 0;
        wheelTime = 0;

        lastPacketTime = 0;

        dataSink = null; // Will be registered by connect()
        // sensorParent is set by a field initializer, which Java runs before this constructor
        // body, so it is already non-null here although it is declared further down.
        sensor = new CruxSensor("speed_cadence", 3, trackCfg, simHardwareVersion, sensorParent);
    }

    // -------------------------------------------------------------------------------------------
    // SimulatedDevice
    // -------------------------------------------------------------------------------------------

    @Override
    public void connect() {
        super.connect();
        dataSink = new CapabilityHelper(sensor, host);
        registerHelper(dataSink);

        dataSink.enable();
    }

    @Override
    protected void onTick(long nowMs, long deviceUptimeMs, long elapsedMs) {

        // Example with lastPacketTime 0: ticks at 100 and 240 ms are skipped, 260 ms sends a
        // frame, and the next frame waits until 510 ms.
        if ((elapsedMs - lastPacketTime) < 250) {
            return; // Send 4 packets per second
        }

        lastPacketTime = elapsedMs;

        byte[] mockFeedbackAckData = new byte[8];
        // Layout: bytes 0-1 eventTime, 2-3 pageCount, 4-5 wheelTime, 6-7 revCount, each low byte
        // first; e.g. eventTime 341 (0x0155) gives 0x55 then 0x01.
        mockFeedbackAckData[0] = (byte) (eventTime & 0xFF);
        mockFeedbackAckData[1] = (byte) ((eventTime >> 8) & 0xFF);
        mockFeedbackAckData[2] = (byte) (pageCount & 0xFF);
        mockFeedbackAckData[3] = (byte) ((pageCount >> 8) & 0xFF);
        mockFeedbackAckData[4] = (byte) (wheelTime & 0xFF);
        mockFeedbackAckData[5] = (byte) ((wheelTime >> 8) & 0xFF);
        mockFeedbackAckData[6] = (byte) (revCount & 0xFF);
        mockFeedbackAckData[7] = (byte) ((revCount >> 8) & 0xFF);

        // The frame holds the counters from before this tick's increments, so the first frame is
        // all zeros.
        sensor.addPacketAnt(deviceUptimeMs, mockFeedbackAckData);

        // The curve value is truncated before dividing: 270.6 becomes 270, giving rpm 1.5 and
        // eventTicks (int) (512 / 1.5) = 341.
        float rpm = (int) cadenceModel.valueAt(deviceUptimeMs) / 180.0f;
        int eventTicks = (int) (512.0f / rpm);

        // Masking wraps each counter at 16 bits, e.g. eventTime 65400 + 341 becomes 205.
        pageCount = (pageCount + 1) & 0xFFFF;
        eventTime = (eventTime + eventTicks) & 0xFFFF;
        // revCount advances by 2 on every frame, whatever the cadence.
        revCount = (revCount + 2) & 0xFFFF;
        wheelTime = (wheelTime + eventTicks) & 0xFFFF;
    }

    @Override
    protected void onSecond(long nowMs, long deviceUptimeMs, long secondCount) {
        // Polls the CruxSensor once per second at device uptime, separately from the frame
        // schedule.
        sensor.onPoll(deviceUptimeMs);
    }

    @NonNull
    @Override
    protected String getName() {
        return TAG;
    }

    @NonNull
    private final CruxSensor.Parent sensorParent = new CruxSensor.Parent() {
        @Override
        public void onPacket(@NonNull Packet packet) {
            // dataSink is assigned only in connect(), so packets that arrive before connect() are
            // dropped.
            CapabilityHelper sink = dataSink;
            if (sink != null) {
                sink.processPacket(packet);
            }
        }

        @Override
        public void onCruxEvent(int eventType, int param1, @Nullable Object payload) { /* Ignore */ }

        @Override
        public void onSendAntAckData(@NonNull byte[] data, int flags) {
            Log2.d(TAG, "onSendAntAckData unexpected", LogFormat.bytesPreview(data), (flags));
        }

        @Override
        public boolean onSendBtleReadData(int charType) {
            Log2.d(TAG, "onSendBtleReadData unexpected charType=", CharacteristicTypes.toName(charType));
            // Both BTLE requests are logged and reported as handled by returning true.
            return true;
        }

        @Override
        public boolean onSendBtleWriteData(int charType, @NonNull byte[] data) {
            Log2.d(TAG, "onSendBtleWriteData unexpected charType=", CharacteristicTypes.toName(charType), "data=", LogFormat.bytesPreview(data));
            return true;
        }
    };

}
