/*
 * Connects one ANT+ sensor through an AntDeviceBase (pccAccess) and feeds its data pages into a
 * CruxSensor, whose Parent callbacks send events, packets and outgoing bytes back through this
 * connection. Custom pages reach the sensor through getCustomPageType. Raw and extended pages are
 * decoded as PpmPacket only when the stored manufacturer or the sensor type selects the
 * pedal-monitor path. The manufacturer ID is loaded from SharedPrefs at construction, learned from
 * the first manufacturer ID packet while unknown, and then persisted. manufacturerState guards
 * that value and also serves as the lock for registering PioneerPedalMonitorHelper. Other helpers
 * are registered on connect and when the sensor reports event code events.
 */
package ant.antplus.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.ble.queue.adapter.CharacteristicTypes;
import app.codec.ByteReader;
import app.crux.helpers.BikeRadarHelper;
import app.crux.helpers.CapabilityHelper;
import app.crux.helpers.CruxHelperBase;
import app.crux.helpers.LevHelper;
import app.crux.helpers.ManualZeroCalibrationHelper;
import app.crux.helpers.MoxyHelper;
import app.crux.helpers.ShiftingHelper;
import app.device.helper.CharacteristicHelper;
import app.device.helper.MessageHelper;
import app.json.FileUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.packet.Packet;
import c.i.c.l.ppm.PpmPacket;
import app.sensor.model.AntConnectionParams;
import app.units.TimePeriod;
import app.util.SharedPrefs;
import ant.DalvaTixPacket;
import ant.adapter.ChannelConfig;
import ant.device.AntDeviceBase;
import ant.devices.AntSensorType;
import app.sensors.connector.device.driver.BaseDevice;
import device.packets.ManufacturerIdPacket;
import hardware.connector.DeviceStatus;
import dalvatix.DalvaTixHelper;
import sensor.codec.PioneerPedalMonitorHelper;

import com.ralrevio.crux.fit.CruxFitManufacturer;
import com.ralrevio.crux.sensor.CruxSensor;
import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of the ANT+ device connection via pccbase.
 */
public class CruxDevice extends AntPluginConnection {

    /**
     * Built from the userCode constructor argument and also returned by getName, so the
     * connection's name and its log tag are the same string.
     */
    @NonNull
    private final String logTag;
    /**
     * Owns the ANT channel: requestAccess, sendData, writeBytes and sendPageData all go through
     * it, and its overridden callbacks are where incoming pages enter this class.
     */
    @NonNull
    private final AntDeviceBase pccAccess;
    /**
     * Extended pages whose first byte equals this marker are left out of the packet log in
     * onExtendedDataMessage, but they are still passed to handleRawMessage.
     */
    public static final byte MANUFACTURER_PAGE_MARKER = (byte) 0xFA;

    /**
     * Tracks the ANT manufacturer.
     */
    private static class ManufacturerState {
        /**
         * 0xFFFF = unknown, manufacturer ID otherwise.
         */
        int manufacturer = 0xFFFF;
    }

    /**
     * This object is also the lock for every read and write of manufacturer and for the
     * check-then-register step in checkPioneerPedalMonitor, since those run on worker threads as
     * well as during connect.
     */
    @NonNull
    private final ManufacturerState manufacturerState = new ManufacturerState();

    /**
     * Each call builds a new SharedPrefs wrapper over the same store name, so the constructor and
     * onSensorDataReceived read and write one shared store.
     */
    private static SharedPrefs manufacturerPrefs(@NonNull Context context) {
        return new SharedPrefs(context, "ANTDeviceCrux-Manufacturer");
    }

    /**
     * Key used to store the manufacturer for this device number.
     */
    @NonNull
    private static String manufacturerKey(@NonNull AntConnectionParams params) {
        // The device type and device number are joined with no separator, so type 11 with number
        // 123 gives "Manufacturer-11123".
        return "Manufacturer-" + params.getAntDeviceType() + params.getDeviceNumber2();
    }

    //
    // CruxSensor
    //

    private final CruxSensor sensor;

