/*
 * Adapts an ANT channel manager to the AntPlusCommonPcc plugin interface, so callers can treat a
 * raw channel like a plugin device. requestAccess creates the channel manager and releaseAccess
 * disconnects it. While it exists, the manager reports through ackCallback. That callback maps
 * state codes to DeviceState, hands RSSI and common pages (battery, product, manufacturer) to the
 * subscribed listener, and passes raw or extended pages to subclass hooks. Acknowledged sends are
 * queued through CmdQueue and reach the manager only when the queue calls the command's getStatus;
 * ack results go back through CmdQueue.findResponse. All listeners and the manager sit in one
 * Listeners object, and its monitor guards every read and write of them.
 */
package ant.device;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.crux.codecs.CruxAntPageType;

import java.math.BigDecimal;
import java.util.EnumSet;

import app.log.Log2;
import app.log.LogFormat;
import ant.devices.AntDeviceChannelManager;
import ant.antplus.session.CmdQueue;
import ant.adapter.ChannelConfig;
import ant.adapter.ChannelState;
import ant.adapter.SendResultNames;
import app.ant.datapage.BattStatusPage;
import app.ant.datapage.ManufacturerInfoPage;
import app.ant.datapage.ProductInfoPage;
import app.ant.queue.CommandQueue;

import static app.codec.ByteUtils.unsignedByte;

/**
 * Bridges a channel manager to the AntPlusCommonPcc interface. Incoming data is routed by page type, common
 * pages go to registered listeners, and acknowledged sends go through CmdQueue.
 */
public abstract class AntDeviceBase extends AntPlusCommonPcc {

    /**
     * Holds at most one listener of each kind plus the live channel manager. Subscribing again
     * replaces the earlier listener, and subscribing null makes dispatch skip that kind.
     */
    private static class Listeners {
        // !!!!! MUST SYNC ON THIS OBJECT !!!!!

        @Nullable AntPlusCommonPcc.IRssiReceiver deviceListener = null;

        @Nullable AntPlusCommonPcc.IBatteryStatusReceiver batteryListener = null;

        @Nullable AntPlusCommonPcc.IManufacturerIdentificationReceiver manufacturerListener = null;

        @Nullable AntPlusCommonPcc.IProductInformationReceiver productListener = null;

        /**
         * Non-null only between requestAccess and releaseAccess(). Every use checks for null under the lock.
         */
        @Nullable AntDeviceChannelManager channelManager = null;
    }

    // !!!!! MUST SYNC ON THIS OBJECT !!!!!
    @NonNull
    private final Listeners listeners = new Listeners();

    /**
     * Handed to every new AntDeviceChannelManager built in requestAccess, together with
     * channelName and ackCallback.
     */
    @NonNull
    private final ChannelConfig channelConfig;

    @NonNull
    private final String channelName;

    /**
     * Called from onDeviceStateChanged without holding the listeners lock.
     */
    @NonNull private final com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.IDeviceStateChangeReceiver stateReceiver;

    @NonNull
    private static com.dsi.ant.plugins.antplus.pcc.defines.DeviceState toPublicDeviceState(
            int deviceState) {

        // Maps the integer channel state codes 0 to 5 onto the plugin enum in order. For example,
        // 2 becomes SEARCHING, which is also what getChannelState reports when no manager exists.
        switch (deviceState) {
            case 0:
                return com.dsi.ant.plugins.antplus.pcc.defines.DeviceState.DEAD;
            case 1:
                return com.dsi.ant.plugins.antplus.pcc.defines.DeviceState.CLOSED;
            case 2:
                return com.dsi.ant.plugins.antplus.pcc.defines.DeviceState.SEARCHING;
            case 3:
                return com.dsi.ant.plugins.antplus.pcc.defines.DeviceState.TRACKING;
            case 4:
                return com.dsi.ant.plugins.antplus.pcc.defines.DeviceState.PROCESSING_REQUEST;
            case 5:
                return com.dsi.ant.plugins.antplus.pcc.defines.DeviceState.UNRECOGNIZED;
        }
        // Any other code is logged as an assertion and reported as UNRECOGNIZED, so callers never
        // get null.
        Log2.reportAssertion(deviceState);
        return com.dsi.ant.plugins.antplus.pcc.defines.DeviceState.UNRECOGNIZED;
    }

