/*
 * Runs a connection-confirmation handshake with the device over a control point and reports its
 * progress as a DeviceConnection. pair records the session details, moves to WAITING_SETUP, starts
 * a timeout poller and sends the init command. processPacket then advances one step per reply,
 * from init to app UUID to device name to app name to confirm. After that it waits for the
 * device's confirm reply and ends as ACCEPTED or REJECTED. All session fields live in one
 * SessionState object, and its monitor guards every read and write, including those from the
 * poller. changeState stops the poller and calls isStringSupported on terminal states, and posts
 * each change to ConnectionListeners.
 */
package app.device.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import app.env.RunnablePoller;
import app.log.Log2;
import app.device.api.Capability;
import app.device.api.DeviceConnection;
import app.device.helper.ControlPointCommandHelper.ControlPointProvider;
import app.ant.queue.DeviceFeatures;
import app.packet.Packet;
import wccp.ConnectionAppNamePacket;
import wccp.ConnectionConfirmPacket;
import wccp.ConnectionConfirmReplyPacket;
import wccp.ConnectionDeviceNamePacket;
import wccp.ConnectionInitPacket;
import wccp.ConnectionUuidPacket;
import wccp.PingPacket;
import wccp.ShutdownPacket;

public class WccpHelper extends ControlPointCommandHelper implements DeviceConnection {

    @NonNull
    private static final String TAG = "WCCP_Helper";

    @NonNull
    private static final String NAME = "WCCP_Helper";

    /**
     * Compared with poller.getElapsed() on each poll; processPacket calls poller.reset() after
     * each accepted handshake step.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private static final int POLL_INTERVAL_MS = 1000; // Check for timeout every second

    @NonNull
    private final CopyOnWriteArraySet<ConnectionListener> listeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final SessionState sessionState = new SessionState();

    /**
     * Runs every POLL_INTERVAL_MS while holding the session lock. An active session whose elapsed
     * time passes TIMEOUT_MILLIS fails with TIMEOUT, and a poll that finds no active session stops
     * the poller.
     */
    @NonNull
    private final RunnablePoller poller = RunnablePoller.create(POLL_INTERVAL_MS, NAME, new Runnable() {

        @Override
        public void run() {
            synchronized (sessionState) {
                if (sessionState.isActive()) {
                    if (poller.getElapsed() > TIMEOUT_MILLIS) {
                        Log2.error(NAME, "onPoll TIMEOUT");
                        changeState(ConnectionState.FAILED, ConnectionError.TIMEOUT);
                    }

                } else {
                    Log2.error(NAME, "onPoll unexpected poll while not running");
                    poller.stop();
                }
            }
        }
    });

    public WccpHelper(@NonNull ControlPointProvider cpProvider) {
        // The same number is passed to setStringValues in pair.
        super(cpProvider, 57353);
    }

    //
    // DeviceConnection
    //

    @NonNull
    @Override // DeviceConnection
    public ConnectionState getState() {
        synchronized (sessionState) {
            return sessionState.state;
        }
    }

    @Override // DeviceConnection
    public ConnectionError getError() {
        synchronized (sessionState) {
            return sessionState.error;
        }
    }

    @Override // DeviceConnection
    public void addListener(ConnectionListener connectionListener) {
        listeners.add(connectionListener);
    }

    @Override // DeviceConnection
    public void removeListener(@NonNull ConnectionListener connectionListener) {
        listeners.remove(connectionListener);
    }

