/*
 * Specialises AntChannelManager for one device. It tracks an integer device state and at most one
 * pending acknowledged send, and reports both, along with received payloads and RSSI, through
 * AckCallback. Channel events and data messages arrive on the service callback thread and are
 * reposted to the handler, where state changes and callbacks happen. Access grant sets state 2,
 * incoming data sets 3, RX_FAIL_GO_TO_SEARCH returns to 2 and any release sets 1; a release also
 * fails the pending ack. The state and the pending ack share the DeviceState lock.
 */
package ant.devices;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.log.Log2;
import app.log.PrefixLogger;
import app.units.TimePeriod;
import ant.adapter.ChannelConfig;
import ant.adapter.ChannelState;
import ant.adapter.SendResultNames;

import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.DataMessage;

import java.util.Arrays;

/**
 * This AntChannelManager deals only one device
 */
public final class AntDeviceChannelManager extends AntChannelManager {

    /**
     * onDeviceStateChanged fires only when the state actually changes. onAckResult reports false
     * when access is released while an ack is pending.
     */
    public interface AckCallback {

        void onDeviceStateChanged(int deviceState);

        @WorkerThread
        void onDataReceived(long timestampMs, @NonNull byte[] data);

        void onRssiReceived(int rssiDbm);

        /**
         * @param success true if acked, false if failed
         */
        void onAckResult(@NonNull Object ackCmdId, boolean success);
    }

    private static class DeviceState {
        /**
         * Starts at 1, the same value a release sets.
         */
        int state = 1;
        /**
         * Id of the ack in flight; while it is non-null, sendAckData returns 2 without calling the
         * channel.
         */
        @Nullable
        Object pendingAck = null;
    }

    private final @NonNull DeviceState deviceState = new DeviceState();

    private final @NonNull AckCallback callback;
    private final @NonNull PrefixLogger logger;

    public AntDeviceChannelManager(@NonNull ChannelConfig config, @NonNull AckCallback callback,
                                   @NonNull String logTag, @NonNull Handler handler) {
        super(config, handler);
        this.callback = callback;
        this.logger = new PrefixLogger("ANTChannelManagerDevice-" + logTag);
    }

    // =============================================================================================
    // DeviceState


    private void setDeviceState(int state, @NonNull String event) {
        // The comparison and write happen under the lock, so an unchanged state returns without a
        // callback.
        synchronized (deviceState) {
            if (deviceState.state == state) {
                return;
            }
            event += " setDeviceState";
            logger.debug(event, deviceState.state, "to", ChannelState.toStateName(state));

            deviceState.state = state;
        }
        // The callback runs outside the lock with the value just written, even if another thread
        // changes the state before it runs.
        callback.onDeviceStateChanged(state);
    }

    public int getDeviceState() {
        synchronized (deviceState) {
            return deviceState.state;
        }
    }

    /**
     * At most one ack is in flight. While one is pending this returns 2 without touching the
     * channel. pendingAck is set only on 0 and is cleared by TRANSFER_TX_COMPLETED,
     * TRANSFER_TX_FAILED or release of access.
     */
    public int sendAckData(@NonNull Object ackCmdId, @NonNull byte[] data) {
        // The whole send holds the DeviceState lock, so two callers cannot both pass the
        // pendingAck check and start transfers.
        synchronized (deviceState) {
            if (deviceState.pendingAck != null) {
                return 2;
            }

            AntChannelWrapper channel = getChannel();
            if (channel == null) {
                logger.error("sendAckData", "no channel");
                return 1;
            }

            // A wrapper result of 2 (TRANSFER_IN_PROGRESS) matches the local pending-ack result,
            // so callers see one code for both.
            int result = channel.sendAckData(data);
            boolean success = result == 0;
            logger.verboseOrError(success, "sendAckData", SendResultNames.toResultName(result));

            switch (result) {
                case 0: // Don't change to connected - wait for onAntReceiveChannelEventMessage
                    deviceState.pendingAck = ackCmdId;
                    return 0;
                // Code 1 releases access. That runs onAccessReleased, which re-enters this
                // reentrant lock and sets state 1; pendingAck is still null here, so no ack result
                // is reported for this id.
                case 1:
                    releaseAccess("sendAckData");
                    return 1;
                case 2:
                case 3:
                    return result;
                default:
                    Log2.reportAssertion(result);
                    return result;
            }
        }
    }