    /**
     * Single callback instance shared by every channel manager this object creates;
     * dispatchMessage also feeds data through it.
     */
    @NonNull
    private final AntDeviceChannelManager.AckCallback ackCallback = new AntDeviceChannelManager.AckCallback() {

        @Override
        public void onDeviceStateChanged(int newState) {
            Log2.verbose(getLogTag(), "<< ANTChannelManagerDevice onDeviceStateChanged",
                    ChannelState.toStateName(newState));
            stateReceiver.onDeviceStateChange(AntDeviceBase.toPublicDeviceState(newState));
        }

        @Override
        public void onRssiReceived(int rssi) {
            // The RSSI listener is invoked while the lock is held, so other threads that
            // subscribe, send or read state wait until it returns. The timestamp is passed as 0L
            // and the event flags are empty.
            synchronized (listeners) {
                if (listeners.deviceListener != null) {
                    listeners.deviceListener.onRssiData(0L, EnumSet.noneOf(com.dsi.ant.plugins.antplus.pcc.defines.EventFlag.class), rssi);
                }
            }
        }

        @Override
        @WorkerThread
        public void onDataReceived(long millis, @NonNull byte[] data) {
            // A non-null subclass page type wins; otherwise the type comes from the unsigned first
            // byte. Reading data[0] throws ArrayIndexOutOfBoundsException on an empty array.
            Integer customPageType = getCustomPageType(millis, data);
            int pageType = customPageType != null ? customPageType : CruxAntPageType.fromPageNumber(unsignedByte(data[0]));

            // Type 1 goes to common-page handling, 0 to onRawDataMessage, 3 to
            // onExtendedDataMessage, and 2 and 4 are only logged. Any other value matches no case
            // and the data is dropped silently.
            switch (pageType) {
                case 1: // common data page
                    // Type 1 still reads the first byte to pick the common page, even when
                    // getCustomPageType supplied the type.
                    AntPlusCommonPcc.CommonDataPage commonPageType = AntPlusCommonPcc.CommonDataPage.getValueFromInt(unsignedByte(data[0]));
                    onCommonDataMessage(millis, commonPageType, data);
                    break;

                case 2:
                case 4: // page types that are not handled here
                    Log2.verbose(getLogTag(), "<< ANTChannelManagerDevice onAntReceiveDataMessage (ignore)",
                            CruxAntPageType.toString(pageType));

                    break;
                case 0:
                    onRawDataMessage(millis, data);
                    break;

                case 3:
                    onExtendedDataMessage(millis, data);
                    break;
            }


        }

        @Override
        public void onAckResult(@NonNull Object cmd, boolean success) {
            Log2.verboseOrError(getLogTag(), success,
                    "<< ANTChannelManagerDevice onANTSendAcknowledgedDataResult", success);

            // Hands the command object back to the queue along with the result, so the queue can
            // match it to the command that sent it.
            CmdQueue.findResponse(AntDeviceBase.this, cmd, success);
        }
    };

    public AntDeviceBase(@NonNull com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.IDeviceStateChangeReceiver stateReceiver,
                         @NonNull ChannelConfig channelConfig,
                         @NonNull String channelName) {
        this.channelName = channelName;
        this.stateReceiver = stateReceiver;
        this.channelConfig = channelConfig;
    }

    /**
     * If you override this method then make sure you call super.onCommonDataMessage
     */
    @androidx.annotation.CallSuper
    @WorkerThread
    protected void onCommonDataMessage(long millis, @NonNull AntPlusCommonPcc.CommonDataPage dataPageType, @NonNull byte[] dataPage) {
        // Each handled page is parsed only when its listener is set, and the listener runs under
        // the lock. Pages other than the three handled here are logged and ignored.
        Log2.verbose(getLogTag(), "onAntReceiveCommonDataMessage", dataPageType);

        switch (dataPageType) {
            case BATTERY_STATUS:
                synchronized (listeners) {
                    if (listeners.batteryListener != null) {
                        // Timestamp 0L and empty flags are passed, as for RSSI. The voltage double
                        // is wrapped in a BigDecimal because the listener signature takes one.
                        BattStatusPage batteryStatus = new BattStatusPage(dataPage);
                        EnumSet<com.dsi.ant.plugins.antplus.pcc.defines.EventFlag> eventFlags = EnumSet.noneOf(com.dsi.ant.plugins.antplus.pcc.defines.EventFlag.class);
                        int cumulativeOperatingTime = batteryStatus.getTotalSeconds();
                        BigDecimal voltage = BigDecimal.valueOf(batteryStatus.getVoltage());
                        com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus batteryStatusPublic = batteryStatus.getBatteryStatus();
                        int cumulativeOperatingTimeResolution = batteryStatus.getResolutionSeconds();
                        int numberOfBatteries = batteryStatus.getNumBatteries();
                        int batteryIdentifier = batteryStatus.getBatteryIdentifier();
                        listeners.batteryListener.onNewBatteryStatus(0L, eventFlags, cumulativeOperatingTime,
                                voltage, batteryStatusPublic, cumulativeOperatingTimeResolution,
                                numberOfBatteries, batteryIdentifier);
                    }
                }
                break;
            case PRODUCT_INFORMATION:
                synchronized (listeners) {
                    if (listeners.productListener != null) {
                        ProductInfoPage productInfoPage = new ProductInfoPage(dataPage);

                        EnumSet<com.dsi.ant.plugins.antplus.pcc.defines.EventFlag> eventFlags = EnumSet.noneOf(com.dsi.ant.plugins.antplus.pcc.defines.EventFlag.class);
                        int swMain = productInfoPage.getSwMain();
                        int swSupport = productInfoPage.getSwSupport();
                        long serialNumber = productInfoPage.getSerialNumber();

                        listeners.productListener.onNewProductInformation(0L, eventFlags, swMain, swSupport, serialNumber);
                    }
                }
                break;
            case MANUFACTURER_IDENTIFICATION:
                synchronized (listeners) {
                    if (listeners.manufacturerListener != null) {
                        ManufacturerInfoPage manufacturerInfoPage = new ManufacturerInfoPage(dataPage);
                        EnumSet<com.dsi.ant.plugins.antplus.pcc.defines.EventFlag> eventFlags = EnumSet.noneOf(com.dsi.ant.plugins.antplus.pcc.defines.EventFlag.class);
                        int hwVersion = manufacturerInfoPage.getHwVersion();
                        int manufacturerId = manufacturerInfoPage.getManufacturerId();
                        int modelNumber = manufacturerInfoPage.getModelNumber();


                        listeners.manufacturerListener.onNewManufacturerIdentification(0L, eventFlags, hwVersion, manufacturerId, modelNumber);
                    }
                }
                break;
        }
    }