    /**
     * Both flags are fixed per instance at construction from FileUtils.isSdRootFile; logPackets
     * only adds verbose logs, while enableDalvaTix mirrors incoming and outgoing bytes as
     * DalvaTixPacket values.
     */
    private final boolean logPackets;
    private final boolean enableDalvaTix;

    //
    // Pioneer
    //

    private static boolean pioneerDevicesEnabled;

    /**
     * @param pioneerDevicesEnabled true if support for pioneer pedal monitor added.
     */
    public static void setPioneerEnabled(boolean pioneerDevicesEnabled) {
        // The field is static, so the setting applies to every CruxDevice, including ones already
        // built, because checkPioneerPedalMonitor reads it at call time.
        CruxDevice.pioneerDevicesEnabled = pioneerDevicesEnabled;
    }

    /**
     * Depending on either the device type or manufacturer, register the
     * {@link PioneerPedalMonitorHelper}, but only if it hasn't already
     * been registered.
     */
    @WorkerThread
    private void checkPioneerPedalMonitor() {
        if (!pioneerDevicesEnabled) {return;}

        // Holding the lock makes the getHelper check and registerHelper one step, so a call from
        // connect and one from a manufacturer ID packet cannot both register the helper.
        synchronized (manufacturerState) {
            if (getHelper(PioneerPedalMonitorHelper.class) != null) return;

            final int deviceType = getDeviceType();
            // 48 is the same value as the 0x30 tested in handleRawMessage, so both places select
            // the same manufacturer.
            final boolean isPioneerManufacturer = (manufacturerState.manufacturer == 48);
            final boolean isPioneerSensorType = AntSensorType.isPioneer(deviceType);

            // Either condition is enough: a matching sensor type registers the helper at connect
            // even while the manufacturer is still 0xFFFF, and a matching manufacturer registers
            // it later, when the ID packet arrives.
            if (isPioneerSensorType || isPioneerManufacturer) {
                Log2.verbose(logTag, "checkRegisterPioneerPedalMonitorHelper isPioneerManufacturer=" + isPioneerManufacturer, "isPioneerSensorType=" + isPioneerSensorType);
                registerHelper(new PioneerPedalMonitorHelper(deviceType, getSensorSource()));
            }
        }
    }

    private int getDeviceType() {
        final AntConnectionParams deviceConfig = getDeviceConfig();
        return deviceConfig.getAntSensorType();
    }

