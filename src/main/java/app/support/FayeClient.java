/*
 * Wraps a FayeConnection with a status that decides which calls are allowed. connect and release
 * set CONNECTING or DISCONNECTING and ask the connection to connect or disconnect. The listener
 * then sets CONNECTED or DISCONNECTED when the server answers. publish sends only while CONNECTED.
 * Every status change goes through setStatus, which locks the ConnectionState object and notifies
 * onStatusChanged only on a real change.
 */
package app.support;

import androidx.annotation.NonNull;

import app.faye.client.FayeConnection;
import app.faye.client.FayeConnectionListener;
import app.faye.client.FayeExtension;
import app.log.PrefixLogger;
import app.units.TimePeriod;

import org.json.JSONObject;

public class FayeClient {

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("StdFayeClient");

    public enum ConnectionStatus {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED;

        public boolean isConnected() {
            return this == CONNECTED;
        }

        /**
         * connect and release use this to decide whether a request is already in effect.
         * CONNECTING counts as well, so a pending connect blocks a second one.
         */
        public boolean isConnectingOrConnected() {
            return (this == CONNECTED) || (this == CONNECTING);
        }
    }

    /**
     * The same JSON string is set on the auth extension in the constructor and passed again with
     * every publish.
     */
    @NonNull
    private static final String FAYE_TOKEN_JSON = "{ faye_token: 'FAYE_TOKEN_PLACEHOLDER' }";

    /**
     * This holder's monitor guards status, and every synchronized block in the class locks it.
     */
    private static class ConnectionState {
        @NonNull
        ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    }

    @NonNull
    private final String endpoint;

    @NonNull
    private final FayeConnection faye;

    @NonNull
    private final ConnectionState connectionState = new ConnectionState();

    @NonNull
    private final FayeConnectionListener listener = new FayeConnectionListener() {

        @Override
        public void onConnectedServer(FayeConnection faye) {
            synchronized (connectionState) {
                // A connect confirmation is accepted only while a connect is pending or done. If
                // release already moved the status to DISCONNECTING or DISCONNECTED, the new
                // server connection is dropped.
                if (connectionState.status.isConnectingOrConnected()) {
                    LOG.info("<< FayeClientListener onConnectedServer");
                    setStatus(ConnectionStatus.CONNECTED);
                } else {
                    LOG.error("<< FayeClientListener onConnectedServer unexpected");
                    try {
                        faye.disconnectFromServer();
                    } catch (Exception ex) {
                        LOG.error("onConnectedServer disconnect Exception", ex);
                    }
                }
            }
        }

        @Override
        public void onReceivedMessage(FayeConnection faye, String message) {
            LOG.info("<< FayeClientListener onReceivedMessage", message);
        }

        @Override
        public void onDisconnectedServer(FayeConnection faye) {
            // A disconnect while CONNECTING or CONNECTED did not come through release, so it is
            // logged as an error. Either way the status ends as DISCONNECTED.
            if (connectionState.status.isConnectingOrConnected()) {
                LOG.error("<< FayeClientListener onDisconnectedServer unexpected");
            } else {
                LOG.info("<< FayeClientListener onDisconnectedServer");
            }
            setStatus(ConnectionStatus.DISCONNECTED);
        }

    };

    public FayeClient(@NonNull String endpoint) {
        this.endpoint = endpoint;
        FayeExtension authExtension = new FayeExtension();
        authExtension.setJson(FAYE_TOKEN_JSON);
        faye = new FayeConnection(this.endpoint, authExtension);
        faye.setListener(listener);
    }

    private void setStatus(@NonNull ConnectionStatus status) {
        synchronized (connectionState) {
            // Setting the current status again does nothing and fires no callback.
            if (connectionState.status == status) return;
            connectionState.status = status;
        }
        // The callback runs after this method's own lock block. When setStatus is called from
        // connect or release, their outer lock on connectionState is still held during the
        // callback.
        onStatusChanged(status);
    }

    /**
     * Subclasses get one call for each actual status change.
     */
    protected void onStatusChanged(@NonNull ConnectionStatus status) {
        // Override if you need to track status
    }

    @NonNull
    public ConnectionStatus getStatus() {
        return connectionState.status;
    }

    public boolean isConnected() {
        synchronized (connectionState) {
            return connectionState.status.isConnected();
        }
    }

    public boolean publish(@NonNull String channel, @NonNull JSONObject data) {
        synchronized (connectionState) {
            // Publishing while CONNECTING also fails, returning false rather than queueing the
            // message.
            if (!connectionState.status.isConnected()) {
                LOG.error("publish not connected", connectionState.status);
                return false;
            }

            LOG.verbose("publish");

            try {
                faye.publish(channel, data, FAYE_TOKEN_JSON, null);
                return true;
            } catch (Exception ex) {
                LOG.error("publish Exception", ex);
                return false;
            }
        }
    }

    public void release() {
        long ts = TimePeriod.upTimeMs();

        synchronized (connectionState) {
            // Only CONNECTING or CONNECTED can be released, so a second release returns early.
            if (!connectionState.status.isConnectingOrConnected()) {
                LOG.info("release already released");
                return;
            }

            LOG.info("release");

            try {
                faye.disconnectFromServer();
            } catch (Exception ex) {
                LOG.error("release Exception", ex);
            }

            // The status becomes DISCONNECTING even if disconnectFromServer threw. DISCONNECTED is
            // set later by onDisconnectedServer.
            setStatus(ConnectionStatus.DISCONNECTING);
        }

        LOG.info("release took", TimePeriod.msSince(ts), "ms");
    }

    public void connect() {
        long ts = TimePeriod.upTimeMs();

        synchronized (connectionState) {
            if (connectionState.status.isConnectingOrConnected()) {
                LOG.info("request already requested");
                return;
            }

            LOG.info("start");

            try {
                faye.connectToServer();
            } catch (Exception ex) {
                LOG.error("request Exception", ex);
                // If connectToServer throws, the status is left unchanged, so a later connect call
                // can try again.
                return;
            }

            setStatus(ConnectionStatus.CONNECTING);
        }

        LOG.info("request took", TimePeriod.msSince(ts), "ms");
    }
}