    /**
     * Receives pages whose type resolves to 0; subclasses must decode them.
     */
    @WorkerThread
    protected abstract void onRawDataMessage(long millis, @NonNull byte[] data);

    /**
     * Receives type 3 pages; ignored unless a subclass overrides it.
     */
    @WorkerThread
    protected void onExtendedDataMessage(long millis, @NonNull byte[] data) {
    }

    // AntPlusCommonPcc methods ..................................................................................

    @Override
    protected int t() {
        return 0;
    }

    @Nullable
    @Override
    protected Intent getServiceBindIntent() {
        return null;
    }

    @Override
    protected void handlePluginEvent(Message message) {

    }

    @Override
    public final void subscribeBatteryStatusEvent(AntPlusCommonPcc.IBatteryStatusReceiver batteryListener) {
        synchronized (listeners) {
            // Plain replacement under the lock; the previous battery listener stops receiving
            // pages at once.
            listeners.batteryListener = batteryListener;
        }
    }

    @Override
    public final void subscribeManufacturerIdentificationEvent(AntPlusCommonPcc.IManufacturerIdentificationReceiver manufacturerListener) {
        synchronized (listeners) {
            listeners.manufacturerListener = manufacturerListener;
        }
    }

    @Override
    public final void subscribeProductInformationEvent(AntPlusCommonPcc.IProductInformationReceiver productListener) {
        synchronized (listeners) {
            listeners.productListener = productListener;
        }
    }

    @Override
    public final boolean subscribeRssiEvent(AntPlusCommonPcc.IRssiReceiver deviceListener) {
        synchronized (listeners) {
            listeners.deviceListener = deviceListener;
            // Always reports success, because storing the listener cannot fail here.
            return true;
        }
    }

    @NonNull
    @Override
    public com.dsi.ant.plugins.antplus.pcc.defines.DeviceState getCurrentDeviceState() {
        // Without a channel manager this yields SEARCHING, because getChannelState falls back to
        // code 2.
        return toPublicDeviceState(getChannelState());
    }

    @Override
    public void releaseAccess() {
        synchronized (listeners) {
            if (listeners.channelManager != null) {
                Log2.verbose(getLogTag(), "releaseAccess");
                // Disconnects and clears the manager while holding the lock, so no send or
                // dispatch can use it halfway through release.
                listeners.channelManager.disconnect();
                listeners.channelManager = null;
            } else {
                // A second release, or one without a successful requestAccess, only logs; nothing
                // is thrown.
                Log2.error(getLogTag(), "releaseAccess already released");
            }
        }
    }

    // PUBLIC ANT API ...............................................................................

    @Override
    protected final String getPluginPrintableName() {
        return getLogTag();
    }

    public boolean requestAccess(@NonNull Context context) {
        Log2.info(getLogTag(), "requestAccess");
        synchronized (listeners) {

            // A repeat request keeps the existing manager and returns true, so one releaseAccess
            // is enough to undo any number of requests.
            if (listeners.channelManager != null) {
                Log2.error(getLogTag(), "requestAccess already requested - forgot to call releaseAccess");
                return true;
            }

            // A fresh Handler comes from createHandler on each request, because each new manager
            // gets its own.
            listeners.channelManager = new AntDeviceChannelManager(channelConfig, ackCallback, channelName, createHandler());
            boolean granted = listeners.channelManager.requestAccess(context);
            if (!granted) {
                // On refusal the field is cleared, so the next requestAccess can try again instead
                // of hitting the already-requested branch.
                listeners.channelManager = null;
            }
            return granted;
        }
    }