    @SuppressLint("SdCardPath")
    public CruxDevice(@NonNull Context context, @NonNull AntConnectionParams params, @NonNull CruxTrackCfg trackCfg,
                      int activityType, @NonNull String userCode, boolean sensorTypeSupported,
                      @NonNull final BaseDevice.DeviceListener listener) {
        super(context, params, listener, sensorTypeSupported);

        // For example, userCode "abc" gives "ANTDeviceCrux:abc".
        logTag = "ANTDeviceCrux" + ':' + userCode;

        final ChannelConfig channelConfig = ChannelConfig.fromSettings(params);
        pccAccess = new AntDeviceBase(deviceStateListener, channelConfig, userCode) {

            @Override
            protected @NonNull String getLogTag() {
                return logTag;
            }

            @Override
            protected @NonNull Handler createHandler() {
                return getHandler();
            }

            // Each custom page is first mirrored as an incoming DalvaTixPacket when that is
            // enabled, then handed to the sensor, whose result becomes the page type; for sensor
            // types accepted by AntSensorType.isPioneer, null is returned and the sensor never
            // sees the page.
            @Override
            protected @WorkerThread Integer getCustomPageType(long uptime, @NonNull byte[] dataPagePayload) {
                // The anonymous class reads enableDalvaTix, logPackets and sensor at call time. They
                // are assigned later in this constructor, after pccAccess is created.
                if (enableDalvaTix) {
                    final AntConnectionParams connectionParams = getDeviceConfig();
                    onSensorDataReceived(new DalvaTixPacket(connectionParams, dataPagePayload, true));
                }

                if (AntSensorType.isPioneer(getDeviceType())) {
                    return null;

                }

                return sensor.addPacketAnt(uptime, dataPagePayload);
            }

            @Override
            protected @WorkerThread 
            void onCommonDataMessage(long uptime, @NonNull com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.CommonDataPage commonMsg,
                                              @NonNull byte[] dataPagePayload) {
                // The base handling runs before the optional log line, so logging never changes
                // what the base class receives.
                super.onCommonDataMessage(uptime, commonMsg, dataPagePayload);
                if (logPackets) {
                    Log2.verbose(logTag, "<< PCC onAntReceiveDataMessageCommonData", uptime, LogFormat.toHex(dataPagePayload));
                }
            }

            @Override
            protected @WorkerThread 
            void onRawDataMessage(long uptime, @NonNull byte[] dataPagePayload) {
                if (logPackets) {
                    Log2.verbose(logTag, "<< PCC onAntReceiveDataMessageDeviceSpecific", uptime, LogFormat.toHex(dataPagePayload));
                }
                // Device-specific pages skip the sensor and go only to handleRawMessage, which
                // drops them unless the pedal-monitor path is selected.
                handleRawMessage(dataPagePayload);
            }

            @Override
            protected @WorkerThread
            void onExtendedDataMessage(long uptime, @NonNull byte[] dataPagePayload) {
                // Unlike raw pages, extended pages get the base class handling first and are then
                // also passed to handleRawMessage.
                super.onExtendedDataMessage(uptime, dataPagePayload);
                if (logPackets) {
                    final boolean isManufacturer = dataPagePayload[0] == MANUFACTURER_PAGE_MARKER;
                    if (!isManufacturer) {
                        Log2.verbose(logTag, "<< PCC onAntReceiveDataMessageManufacturerSpecific", uptime, LogFormat.toHex(dataPagePayload));
                    }
                }
                handleRawMessage(dataPagePayload);
            }
        };

        final int sensorType = params.getAntSensorType();
        // sensorParent is set by a field initializer, and Java runs instance field initializers
        // before the constructor body, so it is already non-null here even though it is declared
        // further down.
        sensor = new CruxSensor("STUB", sensorType, trackCfg,
                activityType, sensorParent);

        logPackets = FileUtils.isSdRootFile("cfg_ANTDeviceCrux_LogPackets");
        enableDalvaTix = FileUtils.isSdRootFile("cfg_ANTDeviceCrux_EnableDalvaTix");

        final SharedPrefs prefs = manufacturerPrefs(getContext());
        // 0xFFFF is the default when nothing was stored for this type and device number, which
        // keeps the manufacturer unknown until a manufacturer ID packet arrives.
        final int manufacturer = prefs.getInt(manufacturerKey(params), 0xFFFF);
        synchronized (manufacturerState) {
            manufacturerState.manufacturer = manufacturer;
            Log2.verbose(logTag, "ANTDeviceCrux manufacturer", CruxFitManufacturer.toString(manufacturerState.manufacturer));
        }

        // For these sensor types, registerInterrupt is called with 10000L at construction; the
        // local class exists only to give that entry a toString of "InitialConnectionBlock-"
        // followed by the sensor type.
        if (AntSensorType.isPioneer(sensorType)) {
            class InitialConnectionBlock
            {
                @NonNull
                @Override
                public String toString() {
                    return "InitialConnectionBlock-" + sensorType;
                }
            }
            registerInterrupt(new InitialConnectionBlock(), 10000L);
        }
    }