    /**
     * No pending tracking here. A false result from the wrapper releases access, which sets state
     * 1.
     */
    public void setBroadcastData(@NonNull byte[] data) {
        AntChannelWrapper channel = getChannel();
        if (channel == null) {
            logger.error("setBroadcastData", "no channel");
            return;
        }

        boolean success = channel.setBroadcastData(data);
        logger.verboseOrError(success, "setBroadcastData", Arrays.toString(data));

        if (!success) {
            releaseAccess("setBroadcastData");
        }
    }

    // =============================================================================================
    // Handle callbacks from the AntChanel

    @Override
    protected @NonNull PrefixLogger getLogger() {
        // Supplies the base class with this device's prefixed logger, so base-class log lines
        // carry the device tag too.
        return logger;
    }

    @Override
    protected void onChannelEvent(@NonNull com.dsi.ant.message.EventCode code) {
        final String event = "onAntReceiveChannelEventMessage " + code;
        // Other event codes are ignored here; the base class has already logged or counted them.
        switch (code) {
            // Releasing on the handler sets state 1 and fails any pending ack.
            case CHANNEL_CLOSED:
                logger.info(">> Thread releaseAccess in", event);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        logger.info("<< Thread releaseAccess in", event);
                        releaseAccess(event);
                    }
                });
                return;
            case RX_FAIL_GO_TO_SEARCH:
                logger.info(">> Thread setDeviceState SEARCHING in", event);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        logger.info("<< Thread setDeviceState SEARCHING in", event);
                        setDeviceState(2, event);
                    }
                });
                return;
            // The result goes to whichever id is pending when the posted task runs. If none is
            // pending, the event is logged as an error and no callback fires.
            case TRANSFER_TX_COMPLETED:
            case TRANSFER_TX_FAILED:
                final boolean result = code == com.dsi.ant.message.EventCode.TRANSFER_TX_COMPLETED;
                logger.verbose(">> Thread notify callback in", event);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        logger.verbose("<< Thread notify callback in", event);
                        Object ackCmdId;
                        // The id is taken and cleared under the lock and reported outside it, so
                        // onAckResult can call sendAckData again.
                        synchronized (deviceState) {
                            if (deviceState.pendingAck == null) {
                                logger.error(event, "no ackCmdId");
                                return;
                            }
                            ackCmdId = deviceState.pendingAck;
                            deviceState.pendingAck = null;
                        }
                        callback.onAckResult(ackCmdId, result);
                    }
                });
                return;
        }
    }

    @Override
    protected void onDataMessage(@NonNull final DataMessage message) {
        final String event = "onAntReceiveDataMessage " + message.getMessageType();
        // The receive time is taken before posting, so the timestamp reflects arrival rather than
        // handler delay.
        final long receiveTime = TimePeriod.upTimeMs();
        handler.post(new Runnable() {
            @Override
            public void run() {
                byte[] data = message.getPayload();
                // State 3 is set before the data callback, so listeners see the state change
                // first.
                setDeviceState(3, event);
                callback.onDataReceived(receiveTime, data);

                Rssi rssi = getRssi(message);
                // RSSI is reported only for DBM measurements; other measurement types and messages
                // without extended data are skipped.
                if (rssi != null && rssi.getMeasurementType() == Rssi.MeasurementType.DBM) {
                    callback.onRssiReceived(rssi.getRssiValue());
                }
            }
        });
    }

    @Override
    protected void onAccessReleased() {
        Object ackCmdId;
        // The pending ack is cleared before the state changes, so a state listener already sees
        // none pending; that ack is then reported as failed.
        synchronized (deviceState) {
            ackCmdId = deviceState.pendingAck;
            deviceState.pendingAck = null;
        }
        setDeviceState(1, "onReleaseAccess");
        if (ackCmdId != null) {
            callback.onAckResult(ackCmdId, false);
        }
    }

    /**
     * State 2 is the same value RX_FAIL_GO_TO_SEARCH sets, which is logged as SEARCHING.
     */
    @Override
    protected void onAccessGranted() {
        setDeviceState(2, "onRequestAccess");
    }
}