    @Override // DeviceConnection
    public boolean pair(@NonNull final ConnectionRole connectionRole, @NonNull String displayName, @NonNull UUID uuid, @NonNull String packageName) {
        Log2.debug(NAME, "requestConfirmation", connectionRole, displayName, uuid, packageName);

        // The ADMIN role is refused unless DeviceFeatures flag 0 is enabled, and false is returned
        // before anything is sent.
        if (connectionRole == ConnectionRole.ADMIN) {
            if (!DeviceFeatures.isFeatureEnabled(0)) {
                Log2.reportAssertion("ADMIN connection require the ADMIN_CONFIRMED_CONNECTION feature to be enabled");
                return false;
            }
        }

        Log2.info(NAME, "requestConfirmation requesting exclusive mode...");

        // Must succeed before the session starts. The log treats this as obtaining exclusive mode,
        // which changeState later releases through isStringSupported on ACCEPTED, FAILED or
        // REJECTED.
        if (!setStringValues(NAME, 57353)) {
            Log2.error(NAME, "requestConfirmation failed to obtain exclusive mode");
            return false;
        }

        synchronized (sessionState) {
            // A pending session rejects a new pair call, so only one handshake runs at a time.
            if (sessionState.isActive()) {
                Log2.error(NAME, "requestConfirmation procedure already running");
                return false;
            }

            sessionState.confirmType = connectionRole;
            sessionState.deviceName = displayName;
            sessionState.appName = packageName;
            sessionState.appUuid = uuid;
            sessionState.error = null;
            // -1 marks that no connection id exists yet; every reply after init is checked against
            // the id saved from the init response.
            sessionState.connectionId = -1;

            changeState(ConnectionState.WAITING_SETUP, null);
        }

        // The poller starts before the init command is sent, so its timeout also covers a device
        // that never answers.
        poller.start();
        sendWriteCommandDefault(ConnectionInitPacket.getOpcode(connectionRole), 96);

        return true;
    }

    @Override // DeviceConnection
    public boolean isPaired() {
        // Starts a new handshake by re-running pair with the last recorded details. It returns
        // false unless an earlier pair call got far enough to record all four fields.
        Log2.debug(NAME, "requestReconfirmation");

        synchronized (sessionState) {
            if (sessionState.confirmType == null || sessionState.deviceName == null || sessionState.appUuid == null || sessionState.appName == null) {
                Log2.error(NAME, "requestReconfirmation insufficient data", sessionState.confirmType, sessionState.deviceName, sessionState.appUuid, sessionState.appName);
                return false;
            }

            // pair re-enters the sessionState monitor, which Java allows for the thread that
            // already holds it.
            return pair(sessionState.confirmType, sessionState.deviceName, sessionState.appUuid, sessionState.appName);
        }
    }

    @Override // DeviceConnection
    public String getName() {
        synchronized (sessionState) {
            return sessionState.appName;
        }
    }

    @Override // DeviceConnection
    public UUID getUuid() {
        synchronized (sessionState) {
            return sessionState.appUuid;
        }
    }

    @Override // DeviceConnection
    public String getUptime() {
        synchronized (sessionState) {
            // Returns the display name that pair recorded.
            return sessionState.deviceName;
        }
    }

    @Override // DeviceConnection
    public ConnectionRole getRole() {
        synchronized (sessionState) {
            return sessionState.confirmType;
        }
    }