    /**
     * Every registered CruxHelperBase receives the event before event type 4 goes on to
     * handleEventCode, so a helper registered there does not see the event that created it.
     */
    private void dispatchCruxEvent(int cruxEvent, int eventCode, @Nullable Object payload) {
        for (CharacteristicHelper helper : helpers.values()) {
            if (helper instanceof CruxHelperBase) {
                ((CruxHelperBase) helper).onCruxEvent(cruxEvent, eventCode, payload);
            }
        }

        switch (cruxEvent) {
            // event code event
            case 4: {
                final int code = eventCode;
                handleEventCode(code);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Called by {@link #dispatchCruxEvent(int, int, Object)} when an event code event is received.
     * <p>
     * Registers the helper that matches the event code.
     *
     * @see #dispatchCruxEvent(int, int, Object)
     */
    private void handleEventCode(int eventCode) {
        // Codes 2, 6, 7, 8 and 9 each build a new helper around the sensor and the sensor source;
        // any other code registers nothing.
        switch (eventCode) {
            case 2: {
                ManualZeroCalibrationHelper easyMode = new ManualZeroCalibrationHelper(sensor, getSensorSource());
                registerHelper(easyMode);
            }
            break;
            case 6: {
                BikeRadarHelper moxy = new BikeRadarHelper(sensor, getSensorSource());
                registerHelper(moxy);
            }
            break;
            case 7: {
                LevHelper moxy = new LevHelper(sensor, getSensorSource());
                registerHelper(moxy);
            }
            break;
            case 8: {
                MoxyHelper moxy = new MoxyHelper(sensor, getSensorSource());
                registerHelper(moxy);
            }
            break;
            case 9: {
                ShiftingHelper shiftingHelper = new ShiftingHelper(sensor, getSensorSource());
                registerHelper(shiftingHelper);
            }
            break;
            default:
                break;
        }
    }

    /**
     * super.connect runs before any helper is registered; CapabilityHelper and DalvaTixHelper are
     * added on every connect, while the pedal-monitor helper goes through checkPioneerPedalMonitor
     * and its duplicate check.
     */
    @Override
    public void connect() {
        super.connect();
        MessageHelper.MessageSender sender = getSensorSource();
        CapabilityHelper capabilityHelper = new CapabilityHelper(sensor, sender);
        registerHelper(capabilityHelper);
        checkPioneerPedalMonitor();
        DalvaTixHelper dalvaTixHelper = new DalvaTixHelper(sender);
        registerHelper(dalvaTixHelper);
    }

    @Override
    protected void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState connectionState) {
        super.onConnectionStateChanged(connectionState);
        // The sensor is given the same connection state the base class has just handled.
        sensor.setConnectionState(connectionState);
    }

    @SuppressLint("SwitchIntDef")
    @WorkerThread
    @Override
    public void onSensorDataReceived(@NonNull Packet packet) {
        // Packet type 234 records the manufacturer only while it is still 0xFFFF, so a value
        // loaded from SharedPrefs or learned earlier is never overwritten by later ID packets.
        switch (packet.getType()) {
            // manufacturer ID packet
            case 234: {
                synchronized (manufacturerState) {
                    if (manufacturerState.manufacturer == 0xFFFF) {
                        final ManufacturerIdPacket manufacturerIdPacket = (ManufacturerIdPacket) packet;
                        manufacturerState.manufacturer = manufacturerIdPacket.getManufacturer();

                        AntConnectionParams params = getDeviceConfig();
                        final SharedPrefs prefs = manufacturerPrefs(getContext());
                        // Storing the value under manufacturerKey lets the next CruxDevice for the
                        // same type and number start with the manufacturer known, and so register
                        // the pedal-monitor helper on connect.
                        prefs.putInt2(manufacturerKey(params), manufacturerState.manufacturer);

                        // This call runs while the lock is held; Java monitors are reentrant, so
                        // the nested synchronized block in checkPioneerPedalMonitor does not
                        // block.
                        checkPioneerPedalMonitor();
                    }
                }
            }
            break;
            default:
                break;
        }

        // Every packet reaches the base class after this, including manufacturer ID packets,
        // DalvaTixPacket mirrors and decoded PpmPacket values.
        super.onSensorDataReceived(packet);
    }

    @Override
    protected void onPoll(long upTimeMs, @Nullable Long nextPoll) {
        // The base class is always given null; the sensor gets nextPoll, or the current uptime
        // from TimePeriod.upTimeMs when nextPoll is null.
        super.onPoll(upTimeMs, null);

        Long nextPollTimeMs = nextPoll != null ? nextPoll : TimePeriod.upTimeMs();

        sensor.onPoll(nextPollTimeMs);
    }

    @Override
    protected void requestAccess(@NonNull Context context) {
        final boolean success = pccAccess.requestAccess(context);
        // The boolean result of pccAccess.requestAccess is mapped onto RequestAccessResult, so
        // onRequestAccessResult always receives either SUCCESS or OTHER_FAILURE.
        final com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult resultCode = success
                ? com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult.SUCCESS
                : com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult.OTHER_FAILURE;

        Log2.verboseOrError(logTag, success, "requestAccess", LogFormat.okOrFailed(success));

        onRequestAccessResult(pccAccess, resultCode);
    }

    @Override
    protected void sendData(@NonNull byte[] bytes) {
        // Called by sensorParent when its selector value is 1; the bytes pass to
        // pccAccess.setBroadcast unchanged.
        pccAccess.setBroadcast(bytes);
    }

    @Override
    protected boolean writeBytes(@NonNull Object tag, @NonNull byte[] bytes) {
        // Outgoing bytes are mirrored as a DalvaTixPacket with false before they are sent.
        if (enableDalvaTix) {
            final AntConnectionParams connectionParams = getDeviceConfig();
            onSensorDataReceived(new DalvaTixPacket(connectionParams, bytes, false));
        }
        // The mirror packet is dispatched whether or not sendAckData later succeeds, and only the
        // result of sendAckData is returned.
        return pccAccess.sendAckData(tag, bytes);
    }

    @NonNull
    @Override
    protected String getName() {
        return logTag;
    }

    public @WorkerThread 
    void handleRawMessage(@NonNull byte[] dataPagePayload) {
        // Only the check holds the lock; decoding runs after it is released, so a concurrent
        // manufacturer update does not wait on PpmPacket.decode.
        synchronized (manufacturerState) {
            final boolean pioneerPedalMonitor = (manufacturerState.manufacturer == 0x30 || AntSensorType.isPioneer(getDeviceType()));
            if (!pioneerPedalMonitor) {return;}
        }
        // The reader from threadBuffer is reused, and setData points it at this payload before
        // decoding; a null from decode drops the page without logging.
        ByteReader codec = threadBuffer.get();
        codec.setData(dataPagePayload);
        PpmPacket packet = PpmPacket.decode(codec);
        if (packet != null) {
            onSensorDataReceived(packet);
        }
    }

    //
    // Sensor
    //

    @NonNull
    private final CruxSensor.Parent sensorParent = new CruxSensor.Parent() {
        // Gives each acknowledged write its own tag, "TAG:0", "TAG:1" and so on; getAndIncrement
        // keeps the tags distinct even when callers run on different threads.
        @NonNull
        private final AtomicInteger counter = new AtomicInteger();

        @Override
        public void onCruxEvent(int cruxEvent, int eventCode, @Nullable Object object) {
            dispatchCruxEvent(cruxEvent, eventCode, object);
        }

        @Override
        public void onPacket(@NonNull Packet packet) {
            onSensorDataReceived(packet);
        }

        @Override
        public void onSendAntAckData(@NonNull byte[] bytes, int deviceNumber) {
            // 0: acknowledged message, 1: broadcast data
            switch (deviceNumber) {
                // Values other than 0 and 1 match no case, and the bytes are not sent.
                case 0:
                    writeBytes("TAG:" + counter.getAndIncrement(), bytes);
                    break;
                case 1:
                    sendData(bytes);
                    break;
            }
        }

        // This connection has no GATT path, so both BLE requests log an error and return false.
        @Override
        public boolean onSendBtleReadData(int gattId) {
            Log2.error(logTag, "onSendBtleReadData unexpected", CharacteristicTypes.toName(gattId));
            return false;
        }

        @Override
        public boolean onSendBtleWriteData(int gattId, @NonNull byte[] bytes) {
            Log2.error(logTag, "onSendBtleWriteData unexpected", CharacteristicTypes.toName(gattId), LogFormat.bytesPreview(bytes));
            return false;
        }
    };

    //
    // AntPluginConnection
    //

    @NonNull
    @Override
    public CruxSensor getCruxSensor() {
        return sensor;
    }

    /**
     * Passes a data page to the ANT device access.
     */
    public void sendPageData(long timestamp, @NonNull byte[] bytes) {
        // The timestamp and page are passed to pccAccess.dispatchMessage unchanged.
        pccAccess.dispatchMessage(timestamp, bytes);
    }
}
