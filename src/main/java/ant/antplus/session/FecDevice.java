/*
 * Handles an ANT FE-C trainer connection. Device-specific pages from pccAccess must be exactly 8
 * bytes; they are decoded with FecPacket.create and passed to onSensorDataReceived. On connect it
 * registers helpers, including PageFilter, which turns trainer power readings into CpmmPacket
 * values until the device's own CpmmPacket is seen. Acknowledged writes go through pccAccess, and
 * broadcast sends are refused with an error log.
 */
package ant.antplus.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.codec.ByteReader;
import app.device.helper.BikeMetricsManager;
import app.device.helper.CharacteristicHelper;
import app.device.helper.CrankSpeedHelper;
import app.device.helper.GenericSpeedHelper;
import app.device.helper.MessageHelper;
import c.i.c.h.a.fec.MelnomexHelper;
import c.i.c.h.a.fec.SpinDownHelper;
import app.log.Log2;
import app.log.LogFormat;
import app.packet.Packet;
import app.sensor.model.AntConnectionParams;
import ant.adapter.ChannelConfig;
import ant.device.AntDeviceBase;
import ant.fec.packet.FecPacket;
import ant.fec.packet.TrainerDataPacket;
import cycling.power.cpmm.CpmmPacket;
import app.sensors.connector.device.driver.BaseDevice;

public class FecDevice extends AntPluginConnection
{

    /**
     * Each thread gets its own ByteReader, so decoding on several worker threads never shares one
     * reader; each reader starts with an empty array, and setData replaces that data before every
     * decode.
     */
    @NonNull
    protected static final ThreadLocal<ByteReader> threadLocalCodec = new ThreadLocal<ByteReader>()
    {
        @Override
        protected ByteReader initialValue()
        {
            return new ByteReader(new byte[0]);
        }
    };

    @NonNull
    private final String logTag;

    @NonNull
    private final AntDeviceBase pccAccess;

    //
    // Construction
    //

    protected FecDevice(@NonNull Context context, @NonNull AntConnectionParams deviceConfig,
                        @NonNull final BaseDevice.DeviceListener listener)
    {
        // Passes true for sensorTypeSupported, unlike CruxDevice, which takes that value from its
        // caller.
        super(context, deviceConfig, listener, true);

        // The log tag uses the device number, so device number 4321 gives "ANTDeviceFEC:4321",
        // while the device name goes to AntDeviceBase.
        logTag = "ANTDeviceFEC" + ':' + deviceConfig.getDeviceNumber2();
        final ChannelConfig channelConfig = ChannelConfig.fromSettings(deviceConfig);
        pccAccess = new AntDeviceBase(deviceStateListener, channelConfig, deviceConfig.getDeviceName())
        {

            @Override
            protected @NonNull String getLogTag() {
                return logTag;
            }

            @Override
            protected @NonNull
            Handler createHandler() {
                return getHandler();
            }

            @Override
            protected @WorkerThread
            void onRawDataMessage(long uptime, @NonNull byte[] data8Bytes)
            {
                // Only device-specific pages are overridden here, and they all go to
                // handleDeviceSpecificPage.
                handleDeviceSpecificPage(data8Bytes);
            }
        };
    }

    private void handleDeviceSpecificPage(@NonNull byte[] payload)
    {
        // A page of any other length, such as 9 bytes, is logged and dropped before the decoder
        // sees it.
        if (payload.length != 8)
        {
            Log2.error(logTag, "onANTDataPageDeviceSpecific invalid length", payload.length);
            return;
        }

        ByteReader c = threadLocalCodec.get();
        c.setData(payload);
        Packet packet = FecPacket.create(c);
        if (packet != null)
        {
            onSensorDataReceived(packet);
        }
        else
        {
            // A null from FecPacket.create is logged together with the payload, and nothing is
            // dispatched.
            Log2.warn(logTag, "onANTDataPageDeviceSpecific decode FAILED", LogFormat.toDisplayString(payload));
        }
    }

    @Override
    public void connect()
    {
        // super.connect runs before the helpers are registered, and each connect registers a new
        // set of five helpers.
        super.connect();

        MessageHelper.MessageSender sender = getSensorSource();

        MelnomexHelper melnomex = new MelnomexHelper(sender);
        registerHelper(melnomex);

        registerHelper(new PageFilter(sender));
        registerHelper(new SpinDownHelper(sender));
        registerHelper(new GenericSpeedHelper(sender));
        registerHelper(new CrankSpeedHelper(sender));
    }

    @Override
    protected void requestAccess(@NonNull Context context)
    {
        boolean success = pccAccess.requestAccess(context);
        com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult resultCode = success ? com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult.SUCCESS
                : com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult.OTHER_FAILURE;

        Log2.verboseOrError(logTag, success, "requestAccess", LogFormat.okOrFailed(success));
        onRequestAccessResult(pccAccess, resultCode);
    }

    @Override
    protected void sendData(@NonNull byte[] bytes)
    {
        // The bytes are discarded; this connection sends data only as acknowledged messages
        // through writeBytes.
        Log2.error(logTag, "setBroadcastData unexpected");
    }

    @Override
    protected boolean writeBytes(@NonNull Object tag, @NonNull byte[] bytes)
    {
        return pccAccess.sendAckData(tag, bytes);
    }

    @NonNull
    @Override
    protected String getName() {
        return logTag;
    }

    /**
     * Converts FE-C trainer data pages into power packets until a real
     * power packet has been seen; from then on no conversion is done.
     */
    private static class PageFilter extends BikeMetricsManager
    {
        /**
         * Set when a CpmmPacket arrives, and on every packet after that; it is never reset, so
         * conversion stops for the life of the filter.
         */
        boolean handled = false;

        public PageFilter(@NonNull CharacteristicHelper.Host host)
        {
            super(host);
        }

        @SuppressLint("SwitchIntDef")
        @Override
        public void processPacket(@NonNull Packet packet)
        {
            // The original packet always reaches the base class first, whether or not a converted
            // packet follows.
            super.processPacket(packet);

            if (!handled && !(packet instanceof CpmmPacket))
            {
                switch (packet.getType())
                {
                    // trainer data packet
                    case 238:
                        TrainerDataPacket trainerDataPacket = (TrainerDataPacket) packet;
                        // The converted packet copies the time and uptime of the trainer page; a
                        // trainer page with null power produces nothing.
                        CpmmPacket cpmmPacket = new CpmmPacket(packet.getTimeMs(), packet.getUptime());
                        Integer integer = trainerDataPacket.getPower();
                        if (integer != null)
                        {
                            cpmmPacket.setPower(integer);
                            // The converted packet goes straight to the base class, not back
                            // through this method, so it does not set handled; only a CpmmPacket
                            // from the device does.
                            super.processPacket(cpmmPacket);
                        }
                        break;
                }
            }
            else
            {
                handled = true;
            }
        }
    }
}
