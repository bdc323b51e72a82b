/*
 * A device connection reports its lifecycle through a four-value phase enum with one predicate per
 * phase. A listener is told of each phase transition, receiving both the old and the new phase,
 * and of each retry. Getters expose the retry count, timing values, the scanning flag and the
 * current phase. Listeners are added and removed by object.
 */
package app.device.api;

import androidx.annotation.NonNull;

import app.units.TimePeriod;

public interface ConnectionStatus extends BaseDevice {

    enum ConnectionPhase {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED;

        /**
         * Each predicate is a plain identity check against one constant, so exactly one of the
         * four returns true for any phase.
         */
        public boolean isConnected() {
            return this == CONNECTED;
        }

        public boolean isConnecting() {
            return this == CONNECTING;
        }

        public boolean isDisconnected() {
            return this == DISCONNECTED;
        }

        public boolean isDisconnecting() {
            return this == DISCONNECTING;
        }
    }

    interface ConnectionStatusListener {
        void onStateChanged(ConnectionPhase lastState, ConnectionPhase state);
        void onRetry(int n);
    }

    void addListener(@NonNull ConnectionStatusListener listener);
    void removeListener(@NonNull ConnectionStatusListener listener);

    int getRetryCount();
    long getConnectedSince();
    long getLastSeen();

    boolean isConnected();
    boolean isScanning();
    @NonNull TimePeriod getConnectionInfo();

    @NonNull ConnectionPhase getState();

    /**
     * Registers the connection capability again.
     */
    void refreshConnection();
}