    public boolean sendShutdown() {
        Log2.debug(NAME, "sendShutdown");

        // The result reflects only whether the write succeeded.
        return writeByte(ShutdownPacket.getOpcode(), 143).isSuccess();
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    protected void onConnected() {
        super.onConnected();

        registerCapability(Capability.CapabilityType.ConfirmConnection);
    }

    @Override
    protected void onTransitionStart() {
        super.onTransitionStart();

        synchronized (sessionState) {
            Log2.info(NAME, "onDeviceNotConnected resetting confirmed state due to connection loss");
            // Writes READY directly rather than through changeState, so no listener callback is
            // posted and the poller is not stopped here.
            sessionState.state = ConnectionState.READY;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // The whole dispatch holds the session lock, so replies, the poller and changeState all
        // see consistent fields. Handshake replies that arrive with no pending session are logged
        // and ignored.
        synchronized (sessionState) {
            final int type = packet.getType();

            switch (type) {
                default:
                    break;

                // Init reply: a success code supplies the connection id that every later step
                // uses, and the next message sent is the app UUID.
                case 96:
                    if (sessionState.isActive()) {
                        ConnectionInitPacket connectionInitPacket = (ConnectionInitPacket) packet;
                        if (connectionInitPacket.getRspCode().isSuccess()) {
                            sessionState.connectionId = connectionInitPacket.getConnectionId();
                            Log2.info(NAME, "processPacket saving connectionId", sessionState.connectionId);

                            sendAppUuid(sessionState.connectionId, sessionState.appUuid);

                            poller.reset();

                        } else {
                            Log2.error(NAME, "processPacket", type, "FAILED", connectionInitPacket.getRspCode());
                            changeState(ConnectionState.FAILED, ConnectionError.DEVICE_ERROR);
                        }
                    } else {
                        Log2.error(NAME, "processPacket", type, "UNEXPECTED");
                    }
                    break;

                // App-name reply, the last data step: the connection id must match before the
                // confirm command is sent.
                case 97:
                    if (sessionState.isActive()) {
                        ConnectionAppNamePacket confirmNamePacket = (ConnectionAppNamePacket) packet;
                        if (confirmNamePacket.getConnectionId() == sessionState.connectionId) {
                            sendConnectionConfirm(sessionState.connectionId);
                            poller.reset();

                        } else {
                            Log2.error(NAME, "processPacket", type, "MISMATCH", sessionState.connectionId, confirmNamePacket.getConnectionId());
                            changeState(ConnectionState.FAILED, ConnectionError.CONNECTION_ID_MISMATCH);
                        }
                    } else {
                        Log2.error(NAME, "processPacket", type, "UNEXPECTED");
                    }
                    break;

                // UUID reply: both the result code and the id are checked, and then the device
                // name is sent.
                case 98:
                    if (sessionState.isActive()) {
                        ConnectionUuidPacket confirmUuidPacket = (ConnectionUuidPacket) packet;
                        if (confirmUuidPacket.getRspCode().isSuccess()) {
                            if (confirmUuidPacket.getConnectionId() == sessionState.connectionId) {
                                sendDeviceName(sessionState.connectionId, sessionState.deviceName);
                                poller.reset();

                            } else {
                                Log2.error(NAME, "processPacket", type, "MISMATCH", sessionState.connectionId, confirmUuidPacket.getConnectionId());
                                changeState(ConnectionState.FAILED, ConnectionError.CONNECTION_ID_MISMATCH);
                            }

                        } else {
                            Log2.error(NAME, "processPacket", type, "FAILED", confirmUuidPacket.getRspCode());
                            changeState(ConnectionState.FAILED, ConnectionError.DEVICE_ERROR);
                        }
                    } else {
                        Log2.error(NAME, "processPacket", type, "UNEXPECTED");
                    }
                    break;

                // Device-name reply: once the id matches, the app name is sent.
                case 100:
                    if (sessionState.isActive()) {
                        ConnectionDeviceNamePacket deviceNamePacket = (ConnectionDeviceNamePacket) packet;
                        if (deviceNamePacket.getConnectionId() == sessionState.connectionId) {
                            sendAppName(sessionState.connectionId, sessionState.appName);
                            poller.reset();

                        } else {
                            Log2.error(NAME, "processPacket", type, "MISMATCH", sessionState.connectionId, deviceNamePacket.getConnectionId());
                            changeState(ConnectionState.FAILED, ConnectionError.CONNECTION_ID_MISMATCH);
                        }
                    } else {
                        Log2.error(NAME, "processPacket", type, "UNEXPECTED");
                    }
                    break;

                // Confirm reply: the poller is stopped here, so the wait for the user has no
                // timeout from this helper.
                case 99:
                    if (sessionState.isActive()) {
                        ConnectionConfirmPacket confirmConfirmPacket = (ConnectionConfirmPacket) packet;
                        if (confirmConfirmPacket.getRspCode().isSuccess()) {
                            if (confirmConfirmPacket.getConnectionId() == sessionState.connectionId) {
                                Log2.info(NAME, "processPacket", type, "waiting for user confirmation");
                                poller.stop();
                                changeState(ConnectionState.WAITING_USER_CONFIRMATION, null);

                            } else {
                                Log2.error(NAME, "processPacket", type, "MISMATCH", sessionState.connectionId, confirmConfirmPacket.getConnectionId());
                                changeState(ConnectionState.FAILED, ConnectionError.CONNECTION_ID_MISMATCH);
                            }
                        } else {
                            changeState(ConnectionState.FAILED, ConnectionError.DEVICE_ERROR);
                        }
                    } else {
                        Log2.error(NAME, "processPacket", type, "UNEXPECTED");
                    }
                    break;

                // A confirm reply is applied only while a session is pending and the id matches.
                // An APP_CONNECTED result leaves the state as it is.
                case 101:
                    if (!sessionState.isActive()) {
                        Log2.error(NAME, "processPacket", type, "UNEXPECTED");
                        break;
                    }
                    ConnectionConfirmReplyPacket confirmReply = (ConnectionConfirmReplyPacket) packet;
                    if (confirmReply.getConnectionId() == sessionState.connectionId) {
                        final ConnectionConfirmReplyPacket.ConfirmResult confirmResult = confirmReply.getResult();
                        Log2.info(NAME, "processPacket", type, confirmResult);
                        if (confirmResult == ConnectionConfirmReplyPacket.ConfirmResult.SUCCESS) {
                            changeState(ConnectionState.ACCEPTED, null);

                        } else if (confirmResult != ConnectionConfirmReplyPacket.ConfirmResult.APP_CONNECTED) {
                            // Every result other than SUCCESS and APP_CONNECTED ends the session
                            // as REJECTED.
                            changeState(ConnectionState.REJECTED, null);
                        }

                    } else {
                        Log2.error(NAME, "processPacket", type, "MISMATCH", sessionState.connectionId, confirmReply.getConnectionId());
                        changeState(ConnectionState.FAILED, ConnectionError.CONNECTION_ID_MISMATCH);
                    }
                    break;

                // A ping is echoed back regardless of the session state, whether or not a
                // handshake is running.
                case 142:
                    sendWriteCommandDefault(PingPacket.getPayload(), 142);
                    break;
            }
        }
    }

    /**
     * Sets state and error together under the lock, so passing a null error clears any earlier
     * one. Listener calls are posted with the state and error captured here, so each one reports
     * this change even if another change follows before it runs.
     */
    private void changeState(@NonNull ConnectionState state, @Nullable final ConnectionError error) {
        Log2.info(NAME, "doStateChange", state, error);

        synchronized (sessionState) {
            sessionState.error = error;
            sessionState.state = state;

            switch (state) {
                case WAITING_SETUP:
                    break;

                case WAITING_USER_CONFIRMATION:
                    break;

                case ACCEPTED:
                case FAILED:
                case REJECTED:
                    // Terminal states stop the timeout and, by calling isStringSupported, release
                    // what pair obtained with setStringValues.
                    poller.stop();
                    Log2.info(NAME, "doStateChange releasing exclusive mode...");
                    isStringSupported(NAME);
                    break;

                case READY:
                    break;

                default:
                    Log2.reportAssertion("Unexpected enum constant " + state);
                    break;
            }
        }

        if (!listeners.isEmpty()) {
            logger.post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionListener listener : listeners) {
                        listener.onStateChanged(state, error);
                        // Listeners receive onConnected only for ACCEPTED, and always after
                        // onStateChanged.
                        if (state == ConnectionState.ACCEPTED) {
                            listener.onConnected();
                        }
                    }
                }
            });
        }
    }

    /**
     * Always returns true, because the write result is not checked.
     */
    private boolean sendConnectionConfirm(int connectionId) {
        Log2.debug(NAME, "sendConnectionConfirm");

        sendWriteCommandDefault(ConnectionConfirmPacket.getOpcode(connectionId), 99);

        return true;
    }

    private boolean sendAppName(int connectionId, String appName) {
        Log2.debug(NAME, "sendSetConnectionAppName", appName);

        // When encode returns null, nothing is sent and false is returned. processPacket ignores
        // these booleans, so the session then waits for no reply until the poller times it out.
        final byte[] payload = ConnectionAppNamePacket.encode(connectionId, appName);
        if (payload != null) {
            sendWriteCommandDefault(payload, 97);
            return true;

        } else {
            return false;
        }
    }

    private boolean sendAppUuid(int connectionId, UUID uuid) {
        Log2.debug(NAME, "sendSetConnectionAppUuid", uuid);

        final byte[] payload = ConnectionUuidPacket.encode(connectionId, uuid);
        if (payload != null) {
            sendWriteCommandDefault(payload, 98);
            return true;

        } else {
            return false;
        }
    }

    private boolean sendDeviceName(int connectionId, String deviceName) {
        Log2.debug(NAME, "sendSetConnectionDeviceName", deviceName);

        final byte[] payload = ConnectionDeviceNamePacket.encode(connectionId, deviceName);
        if (payload != null) {
            sendWriteCommandDefault(payload, 100);
            return true;

        } else {
            return false;
        }
    }

    /**
     * Holds all handshake fields; every access synchronizes on this object.
     */
    private static class SessionState {

        @NonNull
        ConnectionState state = ConnectionState.READY;

        @Nullable
        ConnectionError error;

        UUID appUuid;

        ConnectionRole confirmType;

        String deviceName;

        String appName;

        /**
         * Stays -1 until the init reply supplies an id.
         */
        int connectionId = -1;

        /**
         * pair, the poller and processPacket all gate on this, using ConnectionState.isPending for
         * the current state.
         */
        boolean isActive() {
            return state.isPending();
        }
    }
}