    public boolean sendAckData(@NonNull final Object cmd, @NonNull final byte[] dataMessage) {
        // Built once before locking and captured by the queued command for its log lines.
        final String debuggable = cmd + " " + LogFormat.toHex(dataMessage);
        synchronized (listeners) {
            if (listeners.channelManager == null) {
                Log2.error(getLogTag(), "sendAckData no channel manager", debuggable);
                return false;
            } else {
                // Codes 0, 1, 2 and 5 are rejected at once. 3, 4 and any unlisted value fall
                // through and the command is queued.
                int deviceState = listeners.channelManager.getDeviceState();
                switch (deviceState) {
                    // dead, closed, searching or unrecognized: channel not ready
                    case 0:
                    case 1:
                    case 2:
                    case 5:
                        Log2.warn(getLogTag(), "sendAckData deviceState=" + ChannelState.toStateName(deviceState), debuggable);
                        return false;
                }
            }

        }
        // The lock is released before enqueueing. The manager may therefore be released before the
        // queue runs the command, which is why getStatus checks again.
        Log2.verbose(getLogTag(), ">> ANTCmdQueue sendAckData", debuggable);
        // The numeric arguments are passed through to CommandQueue unchanged.
        CmdQueue.enqueue(2, new CommandQueue.Command(this, cmd, null, null, 2000, 3) {

            @NonNull
            @Override
            public CommandQueue.CommandStatus getStatus() {
                Log2.verbose(getLogTag(), "<< ANTCmdQueue sendAckData", debuggable);

                synchronized (listeners) {
                    if (listeners.channelManager == null) {
                        Log2.error(getLogTag(), "sendAckData no channel manager", debuggable);
                        return CommandQueue.CommandStatus.SEND_FAIL_DONE;
                    }

                    // The actual send happens here, when the queue asks for status, not when
                    // sendAckData returns.
                    int sendResult = listeners.channelManager.sendAckData(cmd, dataMessage);
                    Log2.verbose(getLogTag(), "sendAckData", debuggable, SendResultNames.toResultName(sendResult));

                    // 0 maps to SENT_OK and 2 to SEND_FAIL. Codes 1 and 3, and any other code via
                    // the fallback, map to SEND_FAIL_DONE.
                    switch (sendResult) {
                        case 0:
                            return CommandQueue.CommandStatus.SENT_OK;
                        case 1:
                            return CommandQueue.CommandStatus.SEND_FAIL_DONE;
                        case 2:
                            return CommandQueue.CommandStatus.SEND_FAIL;
                        case 3:
                            return CommandQueue.CommandStatus.SEND_FAIL_DONE;
                    }
                    return CommandQueue.CommandStatus.SEND_FAIL_DONE;
                }
            }
        });
        // True means only that the command was queued; the outcome arrives later through getStatus
        // and onAckResult.
        return true;
    }

    public void setBroadcast(@NonNull byte[] dataMessage) {
        synchronized (listeners) {
            // Without a manager the broadcast data is dropped and only an error is logged.
            if (listeners.channelManager == null) {
                Log2.error(getLogTag(), "setBroadcast no channel manager");
                return;
            }
            Log2.verbose(getLogTag(), "setBroadcast", LogFormat.toDisplayString(dataMessage));
            listeners.channelManager.setBroadcastData(dataMessage);
        }
    }

    public int getChannelState() {
        synchronized (listeners) {
            if (listeners.channelManager != null) {
                return listeners.channelManager.getDeviceState();
            }
            // no channel manager: reported as searching
            return 2;
        }
    }

    // ..........................................................................................

    @NonNull
    protected abstract String getLogTag();

    /**
     * Called once per successful-path requestAccess; each Handler belongs to exactly one channel
     * manager.
     */
    @NonNull
    protected abstract Handler createHandler();

    /**
     * Allow subclass to interpret a custom page type from the first byte.
     * <p/>
     * If a non-null page type is returned it is used instead of the one derived from the first byte.
     * <p/>
     * If null is returned the first byte is used by default.
     */
    @Nullable
    @WorkerThread
    protected Integer getCustomPageType(long millis, @NonNull byte[] data) {
        return null;
    }

    public void dispatchMessage(long serialDataMessage, @NonNull byte[] payload) {
        // Injects a payload into the same path as data from the channel, so page-type resolution
        // and listener dispatch apply; the first argument is passed as the millis value.
        ackCallback.onDataReceived(serialDataMessage, payload);
    }
}
