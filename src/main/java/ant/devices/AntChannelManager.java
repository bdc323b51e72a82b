/*
 * Owns one ANT channel for a single configured device: requestAccess checks service support,
 * obtains a channel from the default adapter and opens it with the configured channel ID, while
 * releaseAccess gives it back. Raw service callbacks arrive in channelCallbacks, which decodes
 * data and channel-event messages and passes them to the onDataMessage and onChannelEvent hooks on
 * the thread that delivered them, but posts channel death and background-scan changes to the
 * handler. The channel reference sits in a holder guarded by its own lock. Subclasses learn of
 * access changes through onAccessGranted and onAccessReleased; the latter also runs when a failed
 * open releases the channel.
 */
package ant.devices;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.LogCounter;
import app.log.PrefixLogger;
import app.units.TimePeriod;
import ant.adapter.AntAdapter;
import ant.adapter.AntAdapterFactory;
import ant.adapter.AntChannelCallbacks;
import ant.adapter.BackgroundScanResult;
import ant.adapter.ChannelConfig;
import ant.adapter.DefaultAntAdapter;
import ant.adapter.ServiceCheckResult;

import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.AcknowledgedDataMessage;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;

abstract class AntChannelManager {

    /**
     * Handler that takes callback work off the thread delivering service callbacks; subclasses
     * post their own work to it as well.
     */
    protected final @NonNull Handler handler;

    private final @NonNull ChannelConfig config;

    // access to the AntChannel - must hold state when using
    private final @NonNull ChannelHolder state = new ChannelHolder();

    /**
     * RX_FAIL and CHANNEL_COLLISION go to these per-manager counters instead of the verbose log
     * line that other channel events get.
     */
    private final @NonNull LogCounter rxFailLog;
    private final @NonNull LogCounter collisionLog;

    AntChannelManager(@NonNull ChannelConfig config, @NonNull Handler handler) {
        this.config = config;
        this.handler = handler;

        // Tag is built from network name, device number and device type, so device 12345 of type
        // 120 gives "ANTChannelManager:<network name>:12345:120". This keeps the counters of
        // several managers apart.
        String logTag = "ANTChannelManager" + ":" + //
                AntNetworkTypes.getNetworkName(config.getNetwork()) + ":" + //
                config.getDeviceNumber() + ":" + //
                config.getDeviceType();
        this.rxFailLog = new LogCounter(logTag + ":RX_FAIL", 50);
        this.collisionLog = new LogCounter(logTag + ":COLLISION", 50);
    }

    /**
     * Same as releaseAccess with an empty event label, so subclasses still get onAccessReleased
     * even when no channel was held.
     */
    public void disconnect() {
        releaseAccess("");
    }

    // =============================================================================================
    // Raw callbacks from the service

    private final AntChannelCallbacks channelCallbacks = new AntChannelCallbacks() {

        // Channel death is only logged on this thread; the release itself runs on the handler,
        // where releaseAccess drops the wrapper and notifies the subclass.
        @Override
        public void onInterrupted() {
            getLogger().verbose("<< onChannelDeath pre");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    getLogger().verbose("<< onChannelDeath post");
                    releaseAccess("onAntChannelDeath");
                }
            });
        }

        @Override
        public void onMessage(MessageFromAntType messageId, AntMessageParcel antParcel) {
            // A null id or parcel is dropped silently, and no hook fires for it.
            if (messageId == null || antParcel == null) {
                return;
            }

            // Broadcast, acknowledged and burst messages are each decoded and handed to
            // onDataMessage on this callback thread; the subclass decides whether to repost them.
            switch (messageId) {
                case BROADCAST_DATA:
                    final com.dsi.ant.message.fromant.BroadcastDataMessage broadcastDataMessage = //
                            new com.dsi.ant.message.fromant.BroadcastDataMessage(antParcel);
                    onDataMessage(broadcastDataMessage);
                    break;
                case ACKNOWLEDGED_DATA:
                    getLogger().verbose("<< ANT onReceiveMessage ACKNOWLEDGED_DATA");
                    final AcknowledgedDataMessage acknowledgedDataMessage = new AcknowledgedDataMessage(antParcel);
                    onDataMessage(acknowledgedDataMessage);
                    break;
                case BURST_TRANSFER_DATA:
                    getLogger().verbose("<< ANT onReceiveMessage BURST_TRANSFER_DATA");
                    final BurstTransferDataMessage burstDataMessage = new BurstTransferDataMessage(antParcel);
                    onDataMessage(burstDataMessage);
                    break;
                // Every channel event reaches onChannelEvent after the inner switch, whatever its
                // code, including the counted RX_FAIL and CHANNEL_COLLISION.
                case CHANNEL_EVENT:
                    final com.dsi.ant.message.fromant.ChannelEventMessage channelEvent = new com.dsi.ant.message.fromant.ChannelEventMessage(antParcel);
                    final com.dsi.ant.message.EventCode code = channelEvent.getEventCode();
                    switch (code) {
                        case RX_FAIL:
                            rxFailLog.increment();
                            break;
                        case CHANNEL_COLLISION:
                            collisionLog.increment();
                            break;
                        case RX_SEARCH_TIMEOUT:
                        case TX:
                        case TRANSFER_RX_FAILED:
                        case TRANSFER_TX_COMPLETED:
                        case TRANSFER_TX_FAILED:
                        case CHANNEL_CLOSED:
                        case RX_FAIL_GO_TO_SEARCH:
                        case TRANSFER_TX_START:
                        case UNKNOWN:
                            getLogger().verbose("<< ANT onReceiveMessage CHANNEL_EVENT", code);
                            break;
                        default:
                            break;
                    }
                    onChannelEvent(code);
                    break;
                // Channel status is only logged; no state in this class follows it.
                case CHANNEL_STATUS:
                    final ChannelStatusMessage channelStatus = new ChannelStatusMessage(antParcel);
                    final ChannelState status = channelStatus.getChannelState();
                    getLogger().verbose("<< ANT ChannelStatusMessage", status);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onBurstState(BurstState burstState) {
            getLogger().warn("onBurstStateChange unexpected", burstState);
        }

        @Override
        public void onEventBufferSettings(EventBufferSettings bst) {
            getLogger().verbose("<< ANT onEventBufferSettingsChange pre", bst);
        }

        // A null scan state is ignored; any other change is handled on the handler, because it may
        // reopen the channel.
        @Override
        public void onBackgroundScanState(final BackgroundScanState backgroundScanState) {
            if (backgroundScanState == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onBackgroundScanStateChange(backgroundScanState);
                }
            });
        }

        @Override
        public void onLibConfig(LibConfig libConfig) {
            getLogger().verbose("<< ANT onLibConfigChange pre", libConfig);
        }
    };

    /**
     * Reacts only for background-scan configs. Once the scan is neither configured nor in
     * progress, the channel is opened again, so a channel whose earlier open returned 3
     * (background scan in use) gets another attempt when the scan goes idle.
     */
    private void onBackgroundScanStateChange(@NonNull BackgroundScanState backgroundScanState) {
        if (!config.isBackgroundScan()) {
            return;
        }

        String event = "onAntBackgroundScanStateChange " + describeScanState(backgroundScanState);

        if (backgroundScanState.isConfigured() || backgroundScanState.isInProgress()) {
            getLogger().verbose(event, "bg scan in progress, ignore");
        } else {
            getLogger().info(event);
            openChannel(event);
        }
    }

    // =============================================================================================
    // Notifications to subclasses

    protected abstract void onAccessReleased();

    /**
     * Called only after a successful open in requestAccess, once the holder lock has been
     * released.
     */
    protected abstract void onAccessGranted();

    /**
     * Default does nothing; it is called on the service callback thread, not the handler.
     */
    protected void onChannelEvent(@NonNull com.dsi.ant.message.EventCode code) {
    }

    /**
     * Default does nothing; it is called on the service callback thread with the decoded message.
     */
    protected void onDataMessage(@NonNull DataMessage message) {
    }

    // =============================================================================================

    private static class ChannelHolder {
        /**
         * Null whenever access is not held. requestAccess sets it and only releaseAccess clears
         * it.
         */
        @Nullable
        AntChannelWrapper channel;
    }

    protected abstract @NonNull PrefixLogger getLogger();

    protected int getNetwork() {
        return config.getNetwork();
    }

    /**
     * A second call only logs "already released", but onAccessReleased runs on every call, so
     * subclass cleanup must tolerate repeats.
     */
    protected final void releaseAccess(@NonNull String event) {
        event += " releaseAccess";

        // Release and clearing happen under the lock, so a concurrent requestAccess or getChannel
        // sees either the live wrapper or null.
        synchronized (state) {
            if (state.channel != null) {
                getLogger().info(event);
                state.channel.release();
                state.channel = null;
            } else {
                getLogger().verbose(event, "already released");
            }
        }

        onAccessReleased();
    }

    /**
     * Returns true without reopening and without calling onAccessGranted if a channel is already
     * held. Returns false when the service status is not SUPPORTED, when the adapter yields no
     * channel, or when the open fails. The whole sequence holds the holder lock, so two callers
     * cannot both obtain a channel.
     */
    public boolean requestAccess(@NonNull Context context) {
        long t0 = TimePeriod.upTimeMs();
        boolean success;
        synchronized (state) {

            if (state.channel != null) {
                getLogger().error("requestAccess", "already requested");
                return true;
            }

            ServiceCheckResult status = DefaultAntAdapter.getStatus(context);
            if (status != ServiceCheckResult.SUPPORTED) {
                getLogger().error("requestAccess", "not supported", status);
                return false;
            }

            getLogger().info("requestAccess");

            AntAdapter antAdapter = AntAdapterFactory.getDefaultAdapter();
            state.channel = antAdapter.openChannel(context, config, channelCallbacks);

            if (state.channel == null) {
                getLogger().error("requestAccess", "acquireChannel FAILED");
                return false;
            }

            // openChannel reads the channel back through getChannel, re-entering the same lock. On
            // open codes 1 or 2 it has already released the channel before returning false.
            success = openChannel("requestAccess");

            getLogger().infoOrError(success, "requestAccess", "took", TimePeriod.msSince(t0), "ms");
        }

        // The hook runs outside the lock, so subclass work on access grant does not hold the
        // holder lock.
        if (success) {
            onAccessGranted();
        }
        return success;
    }

    /**
     * Maps the wrapper's open codes. 0 succeeds. 1 (RemoteException) and 2 (command failure)
     * release access and fail. 3 (background scan in use) counts as success only for
     * background-scan configs, where onBackgroundScanStateChange retries later. Any other code is
     * reported as an assertion and returns false.
     */
    private boolean openChannel(@NonNull String event) {
        event += " openChannel";

        AntChannelWrapper channel = getChannel();
        if (channel == null) {
            getLogger().error("openChannel no channel");
            return false;
        }

        int deviceNumber = config.getDeviceNumber();
        int deviceType = config.getDeviceType();
        int transmissionType = config.getTransmissionType();

        // The channel ID combines the configured device number, device type and transmission type;
        // the wrapper sets it on the channel before opening.
        int result = channel.open(new ChannelId(deviceNumber, deviceType, transmissionType));
        switch (result) {
            case 0:
                getLogger().info(event, "open", BackgroundScanResult.toResultName(result));
                return true;
            case 1:
            case 2:
                getLogger().error(event, "open", BackgroundScanResult.toResultName(result));
                releaseAccess(event);
                return false;
            case 3:
                if (config.isBackgroundScan()) {
                    getLogger().warn(event, "open", BackgroundScanResult.toResultName(result));
                    return true;
                } else {
                    getLogger().error(event, "open", BackgroundScanResult.toResultName(result),
                            "unexpected");
                    releaseAccess(event);
                    return false;
                }
            default:
                Log2.reportAssertion(result);
                return false;
        }
    }

    /**
     * In-progress takes precedence, so a state that is both configured and in progress reads
     * "PROGRESS".
     */
    static @NonNull String describeScanState(@Nullable BackgroundScanState bgss) {
        if (bgss == null) {
            return "null";
        } else if (bgss.isInProgress()) {
            return "PROGRESS";
        } else if (bgss.isConfigured()) {
            return "CFG";
        } else {
            return "NONE";
        }
    }

    /**
     * Returns null when the message has no extended data or the extended data object is null;
     * callers still need to check the measurement type.
     */
    protected static @Nullable Rssi getRssi(@NonNull DataMessage message) {
        if (!message.hasExtendedData()) {
            return null;
        }
        com.dsi.ant.message.ExtendedData extendedData = message.getExtendedData();
        return extendedData == null ? null : extendedData.getRssi();
    }

    // =============================================================================================

    protected @Nullable AntChannelWrapper getChannel() {
        // Callers get a snapshot that releaseAccess on another thread may invalidate right after
        // this returns.
        synchronized (state) {
            return state.channel;
        }
    }
}
